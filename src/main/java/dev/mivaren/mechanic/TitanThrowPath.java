/*
 * Finds where a thrown body first meets a block during one tick of movement. firstBlock builds a
 * probe motion and sweeps the body's box along it. It tests each collision box with entry and
 * keeps the earliest hit. It then converts that hit into a fraction of the real delta, a center
 * point, and the struck face's point and normal from surface.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import java.util.OptionalDouble;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class TitanThrowPath {
    private static final double EPS = 1.0E-7;

    private TitanThrowPath() {
    }

    /**
     * `fraction` is measured along the real delta and lies in [0, 1]; `surface` and `normal`
     * describe the struck block face.
     */
    record BlockContact(double fraction, Vec3 center, Vec3 surface, Vec3 normal) {
    }

    static BlockContact firstBlock(ServerPlayer owner, LivingEntity thrown, AABB before, Vec3 delta, Vec3 incoming) {
        Vec3 probe = delta;
        // When a flag shows that motion was cut on an axis, the probe is extended 0.04 in the
        // incoming direction so the sweep reaches the blocking block. With incoming x 0.5 and
        // delta x 0, probe x becomes 0.04.
        if (thrown.f_19862_) {
            if (Math.abs(incoming.f_82479_) > .05D && Math.abs(delta.f_82479_) < Math.abs(incoming.f_82479_) * .8D) {
                probe = probe.m_82520_(Math.copySign(.04D, incoming.f_82479_), 0, 0);
            }
            if (Math.abs(incoming.f_82481_) > .05D && Math.abs(delta.f_82481_) < Math.abs(incoming.f_82481_) * .8D) {
                probe = probe.m_82520_(0, 0, Math.copySign(.04D, incoming.f_82481_));
            }
        }
        if (thrown.f_19863_ && Math.abs(incoming.f_82480_) > .1D && Math.abs(delta.f_82480_) < Math.abs(incoming.f_82480_) * .8D) {
            probe = probe.m_82520_(0, Math.copySign(.04D, incoming.f_82480_), 0);
        }
        // Inflates the body slightly, so blocks that are only touching still register.
        AABB body = before.m_82406_(1.0E-6D);
        AABB swept = body.m_82367_(body.m_82383_(probe)).m_82400_(1.0E-5D);
        if (!HammerRidgePath.loaded(owner, swept)) return null;
        double fraction = Double.POSITIVE_INFINITY;
        AABB firstObstacle = null;
        for (VoxelShape shape : owner.m_9236_().m_186434_(thrown, swept)) {
            for (AABB obstacle : shape.m_83299_()) {
                OptionalDouble hit = entry(body, probe, obstacle);
                if (hit.isPresent() && hit.getAsDouble() < fraction) {
                    fraction = hit.getAsDouble();
                    firstObstacle = obstacle;
                }
            }
        }
        // No obstacle entered gives null.
        if (!Double.isFinite(fraction)) return null;
        Vec3 travel = probe.m_82490_(fraction);
        // The probe may be longer than delta, so travel is projected onto delta and clamped. With
        // delta x 0.2, probe x 0.24 and a hit at 0.9, the result is 0.216 × 0.2 / 0.04 = 1.08,
        // which is clamped to 1.
        double observedFraction = delta.m_82556_() < EPS ? 0 :
                MathCompat.clamp(travel.m_82526_(delta) / delta.m_82556_(), 0, 1);
        Vec3 center = before.m_82399_().m_82549_(travel);
        Surface visual = surface(body.m_82383_(travel), firstObstacle, probe);
        return new BlockContact(observedFraction, center, visual.point(), visual.normal());
    }

    record Surface(Vec3 point, Vec3 normal) {
    }

    /**
     * Each gap pairs a body face with the opposite block face, and normals[i] is that block face's
     * outward normal. Only faces whose normal opposes the motion are eligible. If none are, face 0
     * (−x) is used.
     */
    static Surface surface(AABB body, AABB block, Vec3 motion) {
        double[] gaps = {Math.abs(body.f_82291_ - block.f_82288_), Math.abs(body.f_82288_ - block.f_82291_),
                Math.abs(body.f_82292_ - block.f_82289_), Math.abs(body.f_82289_ - block.f_82292_),
                Math.abs(body.f_82293_ - block.f_82290_), Math.abs(body.f_82290_ - block.f_82293_)};
        Vec3[] normals = {new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, -1, 0),
                new Vec3(0, 1, 0), new Vec3(0, 0, -1), new Vec3(0, 0, 1)};
        int face = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 6; i++) {
            if (motion.m_82526_(normals[i]) < -EPS && gaps[i] < best) {
                best = gaps[i];
                face = i;
            }
        }
        Vec3 center = body.m_82399_();
        // Clamps the body center just inside the block, then the switch replaces one coordinate
        // with the chosen face's plane.
        double x = MathCompat.clamp(center.f_82479_, block.f_82288_ + 1.0E-5D, block.f_82291_ - 1.0E-5D);
        double y = MathCompat.clamp(center.f_82480_, block.f_82289_ + 1.0E-5D, block.f_82292_ - 1.0E-5D);
        double z = MathCompat.clamp(center.f_82481_, block.f_82290_ + 1.0E-5D, block.f_82293_ - 1.0E-5D);
        Vec3 vec = switch (face) {
            case 0 -> new Vec3(block.f_82288_, y, z);
            case 1 -> new Vec3(block.f_82291_, y, z);
            case 2 -> new Vec3(x, block.f_82289_, z);
            case 3 -> new Vec3(x, block.f_82292_, z);
            case 4 -> new Vec3(x, y, block.f_82290_);
            default -> new Vec3(x, y, block.f_82293_);
        };
        return new Surface(vec, normals[face]);
    }

    /**
     * Grows the obstacle by half the body's size on each axis and traces the body's center as a
     * ray, one slab per axis. The return value is the fraction of delta at which the body enters
     * the obstacle.
     */
    static OptionalDouble entry(AABB moving, Vec3 delta, AABB obstacle) {
        Vec3 center = moving.m_82399_();
        double[] start = {center.f_82479_, center.f_82480_, center.f_82481_}, step = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        double[] low = {obstacle.f_82288_ - moving.m_82362_() / 2, obstacle.f_82289_ - moving.m_82376_() / 2, obstacle.f_82290_ - moving.m_82385_() / 2};
        double[] high = {obstacle.f_82291_ + moving.m_82362_() / 2, obstacle.f_82292_ + moving.m_82376_() / 2, obstacle.f_82293_ + moving.m_82385_() / 2};
        double enter = 0, leave = 1;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(step[axis]) < EPS) {
                // With no motion on an axis, the center must already be strictly inside that slab,
                // or the body never hits.
                if (start[axis] <= low[axis] + EPS || start[axis] >= high[axis] - EPS) return OptionalDouble.empty();
                continue;
            }
            // a and b are the fractions at which the center crosses the slab's two planes. The
            // later entry and the earlier exit over all axes bound the overlap.
            double a = (low[axis] - start[axis]) / step[axis], b = (high[axis] - start[axis]) / step[axis];
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
            // A body already overlapping the obstacle reports a fraction of zero.
            if (enter > leave + EPS || leave <= EPS) return OptionalDouble.empty();
        }
        return OptionalDouble.of(MathCompat.clamp(enter, 0, 1));
    }
}
