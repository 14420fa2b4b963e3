// Stand-in for org.bukkit.inventory.Inventory (Spigot API): only the members LifestealSMP calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    void clear(int index);
    ItemStack[] getContents();
    InventoryHolder getHolder();

    /** Adds items, filling similar partial stacks first; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
