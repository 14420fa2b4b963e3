// Stand-in for org.bukkit.projectiles.ProjectileSource (Spigot API): whatever can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
