/*
 * Suggests arguments for the admin commands by position. The first word comes from the fixed
 * subcommand list and the second from currently online player names. The third is a tier number,
 * and only for giveheart. Senders without the admin permission get no suggestions, and matching is
 * a case-insensitive prefix test.
 */
package sphere.plugin.lifestealSMP.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Tab completion for /lifesteal and /lifestealadmin: subcommands, then online player names,
 * then heart tiers for giveheart.
 */
public final class AdminTabCompleter implements TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of(
            "hearts", "sethearts", "addhearts", "removehearts", "giveheart", "givebeacon");
    /**
     * These are suggestions only; giveheart parses any integer as a tier.
     */
    private static final List<String> TIERS = List.of("1", "2", "3", "4", "5");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("lifesteal.admin")) {
            return List.of();
        }

        if (args.length == 1) {
            return matching(SUBCOMMANDS, args[0]);
        }

        // Only online names are offered, although the heart subcommands also accept an offline
        // player's name typed in full.
        if (args.length == 2) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return matching(names, args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("giveheart")) {
            return matching(TIERS, args[2]);
        }

        return List.of();
    }

    private List<String> matching(List<String> options, String input) {
        // An empty prefix matches every option, so a bare tab lists them all; "SeT" matches
        // "sethearts".
        String prefix = input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
