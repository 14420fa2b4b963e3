// Stand-in for org.bukkit.Material (Spigot API): the materials LifestealSMP and its config name, plus common crafting ones.
package org.bukkit;

import java.util.Locale;

/**
 * This stub lists only some materials. A material that Bukkit knows but this enum lacks, such as
 * most tools, gives null from matchMaterial here.
 */
public enum Material {
    // kind: 0 item (stacks to 64), 1 placeable block, 2 item stacking to 1, 3 item stacking to 16, 4 block that is no item
    AIR(4), STONE(1), DIRT(1), COBBLESTONE(1), SAND(1), GRAVEL(1), OAK_LOG(1), OAK_PLANKS(1), NETHERRACK(1), END_STONE(1),
    BEDROCK(1), GLOWSTONE(1), GLASS(1), TNT(1), CHEST(1), CRAFTING_TABLE(1), PLAYER_HEAD(1), BARRIER(1),
    OBSIDIAN(1), CRYING_OBSIDIAN(1), BEACON(1), RESPAWN_ANCHOR(1), DRAGON_EGG(1),
    DIAMOND, DIAMOND_BLOCK(1), GOLD_NUGGET, GOLD_INGOT, GOLD_BLOCK(1), IRON_INGOT, IRON_BLOCK(1), EMERALD, EMERALD_BLOCK(1),
    NETHERITE_SCRAP, NETHERITE_INGOT, NETHERITE_BLOCK(1), REDSTONE, REDSTONE_BLOCK(1), LAPIS_LAZULI, LAPIS_BLOCK(1),
    COAL, AMETHYST_SHARD, ECHO_SHARD, HEART_OF_THE_SEA, NETHER_STAR, END_CRYSTAL, DRAGON_BREATH, GHAST_TEAR, BLAZE_ROD,
    STICK, STRING, GUNPOWDER, BONE, PAPER, APPLE, BREAD, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, TOTEM_OF_UNDYING(2),
    ENDER_PEARL(3), ENDER_EYE, EXPERIENCE_BOTTLE, COMPASS, RECOVERY_COMPASS, CLOCK, BOOK, WRITABLE_BOOK(2), ENCHANTED_BOOK(2),
    BOW(2), CROSSBOW(2), TRIDENT(2), SHIELD(2), IRON_SWORD(2), DIAMOND_SWORD(2), NETHERITE_SWORD(2), ARROW, SPECTRAL_ARROW,
    TIPPED_ARROW, POTION(2), SPLASH_POTION(2), BUCKET(3), WATER_BUCKET(2), LAVA_BUCKET(2), POWDER_SNOW_BUCKET(2), SWEET_BERRIES,
    WATER(4), LAVA(4), FIRE(4), SOUL_FIRE(4), POWDER_SNOW(4), SWEET_BERRY_BUSH(4), CAMPFIRE(1), SOUL_CAMPFIRE(1), CACTUS(1),
    MAGMA_BLOCK(1), COBWEB(1),
    STONE_PRESSURE_PLATE(1), OAK_PRESSURE_PLATE(1), LIGHT_WEIGHTED_PRESSURE_PLATE(1), HEAVY_WEIGHTED_PRESSURE_PLATE(1),
    OAK_TRAPDOOR(1), SPRUCE_TRAPDOOR(1), IRON_TRAPDOOR(1), GLASS_PANE(1),
    WHITE_STAINED_GLASS_PANE(1), ORANGE_STAINED_GLASS_PANE(1), MAGENTA_STAINED_GLASS_PANE(1), LIGHT_BLUE_STAINED_GLASS_PANE(1),
    YELLOW_STAINED_GLASS_PANE(1), LIME_STAINED_GLASS_PANE(1), PINK_STAINED_GLASS_PANE(1), GRAY_STAINED_GLASS_PANE(1),
    LIGHT_GRAY_STAINED_GLASS_PANE(1), CYAN_STAINED_GLASS_PANE(1), PURPLE_STAINED_GLASS_PANE(1), BLUE_STAINED_GLASS_PANE(1),
    BROWN_STAINED_GLASS_PANE(1), GREEN_STAINED_GLASS_PANE(1), RED_STAINED_GLASS_PANE(1), BLACK_STAINED_GLASS_PANE(1);

    private final int kind;

    Material() { this(0); }

    Material(int kind) { this.kind = kind; }

    public boolean isAir() { return this == AIR; }
    public boolean isBlock() { return kind == 1 || kind == 4; }
    public boolean isItem() { return kind != 4; }
    public int getMaxStackSize() { return kind == 2 ? 1 : kind == 3 ? 16 : 64; }

    /** Finds a material by name, ignoring case and an optional "minecraft:" prefix; null if unknown. */
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here, whereas Bukkit's matchMaterial rejects
        // null with IllegalArgumentException.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n.replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
