/*
 * Searches for floor spots where the three figures of a formation can stand near a player. It
 * first tries a line template behind the player at several back and side shifts. It then falls
 * back to a grid search behind an axis-aligned facing. Each spot comes from floor, which probes
 * five downward rays for a level, non-unsafe surface. valid then checks the spot's space, support,
 * sight lines from the player and nearby entities. find returns the first attempt that yields
 * three spots, otherwise the largest partial attempt, or empty.
 */
package dev.mivaren.commander;

import dev.mivaren.backport.WorldCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds floor positions near the player where the three figures of a
 * formation can stand.
 */
public final class CommanderPlacement {
    /**
     * Width and height of the per-figure box that bounds uses for clearance and overlap tests.
     */
    public static final double WIDTH = .8D, HEIGHT = 1.9D;
    /**
     * The compact constructor copies positions, so a Formation's list cannot change after it is
     * built.
     */
    public record Formation(List<Vec3> positions, float yaw, boolean compact) { public Formation { positions = List.copyOf(positions); } }
    /**
     * Each row is {side offset along right, distance behind the player}. The middle figure stands
     * furthest back, at 1.35.
     */
    private static final double[][] LINE = {{-1.6D,1.15D},{0D,1.35D},{1.6D,1.15D}};

    private CommanderPlacement() {}

    public static Optional<Formation> find(ServerPlayer player) {
        if (!Float.isFinite(player.m_146908_())) return Optional.empty();
        Vec3 origin = player.m_20182_();
        // A non-finite position, or m_20072_() or m_20077_() being true, ends the search with no
        // result.
        if (!finite(origin) || player.m_20072_() || player.m_20077_()) return Optional.empty();
        // The player must be standing on the local floor.
        Optional<Vec3> floor = floor(player, origin.f_82479_, origin.f_82481_, origin.f_82480_, .25D);
        // Uses a tighter .25 probe than the later checks, and the floor found must be within .15
        // of the player's y.
        if (floor.isEmpty() || Math.abs(floor.get().f_82480_ - origin.f_82480_) > .15D) return Optional.empty();
        double radians = Math.toRadians(player.m_146908_());
        // At yaw 0, forward is (0,0,1) and right is (-1,0,0), a quarter turn of forward.
        Vec3 forward = new Vec3(-Math.sin(radians), 0D, Math.cos(radians)), right = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
        Formation best = null;
        // Ground probes are relatively expensive, so cache results per
        // position while searching.
        Map<Vec3, Boolean> checked = new HashMap<>();
        // Try the line template at several back and side offsets.
        for (double[][] template : List.<double[][]>of(LINE))
        for (double back : new double[]{0D, .40D, -.10D, -.25D}) for (double side : new double[]{0D, -.25D, .25D, -.50D, .50D}) {
            List<Vec3> positions = new ArrayList<>(3);
            for (double[] slot : template) {
                // Positive back values move spots further behind the player. The middle slot with
                // back .40 lands 1.75 behind.
                Vec3 desired = origin.m_82549_(right.m_82490_(slot[0] + side)).m_82546_(forward.m_82490_(slot[1] + back));
                Optional<Vec3> point = floor(player, desired.f_82479_, desired.f_82481_, origin.f_82480_);
                if (point.isEmpty()) continue;
                // Results are cached per exact floor point, so a spot reached from several
                // attempts is validated only once. A spot needs valid with actor checks and a
                // resting-pose fit at the player's yaw.
                boolean ok = checked.computeIfAbsent(point.get(), pos -> valid(player, pos, true) && CommanderFigureData.fits(player, pos, player.m_146908_(), false));
                if (!ok) continue;
                // Skip points whose bounds overlap an already chosen figure.
                if (positions.stream().anyMatch(p -> bounds(p).m_82400_(.08D).m_82381_(bounds(point.get())))) continue;
                positions.add(point.get());
            }
            // A full line wins at once. A partial attempt replaces best only when it has strictly
            // more spots.
            if (positions.size() == 3) return Optional.of(new Formation(positions, player.m_146908_(), false));
            if (!positions.isEmpty() && (best == null || positions.size() > best.positions().size())) best = new Formation(positions, player.m_146908_(), false);
        }
        // Fall back to a compact formation facing an axis within 65 degrees
        // of the player's yaw.
        float axis = Math.round(player.m_146908_() / 90F) * 90F;
        for (float delta : new float[]{0F, -90F, 90F, 180F}) {
            if (Math.abs(Mth.m_14177_(axis + delta - player.m_146908_())) > 65F) continue;
            List<Vec3> positions = compactPositions(player, origin, forward, axis + delta);
            if (positions.size() == 3) return Optional.of(new Formation(positions, axis + delta, true));
            // Uses >= here, so a compact attempt with as many spots replaces a partial line or an
            // earlier compact result.
            if (!positions.isEmpty() && (best == null || positions.size() >= best.positions().size()))
                best = new Formation(positions, axis + delta, true);
        }
        return Optional.ofNullable(best);
    }

