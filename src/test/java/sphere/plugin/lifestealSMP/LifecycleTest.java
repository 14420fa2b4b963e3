/*
 * Covers start and stop of the plug-in: SQLite as the default backend, the config, language and
 * database files created under plugins/LifestealSMP, a clean shutdown, hearts kept across a
 * restart, missing keys merged back into an edited language file, and a configured bundled
 * language reaching players.
 */
package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

class LifecycleTest extends StandInTest {

    @Test
    void enablesOnSqliteAndDisablesCleanly() throws Exception {
        start();
        assertEquals("sqlite", plugin.getDatabaseBackendName());
        assertTrue(Files.isRegularFile(dir.resolve("plugins/LifestealSMP/config.yml")));
        assertTrue(Files.isRegularFile(dir.resolve("plugins/LifestealSMP/lang/lang_en.yml")));
        assertTrue(Files.isRegularFile(dir.resolve("plugins/LifestealSMP/lifesteal.db")));

        run("join Alice");
        // 20.0 health matches the default 10 hearts.
        assertEquals(20.0, server.player("Alice").getHealth());
        server.stop();

        List<String> output = server.output();
        // Shutdown must print the dormant message, and no output line may contain "Exception".
        assertPrinted(output, "LifestealSMP has gone dormant.");
        assertFalse(printed(output, "Exception"), String.join("\n", output));
    }

    @Test
    void keepsHeartsAcrossRestartAndMergesLostLanguageKeys() throws Exception {
        start();
        run("join Alice", "/lifesteal sethearts Alice 13");
        server.stop();

        java.nio.file.Path lang = dir.resolve("plugins/LifestealSMP/lang/lang_en.yml");
        // Leaves only a custom prefix in the language file. The restart must keep that value and
        // add back missing keys such as kick-message.
        Files.writeString(lang, "prefix: '&7[LS] '\n");

        start();
        run("join Alice");
        assertEquals(13, hearts("Alice"));
        assertEquals(26.0, server.player("Alice").getAttribute(Attribute.MAX_HEALTH).getValue());
        String merged = Files.readString(lang);
        assertTrue(merged.contains("prefix: '&7[LS] '") && merged.contains("kick-message"), merged);
    }

    @Test
    void playersGetTheChosenBundledLanguage() throws Exception {
        // "de" selects a bundled language file, so no missing-resource warning may appear, and
        // player messages come out in German.
        start("language-file", "de");
        assertFalse(printed(server.output(), "Bundled language resource not found"), String.join("\n", server.output()));

        run("join Alice");
        assertPrinted(run("as Alice /withdrawheart"), "Du hast 1 Herz als Gegenstand entnommen.");
    }
}
