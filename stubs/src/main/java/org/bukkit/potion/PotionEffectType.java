// Stand-in for org.bukkit.potion.PotionEffectType (Spigot API): only the effects LifestealSMP applies.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
