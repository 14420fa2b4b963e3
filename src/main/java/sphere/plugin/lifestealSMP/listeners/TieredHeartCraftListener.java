/*
 * Blocks crafting output for this plugin's shaped recipes whose key starts with
 * heart_crafting_tier_ unless the grid matches the shape and ingredients configured under
 * heart-crafting.tiers.<tier>.recipe. onPrepare clears the shown result, and onCraft checks again
 * at the moment of crafting, cancelling and clearing on a mismatch. isValidMatrix takes the tier
 * from the recipe key, loads the shape and ingredient map from the config on each call, and tries
 * each position of the shape in the grid through matchesPlacement. Each cell goes to
 * matchesIngredient, which accepts either a HEART_TIER_n entry, checked against the API heart
 * value, or a material name.
 */
package sphere.plugin.lifestealSMP.listeners;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * Validates tiered heart crafts against the configured shape and ingredients,
 * including the tier of heart ingredients, and clears the result when the grid
 * does not match.
 */
public final class TieredHeartCraftListener implements Listener {

    /**
     * The text after this prefix in a recipe key is parsed as the output tier, so
     * heart_crafting_tier_3 reads the config for tier 3.
     */
    private static final String RECIPE_KEY_PREFIX = "heart_crafting_tier_";
    /**
     * An ingredient such as "heart-tier-2" normalizes to HEART_TIER_2 and then needs an item whose
     * API heart value is exactly 2.
     */
    private static final String HEART_INGREDIENT_PREFIX = "HEART_TIER_";
    private static final int GRID_WIDTH = 3;
    /**
     * A matrix of length 9 is a crafting table's 3x3 grid and a matrix of length 4 is the
     * inventory's 2x2 grid; any other length fails validation.
     */
    private static final int GRID_SIZE = 9;
    private static final int SMALL_GRID_WIDTH = 2;
    private static final int SMALL_GRID_SIZE = 4;

    private final LifestealSMP plugin;

