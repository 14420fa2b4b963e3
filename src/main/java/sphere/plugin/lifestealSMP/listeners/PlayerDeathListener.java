/*
 * Listens for player deaths at monitor priority and settles heart changes. onPlayerDeath first
 * builds a KillContext, which holds the killer and a KillType. The killer comes from the
 * damage-source API, called by reflection, then from the last damaging entity, and last from the
 * server's attributed killer. A death with an external killer passes the death-penalty toggle and
 * the anti-farm check, then transfers hearts, enforces the ban state, records the kill and sends
 * direct or indirect messages. Deaths with no killer, or a self-kill, may cost the victim hearts
 * instead. Reflective method lookups are shared through METHOD_CACHE. Failures in sending, ban
 * enforcement and anti-farm recording are logged without stopping the remaining steps.
 */
package sphere.plugin.lifestealSMP.listeners;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.projectiles.ProjectileSource;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.managers.AntiFarmManager;
import sphere.plugin.lifestealSMP.managers.BanManager;
import sphere.plugin.lifestealSMP.managers.HeartManager;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

public final class PlayerDeathListener implements Listener {

    /**
     * Amount passed both to transferHearts and to removeHeartsAndGetResult, so a non-player death
     * asks to remove the same number of hearts as a player kill.
     */
    private static final int HEARTS_PER_KILL = 1;
    /**
     * Bounds the shooter, source, owner and tamer hops in resolvePlayerFromEntity. Depth starts at
     * 0 and returns null once it exceeds 6, so at most seven entities in a chain are examined,
     * which also ends cycles between entities.
     */
    private static final int MAX_ENTITY_SOURCE_DEPTH = 6;

