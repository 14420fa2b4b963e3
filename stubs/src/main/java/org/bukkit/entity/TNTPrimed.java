// Stand-in for org.bukkit.entity.TNTPrimed (Spigot API): only the members LifestealSMP calls.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    Entity getSource();
}
