// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit;

/**
 * The materials TorveDex names, the lottery's likely prizes and the common world blocks. A constant
 * without arguments is an item stacking to 64; {@code (n)} an item stacking to n; {@code (solid)} a
 * block; {@code (solid, n)} a block stacking to n.
 */
public enum Material {
    // Air and fluids
    AIR(false), CAVE_AIR(false), VOID_AIR(false), WATER(false), LAVA(false),

    // Solid blocks
    STONE(true), GRASS_BLOCK(true), DIRT(true), COBBLESTONE(true), BEDROCK(true), SAND(true), GRAVEL(true),
    SANDSTONE(true), SMOOTH_STONE(true), STONE_BRICKS(true), BRICKS(true), DEEPSLATE(true), NETHERRACK(true),
    END_STONE(true), OBSIDIAN(true), GLASS(true), GLOWSTONE(true), SEA_LANTERN(true), PRISMARINE(true),
    QUARTZ_BLOCK(true), TERRACOTTA(true), BOOKSHELF(true), TNT(true), ICE(true), PACKED_ICE(true),
    SNOW_BLOCK(true), FARMLAND(true), SLIME_BLOCK(true), HAY_BLOCK(true), BARRIER(true),
    OAK_LOG(true), SPRUCE_LOG(true), BIRCH_LOG(true), OAK_PLANKS(true), SPRUCE_PLANKS(true), BIRCH_PLANKS(true),
    OAK_SLAB(true), OAK_STAIRS(true), OAK_FENCE(true), OAK_LEAVES(true), CHERRY_LEAVES(true),
    WHITE_WOOL(true), RED_WOOL(true), YELLOW_WOOL(true), GREEN_WOOL(true), LIME_WOOL(true), BLUE_WOOL(true),
    BLACK_WOOL(true), WHITE_CONCRETE(true), RED_CONCRETE(true), YELLOW_CONCRETE(true), GREEN_CONCRETE(true),
    BLUE_CONCRETE(true), BLACK_CONCRETE(true), GRAY_STAINED_GLASS_PANE(true), BLACK_STAINED_GLASS_PANE(true),
    RED_STAINED_GLASS_PANE(true), LIME_STAINED_GLASS_PANE(true), PURPLE_STAINED_GLASS_PANE(true),
    COAL_BLOCK(true), IRON_BLOCK(true), GOLD_BLOCK(true), DIAMOND_BLOCK(true), EMERALD_BLOCK(true),
    LAPIS_BLOCK(true), REDSTONE_BLOCK(true), COPPER_BLOCK(true), NETHERITE_BLOCK(true), ANCIENT_DEBRIS(true),
    COAL_ORE(true), IRON_ORE(true), GOLD_ORE(true), DIAMOND_ORE(true), EMERALD_ORE(true),
    CHEST(true), ENDER_CHEST(true), CRAFTING_TABLE(true), FURNACE(true), ANVIL(true), ENCHANTING_TABLE(true),
    NOTE_BLOCK(true), BEACON(true), CONDUIT(true), CARVED_PUMPKIN(true), JACK_O_LANTERN(true), CAMPFIRE(true),
    LANTERN(true), SOUL_LANTERN(true), LIGHTNING_ROD(true), DRAGON_HEAD(true), SHULKER_BOX(true, 1), CAKE(true, 1),

    // Blocks that are not solid
    STRUCTURE_VOID(false), LEVER(false), TORCH(false), LADDER(false), RAIL(false), POWERED_RAIL(false),
    DETECTOR_RAIL(false), ACTIVATOR_RAIL(false), REDSTONE_WIRE(false), SHORT_GRASS(false), TALL_GRASS(false),
    FERN(false), DANDELION(false), POPPY(false), OAK_SAPLING(false), SUGAR_CANE(false), VINE(false),
    RED_BANNER(false, 16), WHITE_BANNER(false, 16),

    // Signs
    OAK_SIGN(false, 16), OAK_WALL_SIGN(false, 16), OAK_HANGING_SIGN(false, 16), OAK_WALL_HANGING_SIGN(false, 16),
    SPRUCE_SIGN(false, 16), SPRUCE_WALL_SIGN(false, 16), SPRUCE_HANGING_SIGN(false, 16), SPRUCE_WALL_HANGING_SIGN(false, 16),
    BIRCH_SIGN(false, 16), BIRCH_WALL_SIGN(false, 16), BIRCH_HANGING_SIGN(false, 16), BIRCH_WALL_HANGING_SIGN(false, 16),
    JUNGLE_SIGN(false, 16), JUNGLE_WALL_SIGN(false, 16), ACACIA_SIGN(false, 16), ACACIA_WALL_SIGN(false, 16),
    DARK_OAK_SIGN(false, 16), DARK_OAK_WALL_SIGN(false, 16), MANGROVE_SIGN(false, 16), MANGROVE_WALL_SIGN(false, 16),
    CHERRY_SIGN(false, 16), CHERRY_WALL_SIGN(false, 16), BAMBOO_SIGN(false, 16), BAMBOO_WALL_SIGN(false, 16),
    CRIMSON_SIGN(false, 16), CRIMSON_WALL_SIGN(false, 16), WARPED_SIGN(false, 16), WARPED_WALL_SIGN(false, 16),

