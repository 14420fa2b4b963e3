// Stand-in for org.bukkit.entity.EvokerFangs (Spigot API): only the members LifestealSMP calls.
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
    LivingEntity getOwner();
}
