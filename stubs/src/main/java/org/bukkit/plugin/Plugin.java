// Stand-in for org.bukkit.plugin.Plugin (Spigot API): only the members LifestealSMP and the stand-in server use.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    void onLoad();
    void onEnable();
    void onDisable();
}
