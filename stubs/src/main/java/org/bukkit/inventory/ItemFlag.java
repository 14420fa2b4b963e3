// Stand-in for org.bukkit.inventory.ItemFlag (Spigot API): tooltip parts to hide.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON
}
