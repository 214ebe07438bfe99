// Stand-in for the host class net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.AABB;

public class Blocks {
    public static final Block AIR = new Block("air", SoundType.EMPTY, 0, Block.NONE);
    public static final Block STONE = solid("stone", 0x707070);
    public static final Block SMOOTH_STONE = solid("smooth_stone", 0x707070);
    public static final Block STONE_BRICKS = solid("stone_bricks", 0x707070);
    public static final Block DEEPSLATE_BRICKS = solid("deepslate_bricks", 0x646464);
    public static final Block POLISHED_ANDESITE = solid("polished_andesite", 0x707070);
    public static final Block POLISHED_BLACKSTONE = solid("polished_blackstone", 0x191919);
    public static final Block QUARTZ_BLOCK = solid("quartz_block", 0xfffcf5);
    public static final Block RED_CONCRETE = solid("red_concrete", 0x993333);
    public static final Block CALCITE = solid("calcite", 0xd1b1a1);
    public static final Block IRON_BLOCK = new Block("iron_block", SoundType.METAL, 0xa7a7a7, Block.FULL);
    public static final Block GLASS = new Block("glass", SoundType.GLASS, 0, Block.FULL);
    public static final Block SEA_LANTERN = new Block("sea_lantern", SoundType.GLASS, 0xfffcf5, Block.FULL, 15, null, Map.of());
    public static final Block MAGMA_BLOCK = new Block("magma_block", SoundType.STONE, 0x700200, Block.FULL, 3, null, Map.of());
    public static final Block SMOOTH_STONE_SLAB = slab("smooth_stone_slab");
    public static final Block STONE_SLAB = slab("stone_slab");
    public static final Block STONE_BRICK_STAIRS = new StairBlock("stone_brick_stairs", SoundType.STONE, 0x707070);
    public static final Block OAK_DOOR = new DoorBlock("oak_door");
    public static final Block CAMPFIRE = new CampfireBlock("campfire", 15);
    public static final Block LIGHT = new LightBlock("light");
    /**
     * Water and lava have no level property here, unlike the game's fluid blocks, which carry one.
     */
    public static final Block WATER = new Block("water", SoundType.EMPTY, 0x4040ff, Block.NONE, 0, "minecraft:water", Map.of());
    public static final Block LAVA = new Block("lava", SoundType.EMPTY, 0xff0000, Block.NONE, 15, "minecraft:lava", Map.of());

    // Blocks the mod names only by their runtime field name.
    public static final Block f_50069_ = STONE;
    public static final Block f_50058_ = GLASS;
    public static final Block f_50450_ = MAGMA_BLOCK;
    public static final Block f_50683_ = CAMPFIRE;
    /**
     * Blocks known only by a field name get that name as their id, which matches no id in the
     * game.
     */
    public static final Block f_50684_ = new CampfireBlock("f_50684_", 10);
    public static final Block f_50083_ = new Block("f_50083_", SoundType.WOOL, 0xff0000, Block.NONE, 15, null, Map.of());
    public static final Block f_50084_ = new Block("f_50084_", SoundType.WOOL, 0x66ccff, Block.NONE, 10, null, Map.of());
    public static final Block f_50128_ = new Block("f_50128_", SoundType.WOOL, 0x007c00,
            List.of(new AABB(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0)));
    public static final Block f_50685_ = plant("f_50685_");
    public static final Block f_50070_ = plant("f_50070_");
    public static final Block f_152499_ = new Block("f_152499_", SoundType.GRASS, 0xffffff, Block.NONE);
    public static final Block f_152588_ = new Block("f_152588_", SoundType.STONE, 0x4c3d30,
            List.of(new AABB(5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 1, 11 / 16.0)));
    public static final Block f_50142_ = plant("f_50142_");
    public static final Block f_50257_ = plant("f_50257_");

    private static Block solid(String id, int color) {
        return new Block(id, SoundType.STONE, color, Block.FULL);
    }

    /**
     * Slabs here have no type property and are always the lower half, unlike the game's slabs,
     * which can also be top or double.
     */
    private static Block slab(String id) {
        return new Block(id, SoundType.STONE, 0x707070, List.of(new AABB(0, 0, 0, 1, 0.5, 1)));
    }

    private static Block plant(String id) {
        return new Block(id, SoundType.GRASS, 0x007c00, Block.NONE);
    }
}
