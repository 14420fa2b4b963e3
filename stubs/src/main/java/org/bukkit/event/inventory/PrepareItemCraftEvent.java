// Stand-in for org.bukkit.event.inventory.PrepareItemCraftEvent (Spigot API): the crafting grid changed.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends InventoryEvent {
    private final CraftingInventory matrix;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view) {
        super(view);
        this.matrix = what;
    }

    /** The recipe that matches the grid, or null. */
    public Recipe getRecipe() { return matrix.getRecipe(); }

    @Override
    public CraftingInventory getInventory() { return matrix; }
}
