// Stand-in for org.bukkit.scheduler.BukkitTask (Spigot API): a scheduled task.
package org.bukkit.scheduler;

/**
 * Lacks getOwner and isSync, which Bukkit's BukkitTask also declares.
 */
public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
