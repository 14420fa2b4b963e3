// Stand-in for org.bukkit.entity.Trident (Spigot API): a thrown trident.
package org.bukkit.entity;

public interface Trident extends AbstractArrow {
}
