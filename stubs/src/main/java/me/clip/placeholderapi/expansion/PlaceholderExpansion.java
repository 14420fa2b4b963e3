// Stand-in for me.clip.placeholderapi.expansion.PlaceholderExpansion: an expansion that answers %identifier_...% placeholders.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.StandInServer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }
    /**
     * In this stub onPlaceholderRequest forwards to onRequest. In PlaceholderAPI the forwarding
     * runs the other way, from onRequest to onPlaceholderRequest for online players.
     */
    public String onRequest(OfflinePlayer player, String params) { return null; }
    public String onPlaceholderRequest(Player player, String params) { return onRequest(player, params); }

    /** Registers with the running PlaceholderAPI, replacing an expansion of the same identifier. */
    public boolean register() {
        StandInServer.Papi papi = StandInServer.Papi.running();
        if (papi == null || !canRegister()) return false;
        papi.expansions.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }

    public boolean unregister() {
        StandInServer.Papi papi = StandInServer.Papi.running();
        return papi != null && papi.expansions.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }

    public boolean isRegistered() {
        StandInServer.Papi papi = StandInServer.Papi.running();
        return papi != null && papi.expansions.get(getIdentifier().toLowerCase(Locale.ROOT)) == this;
    }
}
