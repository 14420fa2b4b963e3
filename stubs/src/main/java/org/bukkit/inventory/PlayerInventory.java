// Stand-in for org.bukkit.inventory.PlayerInventory (Spigot API): only the members LifestealSMP calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    int getHeldItemSlot();

    @Override
    HumanEntity getHolder();
}
