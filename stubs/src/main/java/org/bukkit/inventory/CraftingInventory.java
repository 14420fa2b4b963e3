// Stand-in for org.bukkit.inventory.CraftingInventory (Spigot API): a crafting grid with its result slot.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();
    ItemStack[] getMatrix();
    void setResult(ItemStack newResult);
    void setMatrix(ItemStack[] contents);
    Recipe getRecipe();
}
