/*
 * Reads five heart-tier recipes and one Revive Beacon recipe from config.yml, turns each into a
 * definition record (enabled, valid, result, shape, ingredients) and registers only the enabled
 * and valid ones as shaped recipes with the server. The keys the server accepted are kept in one
 * list, which drives unregistering and join-time discovery. Heart results and heart ingredients
 * carry two persistent-data tags: the item type "heart" and the tier. The API must already exist,
 * because the beacon result and the heart-value lookup both go through it.
 */
package sphere.plugin.lifestealSMP.managers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.utils.ItemBuilder;

/**
 * Builds the heart and Revive Beacon recipes from config.yml, registers the enabled and valid ones,
 * and lets joining players discover them.
 */
public final class RecipeManager implements Listener {

    /**
     * These bounds limit the tier loop, createHeartResultItem and the tier parsed from a
     * HEART_TIER_ ingredient.
     */
    private static final int MIN_TIER = 1;
    private static final int MAX_TIER = 5;
    /**
     * After normalising, an ingredient such as "HEART_TIER_3" names a tier-3 heart item and not a
     * material.
     */
    private static final String HEART_INGREDIENT_PREFIX = "HEART_TIER_";

    private final LifestealSMP plugin;
    private final NamespacedKey itemTypeKey;
    private final NamespacedKey heartValueKey;
    /**
     * Holds only keys that Bukkit.addRecipe accepted, so removal and discovery touch nothing this
     * manager did not add.
     */
    private final List<NamespacedKey> registeredKeys = new ArrayList<>();
    /**
     * Both definition fields are replaced whole on each registration, never changed in place;
     * volatile lets other threads see the new value.
     */
    private volatile List<CustomRecipeDefinition> heartDefinitions = List.of();
    private volatile CustomRecipeDefinition reviveBeaconDefinition;

    public RecipeManager(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        // Written into each heart item's persistent data; the second key stores the tier as an
        // integer.
        this.itemTypeKey = new NamespacedKey(plugin, "lifesteal_item_type");
        this.heartValueKey = new NamespacedKey(plugin, "lifesteal_heart_value");
    }

    /**
     * Removes the recipes registered before, then builds and registers the configured ones.
     */
    public void registerAllRecipes() {
        // Removing first means a recipe now disabled or invalid disappears on reload, and
        // re-adding the same key is not refused as a duplicate.
        unregisterRecipes();
        FileConfiguration config = plugin.getConfig();
        boolean heartsEnabled = plugin.getConfigManager().isHeartCraftingEnabled();

        List<CustomRecipeDefinition> hearts = new ArrayList<>();
        for (int tier = MIN_TIER; tier <= MAX_TIER; tier++) {
            String path = "heart-crafting.tiers." + tier;
            // A tier is enabled only when heart crafting is on and the tier's own flag is true; a
            // missing flag counts as true.
            CustomRecipeDefinition definition = define(path + ".recipe",
                    heartsEnabled && config.getBoolean(path + ".enabled", true), createHeartResultItem(tier));
            // Disabled and invalid tiers are kept as well, so index tier - 1 always matches the
            // tier; register skips them.
            hearts.add(definition);
            register(new NamespacedKey(plugin, "heart_crafting_tier_" + tier), definition);
        }
        this.heartDefinitions = List.copyOf(hearts);

        // Fails with a NullPointerException if registration runs before the API is set.
        ItemStack beacon = Objects.requireNonNull(plugin.getAPI(), "API is not initialized").createReviveBeacon();
        this.reviveBeaconDefinition = define("revive-beacon-crafting.recipe",
                plugin.getConfigManager().isReviveBeaconCraftingEnabled(), beacon);
        register(new NamespacedKey(plugin, "revive_beacon"), reviveBeaconDefinition);
    }

    /**
     * Removes every recipe this manager registered.
     */
    public void unregisterRecipes() {
        for (NamespacedKey key : registeredKeys) {
            Bukkit.removeRecipe(key);
        }
        registeredKeys.clear();
    }

    /**
     * Creates one tagged heart item of the given tier (1 to 5).
     */
    public ItemStack createHeartResultItem(int tier) {
        if (tier < MIN_TIER || tier > MAX_TIER) {
            throw new IllegalArgumentException("Tier must be between " + MIN_TIER + " and " + MAX_TIER);
        }

        ItemStack item = ItemBuilder.buildHeart(heartMaterial(), tier);
        ItemMeta meta = Objects.requireNonNull(item.getItemMeta(), "Heart material does not support metadata");
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(itemTypeKey, PersistentDataType.STRING, "heart");
        container.set(heartValueKey, PersistentDataType.INTEGER, tier);
        item.setItemMeta(meta);
        return item;
    }

    /** Returns the heart recipe of a tier, or {@code null} outside 1 to 5 or before registration. */
    public CustomRecipeDefinition getHeartRecipeDefinition(int tier) {
        List<CustomRecipeDefinition> definitions = heartDefinitions;
        // Before any registration the list is empty, so every tier returns null.
        return tier < MIN_TIER || tier > definitions.size() ? null : definitions.get(tier - 1);
    }

    /** Returns the heart recipes by tier. */
    public List<CustomRecipeDefinition> getHeartRecipeDefinitions() {
        return heartDefinitions;
    }

