// Stand-in for org.bukkit.event.entity.PlayerDeathEvent (Spigot API): a player died.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityEvent {
    private final String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() { return (Player) entity; }

    /**
     * Fixed here; Spigot also has setDeathMessage.
     */
    public String getDeathMessage() { return deathMessage; }
}
