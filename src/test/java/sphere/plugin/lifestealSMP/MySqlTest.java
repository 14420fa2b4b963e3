package sphere.plugin.lifestealSMP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

class MySqlTest extends StandInTest {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/lifesteal_test";

    /**
     * Any connect failure, including the 1000 ms timeout, counts as no server.
     */
    private static boolean serverAnswers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 3306), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void pvpKillTransfersHeartsInMySqlAndKeepsThemAcrossRestart() throws Exception {
        assumeTrue(System.getenv("CI") != null || serverAnswers(), "no MySQL/MariaDB on 127.0.0.1:3306");
        try (Connection c = DriverManager.getConnection(URL, "lifesteal", "lifesteal"); Statement s = c.createStatement()) {
            // Dropping the table removes rows from earlier runs, so the row comparison sees only
            // this run's two players.
            s.executeUpdate("DROP TABLE IF EXISTS player_hearts");
        }

        start("database.mysql.enabled", true, "database.mysql.host", "127.0.0.1", "database.mysql.port", 3306,
                "database.mysql.database", "lifesteal_test", "database.mysql.username", "lifesteal",
                "database.mysql.password", "lifesteal");
        assertEquals("mysql", plugin.getDatabaseBackendName());
        run("join Alice", "join Bob", "kill Alice Bob");
        // A TreeMap, like the rows map, keeps both maps sorted by UUID when a failing assertion
        // prints them.
        Map<String, Integer> expected = new TreeMap<>(Map.of(uuid("Alice"), 11, uuid("Bob"), 9));
        server.stop();

        Map<String, Integer> rows = new TreeMap<>();
        try (Connection c = DriverManager.getConnection(URL, "lifesteal", "lifesteal"); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT uuid, hearts FROM player_hearts")) {
            while (r.next()) rows.put(r.getString(1), r.getInt(2));
        }
        assertEquals(expected, rows);

        // start() with no pairs leaves config.yml as written above, so the restart still uses
        // MySQL.
        start();
        run("join Alice");
        assertEquals(11, hearts("Alice"));
        // Bob never rejoined, so his 9 hearts come from the stored row.
        assertEquals(9, hearts("Bob"));
        assertEquals(22.0, server.player("Alice").getAttribute(Attribute.MAX_HEALTH).getValue());
    }

    private static String uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId().toString();
    }
}
