package sphere.plugin.lifestealSMP.utils;

import org.bukkit.ChatColor;

/**
 * Translates '&amp;' colour codes and strips colour from text.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Translates '&amp;' colour codes into Minecraft colour codes.
     *
     * @param text raw text, may be {@code null}
     * @return coloured text, empty for {@code null}
     */
    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Removes Minecraft colour codes.
     *
     * @param text coloured text, may be {@code null}
     * @return plain text, or {@code null} for {@code null}
     */
    public static String strip(String text) {
        return text == null ? null : ChatColor.stripColor(text);
    }
}
