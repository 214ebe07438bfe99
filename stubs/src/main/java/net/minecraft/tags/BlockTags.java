// Stand-in for the host class net.minecraft.tags.BlockTags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_144282_ = create("mineable/pickaxe");
    /**
     * Path here is the field name, not the game's tag.
     */
    public static final TagKey<Block> f_13033_ = create("f_13033_");

    private static TagKey<Block> create(String path) {
        return TagKey.m_203882_(ResourceKey.<Block>m_135788_(new ResourceLocation("minecraft", "block")),
                new ResourceLocation("minecraft", path));
    }
}
