/*
 * Lets a player with the withdraw permission turn one heart into an item through the API. It
 * refuses console senders, players at one heart or fewer, and players whose inventory cannot take
 * the item. The remaining count in the success message is read from the API after the withdrawal.
 */
package sphere.plugin.lifestealSMP.commands;

import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.api.LifestealAPI;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

/**
 * Handles /withdrawheart: turns one of the player's hearts into a tier-1 heart item.
 */
public final class WithdrawHeartCommand implements CommandExecutor {

    private static final String PERMISSION = "lifesteal.withdraw";

    private final LifestealSMP plugin;

    public WithdrawHeartCommand(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds player only when the sender is a Player; console and command blocks
        // stop here.
        if (!(sender instanceof Player player)) {
            MessageUtils.failure(sender, plugin, lang("withdraw.players-only", "&4✖ &cOnly players can withdraw hearts."));
            return true;
        }
        if (!player.hasPermission(PERMISSION)) {
            MessageUtils.failure(player, plugin, plugin.getConfigManager().getNoPermission());
            return true;
        }

        LifestealAPI api = plugin.getAPI();
        // A player at 2 hearts may withdraw, but one at 1 is refused before the API is called.
        if (api.getHearts(player) <= 1) {
            MessageUtils.failure(player, plugin, lang("withdraw.last-heart", "&4✖ &cYou cannot withdraw your last heart."));
            return true;
        }
        // A false result from the API is reported as a full inventory.
        if (!api.withdrawHeart(player)) {
            MessageUtils.failure(player, plugin, lang("withdraw.inventory-full",
                    "&4✖ &cYour inventory is full. &7Make room for the heart first."));
            return true;
        }

        // Hearts are read again after the withdrawal rather than computed from the earlier value.
        MessageUtils.success(player, plugin, lang("withdraw.success",
                "&a✦ &fYou withdrew &c1 heart &finto an item. &7Hearts left: &c{hearts}")
                .replace("{hearts}", String.valueOf(api.getHearts(player))));
        return true;
    }

    private String lang(String key, String fallback) {
        return plugin.getLangManager().getOrDefault(key, fallback);
    }
}
