/*
 * Answers whether and where a guard can stand. ground snaps a wanted point to the floor, raising
 * it to the highest corner floor when the centre alone is not a safe stance. safe tests a stance:
 * loaded blocks, no fluid or listed blocks in the body, no collisions, and near-level support
 * under five points. shortWalk checks a straight level line by sampling safe along it, and
 * safePath screens node types and drops. Locomotion relies on shortWalk and safePath to choose
 * between steering straight and following a path.
 */
package dev.mexer.ivorytyrant;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RoyalGuardPlacement {
    private RoyalGuardPlacement() {}

    /**
     * Finds the nearest solid floor from above and requires a safe, obstruction-free body.
     * {@code desired}'s x/z are retained exactly; only y is derived from collision.
     */
    public static Vec3 ground(final RoyalGuardEntity guard, final Vec3 desired) {
        final Level level = guard.m_9236_();
        // Unloaded positions give null rather than a floor.
        if (!level.m_46805_(BlockPos.m_274446_(desired))) return null;
        // The ray runs from 1.2 above down to 1.3 below the wanted point, so only floors in that
        // 2.5 block band are found.
        final BlockHitResult hit = level.m_45547_(new ClipContext(
                desired.m_82520_(0.0D, 1.20D, 0.0D), desired.m_82520_(0.0D, -1.30D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, guard));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return null;
        final Vec3 feet = new Vec3(desired.f_82479_, hit.m_82450_().f_82480_, desired.f_82481_);
        if (safe(guard, feet)) return feet;

        // Otherwise raise to the highest floor found under the four footprint corners.
        final double half = guard.m_20205_() * 0.5D + 0.01D;
        // Starts from the centre floor, so the corner maximum can only raise the stance.
        double support = feet.f_82480_;
        // Probes the four footprint corners at half the width plus 0.01.
        for (final double dx : new double[]{-half, half}) for (final double dz : new double[]{-half, half}) {
            final Vec3 probe = desired.m_82520_(dx, 0.0D, dz);
            if (!level.m_46805_(BlockPos.m_274446_(probe))) return null;
            final BlockHitResult floor = level.m_45547_(new ClipContext(
                    probe.m_82520_(0.0D, 1.20D, 0.0D), probe.m_82520_(0.0D, -1.30D, 0.0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, guard));
            if (floor.m_6662_() != HitResult.Type.BLOCK) return null;
            support = Math.max(support, floor.m_82450_().f_82480_);
        }
        final Vec3 raised = new Vec3(feet.f_82479_, support, feet.f_82481_);
        // The stance may rise by at most about one block. With a centre floor at 64.0, a corner at
        // 64.5 gives 64.5 if that is safe, while a corner at 65.5 gives null.
        return support - feet.f_82480_ <= 1.001D && safe(guard, raised) ? raised : null;
    }

    /** Body is free of hazards and collisions and stands on level floor at five sample points. */
    public static boolean safe(final RoyalGuardEntity guard, final Vec3 feet) {
        final Level level = guard.m_9236_();
        final double half = guard.m_20205_() * 0.5D + 0.01D;
        // The box starts 0.002 above the feet, so the floor itself is not counted as an
        // obstruction.
        final AABB body = new AABB(feet.f_82479_ - half, feet.f_82480_ + 0.002D, feet.f_82481_ - half,
                feet.f_82479_ + half, feet.f_82480_ + guard.m_20206_(), feet.f_82481_ + half);
        // The box must be inside the world border, with the feet at or above the minimum build
        // height and the top below the maximum.
        if (!level.m_6857_().m_61935_(body) || feet.f_82480_ < level.m_141937_()
                || body.f_82292_ >= level.m_151558_()) return false;
        // The scan reaches 0.08 below the feet, so the block being stood on is checked for fluid
        // and the listed blocks as well.
        for (final BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(body.f_82288_, feet.f_82480_ - 0.08D, body.f_82290_),
                BlockPos.m_274561_(body.f_82291_, body.f_82292_, body.f_82293_))) {
            if (!level.m_46805_(pos)) return false;
            final BlockState state = level.m_8055_(pos);
            if (!state.m_60819_().m_76178_() || state.m_60713_(Blocks.f_50083_)
                    || state.m_60713_(Blocks.f_50084_) || state.m_60713_(Blocks.f_50450_)
                    || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50683_)
                    || state.m_60713_(Blocks.f_50684_) || state.m_60713_(Blocks.f_152499_)
                    || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50070_)
                    || state.m_60713_(Blocks.f_152588_) || state.m_60713_(Blocks.f_50142_)
                    || state.m_60713_(Blocks.f_50257_)) return false;
        }
        // Collision test of the body box against the level for this guard.
        if (!level.m_45756_(guard, body)) return false;
        double highest = -Double.MAX_VALUE, lowest = Double.MAX_VALUE, center = feet.f_82480_;
        // Samples the centre and four points 0.24 out diagonally.
        for (final double[] o : new double[][]{{0,0},{-.24,-.24},{-.24,.24},{.24,-.24},{.24,.24}}) {
            final Vec3 top = feet.m_82520_(o[0], 0.05D, o[1]);
            // Each ray starts 0.05 above the feet and goes 1.08 down; no hit means that point has
            // no support and the stance is rejected.
            final BlockHitResult hit = level.m_45547_(new ClipContext(top, top.m_82520_(0.0D, -1.08D, 0.0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, guard));
            if (hit.m_6662_() != HitResult.Type.BLOCK) return false;
            final BlockState floor = level.m_8055_(hit.m_82425_());
            if (floor.m_60713_(Blocks.f_50450_) || floor.m_60713_(Blocks.f_50683_)
                    || floor.m_60713_(Blocks.f_50684_) || floor.m_60713_(Blocks.f_50128_)
                    || floor.m_60713_(Blocks.f_152588_) || !floor.m_60819_().m_76178_()) return false;
            highest = Math.max(highest, hit.m_82450_().f_82480_);
            lowest = Math.min(lowest, hit.m_82450_().f_82480_);
            if (o[0] == 0.0D && o[1] == 0.0D) center = hit.m_82450_().f_82480_;
        }
        // The highest support must be within 0.08 of the feet, and no point may sit more than
        // about one block below. Feet at 64.0 with supports at 64.0 and 63.5 pass; a support at
        // 64.2 fails.
        return Math.abs(feet.f_82480_ - highest) <= 0.08D
                && feet.f_82480_ - lowest <= 1.001D && feet.f_82480_ - center <= 1.001D;
    }

    public static boolean clearLine(final RoyalGuardEntity guard, final Vec3 from, final Vec3 to) {
        // True only when no collider block lies between the two points.
        return guard.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, guard)).m_6662_() == HitResult.Type.MISS;
    }

    static boolean safePath(final Path path) {
        // A null or empty path is never safe.
        if (path == null || path.m_77398_() == 0) return false;
        for (int i = 0; i < path.m_77398_(); i++) {
            final Node node = path.m_77375_(i);
            // Any node whose type is not in this list rejects the whole path.
            if (node.f_77282_ != BlockPathTypes.WALKABLE && node.f_77282_ != BlockPathTypes.OPEN
                    && node.f_77282_ != BlockPathTypes.DOOR_OPEN
                    && node.f_77282_ != BlockPathTypes.WALKABLE_DOOR
                    && node.f_77282_ != BlockPathTypes.WATER_BORDER
                    && node.f_77282_ != BlockPathTypes.DANGER_FIRE
                    && node.f_77282_ != BlockPathTypes.DANGER_OTHER
                    && node.f_77282_ != BlockPathTypes.DANGER_POWDER_SNOW) return false;
            if (i > 0) {
                // Rejects a fall of more than one block between consecutive nodes. Climbs are not
                // limited here.
                final int drop = path.m_77375_(i - 1).f_77272_ - node.f_77272_;
                if (drop > 1) return false;
            }
        }
        return true;
    }

    /** A level straight walk to the target whose every sampled step is a safe stance. */
    static boolean shortWalk(final RoyalGuardEntity guard, final Vec3 target) {
        return shortWalk(guard, guard.m_20182_(), target);
    }

    static boolean shortWalk(final RoyalGuardEntity guard, final Vec3 start, final Vec3 target) {
        // The endpoints must be within 0.12 in height, so this only covers level walks.
        if (Math.abs(target.f_82480_ - start.f_82480_) > 0.12D) return false;
        // Samples one point per 0.18 blocks: a 1.0 block walk gives ceil(5.56) = 6 samples. The
        // start itself is not tested, but the target is.
        final int steps = Math.max(1, (int) Math.ceil(start.m_82554_(target) / 0.18D));
        for (int i = 1; i <= steps; i++) {
            final double alpha = i / (double) steps;
            if (!safe(guard, start.m_165921_(target, alpha))) return false;
        }
        return true;
    }
}
