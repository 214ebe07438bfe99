/*
 * Finds a spot to rest a rubble volume on an upward-facing block top near a given point. It picks
 * a size and, if needed, a small sideways shift. find casts a vertical ray to locate the surface,
 * then tries four scales from largest to smallest. At each scale it tests the footprint unshifted,
 * then nudged inside each collision box of the block underneath. fits needs a loaded area, no
 * block collisions and a level top across the footprint, and every surface query first checks the
 * swept area with loaded.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Finds stable rubble footprints without allowing overlap with existing geometry. */
public final class HammerRubbleSurface {
    public record Placement(Vec3 base, float scale) {}

    @FunctionalInterface
    public interface Volume { AABB at(Vec3 base, float scale); }

    public static Placement find(Level level, Entity source, Vec3 center, Volume volume) {
        Vec3 base = surface(level, source, center, 1.03, 1.03);
        // The ray covers 1.03 above and below center, so a hit more than about one block away
        // vertically is also rejected.
        if (base == null || Math.abs(base.f_82480_ - center.f_82480_) > 1.000001) return null;
        // Stepping 0.02 down makes a hit exactly on a block top resolve to that block rather than
        // the empty cell above it.
        BlockPos basePos = BlockPos.m_274446_(base.m_82520_(0.0, -0.02, 0.0));
        List<AABB> support = level.m_8055_(basePos)
                .m_60812_(level, basePos).m_83299_();
        // The first scale that fits wins, so a smaller footprint is used only when every larger
        // one failed both unshifted and shifted.
        for (float scale : new float[] { 1.0F, 0.80F, 0.60F, 0.45F }) {
            AABB scaled = volume.at(base, scale);
            if (fits(level, source, scaled, base.f_82480_)) return new Placement(base, scale);
            for (AABB local : support) {
                // Collision-shape boxes are block-local, so each is moved to the block's world
                // position before comparing with base.
                AABB box = local.m_82338_(basePos);
                // Only a support box whose top is within 0.001 of the surface height and whose x/z
                // span contains base (1e-6 slack) can serve for shifting.
                if (Math.abs(box.f_82292_ - base.f_82480_) > 0.001
                        || base.f_82479_ < box.f_82288_ - 1.0e-6 || base.f_82479_ > box.f_82291_ + 1.0e-6
                        || base.f_82481_ < box.f_82290_ - 1.0e-6 || base.f_82481_ > box.f_82293_ + 1.0e-6) continue;
                // These bounds are the x shifts that keep the scaled footprint 0.012 inside the
                // support box edges; for a footprint wider than the box minus margins, min exceeds
                // max and the box is skipped.
                double minX = box.f_82288_ + 0.012 - scaled.f_82288_, maxX = box.f_82291_ - 0.012 - scaled.f_82291_;
                double minZ = box.f_82290_ + 0.012 - scaled.f_82290_, maxZ = box.f_82293_ - 0.012 - scaled.f_82293_;
                if (minX > maxX || minZ > maxZ) continue;
                double dx = MathCompat.clamp(0.0, minX, maxX), dz = MathCompat.clamp(0.0, minZ, maxZ);
                // Shifts larger than 0.55 on either axis are refused, so the rubble cannot drift
                // far from the requested point.
                if (Math.abs(dx) > 0.55 || Math.abs(dz) > 0.55) continue;
                Vec3 fitted = base.m_82520_(dx, 0.0, dz);
                AABB volume0 = volume.at(fitted, scale);
                if (fits(level, source, volume0, base.f_82480_)) return new Placement(fitted, scale);
            }
        }
        return null;
    }

    private static boolean fits(Level level, Entity source, AABB volume, double baseY) {
        // Besides the collision query for the volume returning nothing, the volume must also be
        // fully supported at baseY.
        return loaded(level, volume) && !level.m_186434_(source, volume).iterator().hasNext()
                && supported(level, source, volume, baseY);
    }

    private static Vec3 surface(Level level, Entity source, Vec3 center, double up, double down) {
        Vec3 start = center.m_82520_(0.0, up, 0.0), end = center.m_82520_(0.0, -down, 0.0);
        if (!loaded(level, new AABB(start, end))) return null;
        // The ray ignores fluids and hits only collision shapes, and it must land on an UP face
        // from outside a block.
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82436_() || hit.m_82434_() != Direction.UP)
            return null;
        Vec3 position = hit.m_82450_();
        // The state at the cell 0.02 above the hit must test empty, so a covered surface yields
        // null.
        return level.m_6425_(BlockPos.m_274446_(position.m_82520_(0.0, 0.02, 0.0))).m_76178_()
                ? position : null;
    }

    /** Reject ledges that only overlap the authored footprint center. */
    private static boolean supported(Level level, Entity source, AABB volume, double baseY) {
        // Samples a 3×3 grid: corners, edge midpoints and center of the footprint; any sample
        // without an upward surface within 0.06 above or 0.12 below, or off baseY by more than
        // 0.065, fails.
        for (double x : new double[] { volume.f_82288_, (volume.f_82288_ + volume.f_82291_) * 0.5, volume.f_82291_ })
            for (double z : new double[] { volume.f_82290_, (volume.f_82290_ + volume.f_82293_) * 0.5, volume.f_82293_ }) {
                Vec3 point = surface(level, source, new Vec3(x, baseY, z), 0.06, 0.12);
                if (point == null || Math.abs(point.f_82480_ - baseY) > 0.065) return false;
            }
        return true;
    }

    private static boolean loaded(Level level, AABB box) {
        // The box must lie inside the level's height range and the world border before chunks are
        // checked.
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
                || !level.m_6857_().m_61935_(box))
            return false;
        // The shift by 4 turns a block coordinate into its 16-block column index with floor
        // rounding, e.g. x = -1 gives -1 and x = 17 gives 1.
        int x0 = BlockPos.m_274561_(box.f_82288_, 0.0, 0.0).m_123341_() >> 4;
        int x1 = BlockPos.m_274561_(box.f_82291_, 0.0, 0.0).m_123341_() >> 4;
        int z0 = BlockPos.m_274561_(0.0, 0.0, box.f_82290_).m_123343_() >> 4;
        int z1 = BlockPos.m_274561_(0.0, 0.0, box.f_82293_).m_123343_() >> 4;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) if (!level.m_7232_(x, z)) return false;
        return true;
    }

    private HammerRubbleSurface() {}
}
