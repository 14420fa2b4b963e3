/*
 * Tests the Revive Beacon flow. Using a beacon asks the user to type a player name in chat rather
 * than placing the block. A banned name is unbanned at the starting hearts and one beacon is
 * spent. Unknown names, players who are not banned, self-revive, cancel, timeout and a user
 * without permission each end the ritual and keep the beacon. Chat typed while a prompt is open is
 * taken as the answer; after the prompt ends it is ordinary chat again.
 */
package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ReviveTest extends StandInTest {

    private ItemStack hand(String name) {
        return server.player(name).getInventory().getItemInMainHand();
    }

    @Test
    void beaconRevivesBannedOfflineBobWithStartingHearts() throws Exception {
        start();
        run("join Bob", "join Admin op");
        // Setting an online player to 0 hearts bans and kicks him at once.
        plugin.getAPI().setHearts(server.player("Bob"), 0);
        assertTrue(plugin.getAPI().isLifestealBanned(Bukkit.getOfflinePlayer("Bob")));
        assertNull(server.player("Bob"));

        // Two beacons, so the stack left after a revive can be counted.
        plugin.getAPI().giveReviveBeacon(server.player("Admin"), 2);
        List<String> used = run("use Admin");
        assertPrinted(used, "Type the name of the player to revive");
        assertFalse(printed(used, "placed"), String.join("\n", used));
        // The chat answer revives Bob with the default 10 starting hearts and spends one beacon,
        // leaving 1 in hand.
        assertPrinted(run("as Admin Bob"), "Bob has been revived");
        assertEquals(10, hearts("Bob"));
        assertFalse(plugin.getAPI().isLifestealBanned(Bukkit.getOfflinePlayer("Bob")));
        assertTrue(plugin.getAPI().isReviveBeacon(hand("Admin")));
        assertEquals(1, hand("Admin").getAmount());

        List<String> joined = run("join Bob");
        assertFalse(printed(joined, "[Bob kicked]"), String.join("\n", joined));
        assertEquals(20.0, server.player("Bob").getAttribute(Attribute.MAX_HEALTH).getValue());
    }

    @Test
    void refusalsCancelAndTimeoutKeepTheBeacon() throws Exception {
        // A 1-second timeout, so waiting 2 seconds ends the last prompt.
        start("revive.timeout-seconds", 1);
        run("join Carol", "join Admin op");
        plugin.getAPI().giveReviveBeacon(server.player("Admin"));
        // Each answer is given to a new prompt. Carol is online and not banned, hence "not trapped
        // in the void". None of these refusals spends the single beacon.
        String[][] answers = {{"Nobody", "No soul answered that name"}, {"Carol", "not trapped in the void"},
                {"Admin", "cannot revive yourself"}, {"cancel", "ritual has been cancelled"}};
        for (String[] answer : answers) {
            run("use Admin");
            assertPrinted(run("as Admin " + answer[0]), answer[1]);
        }
        run("use Admin");
        assertPrinted(run("wait 2"), "revive ritual timed out");
        // Once the prompt has timed out, the same text is broadcast as normal chat.
        assertPrinted(run("as Admin Carol"), "<Admin> Carol");
        assertTrue(plugin.getAPI().isReviveBeacon(hand("Admin")));

        // Carol was not opped, so using the beacon is denied before any prompt opens, and her next
        // chat line is not read as an answer.
        plugin.getAPI().giveReviveBeacon(server.player("Carol"));
        List<String> denied = run("use Carol", "as Carol Nobody");
        assertPrinted(denied, "not permitted to use a Revive Beacon");
        assertFalse(printed(denied, "Type the name") || printed(denied, "No soul") || printed(denied, "placed"),
                String.join("\n", denied));
    }
}
