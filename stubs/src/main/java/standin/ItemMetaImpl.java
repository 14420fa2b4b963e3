// Stand-in server: the ItemMeta and PersistentDataContainer behind org.bukkit ItemStacks, compared by value.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ItemMetaImpl implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new HashMap<>();
    private Data data = new Data();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }
    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored: a level outside the enchantment's range is stored,
        // where Spigot returns false and stores nothing when the flag is false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    /** The custom tags as " {ns:key=value}" for the console, or "". */
    public String tags() {
        StringBuilder sb = new StringBuilder();
        data.values.forEach((k, v) -> sb.append(" {").append(k).append('=').append(v).append('}'));
        return sb.toString();
    }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            copy.enchants = new HashMap<>(enchants);
            copy.data = new Data();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && flags.equals(m.flags) && enchants.equals(m.enchants) && data.values.equals(m.data.values);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, flags, enchants, data.values); }

    @Override
    public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", tags=" + data.values + "}"; }

    /** Tags keyed by "namespace:key", holding primitive values. */
    private static final class Data implements PersistentDataContainer {
        private final Map<String, Object> values = new TreeMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The complex value is stored as given, without toPrimitive, and has and get match on
            // the complex type, so types sharing a primitive type (BOOLEAN and BYTE) do not see
            // each other's values as on Spigot.
            values.put(key.toString(), Objects.requireNonNull(value, "value"));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key.toString()));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key.toString());
            return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
        }

        @Override
        public void remove(NamespacedKey key) { values.remove(key.toString()); }
    }
}
