// Stand-in for org.bukkit.Particle (Spigot API): only the particles LifestealSMP spawns.
package org.bukkit;

public enum Particle {
    DUST;

    /** Colour and size of a DUST particle (only clients draw particles, so nothing is kept). */
    public static class DustOptions {
        /**
         * Accepts a null colour, which Spigot rejects.
         */
        public DustOptions(Color color, float size) {
        }
    }
}
