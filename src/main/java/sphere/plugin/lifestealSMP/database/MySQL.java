package sphere.plugin.lifestealSMP.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * MySQL-backed implementation of {@link SQL} using HikariCP.
 *
 * <p>This class is scoped to persistent player heart storage only.</p>
 *
 * <ul>
 *     <li>thread-safe lifecycle management</li>
 *     <li>bounded connection pool usage</li>
 *     <li>safe SQL execution with resource closing</li>
 *     <li>startup validation and clear failure reporting</li>
 *     <li>MySQL upsert behavior for player hearts</li>
 * </ul>
 */
public final class MySQL implements SQL {

    private static final String TABLE_NAME = "player_hearts";

    private static final int DEFAULT_MINIMUM_IDLE = 2;
    private static final int DEFAULT_MAXIMUM_POOL_SIZE = 10;

    private static final int MINIMUM_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 32;

    private static final long DEFAULT_CONNECTION_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static final long DEFAULT_VALIDATION_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);
    private static final long DEFAULT_IDLE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10);
    private static final long DEFAULT_MAX_LIFETIME_MILLIS = TimeUnit.MINUTES.toMillis(25);
    private static final long DEFAULT_KEEPALIVE_MILLIS = TimeUnit.MINUTES.toMillis(2);

    private static final int QUERY_TIMEOUT_SECONDS = 10;

    private static final String SELECT_HEARTS_SQL = """
            SELECT hearts
            FROM player_hearts
            WHERE uuid = ?;
            """;

    private static final String UPSERT_HEARTS_SQL = """
            INSERT INTO player_hearts (uuid, hearts)
            VALUES (?, ?)
            ON DUPLICATE KEY UPDATE hearts = VALUES(hearts);
            """;

    private static final String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS player_hearts (
                uuid CHAR(36) NOT NULL,
                hearts INT NOT NULL,
                PRIMARY KEY (uuid),
                CONSTRAINT chk_player_hearts_non_negative
                    CHECK (hearts >= 0)
            ) ENGINE=InnoDB;
            """;

    private final LifestealSMP plugin;
    private final Object lifecycleMonitor = new Object();

    private volatile HikariDataSource dataSource;

    /**
     * Creates a MySQL backend instance.
     *
     * @param plugin the owning plugin
     */
    public MySQL(final LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    @Override
    public void connect() throws SQLException {
        synchronized (this.lifecycleMonitor) {
            if (isConnected()) {
                return;
            }

            final MySqlSettings settings = loadSettings();
            HikariDataSource candidate = null;

            try {
                final HikariConfig configuration = createPoolConfiguration(settings);
                candidate = new HikariDataSource(configuration);

                validateDataSource(candidate);

                this.dataSource = candidate;
                candidate = null;
            } catch (final SQLException | RuntimeException exception) {
                closeCandidate(candidate, exception);
                throw contextualize("Failed to initialize the MySQL connection pool", exception);
            }
        }

        this.plugin.getLogger().info("[Database] MySQL connection pool established.");
    }

    @Override
    public void disconnect() throws SQLException {
        final HikariDataSource current;

        synchronized (this.lifecycleMonitor) {
            current = this.dataSource;
            this.dataSource = null;
        }

        if (current == null) {
            return;
        }

        try {
            current.close();
        } catch (final RuntimeException exception) {
            throw new SQLException("Failed to close the MySQL connection pool", exception);
        }

        this.plugin.getLogger().info("[Database] MySQL connection pool closed.");
    }

    @Override
    public void createTables() throws SQLException {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            statement.executeUpdate(CREATE_TABLE_SQL);
        } catch (final SQLException exception) {
            throw contextualize("Failed to create MySQL database tables", exception);
        }

        this.plugin.getLogger().info("[Database] MySQL table '" + TABLE_NAME + "' is ready.");
    }

    @Override
    public Connection getConnection() throws SQLException {
        final HikariDataSource current = requireDataSource();

        try {
            final Connection connection = current.getConnection();

            if (connection == null || connection.isClosed()) {
                safelyClose(connection);
                throw new SQLTransientConnectionException("MySQL pool returned an unusable connection");
            }

            return connection;
        } catch (final SQLException exception) {
            throw new SQLTransientConnectionException("Failed to acquire a MySQL connection", exception);
        }
    }

    @Override
    public int getHearts(final Connection connection, final UUID playerId) throws SQLException {
        requireConnection(connection);
        Objects.requireNonNull(playerId, "Player UUID cannot be null");

        try (PreparedStatement statement = connection.prepareStatement(SELECT_HEARTS_SQL)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            statement.setString(1, playerId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return getStartingHearts();
                }

                final int hearts = resultSet.getInt("hearts");

                if (resultSet.wasNull()) {
                    throw new SQLException("Stored heart count is null for UUID " + playerId);
                }

                return normalizeHearts(hearts);
            }
        } catch (final SQLException exception) {
            throw contextualize("Failed to load hearts for UUID " + playerId, exception);
        }
    }

    @Override
    public void setHearts(final Connection connection, final UUID playerId, final int hearts) throws SQLException {
        requireConnection(connection);
        Objects.requireNonNull(playerId, "Player UUID cannot be null");

        final int normalizedHearts = normalizeHearts(hearts);

        try (PreparedStatement statement = connection.prepareStatement(UPSERT_HEARTS_SQL)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            statement.setString(1, playerId.toString());
            statement.setInt(2, normalizedHearts);

            final int affectedRows = statement.executeUpdate();
            if (affectedRows < 0) {
                throw new SQLException("MySQL returned an invalid affected-row count for UUID " + playerId);
            }
        } catch (final SQLException exception) {
            throw contextualize("Failed to save hearts for UUID " + playerId, exception);
        }
    }

    @Override
    public boolean isConnected() {
        final HikariDataSource current = this.dataSource;
        return current != null && !current.isClosed();
    }

    @Override
    public String getBackendName() {
        return "mysql";
    }

    /**
     * Builds the HikariCP configuration for the MySQL backend.
     *
     * @param settings validated connection settings
     * @return a fully configured Hikari configuration
     */
    private HikariConfig createPoolConfiguration(final MySqlSettings settings) {
        final HikariConfig configuration = new HikariConfig();

        configuration.setPoolName("LifestealSMP-MySQL");
        configuration.setDriverClassName("com.mysql.cj.jdbc.Driver");
        configuration.setJdbcUrl(createJdbcUrl(settings));
        configuration.setUsername(settings.username());
        configuration.setPassword(settings.password());

        configuration.setMinimumIdle(settings.minimumIdle());
        configuration.setMaximumPoolSize(settings.maximumPoolSize());
        configuration.setConnectionTimeout(settings.connectionTimeoutMillis());
        configuration.setValidationTimeout(settings.validationTimeoutMillis());
        configuration.setIdleTimeout(settings.idleTimeoutMillis());
        configuration.setMaxLifetime(settings.maxLifetimeMillis());
        configuration.setKeepaliveTime(settings.keepaliveMillis());

        configuration.setAutoCommit(true);
        configuration.setReadOnly(false);
        configuration.setInitializationFailTimeout(settings.connectionTimeoutMillis());
        configuration.addDataSourceProperty("cachePrepStmts", "true");
        configuration.addDataSourceProperty("prepStmtCacheSize", "250");
        configuration.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        configuration.addDataSourceProperty("useServerPrepStmts", "true");
        configuration.addDataSourceProperty("rewriteBatchedStatements", "true");
        configuration.addDataSourceProperty("maintainTimeStats", "false");
        configuration.addDataSourceProperty("tcpKeepAlive", "true");
        configuration.addDataSourceProperty("connectionAttributes", "program_name:LifestealSMP");

        return configuration;
    }

    /**
     * Creates a JDBC URL using explicit MySQL settings.
     *
     * @param settings validated connection settings
     * @return a JDBC URL
     */
    private String createJdbcUrl(final MySqlSettings settings) {
        return "jdbc:mysql://"
                + formatHost(settings.host())
                + ":"
                + settings.port()
                + "/"
                + settings.database()
                + "?serverTimezone=UTC"
                + "&characterEncoding=UTF-8"
                + "&useUnicode=true"
                + "&sslMode=PREFERRED"
                + "&allowPublicKeyRetrieval=false";
    }

    /**
     * Loads and validates MySQL configuration values.
     *
     * @return validated settings
     */
    private MySqlSettings loadSettings() {
        final FileConfiguration config = this.plugin.getConfig();

        final String host = requireText(this.plugin.getConfigManager().getMysqlHost(), "MySQL host");
        final int port = this.plugin.getConfigManager().getMysqlPort();
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("MySQL port must be between 1 and 65535");
        }

        final String database = requireIdentifier(this.plugin.getConfigManager().getMysqlDatabase());
        final String username = requireText(this.plugin.getConfigManager().getMysqlUsername(), "MySQL username");
        final String password = Objects.requireNonNullElse(this.plugin.getConfigManager().getMysqlPassword(), "");

        final int maximumPoolSize = clamp(
                config.getInt("database.mysql.pool.maximum-size", DEFAULT_MAXIMUM_POOL_SIZE),
                MINIMUM_POOL_SIZE,
                MAXIMUM_POOL_SIZE
        );

        final int minimumIdle = clamp(
                config.getInt("database.mysql.pool.minimum-idle", DEFAULT_MINIMUM_IDLE),
                0,
                maximumPoolSize
        );

        final long connectionTimeout = clampDuration(
                config.getLong("database.mysql.pool.connection-timeout-ms", DEFAULT_CONNECTION_TIMEOUT_MILLIS),
                250L,
                TimeUnit.MINUTES.toMillis(1L)
        );

        final long validationTimeout = clampDuration(
                config.getLong("database.mysql.pool.validation-timeout-ms", DEFAULT_VALIDATION_TIMEOUT_MILLIS),
                250L,
                connectionTimeout
        );

        final long idleTimeout = Math.max(
                0L,
                config.getLong("database.mysql.pool.idle-timeout-ms", DEFAULT_IDLE_TIMEOUT_MILLIS)
        );

        final long maxLifetime = Math.max(
                0L,
                config.getLong("database.mysql.pool.max-lifetime-ms", DEFAULT_MAX_LIFETIME_MILLIS)
        );

        long keepalive = Math.max(
                0L,
                config.getLong("database.mysql.pool.keepalive-ms", DEFAULT_KEEPALIVE_MILLIS)
        );

        if (keepalive > 0L && maxLifetime > 0L && keepalive >= maxLifetime) {
            keepalive = 0L;
        }

        return new MySqlSettings(
                host,
                port,
                database,
                username,
                password,
                minimumIdle,
                maximumPoolSize,
                connectionTimeout,
                validationTimeout,
                idleTimeout,
                maxLifetime,
                keepalive
        );
    }

    /**
     * Validates a fresh pool by acquiring and checking one connection from it.
     *
     * @param candidate the newly created pool
     * @throws SQLException if validation fails
     */
    private void validateDataSource(final HikariDataSource candidate) throws SQLException {
        try (Connection connection = candidate.getConnection()) {
            if (connection == null || connection.isClosed() || !connection.isValid(QUERY_TIMEOUT_SECONDS)) {
                throw new SQLException("MySQL connection validation failed");
            }
        }
    }

    /**
     * Returns the active pool or throws a clear SQL exception.
     *
     * @return the active pool
     * @throws SQLException if no pool is available
     */
    private HikariDataSource requireDataSource() throws SQLException {
        final HikariDataSource current = this.dataSource;
        if (current == null || current.isClosed()) {
            throw new SQLTransientConnectionException("MySQL connection pool is unavailable");
        }
        return current;
    }

    /**
     * Validates a caller supplied connection before use.
     *
     * @param connection the caller supplied connection
     * @throws SQLException if the connection is unusable
     */
    private void requireConnection(final Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "Connection cannot be null");
        if (connection.isClosed()) {
            throw new SQLException("Cannot use a closed MySQL connection");
        }
    }

    /**
     * Returns the configured starting heart count normalized for database use.
     *
     * @return normalized starting hearts
     */
    private int getStartingHearts() {
        return normalizeHearts(this.plugin.getConfigManager().getStartingHearts());
    }

    /**
     * Validates a configuration value as non-null and non-blank.
     *
     * @param value the raw value
     * @param description a readable description for errors
     * @return a trimmed value
     */
    private String requireText(final String value, final String description) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(description + " cannot be null or blank");
        }
        return value.trim();
    }

    /**
     * Validates a MySQL database identifier because database names cannot be parameterized in JDBC URLs.
     *
     * @param value the configured database name
     * @return the validated database name
     */
    private String requireIdentifier(final String value) {
        final String normalized = requireText(value, "MySQL database name");
        if (!normalized.matches("[A-Za-z0-9_$-]+")) {
            throw new IllegalArgumentException("MySQL database name contains unsupported characters");
        }
        return normalized;
    }

    /**
     * Formats an IPv6 host for JDBC URL usage.
     *
     * @param host the host value
     * @return a JDBC-safe host value
     */
    private String formatHost(final String host) {
        final String normalized = host.trim();

        if (normalized.contains(":") && !normalized.startsWith("[") && !normalized.endsWith("]")) {
            return "[" + normalized + "]";
        }

        return normalized;
    }

    /**
     * Clamps an integer value into the inclusive range.
     *
     * @param value the value
     * @param minimum the minimum
     * @param maximum the maximum
     * @return the clamped value
     */
    private int clamp(final int value, final int minimum, final int maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }

    /**
     * Clamps a duration value into the inclusive range.
     *
     * @param value the value
     * @param minimum the minimum
     * @param maximum the maximum
     * @return the clamped value
     */
    private long clampDuration(final long value, final long minimum, final long maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }

    /**
     * Wraps a failure with plugin context while preserving SQL metadata.
     *
     * @param message contextual message
     * @param exception original exception
     * @return a contextual SQL exception
     */
    private SQLException contextualize(final String message, final Exception exception) {
        this.plugin.getLogger().log(Level.SEVERE, message, exception);

        if (exception instanceof SQLException sqlException) {
            return new SQLException(
                    message,
                    sqlException.getSQLState(),
                    sqlException.getErrorCode(),
                    sqlException
            );
        }

        return new SQLException(message, exception);
    }

    /**
     * Best-effort closes a candidate pool after an initialization failure.
     *
     * @param candidate the candidate pool
     * @param originalFailure the original failure
     */
    private void closeCandidate(final HikariDataSource candidate, final Throwable originalFailure) {
        if (candidate == null) {
            return;
        }

        try {
            candidate.close();
        } catch (final RuntimeException closeFailure) {
            originalFailure.addSuppressed(closeFailure);
        }
    }

    /**
     * Closes a JDBC connection without masking the primary operation result.
     *
     * @param connection the connection to close
     */
    private void safelyClose(final Connection connection) {
        if (connection == null) {
            return;
        }

        try {
            connection.close();
        } catch (final SQLException ignored) {
            // Intentionally ignored. A failing close should not replace the caller's primary exception.
        }
    }

    private record MySqlSettings(
            String host,
            int port,
            String database,
            String username,
            String password,
            int minimumIdle,
            int maximumPoolSize,
            long connectionTimeoutMillis,
            long validationTimeoutMillis,
            long idleTimeoutMillis,
            long maxLifetimeMillis,
            long keepaliveMillis
    ) {
        private MySqlSettings {
            Objects.requireNonNull(host, "host");
            Objects.requireNonNull(database, "database");
            Objects.requireNonNull(username, "username");
            Objects.requireNonNull(password, "password");
        }
    }
}