    /** Returns the Revive Beacon recipe, or {@code null} before registration. */
    public CustomRecipeDefinition getReviveBeaconRecipeDefinition() {
        return reviveBeaconDefinition;
    }

    /** Lets a joining player discover the registered recipes in the recipe book. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!registeredKeys.isEmpty()) {
            event.getPlayer().discoverRecipes(List.copyOf(registeredKeys));
        }
    }

    private CustomRecipeDefinition define(String path, boolean enabled, ItemStack result) {
        FileConfiguration config = plugin.getConfig();
        List<String> shape = config.getStringList(path + ".shape");
        ConfigurationSection section = config.getConfigurationSection(path + ".ingredients");
        Map<Character, ItemStack> ingredients = new LinkedHashMap<>();
        // A bad shape does not stop the loop; its rows are still scanned for ingredients.
        String problem = isValidShape(shape) ? null : "the shape must be 1-3 rows of equal length 1-3 with a symbol";

        for (String row : shape) {
            for (char symbol : row.toCharArray()) {
                // Spaces are empty grid cells, and a repeated symbol is resolved only once.
                if (symbol == ' ' || ingredients.containsKey(symbol)) {
                    continue;
                }
                String raw = section == null ? null : section.getString(String.valueOf(symbol));
                ItemStack ingredient = parseIngredient(raw);
                if (ingredient == null) {
                    // Each failing symbol overwrites the last reason, so only one is logged; shape
                    // "AB" with A missing and B "foo" reports "unknown ingredient 'foo'".
                    problem = raw == null ? "symbol '" + symbol + "' has no ingredient" : "unknown ingredient '" + raw + "'";
                } else {
                    ingredients.put(symbol, ingredient);
                }
            }
        }

        // Invalid but disabled recipes stay silent; either way a definition with valid false is
        // returned, holding the symbols that did parse.
        if (problem != null && enabled) {
            plugin.getLogger().warning("[Recipes] Recipe " + path + " is invalid and was not registered: " + problem + ".");
        }
        return new CustomRecipeDefinition(enabled, problem == null, result, List.copyOf(shape), Map.copyOf(ingredients));
    }

    private ItemStack parseIngredient(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        // " heart-tier 2 " becomes "HEART_TIER_2" (tier 2), and "nether star" becomes
        // "NETHER_STAR".
        String name = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (name.startsWith(HEART_INGREDIENT_PREFIX)) {
            try {
                // A suffix that is not a number is caught and gives null; a number outside 1 to 5
                // gives null too, so the symbol is reported as unknown.
                int tier = Integer.parseInt(name.substring(HEART_INGREDIENT_PREFIX.length()));
                return tier < MIN_TIER || tier > MAX_TIER ? null : createHeartResultItem(tier);
            } catch (NumberFormatException exception) {
                return null;
            }
        }

        Material material = Material.matchMaterial(name);
        // Air and materials that are not items are rejected, just like unknown names.
        return material == null || material.isAir() || !material.isItem() ? null : new ItemStack(material);
    }

    private void register(NamespacedKey key, CustomRecipeDefinition definition) {
        if (!definition.enabled() || !definition.valid()) {
            return;
        }

        ShapedRecipe recipe = new ShapedRecipe(key, definition.result());
        recipe.shape(definition.shape().toArray(new String[0]));
        definition.ingredients().forEach((symbol, item) -> {
            // getHeartValue returns 0 for items that are not hearts, so only tagged heart
            // ingredients take this branch.
            int tier = plugin.getAPI().getHeartValue(item);
            if (tier > 0) {
                // A heart cell takes only hearts of its tier (tagged or untagged), not any item of the material.
                recipe.setIngredient(symbol,
                        new RecipeChoice.ExactChoice(item, ItemBuilder.buildHeart(item.getType(), tier)));
            } else {
                // A plain ingredient matches any item of that material, whatever its metadata.
                recipe.setIngredient(symbol, item.getType());
            }
        });
        try {
            // A false result falls through to the "refused" warning; an exception is logged here;
            // in both cases the key is not recorded.
            if (Bukkit.addRecipe(recipe)) {
                registeredKeys.add(key);
                return;
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "[Recipes] Failed to register recipe " + key + ".", exception);
            return;
        }
        plugin.getLogger().warning("[Recipes] The server refused recipe " + key + ".");
    }

    private boolean isValidShape(List<String> shape) {
        if (shape.isEmpty() || shape.size() > 3) {
            return false;
        }

        // Width comes from the first row, and every row must match it: "DDD","DD" fails, "DD","D "
        // passes.
        int width = shape.get(0).length();
        boolean hasSymbol = false;
        for (String row : shape) {
            if (row.length() != width || width > 3) {
                return false;
            }
            // A row of only spaces, or an empty row, adds no symbol, so a grid with no symbol at
            // all is invalid.
            hasSymbol |= !row.isBlank();
        }
        return hasSymbol;
    }

    private Material heartMaterial() {
        Material configured = plugin.getConfigManager().getHeartItemMaterial();
        // A missing or air material falls back to NETHER_STAR, so the heart result always has a
        // real item type.
        return configured == null || configured.isAir() ? Material.NETHER_STAR : configured;
    }

    /**
     * A configured recipe as shown by /recipeview: ingredients map shape symbols to display items.
     */
    public record CustomRecipeDefinition(boolean enabled, boolean valid, ItemStack result,
                                         List<String> shape, Map<Character, ItemStack> ingredients) {
    }
}
