/*
 * Wraps the plugin's YAML configuration in typed getters, each with a built-in default for an
 * absent key. Every getter goes through config(), which asks the plugin for its current
 * configuration on each call. Nothing is cached, so values read after a reload come from the new
 * file. Derived values such as the cooldown in milliseconds and the heart item material are
 * recomputed on each call.
 */
package sphere.plugin.lifestealSMP.config;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.revenge.RevengeThreadConfig;

/**
 * Typed access to config.yml. Values are read from the live configuration, so {@link #reload()}
 * makes every change visible at once.
 */
public final class ConfigManager {

    private static final long MILLIS_PER_MINUTE = 60_000L;

    private final LifestealSMP plugin;

    public ConfigManager(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    /**
     * Reads config.yml from disk again.
     */
    public void reload() {
        plugin.reloadConfig();
    }

    public RevengeThreadConfig getRevengeThreadConfig() {
        // A new RevengeThreadConfig is built on every call, so a caller holding an older one keeps
        // its old values.
        return RevengeThreadConfig.from(config());
    }

    public String getLanguageFile() {
        return config().getString("language-file", "en");
    }

    public boolean isMysqlEnabled() {
        return config().getBoolean("database.mysql.enabled", false);
    }

    public String getMysqlHost() {
        return config().getString("database.mysql.host", "localhost");
    }

    public int getMysqlPort() {
        return config().getInt("database.mysql.port", 3306);
    }

    public String getMysqlDatabase() {
        return config().getString("database.mysql.database", "lifesteal");
    }

    public String getMysqlUsername() {
        return config().getString("database.mysql.username", "root");
    }

    public String getMysqlPassword() {
        // The default is an empty password when the key is absent.
        return config().getString("database.mysql.password", "");
    }

    public int getStartingHearts() {
        return config().getInt("hearts.starting", 10);
    }

    public int getMaxHearts() {
        return config().getInt("hearts.max", 20);
    }

    public boolean isDeathPenaltyEnabled() {
        return config().getBoolean("death.penalty-enabled", true);
    }

    public boolean isLoseHeartOnlyToPlayers() {
        return config().getBoolean("death.lose-heart-only-to-players", false);
    }

    public boolean isAntiFarmEnabled() {
        return config().getBoolean("anti-farm.enabled", true);
    }

    public long getAntiFarmCooldownMillis() {
        // Negative minutes are clamped to 0 before conversion: 30 gives 1,800,000 ms, and -5 gives
        // 0.
        return Math.max(0L, config().getLong("anti-farm.cooldown-minutes", 30L)) * MILLIS_PER_MINUTE;
    }

    public boolean isHeartCraftingEnabled() {
        return config().getBoolean("heart-crafting.enabled", true);
    }

    public boolean isReviveBeaconCraftingEnabled() {
        return config().getBoolean("revive-beacon-crafting.enabled", true);
    }

    /**
     * Returns the configured heart item material, or {@code null} when the name is unknown.
     */
    public Material getHeartItemMaterial() {
        String name = config().getString("heart-item.material", "NETHER_STAR");
        // The name is trimmed and upper-cased before Material.matchMaterial, so " nether_star "
        // still resolves; an unrecognised name gives null.
        return name == null ? null : Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
    }

    public String getNoPermission() {
        return config().getString("messages.no-permission", "&cYou do not have permission!");
    }

    public String getNonPlayerDeathRefundMessage() {
        return config().getString("messages.non-player-death-refund",
                "&6✦ &fOnly players can take your hearts. &7You kept your heart.");
    }

    public String getIndirectKillRewardMessage() {
        // The {player}, {amount} and {heart} placeholders are left for callers to fill in.
        return config().getString("messages.indirect-kill-reward",
                "&a✦ &fYour setup finished off &c{player}&f. &a+{amount} {heart}");
    }

    public String getIndirectKillLossMessage() {
        return config().getString("messages.indirect-kill-loss",
                "&c✖ &fYou fell to &c{player}&f's setup and lost &c{amount} {heart}&f.");
    }

    private FileConfiguration config() {
        // Every getter calls this, so a reload on the plugin is seen at once.
        return plugin.getConfig();
    }
}
