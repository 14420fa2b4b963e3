// Stand-in server: chest, player and crafting inventories and the views that show them.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;

/**
 * Unlike CraftBukkit, addItem checks no argument, so a null item throws NullPointerException
 * rather than IllegalArgumentException.
 */
public final class Inventories {
    private Inventories() {
    }

    /** Slots hold copies of what is set; getItem returns the live stack, and a stack emptied through it empties the slot. */
    static class Inv implements Inventory {
        final ItemStack[] items;
        final InventoryHolder holder;
        final String title;

        Inv(int size, InventoryHolder holder, String title) {
            this.items = new ItemStack[size];
            this.holder = holder;
            this.title = title;
        }

        /** Slots that addItem fills. */
        int storageSize() { return items.length; }

        @Override public int getSize() { return items.length; }
        @Override public InventoryHolder getHolder() { return holder; }
        @Override public void clear(int index) { items[index] = null; }

        @Override
        public ItemStack getItem(int index) {
            ItemStack s = items[index];
            if (s != null && (s.getAmount() <= 0 || s.getType().isAir())) items[index] = s = null;
            return s;
        }

        @Override
        public void setItem(int index, ItemStack item) {
            items[index] = item == null || item.getAmount() <= 0 || item.getType().isAir() ? null : item.clone();
        }

        @Override
        public ItemStack[] getContents() {
            ItemStack[] out = new ItemStack[items.length];
            for (int i = 0; i < out.length; i++) out[i] = getItem(i);
            return out;
        }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
            HashMap<Integer, ItemStack> leftovers = new HashMap<>();
            for (int i = 0; i < add.length; i++) {
                ItemStack item = add[i];
                int left = item.getAmount(), max = Math.min(64, item.getMaxStackSize());
                for (int pass = 0; pass < 2 && left > 0; pass++) {
                    for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                        ItemStack s = getItem(slot);
                        if (pass == 0 && s != null && s.isSimilar(item) && s.getAmount() < max) {
                            int moved = Math.min(left, max - s.getAmount());
                            s.setAmount(s.getAmount() + moved);
                            left -= moved;
                        } else if (pass == 1 && s == null) {
                            ItemStack placed = item.clone();
                            placed.setAmount(Math.min(left, max));
                            items[slot] = placed;
                            left -= placed.getAmount();
                        }
                    }
                }
                if (left > 0) {
                    ItemStack rest = item.clone();
                    rest.setAmount(left);
                    leftovers.put(i, rest);
                }
            }
            return leftovers;
        }
    }

    /** 36 storage slots (0-8 hotbar), then boots, leggings, chestplate, helmet and off hand. */
    static final class PlayerInv extends Inv implements PlayerInventory {
        int held;

        PlayerInv(HumanEntity owner) { super(41, owner, "Inventory"); }

        @Override int storageSize() { return 36; }
        @Override public HumanEntity getHolder() { return (HumanEntity) holder; }
        @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }
        @Override public int getHeldItemSlot() { return held; }
        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }

        @Override
        public void setStorageContents(ItemStack[] contents) {
            if (contents.length > 36) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected 36 or less");
            for (int i = 0; i < 36; i++) setItem(i, i < contents.length ? contents[i] : null);
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack s = getItem(held);
            return s == null ? new ItemStack(Material.AIR) : s;
        }
    }

    /** Slot 0 is the result, then the grid (2x2 for a player's own inventory, 3x3 for a workbench). */
    static final class CraftInv extends Inv implements CraftingInventory {
        Recipe recipe;

        CraftInv(int gridSize, InventoryHolder holder) { super(gridSize + 1, holder, "Crafting"); }

        @Override public ItemStack getResult() { return getItem(0); }
        @Override public void setResult(ItemStack result) { setItem(0, result); }
        @Override public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, items.length); }
        @Override public Recipe getRecipe() { return recipe; }

        @Override
        public void setMatrix(ItemStack[] contents) {
            // Cells past the grid are ignored, where Spigot rejects a longer array.
            for (int i = 1; i < items.length; i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null);
        }
    }

    record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer, String getTitle) implements InventoryView {
    }
}
