/*
 * Stores heart counts per player UUID in a single-table SQLite file under the plugin's data
 * folder. connect creates the folder and proves that a connection can be opened and validated;
 * only then does it record the JDBC URL. That URL is the whole connected state, and getConnection
 * opens a fresh connection from it on each call. getHearts and setHearts work on a connection the
 * caller passes in. A player with no row reads as the configured starting hearts. Writes use an
 * upsert, so the first save inserts the row and later saves overwrite it.
 */
package sphere.plugin.lifestealSMP.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * SQLite-backed implementation of {@link SQL}, the default backend.
 *
 * <p>Hearts are kept in a database file in the plugin's data folder. Each caller gets its own
 * short-lived connection; SQLite serializes writers and waits up to the busy timeout for a lock.</p>
 */
public final class SQLite implements SQL {

    private static final String FILE_NAME = "lifesteal.db";
    /**
     * Passed to the driver as busy_timeout, so a connection waits up to 5 seconds for a lock held
     * by another before it fails.
     */
    private static final int BUSY_TIMEOUT_MILLIS = 5_000;
    /**
     * Applied to every statement, and used as the validity-check timeout in connect.
     */
    private static final int QUERY_TIMEOUT_SECONDS = 10;

    /**
     * The CHECK makes the database reject a negative count; uuid as primary key allows one row per
     * player.
     */
    private static final String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS player_hearts (
                uuid TEXT NOT NULL PRIMARY KEY,
                hearts INTEGER NOT NULL CHECK (hearts >= 0)
            )
            """;

    private static final String SELECT_HEARTS_SQL = "SELECT hearts FROM player_hearts WHERE uuid = ?";

    /**
     * excluded.hearts is the value from the attempted insert, so a second save for the same UUID
     * replaces the count instead of failing on the key.
     */
    private static final String UPSERT_HEARTS_SQL = """
            INSERT INTO player_hearts (uuid, hearts) VALUES (?, ?)
            ON CONFLICT(uuid) DO UPDATE SET hearts = excluded.hearts
            """;

    private final LifestealSMP plugin;
    /**
     * Null means disconnected. The field is volatile because getConnection is not synchronized and
     * must still see the URL set by connect.
     */
    private volatile String jdbcUrl;

    /**
     * Creates a SQLite backend instance.
     *
     * @param plugin the owning plugin
     */
    public SQLite(final LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    @Override
    public synchronized void connect() throws SQLException {
        // A second connect is a no-op while a URL is held.
        if (isConnected()) {
            return;
        }

        final File dataFolder = this.plugin.getDataFolder();
        // mkdirs is tried only when the folder is missing; if it cannot be created, connect
        // aborts.
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            throw new SQLException("Cannot create the plugin data folder " + dataFolder);
        }

        final File databaseFile = new File(dataFolder, FILE_NAME);
        final String url = "jdbc:sqlite:" + databaseFile.getAbsolutePath();

        // The test connection is closed right after validation; it only proves that the file can
        // be opened.
        try (Connection connection = open(url)) {
            if (!connection.isValid(QUERY_TIMEOUT_SECONDS)) {
                throw new SQLException("SQLite connection validation failed");
            }
        }

        // Set last, so a failure anywhere above leaves the backend disconnected.
        this.jdbcUrl = url;
        this.plugin.getLogger().info("[Database] SQLite database opened: " + databaseFile.getName());
    }

    @Override
    public synchronized void disconnect() {
        // Only forgets the URL; connections already handed out stay open until their callers close
        // them.
        this.jdbcUrl = null;
    }

    @Override
    public void createTables() throws SQLException {
        // Opens its own connection, so connect must have succeeded first or getConnection throws.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            statement.executeUpdate(CREATE_TABLE_SQL);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        final String url = this.jdbcUrl;
        if (url == null) {
            throw new SQLException("SQLite database is not connected");
        }
        // Each call returns a new connection that the caller must close.
        return open(url);
    }

    @Override
    public int getHearts(final Connection connection, final UUID playerId) throws SQLException {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");

        try (PreparedStatement statement = requireUsableConnection(connection).prepareStatement(SELECT_HEARTS_SQL)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            statement.setString(1, playerId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    // A missing row is not written here; the starting value is returned each time
                    // until setHearts stores a count.
                    return normalizeHearts(this.plugin.getConfigManager().getStartingHearts());
                }
                return normalizeHearts(resultSet.getInt("hearts"));
            }
        }
    }

    @Override
    public void setHearts(final Connection connection, final UUID playerId, final int hearts) throws SQLException {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");

        try (PreparedStatement statement = requireUsableConnection(connection).prepareStatement(UPSERT_HEARTS_SQL)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            statement.setString(1, playerId.toString());
            statement.setInt(2, normalizeHearts(hearts));
            statement.executeUpdate();
        }
    }

    @Override
    public boolean isConnected() {
        return this.jdbcUrl != null;
    }

    @Override
    public String getBackendName() {
        return "sqlite";
    }

    private Connection open(final String url) throws SQLException {
        final Properties properties = new Properties();
        properties.setProperty("busy_timeout", String.valueOf(BUSY_TIMEOUT_MILLIS));
        return DriverManager.getConnection(url, properties);
    }
}
