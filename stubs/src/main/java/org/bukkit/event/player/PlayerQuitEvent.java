// Stand-in for org.bukkit.event.player.PlayerQuitEvent (Spigot API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No setQuitMessage, unlike Spigot, so listeners cannot change the message.
 */
public class PlayerQuitEvent extends PlayerEvent {
    private final String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() { return quitMessage; }
}
