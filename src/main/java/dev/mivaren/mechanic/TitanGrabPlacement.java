/*
 * Moves a held living entity without letting its bounding box pass into block collisions. free
 * tests the box at one position. towards sweeps the box along the straight path to a destination
 * and returns either the full move or the furthest clear point just short of the first obstacle.
 * escape looks for the nearest short exit when the box already overlaps blocks. Both sweeps rely
 * on firstContact, and the checks give no result when the region is not loaded or when target and
 * pilot are in different levels.
 */
package dev.mivaren.mechanic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision-aware placement of a held target. */
final class TitanGrabPlacement {
    private static final double EPS = 1.0E-6;

    private TitanGrabPlacement() {}

    /** A move reaches the requested point only when the whole path and endpoint are valid. */
    record Move(Vec3 position, boolean complete) {}

    /** Unloaded terrain never counts as free. */
    static boolean free(ServerPlayer pilot, LivingEntity target, Vec3 position) {
        // The box is shifted to the candidate position and grown by EPS, so exact face contact
        // with a block already counts as a collision.
        AABB box = target.m_20191_().m_82383_(position.m_82546_(target.m_20182_())).m_82406_(EPS);
        return target.m_9236_() == pilot.m_9236_()
                && HammerRidgePath.loaded(pilot, box)
                && !pilot.m_9236_().m_186434_(target, box).iterator().hasNext();
    }

    /** Swept placement remains complete only when the requested endpoint is already valid. */
    static Optional<Move> towards(ServerPlayer pilot, LivingEntity target, Vec3 destination) {
        if (!free(pilot, target, target.m_20182_())) return Optional.empty();
        Vec3 delta = destination.m_82546_(target.m_20182_());
        AABB box = target.m_20191_().m_82406_(EPS);
        AABB swept = box.m_82367_(box.m_82383_(delta));
        if (!HammerRidgePath.loaded(pilot, swept)) return Optional.empty();
        double fraction = 1.0;

        for (VoxelShape shape : pilot.m_9236_().m_186434_(target, swept)) {
            for (AABB obstacle : shape.m_83299_()) {
                fraction = Math.min(fraction, firstContact(box, delta, obstacle));
            }
        }
        boolean complete = fraction >= 1.0 && free(pilot, target, destination);
        if (complete) return Optional.of(new Move(destination, true));

        // The backoff is 1.0E-4 blocks of distance whatever the path length. With a 2-block delta
        // and contact at fraction 0.5, margin is 5.0E-5 and the target stops 0.9999 blocks along;
        // that point is still rechecked.
        double margin = 1.0E-4 / Math.max(delta.m_82553_(), 1.0E-4);
        Vec3 safe = target.m_20182_().m_82549_(delta.m_82490_(Math.max(0.0, fraction - margin)));
        return free(pilot, target, safe) ? Optional.of(new Move(safe, false)) : Optional.empty();
    }

    /** Finds a small face translation out of an existing embedding. */
    static Optional<Vec3> escape(ServerPlayer pilot, LivingEntity target, Vec3 lastSafe) {
        Vec3 start = target.m_20182_();
        if (free(pilot, target, start)) return Optional.of(start);

        AABB box = target.m_20191_().m_82406_(EPS);
        if (!HammerRidgePath.loaded(pilot, box)) return Optional.empty();
        ArrayList<Vec3> candidates = new ArrayList<>();
        if (lastSafe != null) candidates.add(lastSafe);
        for (VoxelShape shape : pilot.m_9236_().m_186434_(target, box)) {
            for (AABB block : shape.m_83299_()) {
                if (!block.m_82381_(box)) continue;
                // Each overlapping collision box offers six exits, each pushing the entity box
                // 0.001 past one face of that block along a single axis.
                candidates.add(start.m_82520_(block.f_82288_ - box.f_82291_ - 0.001, 0.0, 0.0));
                candidates.add(start.m_82520_(block.f_82291_ - box.f_82288_ + 0.001, 0.0, 0.0));
                candidates.add(start.m_82520_(0.0, block.f_82289_ - box.f_82292_ - 0.001, 0.0));
                candidates.add(start.m_82520_(0.0, block.f_82292_ - box.f_82289_ + 0.001, 0.0));
                candidates.add(start.m_82520_(0.0, 0.0, block.f_82290_ - box.f_82293_ - 0.001));
                candidates.add(start.m_82520_(0.0, 0.0, block.f_82293_ - box.f_82290_ + 0.001));
            }
        }
        // A longer voxel face may not be the first listed one; prefer the nearest valid exit.
        candidates.sort(Comparator.comparingDouble(start::m_82557_));
        for (Vec3 candidate : candidates) {
            // Exits more than 2 blocks away (squared distance 4) are rejected, lastSafe included.
            if (candidate.m_82557_(start) > 4.0 || !free(pilot, target, candidate)) continue;
            Vec3 delta = candidate.m_82546_(start);
            AABB swept = box.m_82367_(box.m_82383_(delta));
            if (!HammerRidgePath.loaded(pilot, swept)) continue;
            boolean blocked = false;
            for (VoxelShape shape : pilot.m_9236_().m_186434_(target, swept)) {
                for (AABB obstacle : shape.m_83299_()) {
                    // Boxes already overlapping the start box are the embedding being left, and
                    // firstContact would report 0 for them, so they are skipped; any other box
                    // touched before the end of the path rejects the candidate.
                    if (!obstacle.m_82381_(box) && firstContact(box, delta, obstacle) < 1.0) {
                        blocked = true;
                    }
                }
            }
            if (!blocked) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    /** Fraction of delta at which the moving box first touches the obstacle; 1.0 if it never does. */
    static double firstContact(AABB moving, Vec3 delta, AABB obstacle) {
        Vec3 center = moving.m_82399_();
        double[] start = {center.f_82479_, center.f_82480_, center.f_82481_};
        double[] step = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        // The obstacle is grown by half the moving box's size on each axis, reducing the problem
        // to the box centre travelling along delta, checked by slab tests. A 1-wide box at x=0
        // moving +4 toward an obstacle spanning x 2..3 gets the slab 1.5..3.5 and entry 0.375.
        double[] low = {obstacle.f_82288_ - moving.m_82362_() / 2.0, obstacle.f_82289_ - moving.m_82376_() / 2.0,
                obstacle.f_82290_ - moving.m_82385_() / 2.0};
        double[] high = {obstacle.f_82291_ + moving.m_82362_() / 2.0, obstacle.f_82292_ + moving.m_82376_() / 2.0,
                obstacle.f_82293_ + moving.m_82385_() / 2.0};
        double enter = 0.0;
        double leave = 1.0;

        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(step[axis]) < EPS) {
                // With no motion on an axis, a centre outside or on the slab's edges can never
                // touch, reported as 1.0.
                if (start[axis] <= low[axis] + EPS || start[axis] >= high[axis] - EPS) return 1.0;
                continue;
            }
            double a = (low[axis] - start[axis]) / step[axis];
            double b = (high[axis] - start[axis]) / step[axis];
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
            if (enter >= leave - EPS) return 1.0;
        }
        // An obstacle already overlapped returns 0; one reached only behind the start or past the
        // full step returns 1.0.
        return enter;
    }
}
