// Stand-in for org.bukkit.inventory.ShapedRecipe (Spigot API): a crafting recipe with a 1-3 x 1-3 shape.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Unlike Spigot, getChoiceMap shares the choice objects instead of cloning them, and a Material
 * ingredient is a bare type test rather than a MaterialChoice.
 */
public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack output;
    private String[] rows = {};
    private Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.output = result.clone();
    }

    /** Sets the rows; each character stands for the ingredient set for it, a space for an empty cell. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + (shape == null ? 0 : shape.length));
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + row);
            if (row.length() != shape[0].length()) throw new IllegalArgumentException("Crafting recipes must be rectangular");
        }
        Map<Character, RecipeChoice> kept = new HashMap<>();
        for (String row : shape) for (char c : row.toCharArray()) kept.put(c, ingredients.get(c));
        rows = shape.clone();
        ingredients = kept;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, item -> item.getType() == ingredient);
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public NamespacedKey getKey() { return key; }
    public String[] getShape() { return rows.clone(); }
    @Override public ItemStack getResult() { return output.clone(); }

    /** Each shape character with the items it accepts (null when none is set). */
    public Map<Character, RecipeChoice> getChoiceMap() {
        return new LinkedHashMap<>(ingredients);
    }
}
