/*
 * Builds single item stacks whose display name and lore have their '&' codes translated through
 * ColorUtils. The setters store raw text and build applies it, so one builder can produce several
 * identical items. buildHeart reads heart-item.display-name and heart-item.lore from the running
 * plugin's config, or uses the built-in defaults when either is unavailable. It then fills in
 * {tier} and {heart} and hands the result to a builder.
 */
package sphere.plugin.lifestealSMP.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * Builds items with a coloured ('&amp;' codes) display name and lore.
 */
public final class ItemBuilder {

    private static final String DEFAULT_HEART_NAME = "&c&l❤ Heart &7(Tier {tier})";
    private static final List<String> DEFAULT_HEART_LORE = List.of("&7Right-click to gain &c+{tier} {heart}&7.");

    private final Material material;
    private String name;
    private List<String> lore = List.of();

    public ItemBuilder(Material material) {
        this.material = Objects.requireNonNull(material, "Material cannot be null");
    }

    /** Sets the display name; {@code null} for none. */
    public ItemBuilder name(String name) {
        this.name = name;
        return this;
    }

    /** Sets the lore; {@code null} or empty for none. */
    public ItemBuilder lore(List<String> lore) {
        // List.copyOf takes a snapshot, so later changes to the caller's list have no effect. It
        // throws NullPointerException if any line is null.
        this.lore = lore == null ? List.of() : List.copyOf(lore);
        return this;
    }

    /** Creates a new item stack of one. */
    public ItemStack build() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Bukkit gives no meta for materials such as AIR, and those are returned without a name or
        // lore.
        if (meta == null) {
            return item;
        }

        if (name != null) {
            meta.setDisplayName(ColorUtils.color(name));
        }
        if (!lore.isEmpty()) {
            List<String> colored = new ArrayList<>();
            for (String line : lore) {
                colored.add(ColorUtils.color(line));
            }
            meta.setLore(colored);
        }
        // getItemMeta hands back a copy, so the edits reach the stack only through setItemMeta.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the untagged heart item of a tier, named and lored from {@code heart-item.*} in config.yml.
     */
    public static ItemStack buildHeart(Material material, int tier) {
        LifestealSMP plugin = LifestealSMP.getInstance();
        // If no plugin instance is available yet, both the name and the lore use their defaults.
        FileConfiguration config = plugin == null ? null : plugin.getConfig();
        String name = config == null ? DEFAULT_HEART_NAME : config.getString("heart-item.display-name", DEFAULT_HEART_NAME);
        // A missing key or a non-list value falls back to the default lore. An explicitly empty
        // list in config gives an item with no lore.
        List<String> lore = config == null || !config.isList("heart-item.lore")
                ? DEFAULT_HEART_LORE
                : config.getStringList("heart-item.lore");

        List<String> lines = new ArrayList<>();
        for (String line : lore) {
            lines.add(fillHeart(line, tier));
        }
        return new ItemBuilder(material).name(fillHeart(name, tier)).lore(lines).build();
    }

    private static String fillHeart(String text, int tier) {
        // With tier 3, the default lore becomes "&7Right-click to gain &c+3 hearts&7.". Only tier
        // 1 uses the singular "heart". A null name stays null, so no display name is set.
        return text == null ? null
                : text.replace("{tier}", String.valueOf(tier)).replace("{heart}", tier == 1 ? "heart" : "hearts");
    }
}
