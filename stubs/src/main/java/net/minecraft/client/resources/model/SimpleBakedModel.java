// Stand-in for the host class net.minecraft.client.resources.model.SimpleBakedModel.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

// A model of whole-sprite quads: a unit cube (one face per direction) for blocks, or a flat
// two-sided plate (unculled) for items.
public class SimpleBakedModel implements BakedModel {
    private final TextureAtlasSprite sprite;
    private final List<BakedQuad> quads;
    private final boolean cube;

    private SimpleBakedModel(TextureAtlasSprite sprite, List<BakedQuad> quads, boolean cube) {
        this.sprite = sprite;
        this.quads = quads;
        this.cube = cube;
    }

    public static SimpleBakedModel cube(ResourceLocation spriteName) {
        // A real atlas sprite covers only its own region of the atlas; this one spans the whole UV
        // range 0..1.
        TextureAtlasSprite sprite = new TextureAtlasSprite(spriteName, 0.0F, 0.0F, 1.0F, 1.0F);
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction side : Direction.values()) quads.add(face(side, sprite));
        return new SimpleBakedModel(sprite, quads, true);
    }

    public static SimpleBakedModel plate(ResourceLocation spriteName) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(spriteName, 0.0F, 0.0F, 1.0F, 1.0F);
        // Minecraft builds item models from the sprite's pixels, with edge faces around opaque
        // pixels; this plate is only two full quads, front and back.
        List<BakedQuad> quads = List.of(
                new BakedQuad(new float[][]{{0, 0, 0.5F, 0, 1, 0, 0, -1}, {0, 1, 0.5F, 0, 0, 0, 0, -1},
                        {1, 1, 0.5F, 1, 0, 0, 0, -1}, {1, 0, 0.5F, 1, 1, 0, 0, -1}}, -1, null, sprite),
                new BakedQuad(new float[][]{{1, 0, 0.5F, 1, 1, 0, 0, 1}, {1, 1, 0.5F, 1, 0, 0, 0, 1},
                        {0, 1, 0.5F, 0, 0, 0, 0, 1}, {0, 0, 0.5F, 0, 1, 0, 0, 1}}, -1, null, sprite));
        return new SimpleBakedModel(sprite, quads, false);
    }

    private static BakedQuad face(Direction side, TextureAtlasSprite sprite) {
        // Corners then the outward normal.
        float[][] corners = switch (side) {
            case DOWN -> new float[][]{{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, -1, 0}};
            case UP -> new float[][]{{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}};
            case NORTH -> new float[][]{{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {0, 0, -1}};
            case SOUTH -> new float[][]{{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 0, 1}};
            case WEST -> new float[][]{{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {-1, 0, 0}};
            case EAST -> new float[][]{{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {1, 0, 0}};
        };
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        float[][] vertices = new float[4][];
        for (int i = 0; i < 4; i++) {
            vertices[i] = new float[]{corners[i][0], corners[i][1], corners[i][2], uv[i][0], uv[i][1],
                    corners[4][0], corners[4][1], corners[4][2]};
        }
        return new BakedQuad(vertices, -1, side, sprite);
    }

    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
            RenderType renderType) {
        if (!cube) return side == null ? quads : List.of();
        if (side == null) return List.of();
        return quads.stream().filter(quad -> quad.direction() == side).toList();
    }

    @Override public List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return List.of(RenderType.m_110451_());
    }

    @Override public ItemTransforms m_7442_() { return ItemTransforms.f_111786_; }

    @Override public TextureAtlasSprite getParticleIcon() { return sprite; }

    @Override public String toString() { return "model[" + sprite.contents().name() + "]"; }
}
