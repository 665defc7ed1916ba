// Stand-in of the Bukkit API: static access to the one running Server.
package org.bukkit;

import java.util.Collection;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static volatile Server server;

  private Bukkit() { }
  public static Server getServer() { return server; }

  /** Stand-in: may be called again, e.g. when a test starts a new server. */
  public static void setServer(Server server) { Bukkit.server = server; }
  public static PluginManager getPluginManager() { return server.getPluginManager(); }
  public static BukkitScheduler getScheduler() { return server.getScheduler(); }

  public static boolean dispatchCommand(CommandSender sender, String commandLine) {
    return server.dispatchCommand(sender, commandLine);
  }

  public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
  public static int broadcast(String message, String permission) { return server.broadcast(message, permission); }
  public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
  public static boolean getOnlineMode() { return server.getOnlineMode(); }
  public static String getVersion() { return server.getVersion(); }
  public static String getName() { return server.getName(); }
  public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }
}
