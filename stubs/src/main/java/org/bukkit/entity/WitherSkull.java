// Stand-in for org.bukkit.entity.WitherSkull (Spigot API): a wither skull.
package org.bukkit.entity;

public interface WitherSkull extends Fireball {
}
