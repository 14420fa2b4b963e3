// Stand-in for org.bukkit.World (Spigot API): only the members LifestealSMP calls.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    Item dropItemNaturally(Location location, ItemStack item);
}
