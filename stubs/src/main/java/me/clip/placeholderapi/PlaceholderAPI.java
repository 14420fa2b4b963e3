// Stand-in for me.clip.placeholderapi.PlaceholderAPI: replaces %identifier_params% through registered expansions.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.StandInServer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) { return setPlaceholders((OfflinePlayer) player, text); }

    /** Replaces each placeholder an expansion answers; the others stay as typed. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        StandInServer.Papi papi = StandInServer.Papi.running();
        if (papi == null) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = papi.expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            Player online = player == null ? null : player.getPlayer();
            String value = expansion == null ? null
                    : online != null ? expansion.onPlaceholderRequest(online, m.group(2)) : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
