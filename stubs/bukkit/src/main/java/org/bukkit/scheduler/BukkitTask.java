// Stand-in of the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
  int getTaskId();
}
