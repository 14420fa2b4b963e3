/*
 * Exposes heart counts, lifesteal bans, heart and revive-beacon items, anti-farm checks and
 * configuration values through one facade over the plugin's managers and configuration. Calls for
 * online players go to the heart and ban managers. Offline calls for a player who is actually
 * connected are redirected to the online overloads; the rest read and write the database directly
 * under a per-UUID lock stripe and then bring the ban state in line with the new heart count. Item
 * grants split a request into stacks of legal size, simulate placement on a cloned inventory,
 * insert only if everything fits, and restore the snapshot if insertion still fails. Item
 * recognition prefers persistent-data tags and otherwise compares the normalized name and lore
 * with what the builders produce.
 */
package sphere.plugin.lifestealSMP.api;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.database.DatabaseManager;
import sphere.plugin.lifestealSMP.managers.AntiFarmManager;
import sphere.plugin.lifestealSMP.managers.BanManager;
import sphere.plugin.lifestealSMP.managers.HeartManager;
import sphere.plugin.lifestealSMP.managers.RecipeManager;
import sphere.plugin.lifestealSMP.utils.ColorUtils;
import sphere.plugin.lifestealSMP.utils.ItemBuilder;

/**
 * Implementation of the Lifesteal public API.
 *
 * <p>This implementation keeps the public contract decoupled from manager internals. Offline-player
 * heart mutations are serialized with a striped lock array, inventory transactions are rollback-aware,
 * and untagged legacy items are still recognized by their name and lore.</p>
 */
public final class LifestealAPIImpl implements LifestealAPI {

    /**
     * Values written under itemTypeKey. An item whose type tag holds any other string counts as
     * neither a heart nor a revive beacon, and the legacy name-and-lore fallback is not tried for
     * it.
     */
    private static final String HEART_TYPE = "heart";
    private static final String REVIVE_BEACON_TYPE = "revive_beacon";
    /**
     * Lower bound for the starting and revive heart count, so a revive never restores a player to
     * zero hearts.
     */
    private static final int MIN_REVIVE_HEARTS = 1;
    /**
     * Inclusive tier range, used both when creating heart items and when reading a heart value
     * from a tag or from legacy name and lore.
     */
    private static final int MIN_TIER = 1;
    private static final int MAX_TIER = 5;
    /**
     * Number of monitor objects shared by all offline players. Each UUID always maps to the same
     * stripe, so writes for one player are serialized. Different players usually land on different
     * stripes, and when they share one they only wait for each other.
     */
    private static final int OFFLINE_LOCK_STRIPES = 256;

    private final LifestealSMP plugin;
    private final HeartManager heartManager;
    private final BanManager banManager;
    private final AntiFarmManager antiFarmManager;
    private final RecipeManager recipeManager;
    private final DatabaseManager databaseManager;
    private final NamespacedKey itemTypeKey;
    private final NamespacedKey heartValueKey;
    /**
     * Guards only the offline paths of this class. Online mutations go through the heart manager
     * without taking these locks.
     */
    private final Object[] offlineMutationLocks;

    /**
     * Creates a new API implementation bound to the provided plugin instance.
     *
     * @param plugin plugin providing access to all runtime dependencies
     */
    public LifestealAPIImpl(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        this.heartManager = Objects.requireNonNull(plugin.getHeartManager(), "HeartManager is not initialized");
        this.banManager = Objects.requireNonNull(plugin.getBanManager(), "BanManager is not initialized");
        this.antiFarmManager = Objects.requireNonNull(plugin.getAntiFarmManager(), "AntiFarmManager is not initialized");
        this.recipeManager = Objects.requireNonNull(plugin.getRecipeManager(), "RecipeManager is not initialized");
        this.databaseManager = Objects.requireNonNull(plugin.getDatabaseManager(), "DatabaseManager is not initialized");
        // Both keys are namespaced to this plugin, so the tags they read and write stay apart from
        // same-named keys of other plugins.
        this.itemTypeKey = new NamespacedKey(plugin, "lifesteal_item_type");
        this.heartValueKey = new NamespacedKey(plugin, "lifesteal_heart_value");
        // Stripes are created once per instance. A second instance of this class would hold its
        // own stripes and would not serialize with this one.
        this.offlineMutationLocks = createLockStripes(OFFLINE_LOCK_STRIPES);
    }

    // ==========================================
    // Heart management
    // ==========================================

    @Override
    public int getHearts(Player player) {
        // Reads through the heart manager and clamps a stored negative value to 0 with a warning,
        // so callers never see a negative count.
        Objects.requireNonNull(player, "Player cannot be null");
        try {
            return normalizeStoredHearts(heartManager.getHearts(player), player.getUniqueId());
        } catch (SQLException exception) {
            throw failure("Failed to get hearts for online player " + player.getName(), exception);
        }
    }