    private static List<Vec3> compactPositions(ServerPlayer player, Vec3 origin, Vec3 forward, float yaw) {
        double a = Math.toRadians(yaw);
        // The unit vector pointing away from the facing at this yaw.
        Vec3 back = new Vec3(Math.sin(a), 0D, -Math.cos(a));
        List<Vec3> candidates = new ArrayList<>();
        // Scans the 9×9 block centres around the player's cell.
        int px = Mth.m_14107_(origin.f_82479_), pz = Mth.m_14107_(origin.f_82481_);
        // Collect valid floor cells behind the facing direction, then prefer
        // the shallowest and most central ones.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            Vec3 desired = new Vec3(px + dx + .5D, origin.f_82480_, pz + dz + .5D);
            Vec3 offset = desired.m_82546_(origin);
            double depth = offset.m_82526_(back), lateral = Math.abs(offset.f_82479_ * back.f_82481_ - offset.f_82481_ * back.f_82479_);
            // Keeps cells .65 to 4.4 behind the axis facing and at most 2.4 to the side. They must
            // also be at least .40 behind the player's own forward vector.
            if (depth < .65D || depth > 4.4D || lateral > 2.4D || offset.m_82526_(forward) > -.40D) continue;
            Optional<Vec3> point = floor(player, desired.f_82479_, desired.f_82481_, origin.f_82480_);
            if (point.isPresent() && valid(player, point.get(), true)) candidates.add(point.get());
        }
        // Lower scores come first: depth + 3.5×lateral + .2×|dy|. A cell 2 straight back scores 2,
        // while one that is 1 back and 1 aside scores 4.5.
        candidates.sort(Comparator.comparingDouble((Vec3 candidate) -> {
            Vec3 d = candidate.m_82546_(origin);
            return d.m_82526_(back) + 3.5D * Math.abs(d.f_82479_ * back.f_82481_ - d.f_82481_ * back.f_82479_) + .2D * Math.abs(d.f_82480_);
        }));
        List<Vec3> positions = new ArrayList<>();
        // Greedily takes the best-scored cells whose grown boxes miss all earlier picks, stopping
        // at three.
        for (Vec3 pos : candidates) if (positions.stream().noneMatch(p -> bounds(p).m_82400_(.08D).m_82381_(bounds(pos)))) {
            positions.add(pos);
            if (positions.size() == 3) return positions;
        }
        return positions;
    }

    private static boolean finite(Vec3 p) { return Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_); }

    /**
     * The box is centred on p and starts .015 above the floor point, so the floor block itself
     * does not count as a collision.
     */
    public static AABB bounds(Vec3 p) { return new AABB(p.f_82479_-WIDTH/2, p.f_82480_+.015D, p.f_82481_-WIDTH/2, p.f_82479_+WIDTH/2, p.f_82480_+HEIGHT, p.f_82481_+WIDTH/2); }

    private static Optional<Vec3> floor(ServerPlayer p, double x, double z, double referenceY) { return floor(p, x, z, referenceY, .34D); }
    /**
     * Casts rays from referenceY+1.08 down to referenceY-1.10, at the centre and at four corners
     * offset by probe. Every ray must start and end on an m_46805_ position and hit the top face
     * of a block that is not unsafe, or there is no floor. The spot takes the highest hit.
     */
    private static Optional<Vec3> floor(ServerPlayer p, double x, double z, double referenceY, double probe) {
        ServerLevel level = p.m_284548_();
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (double[] offset : new double[][]{{0,0},{-probe,-probe},{-probe,probe},{probe,-probe},{probe,probe}}) {
            Vec3 from = new Vec3(x + offset[0], referenceY + 1.08D, z + offset[1]), to = from.m_82520_(0D, -2.18D, 0D);
            if (!level.m_46805_(BlockPos.m_274446_(from)) || !level.m_46805_(BlockPos.m_274446_(to))) return Optional.empty();
            BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) return Optional.empty();
            BlockState below = level.m_8055_(hit.m_82425_());
            if (unsafe(below)) return Optional.empty();
            high = Math.max(high, hit.m_82450_().f_82480_);
            low = Math.min(low, hit.m_82450_().f_82480_);
        }
        // The probed heights may differ by at most about half a block and must
        // lie within about one block of the reference height.
        if (high - low > .51D || Math.abs(high - referenceY) > 1.01D) return Optional.empty();
        return Optional.of(new Vec3(x, high, z));
    }

    public static boolean valid(ServerPlayer player, Vec3 pos, boolean checkActors) {
        ServerLevel level = player.m_284548_();
        AABB box = bounds(pos);
        if (!level.m_6857_().m_61935_(box)) return false;
        // The scan starts .04 below pos, so it includes the supporting block. Each block must pass
        // m_46805_, have m_6425_(at).m_76178_() true, and not be unsafe.
        for (BlockPos at : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, pos.f_82480_-.04D, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            if (!level.m_46805_(at) || !level.m_6425_(at).m_76178_() || unsafe(level.m_8055_(at))) return false;
        }
        if (!WorldCompat.noBlockCollision(level, null, box)) return false;
        Optional<Vec3> support = floor(player, pos.f_82479_, pos.f_82481_, pos.f_82480_);
        // Support must be within .04 of pos.y, so pos must itself be a floor point.
        if (support.isEmpty() || Math.abs(support.get().f_82480_ - pos.f_82480_) > .04D) return false;
        // Require a clear line from the player to the position at two heights.
        for (double height : new double[]{1.15D, 1.65D}) {
            // Both rays from the player to the spot must miss every collider block.
            BlockHitResult hit = level.m_45547_(new ClipContext(player.m_20182_().m_82520_(0D, height, 0D), pos.m_82520_(0D, height, 0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.MISS) return false;
        }
        // With checkActors set, no LivingEntity that passes m_6084_() and fails m_5833_(), and no
        // CommanderEchoEntity owned by someone else, may be inside the box grown by .06.
        return !checkActors || (level.m_6443_(LivingEntity.class, box.m_82400_(.06D), e -> e.m_6084_() && !e.m_5833_()).isEmpty()
                && level.m_6443_(CommanderEchoEntity.class, box.m_82400_(.06D), e -> !e.ownedBy(player)).isEmpty());
    }

    /**
     * A block state counts as unsafe when it matches any of these nine blocks. Floors and the
     * space above them are rejected if they contain one.
     */
    private static boolean unsafe(BlockState s) {
        return s.m_60713_(Blocks.f_50083_) || s.m_60713_(Blocks.f_50084_) || s.m_60713_(Blocks.f_50450_)
                || s.m_60713_(Blocks.f_50128_) || s.m_60713_(Blocks.f_50685_) || s.m_60713_(Blocks.f_152499_)
                || s.m_60713_(Blocks.f_50683_) || s.m_60713_(Blocks.f_50684_) || s.m_60713_(Blocks.f_50070_);
    }
}
