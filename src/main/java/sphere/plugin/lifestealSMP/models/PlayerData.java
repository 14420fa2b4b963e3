/*
 * Holds one player's UUID and name, both fixed at creation, and a heart count that can be changed
 * later. The Player constructor copies the UUID and name from the live player.
 */
package sphere.plugin.lifestealSMP.models;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Snapshot of a player's stored hearts.
 */
public final class PlayerData {

    private final UUID uuid;
    private final String name;
    private int hearts;

    public PlayerData(Player player, int hearts) {
        this(Objects.requireNonNull(player, "Player cannot be null").getUniqueId(), player.getName(), hearts);
    }

    public PlayerData(UUID uuid, String name, int hearts) {
        this.uuid = Objects.requireNonNull(uuid, "Player UUID cannot be null");
        // Only the UUID is checked for null, so the name may be null.
        this.name = name;
        this.hearts = hearts;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getHearts() {
        return hearts;
    }

    /**
     * There is no range check, so zero or negative counts are stored as given.
     */
    public void setHearts(int hearts) {
        this.hearts = hearts;
    }
}
