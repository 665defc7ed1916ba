// Stand-in of the Bukkit API: finds plug-ins and routes events to listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
  Plugin getPlugin(String name);

  void disablePlugin(Plugin plugin);

  void registerEvents(Listener listener, Plugin plugin);
}
