/*
 * Shows the configured heart tier and revive beacon crafting recipes in chest menus where nothing
 * can be taken or moved. A command or a click picks a menu. An open method checks the recipe
 * manager and the definition, then a builder fills a fresh inventory whose RecipeViewHolder
 * records the viewer, menu type and tier. openMenu then shows that inventory, plays a sound and
 * starts a per-player border animation. The listeners recognise these views only through that
 * holder: they cancel any click or drag that could change the top inventory, send top clicks back
 * into the open methods, and stop the animation on close or quit. register must run once before
 * anything else takes effect, and refreshOpenViews later rebuilds every open view from the current
 * text and recipes.
 */
package sphere.plugin.lifestealSMP.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.managers.RecipeManager;
import sphere.plugin.lifestealSMP.utils.LangManager;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

/**
 * Implements the read-only /recipeview GUI for custom recipes.
 */
public final class RecipeViewCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * Must match a command declared in plugin.yml; register logs an error and wires nothing if the
     * server has no command by this name.
     */
    private static final String COMMAND_NAME = "recipeview";
    /**
     * Checked explicitly in onCommand and onTabComplete, and also set on the command itself in
     * register.
     */
    private static final String PERMISSION = "lifesteal.recipeview";

    /**
     * Inclusive bounds for the tier accepted by parseTier; they match the five tiers in
     * HEART_TIER_SLOTS and the tab-complete choices 1 to 5.
     */
    private static final int MIN_HEART_TIER = 1;
    private static final int MAX_HEART_TIER = 5;

    /**
     * Chest inventory sizes must be multiples of nine, so 27 is three rows and 45 is five rows.
     */
    private static final int OVERVIEW_SIZE = 27;
    private static final int HEART_TIERS_SIZE = 27;
    private static final int PREVIEW_SIZE = 45;

    /**
     * Overview buttons sit in the middle row (slots 9 to 17): heart at 11, info at 13, beacon at
     * 15. Only 11 and 15 react to clicks.
     */
    private static final int OVERVIEW_HEART_SLOT = 11;
    private static final int OVERVIEW_INFO_SLOT = 13;
    private static final int OVERVIEW_BEACON_SLOT = 15;

    /**
     * Tier buttons flank the info item at 13 in the middle row, so slot 13 falls between tiers 3
     * and 4; createHeartTierSlots turns these slots into the slot-to-tier lookup.
     */
    private static final int HEART_TIER_1_SLOT = 10;
    private static final int HEART_TIER_2_SLOT = 11;
    private static final int HEART_TIER_3_SLOT = 12;
    private static final int HEART_TIER_4_SLOT = 14;
    private static final int HEART_TIER_5_SLOT = 15;
    private static final int HEART_TIERS_INFO_SLOT = 13;
    /**
     * Slot 22 is left out of HEART_TIERS_BORDER_SLOTS, so the border animation never paints over
     * the back button.
     */
    private static final int HEART_TIERS_BACK_SLOT = 22;

    /**
     * Preview layout in the five-row inventory: info at the top centre, arrow and result to the
     * right of the grid in the middle row, and the back button at the bottom centre (40), which
     * PREVIEW_BORDER_SLOTS skips.
     */
    private static final int INFO_SLOT = 4;
    private static final int ARROW_SLOT = 23;
    private static final int RESULT_SLOT = 24;
    private static final int BACK_SLOT = 40;

    /**
     * Crafting grid slots in row-major order, indexed by row*3+column. For example, row 2 column 1
     * gives index 7, which is slot 29. Together they form a 3x3 block starting at column 1 of rows
     * 1 to 3.
     */
    private static final int[] GRID_SLOTS = {
            10, 11, 12,
            19, 20, 21,
            28, 29, 30
    };

    /**
     * Outer ring of the three-row overview. The animation recolours exactly these slots, so any
     * button placed on one of them would be overwritten.
     */
    private static final List<Integer> OVERVIEW_BORDER_SLOTS = List.of(
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26
    );

    /**
     * Same ring for the tier menu, minus slot 22 where the back button sits.
     */
    private static final List<Integer> HEART_TIERS_BORDER_SLOTS = List.of(
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 17,
            18, 19, 20, 21,
            23, 24, 25, 26
    );

    /**
     * Outer ring of the five-row preview minus slot 40. Rows 1 to 3 contribute only their first
     * and last columns, which leaves the grid, arrow and result area untouched.
     */
    private static final List<Integer> PREVIEW_BORDER_SLOTS = List.of(
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 17,
            18, 26,
            27, 35,
            36, 37, 38, 39, 41, 42, 43, 44
    );

    /**
     * Actions taken in the player's own inventory that can move items into, out of or across the
     * top inventory. onInventoryClick cancels them while a recipe view is open, and UNKNOWN is
     * included so unclassified actions are refused too.
     */
    private static final Set<InventoryAction> BLOCKED_BOTTOM_ACTIONS = EnumSet.of(
            InventoryAction.MOVE_TO_OTHER_INVENTORY,
            InventoryAction.COLLECT_TO_CURSOR,
            InventoryAction.HOTBAR_SWAP,
            InventoryAction.HOTBAR_MOVE_AND_READD,
            InventoryAction.SWAP_WITH_CURSOR,
            InventoryAction.CLONE_STACK,
            InventoryAction.UNKNOWN
    );

    /**
     * Slot-to-tier lookup, used both to build the tier menu and to turn a clicked raw slot into a
     * tier. Its iteration runs from tier 1 to 5.
     */
    private static final Map<Integer, Integer> HEART_TIER_SLOTS = createHeartTierSlots();

    /**
     * Set by register only after the command is found, and read by the static refreshOpenViews. It
     * is volatile so any thread reads the latest handler, although refreshing itself demands the
     * primary thread.
     */
    private static volatile RecipeViewCommand activeHandler;

    private final LifestealSMP plugin;
    /**
     * Running border animation per viewer, with at most one entry per player: startAnimation
     * replaces an entry and stopAnimation removes it. The map is touched only from commands, event
     * handlers and scheduler ticks, which Bukkit runs on the server thread.
     */
    private final Map<UUID, AnimationSession> animations = new HashMap<>();
    /**
     * Template panes are built once and cloned for every slot they fill, so each slot holds its
     * own ItemStack.
     */
    private final ItemStack blackPane;
    private final ItemStack redPane;

    private RecipeViewCommand(@NotNull LifestealSMP plugin) {
        // The constructor is private, so register is the only place a handler is created, and each
        // handler serves one plugin instance.
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        this.blackPane = createPane(Material.BLACK_STAINED_GLASS_PANE);
        this.redPane = createPane(Material.RED_STAINED_GLASS_PANE);
    }

    /**
     * Registers /recipeview and its listener.
     */
    public static void register(@NotNull LifestealSMP plugin) {
        Objects.requireNonNull(plugin, "Plugin instance cannot be null");

        // The handler is built before the command lookup but is published to activeHandler and
        // wired up only when the command exists, so a missing plugin.yml entry leaves no listener
        // registered.
        RecipeViewCommand handler = new RecipeViewCommand(plugin);
        PluginCommand command = plugin.getCommand(COMMAND_NAME);
        if (command == null) {
            plugin.getLogger().severe("[RecipeView] Command '" + COMMAND_NAME + "' is missing from plugin.yml.");
            return;
        }

        activeHandler = handler;
        command.setExecutor(handler);
        command.setTabCompleter(handler);
        // Setting the permission on the command lets the server test it before onCommand runs, in
        // addition to the explicit checks.
        command.setPermission(PERMISSION);
        // The same instance acts as executor, tab completer and listener, so click handling shares
        // the animations map that openMenu fills.
        plugin.getServer().getPluginManager().registerEvents(handler, plugin);
    }

    /**
     * Refreshes any open recipe-view inventories for the supplied loaded plugin instance.
     */
    public static void refreshOpenViews(@NotNull LifestealSMP plugin) {
        Objects.requireNonNull(plugin, "Plugin instance cannot be null");
        // Opening inventories and touching the animation map are main-thread work, so a call from
        // any other thread fails at once.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Recipe views must be refreshed on the primary thread");
        }

        RecipeViewCommand handler = activeHandler;
        // Does nothing when no handler was registered, or when the caller passes a plugin object
        // other than the one this handler serves.
        if (handler == null || handler.plugin != plugin) {
            return;
        }

        handler.refreshOpenViews();
    }

    private void refreshOpenViews() {
        // Text is loaded once and shared by every view rebuilt in this pass.
        RecipeViewText text = loadText();

        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory topInventory = player.getOpenInventory().getTopInventory();
            // Only players whose top inventory is one of these menus are rebuilt; everyone else
            // keeps whatever they have open.
            if (!(topInventory.getHolder() instanceof RecipeViewHolder holder)) {
                continue;
            }

            // A view is rebuilt only for the player it was built for, because the open methods use
            // the player's own UUID as the new viewer.
            if (!holder.viewerId().equals(player.getUniqueId())) {
                continue;
            }

            // Reopening with OpenSound.NONE replaces the view silently and restarts its animation.
            // If an open method refuses, for example because a tier is now disabled, it sends its
            // usual message and the old view stays open. Exceptions are logged per player, so one
            // failing view does not stop the loop.
            try {
                switch (holder.menuType()) {
                    case OVERVIEW -> openOverview(player, text, OpenSound.NONE);
                    case HEART_TIERS -> openHeartTierSelection(player, text, OpenSound.NONE);
                    case HEART_PREVIEW -> openHeartPreview(player, holder.tier(), text, OpenSound.NONE);
                    case BEACON_PREVIEW -> openBeaconPreview(player, text, OpenSound.NONE);
                }
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING,
                        "[RecipeView] Failed to refresh the open recipe view for " + player.getName() + ".", exception);
            }
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String commandLabel,
                             @NotNull String[] args) {
        // Text is loaded before the sender check because even the console reply comes from it.
        RecipeViewText text = loadText();
        if (!(sender instanceof Player player)) {
            MessageUtils.failure(sender, plugin, text.playersOnly());
            return true;
        }

        // This explicit check makes the denial use getNoPermissionMessage and the denied-sound
        // path is skipped; the player gets only the message.
        if (!player.hasPermission(PERMISSION)) {
            MessageUtils.failure(player, plugin, getNoPermissionMessage());
            return true;
        }

        // Any exception from building or opening a menu is caught below. The player sees the
        // internal error text and the log records the label that was typed.
        try {
            if (args.length == 0) {
                openOverview(player, text, OpenSound.OPEN);
                return true;
            }

            // A single argument picks a target through the RecipeTarget.fromInput aliases. For
            // example, "rb" opens the beacon preview and "gui" opens the overview, while an
            // unknown word gets the usage text.
            if (args.length == 1) {
                RecipeTarget target = RecipeTarget.fromInput(args[0]);
                if (target == null) {
                    sendUsage(player, text);
                    return true;
                }

                switch (target) {
                    case HEART -> openHeartTierSelection(player, text, OpenSound.OPEN);
                    case BEACON -> openBeaconPreview(player, text, OpenSound.OPEN);
                    case ALL -> openOverview(player, text, OpenSound.OPEN);
                }
                return true;
            }

            // The two-argument form matches the literal word heart, ignoring case, not the
            // fromInput aliases. For example, "heart 3" opens the tier 3 preview, and "heart 9"
            // fails parseTier and gets the usage text.
            if (args.length == 2 && args[0].equalsIgnoreCase("heart")) {
                Integer tier = parseTier(args[1]);
                if (tier == null) {
                    sendUsage(player, text);
                    return true;
                }

                openHeartPreview(player, tier, text, OpenSound.OPEN);
                return true;
            }

            // Every other argument count falls through to usage. The method always returns true,
            // so the server never prints the plugin.yml usage line.
            sendUsage(player, text);
            return true;
        } catch (Exception exception) {
            MessageUtils.failure(player, plugin, text.internalError());
            plugin.getLogger().log(Level.SEVERE,
                    "[RecipeView] Failed to process /" + commandLabel + " for " + player.getName() + ".", exception);
            return true;
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        // Senders without the permission get no suggestions at all.
        if (!sender.hasPermission(PERMISSION)) {
            return Collections.emptyList();
        }

        // Suggestions offer only the three main words, not the extra aliases that fromInput also
        // accepts.
        if (args.length == 1) {
            return partialMatches(args[0], List.of("heart", "beacon", "all"));
        }

        // Tier suggestions are offered only after the word heart, mirroring the two-argument form
        // in onCommand.
        if (args.length == 2 && args[0].equalsIgnoreCase("heart")) {
            return partialMatches(args[1], List.of("1", "2", "3", "4", "5"));
        }

        return Collections.emptyList();
    }

    @EventHandler
    public void onInventoryClick(@NotNull InventoryClickEvent event) {
        // Every inventory click on the server passes through here; only views whose top inventory
        // holder is a RecipeViewHolder are handled.
        Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof RecipeViewHolder holder)) {
            return;
        }

        // A view is locked for anyone other than the player it was built for: all their clicks are
        // cancelled and none of them act as buttons.
        if (!holder.viewerId().equals(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // Clickers that are not players cannot be sent to other menus, so their clicks are simply
        // blocked.
        if (!(event.getWhoClicked() instanceof Player player)) {
            event.setCancelled(true);
            return;
        }

        // A null clicked inventory means the click landed outside both inventories; such clicks
        // are cancelled outright while the menu is open.
        if (event.getClickedInventory() == null) {
            event.setCancelled(true);
            return;
        }

        // Top-inventory clicks are cancelled before routing, so no displayed item can be taken
        // even from a slot that is not a button. The raw slot equals the top slot index because
        // the top inventory's raw slots are numbered first.
        if (event.getClickedInventory().equals(topInventory)) {
            event.setCancelled(true);
            handleTopInventoryClick(player, holder, event.getRawSlot());
            return;
        }

        // Plain clicks in the player's own inventory stay allowed so they can rearrange it.
        // Shift-clicks, number-key swaps and the listed actions are cancelled because they can
        // move items into or out of the top inventory.
        if (event.isShiftClick()
                || event.getHotbarButton() >= 0
                || BLOCKED_BOTTOM_ACTIONS.contains(event.getAction())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(@NotNull InventoryDragEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof RecipeViewHolder holder)) {
            return;
        }

        // As with clicks, drags by anyone other than the view's owner are cancelled entirely.
        if (!holder.viewerId().equals(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // Raw slots below the top size belong to the recipe view, so a drag touching even one of
        // them is cancelled. A drag entirely inside the player inventory goes through.
        int topSize = topInventory.getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(@NotNull InventoryCloseEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof RecipeViewHolder holder)) {
            return;
        }

        // When openMenu swaps one view for another, this may fire for the old view. That is
        // harmless because openMenu starts the new task only after the swap.
        stopAnimation(holder.viewerId());
    }

    @EventHandler
    public void onPlayerQuit(@NotNull PlayerQuitEvent event) {
        // The animation is also stopped on quit; otherwise tickAnimation would only stop it on its
        // next run, once it finds the player offline.
        stopAnimation(event.getPlayer().getUniqueId());
    }

    private void handleTopInventoryClick(@NotNull Player player,
                                         @NotNull RecipeViewHolder holder,
                                         int rawSlot) {
        // Text is reloaded on each click, so the next menu reflects the current language values.
        RecipeViewText text = loadText();
        switch (holder.menuType()) {
            case OVERVIEW -> handleOverviewClick(player, rawSlot, text);
            case HEART_TIERS -> handleHeartTierClick(player, rawSlot, text);
            // Preview menus react only to their back button: heart previews return to the tier
            // list and the beacon preview returns to the overview. Every other slot is inert.
            case HEART_PREVIEW -> {
                if (rawSlot == BACK_SLOT) {
                    openHeartTierSelection(player, text, OpenSound.BACK);
                }
            }
            case BEACON_PREVIEW -> {
                if (rawSlot == BACK_SLOT) {
                    openOverview(player, text, OpenSound.BACK);
                }
            }
        }
    }

    private void handleOverviewClick(@NotNull Player player, int rawSlot, @NotNull RecipeViewText text) {
        // Only the heart and beacon slots lead anywhere; the info book and the panes do nothing.
        if (rawSlot == OVERVIEW_HEART_SLOT) {
            openHeartTierSelection(player, text, OpenSound.CLICK);
            return;
        }

        if (rawSlot == OVERVIEW_BEACON_SLOT) {
            openBeaconPreview(player, text, OpenSound.CLICK);
        }
    }

    private void handleHeartTierClick(@NotNull Player player, int rawSlot, @NotNull RecipeViewText text) {
        if (rawSlot == HEART_TIERS_BACK_SLOT) {
            openOverview(player, text, OpenSound.BACK);
            return;
        }

        // Slots outside HEART_TIER_SLOTS, such as the panes and the info star, map to null and are
        // ignored. Slot 14, for example, maps to tier 4.
        Integer tier = HEART_TIER_SLOTS.get(rawSlot);
        if (tier == null) {
            return;
        }

        openHeartPreview(player, tier, text, OpenSound.CLICK);
    }

    private boolean openOverview(@NotNull Player player,
                                 @NotNull RecipeViewText text,
                                 @NotNull OpenSound sound) {
        // The recipe manager is fetched again each time because it can be null. In that case the
        // player gets the no-system text and the denied sound, and the current view stays as it
        // is.
        RecipeManager recipeManager = plugin.getRecipeManager();
        if (recipeManager == null) {
            MessageUtils.failure(player, plugin, text.noSystem());
            playDenied(player);
            return false;
        }

        Inventory inventory = createOverviewInventory(player.getUniqueId(), recipeManager, text);
        openMenu(player, inventory, sound);
        return true;
    }

    private boolean openHeartTierSelection(@NotNull Player player,
                                           @NotNull RecipeViewText text,
                                           @NotNull OpenSound sound) {
        RecipeManager recipeManager = plugin.getRecipeManager();
        if (recipeManager == null) {
            MessageUtils.failure(player, plugin, text.noSystem());
            playDenied(player);
            return false;
        }

        Inventory inventory = createHeartTierInventory(player.getUniqueId(), recipeManager, text);
        openMenu(player, inventory, sound);
        return true;
    }

    private boolean openHeartPreview(@NotNull Player player,
                                     int tier,
                                     @NotNull RecipeViewText text,
                                     @NotNull OpenSound sound) {
        RecipeManager recipeManager = plugin.getRecipeManager();
        if (recipeManager == null) {
            MessageUtils.failure(player, plugin, text.noSystem());
            playDenied(player);
            return false;
        }

        // Checks run in this order: a missing definition (logged as a warning), a disabled one
        // (info message only, nothing logged), then a definition failing isDefinitionSafe
        // (logged). Each of them returns false before any inventory is built.
        RecipeManager.CustomRecipeDefinition definition = recipeManager.getHeartRecipeDefinition(tier);
        if (definition == null) {
            MessageUtils.failure(player, plugin, text.invalidRecipe());
            plugin.getLogger().warning("[RecipeView] Missing heart recipe definition for tier " + tier + ".");
            playDenied(player);
            return false;
        }

        if (!definition.enabled()) {
            MessageUtils.info(player, plugin, replace(text.heartTierDisabled(), "{tier}", String.valueOf(tier)));
            playDenied(player);
            return false;
        }

        if (!isDefinitionSafe(definition)) {
            MessageUtils.failure(player, plugin, text.invalidRecipe());
            plugin.getLogger().warning("[RecipeView] Invalid or incomplete heart recipe definition for tier " + tier + ".");
            playDenied(player);
            return false;
        }

        // The tier is stored in the holder so refreshOpenViews can reopen the same tier later.
        Inventory inventory = createPreviewInventory(
                player.getUniqueId(),
                MenuType.HEART_PREVIEW,
                RecipeTarget.HEART,
                definition,
                tier,
                text
        );
        openMenu(player, inventory, sound);
        return true;
    }

    private boolean openBeaconPreview(@NotNull Player player,
                                      @NotNull RecipeViewText text,
                                      @NotNull OpenSound sound) {
        RecipeManager recipeManager = plugin.getRecipeManager();
        if (recipeManager == null) {
            MessageUtils.failure(player, plugin, text.noSystem());
            playDenied(player);
            return false;
        }

        // The single beacon definition goes through the same three checks as a heart tier, in the
        // same order.
        RecipeManager.CustomRecipeDefinition definition = recipeManager.getReviveBeaconRecipeDefinition();
        if (definition == null) {
            MessageUtils.failure(player, plugin, text.invalidRecipe());
            plugin.getLogger().warning("[RecipeView] Missing revive beacon recipe definition.");
            playDenied(player);
            return false;
        }

        if (!definition.enabled()) {
            MessageUtils.info(player, plugin, text.beaconDisabled());
            playDenied(player);
            return false;
        }

        if (!isDefinitionSafe(definition)) {
            MessageUtils.failure(player, plugin, text.invalidRecipe());
            plugin.getLogger().warning("[RecipeView] Invalid or incomplete revive beacon recipe definition.");
            playDenied(player);
            return false;
        }

        // Tier 0 marks a recipe without tiers: localizedTargetName then shows the plain beacon
        // type, and nothing reads the holder's tier for BEACON_PREVIEW.
        Inventory inventory = createPreviewInventory(
                player.getUniqueId(),
                MenuType.BEACON_PREVIEW,
                RecipeTarget.BEACON,
                definition,
                0,
                text
        );
        openMenu(player, inventory, sound);
        return true;
    }

    private void openMenu(@NotNull Player player,
                          @NotNull Inventory inventory,
                          @NotNull OpenSound sound) {
        // The order matters: stop the old animation, open the new inventory, and only then start a
        // new animation. That way a close event for the previous view cannot cancel the new task,
        // and startAnimation can confirm the new view is actually the one open.
        stopAnimation(player.getUniqueId());
        player.openInventory(inventory);
        startAnimation(player);

        switch (sound) {
            case OPEN -> playOpen(player);
            case CLICK -> playClick(player);
            case BACK -> playBack(player);
            case NONE -> {
            }
        }
    }

    private @NotNull Inventory createOverviewInventory(@NotNull UUID viewerId,
                                                       @NotNull RecipeManager recipeManager,
                                                       @NotNull RecipeViewText text) {
        // Each builder creates the holder first and passes it to createInventory, so getHolder
        // identifies the view. It then attaches the inventory so getInventory can return it.
        RecipeViewHolder holder = new RecipeViewHolder(viewerId, MenuType.OVERVIEW, 0);
        Inventory inventory = Bukkit.createInventory(holder, OVERVIEW_SIZE, color(text.overviewTitle()));
        holder.attach(inventory);

        // Everything starts black and the ring is then painted red, which matches the first
        // animation frame.
        fill(inventory, blackPane);
        setSlots(inventory, OVERVIEW_BORDER_SLOTS, redPane);

        inventory.setItem(OVERVIEW_INFO_SLOT, createStyledItem(
                Material.WRITABLE_BOOK,
                text.overviewInfoName(),
                text.overviewInfoLore(),
                false
        ));

        // The heart slot summarises all tiers. The beacon slot shows the single beacon definition,
        // which may be null or invalid; it then appears with the fallback icon and the invalid
        // state.
        inventory.setItem(OVERVIEW_HEART_SLOT, createHeartCategoryEntry(recipeManager, text));
        inventory.setItem(OVERVIEW_BEACON_SLOT, createOverviewEntry(recipeManager.getReviveBeaconRecipeDefinition(), RecipeTarget.BEACON, text));

        return inventory;
    }

    private @NotNull Inventory createHeartTierInventory(@NotNull UUID viewerId,
                                                        @NotNull RecipeManager recipeManager,
                                                        @NotNull RecipeViewText text) {
        RecipeViewHolder holder = new RecipeViewHolder(viewerId, MenuType.HEART_TIERS, 0);
        Inventory inventory = Bukkit.createInventory(holder, HEART_TIERS_SIZE, color(text.heartTiersTitle()));
        holder.attach(inventory);

        fill(inventory, blackPane);
        setSlots(inventory, HEART_TIERS_BORDER_SLOTS, redPane);

        inventory.setItem(HEART_TIERS_INFO_SLOT, createStyledItem(
                Material.NETHER_STAR,
                text.heartTiersInfoName(),
                text.heartTiersInfoLore(),
                true
        ));

        // Every tier slot gets the definition for its tier even when that definition is missing,
        // disabled or invalid. createHeartTierEntry shows the state instead of hiding the slot.
        for (Map.Entry<Integer, Integer> entry : HEART_TIER_SLOTS.entrySet()) {
            int slot = entry.getKey();
            int tier = entry.getValue();
            RecipeManager.CustomRecipeDefinition definition = recipeManager.getHeartRecipeDefinition(tier);
            inventory.setItem(slot, createHeartTierEntry(definition, tier, text));
        }

        inventory.setItem(HEART_TIERS_BACK_SLOT, createBackButton(text));
        return inventory;
    }

    private @NotNull Inventory createPreviewInventory(@NotNull UUID viewerId,
                                                      @NotNull MenuType menuType,
                                                      @NotNull RecipeTarget target,
                                                      @NotNull RecipeManager.CustomRecipeDefinition definition,
                                                      int tier,
                                                      @NotNull RecipeViewText text) {
        RecipeViewHolder holder = new RecipeViewHolder(viewerId, menuType, tier);
        // Heart titles substitute {tier}; with the default text, tier 2 becomes "Heart Tier 2
        // Recipe".
        String title = target == RecipeTarget.HEART
                ? replace(text.previewHeartTitle(), "{tier}", String.valueOf(tier))
                : text.previewBeaconTitle();
        Inventory inventory = Bukkit.createInventory(holder, PREVIEW_SIZE, color(title));
        holder.attach(inventory);

        paintPreviewBackground(inventory);

        // The result is cloned so the menu never shares an ItemStack with the definition. The same
        // clone names the info item and fills the result slot.
        ItemStack result = definition.result().clone();
        inventory.setItem(INFO_SLOT, createInfoItem(target, result, tier, text));
        inventory.setItem(ARROW_SLOT, createCraftArrowItem(text));
        placeRecipeGrid(inventory, definition.shape(), definition.ingredients(), text);
        inventory.setItem(RESULT_SLOT, result);
        inventory.setItem(BACK_SLOT, createBackButton(text));

        return inventory;
    }

    private void paintPreviewBackground(@NotNull Inventory inventory) {
        // Content slots are cleared after the background fill, so positions the recipe leaves
        // blank show as empty slots rather than black panes.
        fill(inventory, blackPane);
        setSlots(inventory, PREVIEW_BORDER_SLOTS, redPane);

        for (int slot : GRID_SLOTS) {
            inventory.clear(slot);
        }

        inventory.clear(INFO_SLOT);
        inventory.clear(ARROW_SLOT);
        inventory.clear(RESULT_SLOT);
        inventory.clear(BACK_SLOT);
    }

    private void placeRecipeGrid(@NotNull Inventory inventory,
                                 @NotNull List<String> shape,
                                 @NotNull Map<Character, ItemStack> ingredients,
                                 @NotNull RecipeViewText text) {
        // The shape is read as up to three rows of up to three characters, with missing rows and
        // columns counted as spaces. For example, shape ["AB", "A"] fills slots 10, 11 and 19 and
        // leaves the other six grid slots empty.
        for (int row = 0; row < 3; row++) {
            String line = row < shape.size() ? shape.get(row) : "";

            for (int column = 0; column < 3; column++) {
                char symbol = column < line.length() ? line.charAt(column) : ' ';
                int slot = GRID_SLOTS[(row * 3) + column];

                if (symbol == ' ') {
                    inventory.clear(slot);
                    continue;
                }

                // A symbol with no ingredient, or one mapped to air, gets a barrier labelled with
                // that symbol instead of an empty slot.
                ItemStack ingredient = ingredients.get(symbol);
                if (ingredient == null || ingredient.getType().isAir()) {
                    inventory.setItem(slot, createInvalidIngredientItem(symbol, text));
                } else {
                    inventory.setItem(slot, createIngredientItem(ingredient, symbol, text));
                }
            }
        }
    }

    private @NotNull ItemStack createHeartCategoryEntry(@NotNull RecipeManager recipeManager,
                                                        @NotNull RecipeViewText text) {
        // Each heart definition falls into exactly one bucket. Null, or failing isDefinitionSafe,
        // counts as invalid; disabled is tested before safety, so a disabled broken tier counts as
        // disabled. For example, enabled, enabled, disabled, null, enabled gives 3 enabled, 1
        // disabled and 1 invalid.
        int enabled = 0;
        int disabled = 0;
        int invalid = 0;

        List<RecipeManager.CustomRecipeDefinition> definitions = recipeManager.getHeartRecipeDefinitions();
        // A null list leaves all three counts at zero.
        if (definitions != null) {
            for (RecipeManager.CustomRecipeDefinition definition : definitions) {
                if (definition == null) {
                    invalid++;
                } else if (!definition.enabled()) {
                    disabled++;
                } else if (isDefinitionSafe(definition)) {
                    enabled++;
                } else {
                    invalid++;
                }
            }
        }

        List<String> lore = new ArrayList<>();
        lore.add(replace(text.heartCategoryEnabled(), "{count}", String.valueOf(enabled)));
        lore.add(replace(text.heartCategoryDisabled(), "{count}", String.valueOf(disabled)));
        lore.add(replace(text.heartCategoryInvalid(), "{count}", String.valueOf(invalid)));
        lore.add("");
        lore.add(text.entryClick());

        // The icon glows only when at least one tier is both enabled and usable.
        return createStyledItem(Material.NETHER_STAR, text.overviewHeartName(), lore, enabled > 0);
    }

    private @NotNull ItemStack createHeartTierEntry(RecipeManager.CustomRecipeDefinition definition,
                                                    int tier,
                                                    @NotNull RecipeViewText text) {
        // The tier's own result is the icon when it has one; otherwise a nether star is used, so
        // missing tiers still get a clickable slot.
        ItemStack result = safeResultOrFallback(definition, Material.NETHER_STAR);
        List<String> lore = new ArrayList<>();
        lore.add(replace(text.heartTierValue(), "{tier}", String.valueOf(tier)));
        lore.add(replace(text.entryState(), "{state}", getStateLine(definition, text)));
        // The result name is stripped of colour codes before insertion, so it takes on the
        // template's colour.
        lore.add(replace(text.entryResult(), "{result}", stripColorSafe(getDisplayName(result))));
        lore.add("");
        lore.add(text.entryClick());

        return createStyledItem(
                result.getType(),
                replace(text.heartTierName(), "{tier}", String.valueOf(tier)),
                lore,
                isDefinitionEnabledAndSafe(definition)
        );
    }

    private @NotNull ItemStack createOverviewEntry(RecipeManager.CustomRecipeDefinition definition,
                                                   @NotNull RecipeTarget target,
                                                   @NotNull RecipeViewText text) {
        ItemStack result = safeResultOrFallback(definition, target.fallbackIcon());
        List<String> lore = new ArrayList<>();
        // Tier 0 makes localizedTargetName return the plain type name.
        lore.add(replace(text.entryType(), "{type}", localizedTargetName(target, 0, text)));
        lore.add(replace(text.entryState(), "{state}", getStateLine(definition, text)));
        lore.add(replace(text.entryResult(), "{result}", stripColorSafe(getDisplayName(result))));
        lore.add("");
        lore.add(text.entryClick());

        String name = target == RecipeTarget.HEART
                ? text.overviewHeartName()
                : text.overviewBeaconName();

        return createStyledItem(result.getType(), name, lore, isDefinitionEnabledAndSafe(definition));
    }

    private @NotNull ItemStack createInfoItem(@NotNull RecipeTarget target,
                                              @NotNull ItemStack resultItem,
                                              int tier,
                                              @NotNull RecipeViewText text) {
        // Fills the preview lore. {tier} is replaced for the beacon too, where it becomes "0".
        List<String> lore = replaceAll(
                text.previewInfoLore(),
                "{type}", localizedTargetName(target, tier, text),
                "{result}", stripColorSafe(getDisplayName(resultItem)),
                "{tier}", String.valueOf(tier)
        );

        return createStyledItem(Material.BOOK, text.previewInfoName(), lore, false);
    }

    private @NotNull ItemStack createCraftArrowItem(@NotNull RecipeViewText text) {
        // The arrow always glows, which sets it apart from the plain back button and info book.
        return createStyledItem(Material.SPECTRAL_ARROW, text.previewArrowName(), text.previewArrowLore(), true);
    }

    private @NotNull ItemStack createBackButton(@NotNull RecipeViewText text) {
        return createStyledItem(Material.ARROW, text.previewBackName(), text.previewBackLore(), false);
    }

    private @NotNull ItemStack createIngredientItem(@NotNull ItemStack ingredient,
                                                    char symbol,
                                                    @NotNull RecipeViewText text) {
        // Starts from a clone of the configured ingredient so its material and other meta stay
        // visible. It then overrides the name and lore and forces the amount to 1, so the preview
        // never shows stack sizes.
        ItemStack displayItem = Objects.requireNonNull(ingredient, "Ingredient cannot be null").clone();
        String materialName = getDisplayName(displayItem);

        ItemMeta meta = displayItem.getItemMeta();
        if (meta != null) {
            // The material name is stripped of colour before going into the template, then the
            // whole name is coloured once.
            meta.setDisplayName(color(replace(text.ingredientName(), "{material}", stripColorSafe(materialName))));

            List<String> lore = replaceAll(
                    text.ingredientLore(),
                    "{symbol}", String.valueOf(symbol),
                    "{material}", stripColorSafe(materialName)
            );

            // Each lore line is colour-translated separately, because the lore is set as a list.
            List<String> coloredLore = new ArrayList<>(lore.size());
            for (String line : lore) {
                coloredLore.add(color(line));
            }
            meta.setLore(coloredLore);

            // These flags hide attribute, enchantment and similar tooltip lines, so only the
            // custom name and lore show.
            meta.addItemFlags(
                    ItemFlag.HIDE_ATTRIBUTES,
                    ItemFlag.HIDE_ENCHANTS,
                    ItemFlag.HIDE_UNBREAKABLE,
                    ItemFlag.HIDE_DESTROYS,
                    ItemFlag.HIDE_PLACED_ON
            );
            displayItem.setItemMeta(meta);
        }

        displayItem.setAmount(1);
        return displayItem;
    }

    private @NotNull ItemStack createInvalidIngredientItem(char symbol, @NotNull RecipeViewText text) {
        return createStyledItem(
                Material.BARRIER,
                text.invalidIngredientName(),
                replaceAll(text.invalidIngredientLore(), "{symbol}", String.valueOf(symbol)),
                false
        );
    }

    private @NotNull ItemStack createPane(@NotNull Material material) {
        // A single space as the name gives the filler pane an effectively blank tooltip.
        return createStyledItem(material, " ", Collections.emptyList(), false);
    }

    private @NotNull ItemStack createStyledItem(@NotNull Material material,
                                                @NotNull String name,
                                                @Nullable List<String> lore,
                                                boolean glowing) {
        // A null or air material is replaced by a barrier, because an air stack carries no meta
        // and could not hold a name.
        Material safeMaterial = material != null && !material.isAir() ? material : Material.BARRIER;
        ItemStack item = new ItemStack(safeMaterial);
        ItemMeta meta = item.getItemMeta();
        // Without meta, the plain item is returned unnamed.
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(color(name));
        // A null or empty lore list leaves the item without lore rather than setting an empty one.
        if (lore != null && !lore.isEmpty()) {
            List<String> coloredLore = new ArrayList<>(lore.size());
            for (String line : lore) {
                coloredLore.add(color(line));
            }
            meta.setLore(coloredLore);
        }

        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_UNBREAKABLE,
                ItemFlag.HIDE_DESTROYS,
                ItemFlag.HIDE_PLACED_ON
        );

        item.setItemMeta(meta);
        // The glow comes from Unbreaking I, added after the meta is set. HIDE_ENCHANTS keeps the
        // enchantment line out of the tooltip while the shimmer remains.
        if (glowing) {
            item.addUnsafeEnchantment(Enchantment.UNBREAKING, 1);
        }
        return item;
    }

    private boolean isDefinitionSafe(RecipeManager.CustomRecipeDefinition definition) {
        // A definition is usable only when its own valid flag is set and every part the preview
        // needs is present.
        if (definition == null || !definition.valid()) {
            return false;
        }

        ItemStack result = definition.result();
        List<String> shape = definition.shape();
        Map<Character, ItemStack> ingredients = definition.ingredients();
        // The result must be non-air, the shape at most three rows, and the ingredient map
        // present.
        if (result == null || result.getType().isAir() || shape == null || shape.size() > 3 || ingredients == null) {
            return false;
        }

        // Each row must be at most three characters, and every non-space symbol must map to a
        // non-air ingredient. For example, row "A B" needs entries for A and B, and a missing B
        // makes the whole recipe unusable. Empty rows and an empty shape pass.
        for (String row : shape) {
            if (row == null || row.length() > 3) {
                return false;
            }

            for (int index = 0; index < row.length(); index++) {
                char symbol = row.charAt(index);
                if (symbol == ' ') {
                    continue;
                }

                ItemStack ingredient = ingredients.get(symbol);
                if (ingredient == null || ingredient.getType().isAir()) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isDefinitionEnabledAndSafe(RecipeManager.CustomRecipeDefinition definition) {
        // Null-safe combination used to decide whether overview and tier icons glow.
        return definition != null && definition.enabled() && isDefinitionSafe(definition);
    }

    private @NotNull ItemStack safeResultOrFallback(RecipeManager.CustomRecipeDefinition definition,
                                                    Material fallback) {
        // Only a present, non-air result is used, and it is cloned. Otherwise a new stack of the
        // fallback is made, or a barrier when the fallback is null or air.
        if (definition != null && definition.result() != null && !definition.result().getType().isAir()) {
            return definition.result().clone();
        }

        return new ItemStack(fallback != null && !fallback.isAir() ? fallback : Material.BARRIER);
    }

    private @NotNull String getStateLine(RecipeManager.CustomRecipeDefinition definition,
                                         @NotNull RecipeViewText text) {
        // Null counts as invalid, disabled wins over invalid, and only enabled definitions are
        // checked with isDefinitionSafe.
        if (definition == null) {
            return text.stateInvalid();
        }

        if (!definition.enabled()) {
            return text.stateDisabled();
        }

        return isDefinitionSafe(definition) ? text.stateEnabled() : text.stateInvalid();
    }

    private @NotNull String localizedTargetName(@NotNull RecipeTarget target,
                                                int tier,
                                                @NotNull RecipeViewText text) {
        return switch (target) {
            // A positive tier gives the tier-specific name, for example "Heart Tier 4" by default;
            // tier 0 gives the plain heart name.
            case HEART -> tier > 0 ? replace(text.typeHeartTier(), "{tier}", String.valueOf(tier)) : text.typeHeart();
            case BEACON -> text.typeBeacon();
            case ALL -> text.typeAll();
        };
    }

    private void startAnimation(@NotNull Player player) {
        UUID playerId = player.getUniqueId();
        // Any previous task for this player is cancelled first, so no player ever has two timers.
        stopAnimation(playerId);

        Inventory topInventory = player.getOpenInventory().getTopInventory();
        // No task starts when the player's top inventory is not a recipe view built for them, for
        // example when the open did not take effect.
        if (!(topInventory.getHolder() instanceof RecipeViewHolder holder) || !holder.viewerId().equals(playerId)) {
            return;
        }

        // Runs every 12 ticks after a 12-tick delay, about 0.6 seconds at 20 ticks per second;
        // each run flips the border colour.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(
                plugin,
                () -> tickAnimation(playerId),
                12L,
                12L
        );
        animations.put(playerId, new AnimationSession(task));
        // The first frame is painted red at once. The first tick then turns the ring black, and
        // the next turns it red again.
        animateBorder(topInventory, holder.menuType(), false);
    }

    private void tickAnimation(@NotNull UUID playerId) {
        // The task cleans up after itself when the player has left or now has another inventory
        // open, so a missed close event cannot leave the timer running.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            stopAnimation(playerId);
            return;
        }

        Inventory topInventory = player.getOpenInventory().getTopInventory();
        if (!(topInventory.getHolder() instanceof RecipeViewHolder holder) || !holder.viewerId().equals(playerId)) {
            stopAnimation(playerId);
            return;
        }

        AnimationSession session = animations.get(playerId);
        // Without a session there is no phase to flip, so nothing is painted.
        if (session == null) {
            return;
        }

        session.darkPhase = !session.darkPhase;
        animateBorder(topInventory, holder.menuType(), session.darkPhase);
    }

    private void animateBorder(@NotNull Inventory inventory,
                               @NotNull MenuType menuType,
                               boolean darkPhase) {
        // The menu type selects which ring to repaint; the preview ring covers both preview menus
        // and skips the back slot.
        List<Integer> borderSlots = switch (menuType) {
            case OVERVIEW -> OVERVIEW_BORDER_SLOTS;
            case HEART_TIERS -> HEART_TIERS_BORDER_SLOTS;
            case HEART_PREVIEW, BEACON_PREVIEW -> PREVIEW_BORDER_SLOTS;
        };

        setSlots(inventory, borderSlots, darkPhase ? blackPane : redPane);
    }

    private void stopAnimation(@NotNull UUID playerId) {
        // The session is removed before its task is cancelled, so repeated calls are harmless: a
        // second call finds nothing.
        AnimationSession session = animations.remove(playerId);
        if (session != null) {
            session.task.cancel();
        }
    }

    private void fill(@NotNull Inventory inventory, @NotNull ItemStack template) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // A fresh clone goes into each slot so no two slots share a stack.
            inventory.setItem(slot, template.clone());
        }
    }

    private void setSlots(@NotNull Inventory inventory,
                          @NotNull List<Integer> slots,
                          @NotNull ItemStack template) {
        for (int slot : slots) {
            // Slots outside the inventory are skipped instead of throwing, so a ring list cannot
            // fail on a smaller inventory.
            if (slot >= 0 && slot < inventory.getSize()) {
                inventory.setItem(slot, template.clone());
            }
        }
    }

    private @NotNull String getDisplayName(@Nullable ItemStack item) {
        // "Unknown" covers null and air stacks.
        if (item == null || item.getType().isAir()) {
            return "Unknown";
        }

        ItemMeta meta = item.getItemMeta();
        // A custom display name is returned as is, colour codes included; the callers strip
        // colours afterwards.
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }

        return prettify(item.getType());
    }

    private @NotNull String prettify(@Nullable Material material) {
        if (material == null) {
            return "Unknown";
        }

        // Turns the enum name into title-case words; for example, RED_STAINED_GLASS_PANE becomes
        // "Red Stained Glass Pane". Blank pieces from doubled underscores are skipped.
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(' ');
            }

            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }

        return builder.toString();
    }

    private @NotNull String stripColorSafe(@Nullable String input) {
        if (input == null) {
            return "Unknown";
        }

        // Falls back to the original input when stripColor returns null.
        String stripped = ChatColor.stripColor(input);
        return stripped == null ? input : stripped;
    }

    private @NotNull String color(@Nullable String input) {
        // Translates '&' codes into Minecraft colour codes; null becomes an empty string, so
        // titles and names are never null.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    private @NotNull String lang(@NotNull String key, @NotNull String fallback) {
        // Without a language manager every key uses its fallback. A null or blank value also falls
        // back, so an emptied language entry never blanks a label.
        LangManager manager = plugin.getLangManager();
        if (manager == null) {
            return fallback;
        }

        String value = manager.getOrDefault(key, fallback);
        return value == null || value.isBlank() ? fallback : value;
    }

    private @NotNull List<String> langList(@NotNull String key, @NotNull List<String> fallback) {
        LangManager manager = plugin.getLangManager();
        if (manager == null) {
            // Both branches return an immutable copy, so the text bundle cannot be changed through
            // the lists it holds.
            return List.copyOf(fallback);
        }

        List<String> values = manager.getColoredStringList(key, fallback);
        return values == null ? List.copyOf(fallback) : List.copyOf(values);
    }

    private @NotNull String replace(@Nullable String input,
                                    @Nullable String target,
                                    @Nullable String value) {
        // Null input yields an empty string, and a null value removes the placeholder.
        if (input == null) {
            return "";
        }

        return input.replace(target == null ? "" : target, value == null ? "" : value);
    }

    private @NotNull List<String> replaceAll(@Nullable List<String> input, @NotNull String... replacements) {
        // Replacements come as target-value pairs applied in order to every line; a trailing
        // unpaired element is ignored, and null or empty targets are skipped. For example,
        // {symbol}->"A" and {material}->"Iron Ingot" turn "{symbol}: {material}" into "A: Iron
        // Ingot". Null lines become empty strings.
        if (input == null || input.isEmpty()) {
            return List.of();
        }

        List<String> result = new ArrayList<>(input.size());
        for (String line : input) {
            String updated = line == null ? "" : line;
            for (int index = 0; index + 1 < replacements.length; index += 2) {
                String target = replacements[index];
                String value = replacements[index + 1];
                if (target == null || target.isEmpty()) {
                    continue;
                }
                updated = updated.replace(target, value == null ? "" : value);
            }
            result.add(updated);
        }
        return List.copyOf(result);
    }

    private @NotNull List<String> partialMatches(@Nullable String input, @NotNull List<String> options) {
        // Input is trimmed and lowercased, and an empty input matches every option. For example,
        // "HE" yields [heart], and an empty second argument yields 1 to 5. The option is returned
        // in its own spelling.
        String normalized = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                matches.add(option);
            }
        }
        return matches;
    }

    private @Nullable Integer parseTier(@Nullable String input) {
        if (input == null) {
            return null;
        }

        try {
            // Surrounding spaces are trimmed before parsing. " 3 " gives 3; "0" and "6" fall
            // outside the bounds and give null; "abc" throws, which also gives null.
            int tier = Integer.parseInt(input.trim());
            return tier >= MIN_HEART_TIER && tier <= MAX_HEART_TIER ? tier : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private void sendUsage(@NotNull Player player, @NotNull RecipeViewText text) {
        // Usage errors get the denied sound, like the other refusals.
        MessageUtils.failure(player, plugin, text.usage());
        playDenied(player);
    }

    private void playOpen(@NotNull Player player) {
        // Open, click and back differ only in sound and pitch; back uses the click sound at pitch
        // 0.9 instead of 1.15.
        player.playSound(player.getLocation(), Sound.BLOCK_ENDER_CHEST_OPEN, 0.8f, 1.05f);
    }

    private void playClick(@NotNull Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.15f);
    }

    private void playBack(@NotNull Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 0.9f);
    }

    private void playDenied(@NotNull Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
    }

    private @NotNull String getNoPermissionMessage() {
        // Falls back to a fixed red message when no config manager is available.
        return plugin.getConfigManager() == null
                ? "&cYou do not have permission!"
                : plugin.getConfigManager().getNoPermission();
    }

    private @NotNull RecipeViewText loadText() {
        // Builds a fresh text bundle on every call, so changed language values show on the next
        // command, click or refresh. The arguments must follow the record's component order: every
        // component is a string or a string list, so a swap would still compile.
        return new RecipeViewText(
                lang("recipeview.errors.players-only", "&cOnly players can use this command."),
                lang("recipeview.gui.overview.title", "&4&lLifesteal Recipes"),
                lang("recipeview.gui.overview.info.name", "&c&lRecipe Browser"),
                langList(
                        "recipeview.gui.overview.info.lore",
                        List.of(
                                "&7Select a recipe category.",
                                "&7This menu is &fread-only&7.",
                                "",
                                "&8Heart Tiers and Revive Beacon"
                        )
                ),
                lang("recipeview.gui.overview.entry.type", "&8» &7Type: &f{type}"),
                lang("recipeview.gui.overview.entry.state", "&8» &7State: {state}"),
                lang("recipeview.gui.overview.entry.result", "&8» &7Result: &f{result}"),
                lang("recipeview.gui.overview.entry.click", "&cClick to open."),
                lang("recipeview.gui.overview.heart.name", "&c&lHeart Recipes"),
                lang("recipeview.gui.overview.beacon.name", "&b&lRevive Beacon"),
                lang("recipeview.gui.heart-tiers.title", "&4&lHeart Recipe Tiers"),
                lang("recipeview.gui.heart-tiers.info.name", "&c&lHeart Progression"),
                langList(
                        "recipeview.gui.heart-tiers.info.lore",
                        List.of(
                                "&7Choose a heart tier to view.",
                                "&7Higher tiers require rarer items.",
                                "",
                                "&8Tier 2-5 use previous-tier hearts."
                        )
                ),
                lang("recipeview.gui.heart-tiers.entry.name", "&c&lHeart Tier {tier}"),
                lang("recipeview.gui.heart-tiers.entry.value", "&8» &7Heart Value: &c+{tier}"),
                lang("recipeview.gui.heart-tiers.category.enabled", "&8» &7Enabled tiers: &a{count}"),
                lang("recipeview.gui.heart-tiers.category.disabled", "&8» &7Disabled tiers: &e{count}"),
                lang("recipeview.gui.heart-tiers.category.invalid", "&8» &7Invalid tiers: &c{count}"),
                lang("recipeview.gui.preview.heart.title", "&4&lHeart Tier {tier} Recipe"),
                lang("recipeview.gui.preview.beacon.title", "&4&lRevive Beacon Recipe"),
                lang("recipeview.gui.preview.info.name", "&c&lRecipe Details"),
                langList(
                        "recipeview.gui.preview.info.lore",
                        List.of(
                                "&7This is a preview only.",
                                "&7You cannot move or take items here.",
                                "",
                                "&8» &7Type: &f{type}",
                                "&8» &7Result: &f{result}"
                        )
                ),
                lang("recipeview.gui.preview.arrow.name", "&6&lCrafts Into"),
                langList(
                        "recipeview.gui.preview.arrow.lore",
                        List.of(
                                "&7Follow the &cleft recipe grid&7.",
                                "&7The result appears on the &aright&7.",
                                "",
                                "&8This is a visual guide."
                        )
                ),
                lang("recipeview.gui.preview.back.name", "&e&lBack"),
                langList("recipeview.gui.preview.back.lore", List.of("&7Return to the previous menu.")),
                lang("recipeview.gui.preview.ingredient.name", "&f{material}"),
                langList(
                        "recipeview.gui.preview.ingredient.lore",
                        List.of(
                                "&8» &7Recipe Symbol: &f{symbol}",
                                "&8» &7Material: &f{material}"
                        )
                ),
                lang("recipeview.gui.preview.invalid-ingredient.name", "&4&lInvalid Ingredient"),
                langList("recipeview.gui.preview.invalid-ingredient.lore", List.of("&7Missing mapping for symbol: &f{symbol}")),
                lang("recipeview.state.enabled", "&aEnabled"),
                lang("recipeview.state.disabled", "&eDisabled"),
                lang("recipeview.state.invalid", "&cInvalid"),
                lang("recipeview.types.heart", "Heart"),
                lang("recipeview.types.heart-tier", "Heart Tier {tier}"),
                lang("recipeview.types.beacon", "Revive Beacon"),
                lang("recipeview.types.all", "All Recipes"),
                lang("recipeview.usage", "&cUsage: /recipeview <all|beacon|heart [1-5]>"),
                lang("recipeview.errors.no-system", "&cRecipe system is not available."),
                lang("recipeview.errors.heart-tier-disabled", "&cHeart Tier {tier} crafting is currently disabled."),
                lang("recipeview.errors.beacon-disabled", "&cRevive beacon crafting is currently disabled."),
                lang("recipeview.errors.invalid", "&cThis recipe is invalid in config.yml. Check the console."),
                lang("recipeview.errors.internal", "&4An unexpected recipe-menu error occurred. &7Check the console.")
        );
    }

    private static @NotNull Map<Integer, Integer> createHeartTierSlots() {
        // The LinkedHashMap keeps tiers 1 to 5 in insertion order, and the map is then wrapped
        // read-only.
        Map<Integer, Integer> slots = new LinkedHashMap<>();
        slots.put(HEART_TIER_1_SLOT, 1);
        slots.put(HEART_TIER_2_SLOT, 2);
        slots.put(HEART_TIER_3_SLOT, 3);
        slots.put(HEART_TIER_4_SLOT, 4);
        slots.put(HEART_TIER_5_SLOT, 5);
        return Collections.unmodifiableMap(slots);
    }

    /**
     * Texts resolved for one command, click or refresh, with placeholders such as {tier}, {count}
     * and {symbol} still unreplaced; colour translation happens when titles and items are built.
     */
    private record RecipeViewText(
            String playersOnly,
            String overviewTitle,
            String overviewInfoName,
            List<String> overviewInfoLore,
            String entryType,
            String entryState,
            String entryResult,
            String entryClick,
            String overviewHeartName,
            String overviewBeaconName,
            String heartTiersTitle,
            String heartTiersInfoName,
            List<String> heartTiersInfoLore,
            String heartTierName,
            String heartTierValue,
            String heartCategoryEnabled,
            String heartCategoryDisabled,
            String heartCategoryInvalid,
            String previewHeartTitle,
            String previewBeaconTitle,
            String previewInfoName,
            List<String> previewInfoLore,
            String previewArrowName,
            List<String> previewArrowLore,
            String previewBackName,
            List<String> previewBackLore,
            String ingredientName,
            List<String> ingredientLore,
            String invalidIngredientName,
            List<String> invalidIngredientLore,
            String stateEnabled,
            String stateDisabled,
            String stateInvalid,
            String typeHeart,
            String typeHeartTier,
            String typeBeacon,
            String typeAll,
            String usage,
            String noSystem,
            String heartTierDisabled,
            String beaconDisabled,
            String invalidRecipe,
            String internalError
    ) {
    }

    /**
     * Which menu a view shows; it drives click routing, the ring the animation paints, and what
     * refreshOpenViews reopens.
     */
    private enum MenuType {
        OVERVIEW,
        HEART_TIERS,
        HEART_PREVIEW,
        BEACON_PREVIEW
    }

    /**
     * Sound played after a menu opens; refreshOpenViews uses NONE so rebuilt views open silently.
     */
    private enum OpenSound {
        OPEN,
        CLICK,
        BACK,
        NONE
    }

    /**
     * Command targets, each with an icon used when a definition has no usable result.
     */
    private enum RecipeTarget {
        HEART(Material.NETHER_STAR),
        BEACON(Material.BEACON),
        ALL(Material.BOOK);

        private final Material fallbackIcon;

        RecipeTarget(@NotNull Material fallbackIcon) {
            this.fallbackIcon = Objects.requireNonNull(fallbackIcon, "fallbackIcon");
        }

        private static @Nullable RecipeTarget fromInput(@Nullable String input) {
            if (input == null) {
                return null;
            }

            // Matches trimmed, lowercased aliases; for example, " Revive " gives BEACON. Anything
            // unlisted gives null, which onCommand turns into the usage message.
            return switch (input.trim().toLowerCase(Locale.ROOT)) {
                case "heart", "hearts" -> HEART;
                case "beacon", "revivebeacon", "revive", "rb" -> BEACON;
                case "all", "overview", "gui" -> ALL;
                default -> null;
            };
        }

        private @NotNull Material fallbackIcon() {
            return fallbackIcon;
        }
    }

    /**
     * Marks an inventory as a recipe view: the event handlers and refreshOpenViews recognise views
     * only by getHolder being this type, and read the viewer, menu and tier from it.
     */
    private static final class RecipeViewHolder implements InventoryHolder {

        private final UUID viewerId;
        private final MenuType menuType;
        /**
         * Tier number for HEART_PREVIEW; the other menus store 0.
         */
        private final int tier;
        /**
         * Set once by attach right after Bukkit.createInventory, because the holder has to exist
         * before its inventory.
         */
        private Inventory inventory;

        private RecipeViewHolder(@NotNull UUID viewerId,
                                 @NotNull MenuType menuType,
                                 int tier) {
            this.viewerId = Objects.requireNonNull(viewerId, "viewerId");
            this.menuType = Objects.requireNonNull(menuType, "menuType");
            this.tier = tier;
        }

        private @NotNull UUID viewerId() {
            return viewerId;
        }

        private @NotNull MenuType menuType() {
            return menuType;
        }

        private int tier() {
            return tier;
        }

        private void attach(@NotNull Inventory inventory) {
            // A second attach throws, keeping each holder tied to exactly one inventory.
            if (this.inventory != null) {
                throw new IllegalStateException("Inventory holder is already attached.");
            }
            this.inventory = Objects.requireNonNull(inventory, "inventory");
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Timer handle for one viewer plus the current colour phase. darkPhase starts false to match
     * the red first frame and is flipped on each tickAnimation.
     */
    private static final class AnimationSession {

        private final BukkitTask task;
        private boolean darkPhase;

        private AnimationSession(@NotNull BukkitTask task) {
            this.task = Objects.requireNonNull(task, "task");
        }
    }
}
