/*
 * Finds a spot where a slammed target can stand and decides whether a slam impact can travel along
 * the ground to a target. find looks at a column under the target's box moved to a point and takes
 * the highest collision top inside a height window. It then requires a dry contact point and a
 * free placement from TitanGrabPlacement. reaches checks the target's support and the ground at
 * its nearest edge, then walks sampled points from the impact to that edge with surface. Each step
 * must stay within about one block of height and keep a clear line and headroom.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finds dry, unobstructed block tops for a slammed target to land on, and checks whether a slam impact can travel
 * along the ground to reach a target.
 */
final class TitanSlamSurface {
    /**
     * Height window, in blocks, around the player's height that find searches for a support top.
     */
    static final double REACH_UP = 1;
    static final double REACH_DOWN = 1;
    /**
     * Feet sit this far above the support top, and probes start at multiples of it, so they do not
     * begin inside the block.
     */
    private static final double GAP = 0.005;
    /**
     * Shrinks the search column so boxes that only touch its edges are not taken as support.
     */
    private static final double EPS = 1.0E-6;

    private TitanSlamSurface() {}

    record Landing(Vec3 feet, Vec3 contact) {}

    /**
     * Uses forward (-sin yaw, 0, cos yaw) and moves the point 1.15 ahead, plus 0.6 against the
     * perpendicular (-z, 0, x). At yaw 0 the result is the player's position plus (0.6, 0, 1.15).
     */
    static Vec3 end(ServerPlayer player) {
        double yaw = Math.toRadians(player.f_20883_);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return player.m_20182_().m_82549_(forward.m_82490_(1.15)).m_82549_(new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82490_(-0.6));
    }

    static Landing find(ServerPlayer player, LivingEntity target, Vec3 at) {
        return find(player, target, at, player.m_20186_() - REACH_DOWN, player.m_20186_() + REACH_UP);
    }

    private static Landing find(ServerPlayer player, LivingEntity target, Vec3 at, double low, double high) {
        // Moves the target's box so it keeps the same offset to `at` that it has to the target's
        // own position.
        AABB footprint = target.m_20191_().m_82383_(at.m_82546_(target.m_20182_()));
        AABB column = new AABB(footprint.f_82288_ + EPS, low - 0.03, footprint.f_82290_ + EPS,
                footprint.f_82291_ - EPS, high + 0.03, footprint.f_82293_ - EPS);
        // The loaded check also covers the target's height plus GAP above the column, where the
        // body would stand.
        AABB loaded = column.m_82363_(0, target.m_20206_() + GAP, 0);
        if (!HammerRidgePath.loaded(player, loaded)) return null;
        AABB support = null;
        for (VoxelShape shape : player.m_9236_().m_186434_(target, column)) {
            for (AABB box : shape.m_83299_()) {
                // Skips boxes whose top lies outside [low, high], or that overlap the column by no
                // more than 2 EPS on x or z.
                if (box.f_82292_ < low - EPS || box.f_82292_ > high + EPS
                        || Math.min(box.f_82291_, column.f_82291_) - Math.max(box.f_82288_, column.f_82288_) <= EPS * 2
                        || Math.min(box.f_82293_, column.f_82293_) - Math.max(box.f_82290_, column.f_82290_) <= EPS * 2) continue;
                // The highest qualifying top wins, so a slab on a full block yields the slab's
                // top.
                if (support == null || box.f_82292_ > support.f_82292_) support = box;
            }
        }
        if (support == null) return null;
        Vec3 feet = new Vec3(at.f_82479_, support.f_82292_ + GAP, at.f_82481_);
        // Clamps the contact into the overlap of column and support. With `at.x` 5.9 and an
        // overlap of [5.0, 5.5], x becomes 5.5 minus EPS.
        Vec3 contact = new Vec3(MathCompat.clamp(at.f_82479_,
                        Math.max(column.f_82288_, support.f_82288_) + EPS,
                        Math.min(column.f_82291_, support.f_82291_) - EPS),
                support.f_82292_,
                MathCompat.clamp(at.f_82481_,
                        Math.max(column.f_82290_, support.f_82290_) + EPS,
                        Math.min(column.f_82293_, support.f_82293_) - EPS));
        return dry(player, contact) && TitanGrabPlacement.free(player, target, feet) ? new Landing(feet, contact) : null;
    }

