package sphere.plugin.lifestealSMP.placeholders;

import java.util.Objects;

import org.bukkit.Bukkit;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * Registers the {@code lifesteal} PlaceholderAPI expansion when PlaceholderAPI is installed.
 *
 * <p>The expansion class is only loaded when PlaceholderAPI is present, so the plugin runs without it.</p>
 */
public final class PlaceholderRegistrar {

    private final LifestealSMP plugin;
    private LifestealExpansion expansion;

    public PlaceholderRegistrar(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    /**
     * Registers the expansion, or logs that PlaceholderAPI is absent.
     */
    public void register() {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            plugin.getLogger().info("PlaceholderAPI not found; placeholders are disabled.");
            return;
        }

        LifestealExpansion created = new LifestealExpansion(plugin);
        if (created.register()) {
            this.expansion = created;
            plugin.logSuccess("&e[PlaceholderAPI] &aExpansion 'lifesteal' registered.");
        } else {
            plugin.getLogger().warning("PlaceholderAPI refused the 'lifesteal' expansion.");
        }
    }

    /**
     * Unregisters the expansion if it was registered.
     */
    public void unregister() {
        if (expansion != null) {
            expansion.unregister();
            expansion = null;
        }
    }
}
