// Stand-in for org.bukkit.event.HandlerList (Spigot API): only the members LifestealSMP calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

public final class HandlerList {
    private HandlerList() {
    }

    /** Unregisters every listener of the plugin. */
    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() instanceof StandInServer server) server.unregisterListeners(plugin);
    }
}
