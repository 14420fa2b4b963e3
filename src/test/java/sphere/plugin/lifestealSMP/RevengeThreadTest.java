/*
 * Covers the revenge thread that a kill ties from the victim to the killer. The tests check the
 * title, chat and sound when it forms; the damage bonus against the killer and reduced damage from
 * the killer's indirect attacks and traps; direction and compass tracking; completion when the
 * victim kills back; and the thread breaking on another kill, the killer's logout or expiry. The
 * hit, trap, move, wait and status console lines drive the server, and target() reads the bound
 * killer's name, which is empty when there is none.
 */
package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class RevengeThreadTest extends StandInTest {

    private String target(String victim) {
        // Returns the name of the killer the victim is bound to, or an empty string when there is
        // none.
        return plugin.getRevengeThreadManager().getRevengeTargetName(server.player(victim));
    }

    @Test
    void killBindsVictimToKillerWithDamageBonusAndTrapResistance() throws Exception {
        start("revenge-thread.trap-resistance.block-damage-enabled", true);
        run("join Alice", "join Bob", "join Carol");
        List<String> out = run("kill Bob Alice");
        assertPrinted(out, "[Alice title] THREAD AWAKENED | A crimson path now binds you to Bob");
        assertPrinted(out, "[Alice] [Thread] A blood-red thread now points toward Bob.");
        assertPrinted(out, "[Alice sound] BLOCK_RESPAWN_ANCHOR_CHARGE");
        assertEquals("Bob", target("Alice"));

        // Only the bound victim's hits on the killer gain the bonus: 4.0 × 1.15 = 4.6. Carol, who
        // is unbound, and Bob's melee hit on Alice stay at 4.0.
        assertPrinted(run("hit Alice Bob 4"), "[hit] Alice -> Bob: 4.0 -> 4.6");
        assertPrinted(run("hit Carol Bob 4"), "[hit] Carol -> Bob: 4.0 -> 4.0");
        assertPrinted(run("hit Bob Alice 4"), "[hit] Bob -> Alice: 4.0 -> 4.0");
        // Bob's indirect damage to Alice, arrow or TNT, is cut by a fifth: 4.0 becomes 3.2.
        assertPrinted(run("hit Bob Alice 4 arrow"), "[hit] Bob -> Alice: 4.0 -> 3.2");
        assertPrinted(run("hit Bob Alice 4 tnt"), "[hit] Bob -> Alice: 4.0 -> 3.2");
        // Trap damage is reduced only because block-damage-enabled is set at start, and only for a
        // player with a thread.
        assertPrinted(run("trap Alice LAVA 4"), "[trap] Alice: 4.0 -> 3.2");
        assertPrinted(run("trap Carol LAVA 4"), "[trap] Carol: 4.0 -> 4.0");
    }

    @Test
    void tracksWithinRangeAndCompletesWhenVictimKillsKiller() throws Exception {
        start();
        // Bob moves to x 6, z -8, which is east and north, since north is negative z, so the
        // direction reads north-east. Alice's compass points at Bob, particles are drawn and Bob
        // glows.
        run("join Alice", "join Bob", "kill Bob Alice", "move Bob 6 64 -8");
        List<String> out = run("wait 0.6", "status Alice", "status Bob");
        assertPrinted(out, "[Alice actionbar] [Thread] The pull twists north-east.");
        assertPrinted(out, "compass=6.0,64.0,-8.0");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Alice status]") && !l.endsWith("particles=0")), String.join("\n", out));
        assertPrinted(out, "effects=[GLOWING]");

        // At 100 blocks north the direction and compass still follow Bob, but the particles stop
        // and the glow is removed.
        out = run("move Bob 0 64 -100", "wait 1.1", "status Alice", "status Bob");
        assertPrinted(out, "The pull twists north.");
        assertPrinted(out, "compass=0.0,64.0,-100.0 effects=[] particles=0");
        assertFalse(printed(out, "GLOWING"), String.join("\n", out));

        // break-on-logout is off by default, so the thread survives Bob's quit and rejoin.
        run("quit Bob", "join Bob");
        assertEquals("Bob", target("Alice"));
        // Killing Bob completes the revenge: Alice's compass resets to 0,64,0, her target clears,
        // and Bob becomes bound to Alice.
        out = run("kill Alice Bob", "status Alice");
        assertPrinted(out, "[Alice title] REVENGE CLAIMED | The thread to Bob has been severed.");
        assertPrinted(out, "[Alice] [Thread] You avenged yourself against Bob and snapped the thread.");
        assertPrinted(out, "compass=0.0,64.0,0.0");
        assertEquals("", target("Alice"));
        assertEquals("Alice", target("Bob"));
    }

    @Test
    void breaksOnOtherKillAndLogoutAndExpires() throws Exception {
        start("revenge-thread.duration-seconds", 5, "revenge-thread.break-on-logout", true);
        run("join Alice", "join Bob", "join Carol", "kill Bob Alice");
        // A kill by someone else replaces the thread and rebinds Alice to Carol.
        List<String> out = run("kill Carol Alice");
        assertPrinted(out, "[Alice] [Thread] You were killed by Carol. The previous crimson thread went slack.");
        assertPrinted(out, "[Alice title] THREAD SHATTERED");
        assertEquals("Carol", target("Alice"));

        // With break-on-logout on, the killer leaving clears the thread.
        assertPrinted(run("quit Carol"), "[Alice] [Thread] The thread went cold when Carol left the world.");
        assertEquals("", target("Alice"));
        // The bound victim leaving also removes the active thread.
        run("join Carol", "kill Carol Alice", "quit Alice");
        assertNull(plugin.getRevengeThreadManager().getActiveThread(Bukkit.getOfflinePlayer("Alice").getUniqueId()));

        run("join Alice", "kill Bob Alice");
        // Waiting 6 seconds passes the 5-second duration, so the thread expires and the damage
        // bonus is gone.
        out = run("wait 6");
        assertPrinted(out, "[Alice] [Thread] The crimson thread frayed and vanished before vengeance was claimed.");
        assertEquals("", target("Alice"));
        assertPrinted(run("hit Alice Bob 4"), "[hit] Alice -> Bob: 4.0 -> 4.0");
    }
}
