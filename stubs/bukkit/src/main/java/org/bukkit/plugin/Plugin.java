// Stand-in of the Bukkit API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
  File getDataFolder();

  PluginDescriptionFile getDescription();

  FileConfiguration getConfig();

  Logger getLogger();

  boolean isEnabled();

  String getName();

  Server getServer();

  void onEnable();

  void onDisable();
}
