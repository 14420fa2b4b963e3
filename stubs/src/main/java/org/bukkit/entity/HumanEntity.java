// Stand-in for org.bukkit.entity.HumanEntity (Spigot API): only the members LifestealSMP calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    int discoverRecipes(Collection<NamespacedKey> recipes);
}
