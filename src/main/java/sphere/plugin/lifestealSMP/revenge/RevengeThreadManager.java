/*
 * Keeps at most one revenge thread per killed player, keyed by that victim's UUID and pointing at
 * the killer, and drives every consequence of it. handleDeath first resolves older threads through
 * handleKillByPlayer (completing or breaking them) and then calls createThread. While a thread is
 * live, two repeating tasks read the shared maps: tickEffects draws the particle line and applies
 * tracking and reveal each visual tick, and tickCleanup expires threads once per cleanup interval.
 * getActiveThread also drops expired threads whenever it is read. Every removal path clears the
 * reveal flag and either restores or forgets the victim's saved compass target. Mutating entry
 * points require the Bukkit primary thread, and tasks exist only between start or reload and
 * shutdown.
 */
package sphere.plugin.lifestealSMP.revenge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

/**
 * Central runtime manager for Lifesteal SMP's Revenge Thread feature.
 *
 * <p>This class owns the complete lifecycle of a revenge-thread "bounty": thread
 * creation after a player kill, target lookup, PvP damage scaling, optional
 * trap-damage mitigation, live visual rendering, periodic cleanup, kill/logout
 * resolution, and compass restoration.</p>
 *
 * <h2>Concurrency contract</h2>
 *
 * <p>All thread mutations and Bukkit world/player mutations are intended to run
 * on the server primary thread. Reads use concurrent maps. Public mutating entry
 * points assert this contract because they touch compasses, Bukkit tasks, and
 * player effects directly.</p>
 */
public final class RevengeThreadManager {

    /**
     * Cleanup period in server ticks, about once a second at the nominal 20 ticks per second, so
     * threads expire on time even when the visual interval is long.
     */
    private static final long CLEANUP_INTERVAL_TICKS = 20L;
    /**
     * Squared in renderThread, so players whose eyes are closer than this draw no line at all.
     */
    private static final double MIN_RENDER_DISTANCE = 0.1D;
    /**
     * Cap on particles per line per tick, applied after the minPoints floor so it wins even when
     * minPoints is larger.
     */
    private static final int MAX_RENDER_POINTS = 512;

    private final LifestealSMP plugin;
    /**
     * Keyed by victim, so a new thread for the same victim replaces the old one instead of adding
     * a second.
     */
    private final Map<UUID, RevengeThread> threadsByVictim = new ConcurrentHashMap<>();
    /**
     * Compass targets from before the victim's first live thread; computeIfAbsent keeps them
     * across replacements, and restoreCompass consumes them.
     */
    private final Map<UUID, Location> originalCompassTargets = new ConcurrentHashMap<>();
    /**
     * Last non-blank names seen, used to fill %target% when the killer is offline, as in expiry
     * messages.
     */
    private final Map<UUID, String> knownPlayerNames = new ConcurrentHashMap<>();
    /**
     * Victims whose target is currently glowing for them; the reveal sound plays only when a
     * victim is added to this set.
     */
    private final Set<UUID> currentlyRevealedVictims = ConcurrentHashMap.newKeySet();

    /**
     * volatile so that reads from other threads see the configuration swapped in by reload.
     */
    private volatile RevengeThreadConfig config;
    /**
     * Null whenever the tasks are stopped; restartTasks and stopTasks are the only writers.
     */
    private BukkitTask visualTask;
    private BukkitTask cleanupTask;