    // Ores and materials
    COAL, CHARCOAL, IRON_INGOT, GOLD_INGOT, COPPER_INGOT, NETHERITE_INGOT, NETHERITE_SCRAP, DIAMOND, EMERALD,
    LAPIS_LAZULI, REDSTONE, QUARTZ, AMETHYST_SHARD, RAW_IRON, RAW_GOLD, RAW_COPPER, IRON_NUGGET, GOLD_NUGGET,

    // Food
    APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, BREAD, COOKED_BEEF, COOKED_PORKCHOP, COOKED_CHICKEN,
    COOKED_MUTTON, COOKED_COD, COOKED_SALMON, BAKED_POTATO, CARROT, GOLDEN_CARROT, POTATO, PUMPKIN_PIE, COOKIE,
    MELON_SLICE, SWEET_BERRIES, SUGAR, HONEY_BOTTLE(16), MUSHROOM_STEW(1), RABBIT_STEW(1), BEETROOT_SOUP(1),

    // Tools, weapons and armour
    WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), GOLDEN_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1),
    IRON_PICKAXE(1), DIAMOND_PICKAXE(1), NETHERITE_PICKAXE(1), IRON_AXE(1), DIAMOND_AXE(1), NETHERITE_AXE(1),
    IRON_SHOVEL(1), DIAMOND_SHOVEL(1), NETHERITE_SHOVEL(1), DIAMOND_HOE(1), NETHERITE_HOE(1),
    BOW(1), CROSSBOW(1), TRIDENT(1), SHIELD(1), FISHING_ROD(1), FLINT_AND_STEEL(1), SHEARS(1), SPYGLASS(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1),
    NETHERITE_HELMET(1), NETHERITE_CHESTPLATE(1), NETHERITE_LEGGINGS(1), NETHERITE_BOOTS(1),
    TURTLE_HELMET(1), ELYTRA(1), DIAMOND_HORSE_ARMOR(1), SADDLE(1),

    // Other items
    ARROW, SPECTRAL_ARROW, STICK, PAPER, BOOK, FEATHER, INK_SAC, STRING, BONE, GUNPOWDER, SLIME_BALL,
    BLAZE_ROD, BLAZE_POWDER, GLOWSTONE_DUST, RABBIT_FOOT, HEART_OF_THE_SEA, NETHER_STAR, SHULKER_SHELL,
    EXPERIENCE_BOTTLE, FIREWORK_ROCKET, COMPASS, CLOCK, NAME_TAG, LEAD, PAINTING, ITEM_FRAME, WHEAT_SEEDS, WHEAT,
    WHITE_DYE, RED_DYE, ORANGE_DYE, YELLOW_DYE, GREEN_DYE, CYAN_DYE, BLUE_DYE, PURPLE_DYE, PINK_DYE, GRAY_DYE,
    BLACK_DYE, ENDER_PEARL(16), SNOWBALL(16), EGG(16), BUCKET(16), ARMOR_STAND(16), WRITTEN_BOOK(16),
    WATER_BUCKET(1), LAVA_BUCKET(1), MILK_BUCKET(1), TOTEM_OF_UNDYING(1), WRITABLE_BOOK(1), ENCHANTED_BOOK(1),
    /**
     * The list stops here: a Bukkit name not declared above, such as OAK_DOOR, makes valueOf throw
     * IllegalArgumentException here though Paper knows it.
     */
    MINECART(1), GOAT_HORN(1), POTION(1), SPLASH_POTION(1), MUSIC_DISC_CAT(1);

    private final boolean block;
    private final boolean solid;
    private final int maxStackSize;

    Material() { this(false, false, 64); }
    Material(int maxStackSize) { this(false, false, maxStackSize); }
    /**
     * AIR, CAVE_AIR and VOID_AIR get a stack size of 64 through this constructor; Bukkit gives AIR
     * a maximum stack size of 0.
     */
    Material(boolean solid) { this(true, solid, 64); }
    Material(boolean solid, int maxStackSize) { this(true, solid, maxStackSize); }

    Material(boolean block, boolean solid, int maxStackSize) {
        this.block = block;
        this.solid = solid;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return maxStackSize; }
}
