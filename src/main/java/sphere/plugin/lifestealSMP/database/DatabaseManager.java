package sphere.plugin.lifestealSMP.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.bukkit.entity.Player;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.models.PlayerData;

/**
 * Backend-neutral database facade for Lifesteal SMP.
 *
 * <h2>Responsibilities</h2>
 * <ul>
 *     <li>Creates and owns the selected SQLite/MySQL backend.</li>
 *     <li>Provides short-lived, scoped connections to the rest of the plugin.</li>
 *     <li>Centrally owns transaction lifecycles and connection-state restoration.</li>
 *     <li>Exposes typed player/heart operations without leaking backend details.</li>
 * </ul>
 *
 * <h2>Lifecycle safety</h2>
 * <p>
 * Backend changes hold an exclusive lifecycle lock. Normal operations hold a shared
 * lock only while leasing or using a connection. Consequently, reloads wait for active
 * work and new work cannot leak outside lifecycle changes.
 * </p>
 *
 * @see SQL
 * @see MySQL
 * @see SQLite
 */
public final class DatabaseManager implements AutoCloseable {

    /** Minimum stored heart count. */
    private static final int MIN_HEARTS = 0;

    private final LifestealSMP plugin;
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lifecycleLock.readLock();
    private final Lock writeLock = lifecycleLock.writeLock();

    private volatile SQL sql;

