/*
 * Sends text through the papi console command to check the lifesteal placeholders: current hearts,
 * max hearts, revenge target, and an unknown name that must stay as typed. It checks them while
 * the plug-in runs, after it is disabled, and when PlaceholderAPI is absent.
 */
package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaceholderTest extends StandInTest {

    private static final String TEXT = "papi Alice %lifesteal_hearts%/%lifesteal_max_hearts% [%lifesteal_revenge_target%] %lifesteal_nope%";

    @Test
    void resolvesFromLiveStateUntilDisabled() throws Exception {
        start();
        run("join Alice", "join Bob");
        // A new player shows 10 of 20 hearts, and an empty revenge target because no thread exists
        // yet.
        assertEquals(List.of("[papi] 10/20 [] %lifesteal_nope%"), run(TEXT));
        run("kill Bob Alice");
        // Bob killing Alice drops her to 9 and binds her thread to Bob.
        assertEquals(List.of("[papi] 9/20 [Bob] %lifesteal_nope%"), run(TEXT));

        server.disablePlugin(plugin);
        // Once the plug-in is disabled, its placeholders are no longer replaced.
        assertEquals(List.of("[papi] %lifesteal_hearts%"), run("papi Alice %lifesteal_hearts%"));
    }

    @Test
    void startsWithoutPlaceholderApi() throws Exception {
        // false starts without PlaceholderAPI; the empty array means no config edits. Exactly one
        // output line may mention PlaceholderAPI.
        start(false, new Object[0]);
        List<String> mentions = server.output().stream().filter(l -> l.contains("PlaceholderAPI")).toList();
        assertEquals(List.of("[LifestealSMP] INFO: PlaceholderAPI not found; placeholders are disabled."), mentions);
        run("join Alice");
        assertEquals(List.of("[papi] %lifesteal_hearts%"), run("papi Alice %lifesteal_hearts%"));
    }
}