    static boolean reaches(ServerPlayer player, Vec3 impact, LivingEntity target, double radius) {
        AABB box = target.m_20191_();
        // A radius of zero or less never reaches.
        if (radius <= 0 || !TitanMeleeTargeting.withinHorizontalRadius(box, impact, radius)) return false;
        // Only ground from 0.16 below to 0.02 above the target's bottom counts as its support.
        Landing support = find(player, target, target.m_20182_(), box.f_82289_ - 0.16,
                box.f_82289_ + 0.02);
        // The tolerance of 1.000001 allows a one-block height difference between the support and
        // the impact.
        if (support == null || Math.abs(support.contact().f_82480_ - impact.f_82480_) > 1.000001) return false;
        Vec3 edge = TitanMeleeTargeting.nearest(box, impact);
        // The ground at the target's nearest edge must be found within 0.03 above and 0.17 below
        // its bottom, and must lie within 0.03 of the support.
        Vec3 end = surface(player, new Vec3(edge.f_82479_, box.f_82289_, edge.f_82481_), 0.03, 0.17);
        if (end == null || Math.abs(end.f_82480_ - support.contact().f_82480_) > 0.03) return false;
        double length = end.m_82546_(impact).m_165924_();
        // Samples about every 0.2 blocks, at least once. A length of 1.0 gives 5 samples.
        int samples = Math.max(1, (int) Math.ceil(length / 0.2));
        Vec3 previous = impact;
        // Walk the ground from the impact to the target's edge; every step must be a dry, unobstructed block top.
        for (int frame = 1; frame <= samples; frame++) {
            Vec3 probe = impact.m_165921_(end, frame / (double) samples);
            // Each probe searches 1.03 above and below the impact height, so steps of up to one
            // block in either direction are found.
            Vec3 next = surface(player, new Vec3(probe.f_82479_, impact.f_82480_, probe.f_82481_), 1.03,
                    1.03);
            if (next == null || Math.abs(next.f_82480_ - impact.f_82480_) > 1.000001
                    || Math.abs(next.f_82480_ - previous.f_82480_) > 1.000001) return false;
            // The line between steps runs just above the higher of the two points, so a wall
            // between them blocks the path.
            double above = Math.max(previous.f_82480_, next.f_82480_) + GAP * 8;
            if (!TitanMeleeTargeting.clear(player, new Vec3(previous.f_82479_, above, previous.f_82481_),
                    new Vec3(next.f_82479_, above, next.f_82481_))
                    || !TitanMeleeTargeting.clear(player, next.m_82520_(0, GAP * 8, 0),
                    next.m_82520_(0, 0.45, 0))) return false;
            previous = next;
        }
        // The final sample is the edge point itself, and its height must match what was found
        // there before.
        return Math.abs(previous.f_82480_ - end.f_82480_) < 0.03;
    }

    /**
     * Casts a ray straight down from `rise` above to `drop` below. It returns the hit point only
     * for a hit on a block's UP face that also passes dry, and returns null otherwise, including
     * for unloaded ranges.
     */
    private static Vec3 surface(ServerPlayer player, Vec3 at, double rise, double drop) {
        Vec3 top = at.m_82520_(0, rise, 0), bottom = at.m_82520_(0, -drop, 0);
        if (!HammerRidgePath.loaded(player, new AABB(top, bottom))) return null;
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(top, bottom, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.BLOCK && !hit.m_82436_() && hit.m_82434_() == Direction.UP
                && dry(player, hit.m_82450_()) ? hit.m_82450_() : null;
    }

    private static boolean dry(ServerPlayer player, Vec3 contact) {
        // Samples the block a little above the contact, so a point on a top face tests the space
        // the body occupies.
        return player.m_9236_().m_6425_(BlockPos.m_274446_(contact.m_82520_(0, GAP * 4, 0))).m_76178_();
    }
}
