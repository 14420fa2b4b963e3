// Stand-in for org.bukkit.inventory.Recipe (Spigot API).
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
