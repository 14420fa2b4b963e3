// Stand-in server: an online (or remembered) player, printing what the player is sent.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.*;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.*;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Map<String, Boolean> permissions = new HashMap<>();
    final Inventories.PlayerInv inventory = new Inventories.PlayerInv(this);
    final InventoryView defaultView = new Inventories.View(new Inventories.CraftInv(4, this), inventory, this, "Crafting");
    final Set<NamespacedKey> discovered = new HashSet<>();
    final Map<PotionEffectType, Long> effectEnds = new LinkedHashMap<>(); // effect type -> tick it ends at
    InventoryView view = defaultView;
    ItemStack cursor;
    boolean op, online, playedBefore, dead;
    double health = 20;
    Location location, compassTarget;
    Player killer;
    EntityDamageEvent lastDamage;
    int particles;
    private final AttributeInstance maxHealthAttribute = new AttributeInstance() {
        private double base = 20;

        @Override public double getBaseValue() { return base; }
        @Override public double getValue() { return base; }

        /** Clamped to the game's range; current health above the new maximum drops to it. */
        @Override
        public void setBaseValue(double value) {
            base = Math.max(1, Math.min(1024, value));
            health = Math.min(health, base);
        }
    };
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            tell(position == ChatMessageType.ACTION_BAR ? " actionbar] " : "] ", BaseComponent.toLegacyText(components));
        }
    };

    StandInPlayer(StandInServer server, String name, World world) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.location = new Location(world, 0, 64, 0);
        this.compassTarget = location.clone();
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOp() { return op; }
    @Override public Spigot spigot() { return spigot; }
    @Override public void sendMessage(String message) { tell("] ", message); }
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { tell(" title] ", title + " | " + subtitle); }
    @Override public void playSound(Location where, Sound sound, float volume, float pitch) { tell(" sound] ", String.valueOf(sound)); }

    /** Prints what the player is sent; like a real server, nothing reaches a player who is offline. */
    private void tell(String kind, String text) {
        if (online) server.print("[" + name + kind, text);
    }

    /** Explicit setting, else the plugin.yml default, else operators only. */
    @Override
    public boolean hasPermission(String node) {
        // No child permissions are expanded: granting a parent node does not grant its plugin.yml
        // children here, unlike Spigot.
        Boolean explicit = permissions.get(node.toLowerCase(Locale.ROOT));
        return explicit != null ? explicit : server.permissionDefault(node, op);
    }

    @Override
    public void kickPlayer(String message) {
        if (!online) return;
        server.print("[" + name + " kicked] ", message == null ? "" : message);
        // No PlayerKickEvent is fired, unlike Spigot; only the quit path runs, so handlers cannot
        // cancel or reword the kick.
        quit();
    }

    /** Closes any open container, fires PlayerQuitEvent and goes offline. */
    void quit() {
        closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(this, name + " left the game");
        server.callEvent(event);
        online = false;
        if (event.getQuitMessage() != null) server.print("", event.getQuitMessage());
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    @Override public Location getCompassTarget() { return compassTarget.clone(); }
    @Override public void setCompassTarget(Location target) { compassTarget = target.clone(); }

    @Override
    public <T> void spawnParticle(Particle particle, Location where, int count, double dx, double dy, double dz, double extra, T data) {
        particles += count;
    }

    @Override public double getHealth() { return health; }
    @Override public boolean isDead() { return dead; }
    @Override public Player getKiller() { return killer; }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    @Override public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? maxHealthAttribute : null; }

    double maxHealth() { return maxHealthAttribute.getValue(); }

    @Override
    public void setHealth(double value) {
        double max = maxHealth();
        if (value < 0 || value > max) throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + max);
        // Setting 0 only stores the value; no death, PlayerDeathEvent or isDead() change follows
        // as it does on Spigot.
        health = value;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        effectEnds.put(effect.getType(), server.currentTick() + effect.getDuration());
        return true;
    }

    /** Names of the effects that have not run out. */
    List<String> activeEffects() {
        return effectEnds.entrySet().stream().filter(e -> e.getValue() > server.currentTick()).map(e -> e.getKey().getName()).toList();
    }

    @Override
    public int discoverRecipes(Collection<NamespacedKey> recipes) {
        // Any key not yet held counts, even one with no registered recipe, where Spigot only
        // discovers recipes that exist.
        return (int) recipes.stream().filter(discovered::add).count();
    }

    @Override public Inventories.PlayerInv getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired, so handlers cannot see or cancel the opening as on
        // Spigot.
        closeInventory();
        String title = top instanceof Inventories.Inv inv ? inv.title : "Chest";
        view = new Inventories.View(top, inventory, this, title);
        return view;
    }

    /** Fires InventoryCloseEvent when a container is open and goes back to the player's own inventory. */
    @Override
    public void closeInventory() {
        if (view == defaultView) return;
        InventoryView closing = view;
        view = defaultView;
        server.callEvent(new InventoryCloseEvent(closing));
    }

    @Override
    public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
