// Stand-in for org.bukkit.entity.SmallFireball (Spigot API): a small fireball.
package org.bukkit.entity;

public interface SmallFireball extends Fireball {
}
