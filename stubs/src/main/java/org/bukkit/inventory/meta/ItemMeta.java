// Stand-in for org.bukkit.inventory.meta.ItemMeta (Spigot API): only the members LifestealSMP and ItemStack use.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Unlike Spigot's, extends neither PersistentDataHolder nor ConfigurationSerializable.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... flags);
    Set<ItemFlag> getItemFlags();
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
