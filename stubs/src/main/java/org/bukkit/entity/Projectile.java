// Stand-in for org.bukkit.entity.Projectile (Spigot API): only the members LifestealSMP calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
