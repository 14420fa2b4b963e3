// Stand-in for org.bukkit.attribute.AttributeInstance (Spigot API): only the members LifestealSMP calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
}
