/*
 * Drives heart items through console lines sent to a freshly started server: withdrawing a heart
 * into an item, absorbing items against the heart limit, crafting heart tiers and the Revive
 * Beacon from config, and browsing the recipe menus. Each test calls start(), optionally with
 * config overrides, before any run(). A test that changes config calls server.stop() and then
 * start() again, so a new plug-in instance reads the new values. The slot and title helpers read
 * inventory contents and the open menu.
 */
package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import sphere.plugin.lifestealSMP.api.LifestealAPI;

class HeartItemsTest extends StandInTest {

    /**
     * Returns the stack in one inventory slot of an online player; the assertions expect null once
     * a slot is emptied.
     */
    private ItemStack slot(String name, int slot) {
        return server.player(name).getInventory().getItem(slot);
    }

    private String title(String name) {
        // Takes the first line printed by the view command, which the menu checks treat as the
        // open inventory's title; get(0) throws if view prints nothing.
        return run("view " + name).get(0);
    }

    @Test
    void withdrawTurnsAHeartIntoATierOneItemAndRefuses() throws Exception {
        start();
        run("join Alice", "join Bob");
        // Players start with 10 hearts, so one withdrawal leaves 9 and puts a tier-1 heart item in
        // the first free slot, slot 0.
        assertPrinted(run("as Alice /withdrawheart"), "You withdrew 1 heart");
        assertEquals(9, hearts("Alice"));
        assertEquals(1, plugin.getAPI().getHeartValue(slot("Alice", 0)));

        // At 1 heart the withdrawal is refused and the count stays at 1.
        plugin.getAPI().setHearts(server.player("Alice"), 1);
        assertPrinted(run("as Alice /withdrawheart"), "cannot withdraw your last heart");
        assertEquals(1, hearts("Alice"));

        // 2304 dirt is 36 stacks of 64, which fills every storage slot, so the heart item would
        // have nowhere to go and Bob keeps all 10 hearts.
        run("give Bob DIRT 2304");
        assertPrinted(run("as Bob /withdrawheart"), "inventory is full");
        assertEquals(10, hearts("Bob"));
        // A bare command runs as the console, which is not a player.
        assertPrinted(run("/withdrawheart"), "Only players can withdraw hearts");
    }

    @Test
    void consumeAddsTheTierButNeverPastTheMaxWithoutBypass() throws Exception {
        start();
        run("join Bob");
        Player bob = server.player("Bob");
        // Gives three tier-2 heart items; each use absorbs one item, so 10 + 2 = 12 hearts and the
        // stack drops from 3 to 2.
        plugin.getAPI().giveHeartItem(bob, 2, 3);
        assertPrinted(run("use Bob"), "You absorbed +2 hearts");
        assertEquals(12, hearts("Bob"));
        assertEquals(2, slot("Bob", 0).getAmount());

        // 20 is the limit named in the refusal, so the use is refused and the stack stays at 2.
        plugin.getAPI().setHearts(bob, 20);
        assertPrinted(run("use Bob"), "past the limit of 20 hearts");
        assertEquals(20, hearts("Bob"));
        assertEquals(2, slot("Bob", 0).getAmount());

        // With the bypass permission both remaining items are absorbed: 20 + 2 + 2 = 24 hearts,
        // and slot 0 is left empty.
        run("perm Bob lifesteal.bypasslimit true", "use Bob", "use Bob");
        assertEquals(24, hearts("Bob"));
        assertNull(slot("Bob", 0));
    }

