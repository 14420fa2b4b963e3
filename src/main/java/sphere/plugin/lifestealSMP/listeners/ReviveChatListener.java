package sphere.plugin.lifestealSMP.listeners;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.managers.BanManager;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

/**
 * Captures the next chat message from an admin who activated a Revive Beacon.
 *
 * <p>The listener is intentionally defensive because it receives player input from an
 * asynchronous chat event. The active session is claimed first so one message cannot
 * be processed more than once, then all Bukkit/API work runs back on the main thread.
 */
public final class ReviveChatListener implements Listener {

    private static final String CANCEL_INPUT = "cancel";

    private final BanManager banManager;
    private final LifestealSMP plugin;
    private final Map<UUID, BeaconReviveListener.ReviveSession> activeRevives;

    /**
     * Creates the listener with the required integration services.
     *
     * @param banManager    service that tracks eliminated players
     * @param plugin        owning plugin instance
     * @param activeRevives shared map of admins currently waiting for a player name
     * @throws NullPointerException if any dependency is {@code null}
     */
    public ReviveChatListener(final BanManager banManager,
                              final LifestealSMP plugin,
                              final Map<UUID, BeaconReviveListener.ReviveSession> activeRevives) {
        this.banManager = Objects.requireNonNull(banManager, "BanManager cannot be null");
        this.plugin = Objects.requireNonNull(plugin, "Plugin cannot be null");
        this.activeRevives = Objects.requireNonNull(activeRevives, "Active revives map cannot be null");
    }

    /**
     * Converts an admin chat message into a revive request after validating the active session.
     *
     * @param event chat event that may represent a revive target name
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(final AsyncPlayerChatEvent event) {
        final Player sender = event.getPlayer();
        final UUID senderId = sender.getUniqueId();
        if (!activeRevives.containsKey(senderId)) {
            return;
        }

        // Keep the submitted target name out of global chat even if a later statement throws.
        event.setCancelled(true);
        final String submittedMessage = event.getMessage();

        Bukkit.getScheduler().runTask(plugin, () -> claimAndProcess(senderId, submittedMessage));
    }

    /**
     * Claims the session on the main thread and forwards the message for processing.
     *
     * @param reviverId        admin UUID that initiated the ritual
     * @param submittedMessage raw chat message submitted by the admin
     */
    private void claimAndProcess(final UUID reviverId, final String submittedMessage) {
        final BeaconReviveListener.ReviveSession session = activeRevives.remove(reviverId);
        if (session == null) {
            return;
        }
        session.cancelTimeout();

        final Player reviver = Bukkit.getPlayer(reviverId);
        if (reviver == null || !reviver.isOnline()) {
            return;
        }

        if (!reviver.hasPermission("lifesteal.revive")) {
            MessageUtils.failure(reviver, plugin, plugin.getLangManager().getOrDefault(
                "admin.revive-no-permission",
                "&4\u2716 &cYou are no longer permitted to awaken the fallen."));
            return;
        }

        final String targetName = normalizeInput(submittedMessage);
        if (targetName.isEmpty()) {
            MessageUtils.failure(reviver, plugin, plugin.getLangManager().getOrDefault(
                "admin.player-not-found", "&4\u2716 &cNo soul answered that name."));
            return;
        }

        if (targetName.toLowerCase(Locale.ROOT).equals(CANCEL_INPUT)) {
            MessageUtils.info(reviver, plugin, plugin.getLangManager().getOrDefault(
                "admin.revive-cancelled",
                "&6\u2726 &fThe revive ritual has been cancelled."));
            return;
        }

        processRevive(reviver, targetName);
    }

    /**
     * Resolves and revives the requested player, reserving and refunding a beacon as needed.
     *
     * @param reviver    admin performing the ritual
     * @param targetName name entered by the admin
     */
    private void processRevive(final Player reviver, final String targetName) {
        final OfflinePlayer target = findTarget(targetName);
        if (!isValidTarget(target)) {
            MessageUtils.failure(reviver, plugin, plugin.getLangManager().getOrDefault(
                "admin.player-not-found", "&4\u2716 &cNo soul answered that name."));
            return;
        }

        final UUID targetId = target.getUniqueId();
        final String resolvedTargetName = target.getName();
        if (targetId.equals(reviver.getUniqueId())) {
            MessageUtils.failure(reviver, plugin, plugin.getLangManager().getOrDefault(
                "admin.revive-self", "&4\u2716 &cYou cannot revive yourself."));
            return;
        }

        if (!banManager.isPlayerBanned(targetId)) {
            MessageUtils.failure(reviver, plugin, plugin.getLangManager().getOrDefault(
                "admin.revive-not-banned",
                "&6\u2726 &fThat player is not trapped in the void right now."));
            return;
        }

        final ItemStack reservedBeacon = reserveOneBeacon(reviver);
        if (reservedBeacon == null) {
            MessageUtils.failure(reviver, plugin, plugin.getLangManager().getOrDefault(
                "admin.revive-no-beacon",
                "&4\u2716 &cYour Revive Beacon is no longer in your hand."));
            return;
        }

        try {
            plugin.getAPI().revivePlayer(target);
        } catch (final RuntimeException exception) {
            restoreBeacon(reviver, reservedBeacon);
            MessageUtils.failure(reviver, plugin, plugin.getLangManager().getOrDefault(
                "admin.revive-failed",
                "&4\u2716 &cThe revive ritual failed before the soul could return. "
                    + "&7Your beacon was restored."));
            plugin.getLogger().log(Level.SEVERE,
                "[ReviveChatListener] Failed to revive " + resolvedTargetName
                    + " for " + reviver.getName(), exception);
            return;
        }

        sendSuccessfulReviveFeedback(reviver, target, resolvedTargetName);
    }

