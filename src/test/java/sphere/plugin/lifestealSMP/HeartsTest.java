/*
 * Checks how stored hearts become max health (2 health points per heart) and how deaths move them:
 * player kills, direct and indirect, deaths with no player killer, the heart limit and its bypass
 * permission, the anti-farm cooldown per killer and victim pair, and the ban and kick that follow
 * the last heart. Tests mix console lines with direct calls to the database and heart managers.
 * After a direct database write for an online player the heart cache is cleared, so the next read
 * sees the new value. Restarts reuse the same directory, so stored hearts carry over.
 */
package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

class HeartsTest extends StandInTest {

    private double maxHealth(String name) {
        return server.player(name).getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    private UUID id(String name) {
        // Resolves the UUID from the name, so it works whether or not the player is online.
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /**
     * Compares both counts in one list, so a failure shows Alice's and Bob's values together.
     */
    private void assertHearts(int alice, int bob) {
        assertEquals(List.of(alice, bob), List.of(hearts("Alice"), hearts("Bob")));
    }

    @Test
    void joinAppliesStoredHeartsOrStartingHeartsAsMaxHealth() throws Exception {
        // Alice joins once so that she has a stored entry, then her hearts are set to 13 while she
        // is offline. On rejoin she gets 26.0 max health, and the new player Bob starts at 7
        // hearts, or 14.0.
        start("hearts.starting", 7);
        run("join Alice", "quit Alice");
        plugin.getDatabaseManager().setHearts(id("Alice"), 13);
        run("join Alice", "join Bob");
        assertEquals(26.0, maxHealth("Alice"));
        assertEquals(14.0, maxHealth("Bob"));
        assertEquals(7, hearts("Bob"));
    }

    @Test
    void pvpKillMovesOneHeartWithDirectOrIndirectMessages() throws Exception {
        start("messages.indirect-kill-loss", "&c{player}'s trap took {amount} {heart}");
        run("join Alice", "join Bob", "join Carol");
        // The killer is named first, so Alice kills Bob: 10 + 1 = 11 for her and 10 - 1 = 9 for
        // him.
        List<String> out = run("kill Alice Bob");
        assertHearts(11, 9);
        assertEquals(22.0, maxHealth("Alice"));
        assertEquals(18.0, maxHealth("Bob"));
        assertPrinted(out, "[Alice] [Lifesteal] ✦ You ripped a heart from Bob. +1 heart");
        assertPrinted(out, "[Bob] [Lifesteal] ✖ You were slain by Alice and lost 1 heart.");

        // An arrow counts as an indirect kill. The victim's message comes from the configured
        // template, with {player}, {amount} and {heart} filled in after the prefix.
        out = run("kill Bob Carol arrow");
        assertEquals(List.of(10, 9), List.of(hearts("Bob"), hearts("Carol")));
        assertPrinted(out, "[Bob] [Lifesteal] ✦ Your setup finished off Carol. +1 heart");
        assertPrinted(out, "[Carol] [Lifesteal] Bob's trap took 1 heart");

        // TNT is indirect too, so the direct "ripped" message must not appear.
        out = run("kill Carol Alice tnt");
        assertEquals(List.of(10, 10), List.of(hearts("Carol"), hearts("Alice")));
        assertPrinted(out, "[Carol] [Lifesteal] ✦ Your setup finished off Alice. +1 heart");
        assertFalse(printed(out, "ripped"), String.join("\n", out));
    }

    @Test
    void killerAtLimitGetsNoHeartUnlessBypassing() throws Exception {
        // With the limit at 11 and the cooldown at 0, the second kill is not blocked by anti-farm.
        // Alice already holds 11, so no heart moves and Bob keeps his 9.
        start("hearts.max", 11, "anti-farm.cooldown-minutes", 0);
        run("join Alice", "join Bob", "kill Alice Bob");
        assertHearts(11, 9);

        List<String> out = run("kill Alice Bob");
        assertHearts(11, 9);
        assertPrinted(out, "[Alice] [Lifesteal] ✦ You defeated Bob, but your heart total could not increase.");
        assertPrinted(out, "[Bob] [Lifesteal] ✦ You were slain by Alice, but no heart was removed.");

        // The bypass lets Alice pass the limit: 12 and 8 hearts, and 24.0 max health for her.
        run("perm Alice lifesteal.bypasslimit true", "kill Alice Bob");
        assertHearts(12, 8);
        assertEquals(24.0, maxHealth("Alice"));
    }

    @Test
    void victimAlreadyAtZeroLosesNothing() throws Exception {
        start("anti-farm.cooldown-minutes", 0);
        run("join Alice", "join Bob");
        // Bob's value is written to the database while he is online, so the cache is cleared
        // before the next read.
        plugin.getDatabaseManager().setHearts(id("Bob"), 0);
        plugin.getHeartManager().clearCache();

        // A victim at 0 gives the killer nothing, and a later non-player death does not charge a
        // heart either.
        List<String> out = run("kill Alice Bob", "die Bob");
        assertHearts(10, 0);
        assertPrinted(out, "[Alice] [Lifesteal] ✦ You defeated Bob, but your heart total could not increase.");
        assertPrinted(out, "[Bob] [Lifesteal] ✦ You were slain by Alice, but no heart was removed.");
        assertFalse(printed(out, "to death"), String.join("\n", out));
    }

    @Test
    void deathWithoutPlayerKillerCostsHeartUnlessOnlyPlayersTakeHearts() throws Exception {
        start();
        // Falling costs a heart when no player is involved: 10 becomes 9, or 18.0 max health.
        List<String> out = run("join Bob", "die Bob fall");
        assertEquals(9, hearts("Bob"));
        assertEquals(18.0, maxHealth("Bob"));
        assertPrinted(out, "[Bob] [Lifesteal] ✖ You lost 1 heart to death.");
        server.stop();

        // After the restart Bob still has his stored 9. With player-only loss switched on, the
        // lava death leaves him at 9.
        start("death.lose-heart-only-to-players", true);
        out = run("join Bob", "die Bob lava");
        assertEquals(9, hearts("Bob"));
        assertPrinted(out, "[Bob] [Lifesteal] ✦ Only players can take your hearts. You kept your heart.");
    }

    @Test
    void antiFarmBlocksTheSamePairWithinCooldown() throws Exception {
        start("anti-farm.cooldown-minutes", 5);
        run("join Alice", "join Bob", "join Carol", "kill Alice Bob");
        // The same pair within 5 minutes is blocked even for an indirect kill, so the counts stay
        // at 11 and 9.
        List<String> out = run("kill Alice Bob arrow");
        assertHearts(11, 9);
        assertPrinted(out, "[Alice] [Lifesteal] ✦ Anti-farm shield active. You cannot siphon a heart from Bob yet. Time left: 5m");
        assertPrinted(out, "[Bob] [Lifesteal] ✦ Anti-farm shield active. You kept your heart because Alice killed you again too soon.");

        // Each of these is a new killer and victim pair, Bob killing Alice included. Alice goes to
        // 12 and then 11, Carol to 9 and then 10, and Bob to 8 and then 9, so all three end where
        // they started.
        run("kill Alice Carol", "kill Carol Bob", "kill Bob Alice");
        assertHearts(11, 9);
        assertEquals(10, hearts("Carol"));
    }

    @Test
    void antiFarmCooldownZeroOrOffLetsEveryKillCount() throws Exception {
        // A cooldown of 0 lets both kills count: 12 and 8.
        start("anti-farm.cooldown-minutes", 0);
        run("join Alice", "join Bob", "kill Alice Bob", "kill Alice Bob");
        assertHearts(12, 8);
        server.stop();

        // Disabling anti-farm overrides the 30-minute cooldown. The stored 12 and 8 become 14 and
        // 6, and no anti-farm text is printed.
        start("anti-farm.cooldown-minutes", 30, "anti-farm.enabled", false);
        List<String> out = run("join Alice", "join Bob", "kill Alice Bob", "kill Alice Bob");
        assertHearts(14, 6);
        assertFalse(printed(out, "Anti-farm"), String.join("\n", out));
    }

    @Test
    void lastHeartLostBansAndKicksAtEveryJoin() throws Exception {
        start();
        run("join Alice", "join Bob", "/lifesteal sethearts Bob 1");
        // Losing the last heart kicks Bob, removes him from the online players and records a ban.
        List<String> out = run("kill Alice Bob");
        assertHearts(11, 0);
        assertPrinted(out, "[Bob kicked] ✖ You have lost your last heart.");
        assertNull(server.player("Bob"));
        assertTrue(plugin.getBanManager().isPlayerBanned(id("Bob")));

        // A banned player is kicked again at join with a different message and is never announced
        // as joined.
        out = run("join Bob");
        assertPrinted(out, "[Bob kicked] Only a Revive Beacon can bring you back.");
        assertFalse(printed(out, "Bob joined the game"), String.join("\n", out));
    }

    @Test
    void banListSurvivesRestartUntilAdminGivesHearts() throws Exception {
        start();
        // A non-player death at 1 heart also ends in a kick.
        run("join Bob", "/lifesteal sethearts Bob 1", "die Bob");
        assertTrue(printed(server.output(), "[Bob kicked]"));
        server.stop();

        // The ban is read back from storage after the restart.
        start();
        assertTrue(plugin.getAPI().isLifestealBanned(Bukkit.getOfflinePlayer("Bob")));
        assertPrinted(run("join Bob"), "[Bob kicked]");

        // Setting hearts for an offline banned player lifts the ban, and he rejoins with 2 hearts,
        // or 4.0 max health.
        run("/lifesteal sethearts Bob 2");
        assertFalse(plugin.getBanManager().isPlayerBanned(id("Bob")));
        List<String> out = run("join Bob");
        assertFalse(printed(out, "kicked"), String.join("\n", out));
        assertEquals(4.0, maxHealth("Bob"));
    }
}
