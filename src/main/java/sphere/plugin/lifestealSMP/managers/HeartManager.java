/*
 * Tracks each player's heart total and keeps three things in step: a database record, an in-memory
 * cache keyed by UUID, and the player's maximum-health attribute. Every public set, add and remove
 * call goes through mutateHearts. Under a per-player lock stripe, it reads the cached or stored
 * total, applies a mutation, saves the result, updates the cache and then resizes health,
 * re-saving the old total if the health update throws. Kill transfers take both players' stripes
 * in index order and do all reads and writes in one serializable database transaction before
 * touching cache or health. Stored negative totals are normalized to zero wherever they are
 * loaded, and health changes from other threads are scheduled onto the main server thread.
 */
package sphere.plugin.lifestealSMP.managers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.database.DatabaseManager;
import sphere.plugin.lifestealSMP.models.PlayerData;

public final class HeartManager {

    private static final int MIN_HEARTS = 0;
    private static final int MIN_PLAYABLE_HEARTS = 1;
    /**
     * Players map onto a fixed pool of locks by UUID hash, so two distinct players can share a
     * stripe; transferHearts checks for that case.
     */
    private static final int PLAYER_LOCK_STRIPES = 256;
    /**
     * Skips setHealth when current and clamped health differ only by floating-point noise.
     */
    private static final double HEALTH_COMPARISON_EPSILON = 1.0E-4D;

    private final LifestealSMP plugin;
    private final DatabaseManager database;
    private final Object[] playerMutationLocks;
    /**
     * Holds the last committed total per player; only read paths fill it, and mutations overwrite
     * it after a successful save. clearCache empties it, so the next read goes back to the
     * database.
     */
    private final ConcurrentMap<UUID, Integer> heartCache = new ConcurrentHashMap<>();

    public HeartManager(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        this.database = Objects.requireNonNull(plugin.getDatabaseManager(), "DatabaseManager cannot be null");
        this.playerMutationLocks = createLockStripes(PLAYER_LOCK_STRIPES);
    }

    public void loadPlayer(Player player) throws SQLException {
        Objects.requireNonNull(player, "Player cannot be null");
        UUID playerId = requireUuid(player);

        // The lock covers the database read, the optional corrective save and the cache write, so
        // a concurrent mutation of the same player cannot interleave with them.
        synchronized (lockFor(playerId)) {
            PlayerData data = loadRequiredPlayerData(player, playerId);
            int storedHearts = data.getHearts();
            int normalizedHearts = normalizeStoredHearts(storedHearts, playerId);

            // A stored negative value is written back as zero here, so the database is corrected
            // on load instead of being re-normalized every time.
            if (normalizedHearts != storedHearts) {
                saveHearts(data, normalizedHearts);
            }

            heartCache.put(playerId, normalizedHearts);
            applyMaxHealth(player, normalizedHearts);
        }
    }

    public void setHearts(Player player, int amount) throws SQLException {
        setHeartsAndGetResult(player, amount);
    }

    public HeartMutationResult setHeartsAndGetResult(Player player, int amount) throws SQLException {
        Objects.requireNonNull(player, "Player cannot be null");
        if (amount < MIN_HEARTS) {
            throw new IllegalArgumentException("Heart count cannot be negative");
        }

        // The current total is ignored; the amount is only capped by sanitize. For example, with a
        // configured maximum of 20 and no bypass permission, setting 50 stores 20.
        return mutateHearts(player, ignored -> sanitize(player, amount));
    }

    public void addHearts(Player player, int amount) throws SQLException {
        addHeartsAndGetResult(player, amount);
    }

    public HeartMutationResult addHeartsAndGetResult(Player player, int amount) throws SQLException {
        Objects.requireNonNull(player, "Player cannot be null");
        validatePositiveAmount(amount);

        // safeAdd saturates at Integer.MAX_VALUE before sanitize caps the value, so adding to a
        // very large bypass total cannot wrap negative.
        return mutateHearts(player, current -> sanitize(player, safeAdd(current, amount)));
    }

    public void removeHearts(Player player, int amount) throws SQLException {
        removeHeartsAndGetResult(player, amount);
    }

