/*
 * Watches main-hand right-clicks with a Revive Beacon, cancels the normal use and opens one revive
 * session per player. Sessions live in a concurrent map shared with the chat listener that the
 * constructor registers. Each session gets a scheduled timeout that removes it and tells the
 * player; quitting removes the session and cancels that timeout. A player who already has a
 * session is told so instead of getting a second one.
 */
package sphere.plugin.lifestealSMP.listeners;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.scheduler.BukkitTask;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.managers.BanManager;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

/**
 * Starts a revive ritual when a Revive Beacon is right-clicked; {@link ReviveChatListener} reads the name.
 */
public final class BeaconReviveListener implements Listener {

    private static final String PERMISSION = "lifesteal.revive";

    private final LifestealSMP plugin;
    /**
     * Keyed by the reviving player's UUID and handed to ReviveChatListener, so both listeners see
     * the same sessions.
     */
    private final Map<UUID, ReviveSession> activeRevives = new ConcurrentHashMap<>();

    public BeaconReviveListener(BanManager banManager, LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        // Registered from here so that the chat listener receives this exact map.
        Bukkit.getPluginManager().registerEvents(new ReviveChatListener(banManager, plugin, activeRevives), plugin);
    }

    /** Opens a revive session instead of placing the beacon. */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        Player player = event.getPlayer();
        // Left clicks and off-hand events are ignored; the HAND check keeps one click from being
        // handled once per hand.
        if ((action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK)
                || event.getHand() != EquipmentSlot.HAND
                || !plugin.getAPI().isReviveBeacon(player.getInventory().getItemInMainHand())) {
            return;
        }

        // Cancelled before the permission check, so even a player without permission never places
        // the beacon.
        event.setCancelled(true);
        if (!player.hasPermission(PERMISSION)) {
            MessageUtils.failure(player, plugin, lang("revive.no-permission",
                    "&4✖ &cYou are not permitted to use a Revive Beacon."));
            return;
        }

        UUID playerId = player.getUniqueId();
        ReviveSession session = new ReviveSession();
        // putIfAbsent is atomic, so two quick clicks cannot both open a session; the second sees
        // the first.
        if (activeRevives.putIfAbsent(playerId, session) != null) {
            MessageUtils.info(player, plugin, lang("revive.already-waiting",
                    "&6✦ &fThe beacon is already waiting for a name."));
            return;
        }

        // Clamped to at least 1 second; 30 seconds become 600 ticks at 20 ticks per second.
        long seconds = Math.max(1L, plugin.getConfig().getLong("revive.timeout-seconds", 30L));
        session.timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player online = Bukkit.getPlayer(playerId);
            // The two-argument remove deletes only this exact session, so a stale timer cannot end
            // a newer session for the same player. The message goes out only if the player is
            // still online.
            if (activeRevives.remove(playerId, session) && online != null) {
                MessageUtils.info(online, plugin, lang("revive.timed-out",
                        "&6✦ &fThe revive ritual timed out. &7Use the beacon again to retry."));
            }
        }, seconds * 20L);

        MessageUtils.info(player, plugin, lang("revive.prompt",
                "&b✦ &fType the name of the player to revive in chat, or &ccancel&f. &7({seconds}s)")
                .replace("{seconds}", String.valueOf(seconds)));
    }

    /** Drops the session of a leaving player. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        ReviveSession session = activeRevives.remove(event.getPlayer().getUniqueId());
        if (session != null) {
            session.cancelTimeout();
        }
    }

    private String lang(String key, String fallback) {
        return plugin.getLangManager().getOrDefault(key, fallback);
    }

    /**
     * An open revive ritual waiting for a player name.
     */
    public static final class ReviveSession {

        /**
         * Volatile because it is assigned after the session is already in the shared map, where
         * another listener may read it.
         */
        private volatile BukkitTask timeoutTask;

        /** Cancels the pending timeout. */
        public void cancelTimeout() {
            BukkitTask task = timeoutTask;
            // Null when cancelTimeout runs before the timer was scheduled.
            if (task != null) {
                task.cancel();
            }
        }
    }
}
