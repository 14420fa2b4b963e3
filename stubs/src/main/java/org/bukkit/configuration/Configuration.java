// Stand-in for org.bukkit.configuration.Configuration (Spigot API): a root section with defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
