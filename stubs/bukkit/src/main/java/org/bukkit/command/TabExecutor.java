// Stand-in of the Bukkit API: executor and tab completer in one.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
