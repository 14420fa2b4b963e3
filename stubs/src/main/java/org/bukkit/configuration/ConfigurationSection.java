// Stand-in for org.bukkit.configuration.ConfigurationSection (Spigot API): only the members LifestealSMP calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);
    boolean isList(String path);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