    @Override
    public int getHearts(OfflinePlayer player) {
        Objects.requireNonNull(player, "OfflinePlayer cannot be null");

        // getPlayer() is non-null only while the player is connected. Routing to the online
        // overload keeps reads for connected players on the heart manager rather than the
        // database.
        Player onlinePlayer = player.getPlayer();
        if (onlinePlayer != null) {
            return getHearts(onlinePlayer);
        }

        UUID uuid = requireUuid(player);
        try {
            // Offline reads go straight to the database without taking the stripe lock, so a read
            // may interleave with a concurrent offline write.
            return normalizeStoredHearts(databaseManager.getHearts(uuid), uuid);
        } catch (SQLException exception) {
            throw failure("Failed to get hearts for offline player " + safeName(player), exception);
        }
    }

    @Override
    public void setHearts(Player player, int hearts) {
        Objects.requireNonNull(player, "Player cannot be null");
        // Zero is allowed here, unlike the add and remove amounts. Whether zero hearts leads to a
        // ban is settled by the ban check that follows the write.
        validateHearts(hearts);

        try {
            heartManager.setHearts(player, hearts);
        } catch (SQLException exception) {
            throw failure("Failed to set hearts for online player " + player.getName(), exception);
        }

        // Runs only after the write succeeded. Failures are logged and retried on the main thread
        // instead of thrown, because the heart change is already committed.
        synchronizeOnlineBanStateBestEffort(player);
    }

    @Override
    public void setHearts(OfflinePlayer player, int hearts) {
        Objects.requireNonNull(player, "OfflinePlayer cannot be null");
        validateHearts(hearts);

        Player onlinePlayer = player.getPlayer();
        if (onlinePlayer != null) {
            setHearts(onlinePlayer, hearts);
            return;
        }

        UUID uuid = requireUuid(player);
        // The write and the ban sync share one stripe lock, so no other offline mutation for this
        // UUID can slip between them and leave hearts and ban state out of step.
        synchronized (lockFor(uuid)) {
            try {
                databaseManager.setHearts(uuid, hearts);
                // Zero hearts bans the player; any value above zero unbans them.
                synchronizeOfflineBanState(uuid, hearts);
            } catch (SQLException exception) {
                throw failure("Failed to set hearts for offline player " + safeName(player), exception);
            }
        }
    }

    @Override
    public void addHearts(Player player, int amount) {
        Objects.requireNonNull(player, "Player cannot be null");
        validateAmount(amount);

        try {
            heartManager.addHearts(player, amount);
        } catch (SQLException exception) {
            throw failure("Failed to add hearts for online player " + player.getName(), exception);
        }

        synchronizeOnlineBanStateBestEffort(player);
    }

    @Override
    public void addHearts(OfflinePlayer player, int amount) {
        Objects.requireNonNull(player, "OfflinePlayer cannot be null");
        validateAmount(amount);

        Player onlinePlayer = player.getPlayer();
        if (onlinePlayer != null) {
            addHearts(onlinePlayer, amount);
            return;
        }

        UUID uuid = requireUuid(player);
        synchronized (lockFor(uuid)) {
            try {
                // This read-modify-write is atomic only against the other offline mutations in
                // this class for the same UUID, because all of them take the same stripe lock.
                int currentHearts = normalizeStoredHearts(databaseManager.getHearts(uuid), uuid);
                // Example: a stored 2147483646 plus 5 saturates to Integer.MAX_VALUE instead of
                // wrapping to a negative number.
                int updatedHearts = safeAdd(currentHearts, amount);
                databaseManager.setHearts(uuid, updatedHearts);
                synchronizeOfflineBanState(uuid, updatedHearts);
            } catch (SQLException exception) {
                throw failure("Failed to add hearts for offline player " + safeName(player), exception);
            }
        }
    }

    @Override
    public void removeHearts(Player player, int amount) {
        Objects.requireNonNull(player, "Player cannot be null");
        validateAmount(amount);

        try {
            heartManager.removeHearts(player, amount);
        } catch (SQLException exception) {
            throw failure("Failed to remove hearts for online player " + player.getName(), exception);
        }

        synchronizeOnlineBanStateBestEffort(player);
    }

    @Override
    public void removeHearts(OfflinePlayer player, int amount) {
        Objects.requireNonNull(player, "OfflinePlayer cannot be null");
        validateAmount(amount);

        Player onlinePlayer = player.getPlayer();
        if (onlinePlayer != null) {
            removeHearts(onlinePlayer, amount);
            return;
        }

        UUID uuid = requireUuid(player);
        synchronized (lockFor(uuid)) {
            try {
                int currentHearts = normalizeStoredHearts(databaseManager.getHearts(uuid), uuid);
                // Example: 3 stored hearts minus 5 gives 0, not -2, and the ban sync below then
                // bans the player.
                int updatedHearts = Math.max(0, currentHearts - amount);
                databaseManager.setHearts(uuid, updatedHearts);
                synchronizeOfflineBanState(uuid, updatedHearts);
            } catch (SQLException exception) {
                throw failure("Failed to remove hearts for offline player " + safeName(player), exception);
            }
        }
    }

