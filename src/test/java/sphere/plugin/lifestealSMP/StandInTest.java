/*
 * Base class for these tests. Each test calls start(...) to write config overrides and launch
 * StandInServer with the plug-in, drives it with run(...) console lines, and checks the collected
 * output with printed and assertPrinted. The temporary directory lasts for one test method, so a
 * test that calls server.stop() and then start() keeps its config, database and language files,
 * and the restart tests rely on this. After each test, stopServer stops the last server started.
 */
package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in-process with the plug-in from the build's classes and feeds it console lines.
 */
public abstract class StandInTest {

    /**
     * JUnit gives each test method a new empty directory, which becomes the server's root.
     */
    @TempDir
    protected Path dir;

    protected StandInServer server;
    protected LifestealSMP plugin;

    /** Starts the server with PlaceholderAPI, after writing the given config.yml values (path, value, ...). */
    protected void start(Object... config) throws IOException {
        start(true, config);
    }

    protected void start(boolean withPlaceholderApi, Object... config) throws IOException {
        // With no pairs the file is left as it is, so a restart keeps earlier edits. Otherwise the
        // values are set on top of the existing file, or on an empty config when there is none.
        if (config.length > 0) {
            Path file = dir.resolve("plugins/LifestealSMP/config.yml");
            Files.createDirectories(file.getParent());
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
            // Pairs are read two at a time; a trailing key with no value is ignored. Dotted paths
            // become nested YAML sections.
            for (int index = 0; index + 1 < config.length; index += 2) {
                yaml.set((String) config[index], config[index + 1]);
            }
            yaml.save(file.toFile());
        }
        // A failed enable shows up as a failed assertion here, not as a later error in the test.
        server = StandInServer.start(dir, withPlaceholderApi);
        plugin = (LifestealSMP) server.plugin();
        assertTrue(plugin.isStartupComplete(), "the plug-in did not start");
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines; returns what they printed. */
    protected List<String> run(String... lines) {
        // Output is collected line by line in command order, so one list covers a whole sequence.
        List<String> printed = new ArrayList<>();
        for (String line : lines) {
            printed.addAll(server.run(line));
        }
        return printed;
    }

    /** The stored hearts of a player, online or not. */
    protected int hearts(String name) {
        // Reads through the plug-in API by name, so it works for offline and banned players.
        return plugin.getAPI().getHearts(Bukkit.getOfflinePlayer(name));
    }

    protected static boolean printed(List<String> output, String text) {
        return output.stream().anyMatch(line -> line.contains(text));
    }

    protected static void assertPrinted(List<String> output, String text) {
        assertTrue(printed(output, text), () -> "expected '" + text + "' in:\n" + String.join("\n", output));
    }

    protected static Map<String, Object> values(Object... pairs) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            map.put((String) pairs[index], pairs[index + 1]);
        }
        return map;
    }
}
