// Stand-in for org.bukkit.inventory.RecipeChoice (Spigot API): which items a recipe cell accepts.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

public interface RecipeChoice extends Predicate<ItemStack> {

    /** Accepts an item similar (same type and meta, any amount) to one of the given ones. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            if (stacks.length == 0) throw new IllegalArgumentException("Must have at least one choice");
            choices = List.of(stacks).stream().map(ItemStack::clone).toList();
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.stream().anyMatch(item::isSimilar);
        }
    }
}
