package sphere.plugin.lifestealSMP.api;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Public contract of Lifesteal SMP for other plugins and for the plugin's own listeners and commands.
 *
 * <p>Obtain it with {@code LifestealSMP.getInstance().getAPI()}. Online-player methods work through the
 * heart cache and update maximum health at once; offline-player methods write to the database directly.
 * Heart mutations keep the lifesteal ban in step: 0 hearts bans, more than 0 lifts the ban.</p>
 */
public interface LifestealAPI {

    /** Returns the hearts of an online player. */
    int getHearts(Player player);

    /** Returns the stored hearts of a player, online or not. */
    int getHearts(OfflinePlayer player);

    /** Sets the hearts of an online player (capped at the maximum unless they bypass it). */
    void setHearts(Player player, int hearts);

    /** Sets the stored hearts of a player, online or not. */
    void setHearts(OfflinePlayer player, int hearts);

    /** Adds hearts to an online player. */
    void addHearts(Player player, int amount);

    /** Adds hearts to a player, online or not. */
    void addHearts(OfflinePlayer player, int amount);

    /** Removes hearts from an online player, never below 0. */
    void removeHearts(Player player, int amount);

    /** Removes hearts from a player, online or not, never below 0. */
    void removeHearts(OfflinePlayer player, int amount);

    /** Returns whether an online player is lifesteal-banned. */
    boolean isLifestealBanned(Player player);

    /** Returns whether a player is lifesteal-banned. */
    boolean isLifestealBanned(OfflinePlayer player);

    /** Bans an online player at 0 hearts, or lifts their ban above 0. */
    void checkBan(Player player);

    /** Restores an online player to the starting hearts and lifts their ban. */
    void revivePlayer(Player player);

    /** Restores a player, online or not, to the starting hearts and lifts their ban. */
    void revivePlayer(OfflinePlayer player);

    /** Turns one of the player's hearts into a tier-1 heart item; false at 1 heart or with a full inventory. */
    boolean withdrawHeart(Player player);

    /** Creates one tier-1 heart item. */
    ItemStack createHeartItem();

    /** Creates one heart item of the given tier (1 to 5). */
    ItemStack createHeartItem(int tier);

    /** Creates heart items of the given tier and amount. */
    ItemStack createHeartItem(int tier, int amount);

    /** Gives one tier-1 heart item; false when it does not fit. */
    boolean giveHeartItem(Player player);

    /** Gives one heart item of the given tier; false when it does not fit. */
    boolean giveHeartItem(Player player, int tier);

    /** Gives heart items of the given tier and amount, all or nothing. */
    boolean giveHeartItem(Player player, int tier, int amount);

    /** Creates one Revive Beacon. */
    ItemStack createReviveBeacon();

    /** Creates the given amount of Revive Beacons. */
    ItemStack createReviveBeacon(int amount);

    /** Gives one Revive Beacon; false when it does not fit. */
    boolean giveReviveBeacon(Player player);

    /** Gives Revive Beacons, all or nothing. */
    boolean giveReviveBeacon(Player player, int amount);

    /** Returns whether the item is a Revive Beacon. */
    boolean isReviveBeacon(ItemStack item);

    /** Returns whether the item is a heart item of any tier. */
    boolean isHeartItem(ItemStack item);

    /** Returns the tier (hearts granted) of a heart item, or 0 for any other item. */
    int getHeartValue(ItemStack item);

    /** Returns whether the anti-farm protection is active. */
    boolean isAntiFarmEnabled();

    /** Returns whether the killer is still on cooldown for this victim. */
    boolean isAntiFarmProtected(Player killer, Player victim);

    /** Returns the configured anti-farm cooldown. */
    long getAntiFarmCooldownMillis();

    /** Returns the cooldown left for this killer and victim, in milliseconds. */
    long getRemainingAntiFarmCooldownMillis(Player killer, Player victim);

    /** Returns the cooldown left for this killer and victim, in whole minutes rounded up. */
    long getRemainingAntiFarmCooldownMinutes(Player killer, Player victim);

    /** Returns the configured heart limit. */
    int getMaxHearts();

    /** Returns the hearts a new or revived player starts with. */
    int getStartingHearts();

    /** Returns whether an online player has reached the heart limit. */
    boolean isAtMaxHearts(Player player);

    /** Returns whether a player has reached the heart limit. */
    boolean isAtMaxHearts(OfflinePlayer player);

    /** Returns whether an online player can receive the amount without passing the limit. */
    boolean canReceiveHearts(Player player, int amount);

    /** Returns whether a player can receive the amount without passing the limit. */
    boolean canReceiveHearts(OfflinePlayer player, int amount);

    /** Returns whether deaths cost hearts. */
    boolean isDeathPenaltyEnabled();

    /** Returns whether only deaths to players cost hearts. */
    boolean isLoseHeartOnlyToPlayers();

    /** Returns whether heart crafting is enabled. */
    boolean isHeartCraftingEnabled();

    /** Returns whether Revive Beacon crafting is enabled. */
    boolean isReviveBeaconCraftingEnabled();

    /** Returns the material of heart items. */
    Material getHeartItemMaterial();

    /** Reloads configuration, language, recipes and Revenge Thread settings. */
    void reloadPluginConfiguration();

    /** Registers the configured custom recipes. */
    void registerRecipes();

    /** Removes the plugin's custom recipes. */
    void unregisterRecipes();
}
