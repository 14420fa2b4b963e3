// Stand-in for org.bukkit.entity.AreaEffectCloud (Spigot API): only the members LifestealSMP calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    ProjectileSource getSource();
}