    // Per-class cache of reflectively looked-up no-argument methods (empty when absent).
    private static final ClassValue<Map<String, Optional<Method>>> METHOD_CACHE =
            new ClassValue<>() {
                // ClassValue builds one map lazily per runtime class. Its ConcurrentHashMap lets
                // invokeOptional fill entries with computeIfAbsent, and Optional.empty entries
                // remember a missing method so it is not searched for again.
                @Override
                protected Map<String, Optional<Method>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private final LifestealSMP plugin;
    private final HeartManager heartManager;
    private final BanManager banManager;
    private final AntiFarmManager antiFarmManager;

    /**
     * The managers are fetched once and kept. requireNonNull makes construction fail with
     * NullPointerException if the plugin has not created them yet, so the listener must be built
     * after they exist.
     */
    public PlayerDeathListener(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        this.heartManager = Objects.requireNonNull(plugin.getHeartManager(), "HeartManager cannot be null");
        this.banManager = Objects.requireNonNull(plugin.getBanManager(), "BanManager cannot be null");
        this.antiFarmManager = Objects.requireNonNull(plugin.getAntiFarmManager(), "AntiFarmManager cannot be null");
    }

    /**
     * At MONITOR priority the handler runs after handlers of other priorities and only reads the
     * event. SQL and runtime failures are caught and logged at SEVERE with the victim's name and
     * UUID, so they never reach the server's event dispatch.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();

        try {
            KillContext context = resolveKillContext(victim);

            // A killer with the victim's own UUID, such as the shooter of an arrow that hit
            // themselves, fails this test and goes to the non-player path, so no one gains a heart
            // from their own death.
            if (context.hasExternalKiller(victim)) {
                handlePlayerAttributedDeath(victim, context);
                return;
            }

            handleNonPlayerDeath(victim);
        } catch (SQLException exception) {
            logProcessingFailure(victim, "SQL error", exception);
        } catch (RuntimeException exception) {
            logProcessingFailure(victim, "Unexpected error", exception);
        }
    }

    /**
     * With the death penalty disabled this returns before any message or heart change. A missing
     * killer falls back to the non-player handling.
     */
    private void handlePlayerAttributedDeath(Player victim, KillContext context) throws SQLException {
        if (!plugin.getConfigManager().isDeathPenaltyEnabled()) {
            return;
        }

        Player killer = context.killer();
        if (killer == null) {
            handleNonPlayerDeath(victim);
            return;
        }

        // Protection ends the handling before any heart moves: both players are told, and no kill
        // is recorded.
        if (antiFarmManager.isProtected(killer, victim)) {
            sendAntiFarmMessages(killer, victim);
            return;
        }

        HeartManager.HeartTransferResult result =
                heartManager.transferHearts(killer, victim, HEARTS_PER_KILL);

        // The ban state is checked only when the victim actually lost hearts. A victimDelta of 0
        // leaves the ban state untouched.
        if (result.victimDelta() > 0) {
            enforceBanState(victim);
        }

        // Only a transfer that HeartManager reports as done is recorded for anti-farm, so a
        // transfer that moved nothing does not count.
        if (result.transferred()) {
            recordAntiFarmKill(killer, victim);
        }

        // Messages use the amounts actually applied, not HEARTS_PER_KILL. For example, a
        // killerDelta of 0 selects the no-reward text even though one heart was requested.
        sendKillMessages(killer, victim, context.type(), result.killerDelta(), result.victimDelta());
    }

    /**
     * When hearts are only lost to players, the victim gets the refund message and keeps every
     * heart. This check comes before the death-penalty toggle, so the message is sent even when
     * the penalty is off.
     */
    private void handleNonPlayerDeath(Player victim) throws SQLException {
        if (plugin.getConfigManager().isLoseHeartOnlyToPlayers()) {
            safelySend(
                    victim,
                    () -> MessageUtils.info(
                            victim,
                            plugin,
                            plugin.getConfigManager().getNonPlayerDeathRefundMessage()
                    ),
                    "send the non-player death refund message"
            );
            return;
        }

        if (!plugin.getConfigManager().isDeathPenaltyEnabled()) {
            return;
        }

        HeartManager.HeartMutationResult result =
                heartManager.removeHeartsAndGetResult(victim, HEARTS_PER_KILL);

        int lost = result.removed();
        // A removal of 0 or less, for example when nothing could be taken, returns silently with
        // no ban check and no message.
        if (lost <= 0) {
            return;
        }

        enforceBanState(victim);

        // With lost = 1 the default text reads "You lost 1 heart to death."; with 2 it reads "2
        // hearts".
        String message = formatAmountMessage(
                plugin.getLangManager().getOrDefault(
                        "death.non-player-loss",
                        "&c✖ &fYou lost &c{amount} {heart}&f to death."
                ),
                lost
        );

        safelySend(
                victim,
                () -> MessageUtils.failure(victim, plugin, message),
                "send the non-player death-loss message"
        );
    }

    /**
     * Catches SQL and runtime failures so that a ban error cannot hide the heart change already
     * applied. It is logged as critical because the hearts and the ban state may now disagree.
     */
    private void enforceBanState(Player victim) {
        try {
            banManager.checkBan(victim);
        } catch (SQLException | RuntimeException exception) {
            plugin.getLogger().log(
                    Level.SEVERE,
                    "[PlayerDeathListener] CRITICAL: Heart state changed for "
                            + describe(victim)
                            + ", but ban enforcement failed.",
                    exception
            );
        }
    }

    /**
     * The heart transfer has already been applied when this runs, so a runtime failure in
     * recording is logged rather than thrown back into the death handling.
     */
    private void recordAntiFarmKill(Player killer, Player victim) {
        try {
            antiFarmManager.recordKill(killer, victim);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(
                    Level.SEVERE,
                    "[PlayerDeathListener] Heart transfer succeeded from "
                            + describe(victim)
                            + " to "
                            + describe(killer)
                            + ", but anti-farm recording failed.",
                    exception
            );
        }
    }

    private void sendKillMessages(
            Player killer,
            Player victim,
            KillType killType,
            int killerDelta,
            int victimDelta
    ) {
        // A killer is only ever paired with DIRECT_PLAYER or an indirect type, because NONE comes
        // only from KillContext.none() with a null killer. Direct messages therefore mean the
        // killer struck the final blow in person.
        if (killType.isIndirect()) {
            sendIndirectMessages(killer, victim, killerDelta, victimDelta);
        } else {
            sendDirectMessages(killer, victim, killerDelta, victimDelta);
        }
    }

    private void sendAntiFarmMessages(Player killer, Player victim) {
        // The remaining time is clamped at zero, so a negative value from the manager shows as
        // "0m".
        long remainingMinutes = Math.max(
                0L,
                antiFarmManager.getRemainingCooldownMinutes(killer, victim)
        );

        // The placeholders in the map are distinct strings, so the unspecified iteration order of
        // Map.of does not change the result.
        String killerMessage = formatTemplate(
                plugin.getLangManager().getOrDefault(
                        "anti-farm.killer-blocked",
                        "&6✦ &fAnti-farm shield active. &7You cannot siphon a heart from &c{player} &7yet. &fTime left: &e{minutes}m"
                ),
                Map.of(
                        "{player}", victim.getName(),
                        "{minutes}", String.valueOf(remainingMinutes)
                )
        );

        String victimMessage = formatTemplate(
                plugin.getLangManager().getOrDefault(
                        "anti-farm.victim-protected",
                        "&6✦ &fAnti-farm shield active. &7You kept your heart because &c{player} &7killed you again too soon."
                ),
                Map.of("{player}", killer.getName())
        );

        safelySend(
                killer,
                () -> MessageUtils.failure(killer, plugin, killerMessage),
                "send the anti-farm killer message"
        );

        safelySend(
                victim,
                () -> MessageUtils.info(victim, plugin, victimMessage),
                "send the anti-farm victim message"
        );
    }

    /**
     * Killer messages go through safelySendOnline and are dropped if the killer has logged off.
     * Victim messages use safelySend with no online check.
     */
    private void sendDirectMessages(Player killer, Player victim, int killerDelta, int victimDelta) {
        if (killerDelta > 0) {
            // The amount is filled in before the name. For a killerDelta of 1 and a victim named
            // Sam, the default text reads "You ripped a heart from Sam. +1 heart".
            String message = formatAmountMessage(
                    plugin.getLangManager().getOrDefault(
                            "death.direct-killer-reward",
                            "&a✦ &fYou ripped a heart from &c{player}&f. &a+{amount} {heart}"
                    ),
                    killerDelta
            ).replace("{player}", victim.getName());

            safelySendOnline(
                    killer,
                    () -> MessageUtils.success(killer, plugin, message),
                    "send the direct-kill reward message"
            );
        } else {
            String message = plugin.getLangManager().getOrDefault(
                    "death.direct-killer-no-reward",
                    "&6✦ &fYou defeated &c{player}&f, but your heart total could not increase."
            ).replace("{player}", victim.getName());

            safelySendOnline(
                    killer,
                    () -> MessageUtils.info(killer, plugin, message),
                    "send the direct-kill no-reward message"
            );
        }

        if (victimDelta > 0) {
            String message = formatAmountMessage(
                    plugin.getLangManager().getOrDefault(
                            "death.direct-victim-loss",
                            "&c✖ &fYou were slain by &c{player}&f and lost &c{amount} {heart}&f."
                    ),
                    victimDelta
            ).replace("{player}", killer.getName());

            safelySend(
                    victim,
                    () -> MessageUtils.failure(victim, plugin, message),
                    "send the direct-death loss message"
            );
        } else {
            String message = plugin.getLangManager().getOrDefault(
                    "death.direct-victim-no-loss",
                    "&6✦ &fYou were slain by &c{player}&f, but no heart was removed."
            ).replace("{player}", killer.getName());

            safelySend(
                    victim,
                    () -> MessageUtils.info(victim, plugin, message),
                    "send the direct-death no-loss message"
            );
        }
    }

    private void sendIndirectMessages(Player killer, Player victim, int killerDelta, int victimDelta) {
        if (killerDelta > 0) {
            // Reads from the config manager, not the lang manager used elsewhere. The raw template
            // is checked for {amount} before formatting so the fallback below can be chosen.
            String template = plugin.getConfigManager().getIndirectKillRewardMessage();

            boolean usesAmountPlaceholder = template.contains("{amount}");

            String message = formatAmountMessage(template, killerDelta)
                    .replace("{player}", victim.getName());

            // Templates without {amount} carry a literal "+1" that is adjusted to the real amount.
            if (!usesAmountPlaceholder) {
                // For example, a killerDelta of 2 turns "+1" into "+2". Every occurrence of "+1"
                // in the message is replaced.
                message = message.replace("+1", "+" + killerDelta);
            }

            final String finalMessage = message;

            safelySendOnline(
                    killer,
                    () -> MessageUtils.success(killer, plugin, finalMessage),
                    "send the indirect-kill reward message"
            );
        } else {
            String message = plugin.getLangManager().getOrDefault(
                    "death.indirect-killer-no-reward",
                    "&6✦ &fYour setup finished off &c{player}&f, but you could not receive more hearts."
            ).replace("{player}", victim.getName());

            safelySendOnline(
                    killer,
                    () -> MessageUtils.info(killer, plugin, message),
                    "send the indirect-kill no-reward message"
            );
        }

        if (victimDelta > 0) {
            String template = plugin.getConfigManager().getIndirectKillLossMessage();

            boolean usesAmountPlaceholder = template.contains("{amount}");

            String message = formatAmountMessage(template, victimDelta)
                    .replace("{player}", killer.getName());

            // Templates without {amount} carry a literal "1 heart" that is adjusted to the real amount.
            if (!usesAmountPlaceholder) {
                // For example, a victimDelta of 2 turns "1 heart" into "2 hearts". A delta of 1
                // leaves the text as it was.
                message = message.replace(
                        "1 heart",
                        victimDelta + " " + heartWord(victimDelta)
                );
            }

            final String finalMessage = message;

            safelySend(
                    victim,
                    () -> MessageUtils.failure(victim, plugin, finalMessage),
                    "send the indirect-death loss message"
            );
        } else {
            String message = plugin.getLangManager().getOrDefault(
                    "death.indirect-victim-no-loss",
                    "&6✦ &fYou were taken out by &c{player}&f's setup, but no heart was removed."
            ).replace("{player}", killer.getName());

            safelySend(
                    victim,
                    () -> MessageUtils.info(victim, plugin, message),
                    "send the indirect-death no-loss message"
            );
        }
    }

    /**
     * Sources are tried in order: the damage-source API, then the damager of an entity-damage
     * event, then victim.getKiller(). A killer found only through getKiller is classed as
     * PLAYER_ATTRIBUTED_ENVIRONMENT. If all three fail, the result is KillContext.none().
     */
    private KillContext resolveKillContext(Player victim) {
        EntityDamageEvent lastDamage = victim.getLastDamageCause();

        if (lastDamage != null) {
            KillContext damageSourceContext = resolveDamageSourceContext(lastDamage);
            if (damageSourceContext.killer() != null) {
                return damageSourceContext;
            }

            if (lastDamage instanceof EntityDamageByEntityEvent byEntityEvent) {
                Entity damager = byEntityEvent.getDamager();
                Player killer = resolvePlayerFromEntity(damager);

                if (killer != null) {
                    return new KillContext(killer, classifyDamager(damager));
                }
            }
        }

        Player attributedKiller = victim.getKiller();
        if (attributedKiller != null) {
            return new KillContext(
                    attributedKiller,
                    KillType.PLAYER_ATTRIBUTED_ENVIRONMENT
            );
        }

        return KillContext.none();
    }

    // Uses the damage-source API reflectively so the listener also works on servers without it.
    private KillContext resolveDamageSourceContext(EntityDamageEvent event) {
        // Where getDamageSource does not exist or fails, invokeOptional returns null and
        // resolveKillContext moves on to its later sources.
        Object damageSource = invokeOptional(event, "getDamageSource");
        if (damageSource == null) {
            return KillContext.none();
        }

        Entity directEntity =
                readEntity(damageSource, "getDirectEntity");

        Entity causingEntity =
                readEntity(damageSource, "getCausingEntity");

        // The causing entity is tried first, so an arrow credits its shooter. The direct entity is
        // used only when the causing entity leads to no player.
        Player killer = resolvePlayerFromEntity(causingEntity);
        if (killer == null) {
            killer = resolvePlayerFromEntity(directEntity);
        }

        if (killer == null) {
            return KillContext.none();
        }

        // Classification prefers the direct entity, so a player's arrow is typed PROJECTILE even
        // though the shooter is the killer.
        Entity classificationEntity =
                directEntity != null
                        ? directEntity
                        : causingEntity;

        // Damage that is not from an entity, such as fire or a fall, yet names a player source is
        // typed as an environment kill.
        KillType type =
                event instanceof EntityDamageByEntityEvent
                        ? classifyDamager(classificationEntity)
                        : KillType.PLAYER_ATTRIBUTED_ENVIRONMENT;

        return new KillContext(killer, type);
    }

    private Entity readEntity(Object target, String methodName) {
        Object result = invokeOptional(target, methodName);
        // Anything that is not an Entity, null included, becomes null.
        return result instanceof Entity entity ? entity : null;
    }

    private Player resolvePlayerFromEntity(Entity entity) {
        return resolvePlayerFromEntity(entity, 0);
    }

    /**
     * Checks run in order: player, projectile shooter, TNT source, effect-cloud source, then the
     * reflective owner and tamer. An unresolved shooter or source still falls through to the owner
     * lookup. For example, a skeleton's arrow recurses at depth 1 into the skeleton, which yields
     * null unless it has a player owner.
     */
    private Player resolvePlayerFromEntity(Entity entity, int depth) {
        if (entity == null || depth > MAX_ENTITY_SOURCE_DEPTH) {
            return null;
        }

        if (entity instanceof Player player) {
            return player;
        }

        if (entity instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();

            if (shooter instanceof Player shooterPlayer) {
                return shooterPlayer;
            }

            if (shooter instanceof Entity shooterEntity) {
                Player resolved =
                        resolvePlayerFromEntity(shooterEntity, depth + 1);

                if (resolved != null) {
                    return resolved;
                }
            }
        }

        if (entity instanceof TNTPrimed tnt) {
            Entity source = tnt.getSource();

            // Skipping a TNT that names itself as source avoids spending recursion on the same
            // entity.
            if (source != null && source != entity) {
                Player resolved =
                        resolvePlayerFromEntity(source, depth + 1);

                if (resolved != null) {
                    return resolved;
                }
            }
        }

        if (entity instanceof AreaEffectCloud cloud) {
            ProjectileSource source = cloud.getSource();

            if (source instanceof Player sourcePlayer) {
                return sourcePlayer;
            }

            if (source instanceof Entity sourceEntity) {
                Player resolved =
                        resolvePlayerFromEntity(sourceEntity, depth + 1);

                if (resolved != null) {
                    return resolved;
                }
            }
        }

        return resolvePlayerOwner(entity, depth);
    }

    /**
     * getOwner and getTamer are looked up by name, so any entity type exposing them is covered.
     * The owner comes first, and a tamer is still tried when the owner leads to no player.
     * Self-references are skipped, and depth grows by one per hop.
     */
    private Player resolvePlayerOwner(Entity entity, int depth) {
        Object owner = invokeOptional(entity, "getOwner");

        if (owner instanceof Player player) {
            return player;
        }

        if (owner instanceof Entity ownerEntity && ownerEntity != entity) {
            Player resolved = resolvePlayerFromEntity(ownerEntity, depth + 1);
            if (resolved != null) {
                return resolved;
            }
        }

        Object tamer = invokeOptional(entity, "getTamer");

        if (tamer instanceof Player tamerPlayer) {
            return tamerPlayer;
        }

        if (tamer instanceof Entity tamerEntity && tamerEntity != entity) {
            return resolvePlayerFromEntity(tamerEntity, depth + 1);
        }

        return null;
    }

    /**
     * A null damager matches no instanceof check and returns OTHER_INDIRECT.
     */
    private KillType classifyDamager(Entity damager) {
        if (damager instanceof Player) {
            return KillType.DIRECT_PLAYER;
        }

        if (damager instanceof Projectile) {
            return KillType.PROJECTILE;
        }

        if (damager instanceof TNTPrimed) {
            return KillType.TNT;
        }

        if (damager instanceof AreaEffectCloud) {
            return KillType.AREA_EFFECT_CLOUD;
        }

        return KillType.OTHER_INDIRECT;
    }

    // Calls a public no-argument method by name if the target has it; returns null otherwise or on failure.
    private Object invokeOptional(Object target, String methodName) {
        if (target == null || methodName == null) {
            return null;
        }

        Optional<Method> method = METHOD_CACHE
                .get(target.getClass())
                .computeIfAbsent(
                        methodName,
                        ignored -> findPublicNoArgumentMethod(target.getClass(), methodName)
                );

        if (method.isEmpty()) {
            return null;
        }

        try {
            // An invocation failure is logged at FINE and returns null like an absent method. The
            // lookup itself stays cached, so the next call invokes it again.
            return method.get().invoke(target);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            plugin.getLogger().log(
                    Level.FINE,
                    "[PlayerDeathListener] Optional method invocation failed: "
                            + target.getClass().getName()
                            + "#"
                            + methodName,
                    exception
            );

            return null;
        }
    }

    private Optional<Method> findPublicNoArgumentMethod(
            Class<?> owner,
            String methodName
    ) {
        try {
            // getMethod finds public methods, inherited ones included, that take no parameters.
            // Non-public methods count as absent.
            return Optional.of(owner.getMethod(methodName));
        } catch (NoSuchMethodException | SecurityException exception) {
            return Optional.empty();
        }
    }

    /**
     * For an amount of 3 the result has "3" and "hearts"; for 1 it has "1" and "heart".
     */
    private String formatAmountMessage(String template, int amount) {
        return template
                .replace("{amount}", String.valueOf(amount))
                .replace("{heart}", heartWord(amount));
    }

    private String formatTemplate(
            String template,
            Map<String, String> replacements
    ) {
        String result = template;

        // Keys are replaced one after another on the growing result, replacing every occurrence of
        // each key.
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            result = result.replace(replacement.getKey(), replacement.getValue());
        }

        return result;
    }

