/*
 * Builds model parts from boxes and from extruded polygon plates, held in a tree of Node objects
 * that mirrors ModelPart children and can render just its full-bright branches. Node.box and
 * Node.plate each add one cube to a new named child node. For plate, the front fan, bevel ring,
 * side walls and back fan are computed up front through face, which turns each polygon's winding
 * and normal away from the plate centre. Plate then emits those stored faces itself, sampling a
 * small patch of a 64-pixel texture cell picked by the material index. A child copies its parent's
 * surface settings and rotation only when created, so normalSurface must be set before calling
 * child.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.client.RenderCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntBiFunction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Static TITAN plate builders retaining baked faces for lighting and the source texture cell. */
public final class TitanPlateMesh {
    private TitanPlateMesh() {}

    /**
     * material picks the texture cell, vertices are four points in model pixels, and a triangle
     * repeats its third point as the fourth; the normal is unit length.
     */
    public record Face(int material, float[][] vertices, float nx, float ny, float nz) {}

    public static final class Plate extends ModelPart.Cube {
        private final List<Face> faces;
        public List<Face> faces() { return faces; }

        /**
         * b holds minX, minY, minZ, maxX, maxY, maxZ, and the superclass receives the size as each
         * max minus min.
         */
        private Plate(List<Face> faces, float[] b) {
            super(0, 0, b[0], b[1], b[2], b[3] - b[0], b[4] - b[1], b[5] - b[2], 0, 0, 0, false, 256, 256, Set.of());
            this.faces = List.copyOf(faces);
        }

        @Override public void m_171332_(PoseStack.Pose pose, VertexConsumer out, int light, int overlay,
                float portR, float portG, float portB, float portA) {
            int color = RenderCompat.pack(portR, portG, portB, portA);
            Vector3f scratch = new Vector3f();
            for (Face face : faces) {
                // Normals go through the pose's normal matrix, while positions below go through
                // the position matrix.
                pose.m_252943_().transform(face.nx, face.ny, face.nz, scratch);
                float nx = scratch.x, ny = scratch.y, nz = scratch.z;
                // The material index is a column and row in a 4 by 4 grid of 64-pixel cells;
                // material 5 gives u = v = (64 + 24.5) / 256 = 0.3457.
                float u = (face.material % 4 * 64 + 24.5F) / 256F, v = (face.material / 4 * 64 + 24.5F) / 256F;
                for (int i = 0; i < 4; i++) {
                    float[] p = face.vertices[i];
                    // Vertices are stored in pixels, so dividing by 16 gives block units.
                    pose.m_252922_().transformPosition(p[0] / 16F, p[1] / 16F, p[2] / 16F, scratch);
                    boolean triangle = Arrays.equals(face.vertices[2], face.vertices[3]);
                    // Offsets of at most 1/64 span 4 texels of the 256 sheet, and a triangle's
                    // repeated fourth point takes the same u as the third.
                    float du = i == 1 || i == 2 || (triangle && i == 3) ? 1F / 64F : 0F;
                    float dv = i >= 2 ? 1F / 64F : 0F;
                    out.m_5954_(scratch.x, scratch.y, scratch.z, RenderCompat.red(color), RenderCompat.green(color), RenderCompat.blue(color), RenderCompat.alpha(color), u + du, v + dv, overlay, light, nx, ny, nz);
                }
            }
        }
    }
    /**
     * model is built from this node's cubes list and children map, so cubes added later belong to
     * that part.
     */
    public static final class Node {
        private final List<ModelPart.Cube> cubes = new ArrayList<>();
        private final Map<String, ModelPart> children = new LinkedHashMap<>();
        private final Map<String, Node> nodes = new LinkedHashMap<>();
        public final ModelPart model = new ModelPart(cubes, children);
        private boolean reflectX;
        private boolean fullBright;
        private boolean normalSurface;
        /**
         * By default every name and material gets opaque white.
         */
        private ToIntBiFunction<String, Integer> surfaceTint = (name, material) -> 0xFFFFFFFF;
        /**
         * Holds the rotation composed from the root through each child pose, and is passed to
         * TitanNormalSurface cubes.
         */
        private final Quaternionf surfaceFrame = new Quaternionf();