    // ==========================================
    // Ban management
    // ==========================================

    @Override
    public boolean isLifestealBanned(Player player) {
        Objects.requireNonNull(player, "Player cannot be null");
        // Both overloads ask the ban manager by UUID only, so a connected and an offline lookup of
        // the same player give the same answer.
        return banManager.isPlayerBanned(player.getUniqueId());
    }

    @Override
    public boolean isLifestealBanned(OfflinePlayer player) {
        Objects.requireNonNull(player, "OfflinePlayer cannot be null");
        return banManager.isPlayerBanned(requireUuid(player));
    }

    @Override
    public void checkBan(Player player) {
        Objects.requireNonNull(player, "Player cannot be null");
        try {
            banManager.checkBan(player);
        } catch (SQLException exception) {
            throw failure("Failed to check ban state for " + player.getName(), exception);
        }
    }

    @Override
    public void revivePlayer(Player player) {
        Objects.requireNonNull(player, "Player cannot be null");

        // The revive count equals the clamped starting hearts, so it is at least 1 and at most the
        // configured maximum.
        int restoredHearts = resolveReviveHearts();
        // Hearts are restored first, and this call already runs the ban check. The unban below is
        // issued only if the ban manager still reports a ban afterwards.
        setHearts(player, restoredHearts);

        UUID uuid = player.getUniqueId();
        if (banManager.isPlayerBanned(uuid)) {
            banManager.unbanPlayer(uuid);
        }
    }

    @Override
    public void revivePlayer(OfflinePlayer player) {
        Objects.requireNonNull(player, "OfflinePlayer cannot be null");

        Player onlinePlayer = player.getPlayer();
        if (onlinePlayer != null) {
            revivePlayer(onlinePlayer);
            return;
        }

        UUID uuid = requireUuid(player);
        // Computed outside the lock, since it reads only configuration.
        int restoredHearts = resolveReviveHearts();

        synchronized (lockFor(uuid)) {
            try {
                databaseManager.setHearts(uuid, restoredHearts);
                // The unban is issued unconditionally here, unlike on the online path, which first
                // asks whether the player is banned.
                banManager.unbanPlayer(uuid);
            } catch (SQLException exception) {
                throw failure("Failed to revive offline player " + safeName(player), exception);
            }
        }
    }

    // ==========================================
    // Heart item and withdraw management
    // ==========================================

    @Override
    public boolean withdrawHeart(Player player) {
        Objects.requireNonNull(player, "Player cannot be null");

        // Read through the online path. A player with 1 or fewer hearts cannot withdraw.
        int originalHearts = getHearts(player);
        if (originalHearts <= 1) {
            return false;
        }

        PlayerInventory inventory = player.getInventory();
        // A single tier-1 heart item, so the expanded list holds exactly one stack.
        List<ItemStack> itemsToGive = expandToLegalStacks(createHeartItem());
        // Taken before any change. The snapshot feeds the capacity simulation and is also the
        // state restored on failure.
        ItemStack[] inventorySnapshot = cloneStorageContents(inventory.getStorageContents());
        // Capacity is checked before hearts are removed, so a full inventory refuses the
        // withdrawal without touching hearts.
        if (!canFitAll(inventorySnapshot, itemsToGive)) {
            return false;
        }

        // Hearts are removed before insertion. An exception from removeHearts itself propagates
        // before the inventory is touched, while an insertion failure triggers the rollback below.
        removeHearts(player, 1);
        try {
            insertAll(inventory, itemsToGive);
            return true;
        } catch (RuntimeException insertionFailure) {
            // rollbackWithdrawal throws the original failure only when the rollback itself failed.
            // Otherwise execution continues to the log and the false result.
            rollbackWithdrawal(player, inventory, inventorySnapshot, originalHearts, insertionFailure);
            plugin.getLogger().log(Level.SEVERE,
                    "[LifestealAPI] Failed to finalize heart withdrawal for " + player.getName() + ". State was rolled back.",
                    insertionFailure);
            return false;
        }
    }

    @Override
    public ItemStack createHeartItem() {
        return createHeartItem(1, 1);
    }

    @Override
    public ItemStack createHeartItem(int tier) {
        return createHeartItem(tier, 1);
    }

