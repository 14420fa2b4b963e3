// Stand-in for org.bukkit.potion.PotionEffect (Spigot API): an effect with a duration in ticks.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;

    /** amplifier, ambient, particles and icon only change how the effect looks and feels to the client. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
}
