// Stand-in for org.bukkit.inventory.InventoryHolder (Spigot API): what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
