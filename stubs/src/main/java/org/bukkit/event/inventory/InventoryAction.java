// Stand-in for org.bukkit.event.inventory.InventoryAction (Spigot API): what a click does.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_MOVE_AND_READD, HOTBAR_SWAP, CLONE_STACK, COLLECT_TO_CURSOR, UNKNOWN
}
