// Stand-in for org.bukkit.attribute.Attribute (Spigot API 1.21.3+ names): only the attributes LifestealSMP reads.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