    @Override
    public ItemStack createHeartItem(int tier, int amount) {
        int validatedTier = validateTier(tier);
        validateAmount(amount);

        // Appearance and tags come from the recipe manager. The amount set next may exceed the
        // maximum stack size; the give methods split it.
        ItemStack item = plugin.getRecipeManager().createHeartResultItem(validatedTier);
        item.setAmount(amount);
        return item;
    }

    @Override
    public boolean giveHeartItem(Player player) {
        return giveHeartItem(player, 1, 1);
    }

    @Override
    public boolean giveHeartItem(Player player, int tier) {
        return giveHeartItem(player, tier, 1);
    }

    @Override
    public boolean giveHeartItem(Player player, int tier, int amount) {
        Objects.requireNonNull(player, "Player cannot be null");
        // Example: tier 2 with amount 70, on a material that stacks to 64, becomes stacks of 64
        // and 6. All of them must fit or nothing is inserted.
        List<ItemStack> items = expandToLegalStacks(createHeartItem(tier, amount));
        return giveItemsTransactionally(player.getInventory(), items);
    }

    @Override
    public ItemStack createReviveBeacon() {
        return createReviveBeacon(1);
    }

    @Override
    public ItemStack createReviveBeacon(int amount) {
        validateAmount(amount);

        // Same config path and default as the legacy matcher, so an untagged beacon built from the
        // current config is still recognized.
        String displayName = plugin.getConfig().getString("revive-beacon-crafting.display-name", "&b&lRevive Beacon");
        List<String> lore = plugin.getConfig().getStringList("revive-beacon-crafting.lore");

        ItemStack item = new ItemBuilder(Material.BEACON)
                .name(displayName)
                .lore(lore)
                .build();
        item.setAmount(amount);
        // Tagged after the amount is set. The tag lives on the meta, so every stack later cloned
        // from this item carries it.
        tagReviveBeacon(item);
        return item;
    }

    @Override
    public boolean giveReviveBeacon(Player player) {
        return giveReviveBeacon(player, 1);
    }

    @Override
    public boolean giveReviveBeacon(Player player, int amount) {
        Objects.requireNonNull(player, "Player cannot be null");
        List<ItemStack> items = expandToLegalStacks(createReviveBeacon(amount));
        return giveItemsTransactionally(player.getInventory(), items);
    }

    @Override
    public boolean isReviveBeacon(ItemStack item) {
        // The material check comes first, so a tagged item of another material is never treated as
        // a beacon.
        if (!isUsableItem(item) || item.getType() != Material.BEACON) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        String type = meta.getPersistentDataContainer().get(itemTypeKey, PersistentDataType.STRING);
        // A present type tag decides the result outright. Only untagged items fall back to
        // comparing name and lore.
        if (type != null) {
            return REVIVE_BEACON_TYPE.equals(type);
        }

        return matchesLegacyReviveBeacon(meta);
    }

    @Override
    public boolean isHeartItem(ItemStack item) {
        // Any valid tier counts as a heart; a result of 0 means the item is not one.
        return getHeartValue(item) > 0;
    }

