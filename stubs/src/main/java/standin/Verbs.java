// Stand-in server: the console verbs that drive players (join, chat, commands, deaths, items, inventories, crafting).
package standin;

import java.util.*;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Turns console lines into player joins, chat, commands, damage, deaths and inventory actions;
 * several verbs fire fewer events or take simpler steps than a real server does for the same
 * action.
 */
final class Verbs {
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        for (String u : List.of("join <name> [op]", "quit <name>", "perm <name> <node> <true|false>", "as <name> /<command> [args] | as <name> <chat text>",
                "tab <name> /<command> [args]", "commands <name>", "kill <killer> <victim> [melee|arrow|tnt|potion|wolf]", "die <name> [damage cause]",
                "hit <attacker> <victim> <damage> [melee|arrow|tnt|potion]", "trap <name> <block material> <damage>", "move <name> <x> <y> <z>",
                "give <name> <material> [amount]", "hold <name> <hotbar slot 0-8>", "use <name>", "craft <name> <9 cells: storage slot or ->",
                "click <name> <raw slot>", "close <name>", "view <name>", "inv <name>", "status <name>", "papi <name> <text>", "wait <seconds>", "stop")) {
            USAGE.put(u.split(" ")[0], u);
        }
    }

    private final StandInServer server;
    private String line;
    private String[] a;

    Verbs(StandInServer server) { this.server = server; }

    private static final class UsageException extends RuntimeException {
        UsageException(String message) { super(message); }
    }

    /** Runs one console line; a bad line prints "? usage", a failing one its stack trace. */
    void exec(String consoleLine) {
        line = consoleLine.stripLeading();
        a = line.split("\\s+");
        try {
            if (line.isBlank() || line.startsWith("#")) return;
            if (line.startsWith("/")) dispatch(server.console, line.substring(1));
            else verb();
        } catch (UsageException e) {
            server.print("? " + e.getMessage());
        } catch (RuntimeException e) {
            server.printTrace("Console line failed: " + line, e);
        }
    }

    private void verb() {
        if (!USAGE.containsKey(a[0])) throw new UsageException("unknown command '" + a[0] + "'; commands: " + String.join(", ", USAGE.keySet()));
        switch (a[0]) {
            case "join" -> join(word(1), a.length > 2 && a[2].equals("op"));
            case "quit" -> online(1).quit();
            case "perm" -> known(1).permissions.put(word(2).toLowerCase(Locale.ROOT), Boolean.parseBoolean(word(3)));
            case "as" -> {
                StandInPlayer p = online(1);
                String text = rest(2);
                if (text.startsWith("/")) playerCommand(p, text);
                else chat(p, text);
            }
            case "tab" -> tab(online(1), rest(2));
            case "commands" -> commands(online(1));
            case "kill" -> {
                StandInPlayer killer = online(1), victim = online(2);
                String kind = a.length > 3 ? a[3] : "melee";
                // The fatal hit is never fired as a damage event; only PlayerDeathEvent reaches
                // listeners, while a real server fires EntityDamageEvent for the killing blow
                // first.
                victim.lastDamage = new EntityDamageByEntityEvent(damager(killer, kind), victim, cause(kind), victim.health);
                victim.killer = killer;
                death(victim, deathMessage(victim, killer, kind));
            }
            case "die" -> {
                StandInPlayer p = online(1);
                DamageCause cause = a.length > 2 ? parse(() -> DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT))) : DamageCause.FALL;
                // As with kill, the death comes with no damage event, which a real server would
                // fire for the fall or other cause first.
                p.lastDamage = new EntityDamageEvent(p, cause, p.health);
                p.killer = null;
                death(p, p.getName() + (cause == DamageCause.FALL ? " fell from a high place" : " died"));
            }
            case "hit" -> {
                StandInPlayer attacker = online(1), victim = online(2);
                String kind = a.length > 4 ? a[4] : "melee";
                EntityDamageEvent e = new EntityDamageByEntityEvent(damager(attacker, kind), victim, cause(kind), number(3));
                damage(victim, e, attacker, "[hit] " + attacker.getName() + " -> " + victim.getName(), deathMessage(victim, attacker, kind));
            }
            case "trap" -> {
                StandInPlayer p = online(1);
                Material m = material(2);
                Entities.BlockImpl b = server.world.blockAt(p.location);
                Block feet = new Entities.BlockImpl(server.world, b.x(), b.y(), b.z(), m);
                DamageCause cause = switch (m) {
                    case LAVA -> DamageCause.LAVA;
                    case MAGMA_BLOCK -> DamageCause.HOT_FLOOR;
                    case FIRE, SOUL_FIRE, CAMPFIRE, SOUL_CAMPFIRE -> DamageCause.FIRE;
                    default -> DamageCause.CONTACT;
                };
                damage(p, new EntityDamageByBlockEvent(feet, p, cause, number(3)), null, "[trap] " + p.getName(), p.getName() + " died to " + m);
            }
            // The position changes without a PlayerMoveEvent, which a real server fires for
            // movement.
            case "move" -> online(1).location = new Location(server.world, number(2), number(3), number(4));
            case "give" -> {
                StandInPlayer p = online(1);
                Material m = material(2);
                int amount = a.length > 3 ? (int) number(3) : 1;
                ItemStack left = p.inventory.addItem(new ItemStack(m, amount)).get(0);
                int got = amount - (left == null ? 0 : left.getAmount());
                if (got > 0) server.print("[" + p.getName() + "] received " + got + " x " + m);
                if (left != null) server.print("[" + p.getName() + "] no room for " + left.getAmount() + " x " + m);
            }
            case "hold" -> {
                int slot = (int) number(2);
                if (slot < 0 || slot > 8) throw new UsageException(USAGE.get("hold"));
                // The held slot changes without the PlayerItemHeldEvent a real server fires.
                online(1).inventory.held = slot;
            }
            case "use" -> use(online(1));
            case "craft" -> craft(online(1));
            case "click" -> click(online(1), (int) number(2));
            case "close" -> online(1).closeInventory();
            case "view" -> view(online(1));
            case "inv" -> inv(known(1));
            case "status" -> status(known(1));
            case "papi" -> {
                StandInPlayer p = server.players.get(word(1).toLowerCase(Locale.ROOT));
                String text = rest(2);
                server.print("[papi] " + (p != null && p.online ? PlaceholderAPI.setPlaceholders(p, text) : PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(a[1]), text)));
            }
            case "wait" -> {
                for (long i = Math.round(number(1) * 20); i > 0; i--) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    server.tick();
                }
            }
            default -> server.stop();
        }
    }

    // ---------------------------------------------------------------- arguments

    private String word(int i) {
        if (i >= a.length) throw new UsageException(USAGE.get(a[0]));
        return a[i];
    }

    /** The rest of the line from token i on, spacing kept (so a trailing space stays). */
    private String rest(int i) {
        word(i);
        return line.split("\\s+", i + 1)[i];
    }

    private double number(int i) { return parse(() -> Double.parseDouble(word(i))); }

    private Material material(int i) { return parse(() -> Objects.requireNonNull(Material.matchMaterial(word(i)))); }

    private <T> T parse(java.util.concurrent.Callable<T> f) {
        try {
            return f.call();
        } catch (UsageException e) {
            throw e;
        } catch (Exception e) {
            throw new UsageException(USAGE.get(a[0]));
        }
    }

    private StandInPlayer known(int i) {
        StandInPlayer p = server.players.get(word(i).toLowerCase(Locale.ROOT));
        if (p == null) throw new UsageException("no player named " + a[i]);
        return p;
    }

    private StandInPlayer online(int i) {
        StandInPlayer p = known(i);
        if (!p.online) throw new UsageException(p.getName() + " is not online");
        return p;
    }

    // ---------------------------------------------------------------- joining, chat and commands

    private void join(String name, boolean op) {
        StandInPlayer p = server.players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(server, name, server.world));
        if (p.online) throw new UsageException(p.getName() + " is already online");
        p.op |= op;
        p.playedBefore = server.userCache.containsKey(name.toLowerCase(Locale.ROOT));
        p.online = true;
        server.remember(p);
        PlayerJoinEvent event = new PlayerJoinEvent(p, p.getName() + " joined the game");
        server.callEvent(event);
        if (p.online && event.getJoinMessage() != null) server.print("", event.getJoinMessage());
    }

    /** Fires AsyncPlayerChatEvent on its own thread and waits for it. */
    private void chat(StandInPlayer p, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text);
        Thread thread = new Thread(() -> server.callEvent(event), "Async Chat Thread - " + p.getName());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!event.isCancelled()) server.print("<" + p.getName() + "> " + event.getMessage());
    }

    private void playerCommand(StandInPlayer p, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
        server.callEvent(event);
        if (!event.isCancelled()) dispatch(p, event.getMessage().substring(1));
    }

    /** Runs "label args" as the sender typed it. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = server.commandMap.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            server.printTrace("[Server] SEVERE: Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Prints the tab completions of a command line (a trailing space completes an empty argument). */
    private void tab(StandInPlayer p, String text) {
        if (!text.startsWith("/")) throw new UsageException(USAGE.get("tab"));
        String[] parts = text.substring(1).split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = server.commandMap.get(label);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result = null;
        // Without a space after the label a real server offers matching command names; here such a
        // line prints (none).
        if (command != null && args.length > 0 && (command.getPermission() == null || p.hasPermission(command.getPermission()))) {
            result = command.tabComplete(p, label, args);
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            if (result == null) result = server.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        server.print("[" + p.getName() + " tab] " + (result == null || result.isEmpty() ? "(none)" : String.join(", ", result)));
    }

    /** Fires PlayerCommandSendEvent with every plug-in label (and a few vanilla ones) and prints what is left. */
    private void commands(StandInPlayer p) {
        Collection<String> labels = new ArrayList<>(List.of("help", "minecraft:help", "msg", "minecraft:msg", "list", "minecraft:list"));
        labels.addAll(server.commandMap.keySet());
        server.callEvent(new PlayerCommandSendEvent(p, labels));
        server.print("[" + p.getName() + " commands] " + String.join(", ", new TreeSet<>(labels)));
    }

    // ---------------------------------------------------------------- damage and death

    private Entity damager(StandInPlayer attacker, String kind) {
        return switch (kind) {
            case "melee" -> attacker;
            case "arrow" -> new Entities.ArrowImpl(attacker);
            case "tnt" -> new Entities.TntImpl(attacker);
            case "potion" -> new Entities.PotionImpl(attacker);
            case "wolf" -> new Entities.Wolf(attacker);
            default -> throw new UsageException(USAGE.get(a[0]));
        };
    }

    private static DamageCause cause(String kind) {
        return switch (kind) {
            case "arrow" -> DamageCause.PROJECTILE;
            case "tnt" -> DamageCause.ENTITY_EXPLOSION;
            case "potion" -> DamageCause.MAGIC;
            default -> DamageCause.ENTITY_ATTACK;
        };
    }

    private static String deathMessage(Player victim, Player killer, String kind) {
        return victim.getName() + switch (kind) {
            case "arrow" -> " was shot by ";
            case "tnt" -> " was blown up by ";
            case "potion" -> " was killed by magic from ";
            default -> " was slain by ";
        } + killer.getName() + (kind.equals("wolf") ? "'s Wolf" : "");
    }

    /** Fires the damage event; unless cancelled, takes the damage off (the attacker becomes the killer) and kills at 0 health. */
    private void damage(StandInPlayer victim, EntityDamageEvent event, Player killer, String label, String deathMessage) {
        double base = event.getDamage();
        server.callEvent(event);
        if (event.isCancelled()) {
            server.print(label + ": cancelled");
            return;
        }
        victim.lastDamage = event;
        victim.killer = killer;
        // Health drops by getDamage, the base amount, whereas a real server subtracts the final
        // damage after armor and other modifiers.
        victim.health = Math.max(0, victim.health - event.getDamage());
        server.print(String.format(Locale.ROOT, "%s: %.1f -> %.1f", label, base, event.getDamage()));
        if (victim.health <= 0) death(victim, deathMessage);
    }

    /** Fires PlayerDeathEvent, prints its message and respawns the player at full health. */
    private void death(StandInPlayer victim, String message) {
        victim.health = 0;
        victim.dead = true;
        PlayerDeathEvent event = new PlayerDeathEvent(victim, message);
        server.callEvent(event);
        if (event.getDeathMessage() != null) server.print("", event.getDeathMessage());
        // The player respawns at once with no PlayerRespawnEvent; a real server leaves them dead
        // until they choose to respawn.
        victim.health = victim.maxHealth();
        victim.dead = false;
    }

    // ---------------------------------------------------------------- items, inventories and crafting

    /** Right-click with the main hand; an uncancelled block is placed. */
    private void use(StandInPlayer p) {
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.inventory.getItem(p.inventory.held), EquipmentSlot.HAND);
        server.callEvent(event);
        ItemStack hand = p.inventory.getItem(p.inventory.held);
        // A real server places nothing on a click in air and fires BlockPlaceEvent before any
        // placement; here the block goes at the player's own position with no such event.
        if (event.isCancelled() || hand == null || !hand.getType().isBlock()) return;
        hand.setAmount(hand.getAmount() - 1);
        server.world.place(p.location, hand.getType());
        server.print("[" + p.getName() + "] placed " + hand.getType());
    }

    /** Puts one item of each named storage slot into a 3x3 grid, fires the crafting events and crafts or gives the items back. */
    private void craft(StandInPlayer p) {
        if (a.length != 11) throw new UsageException(USAGE.get("craft"));
        int[] from = new int[9];
        Map<Integer, Integer> needed = new HashMap<>();
        for (int i = 0; i < 9; i++) {
            String cell = a[i + 2];
            from[i] = cell.equals("-") ? -1 : parse(() -> Integer.parseInt(cell));
            if (from[i] < -1 || from[i] > 35) throw new UsageException("slot " + from[i] + " is not a storage slot (0-35)");
            if (from[i] >= 0) needed.merge(from[i], 1, Integer::sum);
        }
        needed.forEach((slot, n) -> {
            ItemStack s = p.inventory.getItem(slot);
            if (s == null || s.getAmount() < n) throw new UsageException("slot " + slot + " holds fewer than " + n + " items");
        });
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            if (from[i] < 0) continue;
            ItemStack s = p.inventory.getItem(from[i]);
            matrix[i] = s.clone();
            matrix[i].setAmount(1);
            s.setAmount(s.getAmount() - 1);
        }
        Inventories.CraftInv grid = new Inventories.CraftInv(9, null);
        grid.setMatrix(matrix);
        // Only shaped recipes are tried, so shapeless ones never craft here as they would on a
        // real server.
        grid.recipe = server.recipes.values().stream().filter(r -> r instanceof ShapedRecipe s && matches(s, matrix)).findFirst().orElse(null);
        grid.setResult(grid.recipe == null ? null : grid.recipe.getResult());
        InventoryView view = new Inventories.View(grid, p.inventory, p, "Crafting");
        server.callEvent(new PrepareItemCraftEvent(grid, view));
        boolean crafted = false;
        if (grid.getResult() != null) {
            CraftItemEvent event = new CraftItemEvent(grid.recipe, view);
            server.callEvent(event);
            crafted = !event.isCancelled() && grid.getResult() != null;
        }
        ItemStack result = crafted ? grid.getResult().clone() : null;
        for (int i = 0; i < 9 && !crafted; i++) {
            ItemStack s = from[i] < 0 ? null : p.inventory.getItem(from[i]);
            if (from[i] < 0) continue;
            if (s == null) p.inventory.setItem(from[i], matrix[i]);
            else if (s.isSimilar(matrix[i])) s.setAmount(s.getAmount() + 1);
            else give(p, matrix[i]);
        }
        if (crafted) give(p, result.clone());
        server.print("[" + p.getName() + " craft] " + (crafted ? describe(result, false) : "nothing"));
    }

    private void give(StandInPlayer p, ItemStack item) {
        p.inventory.addItem(item).values().forEach(left -> server.world.dropItemNaturally(p.location, left));
    }

    /** Whether the shape, shifted anywhere inside the grid (not mirrored), matches the grid's items. */
    private static boolean matches(ShapedRecipe recipe, ItemStack[] grid) {
        String[] shape = recipe.getShape();
        Map<Character, RecipeChoice> ingredients = recipe.getChoiceMap();
        int h = shape.length, w = shape[0].length();
        // Vanilla shaped recipes also match their left-right mirror image, which this loop never
        // tries.
        for (int dr = 0; dr <= 3 - h; dr++) {
            for (int dc = 0; dc <= 3 - w; dc++) {
                boolean ok = true;
                for (int i = 0; i < 9 && ok; i++) {
                    int r = i / 3 - dr, c = i % 3 - dc;
                    RecipeChoice want = r >= 0 && r < h && c >= 0 && c < w ? ingredients.get(shape[r].charAt(c)) : null;
                    ok = want == null ? grid[i] == null : grid[i] != null && want.test(grid[i]);
                }
                if (ok) return true;
            }
        }
        return false;
    }

    /** A left click on a raw slot of the open view; unless cancelled, the item goes to the cursor. */
    private void click(StandInPlayer p, int raw) {
        InventoryView view = p.getOpenInventory();
        int top = view.getTopInventory().getSize();
        if (raw < 0 || raw >= top + 36) throw new UsageException("raw slot must be 0-" + (top + 35));
        // The action is PICKUP_ALL even for an empty slot, for which a real server reports
        // NOTHING.
        InventoryClickEvent event = new InventoryClickEvent(view, raw, InventoryAction.PICKUP_ALL, false, -1);
        server.callEvent(event);
        if (event.isCancelled()) {
            server.print("[" + p.getName() + " click] cancelled");
            return;
        }
        int slot = raw < top ? raw : raw - top < 27 ? raw - top + 9 : raw - top - 27; // bottom: 27 main slots, then the hotbar
        ItemStack item = event.getClickedInventory().getItem(slot);
        event.getClickedInventory().clear(slot);
        if (item != null) p.cursor = item;
        server.print("[" + p.getName() + "] took " + (item == null ? "nothing" : item.getType() + " x" + item.getAmount()));
    }

    /** MATERIAL xN "name" lore|lore, and the custom tags when asked for. */
    private static String describe(ItemStack item, boolean tags) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) sb.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta != null && meta.hasLore()) sb.append(' ').append(String.join("|", meta.getLore()));
        if (tags && meta instanceof ItemMetaImpl m) sb.append(m.tags());
        return sb.toString();
    }

    /** The open top inventory, runs of identical items on one line. */
    private void view(StandInPlayer p) {
        Inventory top = p.getOpenInventory().getTopInventory();
        server.print("[" + p.getName() + " view] " + p.getOpenInventory().getTitle() + " (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null) continue;
            int end = i;
            while (end + 1 < top.getSize() && item.equals(top.getItem(end + 1))) end++;
            server.print("  " + (end > i ? i + "-" + end : i) + ": " + describe(item, false));
            i = end;
        }
    }

    private void inv(StandInPlayer p) {
        server.print("[" + p.getName() + " inv] held slot " + p.inventory.held);
        for (int i = 0; i < 36; i++) {
            ItemStack item = p.inventory.getItem(i);
            if (item != null) server.print("  " + (i == p.inventory.held ? "*" : "") + i + ": " + describe(item, true));
        }
        if (p.cursor != null) server.print("  cursor: " + describe(p.cursor, true));
    }

    private void status(StandInPlayer p) {
        Location l = p.location, c = p.compassTarget;
        server.print(String.format(Locale.ROOT, "[%s status] online=%s op=%s dead=%s health=%.1f/%.1f world=%s pos=%.1f,%.1f,%.1f compass=%.1f,%.1f,%.1f effects=%s particles=%d",
                p.getName(), p.online, p.op, p.dead, p.health, p.maxHealth(), l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), c.getX(), c.getY(), c.getZ(),
                p.activeEffects(), p.particles));
        p.particles = 0;
    }
}
