// Stand-in for org.bukkit.entity.ThrownPotion (Spigot API): a splash potion in flight.
package org.bukkit.entity;

public interface ThrownPotion extends Projectile {
}
