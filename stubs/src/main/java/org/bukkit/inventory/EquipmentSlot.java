// Stand-in for org.bukkit.inventory.EquipmentSlot (Spigot API): the hand used for an interaction.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
