// Stand-in for the host class net.minecraft.client.model.geom.ModelPart.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Direction;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

// A baked part: cubes, named children and a pose (position in pixels, rotation in radians, scale).
public class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    public PartPose m_233566_() { return initialPose; }

    public void m_233560_(PartPose pose) { this.initialPose = pose; }

    public void m_233569_() {
        m_171322_(initialPose);
    }

    public void resetPose() { m_233569_(); }

    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_;
        f_104201_ = pose.f_171406_;
        f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_;
        f_104204_ = pose.f_171409_;
        f_104205_ = pose.f_171410_;
        f_233553_ = 1.0F;
        f_233554_ = 1.0F;
        f_233555_ = 1.0F;
    }

    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    public boolean m_233562_(String name) { return children.containsKey(name); }

    public boolean hasChild(String name) { return m_233562_(name); }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart getChild(String name) { return m_171324_(name); }

    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
    }

    // Moves to the pivot (pixels to blocks), rotates Z then Y then X, then scales.
    public void m_104299_(PoseStack poses) {
        poses.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poses.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poses.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    public void translateAndRotate(PoseStack poses) { m_104299_(poses); }

    public void m_104301_(PoseStack poses, VertexConsumer consumer, int light, int overlay) {
        m_104306_(poses, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void render(PoseStack poses, VertexConsumer consumer, int light, int overlay) {
        m_104301_(poses, consumer, light, overlay);
    }

    public void m_104306_(PoseStack poses, VertexConsumer consumer, int light, int overlay, float red, float green,
            float blue, float alpha) {
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) return;
        poses.m_85836_();
        m_104299_(poses);
        if (!f_233556_) {
            for (Cube cube : cubes) cube.m_171332_(poses.m_85850_(), consumer, light, overlay, red, green, blue, alpha);
        }
        for (ModelPart child : children.values()) child.m_104306_(poses, consumer, light, overlay, red, green, blue, alpha);
        poses.m_85849_();
    }

    // Walks every cube with the pose at its part; paths are "/" for the root and "/a/b/" below it.
    public void m_171309_(PoseStack poses, Visitor visitor) {
        // Paths start from "/" in this stub; in the game they start from "", so the root's cubes
        // get "", and below it "/a", "/a/b", with no trailing slash.
        visit(poses, visitor, "/");
    }

    private void visit(PoseStack poses, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poses.m_85836_();
        m_104299_(poses);
        for (int i = 0; i < cubes.size(); i++) visitor.m_171341_(poses.m_85850_(), path, i, cubes.get(i));
        for (Map.Entry<String, ModelPart> child : children.entrySet()) child.getValue().visit(poses, visitor, path + child.getKey() + "/");
        poses.m_85849_();
    }

    // This part first, then every descendant depth first.
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    public Stream<ModelPart> getAllParts() { return m_171331_(); }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    // A box with its six faces (or those asked for), each a quad of four vertices in pixel units.
    public static class Cube {
        public final float f_104335_;
        public final float f_104336_;
        public final float f_104337_;
        public final float f_104338_;
        public final float f_104339_;
        public final float f_104340_;
        private final Polygon[] polygons;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth, float growX,
                float growY, float growZ, boolean mirror, float texWidth, float texHeight, Set<Direction> faces) {
            f_104335_ = x;
            f_104336_ = y;
            f_104337_ = z;
            f_104338_ = x + width;
            f_104339_ = y + height;
            f_104340_ = z + depth;
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = x + width + growX, y1 = y + height + growY, z1 = z + depth + growZ;
            if (mirror) {
                float swap = x0;
                x0 = x1;
                x1 = swap;
            }
            // Corners: 0..3 on z0 (front), 4..7 on z1 (back).
            Vector3f c000 = new Vector3f(x0, y0, z0), c100 = new Vector3f(x1, y0, z0);
            Vector3f c110 = new Vector3f(x1, y1, z0), c010 = new Vector3f(x0, y1, z0);
            Vector3f c001 = new Vector3f(x0, y0, z1), c101 = new Vector3f(x1, y0, z1);
            Vector3f c111 = new Vector3f(x1, y1, z1), c011 = new Vector3f(x0, y1, z1);
            // Box UV layout from the texture offset: top and bottom strips above the four sides.
            float u0 = texU, u1 = texU + depth, u2 = texU + depth + width, u3 = texU + depth + width + width;
            float u4 = texU + depth + width + depth, u5 = texU + depth + width + depth + width;
            float v0 = texV, v1 = texV + depth, v2 = texV + depth + height;
            java.util.List<Polygon> list = new java.util.ArrayList<>(6);
            if (faces.contains(Direction.DOWN)) list.add(new Polygon(new Vector3f[]{c101, c001, c000, c100}, u1, v0, u2, v1, texWidth, texHeight, mirror, 0, -1, 0));
            if (faces.contains(Direction.UP)) list.add(new Polygon(new Vector3f[]{c110, c010, c011, c111}, u2, v1, u3, v0, texWidth, texHeight, mirror, 0, 1, 0));
            if (faces.contains(Direction.WEST)) list.add(new Polygon(new Vector3f[]{c000, c001, c011, c010}, u0, v1, u1, v2, texWidth, texHeight, mirror, -1, 0, 0));
            if (faces.contains(Direction.NORTH)) list.add(new Polygon(new Vector3f[]{c100, c000, c010, c110}, u1, v1, u2, v2, texWidth, texHeight, mirror, 0, 0, -1));
            if (faces.contains(Direction.EAST)) list.add(new Polygon(new Vector3f[]{c101, c100, c110, c111}, u2, v1, u4, v2, texWidth, texHeight, mirror, 1, 0, 0));
            if (faces.contains(Direction.SOUTH)) list.add(new Polygon(new Vector3f[]{c001, c101, c111, c011}, u4, v1, u5, v2, texWidth, texHeight, mirror, 0, 0, 1));
            polygons = list.toArray(new Polygon[0]);
        }

        // Emits each face as four vertices with the pose applied to positions (pixels to blocks) and normals.
        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red,
                float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            Vector3f normal = new Vector3f();
            Vector4f position = new Vector4f();
            for (Polygon polygon : polygons) {
                normalMatrix.transform(polygon.nx, polygon.ny, polygon.nz, normal);
                for (int i = 0; i < 4; i++) {
                    Vector3f p = polygon.positions[i];
                    matrix.transform(p.x / 16.0F, p.y / 16.0F, p.z / 16.0F, 1.0F, position);
                    consumer.m_5954_(position.x, position.y, position.z, red, green, blue, alpha, polygon.u[i],
                            polygon.v[i], overlay, light, normal.x, normal.y, normal.z);
                }
            }
        }
    }

    private static final class Polygon {
        final Vector3f[] positions;
        final float[] u = new float[4];
        final float[] v = new float[4];
        final float nx;
        final float ny;
        final float nz;

        Polygon(Vector3f[] positions, float uMin, float vMin, float uMax, float vMax, float texWidth, float texHeight,
                boolean mirror, float nx, float ny, float nz) {
            // Vertex order: (uMax, vMin), (uMin, vMin), (uMin, vMax), (uMax, vMax).
            float[] us = {uMax, uMin, uMin, uMax};
            float[] vs = {vMin, vMin, vMax, vMax};
            if (mirror) {
                Vector3f[] reversed = new Vector3f[4];
                float[] ru = new float[4], rv = new float[4];
                for (int i = 0; i < 4; i++) {
                    reversed[i] = positions[3 - i];
                    ru[i] = us[3 - i];
                    rv[i] = vs[3 - i];
                }
                positions = reversed;
                us = ru;
                vs = rv;
            }
            this.positions = positions;
            for (int i = 0; i < 4; i++) {
                u[i] = us[i] / texWidth;
                v[i] = vs[i] / texHeight;
            }
            this.nx = mirror && nx != 0 ? -nx : nx;
            this.ny = ny;
            this.nz = nz;
        }
    }
}
