package sphere.plugin.lifestealSMP.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

/**
 * Contract for all player data persistence backends.
 *
 * <p>This interface contains no Bukkit or plugin gameplay logic.
 * Its only responsibility is storing and retrieving persistent player data.</p>
 */
public interface SQL extends AutoCloseable {

    int MIN_HEARTS = 0;

    /**
     * Opens the backend connection or connection pool.
     *
     * <p>Implementations should be idempotent. Calling this method when the
     * backend is already connected must not create duplicate connections.</p>
     *
     * @throws SQLException if the backend cannot be initialized or validated
     */
    void connect() throws SQLException;

    /**
     * Closes the backend connection or connection pool.
     *
     * <p>Implementations should be safe when called during plugin shutdown,
     * reload operations, or repeated close requests.</p>
     *
     * @throws SQLException if the active backend cannot be closed cleanly
     */
    void disconnect() throws SQLException;

    /**
     * Creates all required database tables.
     *
     * <p>Implementations must use idempotent schema creation so the method is
     * safe to call on every startup.</p>
     *
     * @throws SQLException if schema creation fails
     */
    void createTables() throws SQLException;

    /**
     * Acquires a usable connection from the active backend.
     *
     * <p>The caller owns the returned connection and must close it using
     * try-with-resources or an equivalent safe cleanup pattern. For MySQL
     * pooled connections, closing returns the connection to the pool.</p>
     *
     * @return a ready-to-use database connection
     * @throws SQLException if no usable connection can be acquired
     */
    Connection getConnection() throws SQLException;

    /**
     * Retrieves a player's saved heart count using the supplied connection.
     *
     * <p>The caller owns the supplied connection and must close it. Implementations
     * must not close the supplied connection.</p>
     *
     * @param connection an active database connection
     * @param playerId the player UUID to query
     * @return the saved heart count, or the configured starting hearts when no row exists
     * @throws SQLException if the query fails or the connection is unusable
     */
    int getHearts(Connection connection, UUID playerId) throws SQLException;

    /**
     * Inserts or updates a player's saved heart count using the supplied connection.
     *
     * <p>The caller owns the supplied connection and must close it. Implementations
     * must not close the supplied connection.</p>
     *
     * @param connection an active database connection
     * @param playerId the player UUID to update
     * @param hearts the heart count to save
     * @throws SQLException if the statement fails or the connection is unusable
     */
    void setHearts(Connection connection, UUID playerId, int hearts) throws SQLException;

    /**
     * Returns whether this backend currently has a usable connection source.
     *
     * @return {@code true} when the backend is connected and ready for use
     */
    boolean isConnected();

    /**
     * Opens a database connection, executes a read operation, and closes the connection.
     *
     * @param playerId the player UUID to query
     * @return the saved heart count or the configured starting hearts
     * @throws SQLException if the query fails
     */
    default int getHearts(final UUID playerId) throws SQLException {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");

        try (Connection connection = requireUsableConnection(getConnection())) {
            return normalizeHearts(getHearts(connection, playerId));
        }
    }

    /**
     * Opens a database connection, executes a write operation, and closes the connection.
     *
     * @param playerId the player UUID to update
     * @param hearts the heart count to save
     * @throws SQLException if the statement fails
     */
    default void setHearts(final UUID playerId, final int hearts) throws SQLException {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");

        try (Connection connection = requireUsableConnection(getConnection())) {
            setHearts(connection, playerId, normalizeHearts(hearts));
        }
    }

    /**
     * Parses a raw UUID string and retrieves the saved heart count.
     *
     * @param uuid the player UUID string
     * @return the saved heart count or the configured starting hearts
     * @throws SQLException if the query fails
     */
    default int getHearts(final String uuid) throws SQLException {
        return getHearts(parseUuid(uuid));
    }

    /**
     * Parses a raw UUID string and saves a heart count.
     *
     * @param uuid the player UUID string
     * @param hearts the heart count to save
     * @throws SQLException if the statement fails
     */
    default void setHearts(final String uuid, final int hearts) throws SQLException {
        setHearts(parseUuid(uuid), hearts);
    }

    /**
     * Parses and validates a UUID string.
     *
     * @param rawUuid the UUID string
     * @return the parsed UUID
     */
    default UUID parseUuid(final String rawUuid) {
        if (rawUuid == null || rawUuid.isBlank()) {
            throw new IllegalArgumentException("UUID cannot be null or blank");
        }

        try {
            return UUID.fromString(rawUuid.trim());
        } catch (final IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid UUID: " + rawUuid, exception);
        }
    }

    /**
     * Normalizes a heart count before it is returned to gameplay or written to storage.
     *
     * @param hearts the raw heart count
     * @return the normalized heart count
     */
    default int normalizeHearts(final int hearts) {
        return Math.max(MIN_HEARTS, hearts);
    }

    /**
     * Validates that a connection returned by the backend is open and usable.
     *
     * @param connection the connection returned by the backend
     * @return the same connection when valid
     * @throws SQLException if the connection is null or closed
     */
    default Connection requireUsableConnection(final Connection connection) throws SQLException {
        if (connection == null) {
            throw new SQLException("Database backend returned a null connection");
        }

        if (connection.isClosed()) {
            throw new SQLException("Database backend returned a closed connection");
        }

        return connection;
    }

    /**
     * Returns a short backend identifier such as {@code mysql}.
     *
     * @return the backend identifier
     */
    String getBackendName();

    /**
     * Closes the backend when used with try-with-resources.
     *
     * @throws SQLException if disconnecting fails
     */
    @Override
    default void close() throws SQLException {
        disconnect();
    }
}