    public TieredHeartCraftListener(final LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPrepare(final PrepareItemCraftEvent event) {
        final Recipe recipe = event.getRecipe();
        if (!isTieredHeartRecipe(recipe)) {
            return;
        }

        final CraftingInventory inventory = event.getInventory();
        if (!isValidMatrix(recipe, inventory.getMatrix())) {
            inventory.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(final CraftItemEvent event) {
        final Recipe recipe = event.getRecipe();
        if (!isTieredHeartRecipe(recipe)) {
            return;
        }

        final CraftingInventory inventory = event.getInventory();
        if (isValidMatrix(recipe, inventory.getMatrix())) {
            return;
        }

        // Cancelling stops the craft from going through, and clearing the result also empties the
        // output slot.
        event.setCancelled(true);
        inventory.setResult(null);
    }

    private boolean isTieredHeartRecipe(final Recipe recipe) {
        if (!(recipe instanceof ShapedRecipe shapedRecipe)) {
            return false;
        }

        final NamespacedKey key = shapedRecipe.getKey();
        // Only keys in this plugin's namespace (its name in lower case) that carry the tier prefix
        // count, so recipes from other plugins pass through untouched.
        return key.getNamespace().equals(plugin.getName().toLowerCase(Locale.ROOT))
            && key.getKey().startsWith(RECIPE_KEY_PREFIX);
    }

    private boolean isValidMatrix(final Recipe recipe, final ItemStack[] matrix) {
        if (!(recipe instanceof ShapedRecipe shapedRecipe) || matrix == null
            || (matrix.length != GRID_SIZE && matrix.length != SMALL_GRID_SIZE)) {
            return false;
        }

        final int outputTier = parseOutputTier(shapedRecipe.getKey());
        // A tier outside 1 to 5, including the -1 that parseOutputTier returns for a malformed
        // key, is treated as a mismatch, so the result is cleared.
        if (outputTier < 1 || outputTier > 5) {
            return false;
        }

        final String basePath = "heart-crafting.tiers." + outputTier + ".recipe";
        // A missing path gives an empty list, which isValidShape rejects.
        final List<String> shape = plugin.getConfig().getStringList(basePath + ".shape");
        final ConfigurationSection ingredients = plugin.getConfig()
            .getConfigurationSection(basePath + ".ingredients");
        if (!isValidShape(shape) || ingredients == null) {
            return false;
        }

        final int shapeHeight = shape.size();
        final int shapeWidth = shape.get(0).length();
        final int gridWidth = matrix.length == GRID_SIZE ? GRID_WIDTH : SMALL_GRID_WIDTH;
        // Try every position of the configured shape inside the 3x3 (or the inventory's 2x2) grid.
        for (int rowOffset = 0; rowOffset <= gridWidth - shapeHeight; rowOffset++) {
            // Example: a shape 2 rows by 2 columns in a 3x3 grid gives offsets 0..1 each way, so 4
            // placements. A 3-wide shape in a 2x2 grid gives an upper bound of -1, so the loop
            // never runs and the method returns false.
            for (int columnOffset = 0; columnOffset <= gridWidth - shapeWidth; columnOffset++) {
                if (matchesPlacement(matrix, gridWidth, shape, ingredients, rowOffset, columnOffset)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesPlacement(
        final ItemStack[] matrix,
        final int gridWidth,
        final List<String> shape,
        final ConfigurationSection ingredients,
        final int rowOffset,
        final int columnOffset
    ) {
        final int shapeHeight = shape.size();
        final int shapeWidth = shape.get(0).length();

        for (int row = 0; row < gridWidth; row++) {
            for (int column = 0; column < gridWidth; column++) {
                // The matrix is stored row by row, so row 1, column 2 of a 3x3 grid is index 1*3+2
                // = 5.
                final ItemStack item = matrix[row * gridWidth + column];
                final boolean inside = row >= rowOffset
                    && row < rowOffset + shapeHeight
                    && column >= columnOffset
                    && column < columnOffset + shapeWidth;

                // A cell outside the placed shape must be empty, so any stray item rules out this
                // placement.
                if (!inside) {
                    if (!isEmpty(item)) {
                        return false;
                    }
                    continue;
                }

                final char symbol = shape.get(row - rowOffset).charAt(column - columnOffset);
                // A space in a shape row marks a cell that must stay empty.
                if (symbol == ' ') {
                    if (!isEmpty(item)) {
                        return false;
                    }
                    continue;
                }

                // The symbol is looked up as a key under ingredients. A symbol with no entry gives
                // null, which never matches.
                final String rawIngredient = ingredients.getString(String.valueOf(symbol));
                if (!matchesIngredient(item, rawIngredient)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchesIngredient(final ItemStack item, final String rawIngredient) {
        if (isEmpty(item) || rawIngredient == null || rawIngredient.isBlank()) {
            return false;
        }

        // Example: " golden-apple " becomes GOLDEN_APPLE, and "heart tier 2" becomes HEART_TIER_2.
        final String normalized = rawIngredient.trim()
            .toUpperCase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_');

        if (normalized.startsWith(HEART_INGREDIENT_PREFIX)) {
            final String rawTier = normalized.substring(HEART_INGREDIENT_PREFIX.length());
            try {
                final int requiredTier = Integer.parseInt(rawTier);
                return plugin.getAPI() != null && plugin.getAPI().getHeartValue(item) == requiredTier;
            } catch (final RuntimeException exception) {
                return false;
            }
        }

        final Material material = Material.matchMaterial(normalized);
        // A material name that does not resolve, is not an item, or is air never matches any
        // stack.
        return material != null && material.isItem() && !material.isAir() && item.getType() == material;
    }

    private int parseOutputTier(final NamespacedKey recipeKey) {
        final String key = recipeKey.getKey();
        if (!key.startsWith(RECIPE_KEY_PREFIX)) {
            return -1;
        }

        try {
            return Integer.parseInt(key.substring(RECIPE_KEY_PREFIX.length()));
        } catch (final NumberFormatException exception) {
            return -1;
        }
    }

    private boolean isValidShape(final List<String> shape) {
        // A shape needs 1 to 3 rows, each with the same width of 1 to 3. Uneven rows are rejected
        // so that charAt in matchesPlacement stays in bounds.
        if (shape == null || shape.isEmpty() || shape.size() > GRID_WIDTH || shape.get(0) == null) {
            return false;
        }

        final int width = shape.get(0).length();
        if (width < 1 || width > GRID_WIDTH) {
            return false;
        }

        for (final String row : shape) {
            if (row == null || row.length() != width) {
                return false;
            }
        }
        return true;
    }

    private boolean isEmpty(final ItemStack item) {
        // A null stack, an amount of zero or less, or an air type all count as an empty cell.
        return item == null || item.getAmount() <= 0 || item.getType().isAir();
    }
}
