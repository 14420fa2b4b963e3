/*
 * Answers PlaceholderAPI requests for the lifesteal identifier by switching on the text after the
 * underscore. hearts reads the heart cache, using the configured starting hearts when no entry is
 * cached. max_hearts asks the plugin API for the maximum. revenge_target gives the online player's
 * target name. persist returning true keeps the expansion registered when PlaceholderAPI reloads.
 */
package sphere.plugin.lifestealSMP.placeholders;

import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * PlaceholderAPI expansion {@code lifesteal}: %lifesteal_hearts%, %lifesteal_max_hearts% and
 * %lifesteal_revenge_target%. Hearts come from the cache only, as PlaceholderAPI may ask off the main thread.
 */
public final class LifestealExpansion extends PlaceholderExpansion {

    private final LifestealSMP plugin;

    public LifestealExpansion(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    @Override
    public String getIdentifier() {
        return "lifesteal";
    }

    @Override
    public String getAuthor() {
        return "LifestealSMP";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return switch (params) {
            // A null player gives an empty string. For any other player the value comes from the
            // cache alone, and no storage lookup is made.
            case "hearts" -> player == null ? "" : String.valueOf(plugin.getHeartManager()
                    .getCachedHeartsOrDefault(player.getUniqueId(), plugin.getConfigManager().getStartingHearts()));
            case "max_hearts" -> String.valueOf(plugin.getAPI().getMaxHearts());
            case "revenge_target" -> {
                // getPlayer returns null for a player who is offline, so offline players get an
                // empty string.
                Player online = player == null ? null : player.getPlayer();
                yield online == null ? "" : plugin.getRevengeThreadManager().getRevengeTargetName(online);
            }
            // Returning null tells PlaceholderAPI the placeholder is unknown, so it is left
            // unreplaced in the text.
            default -> null;
        };
    }
}
