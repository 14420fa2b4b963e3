/*
 * Parses an admin subcommand and a player name, resolves that name to an online player or a
 * previously seen offline one, and dispatches to a handler that reads or changes hearts or hands
 * out items through the plugin API. Heart handlers accept offline targets, while item handlers go
 * through requireOnline first. Numbers are parsed inside the handlers, so a bad number surfaces as
 * an exception that onCommand turns into a message. Any other runtime failure is reported to the
 * sender and logged with the full command line. Every path returns true, so Bukkit never prints
 * the command's own usage text.
 */
package sphere.plugin.lifestealSMP.commands;

import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.api.LifestealAPI;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

/**
 * Handles /lifesteal and /lifestealadmin: heart management for online and offline players,
 * and handing out heart items and Revive Beacons. Every change goes through {@link LifestealAPI},
 * so maximum health and the lifesteal ban follow at once.
 */
public final class AdminCommands implements CommandExecutor {

    /**
     * The tab completer checks the same permission string with its own literal.
     */
    private static final String PERMISSION = "lifesteal.admin";

    private final LifestealSMP plugin;

    public AdminCommands(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked first, so a sender without it learns nothing about usage or player
        // names.
        if (!sender.hasPermission(PERMISSION)) {
            MessageUtils.failure(sender, plugin, plugin.getConfigManager().getNoPermission());
            return true;
        }

        // Every subcommand needs at least the subcommand word and a player name; "/lifesteal
        // hearts" alone shows usage.
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT makes "SetHearts" match the case labels whatever the
        // server's default locale is.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // The target is resolved before dispatch, even for an unknown subcommand; null means no
        // such player, and each handler reports that itself.
        OfflinePlayer target = findTarget(args[1]);

        try {
            switch (subcommand) {
                case "hearts" -> showHearts(sender, target);
                case "sethearts", "addhearts", "removehearts" -> changeHearts(sender, subcommand, target, args);
                case "giveheart" -> giveHeart(sender, target, args);
                case "givebeacon" -> giveBeacon(sender, target, args);
                default -> sendUsage(sender);
            }
        } catch (IllegalArgumentException exception) {
            // NumberFormatException from Integer.parseInt is an IllegalArgumentException, so
            // "addhearts Steve ten" ends here. This catch has to stay ahead of the
            // RuntimeException one, or it becomes unreachable and fails to compile.
            MessageUtils.failure(sender, plugin, lang("admin.invalid-number",
                    "&4\u2716 &cThat is not a valid number here."));
        } catch (RuntimeException exception) {
            MessageUtils.failure(sender, plugin, lang("admin.command-failed",
                    "&4\u2716 &cThe command failed. &7Check the console."));
            // The log line rebuilds the whole command, e.g. "/lifesteal sethearts Steve 5
            // failed.", and includes the stack trace.
            plugin.getLogger().log(Level.SEVERE, "[AdminCommands] /" + label + " " + String.join(" ", args) + " failed.",
                    exception);
        }
        return true;
    }

    private void showHearts(CommandSender sender, OfflinePlayer target) {
        if (target == null) {
            sendPlayerNotFound(sender);
            return;
        }

        // The count comes from the API, so this works for offline targets too.
        MessageUtils.info(sender, plugin, lang("admin.hearts-info", "&6\u2726 &f{player} has &c{hearts} &fhearts.")
                .replace("{player}", target.getName())
                .replace("{hearts}", String.valueOf(api().getHearts(target))));
    }

    private void changeHearts(CommandSender sender, String subcommand, OfflinePlayer target, String[] args) {
        // The three change subcommands need an amount in args[2]; "/lifesteal addhearts Steve"
        // shows usage.
        if (args.length < 3) {
            sendUsage(sender);
            return;
        }
        if (target == null) {
            sendPlayerNotFound(sender);
            return;
        }

        // Parsed as a plain int; a negative value is passed to the API unchanged.
        int amount = Integer.parseInt(args[2]);
        switch (subcommand) {
            case "sethearts" -> api().setHearts(target, amount);
            case "addhearts" -> api().addHearts(target, amount);
            // default covers removehearts, the only other value onCommand routes here.
            default -> api().removeHearts(target, amount);
        }

        // The count shown is read back from the API after the change, so it is the stored result
        // rather than the requested amount.
        MessageUtils.success(sender, plugin, lang("admin.hearts-updated", "&a\u2726 &f{player} now has &c{hearts} &fhearts.")
                .replace("{player}", target.getName())
                .replace("{hearts}", String.valueOf(api().getHearts(target))));
    }