    /**
     * Nothing is scheduled here; start must be called before any thread is rendered or cleaned up
     * by timer.
     */
    public RevengeThreadManager(LifestealSMP plugin, RevengeThreadConfig config) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        this.config = Objects.requireNonNull(config, "Revenge Thread configuration cannot be null");
    }

    /**
     * Starts the visual renderer and expiry cleanup task if the feature is enabled.
     */
    public void start() {
        requirePrimaryThread();
        // restartTasks cancels existing tasks and returns before scheduling when the feature is
        // disabled, so start on a disabled config leaves no tasks running.
        restartTasks();
    }

    /**
     * Applies new configuration and rebuilds background tasks.
     *
     * <p>If the feature is disabled, all runtime revenge state is dropped.</p>
     */
    public void reload(RevengeThreadConfig newConfig) {
        requirePrimaryThread();
        // Assigned before shutdown or restartTasks so the rebuilt tasks read the new intervals and
        // toggles.
        this.config = Objects.requireNonNull(newConfig, "New configuration cannot be null");

        if (!newConfig.enabled()) {
            // Disabling goes through shutdown, so online victims get their pre-thread compass
            // targets back.
            shutdown();
            return;
        }

        restartTasks();
    }

    /**
     * Stops tasks, restores online victims' compasses and removes all runtime revenge state.
     */
    public void shutdown() {
        requirePrimaryThread();
        stopTasks();

        // Iterates a snapshot because removeThread deletes from the map being walked.
        for (UUID victimId : List.copyOf(threadsByVictim.keySet())) {
            removeThread(victimId, true);
        }

        // Drops anything left after the loop, including saved compass targets whose thread was
        // already gone.
        threadsByVictim.clear();
        currentlyRevealedVictims.clear();
        originalCompassTargets.clear();
    }

    /**
     * Returns whether the feature is currently enabled in the active configuration.
     */
    public boolean isEnabled() {
        return config.enabled();
    }

    /**
     * Returns the active configuration.
     */
    public RevengeThreadConfig getConfig() {
        return config;
    }

    // ------------------------------------------------------------------
    // Thread creation and lookup
    // ------------------------------------------------------------------

    /**
     * Creates a revenge thread between a killed victim and their killer.
     *
     * <p>The manager also performs break and completion handling so one death
     * event can resolve the old thread and start a new one.</p>
     */
    public void handleDeath(Player victim, Player killer) {
        requirePrimaryThread();
        Objects.requireNonNull(victim, "Victim cannot be null");
        Objects.requireNonNull(killer, "Killer cannot be null");

        // Names are recorded even when the feature is off or the kill was self-inflicted, so later
        // name lookups still work.
        rememberPlayer(victim);
        rememberPlayer(killer);

        if (!isEnabled() || samePlayer(victim, killer)) {
            return;
        }

        // Order matters: resolving first lets the victim's old thread be judged against this
        // killer and broken if it aimed elsewhere. If createThread ran first, the new thread would
        // already target this killer, and the old thread would vanish with no break feedback.
        handleKillByPlayer(killer, victim);
        createThread(victim, killer);
    }

    /**
     * Creates a new thread for the supplied victim/killer pair.
     *
     * <p>Any previous thread for the victim is replaced. The victim's original
     * compass target is remembered if it is not already stored.</p>
     */
    public void createThread(Player victim, Player killer) {
        requirePrimaryThread();
        Objects.requireNonNull(victim, "Victim cannot be null");
        Objects.requireNonNull(killer, "Killer cannot be null");

        if (!isEnabled() || samePlayer(victim, killer)) {
            return;
        }

        rememberPlayer(victim);
        rememberPlayer(killer);

        UUID victimId = victim.getUniqueId();
        UUID killerId = killer.getUniqueId();
        // Expiry is creation time plus configured duration. safeAdd turns an overflow into
        // Long.MAX_VALUE instead of a wrapped negative time.
        long createdAt = System.currentTimeMillis();
        long expiresAt = safeAdd(createdAt, config.durationMillis());
        RevengeThread replacement = new RevengeThread(victimId, killerId, createdAt, expiresAt);

        // Keeps the target from before any thread, so a victim killed twice gets that target back
        // rather than the killer's location written by tracking. The location is cloned before it
        // is stored. If the compass target is null, nothing is stored.
        originalCompassTargets.computeIfAbsent(victimId, ignored -> cloneLocation(victim.getCompassTarget()));
        // A fresh thread starts unrevealed, so the reveal sound plays again when the victim first
        // comes within range.
        currentlyRevealedVictims.remove(victimId);
        threadsByVictim.put(victimId, replacement);
        sendThreadCreatedFeedback(victim, killer);
    }

    /**
     * Removes the supplied player's own revenge thread and restores their compass.
     *
     * <p>Off the primary thread, the removal is scheduled onto it.</p>
     */
    public void clearThread(Player player) {
        if (player == null) {
            return;
        }

        // On the primary thread the removal and compass restore run immediately; any other thread
        // hands the same work to the scheduler.
        if (Bukkit.isPrimaryThread()) {
            removeThread(player.getUniqueId(), true);
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> removeThread(player.getUniqueId(), true));
    }

    /**
     * Returns true when the supplied player is the active victim of a revenge thread.
     */
    public boolean hasActiveThread(Player player) {
        return getActiveThread(player) != null;
    }

    /**
     * Returns the active revenge thread for a victim, cleaning it up if expired.
     */
    public RevengeThread getActiveThread(Player player) {
        Objects.requireNonNull(player, "Player cannot be null");
        return getActiveThread(player.getUniqueId());
    }

    /**
     * Returns the active revenge thread for a victim UUID, cleaning it up if expired.
     */
    public RevengeThread getActiveThread(UUID victimId) {
        // A disabled feature reports no threads even though entries may still sit in the map.
        if (!isEnabled() || victimId == null) {
            return null;
        }

        RevengeThread thread = threadsByVictim.get(victimId);
        if (thread == null) {
            return null;
        }

        // Expiry is checked lazily on every read, not only by the cleanup task.
        if (!thread.isExpired(System.currentTimeMillis())) {
            return thread;
        }

        // The two-argument remove succeeds only if the entry is still this exact thread, so a
        // replacement stored in the meantime survives. Only the caller that wins the removal
        // restores the compass. No expiry message is sent on this path.
        if (threadsByVictim.remove(victimId, thread)) {
            currentlyRevealedVictims.remove(victimId);
            // The compass change is a player mutation, so a caller on another thread schedules it
            // onto the primary thread.
            if (Bukkit.isPrimaryThread()) {
                restoreCompass(victimId);
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> restoreCompass(victimId));
            }
        }

        return null;
    }

    /**
     * Returns the online revenge target for the supplied victim, or null if offline/absent.
     */
    public Player getRevengeTarget(Player victim) {
        RevengeThread thread = getActiveThread(victim);
        // Null either when there is no thread or when the killer is offline, even though the
        // thread stays active.
        return thread == null ? null : Bukkit.getPlayer(thread.killerId());
    }

    /**
     * Returns the UUID of the active revenge target for the supplied victim.
     */
    public UUID getRevengeTargetId(Player victim) {
        RevengeThread thread = getActiveThread(victim);
        return thread == null ? null : thread.killerId();
    }

    /**
     * Returns the most recent known name of the active revenge target.
     */
    public String getRevengeTargetName(Player victim) {
        RevengeThread thread = getActiveThread(victim);
        if (thread == null) {
            return "";
        }

        // An online killer's current name is preferred and re-remembered; otherwise the last
        // stored name is used, or "" if none was ever seen.
        Player onlineTarget = Bukkit.getPlayer(thread.killerId());
        if (onlineTarget != null) {
            rememberPlayer(onlineTarget);
            return safeName(onlineTarget);
        }

        return Objects.requireNonNullElse(knownPlayerNames.get(thread.killerId()), "");
    }

    /**
     * Returns true only when {@code target} is the active revenge target for {@code avenger}.
     */
    public boolean isRevengePair(Player avenger, Player target) {
        if (avenger == null || target == null) {
            return false;
        }

        RevengeThread thread = getActiveThread(avenger);
        // Direction matters: the pair holds only when the avenger's own thread targets the other
        // player, never in reverse.
        return thread != null && thread.targets(target.getUniqueId());
    }

    // ------------------------------------------------------------------
    // Damage scaling
    // ------------------------------------------------------------------

    /**
     * Applies the revenge PvP damage multiplier when the pair has an active thread.
     *
     * <p>Non-finite or non-positive damage is normalized to zero.</p>
     */
    public double applyRevengeDamageBonus(
            Player attacker,
            Player defender,
            double baseDamage
    ) {
        // Sanitizing first means disabled and non-pair calls are normalized too: NaN or -3 becomes
        // 0, while 4 with a multiplier of 1.5 returns 6.
        double safeDamage = sanitizeDamage(baseDamage);
        if (!isEnabled() || !isRevengePair(attacker, defender)) {
            return safeDamage;
        }

        // Sanitized again, so a negative multiplier yields 0 instead of negative damage.
        return sanitizeDamage(safeDamage * config.damageMultiplier());
    }

    /**
     * Returns true when a trap-like damage source should be reduced between the aggressor pair.
     */
    public boolean shouldResistTrapDamage(Player victim, Player aggressor) {
        // The damaged player is passed as the avenger, so only damage from the player that player
        // is hunting is reduced, not damage going the other way.
        return isEnabled()
                && config.trapResistance().enabled()
                && victim != null
                && aggressor != null
                && isRevengePair(victim, aggressor);
    }

    /**
     * Returns true when a generic no-attacker trap damage event should be reduced.
     *
     * <p>Requires block damage resistance to be enabled and an active thread on
     * the damaged player.</p>
     */
    public boolean shouldResistGenericTrapDamage(Player victim) {
        // With no aggressor to match, any active thread on the damaged player qualifies, but only
        // when block damage resistance is also on.
        return isEnabled()
                && victim != null
                && config.trapResistance().enabled()
                && config.trapResistance().blockDamageEnabled()
                && hasActiveThread(victim);
    }

    /**
     * Applies the configured trap damage mitigation multiplier.
     */
    public double applyTrapResistance(double damage) {
        double safeDamage = sanitizeDamage(damage);
        if (!isEnabled() || !config.trapResistance().enabled()) {
            return safeDamage;
        }

        // For example, a multiplier of 0.5 turns 8 damage into 4. Non-finite or non-positive input
        // still comes back as 0.
        return sanitizeDamage(safeDamage * config.trapResistance().multiplier());
    }

    // ------------------------------------------------------------------
    // Kill and logout reactions
    // ------------------------------------------------------------------

    /**
     * Applies kill consequences from a player-caused death.
     *
     * <p>If the killer was chasing this victim, the thread succeeds. If the
     * victim had a thread aimed at someone else, that thread breaks.</p>
     */
    public void handleKillByPlayer(Player killer, Player victim) {
        requirePrimaryThread();
        Objects.requireNonNull(killer, "Killer cannot be null");
        Objects.requireNonNull(victim, "Victim cannot be null");

        if (!isEnabled() || samePlayer(killer, victim)) {
            return;
        }

        rememberPlayer(killer);
        rememberPlayer(victim);

        // The killer's own thread completes when it was aimed at this victim, so revenge
        // succeeded.
        RevengeThread killerThread = getActiveThread(killer);
        if (killerThread != null && killerThread.targets(victim.getUniqueId())) {
            completeRevenge(killer, victim, killerThread);
        }

        // Looked up separately because the victim's thread is keyed by the victim's id and is
        // unaffected by completing the killer's thread.
        RevengeThread victimThread = getActiveThread(victim);
        // A thread already aimed at this killer is left in place here; handleDeath replaces it
        // right after through createThread.
        if (victimThread != null && !victimThread.targets(killer.getUniqueId())) {
            breakThread(
                    victim,
                    config.messages().breakOtherKillMessage(),
                    replacements(victim, killer, killer.getName())
            );
        }
    }

    /**
     * Handles logout consequences for a player who left the server.
     *
     * <p>A quitting victim's own thread breaks. A quitting hunted player also
     * breaks every other thread aimed at them; threads of offline victims are
     * removed silently.</p>
     */
    public void onQuit(Player player) {
        requirePrimaryThread();
        // When breaking on logout is off, threads remain and end only by expiry, completion or a
        // break from another kill.
        if (player == null || !isEnabled() || !config.breakOnLogout()) {
            return;
        }

        rememberPlayer(player);
        UUID quittingId = player.getUniqueId();

        // getActiveThread drops an already expired thread silently, so only live threads get the
        // logout message.
        if (getActiveThread(quittingId) != null) {
            breakThread(
                    player,
                    config.messages().breakLogoutMessage(),
                    replacements(player, null, safeName(player))
            );
        }

        // Matches are collected first because breakThread and removeThread delete entries from the
        // map being scanned.
        List<UUID> affectedVictims = new ArrayList<>();
        for (Map.Entry<UUID, RevengeThread> entry : threadsByVictim.entrySet()) {
            if (entry.getValue().targets(quittingId)) {
                affectedVictims.add(entry.getKey());
            }
        }

        for (UUID victimId : affectedVictims) {
            // Re-checked because the entry may have been removed or replaced since the scan.
            RevengeThread thread = threadsByVictim.get(victimId);
            if (thread == null || !thread.targets(quittingId)) {
                continue;
            }

            Player victim = Bukkit.getPlayer(victimId);
            // Offline victims get no feedback; removeThread with false only forgets their saved
            // compass target.
            if (victim != null && victim.isOnline()) {
                breakThread(
                        victim,
                        config.messages().breakLogoutMessage(),
                        replacements(victim, player, safeName(player))
                );
            } else {
                // The player is not online, so the saved compass target is dropped rather than
                // applied.
                removeThread(victimId, false);
            }
        }
    }

    // ------------------------------------------------------------------
    // Internal state transitions
    // ------------------------------------------------------------------

    private void completeRevenge(
            Player avenger,
            Player target,
            RevengeThread expectedThread
    ) {
        UUID avengerId = avenger.getUniqueId();
        // Conditional removal: if the thread was already removed or replaced, no success feedback
        // is sent.
        if (!threadsByVictim.remove(avengerId, expectedThread)) {
            return;
        }

        currentlyRevealedVictims.remove(avengerId);
        // The compass is restored before messages so the avenger's compass stops pointing at the
        // dead target.
        restoreCompass(avengerId);

        String targetName = safeName(target);
        Map<String, String> replacements = replacements(avenger, target, targetName);
        RevengeThreadConfig.MessageSettings messages = config.messages();

        // All three placeholders are filled, with %target% holding the slain target's name.
        safelySendMessage(avenger, replace(messages.completedMessage(), replacements));
        safelySendTitle(
                avenger,
                replace(messages.completedTitle(), replacements),
                replace(messages.completedSubtitle(), replacements)
        );
        playConfiguredSound(
                avenger,
                config.sounds().completedSound(),
                config.sounds().completedVolume(),
                config.sounds().completedPitch()
        );
    }

    private void breakThread(
            Player victim,
            String breakMessage,
            Map<String, String> replacements
    ) {
        UUID victimId = victim.getUniqueId();
        // Unlike completeRevenge, any current thread is removed, whatever it targets; with no
        // thread there is no feedback.
        RevengeThread removed = threadsByVictim.remove(victimId);
        if (removed == null) {
            return;
        }

        currentlyRevealedVictims.remove(victimId);
        restoreCompass(victimId);

        // A blank break message is skipped, and the lost title is sent only when non-blank; the
        // broken sound is still played.
        if (breakMessage != null && !breakMessage.isBlank()) {
            safelySendMessage(victim, replace(breakMessage, replacements));
        }
        String lostTitle = config.messages().lostTitle();
        if (lostTitle != null && !lostTitle.isBlank()) {
            safelySendTitle(victim, replace(lostTitle, replacements), "");
        }

        playConfiguredSound(
                victim,
                config.sounds().brokenSound(),
                config.sounds().brokenVolume(),
                config.sounds().brokenPitch()
        );
    }

    /**
     * Tells the victim about the new thread through created and hint messages, a title and a
     * sound; %target% holds the killer's name.
     */
    private void sendThreadCreatedFeedback(Player victim, Player killer) {
        RevengeThreadConfig.MessageSettings messages = config.messages();
        Map<String, String> replacements = replacements(victim, killer, safeName(killer));

        safelySendMessage(victim, replace(messages.createdMessage(), replacements));
        safelySendMessage(victim, replace(messages.hintMessage(), replacements));
        safelySendTitle(
                victim,
                replace(messages.createdTitle(), replacements),
                replace(messages.createdSubtitle(), replacements)
        );
        playConfiguredSound(
                victim,
                config.sounds().createdSound(),
                config.sounds().createdVolume(),
                config.sounds().createdPitch()
        );
    }

    // ------------------------------------------------------------------
    // Tasks, rendering, tracking, and revealing
    // ------------------------------------------------------------------

    private void restartTasks() {
        stopTasks();
        if (!isEnabled()) {
            return;
        }

        // Raised to at least one tick, so a configured 0 or negative interval becomes 1.
        long visualInterval = Math.max(1L, config.visuals().tickInterval());
        this.visualTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::tickEffects,
                visualInterval,
                visualInterval
        );

        // Scheduled independently of the visual interval so expiry does not depend on how often
        // effects render.
        this.cleanupTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::tickCleanup,
                CLEANUP_INTERVAL_TICKS,
                CLEANUP_INTERVAL_TICKS
        );
    }

    private void stopTasks() {
        if (visualTask != null) {
            visualTask.cancel();
            visualTask = null;
        }
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    private void tickEffects() {
        if (!isEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();

        // ConcurrentHashMap iteration tolerates expireThread removing the current entry during the
        // loop.
        for (Map.Entry<UUID, RevengeThread> entry : threadsByVictim.entrySet()) {
            UUID victimId = entry.getKey();
            RevengeThread thread = entry.getValue();

            if (thread.isExpired(now)) {
                expireThread(victimId, thread);
                continue;
            }

            Player victim = Bukkit.getPlayer(victimId);
            // An offline victim keeps the thread, and the reveal flag is left unchanged.
            if (victim == null || !victim.isOnline()) {
                continue;
            }

            Player target = Bukkit.getPlayer(thread.killerId());
            if (target == null || !target.isOnline() || !sameWorld(victim, target)) {
                // With the target absent or in another world, the reveal flag is cleared so the
                // sound plays again when the target is next revealed.
                currentlyRevealedVictims.remove(victimId);
                continue;
            }

            if (config.visuals().enabled()) {
                renderThread(victim, target);
            }
            if (config.tracking().enabled()) {
                applyTracking(victim, target);
            }
            if (config.reveal().enabled()) {
                applyReveal(victim, target);
            } else {
                // With reveal turned off the flag is cleared, so turning it back on replays the
                // sound on first entry.
                currentlyRevealedVictims.remove(victimId);
            }
        }
    }

    /**
     * Sweeps expired threads at a fixed interval; tickEffects expires them only at its own
     * interval, and getActiveThread only on reads.
     */
    private void tickCleanup() {
        if (!isEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, RevengeThread> entry : threadsByVictim.entrySet()) {
            RevengeThread thread = entry.getValue();
            if (thread.isExpired(now)) {
                expireThread(entry.getKey(), thread);
            }
        }
    }

    private void expireThread(UUID victimId, RevengeThread expectedThread) {
        // Same exact-entry guard as getActiveThread, but this path also tells an online victim
        // that the thread ran out.
        if (!threadsByVictim.remove(victimId, expectedThread)) {
            return;
        }

        currentlyRevealedVictims.remove(victimId);
        restoreCompass(victimId);

        Player victim = Bukkit.getPlayer(victimId);
        if (victim == null || !victim.isOnline()) {
            return;
        }

        UUID killerId = expectedThread.killerId();
        // The killer may be offline, so %killer% may be empty while %target% comes from the
        // remembered name, or "" if none.
        Map<String, String> replacements = replacements(victim, Bukkit.getPlayer(killerId), knownPlayerNames.get(killerId));
        safelySendMessage(victim, replace(config.messages().breakExpiredMessage(), replacements));
        String lostTitle = config.messages().lostTitle();
        if (lostTitle != null && !lostTitle.isBlank()) {
            safelySendTitle(victim, replace(lostTitle, replacements), "");
        }
        playConfiguredSound(
                victim,
                config.sounds().brokenSound(),
                config.sounds().brokenVolume(),
                config.sounds().brokenPitch()
        );
    }

    private void renderThread(Player victim, Player target) {
        if (!sameWorld(victim, target)) {
            return;
        }

        Location start = victim.getEyeLocation();
        Location end = target.getEyeLocation();

        if (start.getWorld() == null || end.getWorld() == null) {
            return;
        }

        // Compares squared values to avoid a square root in the range check; a render distance of
        // 30 allows up to 900.
        double distanceSquared = start.distanceSquared(end);
        double renderDistance = config.visuals().renderDistance();
        if (distanceSquared <= MIN_RENDER_DISTANCE * MIN_RENDER_DISTANCE
                || distanceSquared > renderDistance * renderDistance) {
            return;
        }

        double distance = Math.sqrt(distanceSquared);
        RevengeThreadConfig.VisualSettings visuals = config.visuals();

        // Two points per block, rounded up, then clamped between minPoints and the cap. For
        // example 12.3 blocks gives ceil(24.6) = 25, which stays 25 with minPoints 10, and 300
        // blocks gives 600, cut to 512.
        int pointCount = (int) Math.ceil(distance * 2.0D);
        pointCount = Math.min(MAX_RENDER_POINTS, Math.max(visuals.minPoints(), pointCount));

        World world = start.getWorld();
        Particle.DustOptions dust = new Particle.DustOptions(visuals.color(), 1.25F);
        // The phase grows with time so the wave appears to travel; dividing nanoTime this way
        // advances it one radian every 0.18 seconds.
        double animationTime = System.nanoTime() / 180000000.0D;

        // Inclusive bound, so pointCount + 1 particles are drawn with both eye positions as
        // endpoints.
        for (int i = 0; i <= pointCount; i++) {
            double progress = i / (double) pointCount;
            // The sine offset is added only to Y, so the line bends vertically while X and Z stay
            // on the straight path.
            double wave = Math.sin((progress * visuals.waveFrequency()) + animationTime)
                    * visuals.waveAmplitude();

            Location point = new Location(
                    world,
                    lerp(start.getX(), end.getX(), progress),
                    lerp(start.getY(), end.getY(), progress) + wave,
                    lerp(start.getZ(), end.getZ(), progress)
            );

            // Spawned through the victim, so the victim sees the line and other players do not.
            victim.spawnParticle(Particle.DUST, point, 1, 0.0D, 0.0D, 0.0D, 0.0D, dust);
        }
    }

    private void applyTracking(Player victim, Player target) {
        if (!sameWorld(victim, target)) {
            return;
        }

        Location victimLocation = victim.getLocation();
        Location targetLocation = target.getLocation();
        double radius = config.tracking().radius();
        // Outside the tracking radius there is no action bar, and the compass keeps whatever
        // target it last had.
        if (victimLocation.distanceSquared(targetLocation) > radius * radius) {
            return;
        }

        if (config.tracking().actionBar()) {
            Map<String, String> replacements = replacements(victim, target, safeName(target));
            // Map.of results are immutable, so the map is copied before %direction% is added.
            replacements = new HashMap<>(replacements);
            replacements.put("%direction%", directionString(victim, target));
            sendActionBar(victim, replace(config.messages().actionBarDirectionMessage(), replacements));
        }

        if (config.tracking().compass()) {
            // Overwritten on every visual tick in range; the pre-thread target saved at creation
            // is what restoreCompass returns to.
            victim.setCompassTarget(targetLocation);
        }
    }

    private void applyReveal(Player victim, Player target) {
        if (!sameWorld(victim, target)) {
            currentlyRevealedVictims.remove(victim.getUniqueId());
            return;
        }

        double revealDistance = config.reveal().distance();
        // Squared comparison, as in renderThread, against the configured reveal distance.
        boolean withinRevealRadius = victim.getLocation().distanceSquared(target.getLocation())
                <= revealDistance * revealDistance;
        UUID victimId = victim.getUniqueId();

        if (!withinRevealRadius) {
            currentlyRevealedVictims.remove(victimId);
            return;
        }

        // Glowing at amplifier 0, with the three boolean flags set to false. It is re-applied on
        // every visual tick in range, so the glow persists as long as durationTicks outlasts the
        // visual interval.
        PotionEffect effect = new PotionEffect(
                PotionEffectType.GLOWING,
                config.reveal().durationTicks(),
                0,
                false,
                false,
                false
        );
        target.addPotionEffect(effect, true);

        // Set.add is true only when the victim was not already flagged, so the reveal sound plays
        // once per entry into range, not every tick.
        if (currentlyRevealedVictims.add(victimId)) {
            playConfiguredSound(
                    victim,
                    config.sounds().revealSound(),
                    config.sounds().revealVolume(),
                    config.sounds().revealPitch()
            );
        }
    }

    private String directionString(Player from, Player to) {
        Location fromLocation = from.getLocation();
        Location toLocation = to.getLocation();

        // Minecraft axes apply: negative Z is north and positive X is east.
        double dx = toLocation.getX() - fromLocation.getX();
        double dz = toLocation.getZ() - fromLocation.getZ();
        RevengeThreadConfig.MessageSettings messages = config.messages();

        // Within 2 blocks on both axes counts as nearby. Otherwise each axis counts past 1.5
        // blocks: dx 1.0, dz -3 gives north, and dx 1.8, dz -3 gives north-east.
        if (Math.abs(dx) < 2.0D && Math.abs(dz) < 2.0D) {
            return messages.directionNearby();
        }

        boolean north = dz < -1.5D;
        boolean south = dz > 1.5D;
        boolean east = dx > 1.5D;
        boolean west = dx < -1.5D;

        if (north && east) {
            return messages.directionNorthEast();
        }
        if (north && west) {
            return messages.directionNorthWest();
        }
        if (south && east) {
            return messages.directionSouthEast();
        }
        if (south && west) {
            return messages.directionSouthWest();
        }
        if (north) {
            return messages.directionNorth();
        }
        if (south) {
            return messages.directionSouth();
        }
        if (east) {
            return messages.directionEast();
        }
        if (west) {
            return messages.directionWest();
        }
        return messages.directionNearby();
    }

    // ------------------------------------------------------------------
    // State and compass cleanup
    // ------------------------------------------------------------------

    private void removeThread(UUID victimId, boolean restoreCompass) {
        // The flag chooses between applying the saved compass target and just forgetting it.
        RevengeThread removed = threadsByVictim.remove(victimId);
        if (removed == null) {
            return;
        }

        currentlyRevealedVictims.remove(victimId);
        if (restoreCompass) {
            restoreCompass(victimId);
        } else {
            originalCompassTargets.remove(victimId);
        }
    }

    private void restoreCompass(UUID victimId) {
        // The saved target is removed even if it cannot be applied, so an offline victim loses it.
        Location original = originalCompassTargets.remove(victimId);
        // A location with a null world is skipped, and the compass is left as is.
        if (original == null || original.getWorld() == null) {
            return;
        }

        Player player = Bukkit.getPlayer(victimId);
        if (player == null || !player.isOnline()) {
            return;
        }

        try {
            player.setCompassTarget(original);
        } catch (RuntimeException exception) {
            // Logged at FINE, so a failed restore never interrupts the removal that triggered it.
            plugin.getLogger().log(Level.FINE,
                    "[RevengeThread] Failed to restore compass target for " + victimId, exception);
        }
    }

    // ------------------------------------------------------------------
    // Feedback helpers
    // ------------------------------------------------------------------

    private void rememberPlayer(Player player) {
        if (player == null) {
            return;
        }
        // Blank or null names are not stored, so an earlier good name is kept.
        String name = player.getName();
        if (name != null && !name.isBlank()) {
            knownPlayerNames.put(player.getUniqueId(), name);
        }
    }

    private Map<String, String> replacements(
            Player victim,
            Player killer,
            String targetName
    ) {
        // Map.of rejects null values, so each placeholder falls back to "" for a missing name or
        // player.
        return Map.of(
                "%target%", Objects.requireNonNullElse(targetName, ""),
                "%killer%", killer == null ? "" : safeName(killer),
                "%victim%", victim == null ? "" : safeName(victim)
        );
    }

    private void safelySendMessage(Player player, String message) {
        // Null or blank messages are skipped, which lets config entries be left empty to turn a
        // message off.
        if (player == null || message == null || message.isBlank()) {
            return;
        }

        try {
            MessageUtils.send(player, message);
        } catch (RuntimeException exception) {
            logFeedbackFailure(player, "send a message", exception);
        }
    }

    private void safelySendTitle(Player player, String title, String subtitle) {
        if (player == null) {
            return;
        }

        try {
            // Fade-in, stay and fade-out are 10, 50 and 10 ticks.
            player.sendTitle(
                    Objects.requireNonNullElse(title, ""),
                    Objects.requireNonNullElse(subtitle, ""),
                    10,
                    50,
                    10
            );
        } catch (RuntimeException exception) {
            logFeedbackFailure(player, "send a title", exception);
        }
    }

    private void sendActionBar(Player player, String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        try {
            // Sent through the Spigot chat API as a plain TextComponent on the action bar slot.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
        } catch (RuntimeException exception) {
            logFeedbackFailure(player, "send an action bar", exception);
        }
    }

    private void playConfiguredSound(Player player, Sound sound, float volume, float pitch) {
        if (player == null || !player.isOnline() || sound == null) {
            return;
        }

        try {
            // Volume is floored at 0 and pitch clamped to 0–2, so a pitch of 3.5 plays at 2.0 and
            // a volume of -1 plays at 0.
            player.playSound(player.getLocation(), sound, Math.max(0.0F, volume), Math.max(0.0F, Math.min(2.0F, pitch)));
        } catch (RuntimeException exception) {
            logFeedbackFailure(player, "play a sound", exception);
        }
    }

    private void logFeedbackFailure(
            Player player,
            String operation,
            RuntimeException exception
    ) {
        // Logged at FINE with the name and UUID, so feedback failures never stop the state change
        // around them.
        plugin.getLogger().log(
                Level.FINE,
                "[RevengeThread] Failed to " + operation + " for " + safeName(player) + " (" + player.getUniqueId() + ")",
                exception
        );
    }

    // ------------------------------------------------------------------
    // Small utility helpers
    // ------------------------------------------------------------------

    private boolean sameWorld(Player first, Player second) {
        // Tolerates null players and compares the World objects the players are in.
        return first != null && second != null && first.getWorld().equals(second.getWorld());
    }

    private boolean samePlayer(Player first, Player second) {
        // Compares UUIDs; both players must be non-null.
        return first.getUniqueId().equals(second.getUniqueId());
    }

    private double sanitizeDamage(double damage) {
        // Non-finite and non-positive values become 0, and large values are capped at
        // Double.MAX_VALUE / 4.
        return !Double.isFinite(damage) || damage <= 0.0D ? 0.0D : Math.min(damage, Double.MAX_VALUE / 4.0D);
    }

    private double lerp(double start, double end, double progress) {
        return start + ((end - start) * progress);
    }

    private String replace(String input, Map<String, String> replacements) {
        String result = Objects.requireNonNullElse(input, "");
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Each placeholder is replaced literally, not as a regex; a null input becomes "".
            result = result.replace(entry.getKey(), Objects.requireNonNullElse(entry.getValue(), ""));
        }
        return result;
    }

    private String safeName(Player player) {
        if (player == null) {
            // Falls back to "unknown" for a null player or a blank name, unlike replacements,
            // which use "" for a missing player.
            return "unknown";
        }
        String name = player.getName();
        return name == null || name.isBlank() ? "unknown" : name;
    }

    private Location cloneLocation(Location location) {
        // Null-tolerant, so a null compass target stays null.
        return location == null ? null : location.clone();
    }

    private long safeAdd(long left, long right) {
        try {
            // addExact throws on overflow instead of wrapping, and the catch turns that into
            // Long.MAX_VALUE.
            return Math.addExact(left, right);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    private void requirePrimaryThread() {
        // Throws instead of scheduling, so callers of the mutating entry points must already be on
        // the primary thread.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("RevengeThreadManager mutations must run on the Bukkit primary thread");
        }
    }
}
