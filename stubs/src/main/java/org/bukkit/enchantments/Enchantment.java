// Stand-in for org.bukkit.enchantments.Enchantment (Spigot API): only the enchantments LifestealSMP applies.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");

    private final String name;

    private Enchantment(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
