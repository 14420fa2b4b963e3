// Stand-in for org.bukkit.inventory.InventoryView (Spigot API): what a player has open (top) over their own inventory (bottom).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
}
