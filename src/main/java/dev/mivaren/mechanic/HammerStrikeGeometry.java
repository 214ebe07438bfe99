/*
 * Builds world-space collision shapes for a swung hammer head from a model file read once when the
 * class loads. Loading keeps the cubes that lie low in model space as head boxes and records two
 * impact-face points. sample maps model coordinates to world space through a pose function, then
 * turns each head box into an oriented Box sharing one basis. Head holds those boxes with their
 * combined bounds, the grip point and the lower impact face, for overlap tests and finding ground
 * contact.
 */
package dev.mivaren.mechanic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HammerStrikeGeometry {
    /**
     * A head cube in model units, stored as its center and half size.
     */
    private static final class Local {
        final Vec3 center, half;
        Local(Vec3 center, Vec3 half) { this.center = center; this.half = half; }
    }

    private record Geometry(java.util.List<Local> boxes, java.util.List<Vec3> workingFaces) {}
    /**
     * Any load failure is thrown from the static initializer, so the class then fails to
     * initialize.
     */
    private static final Geometry HEAD = load();

    private static Vec3 vec(JsonObject object, String key) {
        JsonArray array = object.getAsJsonArray(key);
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    private static Geometry load() {
        try (InputStream in = HammerStrikeGeometry.class
                .getResourceAsStream("/assets/mivaren/models/armor/hammer_display.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // Every group must be the warhammer root under hammer with zero pos and rotation, so a
            // file with any other group is rejected.
            for (JsonElement el : data.getAsJsonArray("groups")) {
                JsonObject group = el.getAsJsonObject();
                if (group.get("name").getAsString().equals("warhammer")
                        && group.get("parent").getAsString().equals("hammer")
                        && vec(group, "pos").m_82556_() == 0.0 && vec(group, "rotation").m_82556_() == 0.0) continue;
                throw new IllegalStateException("Hammer collision requires the authored warhammer root");
            }
            List<Local> boxes = new ArrayList<>();
            List<Vec3> faces = new ArrayList<>();
            for (JsonElement el : data.getAsJsonArray("cubes")) {
                JsonObject cube = el.getAsJsonObject();
                Vec3 p = vec(cube, "pos"), size = vec(cube, "size");
                // A cube is head geometry only when its top, pos.y + size.y, is at or below -15.5;
                // its center is pos plus half its size.
                if (p.f_82480_ + size.f_82480_ <= -15.5) boxes.add(new Local(p.m_82549_(size.m_82490_(.5)), size.m_82490_(.5)));
                String name = cube.get("name").getAsString();
                if (name.equals("right_impact_face") || name.equals("left_impact_face")) {
                    Vec3 center = p.m_82549_(size.m_82490_(.5));
                    // The face point is pushed half the cube's width outward on the side its
                    // center lies, e.g. center x = 3 with width 2 gives x = 4, and center x = -3
                    // gives -4.
                    faces.add(center.m_82520_(Math.copySign(size.f_82479_ * .5, center.f_82479_), 0.0, 0.0));
                }
            }
            // Exactly two impact faces are required, because sample compares faces 0 and 1.
            if (boxes.isEmpty() || faces.size() != 2) throw new IllegalStateException("Missing hammer head/working faces");
            return new Geometry(List.copyOf(boxes), List.copyOf(faces));
        } catch (Exception e) { throw new IllegalStateException("Hammer strike geometry", e); }
    }

    /**
     * An oriented box: center, half sizes along its own axes x, y, z, which sample supplies as
     * unit vectors.
     */
    public record Box(Vec3 center, Vec3 half, Vec3 x, Vec3 y, Vec3 z) {
        public AABB bounds() {
            // The projected half-length on each world axis gives the enclosing box, e.g. unrotated
            // half sizes (1, 2, 3) give extents (1, 2, 3).
            Vec3 extent = new Vec3(radius(new Vec3(1, 0, 0)), radius(new Vec3(0, 1, 0)), radius(new Vec3(0, 0, 1)));
            return new AABB(center.m_82546_(extent), center.m_82549_(extent));
        }

        private double radius(Vec3 axis) {
            return Math.abs(x.m_82526_(axis)) * half.f_82479_ + Math.abs(y.m_82526_(axis)) * half.f_82480_
                    + Math.abs(z.m_82526_(axis)) * half.f_82481_;
        }

        /**
         * A separating-axis test over fifteen axes: three own, three world and nine cross
         * products; any axis that separates means no overlap, after a cheap bounds reject.
         */
        public boolean intersects(AABB other) {
            if (!bounds().m_82381_(other)) return false;
            Vec3 delta = other.m_82399_().m_82546_(center);
            Vec3 halfA = new Vec3(other.m_82362_() * .5, other.m_82376_() * .5, other.m_82385_() * .5);
            Vec3[] ownAxes = { x, y, z }, worldAxes = { new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1) };
            for (Vec3 axis : ownAxes) if (separated(delta, halfA, axis)) return false;
            for (Vec3 axis : worldAxes) if (separated(delta, halfA, axis)) return false;
            for (Vec3 ownAxis : ownAxes) for (Vec3 worldAxis : worldAxes)
                if (separated(delta, halfA, ownAxis.m_82537_(worldAxis))) return false;
            return true;
        }

        private boolean separated(Vec3 delta, Vec3 halfA, Vec3 axis) {
            // Parallel axes give a near-zero cross product carrying no information, so it is
            // skipped instead of reporting separation.
            if (axis.m_82556_() < 1.0e-12) return false;
            double reach = radius(axis) + Math.abs(axis.f_82479_) * halfA.f_82479_ + Math.abs(axis.f_82480_) * halfA.f_82480_
                    + Math.abs(axis.f_82481_) * halfA.f_82481_;
            // The 1e-8 slack makes touching boxes count as intersecting; a non-unit cross axis
            // scales both sides equally, so the comparison still holds.
            return Math.abs(delta.m_82526_(axis)) > reach + 1.0e-8;
        }
    }

    public record Head(java.util.List<Box> boxes, AABB bounds, Vec3 center, Vec3 grip, Vec3 workingFace) {
        public boolean intersects(AABB other) {
            // The combined bounds reject most misses before any per-box test.
            return bounds.m_82381_(other) && boxes.stream().anyMatch(b -> b.intersects(other));
        }

        public Vec3 sole() {
            Vec3 lowest = null;
            // Bits 0, 1 and 2 of i pick the minus or plus half along x, y and z, covering all
            // eight corners; the first lowest corner is kept, and the non-empty box list ensures a
            // result.
            for (Box b : boxes) for (int i = 0; i < 8; i++) {
                Vec3 v = b.center.m_82549_(b.x.m_82490_((i & 1) == 0 ? -b.half.f_82479_ : b.half.f_82479_))
                        .m_82549_(b.y.m_82490_((i & 2) == 0 ? -b.half.f_82480_ : b.half.f_82480_))
                        .m_82549_(b.z.m_82490_((i & 4) == 0 ? -b.half.f_82481_ : b.half.f_82481_));
                if (lowest == null || v.f_82480_ < lowest.f_82480_) lowest = v;
            }
            return lowest;
        }

        /**
         * Working-face x/z placed at the height of the lowest corner.
         */
        public Vec3 groundCenter() { return new Vec3(workingFace.f_82479_, sole().f_82480_, workingFace.f_82481_); }
    }

    public static Head sample(float age, Vec3 feet, float yaw) {
        return sample(age, feet, yaw, false);
    }

    public static Head sample(float age, Vec3 feet, float yaw, boolean crouching) {
        return sample(age, feet, yaw, crouching, false);
    }

    public static Head sample(float age, Vec3 feet, float yaw, boolean crouching, boolean ridge) {
        return sample(age, feet, yaw, crouching, ridge, 1);
    }

    /**
     * Shorter overloads default to crouching false, ridge false and variant 1.
     */
    public static Head sample(float age, Vec3 feet, float yaw, boolean crouching,
                              boolean ridge, int variant) {
        Function<Vec3, Vec3> point = v -> ridge
                ? HammerRidgePose.worldPoint(v, age, feet, yaw, crouching)
                : HammerStrikePose.worldPoint(v, age, feet, yaw, crouching, variant);
        // Mapping the origin and unit points gives the posed basis as difference vectors, which
        // also carry the pose's scale.
        Vec3 origin = point.apply(Vec3.f_82478_);
        Vec3 vx = point.apply(new Vec3(1.0, 0.0, 0.0)).m_82546_(origin);
        Vec3 vy = point.apply(new Vec3(0.0, 1.0, 0.0)).m_82546_(origin);
        Vec3 vz = point.apply(new Vec3(0.0, 0.0, 1.0)).m_82546_(origin);
        // Only the x basis length sets the scale, and it is applied to all three half sizes.
        double scale = vx.m_82553_();
        Vec3 x = vx.m_82541_(), y = vy.m_82541_(), z = vz.m_82541_();
        java.util.ArrayList<Box> boxes = new java.util.ArrayList<>(HEAD.boxes.size());
        AABB bounds = null;
        for (Local local : HEAD.boxes) {
            Vec3 offset = local.center;
            // Each local center is carried through the posed basis: origin + vx·cx + vy·cy +
            // vz·cz.
            Box box = new Box(origin.m_82549_(vx.m_82490_(offset.f_82479_)).m_82549_(vy.m_82490_(offset.f_82480_)).m_82549_(vz.m_82490_(offset.f_82481_)),
                    local.half.m_82490_(scale), x, y, z);
            boxes.add(box);
            bounds = bounds == null ? box.bounds() : bounds.m_82367_(box.bounds());
        }
        Vec3 faceA = point.apply(HEAD.workingFaces.get(0)), faceB = point.apply(HEAD.workingFaces.get(1));
        // Center is the middle of the union bounds, and the working face is whichever face is
        // lower in world y, face 0 on a tie.
        return new Head(java.util.List.copyOf(boxes), bounds, bounds.m_82399_(),
                point.apply(HammerFlight.RIGHT_GRIP), faceA.f_82480_ <= faceB.f_82480_ ? faceA : faceB);
    }

    private HammerStrikeGeometry() {}
}
