// Stand-in of the Bukkit API: the server interface.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
  PluginManager getPluginManager();

  BukkitScheduler getScheduler();

  boolean dispatchCommand(CommandSender sender, String commandLine);

  ConsoleCommandSender getConsoleSender();

  int broadcast(String message, String permission);

  Collection<? extends Player> getOnlinePlayers();

  boolean getOnlineMode();

  String getVersion();

  String getName();

  PluginCommand getPluginCommand(String name);

  Logger getLogger();
}
