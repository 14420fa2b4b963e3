package sphere.plugin.lifestealSMP.managers;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * Stops heart farming: after a killer takes a heart from a victim, the same killer gets no heart
 * from that victim again until the configured cooldown has passed.
 */
public final class AntiFarmManager {

    private static final long MILLIS_PER_MINUTE = 60_000L;

    private final LifestealSMP plugin;
    private final Map<KillPair, Long> lastKills = new ConcurrentHashMap<>();

    public AntiFarmManager(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    /** Returns whether anti-farm is switched on with a cooldown above 0. */
    public boolean isEnabled() {
        return plugin.getConfigManager().isAntiFarmEnabled()
                && plugin.getConfigManager().getAntiFarmCooldownMillis() > 0L;
    }

    /** Returns whether this killer is still on cooldown for this victim. */
    public boolean isProtected(Player killer, Player victim) {
        return getRemainingCooldownMillis(killer, victim) > 0L;
    }

    /** Starts the cooldown after a heart moved from the victim to the killer. */
    public void recordKill(Player killer, Player victim) {
        if (isEnabled()) {
            lastKills.put(pair(killer, victim), System.currentTimeMillis());
        }
    }

    public long getRemainingCooldownMillis(Player killer, Player victim) {
        if (!isEnabled()) {
            return 0L;
        }

        Long lastKill = lastKills.get(pair(killer, victim));
        if (lastKill == null) {
            return 0L;
        }

        long remaining = lastKill + plugin.getConfigManager().getAntiFarmCooldownMillis() - System.currentTimeMillis();
        return Math.max(0L, remaining);
    }

    /** Returns the cooldown left in whole minutes, rounded up. */
    public long getRemainingCooldownMinutes(Player killer, Player victim) {
        return (getRemainingCooldownMillis(killer, victim) + MILLIS_PER_MINUTE - 1L) / MILLIS_PER_MINUTE;
    }

    public void clear() {
        lastKills.clear();
    }

    private KillPair pair(Player killer, Player victim) {
        Objects.requireNonNull(killer, "Killer cannot be null");
        Objects.requireNonNull(victim, "Victim cannot be null");
        return new KillPair(killer.getUniqueId(), victim.getUniqueId());
    }

    private record KillPair(UUID killerId, UUID victimId) {
    }
}
