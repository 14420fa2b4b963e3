// Stand-in for org.bukkit.plugin.java.JavaPlugin (Spigot API): base class of plug-ins; the stand-in server sets it up.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final StandInServer.PluginInfo info = StandInServer.PluginInfo.claim();
    private FileConfiguration config;

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    @Override public final String getName() { return info.name; }
    @Override public final PluginDescriptionFile getDescription() { return info.description; }
    @Override public final File getDataFolder() { return info.dataFolder; }
    @Override public final Server getServer() { return info.server; }
    @Override public final Logger getLogger() { return info.logger; }
    @Override public final boolean isEnabled() { return info.enabled; }

    /** The command of that name from plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return info.commands.get(name.toLowerCase(Locale.ROOT)); }

    /** A file bundled in the plug-in (jar), or null. */
    public InputStream getResource(String filename) {
        URL url = info.resources.apply(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(info.dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            // Returns silently, where Spigot logs a WARNING that the file already exists.
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** config.yml of the data folder, with the bundled config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(info.dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        config = loaded;
    }

    public void saveConfig() {
        File file = new File(info.dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(info.dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public String toString() { return info.name + " v" + info.version; }
}
