// Stand-in for org.bukkit.event.inventory.CraftItemEvent (Spigot API): a player takes a crafting result.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view) {
        // Slot and action are fixed here, where Spigot's constructor takes them as arguments.
        super(view, 0, InventoryAction.PICKUP_ALL, false, -1);
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) getView().getTopInventory(); }
}
