// Stand-in of the Bukkit API: runs a command.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
  boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