    /**
     * Finds an exact online player or falls back to an offline lookup by name.
     *
     * @param targetName Minecraft username
     * @return resolved player record
     */
    private OfflinePlayer findTarget(final String targetName) {
        final Player exactOnlineTarget = Bukkit.getPlayerExact(targetName);
        if (exactOnlineTarget != null) {
            return exactOnlineTarget;
        }
        return Bukkit.getOfflinePlayer(targetName);
    }

    /**
     * Checks whether an offline lookup resolved to a real account.
     *
     * @param target lookup result, possibly invalid
     * @return {@code true} only when the target is online or has played before
     */
    private boolean isValidTarget(final OfflinePlayer target) {
        if (target == null || target.getUniqueId() == null || target.getName() == null) {
            return false;
        }
        return target.isOnline() || target.hasPlayedBefore();
    }

    /**
     * Removes exactly one beacon from the reviver's main hand and returns that reserved unit.
     *
     * @param reviver admin performing the ritual
     * @return single beacon reserved for the API call, or {@code null} if it is unavailable
     */
    private ItemStack reserveOneBeacon(final Player reviver) {
        final ItemStack mainHand = reviver.getInventory().getItemInMainHand();
        if (!plugin.getAPI().isReviveBeacon(mainHand)) {
            return null;
        }

        final ItemStack reservedUnit = mainHand.clone();
        reservedUnit.setAmount(1);

        if (mainHand.getAmount() <= 1) {
            reviver.getInventory().setItemInMainHand(null);
        } else {
            mainHand.setAmount(mainHand.getAmount() - 1);
            reviver.getInventory().setItemInMainHand(mainHand);
        }
        return reservedUnit;
    }

    /**
     * Returns one beacon to the reviver, dropping leftovers naturally if the inventory is full.
     *
     * @param reviver        admin whose ritual failed
     * @param reservedBeacon beacon removed before the API call
     */
    private void restoreBeacon(final Player reviver, final ItemStack reservedBeacon) {
        if (reservedBeacon == null || reservedBeacon.getAmount() <= 0) {
            return;
        }

        final Map<Integer, ItemStack> leftovers =
            reviver.getInventory().addItem(reservedBeacon.clone());
        if (leftovers.isEmpty()) {
            return;
        }

        for (final ItemStack leftover : leftovers.values()) {
            reviver.getWorld().dropItemNaturally(reviver.getLocation(), leftover);
        }
    }

    /**
     * Sends cosmetic success feedback after the revive has succeeded.
     *
     * @param reviver       admin who performed the ritual
     * @param target        successfully revived player record
     * @param targetName    name resolved before the revive, used in messages
     */
    private void sendSuccessfulReviveFeedback(final Player reviver,
                                              final OfflinePlayer target,
                                              final String targetName) {
        try {
            final String successMessage = plugin.getLangManager().getOrDefault(
                "admin.revive-success",
                "&b\u2726 &fThe beacon blazes bright \u2014 &a{player} &fhas been revived!")
                .replace("{player}", targetName);
            MessageUtils.sendWithPrefix(reviver, plugin, successMessage);
        } catch (final RuntimeException exception) {
            logCosmeticFailure("send revive success message to " + reviver.getName(), exception);
        }

        try {
            MessageUtils.playPower(reviver);
        } catch (final RuntimeException exception) {
            logCosmeticFailure("play revive sound for " + reviver.getName(), exception);
        }

        final Player onlineTarget = target.getPlayer();
        if (onlineTarget == null || !onlineTarget.isOnline()) {
            return;
        }

        try {
            MessageUtils.sendWithPrefix(onlineTarget, plugin, plugin.getLangManager()
                .getOrDefault("admin.revive-target-success",
                    "&a\u2726 &fA Revive Beacon has restored your fate. &7Fight well."));
        } catch (final RuntimeException exception) {
            logCosmeticFailure("send revival message to " + onlineTarget.getName(), exception);
        }

        try {
            MessageUtils.playSuccess(onlineTarget);
        } catch (final RuntimeException exception) {
            logCosmeticFailure("play revival sound for " + onlineTarget.getName(), exception);
        }
    }

    /**
     * Logs a non-fatal cosmetic feedback failure after the revive has succeeded.
     *
     * @param operation  human-readable action that failed
     * @param exception  failure raised by Bukkit or message formatting
     */
    private void logCosmeticFailure(final String operation,
                                    final RuntimeException exception) {
        plugin.getLogger().log(Level.WARNING,
            "[ReviveChatListener] Failed to " + operation, exception);
    }

    /**
     * Normalizes chat input without changing the characters in a valid player name.
     *
     * @param input raw chat message, possibly {@code null}
     * @return trimmed name candidate
     */
    private String normalizeInput(final String input) {
        return input == null ? "" : input.trim();
    }
}
