// Stand-in for org.bukkit.Tag (Spigot API): only the material tags LifestealSMP checks.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> PRESSURE_PLATES = m -> m.name().endsWith("_PRESSURE_PLATE");
    Tag<Material> TRAPDOORS = m -> m.name().endsWith("_TRAPDOOR");

    boolean isTagged(T item);
}
