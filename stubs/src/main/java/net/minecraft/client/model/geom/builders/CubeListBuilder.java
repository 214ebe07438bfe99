// Stand-in for the host class net.minecraft.client.model.geom.builders.CubeListBuilder.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

// Collects box definitions; each takes the texture offset and mirror flag current when it is added.
public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }

    public CubeListBuilder m_171514_(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        return m_171488_(x, y, z, width, height, depth, CubeDeformation.f_171458_);
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        return m_171496_(x, y, z, width, height, depth, grow, 1.0F, 1.0F);
    }

    public CubeListBuilder m_171496_(float x, float y, float z, float width, float height, float depth, CubeDeformation grow,
            float uScale, float vScale) {
        boxes.add(new Box(texU, texV, x, y, z, width, height, depth, grow, mirror, uScale, vScale));
        return this;
    }

    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> cubes = new ArrayList<>(boxes.size());
        for (Box box : boxes) {
            cubes.add(new ModelPart.Cube(box.u, box.v, box.x, box.y, box.z, box.width, box.height, box.depth,
                    box.grow.growX, box.grow.growY, box.grow.growZ, box.mirror, texWidth * box.uScale,
                    texHeight * box.vScale, EnumSet.allOf(Direction.class)));
        }
        return cubes;
    }

    private record Box(int u, int v, float x, float y, float z, float width, float height, float depth,
            CubeDeformation grow, boolean mirror, float uScale, float vScale) {
    }
}