    public HeartMutationResult removeHeartsAndGetResult(Player player, int amount) throws SQLException {
        Objects.requireNonNull(player, "Player cannot be null");
        validatePositiveAmount(amount);

        // Removal is floored at zero but not capped by sanitize. For example, 3 hearts minus 5
        // gives 0.
        return mutateHearts(player, current -> Math.max(MIN_HEARTS, current - amount));
    }

    public int getHearts(Player player) throws SQLException {
        Objects.requireNonNull(player, "Player cannot be null");

        UUID playerId = requireUuid(player);
        // The fast path reads the cache without locking; the second lookup inside the lock stops
        // two threads from both loading and caching the same player. This path never touches max
        // health.
        Integer cached = heartCache.get(playerId);
        if (cached != null) {
            return cached;
        }

        synchronized (lockFor(playerId)) {
            cached = heartCache.get(playerId);
            if (cached != null) {
                return cached;
            }

            int loaded = normalizeStoredHearts(database.getHearts(playerId), playerId);
            heartCache.put(playerId, loaded);
            return loaded;
        }
    }

    public HeartTransferResult transferHearts(Player killer, Player victim, int requestedAmount) throws SQLException {
        Objects.requireNonNull(killer, "Killer cannot be null");
        Objects.requireNonNull(victim, "Victim cannot be null");
        validatePositiveAmount(requestedAmount);

        UUID killerId = requireUuid(killer);
        UUID victimId = requireUuid(victim);
        // Returned before any locking or database work, with all totals reported as zero.
        if (killerId.equals(victimId)) {
            return new HeartTransferResult(TransferStatus.SAME_PLAYER, 0, 0, 0, 0);
        }

        Object killerLock = lockFor(killerId);
        Object victimLock = lockFor(victimId);

        // Two different players hashing to the same stripe need only that one monitor; ordering
        // the same lock twice is pointless.
        if (killerLock == victimLock) {
            synchronized (killerLock) {
                return transferHeartsLocked(killer, victim, requestedAmount);
            }
        }

        int killerLockIndex = lockIndex(killerId);
        int victimLockIndex = lockIndex(victimId);

        // Always take the lower stripe first so concurrent transfers cannot deadlock.
        Object firstLock;
        Object secondLock;

        if (killerLockIndex < victimLockIndex) {
            firstLock = killerLock;
            secondLock = victimLock;
        } else {
            firstLock = victimLock;
            secondLock = killerLock;
        }

        synchronized (firstLock) {
            synchronized (secondLock) {
                return transferHeartsLocked(killer, victim, requestedAmount);
            }
        }
    }

    public Integer getCachedHearts(UUID playerId) {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        return heartCache.get(playerId);
    }

    public int getCachedHeartsOrDefault(UUID playerId, int fallback) {
        Objects.requireNonNull(playerId, "Player UUID cannot be null");
        // The fallback is clamped only when no entry exists. For example, a fallback of -5 for an
        // uncached player returns 0.
        return heartCache.getOrDefault(playerId, Math.max(MIN_HEARTS, fallback));
    }

    public void clearCache() {
        heartCache.clear();
    }

