// Stand-in for org.bukkit.entity.Fireball (Spigot API): a fireball.
package org.bukkit.entity;

public interface Fireball extends Projectile {
}
