// Stand-in for org.bukkit.event.player.PlayerCommandSendEvent (Spigot API): the command list sent to a client.
package org.bukkit.event.player;

import java.util.Collection;
import org.bukkit.entity.Player;

public class PlayerCommandSendEvent extends PlayerEvent {
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        super(player);
        this.commands = commands;
    }

    /** The mutable collection of labels; removing one hides it from the client. */
    public Collection<String> getCommands() { return commands; }
}
