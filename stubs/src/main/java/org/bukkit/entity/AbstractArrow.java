// Stand-in for org.bukkit.entity.AbstractArrow (Spigot API): an arrow-like projectile.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
}