    public void applyMaxHealth(Player player, int hearts) {
        Objects.requireNonNull(player, "Player cannot be null");
        if (hearts < MIN_HEARTS) {
            throw new IllegalArgumentException("Heart count cannot be negative");
        }

        // Off the main thread the update is only scheduled, so this method returns before health
        // changes, and exceptions thrown inside the task never reach the caller. The online check
        // runs when the task executes, because the player may have left by then.
        if (Bukkit.isPrimaryThread()) {
            applyMaxHealthNow(player, hearts);
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                applyMaxHealthNow(player, hearts);
            }
        });
    }

    private HeartTransferResult transferHeartsLocked(
            Player killer,
            Player victim,
            int requestedAmount
    ) throws SQLException {
        UUID killerId = requireUuid(killer);
        UUID victimId = requireUuid(victim);

        // Both players' totals are read and written on the connection handed in by
        // inBackendTransaction at SERIALIZABLE isolation, so the amounts come from the database
        // rather than the cache.
        HeartTransferResult result = database.inBackendTransaction(Connection.TRANSACTION_SERIALIZABLE, (backend, connection) -> {
            int killerBefore = normalizeStoredHearts(
                    database.getHearts(backend, connection, killerId),
                    killerId
            );
            int victimBefore = normalizeStoredHearts(
                    database.getHearts(backend, connection, victimId),
                    victimId
            );

            int maximumReceivable = maximumReceivableHearts(killer, killerBefore);
            // Example: a request of 3 with the victim at 2, the killer at 19 and a configured
            // maximum of 20 gives min(3, min(2, 1)) = 1, leaving the killer at 20 and the victim
            // at 1.
            int transferable = Math.min(requestedAmount, Math.min(victimBefore, maximumReceivable));

            // Because requestedAmount is positive, a zero here means either the victim had nothing
            // or the killer had no room. The victim check comes first, so an empty victim is
            // reported even when the killer is also capped.
            if (transferable <= MIN_HEARTS) {
                TransferStatus status = victimBefore <= MIN_HEARTS
                        ? TransferStatus.VICTIM_EMPTY
                        : TransferStatus.KILLER_AT_LIMIT;

                return new HeartTransferResult(
                        status,
                        killerBefore,
                        killerBefore,
                        victimBefore,
                        victimBefore
                );
            }

            int killerAfter = safeAdd(killerBefore, transferable);
            int victimAfter = victimBefore - transferable;

            database.setHearts(backend, connection, victimId, victimAfter);
            database.setHearts(backend, connection, killerId, killerAfter);

            return new HeartTransferResult(
                    TransferStatus.SUCCESS,
                    killerBefore,
                    killerAfter,
                    victimBefore,
                    victimAfter
            );
        });

        // The cache and health are updated only after the transaction lambda returns; if it throws
        // an SQLException, neither is touched.
        heartCache.put(killerId, result.killerAfter());
        heartCache.put(victimId, result.victimAfter());

        // Failures here are logged rather than thrown, because the database change has already
        // been committed and cannot be undone from this point.
        safelyApplyCommittedHealth(killer, result.killerAfter());
        safelyApplyCommittedHealth(victim, result.victimAfter());

        return result;
    }

    private HeartMutationResult mutateHearts(
            Player player,
            HeartMutation mutation
    ) throws SQLException {
        UUID playerId = requireUuid(player);

        synchronized (lockFor(playerId)) {
            Integer cached = heartCache.get(playerId);
            PlayerData data;
            int before;

            // On a cache miss the full record is loaded and the normalized value is cached before
            // the mutation runs. On a hit, a fresh PlayerData is built from the cached total
            // instead of reading the database.
            if (cached == null) {
                data = loadRequiredPlayerData(player, playerId);
                before = normalizeStoredHearts(data.getHearts(), playerId);
                heartCache.put(playerId, before);
            } else {
                before = cached;
                data = new PlayerData(player, before);
            }

            int after = mutation.apply(before);
            if (after < MIN_HEARTS) {
                throw new IllegalStateException("Heart mutation produced a negative value");
            }

            // An unchanged total skips the save but still reapplies max health, which reconciles
            // an attribute that drifted from the stored value.
            if (after == before) {
                applyMaxHealth(player, after);
                return new HeartMutationResult(before, after);
            }

            saveHearts(data, after);
            heartCache.put(playerId, after);

            // On the main thread, errors from applyMaxHealthNow surface here; off it, only a
            // scheduling failure can. Either way, the saved total, the cache and health are
            // restored to the previous value before the original exception is rethrown.
            try {
                applyMaxHealth(player, after);
            } catch (RuntimeException stateFailure) {
                rollbackPlayerData(data, before, stateFailure, "heart mutation");
                heartCache.put(playerId, before);
                safelyReapplyHealth(player, before, stateFailure);
                throw stateFailure;
            }

            return new HeartMutationResult(before, after);
        }
    }

    private PlayerData loadRequiredPlayerData(Player player, UUID playerId) throws SQLException {
        PlayerData data = database.loadPlayer(player);
        if (data == null) {
            // A null load is reported as an SQLException so callers handle it on the same path as
            // other database failures.
            throw new SQLException("No player data was returned for " + playerId);
        }
        return data;
    }

    private void saveHearts(PlayerData data, int hearts) throws SQLException {
        // The value is set on the PlayerData before saving, so the object passed in reflects the
        // new total even if savePlayer throws.
        data.setHearts(hearts);
        database.savePlayer(data);
    }

    /**
     * Restores the killer first and then the victim; each restore reports its own failure
     * independently through rollbackPlayerData.
     */
    private void rollbackBothPlayers(
            PlayerData killerData,
            int killerBefore,
            PlayerData victimData,
            int victimBefore,
            Exception originalFailure
    ) {
        rollbackPlayerData(killerData, killerBefore, originalFailure, "killer state");
        rollbackPlayerData(victimData, victimBefore, originalFailure, "victim state");
    }

    private void rollbackPlayerData(
            PlayerData data,
            int originalHearts,
            Exception originalFailure,
            String description
    ) {
        // Never throws. A failed re-save is attached as a suppressed exception to the original
        // failure and logged at SEVERE, so the caller still sees the original error.
        try {
            saveHearts(data, originalHearts);
        } catch (SQLException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
            plugin.getLogger().log(
                    Level.SEVERE,
                    "[HeartManager] CRITICAL: Failed to roll back " + description + ".",
                    rollbackFailure
            );
        }
    }

    private void safelyApplyCommittedHealth(Player player, int hearts) {
        try {
            applyMaxHealth(player, hearts);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(
                    Level.SEVERE,
                    "[HeartManager] Persisted heart state was committed, but maximum health synchronization failed for "
                            + player.getName()
                            + ". The state will be reconciled on the next successful load or mutation.",
                    exception
            );
        }
    }

    private void safelyReapplyHealth(Player player, int hearts, RuntimeException originalFailure) {
        try {
            applyMaxHealth(player, hearts);
        } catch (RuntimeException restorationFailure) {
            // Like rollbackPlayerData, a failed restore is attached to the original failure
            // instead of replacing it.
            originalFailure.addSuppressed(restorationFailure);
            plugin.getLogger().log(
                    Level.SEVERE,
                    "[HeartManager] Failed to restore maximum health for " + player.getName(),
                    restorationFailure
            );
        }
    }

    private void applyMaxHealthNow(Player player, int hearts) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        if (attribute == null) {
            throw new IllegalStateException("MAX_HEALTH attribute is unavailable for " + player.getName());
        }

        double targetHealth = heartsToHealth(hearts);

        try {
            attribute.setBaseValue(targetHealth);
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException(
                    "Calculated maximum health " + targetHealth + " is not supported for " + player.getName(),
                    exception
            );
        }

        // The attribute is still set for offline or dead players; only current health is left
        // alone.
        if (!player.isOnline() || player.isDead()) {
            return;
        }

        double currentHealth = player.getHealth();
        // Since target health is at least 2, the lower bound is always 1. For example, with a
        // target of 10, current health 30 becomes 10 and current health 0.5 becomes 1.
        double clampedHealth = Math.max(
                Math.min(1.0D, targetHealth),
                Math.min(currentHealth, targetHealth)
        );

        if (Math.abs(currentHealth - clampedHealth) > HEALTH_COMPARISON_EPSILON) {
            player.setHealth(clampedHealth);
        }
    }

    private int maximumReceivableHearts(Player player, int currentHearts) {
        if (player.hasPermission("lifesteal.bypasslimit")) {
            // currentHearts is never negative here, so this subtraction cannot overflow; it leaves
            // exactly enough room to reach Integer.MAX_VALUE.
            return Integer.MAX_VALUE - currentHearts;
        }

        // A configured maximum below 1 is treated as 1. For example, a maximum of 20 with 25
        // current hearts leaves 0 room rather than a negative number.
        int configuredMaximum = Math.max(
                MIN_PLAYABLE_HEARTS,
                plugin.getConfigManager().getMaxHearts()
        );
        return Math.max(0, configuredMaximum - currentHearts);
    }

    private int sanitize(Player player, int hearts) {
        // Negatives become 0 before the cap. With a configured maximum of 0 and no bypass
        // permission, any request is capped at 1.
        int normalized = Math.max(MIN_HEARTS, hearts);

        if (player.hasPermission("lifesteal.bypasslimit")) {
            return normalized;
        }

        int configuredMaximum = Math.max(
                MIN_PLAYABLE_HEARTS,
                plugin.getConfigManager().getMaxHearts()
        );
        return Math.min(normalized, configuredMaximum);
    }

    private int normalizeStoredHearts(int hearts, UUID playerId) {
        if (hearts >= MIN_HEARTS) {
            return hearts;
        }

        plugin.getLogger().warning(
                "[HeartManager] Negative heart value detected for "
                        + playerId
                        + "; normalizing it to "
                        + MIN_HEARTS
                        + "."
        );
        return MIN_HEARTS;
    }

    private UUID requireUuid(Player player) {
        return Objects.requireNonNull(player.getUniqueId(), "Player UUID cannot be null");
    }

    private void validatePositiveAmount(int amount) {
        if (amount <= MIN_HEARTS) {
            throw new IllegalArgumentException("Amount must be greater than 0");
        }
    }

    private int safeAdd(int left, int right) {
        long result = (long) left + right;
        // Widening to long detects overflow. For example, Integer.MAX_VALUE - 1 plus 5 saturates
        // to Integer.MAX_VALUE. Only positive overflow is handled.
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private double heartsToHealth(int hearts) {
        // Each heart is 2 health points, with a floor of 2. So 0 hearts gives 2.0 and 5 hearts
        // gives 10.0, which keeps the attribute above zero.
        return Math.max(2.0D, hearts * 2.0D);
    }

    private Object[] createLockStripes(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Lock stripe count must be greater than 0");
        }

        Object[] locks = new Object[size];
        for (int index = 0; index < locks.length; index++) {
            locks[index] = new Object();
        }
        return locks;
    }

    private Object lockFor(UUID playerId) {
        return playerMutationLocks[lockIndex(playerId)];
    }

    private int lockIndex(UUID playerId) {
        // floorMod keeps the index within 0 to 255 even when hashCode is negative.
        return Math.floorMod(playerId.hashCode(), playerMutationLocks.length);
    }

    @FunctionalInterface
    private interface HeartMutation {

        /**
         * Receives the current normalized total and must return a non-negative new total;
         * mutateHearts throws IllegalStateException otherwise.
         */
        int apply(int current);
    }

    public record HeartMutationResult(int before, int after) {

        public HeartMutationResult {
            if (before < MIN_HEARTS || after < MIN_HEARTS) {
                throw new IllegalArgumentException("Heart totals cannot be negative");
            }
        }

        /**
         * Non-negative by construction, so a decrease reports 0 here and shows up in removed()
         * instead.
         */
        public int added() {
            return Math.max(MIN_HEARTS, after - before);
        }

        public int removed() {
            return Math.max(MIN_HEARTS, before - after);
        }

        public boolean changed() {
            return before != after;
        }
    }

    public enum TransferStatus {
        SUCCESS,
        SAME_PLAYER,
        VICTIM_EMPTY,
        KILLER_AT_LIMIT
    }

    /**
     * @param status       The outcome of the transfer attempt.
     * @param killerBefore The killer's heart total before the transfer.
     * @param killerAfter  The killer's heart total after the transfer.
     * @param victimBefore The victim's heart total before the transfer.
     * @param victimAfter  The victim's heart total after the transfer.
     */
    public record HeartTransferResult(
            TransferStatus status,
            int killerBefore,
            int killerAfter,
            int victimBefore,
            int victimAfter
    ) {

        public HeartTransferResult {
            Objects.requireNonNull(status, "Transfer status cannot be null");
            if (killerBefore < MIN_HEARTS
                    || killerAfter < MIN_HEARTS
                    || victimBefore < MIN_HEARTS
                    || victimAfter < MIN_HEARTS) {
                throw new IllegalArgumentException("Heart totals cannot be negative");
            }
        }

        public int killerDelta() {
            return Math.max(MIN_HEARTS, killerAfter - killerBefore);
        }

        public int victimDelta() {
            return Math.max(MIN_HEARTS, victimBefore - victimAfter);
        }

        /**
         * Requires both a SUCCESS status and positive movement on both sides, so the early-return
         * results always report false.
         */
        public boolean transferred() {
            return status == TransferStatus.SUCCESS
                    && killerDelta() > MIN_HEARTS
                    && victimDelta() > MIN_HEARTS;
        }
    }
}