    @Override
    public int getHeartValue(ItemStack item) {
        if (!isUsableItem(item)) {
            return 0;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return 0;
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        String type = container.get(itemTypeKey, PersistentDataType.STRING);
        // A heart tag whose value is missing or out of range yields 0 rather than falling back to
        // legacy matching.
        if (type != null) {
            if (!HEART_TYPE.equals(type)) {
                return 0;
            }

            Integer taggedValue = container.get(heartValueKey, PersistentDataType.INTEGER);
            return isValidTier(taggedValue) ? taggedValue : 0;
        }

        return getLegacyHeartTier(item);
    }

    // ==========================================
    // Anti-farm, limits, and configuration queries
    // ==========================================

    @Override
    public boolean isAntiFarmEnabled() {
        return antiFarmManager.isEnabled();
    }

    @Override
    public boolean isAntiFarmProtected(Player killer, Player victim) {
        Objects.requireNonNull(killer, "Killer cannot be null");
        Objects.requireNonNull(victim, "Victim cannot be null");
        return antiFarmManager.isProtected(killer, victim);
    }

    @Override
    public long getAntiFarmCooldownMillis() {
        // A negative configured cooldown is reported as 0. The two remaining-cooldown methods
        // below clamp the manager's result the same way.
        return Math.max(0L, plugin.getConfigManager().getAntiFarmCooldownMillis());
    }

    @Override
    public long getRemainingAntiFarmCooldownMillis(Player killer, Player victim) {
        Objects.requireNonNull(killer, "Killer cannot be null");
        Objects.requireNonNull(victim, "Victim cannot be null");
        return Math.max(0L, antiFarmManager.getRemainingCooldownMillis(killer, victim));
    }

    @Override
    public long getRemainingAntiFarmCooldownMinutes(Player killer, Player victim) {
        Objects.requireNonNull(killer, "Killer cannot be null");
        Objects.requireNonNull(victim, "Victim cannot be null");
        return Math.max(0L, antiFarmManager.getRemainingCooldownMinutes(killer, victim));
    }

    @Override
    public int getMaxHearts() {
        // The floor of 1 covers a config value of 0 or below. Example: a configured 0 is reported
        // as 1, and the starting and receive checks use that value.
        return Math.max(1, plugin.getConfigManager().getMaxHearts());
    }

    @Override
    public int getStartingHearts() {
        int configuredStartingHearts = plugin.getConfigManager().getStartingHearts();
        // Clamps into the range from 1 to the maximum. Example: a starting value of 30 with a
        // maximum of 20 gives 20, and a starting value of 0 gives 1.
        return Math.max(MIN_REVIVE_HEARTS, Math.min(configuredStartingHearts, getMaxHearts()));
    }

    @Override
    public boolean isAtMaxHearts(Player player) {
        Objects.requireNonNull(player, "Player cannot be null");
        return getHearts(player) >= getMaxHearts();
    }

    @Override
    public boolean isAtMaxHearts(OfflinePlayer player) {
        Objects.requireNonNull(player, "OfflinePlayer cannot be null");
        return getHearts(player) >= getMaxHearts();
    }

    @Override
    public boolean canReceiveHearts(Player player, int amount) {
        Objects.requireNonNull(player, "Player cannot be null");
        validateAmount(amount);
        // safeAdd keeps a huge amount from wrapping around and making a full player look eligible.
        // Example: 10 hearts plus Integer.MAX_VALUE saturates to MAX_VALUE, which exceeds the
        // maximum, so the result is false.
        return safeAdd(getHearts(player), amount) <= getMaxHearts();
    }

    @Override
    public boolean canReceiveHearts(OfflinePlayer player, int amount) {
        Objects.requireNonNull(player, "OfflinePlayer cannot be null");
        validateAmount(amount);
        return safeAdd(getHearts(player), amount) <= getMaxHearts();
    }

    @Override
    public boolean isDeathPenaltyEnabled() {
        return plugin.getConfigManager().isDeathPenaltyEnabled();
    }

    @Override
    public boolean isLoseHeartOnlyToPlayers() {
        return plugin.getConfigManager().isLoseHeartOnlyToPlayers();
    }

    @Override
    public boolean isHeartCraftingEnabled() {
        return plugin.getConfigManager().isHeartCraftingEnabled();
    }

    @Override
    public boolean isReviveBeaconCraftingEnabled() {
        return plugin.getConfigManager().isReviveBeaconCraftingEnabled();
    }

    @Override
    public Material getHeartItemMaterial() {
        return resolveHeartMaterial();
    }

    // ==========================================
    // Manager, recipe, reload, and utility actions
    // ==========================================

    @Override
    public void reloadPluginConfiguration() {
        plugin.reloadPluginState();
    }

    @Override
    public void registerRecipes() {
        recipeManager.registerAllRecipes();
    }

    @Override
    public void unregisterRecipes() {
        recipeManager.unregisterRecipes();
    }

    // ==========================================
    // Internal helpers
    // ==========================================

    private void synchronizeOnlineBanStateBestEffort(Player player) {
        // Called only after an online heart mutation has been committed, so a failure here must
        // not undo or hide that mutation.
        try {
            banManager.checkBan(player);
        } catch (SQLException | RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "[LifestealAPI] Heart mutation committed for " + player.getName() + ", but ban-state synchronization failed. A retry has been scheduled.",
                    exception);

            // Exactly one retry is made, as a task on the next server tick on the main thread. A
            // failure of that retry is only logged.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A player who disconnected in the meantime is skipped, and their ban state is
                // left as it is.
                if (!player.isOnline()) {
                    return;
                }

                try {
                    banManager.checkBan(player);
                } catch (SQLException | RuntimeException retryFailure) {
                    plugin.getLogger().log(Level.SEVERE,
                            "[LifestealAPI] Ban-state retry failed for " + player.getName(),
                            retryFailure);
                }
            });
        }
    }

    private void synchronizeOfflineBanState(UUID uuid, int hearts) {
        Objects.requireNonNull(uuid, "Player UUID cannot be null");

        // The threshold is strictly above zero, so exactly 0 hearts bans the player.
        if (hearts > 0) {
            banManager.unbanPlayer(uuid);
            return;
        }

        banManager.banPlayer(uuid);
    }

    /**
     * Non-positive sizes are rejected because lockFor takes floorMod by the array length, which
     * needs a positive divisor.
     */
    private Object[] createLockStripes(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Lock stripe count must be greater than 0");
        }

        Object[] locks = new Object[size];
        for (int index = 0; index < size; index++) {
            locks[index] = new Object();
        }
        return locks;
    }

    private Object lockFor(UUID uuid) {
        Objects.requireNonNull(uuid, "Player UUID cannot be null");
        // floorMod keeps the index non-negative for negative hash codes. Example: hashCode -3 with
        // 256 stripes gives 253, where % would give -3.
        int index = Math.floorMod(uuid.hashCode(), offlineMutationLocks.length);
        return offlineMutationLocks[index];
    }

    /**
     * Writes both the type and value tags that getHeartValue reads. setItemMeta is needed because
     * getItemMeta hands out a copy.
     */
    private void tagHeartItem(ItemStack item, int value) {
        ItemMeta meta = requireItemMeta(item, "Heart item");
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(itemTypeKey, PersistentDataType.STRING, HEART_TYPE);
        container.set(heartValueKey, PersistentDataType.INTEGER, value);
        item.setItemMeta(meta);
    }

    private void tagReviveBeacon(ItemStack item) {
        ItemMeta meta = requireItemMeta(item, "Revive beacon");
        meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, REVIVE_BEACON_TYPE);
        item.setItemMeta(meta);
    }

    /**
     * Fails fast with IllegalStateException for a material whose stack yields no meta.
     */
    private ItemMeta requireItemMeta(ItemStack item, String itemDescription) {
        Objects.requireNonNull(item, itemDescription + " cannot be null");
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            throw new IllegalStateException(itemDescription + " material does not support metadata");
        }
        return meta;
    }

    private boolean matchesLegacyReviveBeacon(ItemMeta meta) {
        // A beacon without a custom display name never matches.
        if (!meta.hasDisplayName()) {
            return false;
        }

        String expectedName = plugin.getConfig().getString("revive-beacon-crafting.display-name", "&b&lRevive Beacon");
        if (!normalize(meta.getDisplayName()).equalsIgnoreCase(normalize(expectedName))) {
            return false;
        }

        List<String> expectedLore = plugin.getConfig().getStringList("revive-beacon-crafting.lore");
        // The lore must match line by line, in order, with the same number of lines.
        return loreMatches(meta.getLore(), expectedLore);
    }

    /**
     * Only the configured heart material or a nether star can qualify as a legacy heart.
     */
    private int getLegacyHeartTier(ItemStack item) {
        if (!isLegacyCompatibleHeartMaterial(item.getType())) {
            return 0;
        }

        ItemMeta actualMeta = item.getItemMeta();
        if (actualMeta == null || !actualMeta.hasDisplayName()) {
            return 0;
        }

        // Tiers are tried in ascending order, and the first built item whose normalized name and
        // lore match wins. If two tiers render identically, the lower tier is reported.
        for (int tier = MIN_TIER; tier <= MAX_TIER; tier++) {
            ItemStack expectedItem = ItemBuilder.buildHeart(item.getType(), tier);
            ItemMeta expectedMeta = expectedItem.getItemMeta();
            if (expectedMeta == null) {
                continue;
            }

            if (metadataMatches(actualMeta, expectedMeta)) {
                return tier;
            }
        }

        return 0;
    }

    private boolean metadataMatches(ItemMeta actual, ItemMeta expected) {
        // Both sides must agree on whether a name is present before the names themselves are
        // compared.
        if (actual.hasDisplayName() != expected.hasDisplayName()) {
            return false;
        }

        if (expected.hasDisplayName()
                && !normalize(actual.getDisplayName()).equalsIgnoreCase(normalize(expected.getDisplayName()))) {
            return false;
        }

        return loreMatches(actual.getLore(), expected.getLore());
    }

    private boolean loreMatches(List<String> actualLore, List<String> expectedLore) {
        // A missing lore and an empty lore are treated as equal.
        List<String> safeActual = actualLore == null ? List.of() : actualLore;
        List<String> safeExpected = expectedLore == null ? List.of() : expectedLore;

        if (safeActual.size() != safeExpected.size()) {
            return false;
        }

        for (int index = 0; index < safeExpected.size(); index++) {
            String actualLine = normalize(safeActual.get(index));
            String expectedLine = normalize(safeExpected.get(index));
            // Each line is compared after normalize and with letter case ignored.
            if (!actualLine.equalsIgnoreCase(expectedLine)) {
                return false;
            }
        }

        return true;
    }

    /**
     * All-or-nothing insertion of the given items into a player inventory.
     *
     * <p>The capacity is checked against a snapshot first; if the real insertion still fails,
     * the inventory is restored from that snapshot.</p>
     */
    private boolean giveItemsTransactionally(PlayerInventory inventory, List<ItemStack> items) {
        Objects.requireNonNull(inventory, "Inventory cannot be null");
        Objects.requireNonNull(items, "Items cannot be null");

        // The snapshot is cloned, so neither the simulation nor a later restore sees live stacks
        // mutated by addItem.
        ItemStack[] snapshot = cloneStorageContents(inventory.getStorageContents());
        if (!canFitAll(snapshot, items)) {
            return false;
        }

        try {
            insertAll(inventory, items);
            return true;
        } catch (RuntimeException insertionFailure) {
            // restoreInventory rethrows the original failure only when the restore itself fails.
            // Otherwise this method returns false.
            restoreInventory(inventory, snapshot, insertionFailure);
            plugin.getLogger().log(Level.SEVERE,
                    "[LifestealAPI] Inventory insertion failed after a successful capacity check.",
                    insertionFailure);
            return false;
        }
    }

    private void rollbackWithdrawal(Player player,
                                    PlayerInventory inventory,
                                    ItemStack[] inventorySnapshot,
                                    int originalHearts,
                                    RuntimeException originalFailure) {
        RuntimeException rollbackFailure = null;

        // Both restore steps are attempted even if the first one fails, so hearts are still reset
        // when the inventory cannot be restored.
        try {
            // Cloned again, so the stacks held in the caller's snapshot are not handed to the
            // inventory.
            inventory.setStorageContents(cloneStorageContents(inventorySnapshot));
        } catch (RuntimeException exception) {
            rollbackFailure = exception;
        }

        try {
            // Uses the online setHearts, which also reruns the ban check.
            setHearts(player, originalHearts);
        } catch (RuntimeException exception) {
            if (rollbackFailure == null) {
                rollbackFailure = exception;
            } else {
                // The first rollback failure is the primary one and later failures are attached to
                // it. The whole chain is then attached to the original insertion failure.
                rollbackFailure.addSuppressed(exception);
            }
        }

        if (rollbackFailure != null) {
            originalFailure.addSuppressed(rollbackFailure);
            // Thrown only when the rollback failed. A clean rollback returns normally and the
            // caller reports false.
            throw originalFailure;
        }
    }

    private void restoreInventory(PlayerInventory inventory, ItemStack[] snapshot, RuntimeException originalFailure) {
        try {
            inventory.setStorageContents(cloneStorageContents(snapshot));
        } catch (RuntimeException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
            throw originalFailure;
        }
    }

    private List<ItemStack> expandToLegalStacks(ItemStack source) {
        Objects.requireNonNull(source, "Source item cannot be null");

        int totalAmount = source.getAmount();
        if (totalAmount <= 0) {
            throw new IllegalArgumentException("Item amount must be greater than 0");
        }

        // The stack size is floored at 1 so every loop pass places at least one item. Example: 130
        // items with a maximum of 64 become stacks of 64, 64 and 2.
        int maximumStackSize = Math.max(1, source.getMaxStackSize());
        List<ItemStack> stacks = new ArrayList<>();

        for (int remaining = totalAmount; remaining > 0;) {
            int stackAmount = Math.min(maximumStackSize, remaining);
            ItemStack stack = source.clone();
            stack.setAmount(stackAmount);
            stacks.add(stack);
            remaining -= stackAmount;
        }

        return stacks;
    }

    private boolean canFitAll(ItemStack[] inventorySnapshot, List<ItemStack> items) {
        // Every item is placed into the state left by the items before it, on one simulated copy,
        // so the caller's snapshot itself stays unchanged.
        ItemStack[] simulated = cloneStorageContents(inventorySnapshot);
        for (ItemStack item : items) {
            if (item == null) {
                throw new IllegalArgumentException("Items cannot contain null entries");
            }
            if (!tryFitInto(simulated, item)) {
                return false;
            }
        }
        return true;
    }

    private ItemStack[] cloneStorageContents(ItemStack[] source) {
        Objects.requireNonNull(source, "Inventory contents cannot be null");

        ItemStack[] copy = new ItemStack[source.length];
        for (int index = 0; index < source.length; index++) {
            copy[index] = source[index] == null ? null : source[index].clone();
        }
        return copy;
    }

    /**
     * Simulates Bukkit-like inventory insertion over a storage snapshot.
     *
     * <p>First pass merges into compatible partial stacks, second pass consumes empty slots.
     * The method mutates only the provided snapshot. A {@code false} result therefore does not
     * require restoring the caller's live inventory.</p>
     */
    private boolean tryFitInto(ItemStack[] contents, ItemStack incoming) {
        Objects.requireNonNull(contents, "Inventory contents cannot be null");
        Objects.requireNonNull(incoming, "Incoming item cannot be null");

        if (!isUsableItem(incoming)) {
            // Air and zero-amount items count as fitting without using any slot.
            return true;
        }

        ItemStack item = incoming.clone();
        int remaining = item.getAmount();

        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack slot = contents[index];
            if (!isUsableItem(slot) || !slot.isSimilar(item)) {
                continue;
            }

            // Example: a similar slot holding 60 with a limit of 64 takes 4 of 10 incoming items,
            // leaving 6 for the empty-slot pass.
            int stackLimit = Math.min(slot.getMaxStackSize(), item.getMaxStackSize());
            int capacity = Math.max(0, stackLimit - slot.getAmount());
            if (capacity <= 0) {
                continue;
            }

            int moved = Math.min(capacity, remaining);
            slot.setAmount(slot.getAmount() + moved);
            remaining -= moved;
        }

        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack slot = contents[index];
            // The second pass fills only empty or air slots, each up to one full stack of the
            // incoming item.
            if (isUsableItem(slot)) {
                continue;
            }

            int moved = Math.min(item.getMaxStackSize(), remaining);
            ItemStack placed = item.clone();
            placed.setAmount(moved);
            contents[index] = placed;
            remaining -= moved;
        }

        // Partial placements stay in the simulated array even when the result is false; callers
        // discard that array.
        return remaining == 0;
    }

    private void insertAll(PlayerInventory inventory, List<ItemStack> items) {
        for (ItemStack item : items) {
            // A clone is passed so addItem cannot alter the prepared stack. Any leftover means the
            // real inventory disagreed with the simulation.
            Map<Integer, ItemStack> leftovers = inventory.addItem(item.clone());
            if (!leftovers.isEmpty()) {
                throw new IllegalStateException("Inventory insertion failed despite successful capacity check");
            }
        }
    }

    private UUID requireUuid(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        if (uuid == null) {
            throw new IllegalArgumentException("Player UUID cannot be null");
        }
        return uuid;
    }

    private void validateHearts(int hearts) {
        // Zero is accepted here; only negative values are rejected.
        if (hearts < 0) {
            throw new IllegalArgumentException("Hearts cannot be negative");
        }
    }

    private void validateAmount(int amount) {
        // Zero and negative values are rejected. The same check guards add and remove, item
        // creation and the receive checks.
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be greater than 0");
        }
    }

    private int validateTier(int tier) {
        if (tier < MIN_TIER || tier > MAX_TIER) {
            throw new IllegalArgumentException("Tier must be between " + MIN_TIER + " and " + MAX_TIER);
        }
        return tier;
    }

    private boolean isValidTier(Integer tier) {
        return tier != null && tier >= MIN_TIER && tier <= MAX_TIER;
    }

    private Material resolveHeartMaterial() {
        Material configured = plugin.getConfigManager().getHeartItemMaterial();
        // A null or air material in the config falls back to nether star.
        return configured == null || configured.isAir() ? Material.NETHER_STAR : configured;
    }

    private boolean isLegacyCompatibleHeartMaterial(Material material) {
        // Nether star is accepted even when another material is configured, so items made under
        // the default material still match.
        return material != null && !material.isAir()
                && (material == resolveHeartMaterial() || material == Material.NETHER_STAR);
    }

    private boolean isUsableItem(ItemStack item) {
        // Null, zero-amount and air stacks all count as empty slots and as non-items.
        return item != null && item.getAmount() > 0 && !item.getType().isAir();
    }

    private String normalize(String input) {
        if (input == null) {
            return "";
        }

        // The input passes through ColorUtils.color and then ColorUtils.strip before trimming. A
        // null result from strip becomes an empty string.
        String colored = ColorUtils.color(input);
        String stripped = ColorUtils.strip(colored);
        return stripped == null ? "" : stripped.trim();
    }

    private IllegalStateException failure(String message, SQLException cause) {
        // Logs at SEVERE and returns the exception for the caller to throw, so each database
        // failure is logged once at the point where it is wrapped.
        plugin.getLogger().log(Level.SEVERE, "[LifestealAPI] " + message, cause);
        return new IllegalStateException(message, cause);
    }

    private String safeName(OfflinePlayer player) {
        String name = player.getName();
        // Falls back to the UUID text and then to a fixed label, so messages never contain a null
        // name.
        if (name != null && !name.isBlank()) {
            return name;
        }

        UUID uuid = player.getUniqueId();
        return uuid == null ? "unknown-player" : uuid.toString();
    }

    private int resolveReviveHearts() {
        return getStartingHearts();
    }

    private int safeAdd(int left, int right) {
        // Summing in long avoids wraparound. Only the upper bound is clamped, and both callers
        // pass an amount already checked to be positive.
        long result = (long) left + right;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private int normalizeStoredHearts(int hearts, UUID uuid) {
        // Zero and positive values pass through unchanged. Negative values are logged with the
        // UUID and reported as 0, but the stored value is not rewritten.
        if (hearts >= 0) {
            return hearts;
        }

        plugin.getLogger().warning("[LifestealAPI] Negative heart value detected for " + uuid + "; exposing it as 0.");
        return 0;
    }
}
