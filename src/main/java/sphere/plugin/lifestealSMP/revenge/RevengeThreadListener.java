/*
 * Connects Bukkit combat, death and quit events to a RevengeThreadManager, which holds the revenge
 * state and decides the numbers. Every handler first returns if the manager reports itself
 * disabled. Deaths pass the victim and the player judged responsible to the manager.
 * Player-on-player damage is rescaled by the manager's revenge bonus. Damage from trap-like
 * entities or blocks can be reduced by the manager's trap resistance. To find the responsible
 * player, the code follows ownership links through projectiles, clouds, fangs, TNT and any public
 * getOwner or getTamer method, up to a fixed depth.
 */
package sphere.plugin.lifestealSMP.revenge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.projectiles.ProjectileSource;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * Holds no state of its own apart from the plugin (used only for logging) and the manager, which
 * all decisions are passed to.
 */
public final class RevengeThreadListener implements Listener {

    /**
     * Maximum number of nested projectile/entity ownership hops to follow before giving up.
     */
    private static final int MAX_SOURCE_DEPTH = 6;

    /**
     * Block types that count as traps when they are the damaging block itself; pressure plates,
     * trapdoors and hazards underneath are handled in isTrapLikeBlock.
     */
    private static final Set<Material> TRAP_BLOCK_TYPES = EnumSet.of(
            Material.LAVA,
            Material.FIRE,
            Material.SOUL_FIRE,
            Material.CAMPFIRE,
            Material.SOUL_CAMPFIRE,
            Material.CACTUS,
            Material.SWEET_BERRY_BUSH,
            Material.MAGMA_BLOCK,
            Material.POWDER_SNOW,
            Material.COBWEB
    );

    /**
     * Caches reflective lookups per runtime class, keyed by method name. An empty Optional records
     * that a class lacks the method, so failed getMethod lookups are not repeated on every damage
     * event.
     */
    private static final ClassValue<Map<String, Optional<Method>>> METHOD_CACHE = new ClassValue<>() {
        @Override
        protected Map<String, Optional<Method>> computeValue(Class<?> type) {
            // A concurrent map, because computeIfAbsent may be reached from more than one thread
            // for the same class.
            return new ConcurrentHashMap<>();
        }
    };

    private final LifestealSMP plugin;
    private final RevengeThreadManager manager;

