package sphere.plugin.lifestealSMP.revenge;

import java.util.Objects;
import java.util.UUID;

/**
 * One active revenge thread: the victim is bound to their killer until {@code expiresAt}.
 *
 * @param victimId  the player who was killed and hunts the killer
 * @param killerId  the player being hunted
 * @param createdAt creation time in epoch milliseconds
 * @param expiresAt expiry time in epoch milliseconds
 */
public record RevengeThread(UUID victimId, UUID killerId, long createdAt, long expiresAt) {

    public RevengeThread {
        Objects.requireNonNull(victimId, "Victim UUID cannot be null");
        Objects.requireNonNull(killerId, "Killer UUID cannot be null");
    }

    /** Returns whether the thread has run out at the given time. */
    public boolean isExpired(long now) {
        return now >= expiresAt;
    }

    /** Returns whether the given player is this thread's target. */
    public boolean targets(UUID playerId) {
        return killerId.equals(playerId);
    }
}
