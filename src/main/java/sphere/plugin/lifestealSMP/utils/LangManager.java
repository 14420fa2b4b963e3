package sphere.plugin.lifestealSMP.utils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * Reads player-facing texts from {@code plugins/<name>/lang/lang_<code>.yml}, the language chosen by
 * {@code language-file} in config.yml. Keys missing from that file fall back to the bundled English file,
 * then to the caller's inline English text.
 */
public final class LangManager {

    private static final String DEFAULT_LANGUAGE = "en";

    private final LifestealSMP plugin;
    private volatile YamlConfiguration messages = new YamlConfiguration();

    public LangManager(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        reload();
    }

    /**
     * Loads the selected language file again.
     */
    public void reload() {
        String code = plugin.normalizeLanguageCode(plugin.getConfigManager().getLanguageFile());
        File file = new File(plugin.getDataFolder(), "lang/lang_" + code + ".yml");
        if (!file.isFile()) {
            plugin.getLogger().warning("Language file not found: " + file.getPath() + ". Using English.");
            file = new File(plugin.getDataFolder(), "lang/lang_" + DEFAULT_LANGUAGE + ".yml");
        }

        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        try (InputStream bundled = plugin.getResource("lang/lang_" + DEFAULT_LANGUAGE + ".yml")) {
            if (bundled != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(bundled, StandardCharsets.UTF_8)));
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to read the bundled English language file.", exception);
        }
        this.messages = loaded;
    }

    /**
     * Returns the raw (uncoloured) text for a key.
     *
     * @param key      language key
     * @param fallback text used when no language file holds the key
     * @return the configured text or the fallback
     */
    public String getOrDefault(String key, String fallback) {
        String value = messages.getString(key);
        return value == null ? fallback : value;
    }

    /**
     * Returns the coloured lines of a list key.
     *
     * @param key      language key
     * @param fallback lines used when no language file holds the key
     * @return coloured lines
     */
    public List<String> getColoredStringList(String key, List<String> fallback) {
        List<String> source = messages.isList(key) ? messages.getStringList(key) : fallback;
        List<String> colored = new ArrayList<>();
        if (source != null) {
            for (String line : source) {
                colored.add(ColorUtils.color(line));
            }
        }
        return colored;
    }
}
