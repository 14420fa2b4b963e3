package sphere.plugin.lifestealSMP.utils;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import sphere.plugin.lifestealSMP.LifestealSMP;

/**
 * Sends prefixed, coloured messages and plays the plugin's feedback sounds.
 */
public final class MessageUtils {

    private static final String DEFAULT_PREFIX = "&8[&cLifesteal&8] &r";

    private MessageUtils() {
    }

    /** Sends a neutral message with the plugin prefix. */
    public static void info(CommandSender sender, LifestealSMP plugin, String message) {
        sendWithPrefix(sender, plugin, message);
    }

    /** Sends a success message with the plugin prefix and a success sound for players. */
    public static void success(CommandSender sender, LifestealSMP plugin, String message) {
        sendWithPrefix(sender, plugin, message);
        if (sender instanceof Player player) {
            playSuccess(player);
        }
    }

    /** Sends a failure message with the plugin prefix and a denied sound for players. */
    public static void failure(CommandSender sender, LifestealSMP plugin, String message) {
        sendWithPrefix(sender, plugin, message);
        if (sender instanceof Player player) {
            play(player, Sound.BLOCK_NOTE_BLOCK_BASS, 0.8F, 0.7F);
        }
    }

    /** Sends a coloured message after the configured prefix ({@code prefix} language key). */
    public static void sendWithPrefix(CommandSender sender, LifestealSMP plugin, String message) {
        if (sender == null || message == null || message.isBlank()) {
            return;
        }

        String prefix = plugin == null || plugin.getLangManager() == null
                ? DEFAULT_PREFIX
                : plugin.getLangManager().getOrDefault("prefix", DEFAULT_PREFIX);
        sender.sendMessage(ColorUtils.color(prefix + message));
    }

    /** Sends a coloured message without prefix. */
    public static void send(Player player, String message) {
        if (player != null && message != null && !message.isBlank()) {
            player.sendMessage(ColorUtils.color(message));
        }
    }

    /** Plays the beacon power sound of a revive. */
    public static void playPower(Player player) {
        play(player, Sound.BLOCK_BEACON_POWER_SELECT, 1.0F, 1.0F);
    }

    /** Plays the level-up sound of a success. */
    public static void playSuccess(Player player) {
        play(player, Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.2F);
    }

    private static void play(Player player, Sound sound, float volume, float pitch) {
        if (player != null && player.isOnline()) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }
}
