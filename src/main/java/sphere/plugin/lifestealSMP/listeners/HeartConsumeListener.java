/*
 * On a main-hand right click, asks the API for the held item's heart value. When the value is
 * positive, it cancels the normal use and checks the heart limit unless the player may bypass it.
 * It then adds that many hearts and takes one item off the stack. Items with a value of 0 or less
 * are left to normal handling.
 */
package sphere.plugin.lifestealSMP.listeners;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.api.LifestealAPI;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

/**
 * Turns a right-clicked heart item into hearts: one item of tier N gives N hearts.
 */
public final class HeartConsumeListener implements Listener {

    private final LifestealSMP plugin;

    public HeartConsumeListener(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    /** Consumes one heart item from the main hand. */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if ((action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK)
                || event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        PlayerInventory inventory = player.getInventory();
        ItemStack item = inventory.getItemInMainHand();
        LifestealAPI api = plugin.getAPI();
        int tier = api.getHeartValue(item);
        // 0 or less means the held item is not a heart item.
        if (tier <= 0) {
            return;
        }

        // Cancelled for every heart item, even when the limit check below refuses it, so the
        // item's normal use never happens.
        event.setCancelled(true);
        // lifesteal.bypasslimit skips canReceiveHearts entirely.
        if (!player.hasPermission("lifesteal.bypasslimit") && !api.canReceiveHearts(player, tier)) {
            MessageUtils.failure(player, plugin, plugin.getLangManager().getOrDefault("heart.max-reached",
                    "&4✖ &cThat would take you past the limit of &f{max} &chearts.")
                    .replace("{max}", String.valueOf(api.getMaxHearts())));
            return;
        }

        // Hearts are added before the item is taken from the hand.
        api.addHearts(player, tier);
        // A stack of 3 becomes 2; a stack of 1 clears the hand.
        if (item.getAmount() <= 1) {
            inventory.setItemInMainHand(null);
        } else {
            item.setAmount(item.getAmount() - 1);
            // The changed stack is written back to the main hand.
            inventory.setItemInMainHand(item);
        }

        // {heart} is singular only for tier 1, e.g. "+1 heart" but "+3 hearts".
        MessageUtils.success(player, plugin, plugin.getLangManager().getOrDefault("heart.consumed",
                        "&a✦ &fYou absorbed &c+{amount} {heart}&f. &7Hearts: &c{hearts}")
                .replace("{amount}", String.valueOf(tier))
                .replace("{heart}", tier == 1 ? "heart" : "hearts")
                .replace("{hearts}", String.valueOf(api.getHearts(player))));
    }
}
