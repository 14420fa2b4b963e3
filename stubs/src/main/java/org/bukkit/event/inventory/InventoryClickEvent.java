// Stand-in for org.bukkit.event.inventory.InventoryClickEvent (Spigot API): a click in an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final InventoryAction action;
    private final boolean shiftClick;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action, boolean shiftClick, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
        this.shiftClick = shiftClick;
        this.hotbarKey = hotbarKey;
    }

    /** Top inventory for raw slots below its size, bottom inventory above, null outside the window. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        Inventory top = getView().getTopInventory();
        return rawSlot < top.getSize() ? top : getView().getBottomInventory();
    }

    public int getRawSlot() { return rawSlot; }
    public InventoryAction getAction() { return action; }
    public boolean isShiftClick() { return shiftClick; }
    public int getHotbarButton() { return hotbarKey; }
}