        public Node normalSurface() { normalSurface = true; return this; }
        public Node normalSurface(ToIntBiFunction<String, Integer> tint) { normalSurface = true; surfaceTint = tint; return this; }

        public Node mirrorGeometry(boolean mirror) { reflectX = mirror; return this; }
        public Node child(String name, PartPose pose) {
            Node node = new Node();
            node.model.m_171322_(pose);
            node.model.m_233560_(pose);
            node.normalSurface = normalSurface;
            node.surfaceTint = surfaceTint;
            // Composes the parent's frame with the pose's three angles, so deeper nodes carry
            // every ancestor rotation.
            node.surfaceFrame.set(surfaceFrame).rotateZYX(pose.f_171410_, pose.f_171409_, pose.f_171408_);
            // Reusing a name replaces the earlier child in both maps.
            children.put(name, node.model);
            nodes.put(name, node);
            return node;
        }
        public Node child(String name) { return child(name, PartPose.f_171404_); }
        public void attach(String name, ModelPart part) { children.put(name, part); }
        /**
         * Only names created through child are in nodes; a name added only through attach fails
         * here with a NullPointerException.
         */
        public void renderChild(String name, PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
            nodes.get(name).render(pose, out, light, overlay, color, false);
        }
        public void renderEmissiveChild(String name, PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
            nodes.get(name).render(pose, out, light, overlay, color, true);
        }

        /**
         * In the emissive pass a node skips its own cubes unless fullBright but still recurses, so
         * bright descendants under dark parents still draw.
         */
        private void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color, boolean emissiveOnly) {
            if (!model.f_104207_) return;
            // Must pair with the pop at the end so a child's transform does not leak to its
            // siblings.
            pose.m_85836_();
            model.m_104299_(pose);
            if (!model.f_233556_ && (!emissiveOnly || fullBright)) {
                for (ModelPart.Cube cube : cubes) {
                    // fullBright nodes replace the caller's light with a fixed value.
                    cube.m_171332_(pose.m_85850_(), out, fullBright ? 15728880 : light, overlay,
                            RenderCompat.red(color), RenderCompat.green(color), RenderCompat.blue(color), RenderCompat.alpha(color));
                }
            }
            for (Map.Entry<String, ModelPart> entry : children.entrySet()) {
                Node childNode = nodes.get(entry.getKey());
                // Parts added through attach have no Node, so they draw normally and are skipped
                // during the emissive pass.
                if (childNode != null) childNode.render(pose, out, light, overlay, color, emissiveOnly);
                else if (!emissiveOnly) entry.getValue().m_104306_(pose, out, light, overlay,
                        RenderCompat.red(color), RenderCompat.green(color), RenderCompat.blue(color), RenderCompat.alpha(color));
            }
            pose.m_85849_();
        }

        public void box(String name, int m, float x, float y, float z, float w, float h, float d) {
            // Mirroring happens before validation: x = 2 and w = 3 becomes x = -5, covering -5 to
            // -2.
            if (reflectX) x = -x - w;
            // The unfolded box is 2(w+d) by h+d, and this keeps it within 60 pixels so it fits the
            // 64-pixel cell past its offset of 2.
            if (w <= 0 || h <= 0 || d <= 0 || 2F * (w + d) > 60F || h + d > 60F) throw new IllegalArgumentException(name);
            // The cube goes into a new child named name, not into this node.
            List<ModelPart.Cube> target = child(name).cubes;
            ModelPart.Cube cube = normalSurface
                    ? new TitanNormalSurface.Cube(name, m, x, y, z, w, h, d, surfaceFrame, surfaceTint.applyAsInt(name, m))
                    : new ModelPart.Cube(m % 4 * 64 + 2, m / 4 * 64 + 2, x, y, z, w, h, d, 0, 0, 0, false, 256, 256, EnumSet.allOf(Direction.class));
            target.add(cube);
        }

        public void emissiveBox(String name, int m, float x, float y, float z, float w, float h, float d) {
            box(name, m, x, y, z, w, h, d);
            // Marks the child that box just created.
            nodes.get(name).fullBright = true;
        }

