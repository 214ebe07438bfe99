// Stand-in for the host class net.minecraft.client.renderer.block.BlockModelShaper.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

// One cube model per block, its sprite named block/<block id>.
public class BlockModelShaper {
    private final Map<Block, BakedModel> models = new ConcurrentHashMap<>();

    public BakedModel m_110893_(BlockState state) {
        // One cube is cached per block, so all states of a block share it; Minecraft keys its
        // models by block state.
        return models.computeIfAbsent(state.block(), block -> SimpleBakedModel.cube(
                new ResourceLocation(block.id().m_135827_(), "block/" + block.id().m_135815_())));
    }

    public TextureAtlasSprite m_110882_(BlockState state) {
        return m_110893_(state).getParticleIcon();
    }
}
