/*
 * Snapshots the quads a block state's baked model draws at a position, each with its tint and an
 * entity render type. Mesh.draw can then replay them through a PoseStack and buffer source.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.model.data.ModelData;

/** Captures the quads of a block's baked model. */
public final class HammerBlockFragments {
    /**
     * color is packed as 0xRRGGBB, and layer already holds the entity render type.
     */
    public record Face(BakedQuad quad, int color, RenderType layer) {}

    public record Mesh(List<Face> faces) {
        /** Replays the captured quads into their entity render types, recording each type used. */
        public void draw(PoseStack ps, MultiBufferSource buffers, int light, Set<RenderType> used) {
            // used is a set, so repeated layers are ignored; channels unpack to 0 to 1, for
            // example 0xFF8000 gives 1, about 0.502 and 0, with alpha fixed at 1.
            for (Face f : faces) {
                used.add(f.layer);
                buffers.m_6299_(f.layer).putBulkData(ps.m_85850_(), f.quad,
                        ((f.color >> 16) & 255) / 255F, ((f.color >> 8) & 255) / 255F, (f.color & 255) / 255F,
                        1F, light, OverlayTexture.f_118083_, false);
            }
        }
    }

    public static Mesh capture(BlockState state, BlockPos pos) {
        Minecraft mc = Minecraft.m_91087_();
        BakedModel model = mc.m_91289_().m_110910_(state);
        long seed = state.m_60726_(pos);
        RandomSource random = RandomSource.m_216335_(seed);
        ArrayList<Face> faces = new ArrayList<>();
        // Each layer the model reports for this state is mapped to its entity counterpart once and
        // shared by all its quads.
        for (RenderType layer : model.getRenderTypes(state, random, ModelData.EMPTY)) {
            RenderType entityLayer = RenderTypeHelper.getEntityRenderType(layer, false);
            // Six directional passes, then the unculled quads.
            for (int i = 0; i <= 6; i++) {
                // Reseeding before each pass gives every getQuads call the same random stream;
                // without it, later passes would read an advanced generator.
                random.m_188584_(seed);
                Direction direction = i == 6 ? null : Direction.values()[i];
                for (BakedQuad q : model.getQuads(state, direction, random, ModelData.EMPTY, layer)) {
                    // Quads with a tint index ask the block colors at this position; untinted ones
                    // use 16777215, which draw turns into 1, 1, 1.
                    int tint = q.m_111304_() ? mc.m_91298_().m_92577_(state, mc.f_91073_, pos, q.m_111305_()) : 16777215;
                    faces.add(new Face(q, tint, entityLayer));
                }
            }
        }
        // The captured faces are copied into an unmodifiable list.
        return new Mesh(List.copyOf(faces));
    }

    private HammerBlockFragments() {}
}
