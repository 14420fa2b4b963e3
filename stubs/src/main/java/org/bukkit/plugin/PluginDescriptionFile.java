// Stand-in for org.bukkit.plugin.PluginDescriptionFile (Spigot API): only the members LifestealSMP calls.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name, version;

    public PluginDescriptionFile(String pluginName, String pluginVersion) {
        this.name = pluginName;
        this.version = pluginVersion;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
}
