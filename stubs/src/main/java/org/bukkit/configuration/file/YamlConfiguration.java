// Stand-in for org.bukkit.configuration.file.YamlConfiguration (Spigot API): YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        return map.isEmpty() ? "" : new Yaml(options).dump(plain(this));
    }

    /**
     * Private here, and a top level that is not a map throws IllegalArgumentException, where
     * Spigot's public loadFromString throws InvalidConfigurationException.
     */
    private void loadFromString(String text) {
        Object data = new Yaml().load(text);
        if (data instanceof Map<?, ?> m) fill(m);
        else if (data != null) throw new IllegalArgumentException("Top level is not a map");
    }

    /** Loads a file; a missing file gives an empty configuration, an unreadable one is reported. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                // The error goes to System.err, where Spigot logs it at SEVERE through its logger.
                System.err.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            config.loadFromString(sb.toString());
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load configuration from stream: " + e);
        }
        return config;
    }
}
