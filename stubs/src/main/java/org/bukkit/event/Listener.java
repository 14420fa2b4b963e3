// Stand-in for org.bukkit.event.Listener (Spigot API): marks classes holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
