// Stand-in for org.bukkit.scheduler.BukkitScheduler (Spigot API): main-thread tasks counted in ticks (50 ms).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Declares only three of the Spigot scheduler's methods.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