    public DatabaseManager(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    /**
     * Creates the configured backend, verifies that it can be opened, creates schema,
     * and atomically replaces any previously active backend.
     *
     * @throws SQLException if the backend could not be initialized safely.
     */
    public void setup() throws SQLException {
        SQL candidate = createBackend();
        boolean activated = false;

        try {
            candidate.connect();
            candidate.createTables();

            writeLock.lock();
            SQL previous;
            try {
                previous = sql;
                sql = candidate;
                activated = true;
            } finally {
                writeLock.unlock();
            }

            try {
                closeBackend(previous);
            } catch (SQLException closeFailure) {
                plugin.getLogger().log(Level.WARNING,
                        "[Database] New backend activated, but the previous backend did not close cleanly.",
                        closeFailure);
            }
        } catch (SQLException | RuntimeException | Error exception) {
            if (!activated) {
                closeAfterFailure(candidate, exception);
            }
            throw exception;
        }
    }

    /**
     * Closes the active backend. The operation waits for active callers to finish and
     * blocks new callers until it completes.
     *
     * @throws SQLException if the active backend reports a close failure.
     */
    @Override
    public void close() throws SQLException {
        writeLock.lock();
        try {
            SQL current = sql;
            sql = null;
            closeBackend(current);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Executes an operation with a borrowed connection.
     *
     * <p><strong>Warning:</strong> {@code operation} must return materialized data. Do not
     * return a {@link java.sql.ResultSet} because this method closes the connection when
     * the operation completes.</p>
     *
     * @param operation operation to execute.
     * @param <T> result type.
     * @return operation result.
     * @throws SQLException if the backend is unavailable or the operation fails.
     */
    public <T> T withConnection(SQLFunction<T> operation) throws SQLException {
        Objects.requireNonNull(operation, "Connection operation cannot be null");
        readLock.lock();
        try {
            SQL backend = requireBackend();
            try (Connection connection = requireConnection(backend.getConnection())) {
                return operation.execute(connection);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Executes an operation with a borrowed connection.
     *
     * @param operation operation to execute.
     * @throws SQLException if the backend is unavailable or the operation fails.
     */
    public void useConnection(SQLConsumer operation) throws SQLException {
        Objects.requireNonNull(operation, "Connection operation cannot be null");
        withConnection(connection -> {
            operation.execute(connection);
            return null;
        });
    }

    /**
     * Executes an operation with a borrowed connection and the exact owning backend.
     *
     * @param operation backend-aware operation to execute.
     * @param <T> result type.
     * @return operation result.
     * @throws SQLException if the backend is unavailable or the operation fails.
     */
    public <T> T withBackendConnection(BackendSQLFunction<T> operation) throws SQLException {
        Objects.requireNonNull(operation, "Backend connection operation cannot be null");
        readLock.lock();
        try {
            SQL backend = requireBackend();
            try (Connection connection = requireConnection(backend.getConnection())) {
                return operation.execute(backend, connection);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Executes an operation with a borrowed connection and the exact owning backend.
     *
     * @param operation backend-aware operation to execute.
     * @throws SQLException if the backend is unavailable or the operation fails.
     */
    public void useBackendConnection(BackendSQLConsumer operation) throws SQLException {
        Objects.requireNonNull(operation, "Backend connection operation cannot be null");
        withBackendConnection((backend, connection) -> {
            operation.execute(backend, connection);
            return null;
        });
    }

    /**
     * Executes an operation in a transaction using the backend default isolation level.
     *
     * @param operation operation to execute.
     * @param <T> result type.
     * @return operation result.
     * @throws SQLException if the transaction cannot be completed.
     */
    public <T> T inTransaction(SQLFunction<T> operation) throws SQLException {
        return inTransaction(Connection.TRANSACTION_NONE, operation);
    }

    /**
     * Executes an operation in an isolated transaction and automatically commits or rolls
     * back. The original connection state is restored before the connection is returned.
     *
     * @param isolationLevel {@link Connection#TRANSACTION_NONE} or one of the standard
     *                       JDBC transaction isolation constants.
     * @param operation operation to execute.
     * @param <T> result type.
     * @return operation result.
     * @throws SQLException if the transaction cannot be completed.
     */
    public <T> T inTransaction(int isolationLevel, SQLFunction<T> operation) throws SQLException {
        Objects.requireNonNull(operation, "Transaction operation cannot be null");
        validateIsolationLevel(isolationLevel);

        readLock.lock();
        try {
            SQL backend = requireBackend();
            try (Connection connection = requireConnection(backend.getConnection())) {
                return executeTransaction(connection, isolationLevel, operation);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Executes an operation in a transaction that returns no value.
     *
     * @param operation operation to execute.
     * @throws SQLException if the transaction cannot be completed.
     */
    public void runInTransaction(SQLConsumer operation) throws SQLException {
        runInTransaction(Connection.TRANSACTION_NONE, operation);
    }

    /**
     * Executes a no-result transaction with the requested isolation level.
     *
     * @param isolationLevel requested transaction isolation.
     * @param operation operation to execute.
     * @throws SQLException if the transaction cannot be completed.
     */
    public void runInTransaction(int isolationLevel, SQLConsumer operation) throws SQLException {
        Objects.requireNonNull(operation, "Transaction operation cannot be null");
        inTransaction(isolationLevel, connection -> {
            operation.execute(connection);
            return null;
        });
    }

    /**
     * Executes a transaction and exposes both the owning backend and the borrowed connection.
     *
     * @param operation backend-aware transaction operation.
     * @param <T> result type.
     * @return operation result.
     * @throws SQLException if the transaction cannot be completed.
     */
    public <T> T inBackendTransaction(TransactionFunction<T> operation) throws SQLException {
        return inBackendTransaction(Connection.TRANSACTION_NONE, operation);
    }

    /**
     * Executes a backend-aware transaction with the requested isolation level.
     *
     * @param isolationLevel requested transaction isolation.
     * @param operation backend-aware transaction operation.
     * @param <T> result type.
     * @return operation result.
     * @throws SQLException if the transaction cannot be completed.
     */
    public <T> T inBackendTransaction(int isolationLevel, TransactionFunction<T> operation) throws SQLException {
        Objects.requireNonNull(operation, "Backend transaction operation cannot be null");
        validateIsolationLevel(isolationLevel);

        readLock.lock();
        try {
            SQL backend = requireBackend();
            try (Connection connection = requireConnection(backend.getConnection())) {
                return executeTransaction(connection, isolationLevel,
                        activeConnection -> operation.execute(backend, activeConnection));
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Executes a no-result backend-aware transaction.
     *
     * @param operation backend-aware transaction operation.
     * @throws SQLException if the transaction cannot be completed.
     */
    public void runBackendTransaction(TransactionConsumer operation) throws SQLException {
        runBackendTransaction(Connection.TRANSACTION_NONE, operation);
    }

    /**
     * Executes a no-result backend-aware transaction.
     *
     * @param isolationLevel requested transaction isolation.
     * @param operation backend-aware transaction operation.
     * @throws SQLException if the transaction cannot be completed.
     */
    public void runBackendTransaction(int isolationLevel, TransactionConsumer operation) throws SQLException {
        Objects.requireNonNull(operation, "Backend transaction operation cannot be null");
        inBackendTransaction(isolationLevel, (backend, connection) -> {
            operation.execute(backend, connection);
            return null;
        });
    }

    /**
     * Returns whether the active backend is currently connected.
     *
     * @return {@code true} when player data operations are available.
     */
    public boolean isConnected() {
        readLock.lock();
        try {
            SQL current = sql;
            return current != null && current.isConnected();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the logical backend name for logs and diagnostics.
     *
     * @return {@code mysql} or {@code sqlite}.
     */
    public String getBackendName() {
        readLock.lock();
        try {
            SQL current = sql;
            if (current != null) {
                return current.getBackendName();
            }
            return plugin.getConfigManager().isMysqlEnabled() ? "mysql" : "sqlite";
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Loads a typed snapshot for an online player.
     *
     * @param player Bukkit player whose identity and hearts are needed.
     * @return typed player snapshot.
     * @throws SQLException if the heart query fails.
     */
    public PlayerData loadPlayer(Player player) throws SQLException {
        Objects.requireNonNull(player, "Player cannot be null");
        UUID playerId = Objects.requireNonNull(player.getUniqueId(), "Player UUID cannot be null");
        return new PlayerData(player, getHearts(playerId));
    }

    /**
     * Loads a typed snapshot for a UUID and display name.
     *
     * @param playerId player identifier.
     * @param playerName player's last known display name.
     * @return typed player snapshot.
     * @throws SQLException if the heart query fails.
     */
    public PlayerData loadPlayer(UUID playerId, String playerName) throws SQLException {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        if (playerName == null || playerName.isBlank()) {
            throw new IllegalArgumentException("Player name cannot be null or blank");
        }
        return new PlayerData(playerId, playerName, getHearts(playerId));
    }

    /**
     * Persists the health value contained in a typed player snapshot.
     *
     * @param data player snapshot to save.
     * @throws SQLException if the write fails.
     */
    public void savePlayer(PlayerData data) throws SQLException {
        Objects.requireNonNull(data, "Player data cannot be null");
        UUID playerId = Objects.requireNonNull(data.getUuid(), "Player data UUID cannot be null");
        setHearts(playerId, data.getHearts());
    }

    /**
     * Returns the stored hearts for a player.
     *
     * @param playerId player identifier.
     * @return stored heart count, never below zero.
     * @throws SQLException if the query fails.
     */
    public int getHearts(UUID playerId) throws SQLException {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        return withBackendConnection((backend, connection) ->
                normalizeHearts(backend.getHearts(connection, playerId)));
    }

    /**
     * Stores the heart count for a player.
     *
     * @param playerId player identifier.
     * @param hearts desired heart count; negative values are clamped to zero.
     * @throws SQLException if the write fails.
     */
    public void setHearts(UUID playerId, int hearts) throws SQLException {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        int normalizedHearts = normalizeHearts(hearts);
        useBackendConnection((backend, connection) ->
                backend.setHearts(connection, playerId, normalizedHearts));
    }

    /**
     * Reads hearts using a connection that is already owned by the caller.
     *
     * <p>This method is intended for composite operations where several reads and writes
     * must share one connection or transaction. It does not acquire the manager lifecycle
     * lock.</p>
     *
     * @param backend backend that owns the supplied connection.
     * @param connection caller-owned connection.
     * @param playerId player identifier.
     * @return stored heart count, never below zero.
     * @throws SQLException if the query fails.
     */
    public int getHearts(SQL backend, Connection connection, UUID playerId) throws SQLException {
        Objects.requireNonNull(backend, "Backend cannot be null");
        requireConnection(connection);
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        return normalizeHearts(backend.getHearts(connection, playerId));
    }

    /**
     * Writes hearts using a connection that is already owned by the caller.
     *
     * <p>This method does not acquire the manager lifecycle lock. The caller remains
     * responsible for backend selection, transaction boundaries, commit, and rollback.</p>
     *
     * @param backend backend that owns the supplied connection.
     * @param connection caller-owned connection.
     * @param playerId player identifier.
     * @param hearts desired heart count; negative values are clamped to zero.
     * @throws SQLException if the write fails.
     */
    public void setHearts(SQL backend, Connection connection, UUID playerId, int hearts) throws SQLException {
        Objects.requireNonNull(backend, "Backend cannot be null");
        requireConnection(connection);
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        backend.setHearts(connection, playerId, normalizeHearts(hearts));
    }

    /**
     * Borrows a connection for existing callers.
     *
     * <p><strong>Warning:</strong> The returned connection is short-lived. Use it in a
     * try-with-resources block immediately. Do not cache it and do not use it from
     * another thread.</p>
     *
     * @return a borrowed JDBC connection.
     * @throws SQLException if no backend is available.
     * @deprecated Prefer {@link #withConnection(SQLFunction)} or
     *             {@link #withBackendConnection(BackendSQLFunction)} so the borrowed
     *             connection always has a lexical lifecycle.
     */
    @Deprecated
    public Connection getConnection() throws SQLException {
        readLock.lock();
        try {
            SQL backend = requireBackend();
            return requireConnection(backend.getConnection());
        } finally {
            readLock.unlock();
        }
    }

    private <T> T executeTransaction(Connection connection, int isolationLevel, SQLFunction<T> operation)
            throws SQLException {
        boolean originalAutoCommit = connection.getAutoCommit();
        boolean originalReadOnly = connection.isReadOnly();
        int originalIsolation = connection.getTransactionIsolation();

        Throwable primaryFailure = null;
        boolean transactionStarted = false;

        try {
            if (originalReadOnly) {
                connection.setReadOnly(false);
            }

            if (isolationLevel != Connection.TRANSACTION_NONE && isolationLevel != originalIsolation) {
                connection.setTransactionIsolation(isolationLevel);
            }

            if (originalAutoCommit) {
                connection.setAutoCommit(false);
            }
            transactionStarted = true;

            T result = operation.execute(connection);
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException | Error exception) {
            primaryFailure = exception;
            if (transactionStarted) {
                rollback(connection, exception);
            }
            throw exception;
        } finally {
            restoreConnectionState(connection, originalAutoCommit, originalReadOnly,
                    originalIsolation, isolationLevel, primaryFailure);
        }
    }

    private void rollback(Connection connection, Throwable originalFailure) {
        try {
            if (!connection.isClosed()) {
                connection.rollback();
            }
        } catch (SQLException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
        }
    }

    private void restoreConnectionState(Connection connection,
                                        boolean originalAutoCommit,
                                        boolean originalReadOnly,
                                        int originalIsolation,
                                        int requestedIsolation,
                                        Throwable primaryFailure) throws SQLException {
        if (connection.isClosed()) {
            return;
        }

        SQLException restorationFailure = null;

        try {
            if (requestedIsolation != Connection.TRANSACTION_NONE
                    && connection.getTransactionIsolation() != originalIsolation) {
                connection.setTransactionIsolation(originalIsolation);
            }
        } catch (SQLException exception) {
            restorationFailure = combine(restorationFailure, exception);
        }

        try {
            if (connection.isReadOnly() != originalReadOnly) {
                connection.setReadOnly(originalReadOnly);
            }
        } catch (SQLException exception) {
            restorationFailure = combine(restorationFailure, exception);
        }

        try {
            if (connection.getAutoCommit() != originalAutoCommit) {
                connection.setAutoCommit(originalAutoCommit);
            }
        } catch (SQLException exception) {
            restorationFailure = combine(restorationFailure, exception);
        }

        if (restorationFailure == null) {
            return;
        }

        if (primaryFailure != null) {
            primaryFailure.addSuppressed(restorationFailure);
        } else {
            throw restorationFailure;
        }
    }

    private SQLException combine(SQLException existing, SQLException additional) {
        if (existing == null) {
            return additional;
        }
        existing.addSuppressed(additional);
        return existing;
    }

    private SQL createBackend() {
        if (plugin.getConfigManager().isMysqlEnabled()) {
            return new MySQL(plugin);
        }
        return new SQLite(plugin);
    }

    private SQL requireBackend() throws SQLException {
        SQL current = sql;
        if (current == null) {
            throw new SQLException("Database backend is not initialized");
        }
        if (!current.isConnected()) {
            throw new SQLException("Database backend '" + current.getBackendName() + "' is not connected");
        }
        return current;
    }

    private Connection requireConnection(Connection connection) throws SQLException {
        if (connection == null) {
            throw new SQLException("Database backend returned a null connection");
        }
        if (connection.isClosed()) {
            throw new SQLException("Database backend returned a closed connection");
        }
        return connection;
    }

    private int normalizeHearts(int hearts) {
        return Math.max(MIN_HEARTS, hearts);
    }

    private void closeBackend(SQL backend) throws SQLException {
        if (backend != null) {
            backend.disconnect();
        }
    }

    private void closeAfterFailure(SQL candidate, Throwable originalFailure) {
        if (candidate == null) {
            return;
        }
        try {
            candidate.disconnect();
        } catch (SQLException | RuntimeException closeFailure) {
            originalFailure.addSuppressed(closeFailure);
        }
    }

    private void validateIsolationLevel(int isolationLevel) {
        boolean valid = isolationLevel == Connection.TRANSACTION_NONE
                || isolationLevel == Connection.TRANSACTION_READ_UNCOMMITTED
                || isolationLevel == Connection.TRANSACTION_READ_COMMITTED
                || isolationLevel == Connection.TRANSACTION_REPEATABLE_READ
                || isolationLevel == Connection.TRANSACTION_SERIALIZABLE;
        if (!valid) {
            throw new IllegalArgumentException("Unsupported transaction isolation level: " + isolationLevel);
        }
    }

    /**
     * Database operation that returns a value.
     *
     * @param <T> result type.
     */
    @FunctionalInterface
    public interface SQLFunction<T> {
        T execute(Connection connection) throws SQLException;
    }

    /**
     * Database operation that does not return a value.
     */
    @FunctionalInterface
    public interface SQLConsumer {
        void execute(Connection connection) throws SQLException;
    }

    /**
     * Backend-aware operation that returns a value.
     *
     * @param <T> result type.
     */
    @FunctionalInterface
    public interface BackendSQLFunction<T> {
        T execute(SQL backend, Connection connection) throws SQLException;
    }

    /**
     * Backend-aware operation that does not return a value.
     */
    @FunctionalInterface
    public interface BackendSQLConsumer {
        void execute(SQL backend, Connection connection) throws SQLException;
    }

    /**
     * Transaction operation that returns a value.
     *
     * @param <T> result type.
     */
    @FunctionalInterface
    public interface TransactionFunction<T> {
        T execute(SQL backend, Connection connection) throws SQLException;
    }

    /**
     * Transaction operation that does not return a value.
     */
    @FunctionalInterface
    public interface TransactionConsumer {
        void execute(SQL backend, Connection connection) throws SQLException;
    }
}