    private String heartWord(int amount) {
        // Only exactly 1 is singular, so 0 and negative amounts read "hearts".
        return amount == 1 ? "heart" : "hearts";
    }

    private void safelySendOnline(
            Player player,
            Runnable action,
            String operation
    ) {
        // Null or offline players are skipped silently, with nothing logged.
        if (player == null || !player.isOnline()) {
            return;
        }

        safelySend(player, action, operation);
    }

    private void safelySend(
            Player player,
            Runnable action,
            String operation
    ) {
        // Only runtime exceptions are caught. The player is used only to name them in the warning.
        try {
            action.run();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(
                    Level.WARNING,
                    "[PlayerDeathListener] Failed to "
                            + operation
                            + " for "
                            + describe(player),
                    exception
            );
        }
    }

    private void logProcessingFailure(
            Player victim,
            String category,
            Exception exception
    ) {
        plugin.getLogger().log(
                Level.SEVERE,
                "[PlayerDeathListener] " + category
                        + " while processing the death of " + describe(victim),
                exception
        );
    }

    private String describe(Player player) {
        // Name and UUID together identify a player in logs even after a name change.
        return player.getName() + " (" + player.getUniqueId() + ")";
    }

    /**
     * killer is null only for none(). The compact constructor rejects a null type, so callers may
     * always read type().
     */
    private record KillContext(
            Player killer,
            KillType type
    ) {

        private KillContext {
            Objects.requireNonNull(type, "Kill type cannot be null");
        }

        private static KillContext none() {
            return new KillContext(null, KillType.NONE);
        }

        /**
         * Players are compared by UUID rather than by reference.
         */
        private boolean hasExternalKiller(Player victim) {
            return killer != null
                    && !killer.getUniqueId().equals(victim.getUniqueId());
        }
    }

    /**
     * The indirect flag picks between the direct and indirect message sets. Only NONE and
     * DIRECT_PLAYER are direct.
     */
    private enum KillType {
        NONE(false),
        DIRECT_PLAYER(false),
        PROJECTILE(true),
        TNT(true),
        AREA_EFFECT_CLOUD(true),
        PLAYER_ATTRIBUTED_ENVIRONMENT(true),
        OTHER_INDIRECT(true);

        private final boolean indirect;

        KillType(boolean indirect) {
            this.indirect = indirect;
        }

        private boolean isIndirect() {
            return indirect;
        }
    }
}