    @Test
    void craftsTiersAndBeaconFromTheConfigAndRejectsWrongHearts() throws Exception {
        start();
        LifestealAPI api = plugin.getAPI();
        run("join Alice", "join Bob", "join Carol");

        run("give Alice DIAMOND_BLOCK 4", "give Alice GOLD_BLOCK 4", "give Alice TOTEM_OF_UNDYING 1");
        // Each grid number is an inventory slot, read row by row: diamond blocks in the corners,
        // gold blocks on the edges and the totem in the centre make a tier-1 heart, which the test
        // expects in slot 0.
        assertPrinted(run("craft Alice 0 1 0 1 2 1 0 1 0"), "[Alice craft] NETHER_STAR x1");
        assertTrue(api.isHeartItem(slot("Alice", 0)));
        assertEquals(1, api.getHeartValue(slot("Alice", 0)));

        // slots: 0 four tier-1 hearts, 1 emerald block, 2 plain nether star, 3 a tier-2 heart
        api.giveHeartItem(server.player("Bob"), 1, 4);
        run("give Bob EMERALD_BLOCK 1", "give Bob NETHER_STAR 1");
        api.giveHeartItem(server.player("Bob"), 2, 1);
        // A dash is an empty cell. A plain nether star in slot 2 does not count as a tier-1 heart,
        // so the tier-2 recipe yields nothing.
        assertPrinted(run("craft Bob - 0 - 0 1 0 - 2 -"), "[Bob craft] nothing");
        // A tier-2 heart in a tier-1 cell is also rejected.
        assertPrinted(run("craft Bob - 0 - 0 1 0 - 3 -"), "[Bob craft] nothing");
        // The refused crafts took nothing from the stack of four.
        assertEquals(4, slot("Bob", 0).getAmount());
        // All four tier-1 hearts are used up, and the new tier-2 heart stacks onto the one already
        // in slot 3, giving 2.
        run("craft Bob - 0 - 0 1 0 - 0 -");
        assertNull(slot("Bob", 0));
        assertEquals(2, api.getHeartValue(slot("Bob", 3)));
        assertEquals(2, slot("Bob", 3).getAmount());

        run("give Carol OBSIDIAN 4", "give Carol TOTEM_OF_UNDYING 4", "give Carol BEACON 1");
        // Totems do not stack, so the four fill slots 1 to 4 and the beacon lands in slot 5;
        // obsidian goes in the corners, totems on the edges and the beacon in the centre.
        run("craft Carol 0 1 0 2 5 3 0 4 0");
        assertTrue(api.isReviveBeacon(slot("Carol", 0)));
        assertFalse(api.isHeartItem(slot("Carol", 0)));

        // a heart cell of the beacon recipe takes only hearts, not plain items of the heart material
        server.stop();
        // Restarts with the beacon recipe's T ingredient set to HEART_TIER_1. Dave's plain nether
        // stars then sit in those cells, so the craft yields nothing until real tier-1 hearts,
        // which land in slot 3, replace them.
        start("revive-beacon-crafting.recipe.ingredients.T", "HEART_TIER_1");
        run("join Dave", "give Dave OBSIDIAN 4", "give Dave NETHER_STAR 4", "give Dave BEACON 1");
        assertPrinted(run("craft Dave 0 1 0 1 2 1 0 1 0"), "[Dave craft] nothing");
        plugin.getAPI().giveHeartItem(server.player("Dave"), 1, 4);
        assertPrinted(run("craft Dave 0 3 0 3 2 3 0 3 0"), "[Dave craft] BEACON x1");
    }

    @Test
    void disabledRecipesRegisterNothingAndShowAsDisabled() throws Exception {
        // Only tier 2 and the beacon are switched off, so the tier-1 recipe key is still
        // registered.
        start("heart-crafting.tiers.2.enabled", false, "revive-beacon-crafting.enabled", false);
        assertNotNull(Bukkit.getRecipe(new NamespacedKey(plugin, "heart_crafting_tier_1")));
        assertNull(Bukkit.getRecipe(new NamespacedKey(plugin, "heart_crafting_tier_2")));
        assertNull(Bukkit.getRecipe(new NamespacedKey(plugin, "revive_beacon")));

        // The menu still shows the beacon button in slot 15, marked Disabled, and reports the
        // disabled tier count as 1.
        run("join Alice", "as Alice /recipeview");
        List<String> view = run("view Alice");
        assertPrinted(view, "15: BEACON x1 \"Revive Beacon\" » Type: Revive Beacon|» State: Disabled");
        assertPrinted(view, "Disabled tiers: 1");
        assertPrinted(run("as Alice /recipeview heart 2"), "Heart Tier 2 crafting is currently disabled");
        server.stop();

        // start() edits the existing config.yml, so the tier-2 switch from the first run may still
        // be set. The heart-crafting master switch leaves none of tiers 1 to 5 registered while
        // the beacon recipe returns.
        start("heart-crafting.enabled", false, "revive-beacon-crafting.enabled", true);
        for (int tier = 1; tier <= 5; tier++) {
            assertNull(Bukkit.getRecipe(new NamespacedKey(plugin, "heart_crafting_tier_" + tier)));
        }
        assertNotNull(Bukkit.getRecipe(new NamespacedKey(plugin, "revive_beacon")));
    }

    @Test
    void recipeViewNavigatesReadOnlyAndOpensPagesDirectly() throws Exception {
        start();
        run("join Alice", "as Alice /recipeview");
        assertTrue(title("Alice").contains("Lifesteal Recipes"));
        // Each pair is a slot to click and the title expected afterwards. Clicks on 24 and 20
        // leave the page unchanged, 40 goes back one level and 22 returns to the main menu.
        String[][] steps = {{"11", "Heart Recipe Tiers"}, {"12", "Heart Tier 3 Recipe"}, {"24", "Heart Tier 3 Recipe"},
                {"40", "Heart Recipe Tiers"}, {"22", "Lifesteal Recipes"}, {"15", "Revive Beacon Recipe"},
                {"20", "Revive Beacon Recipe"}, {"40", "Lifesteal Recipes"}};
        for (String[] step : steps) {
            // Every click must be cancelled, so nothing can be taken from the menus.
            assertPrinted(run("click Alice " + step[0]), "[Alice click] cancelled");
            assertTrue(title("Alice").contains(step[1]), step[0] + " -> " + step[1]);
        }

        // Arguments to /recipeview open a tier page or the beacon page directly, without going
        // through the main menu.
        run("close Alice", "as Alice /recipeview heart 3");
        assertTrue(title("Alice").contains("Heart Tier 3 Recipe"));
        run("as Alice /recipeview beacon");
        assertTrue(title("Alice").contains("Revive Beacon Recipe"));
    }
}