    public RevengeThreadListener(LifestealSMP plugin, RevengeThreadManager manager) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        this.manager = Objects.requireNonNull(manager, "RevengeThreadManager cannot be null");
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!manager.isEnabled()) {
            return;
        }

        Player victim = event.getEntity();
        Player killer = resolveKiller(victim);
        // Deaths with no responsible player, or caused by the victim's own projectile or TNT, are
        // never reported to the manager.
        if (killer == null || killer.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        manager.handleDeath(victim, killer);
    }

    /**
     * Runs at HIGHEST priority so that it sees the damage after lower-priority plugins have
     * changed it; cancelled hits are skipped. onTrapResistanceFromEntity listens to the same event
     * at the same priority, so both adjustments can apply to one hit.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRevengeDamageBonus(EntityDamageByEntityEvent event) {
        if (!manager.isEnabled()) {
            return;
        }

        if (!(event.getEntity() instanceof Player defender)) {
            return;
        }

        // The damager may be a projectile, TNT or another owned entity; it is credited to the
        // player found by walking its ownership chain.
        Player attacker = resolveResponsiblePlayer(event.getDamager());
        if (attacker == null || attacker.getUniqueId().equals(defender.getUniqueId())) {
            return;
        }

        // The manager returns the full new damage value, not a delta, so it replaces the event's
        // damage directly.
        double adjustedDamage = manager.applyRevengeDamageBonus(attacker, defender, event.getDamage());
        event.setDamage(adjustedDamage);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTrapResistanceFromEntity(EntityDamageByEntityEvent event) {
        if (!manager.isEnabled()) {
            return;
        }

        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Entity damager = event.getDamager();
        // Only the entity kinds listed in isTrapLikeEntity qualify; a direct melee hit from a
        // player never reaches the resistance logic.
        if (!isTrapLikeEntity(damager)) {
            return;
        }

        Player aggressor = resolveResponsiblePlayer(damager);
        if (aggressor == null || aggressor.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        // The manager checks this victim-aggressor pair; the reduction itself comes from
        // applyTrapResistance.
        if (manager.shouldResistTrapDamage(victim, aggressor)) {
            event.setDamage(manager.applyTrapResistance(event.getDamage()));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTrapResistanceFromBlock(EntityDamageByBlockEvent event) {
        if (!manager.isEnabled()) {
            return;
        }

        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        // A block carries no owner, so no aggressor is resolved and the manager is asked a
        // victim-only question instead.
        if (!isTrapLikeBlock(event.getDamager())) {
            return;
        }

        if (manager.shouldResistGenericTrapDamage(victim)) {
            event.setDamage(manager.applyTrapResistance(event.getDamage()));
        }
    }

    /**
     * MONITOR priority runs after all other priorities, so the manager cleans up only once other
     * listeners have handled the quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!manager.isEnabled()) {
            return;
        }

        manager.onQuit(event.getPlayer());
    }

    /**
     * Prefers the killer the server has already credited, then falls back to the entity behind the
     * last damage, such as an arrow or TNT whose owner Bukkit did not credit.
     */
    private Player resolveKiller(Player victim) {
        Player directKiller = victim.getKiller();
        if (directKiller != null) {
            return directKiller;
        }

        if (victim.getLastDamageCause() instanceof EntityDamageByEntityEvent byEntityEvent) {
            return resolveResponsiblePlayer(byEntityEvent.getDamager());
        }

        return null;
    }

    private Player resolveResponsiblePlayer(Entity entity) {
        return resolveResponsiblePlayer(entity, 0);
    }

    /**
     * Depth counts ownership hops. Calls at depths 0 to 6 are examined and depth 7 returns null,
     * so at most seven entities along a chain are visited, which also stops cycles between
     * entities.
     */
    private Player resolveResponsiblePlayer(Entity entity, int depth) {
        if (entity == null || depth > MAX_SOURCE_DEPTH) {
            return null;
        }

        if (entity instanceof Player player) {
            return player;
        }

        // If a projectile's shooter is not a player or entity (for example a block source),
        // resolution falls through to the later checks and finally to the reflective owner lookup.
        if (entity instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            // resolveProjectileSource adds the hop itself, so depth is passed unchanged here.
            // Example: TNT whose source is a player recurses at depth 1 and returns that player at
            // once.
            Player resolved = resolveProjectileSource(shooter, depth);
            if (resolved != null) {
                return resolved;
            }
        }

        if (entity instanceof AreaEffectCloud cloud) {
            ProjectileSource source = cloud.getSource();
            Player resolved = resolveProjectileSource(source, depth);
            if (resolved != null) {
                return resolved;
            }
        }

        if (entity instanceof EvokerFangs fangs) {
            Entity owner = fangs.getOwner();
            // The self-reference check skips an owner that is the entity itself, which would
            // otherwise recurse until the depth limit.
            if (owner != null && owner != entity) {
                Player resolved = resolveResponsiblePlayer(owner, depth + 1);
                if (resolved != null) {
                    return resolved;
                }
            }
        }

        if (entity instanceof TNTPrimed tnt) {
            Entity source = tnt.getSource();
            if (source != null && source != entity) {
                Player resolved = resolveResponsiblePlayer(source, depth + 1);
                if (resolved != null) {
                    return resolved;
                }
            }
        }

        // Last resort for entity types not handled above, such as tameable mobs, using whichever
        // public no-argument method exists on the runtime class.
        return resolveReflectiveOwner(entity, depth);
    }

    private Player resolveProjectileSource(ProjectileSource source, int depth) {
        if (source instanceof Player player) {
            return player;
        }
        if (source instanceof Entity sourceEntity) {
            return resolveResponsiblePlayer(sourceEntity, depth + 1);
        }
        return null;
    }

    /**
     * getOwner is tried first and getTamer only if getOwner yields no player, so an entity
     * exposing both is credited through getOwner when possible.
     */
    private Player resolveReflectiveOwner(Entity entity, int depth) {
        Object owner = invokeOptional(entity, "getOwner");
        Player ownerPlayer = resolveOwnerObject(entity, owner, depth);
        if (ownerPlayer != null) {
            return ownerPlayer;
        }

        Object tamer = invokeOptional(entity, "getTamer");
        return resolveOwnerObject(entity, tamer, depth);
    }

    private Player resolveOwnerObject(Entity original, Object owner, int depth) {
        if (owner instanceof Player player) {
            return player;
        }
        // Non-entity owner values, such as a UUID returned by some getOwner methods, yield null
        // rather than being resolved.
        if (owner instanceof Entity ownerEntity && ownerEntity != original) {
            return resolveResponsiblePlayer(ownerEntity, depth + 1);
        }
        return null;
    }

    /**
     * Returns null on a blank name, a missing method or any failure during invocation, so callers
     * treat "no owner" and "could not read owner" alike.
     */
    private Object invokeOptional(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }

        // Keyed by the concrete runtime class, not the declared type, so subclasses each get their
        // own cached entry.
        Optional<Method> method = METHOD_CACHE.get(target.getClass())
                .computeIfAbsent(methodName, ignored -> findMethod(target.getClass(), methodName));

        if (method.isEmpty()) {
            return null;
        }

        try {
            return method.get().invoke(target);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            plugin.getLogger().log(Level.FINE, "[RevengeThread] Optional ownership method failed: "
                    + target.getClass().getName() + "#" + methodName, exception);
            return null;
        }
    }

    private Optional<Method> findMethod(Class<?> owner, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included, that take no
            // arguments.
            return Optional.of(owner.getMethod(methodName));
        } catch (NoSuchMethodException | SecurityException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Projectile-style and delayed-effect entities whose damage may be indirect; the ownership of
     * each is still resolved by the caller.
     */
    private boolean isTrapLikeEntity(Entity entity) {
        return entity instanceof ThrownPotion
                || entity instanceof AbstractArrow
                || entity instanceof Trident
                || entity instanceof Fireball
                || entity instanceof SmallFireball
                || entity instanceof WitherSkull
                || entity instanceof AreaEffectCloud
                || entity instanceof EvokerFangs
                || entity instanceof TNTPrimed;
    }

    private boolean isTrapLikeBlock(Block block) {
        if (block == null) {
            return false;
        }

        Material type = block.getType();
        if (TRAP_BLOCK_TYPES.contains(type)) {
            return true;
        }

        if (Tag.PRESSURE_PLATES.isTagged(type) || Tag.TRAPDOORS.isTagged(type)) {
            return true;
        }

        // Also counts a block standing on lava, magma or a campfire, so damage reported against
        // the block above a hazard is treated as trap damage.
        Block below = block.getRelative(BlockFace.DOWN);
        Material belowType = below.getType();
        return belowType == Material.LAVA
                || belowType == Material.MAGMA_BLOCK
                || belowType == Material.CAMPFIRE
                || belowType == Material.SOUL_CAMPFIRE;
    }
}