    private void giveHeart(CommandSender sender, OfflinePlayer target, String[] args) {
        Player player = requireOnline(sender, target);
        if (player == null) {
            return;
        }

        // Tier and amount are optional and default to 1: "giveheart Steve" gives one tier-1 heart,
        // and "giveheart Steve 3 2" gives two tier-3 hearts.
        int tier = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        int amount = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        // A false result from the API is reported to the sender as a full inventory.
        if (!api().giveHeartItem(player, tier, amount)) {
            sendInventoryFull(sender, player);
            return;
        }

        MessageUtils.success(sender, plugin, lang("admin.heart-given", "&a\u2726 &fGave &c{amount} &fTier {tier} heart(s) to &a{player}&f.")
                .replace("{amount}", String.valueOf(amount))
                .replace("{tier}", String.valueOf(tier))
                .replace("{player}", player.getName()));
    }

    private void giveBeacon(CommandSender sender, OfflinePlayer target, String[] args) {
        Player player = requireOnline(sender, target);
        if (player == null) {
            return;
        }

        // "givebeacon Steve" gives one beacon; "givebeacon Steve 4" gives four.
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        if (!api().giveReviveBeacon(player, amount)) {
            sendInventoryFull(sender, player);
            return;
        }

        MessageUtils.success(sender, plugin, lang("admin.beacon-given", "&a\u2726 &fGave &b{amount} &fRevive Beacon(s) to &a{player}&f.")
                .replace("{amount}", String.valueOf(amount))
                .replace("{player}", player.getName()));
    }

    /**
     * Resolves an online player by exact name, or an offline player who has joined before.
     */
    private OfflinePlayer findTarget(String name) {
        // The exact-name lookup comes first, so an online player is returned without touching
        // offline data.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        // Only a player who has joined before and has a known name counts; a never-seen name
        // yields null, and the sender gets "player not found".
        return offline.hasPlayedBefore() && offline.getName() != null ? offline : null;
    }

    private Player requireOnline(CommandSender sender, OfflinePlayer target) {
        if (target == null) {
            sendPlayerNotFound(sender);
            return null;
        }

        // getPlayer returns null for an offline target; the sender then gets the offline message,
        // and callers stop on the null.
        Player player = target.getPlayer();
        if (player == null || !player.isOnline()) {
            MessageUtils.failure(sender, plugin, lang("admin.player-offline", "&4\u2716 &c{player} must be online to receive items.")
                    .replace("{player}", target.getName()));
        }
        return player;
    }

    private void sendUsage(CommandSender sender) {
        MessageUtils.failure(sender, plugin, lang("admin.usage",
                "&cUsage: /lifesteal <hearts|sethearts|addhearts|removehearts> <player> [amount], "
                        + "/lifesteal giveheart <player> [tier] [amount], /lifesteal givebeacon <player> [amount]"));
    }

    private void sendPlayerNotFound(CommandSender sender) {
        MessageUtils.failure(sender, plugin, lang("admin.player-not-found", "&4\u2716 &cNo soul answered that name."));
    }

    private void sendInventoryFull(CommandSender sender, Player player) {
        MessageUtils.failure(sender, plugin, lang("admin.inventory-full", "&4\u2716 &c{player}'s inventory is full.")
                .replace("{player}", player.getName()));
    }

    /**
     * The API is fetched from the plugin on every call instead of being held in a field.
     */
    private LifestealAPI api() {
        return plugin.getAPI();
    }

    /**
     * When the language file lacks the key, the built-in English text is used.
     */
    private String lang(String key, String fallback) {
        return plugin.getLangManager().getOrDefault(key, fallback);
    }
}
