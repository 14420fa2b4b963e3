/*
 * Runs the admin commands end to end against a scripted test server: heart changes for online and
 * offline players, giving items and error replies, tab completion, reload of edited config and
 * language files, and hiding commands from players without permission. Each test calls start(),
 * scripts joins and commands through run, and checks the printed lines, maximum health and ban
 * state.
 */
package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends StandInTest {

    /**
     * Two health points per heart, so 15 hearts reads as 30.0.
     */
    private double maxHealth(String name) {
        return server.player(name).getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    private boolean banned(String name) {
        // Looks the player up as offline, so it still works after the player has been kicked.
        return plugin.getAPI().isLifestealBanned(Bukkit.getOfflinePlayer(name));
    }

    private List<String> commandsSent(String name) {
        String line = run("commands " + name).get(0);
        // Keeps the text after the first "] " of the first reply line and splits it on ", " into
        // command names.
        return List.of(line.substring(line.indexOf("] ") + 2).split(", "));
    }

    private static void edit(File file, Object... pairs) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Pairs alternate path and value; a trailing odd element is ignored because of the i + 1
        // bound.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            yaml.set((String) pairs[i], pairs[i + 1]);
        }
        yaml.save(file);
    }

    @Test
    void heartSubcommandsUpdateHealthAndBanForOnlineAndOfflinePlayers() throws Exception {
        start();
        // Bob joins and quits so he exists as an offline player; Op joins with operator status.
        run("join Alice", "join Bob", "quit Bob", "join Op op");
        assertPrinted(run("/lifesteal hearts Alice"), "Alice has 10 hearts.");
        assertPrinted(run("as Op /lifestealadmin sethearts Alice 15"), "[Op] [Lifesteal] ✦ Alice now has 15 hearts.");
        assertEquals(30.0, maxHealth("Alice"));
        assertPrinted(run("/lifesteal addhearts Alice 2"), "Alice now has 17 hearts.");
        assertEquals(34.0, maxHealth("Alice"));
        assertPrinted(run("/lifesteal removehearts Alice 4"), "Alice now has 13 hearts.");
        assertEquals(26.0, maxHealth("Alice"));

        // Setting 0 hearts kicks the online player and bans them.
        assertPrinted(run("/lifesteal sethearts Alice 0"), "[Alice kicked]");
        assertNull(server.player("Alice"));
        assertTrue(banned("Alice"));
        // Setting hearts while Alice is offline lifts the ban before she rejoins, with 3 hearts
        // giving 6.0 health.
        run("/lifesteal sethearts Alice 3", "join Alice");
        assertFalse(banned("Alice"));
        assertEquals(6.0, maxHealth("Alice"));

        assertPrinted(run("/lifesteal hearts Bob"), "Bob has 10 hearts.");
        assertPrinted(run("/lifesteal addhearts Bob 2"), "Bob now has 12 hearts.");
        // Removal stops at 0: 12 - 20 gives 0, not -8, and that bans Bob.
        assertPrinted(run("/lifesteal removehearts Bob 20"), "Bob now has 0 hearts.");
        assertTrue(banned("Bob"));
        // A banned offline player is kicked again when they join.
        assertPrinted(run("join Bob"), "[Bob kicked]");
        run("/lifesteal sethearts Bob 4", "join Bob");
        assertFalse(banned("Bob"));
        assertEquals(8.0, maxHealth("Bob"));
    }

    @Test
    void givesItemsAndReportsErrors() throws Exception {
        start();
        run("join Alice", "join Bob", "quit Bob", "join Op op");
        assertPrinted(run("as Op /lifesteal giveheart Alice 3 2"), "[Op] [Lifesteal] ✦ Gave 2 Tier 3 heart(s) to Alice.");
        assertPrinted(run("/lifesteal givebeacon Alice"), "Gave 1 Revive Beacon(s) to Alice.");
        List<String> inv = run("inv Alice");
        assertPrinted(inv, "NETHER_STAR x2 \"❤ Heart (Tier 3)\"");
        assertPrinted(inv, "BEACON x1 \"Revive Beacon\"");

        for (String usage : List.of("/lifesteal", "/lifesteal hearts", "/lifesteal foo Alice", "/lifesteal sethearts Alice")) {
            assertPrinted(run(usage), "Usage: /lifesteal <hearts|sethearts");
        }
        // A number that does not parse leaves the hearts unchanged at 10.
        assertPrinted(run("/lifesteal sethearts Alice x"), "That is not a valid number here.");
        assertEquals(10, hearts("Alice"));
        assertPrinted(run("/lifesteal hearts Nobody"), "No soul answered that name.");
        assertPrinted(run("/lifesteal givebeacon Bob"), "Bob must be online to receive items.");

        // 2304 is 36 slots of 64, which fills the inventory so the heart item cannot fit and
        // nothing is given.
        run("give Alice DIRT 2304");
        assertPrinted(run("/lifesteal giveheart Alice"), "Alice's inventory is full.");
        assertFalse(printed(run("inv Alice"), "Tier 1"));
    }

    @Test
    void tabCompletesSubcommandsPlayersAndTiers() throws Exception {
        start();
        run("join Alice", "join Op op");
        assertPrinted(run("tab Op /lifesteal "), "[Op tab] hearts, sethearts, addhearts, removehearts, giveheart, givebeacon");
        assertPrinted(run("tab Op /lifestealadmin add"), "[Op tab] addhearts");
        assertPrinted(run("tab Op /lifesteal giveheart "), "[Op tab] Alice, Op");
        assertPrinted(run("tab Op /lifesteal giveheart Alice "), "[Op tab] 1, 2, 3, 4, 5");
        // givebeacon has no tier argument, so nothing is offered.
        assertPrinted(run("tab Op /lifesteal givebeacon Alice "), "[Op tab] (none)");
    }

    @Test
    void reloadAppliesChangedConfigAndLanguage() throws Exception {
        start();
        // Op starts at 20 hearts, above the new limit of 12, and holds the nine diamonds for the
        // edited recipe.
        run("join Op op", "/lifesteal sethearts Op 20", "give Op DIAMOND 9");
        edit(dir.resolve("plugins/LifestealSMP/config.yml").toFile(), "hearts.max", 12,
                "heart-crafting.tiers.1.recipe.shape", List.of("DDD", "DDD", "DDD"),
                "heart-crafting.tiers.1.recipe.ingredients.D", "DIAMOND");
        edit(dir.resolve("plugins/LifestealSMP/lang/lang_en.yml").toFile(), "admin.hearts-updated", "{player} is at {hearts}.");

        assertPrinted(run("as Op /reloadlifesteal"), "[Op] [Lifesteal] ✦ LifestealSMP reloaded.");
        assertEquals(12, plugin.getAPI().getMaxHearts());
        // Adding 1 heart is capped at the reloaded limit of 12 and uses the edited language text.
        assertPrinted(run("/lifesteal addhearts Op 1"), "Op is at 12.");
        assertEquals(24.0, maxHealth("Op"));
        // Crafting works with the all-diamond shape, so reload registered the changed tier-1
        // recipe.
        assertPrinted(run("craft Op 0 0 0 0 0 0 0 0 0"), "[Op craft] NETHER_STAR x1 \"❤ Heart (Tier 1)\"");
    }

    @Test
    void hidesCommandsFromPlayersWithoutPermission() throws Exception {
        start();
        run("join Alice", "join Op op");
        List<String> plain = commandsSent("Alice");
        assertTrue(plain.contains("withdrawheart") && plain.contains("recipeview"), plain.toString());
        // The pattern matches each name with or without the plugin namespace.
        assertTrue(plain.stream().noneMatch(c -> c.matches("(lifestealsmp:)?(lifesteal|lifestealadmin|reloadlifesteal)")), plain.toString());
        assertTrue(commandsSent("Op").containsAll(List.of("lifesteal", "lifestealadmin", "reloadlifesteal")));

        // Plain, namespaced and reload commands all give the same unknown-command reply, so the
        // admin commands are not revealed.
        for (String typed : List.of("/lifesteal hearts Alice", "/LifestealSMP:lifestealadmin hearts Alice", "/reloadlifesteal")) {
            List<String> out = run("as Alice " + typed);
            assertEquals(List.of("[Alice] ✖ Unknown command. Use /help for help."), out);
        }

        // lifesteal.admin unlocks the lifesteal commands, but reloadlifesteal stays hidden.
        run("perm Alice lifesteal.admin true");
        List<String> admin = commandsSent("Alice");
        assertTrue(admin.contains("lifesteal") && !admin.contains("reloadlifesteal"), admin.toString());
        assertPrinted(run("as Alice /lifesteal hearts Alice"), "Alice has 10 hearts.");
    }
}
