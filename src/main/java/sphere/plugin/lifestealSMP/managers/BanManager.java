/*
 * Keeps the set of banned player UUIDs in memory. The set is filled from bans.yml when the manager
 * is built and written back whole each time a ban or unban actually changes it. checkBan chooses
 * between banning and unbanning from the player's heart count. Banning an online player also
 * clears their revenge thread and kicks them on the main thread. Reads use the concurrent set
 * without locking, and save is synchronized so two writes of the file never overlap.
 */
package sphere.plugin.lifestealSMP.managers;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.revenge.RevengeThreadManager;
import sphere.plugin.lifestealSMP.utils.ColorUtils;

/**
 * Keeps the lifesteal ban list: players who lost their last heart. The list is stored in
 * {@code bans.yml} in the plugin's data folder so it survives restarts.
 */
public final class BanManager {

    private static final String FILE_NAME = "bans.yml";
    private static final String BANNED_PATH = "banned";
    private static final String KICK_MESSAGE =
            "&4\u2716 &cYou have lost your last heart.\n&7Only a Revive Beacon can bring you back.";

    private final LifestealSMP plugin;
    private final File file;
    /**
     * A concurrent key set lets isPlayerBanned read from any thread while other threads add or
     * remove entries.
     */
    private final Set<UUID> bannedPlayers = ConcurrentHashMap.newKeySet();

    public BanManager(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        // Loading runs once, here. If the file does not exist, the set stays empty.
        load();
    }

    public boolean isPlayerBanned(UUID playerId) {
        return playerId != null && bannedPlayers.contains(playerId);
    }

    /**
     * Bans a player; an online player loses their revenge thread and is kicked.
     */
    public void banPlayer(UUID playerId) {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        // add returns false for a duplicate, so banning an already banned player skips the rewrite
        // but still kicks them below if they are online.
        if (bannedPlayers.add(playerId)) {
            save();
        }

        Player online = Bukkit.getPlayer(playerId);
        if (online == null || !online.isOnline()) {
            return;
        }

        // Bukkit expects kickPlayer on the main thread. Callers on other threads schedule the kick
        // as a task instead.
        if (Bukkit.isPrimaryThread()) {
            kick(online);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> kick(online));
        }
    }

    public void unbanPlayer(UUID playerId) {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        if (bannedPlayers.remove(playerId)) {
            save();
        }
    }

    /**
     * Bans the player at 0 hearts and lifts their ban above 0.
     *
     * @throws SQLException if the hearts cannot be read
     */
    public void checkBan(Player player) throws SQLException {
        Objects.requireNonNull(player, "Player cannot be null");
        // getHearts may throw SQLException, and nothing changes when it does. For example, 0 or -2
        // hearts bans the player, while 1 heart lifts the ban.
        if (plugin.getHeartManager().getHearts(player) <= 0) {
            banPlayer(player.getUniqueId());
        } else {
            unbanPlayer(player.getUniqueId());
        }
    }

    private void kick(Player player) {
        // The player is checked again because a scheduled kick can run after they have already
        // left.
        if (!player.isOnline()) {
            return;
        }

        RevengeThreadManager revengeThreadManager = plugin.getRevengeThreadManager();
        if (revengeThreadManager != null) {
            revengeThreadManager.clearThread(player);
        }

        // This falls back to the inline text when the language manager is not set yet or has no
        // ban.kick-message key.
        String message = plugin.getLangManager() == null
                ? KICK_MESSAGE
                : plugin.getLangManager().getOrDefault("ban.kick-message", KICK_MESSAGE);
        player.kickPlayer(ColorUtils.color(message));
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }

        // getStringList gives an empty list when the key is missing. Each entry is trimmed, and a
        // malformed entry is skipped with a warning so the rest still load.
        for (String raw : YamlConfiguration.loadConfiguration(file).getStringList(BANNED_PATH)) {
            try {
                bannedPlayers.add(UUID.fromString(raw.trim()));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Ignoring invalid UUID in " + FILE_NAME + ": " + raw);
            }
        }
    }

    private synchronized void save() {
        YamlConfiguration data = new YamlConfiguration();
        // The set is copied into sorted strings, which makes the file order stable no matter what
        // order the hash set has.
        data.set(BANNED_PATH, new ArrayList<>(bannedPlayers.stream().map(UUID::toString).sorted().toList()));
        try {
            data.save(file);
        } catch (IOException exception) {
            // A failed write is only logged. The in-memory set keeps the change, but it is lost on
            // the next restart.
            plugin.getLogger().log(Level.SEVERE, "Failed to save the lifesteal ban list.", exception);
        }
    }
}
