// Stand-in for org.bukkit.event.player.PlayerJoinEvent (Spigot API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No setJoinMessage, unlike Spigot, so listeners cannot change the message.
 */
public class PlayerJoinEvent extends PlayerEvent {
    private final String joinMessage;

    public PlayerJoinEvent(Player who, String joinMessage) {
        super(who);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() { return joinMessage; }
}
