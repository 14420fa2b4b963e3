// Stand-in server: the world, its blocks, and the non-player entities that deal damage or lie on the ground.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public final class Entities {
    private Entities() {
    }

    /** A world with blocks that were placed (everything else is AIR). */
    static final class WorldImpl implements World {
        private final StandInServer server;
        private final String name;
        /**
         * Any position never placed reads as AIR, with no generated terrain as a real world has.
         */
        private final Map<String, Material> blocks = new HashMap<>(); // "x,y,z" -> material

        WorldImpl(StandInServer server, String name) {
            this.server = server;
            this.name = name;
        }

        @Override public String getName() { return name; }

        @Override
        public Item dropItemNaturally(Location location, ItemStack item) {
            server.print("[" + name + "] dropped " + item.getType() + " x" + item.getAmount());
            // The item is kept in no world list and its location is not randomly offset as
            // Spigot's natural drop is.
            return new DroppedItem(location, item.clone());
        }

        private static String key(Location l) {
            return (int) Math.floor(l.getX()) + "," + (int) Math.floor(l.getY()) + "," + (int) Math.floor(l.getZ());
        }

        BlockImpl blockAt(Location l) {
            return new BlockImpl(this, (int) Math.floor(l.getX()), (int) Math.floor(l.getY()), (int) Math.floor(l.getZ()), blocks.getOrDefault(key(l), Material.AIR));
        }

        void place(Location l, Material type) { blocks.put(key(l), type); }

        @Override public boolean equals(Object o) { return o instanceof WorldImpl w && w.name.equals(name); }
        @Override public int hashCode() { return name.hashCode(); }
    }

    record BlockImpl(WorldImpl world, int x, int y, int z, Material type) implements Block {
        @Override public Material getType() { return type; }

        @Override
        public Block getRelative(BlockFace face) {
            return world.blockAt(new Location(world, x + face.getModX(), y + face.getModY(), z + face.getModZ()));
        }
    }

    abstract static class Base implements Entity {
        private final UUID id = UUID.randomUUID();
        private final String name;
        private final Location location;

        Base(String name, Location location) {
            this.name = name;
            this.location = location.clone();
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public Location getLocation() { return location.clone(); }
        @Override public World getWorld() { return location.getWorld(); }
    }

    static final class ArrowImpl extends Base implements AbstractArrow {
        private final Player shooter;

        ArrowImpl(Player shooter) {
            super("Arrow", shooter.getEyeLocation());
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
    }

    static final class PotionImpl extends Base implements ThrownPotion {
        private final Player shooter;

        PotionImpl(Player shooter) {
            super("Potion", shooter.getEyeLocation());
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
    }

    static final class TntImpl extends Base implements TNTPrimed {
        private final Entity source;

        TntImpl(Player source) {
            super("Primed TNT", source.getLocation());
            this.source = source;
        }

        @Override public Entity getSource() { return source; }
    }

    /** A tamed wolf; public so that plug-ins can call getOwner() reflectively, as they do on real servers. */
    public static final class Wolf extends Base {
        private final Player owner;

        Wolf(Player owner) {
            super("Wolf", owner.getLocation());
            this.owner = owner;
        }

        /**
         * This class implements neither Tameable nor Wolf, so an instanceof check on those fails
         * and only a reflective getOwner() reaches the owner.
         */
        public Player getOwner() { return owner; }
    }

    static final class DroppedItem extends Base implements Item {
        private final ItemStack item;

        DroppedItem(Location location, ItemStack item) {
            super("Item", location);
            this.item = item;
        }

        @Override public ItemStack getItemStack() { return item; }
    }
}
