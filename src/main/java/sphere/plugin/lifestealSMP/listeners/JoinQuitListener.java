/*
 * On join, loads the player's stored hearts and then runs the ban check. A failure in either step
 * is logged with the player's name and swallowed, so the join itself goes on.
 */
package sphere.plugin.lifestealSMP.listeners;

import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * Applies a joining player's stored hearts as their maximum health and enforces the lifesteal ban.
 */
public final class JoinQuitListener implements Listener {

    private final LifestealSMP plugin;

    public JoinQuitListener(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    /**
     * LOWEST runs this handler before join handlers at higher priorities, so those handlers see
     * the loaded hearts.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        try {
            // Hearts are loaded first, so the ban check runs against the stored count.
            plugin.getHeartManager().loadPlayer(player);
            plugin.getBanManager().checkBan(player);
        } catch (SQLException | RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "[JoinQuitListener] Failed to load hearts for " + player.getName(), exception);
        }
    }
}
