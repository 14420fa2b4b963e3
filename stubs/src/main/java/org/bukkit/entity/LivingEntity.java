// Stand-in for org.bukkit.entity.LivingEntity (Spigot API): only the members LifestealSMP calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    boolean isDead();
    AttributeInstance getAttribute(Attribute attribute);
    Player getKiller();
    EntityDamageEvent getLastDamageCause();
    Location getEyeLocation();
    boolean addPotionEffect(PotionEffect effect, boolean force);
}
