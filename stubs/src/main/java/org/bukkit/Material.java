// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit;

import java.util.Locale;

/** Block and item types; kinds: S solid block, P passable block (plants, torches, signs, fire...), L liquid, A air, I item. */
public enum Material {
    AIR('A'), CAVE_AIR('A'), VOID_AIR('A'), WATER('L'), LAVA('L'),
    STONE, GRASS_BLOCK, DIRT, COBBLESTONE, SAND, GRAVEL, BEDROCK, MAGMA_BLOCK, CACTUS, OBSIDIAN, NETHERRACK, GLASS,
    BRICKS, OAK_LOG, OAK_PLANKS, OAK_LEAVES, CRAFTING_TABLE, FURNACE, CHEST, ENDER_CHEST, BARREL, HOPPER, ANVIL,
    BEACON, LECTERN, OBSERVER, BELL, GOLD_BLOCK, IRON_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, CAMPFIRE, SOUL_CAMPFIRE,
    POWDER_SNOW, ICE, TNT, BOOKSHELF, GLOWSTONE, IRON_BARS, LIME_WOOL, RED_WOOL, WHITE_WOOL, RED_BED, BARRIER,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    WHITE_STAINED_GLASS_PANE, SHORT_GRASS('P'), TALL_GRASS('P'), FERN('P'), POPPY('P'), DANDELION('P'), SUNFLOWER('P'),
    SWEET_BERRY_BUSH('P'), COBWEB('P'), FIRE('P'), SOUL_FIRE('P'), TORCH('P'), WALL_TORCH('P'), REDSTONE_WIRE('P'),
    /**
     * The kind is fixed per type here, so doors and fence gates count as passable whether open or
     * closed, while Paper's Block.isPassable is false for a closed door because its collision
     * shape blocks movement.
     */
    OAK_SIGN('P'), OAK_WALL_SIGN('P'), OAK_DOOR('P'), IRON_DOOR('P'), OAK_FENCE_GATE('P'), RAIL('P'), LADDER('P'),
    VINE('P'), SNOW('P'), WHEAT('P'), SUGAR_CANE('P'), WHITE_BANNER('P'), PLAYER_HEAD('P'), SKELETON_SKULL('P'),
    REPEATER('P'), COMPARATOR('P'), LIGHT('P'),
    ENDER_PEARL('I'), ENDER_EYE('I'), COMPASS('I'), BOOK('I'), WRITABLE_BOOK('I'), ENCHANTED_BOOK('I'), PAPER('I'),
    MAP('I'), FILLED_MAP('I'), ARROW('I'), SPECTRAL_ARROW('I'), NAME_TAG('I'), CLOCK('I'), EMERALD('I'), DIAMOND('I'),
    GOLD_INGOT('I'), GOLD_NUGGET('I'), IRON_INGOT('I'), DIAMOND_SWORD('I'), IRON_PICKAXE('I'), SHIELD('I'),
    NETHER_STAR('I'), LIME_DYE('I'), GRAY_DYE('I'), RED_DYE('I'), GREEN_DYE('I'), PINK_DYE('I'), ITEM_FRAME('I'),
    PAINTING('I'), FEATHER('I'), HEART_OF_THE_SEA('I'), TOTEM_OF_UNDYING('I'), REDSTONE('I'), EXPERIENCE_BOTTLE('I'),
    SPYGLASS('I'), BUCKET('I'), GOLDEN_APPLE('I'), BREAD('I'), STICK('I');

    private final char kind;

    Material() { this('S'); }

    Material(char kind) { this.kind = kind; }

    public boolean isAir() { return kind == 'A'; }
    /** Not Paper API (Block.isPassable and isLiquid read these): non-solid, and water or lava. */
    public boolean passable() { return kind != 'S'; }
    public boolean liquid() { return kind == 'L'; }

    /** Case-insensitive, accepts a "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        try {
            return valueOf(n.startsWith("MINECRAFT:") ? n.substring(10) : n);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