        public void plate(String name, int m, float front, float back, float bevel, float... xy) {
            if (reflectX) {
                // Cloned so the caller's array is never negated.
                xy = xy.clone();
                for (int i = 0; i < xy.length; i += 2) xy[i] = -xy[i];
            }
            // Needs at least three points in x,y pairs, a positive depth and a bevel no deeper
            // than the plate; NaN depths fail the back > front test.
            if (xy.length < 6 || xy.length % 2 != 0 || !(back > front) || bevel < 0 || bevel > back - front) throw new IllegalArgumentException(name);
            int n = xy.length / 2;
            float cx = 0, cy = 0, minX = 100, minY = 100, maxX = -100, maxY = -100;
            for (int i = 0; i < n; i++) {
                // The centre is the plain average of the vertices.
                cx += xy[i * 2] / n;
                cy += xy[i * 2 + 1] / n;
                minX = Math.min(minX, xy[i * 2]);
                maxX = Math.max(maxX, xy[i * 2]);
                minY = Math.min(minY, xy[i * 2 + 1]);
                maxY = Math.max(maxY, xy[i * 2 + 1]);
            }
            // With an 8 by 4 outline and bevel 0.5, radius is 2 and inset 0.25 caps to 0.24, so
            // the front face shrinks to 76% toward the centre.
            float radius = Math.max(0.5F, Math.min(maxX - minX, maxY - minY) / 2F);
            float inset = Math.min(0.24F, bevel / radius);
            float[][] inner = new float[n][3], lip = new float[n][3], rim = new float[n][3];
            for (int i = 0; i < n; i++) {
                inner[i] = new float[]{cx + (xy[i * 2] - cx) * (1 - inset), cy + (xy[i * 2 + 1] - cy) * (1 - inset), front};
                lip[i] = new float[]{xy[i * 2], xy[i * 2 + 1], front + bevel};
                rim[i] = new float[]{xy[i * 2], xy[i * 2 + 1], back};
            }
            List<Face> faces = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // Front triangle fan, hinted to face -z.
                face(faces, m, new float[][]{{cx, cy, front}, inner[j], inner[i], inner[i]}, 0, 0, -1);
                // The bevel ring joins the shrunken front face to the full outline, hinted outward
                // and toward the front.
                if (bevel > 0) face(faces, m, new float[][]{inner[i], inner[j], lip[j], lip[i]}, (lip[i][0] + lip[j][0]) / 2 - cx, (lip[i][1] + lip[j][1]) / 2 - cy, -bevel);
                // The side wall hint points outward from the centre at edge midpoint height.
                face(faces, m, new float[][]{lip[i], lip[j], rim[j], rim[i]}, (lip[i][0] + lip[j][0]) / 2 - cx, (lip[i][1] + lip[j][1]) / 2 - cy, 0);
                face(faces, m, new float[][]{{cx, cy, back}, rim[i], rim[j], rim[j]}, 0, 0, 1);
            }
            // The outline's bounds and depth become the cube bounds passed to the superclass.
            child(name).cubes.add(new Plate(faces, new float[]{minX, minY, front, maxX, maxY, back}));
        }
    }

    private static void face(List<Face> ordinary, int m, float[][] p, float ox, float oy, float oz) {
        // Normal from the cross product of edges p1-p0 and p2-p0, so the first three points decide
        // it.
        Vector3f n = new Vector3f(p[1][0] - p[0][0], p[1][1] - p[0][1], p[1][2] - p[0][2])
                .cross(new Vector3f(p[2][0] - p[0][0], p[2][1] - p[0][1], p[2][2] - p[0][2]));
        // Repeated consecutive outline points or a collinear first three points give a zero normal
        // and fail here.
        if (n.lengthSquared() < 1e-10) throw new IllegalArgumentException("Degenerate TITAN plate");
        n.normalize();
        if (n.dot(ox, oy, oz) < 0) {
            // A triangle swaps its second and third points and keeps the repeated-last-point form
            // that Plate checks; a quad is fully reversed.
            if (Arrays.equals(p[2], p[3])) p = new float[][]{p[0], p[2], p[1], p[1]};
            else p = new float[][]{p[3], p[2], p[1], p[0]};
            n.negate();
        }
        ordinary.add(new Face(m, p, n.x, n.y, n.z));
    }

}
