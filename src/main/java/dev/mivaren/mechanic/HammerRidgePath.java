package dev.mivaren.mechanic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Advances a bounded forward ground path from a hammer's ground contact. */
public final class HammerRidgePath {
    public record Segment(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, float fraction) {
        public AABB bounds() {
            // The box spans both endpoints, widened sideways by HALF_WIDTH and raised by HEIGHT
            // above its higher point.
            return new AABB(from, to).m_82377_(HALF_WIDTH, 0, HALF_WIDTH).m_82363_(0, HEIGHT, 0);
        }
    }

    public static final double RANGE = 8.0, SPEED = 0.6;
    public static final double STEP = 0.1, HALF_WIDTH = 0.42, HEIGHT = 1.15;
    public static final double MAX_RISE = 1.0, MAX_DROP = 1.0;

    public static final class Front {
        private Vec3 position, direction;
        private double distance;
        private boolean stopped;
        private Front(Vec3 position, Vec3 direction) { this.position = position; this.direction = direction; }
        public Vec3 position() { return position; }
        public Vec3 direction() { return direction; }
        public double distance() { return distance; }
        public boolean stopped() { return stopped; }
    }

    public static Front start(ServerPlayer player, HammerStrikeGeometry.Head source, float yaw) {
        // Start at the head's ground contact and require the lane in the facing direction to be walkable.
        Vec3 position = groundContact(player, source);
        if (position == null) return null;
        double radians = Math.toRadians(yaw);
        // Unit horizontal vector for the given yaw, with yaw 0 facing +Z.
        Vec3 direction = new Vec3(-Math.sin(radians), 0, Math.cos(radians));
        if (!laneClear(player, position, position, direction)) return null;
        return new Front(position, direction);
    }

    /** Finds where the hammer head meets the ground, or null when the sole has no surface reachable from the grip. */
    static Vec3 groundContact(ServerPlayer player, HammerStrikeGeometry.Head source) {
        // The ray starts 0.06 above the sole and reaches 0.18 below, so only a surface near the
        // sole is accepted.
        Vec3 front = surface(player, source.sole(), 0.06, 0.18);
        if (front == null || !HammerCombat.clear(player, source.grip(), front.m_82520_(0, 0.04, 0))) return null;
        Vec3 center = surface(player, source.groundCenter(), 0.06, 0.18);
        // Prefer the ground center only when it is level with the sole contact and reachable from the grip and the sole.
        if (center == null || Math.abs(center.f_82480_ - front.f_82480_) >= 0.025
                || !HammerCombat.clear(player, source.grip(), center.m_82520_(0, 0.04, 0))
                || !HammerCombat.clear(player, front.m_82520_(0, 0.04, 0), center.m_82520_(0, 0.04, 0))) return front;
        return center;
    }

    public static List<Segment> advance(ServerPlayer player, Front front) {
        if (front == null || front.stopped) return List.of();
        List<Segment> result = new ArrayList<>();
        // This always gives 6 substeps, so each tick moves SPEED/6 = 0.1 blocks.
        int substeps = (int) Math.ceil(5.999999999999999);
        // The 1.0E-7 tolerance keeps floating sums from adding an extra tiny substep at the end of
        // RANGE.
        for (int i = 1; i <= substeps && front.distance < RANGE - 1.0E-7; i++) {
            // The last substep is shortened so the travelled distance never goes past RANGE.
            double length = Math.min(SPEED / substeps, RANGE - front.distance);
            // Each substep must land on a surface within the allowed rise or drop, with a clear lane; otherwise the front stops.
            Vec3 probe = front.position.m_82549_(front.direction.m_82490_(length));
            Vec3 next = surface(player, probe, MAX_RISE + 0.03, MAX_DROP + 0.03);
            if (next == null || next.f_82480_ - front.position.f_82480_ > MAX_RISE + 1.0E-6 || front.position.f_82480_ - next.f_82480_ > MAX_DROP + 1.0E-6
                    || !laneClear(player, front.position, next, front.direction)) {
                front.stopped = true;
                break;
            }
            // The fraction records how far through this tick's substeps the segment ends, for
            // example 3/6 = 0.5.
            result.add(new Segment(front.position, next, (float) i / substeps));
            front.position = next;
            front.distance += length;
        }
        // Reaching the full range stops the front, so later calls return an empty list.
        if (front.distance >= RANGE - 1.0E-7) front.stopped = true;
        return List.copyOf(result);
    }

    private static Vec3 surface(ServerPlayer player, Vec3 point, double upwardBias, double downwardBias) {
        Vec3 top = point.m_82520_(0, upwardBias, 0), bottom = point.m_82520_(0, -downwardBias, 0);
        if (!loaded(player, new AABB(top, bottom))) return null;
        var hit = player.m_9236_().m_45547_(new ClipContext(top, bottom, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Accepted only when the ray hits a block's upward face from outside; a start inside a
        // block or a side face gives null.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82436_() || hit.m_82434_() != Direction.UP) return null;
        Vec3 contact = hit.m_82450_();
        // A contact whose block just above holds fluid is rejected.
        if (!player.m_9236_().m_6425_(BlockPos.m_274446_(contact.m_82520_(0, 0.02, 0))).m_76178_()) return null;
        return contact;
    }

    private static boolean laneClear(ServerPlayer player, Vec3 from, Vec3 to, Vec3 direction) {
        // Horizontal perpendicular to the direction, scaled to the half width; the three signs
        // sample the left edge, the centre and the right edge.
        Vec3 side = new Vec3(direction.f_82481_, 0, -direction.f_82479_).m_82490_(HALF_WIDTH);
        for (int sign : new int[] {-1, 0, 1}) {
            Vec3 low = surface(player, from.m_82549_(side.m_82490_(sign)), MAX_RISE + 0.03, MAX_DROP + 0.03);
            Vec3 high = surface(player, to.m_82549_(side.m_82490_(sign)), MAX_RISE + 0.03, MAX_DROP + 0.03);
            // Each edge must be within the rise and drop limits of both the centre path and its
            // own other end.
            if (low == null || high == null || !step(from.f_82480_, low.f_82480_) || !step(to.f_82480_, high.f_82480_) || !step(low.f_82480_, high.f_82480_)) return false;
            // Raise the sampled contacts slightly above the higher one so the ground itself does not count as an obstruction.
            double clearance = Math.max(low.f_82480_, high.f_82480_) + 0.035;
            Vec3 mouth = new Vec3(low.f_82479_, clearance, low.f_82481_), exit = new Vec3(high.f_82479_, clearance, high.f_82481_);
            // The lane volume must be loaded, and both its bottom and top edges must be unobstructed.
            if (!loaded(player, new AABB(mouth, exit).m_82363_(0, HEIGHT, 0))
                    || !HammerCombat.clear(player, mouth, exit)
                    || !HammerCombat.clear(player, mouth.m_82520_(0, HEIGHT, 0), exit.m_82520_(0, HEIGHT, 0))) return false;
            // Each contact point also needs headroom up to the lane height.
            if (!HammerCombat.clear(player, low.m_82520_(0, 0.035, 0), low.m_82520_(0, HEIGHT, 0))
                    || !HammerCombat.clear(player, high.m_82520_(0, 0.035, 0), high.m_82520_(0, HEIGHT, 0))) return false;
        }
        return true;
    }

    private static boolean step(double from, double to) {
        return to - from <= MAX_RISE + 1.0E-6 && from - to <= MAX_DROP + 1.0E-6;
    }

    static boolean loaded(ServerPlayer player, AABB area) {
        // Rejects any area reaching below the build floor or at or above the build ceiling.
        if (area.f_82289_ < player.m_9236_().m_141937_() || area.f_82292_ >= player.m_9236_().m_151558_()) return false;
        if (!player.m_9236_().m_6857_().m_61935_(area)) return false;
        // Block coordinates shifted right by 4 give chunk coordinates, so every chunk the area
        // touches must be loaded.
        int minX = BlockPos.m_274561_(area.f_82288_, 0, 0).m_123341_() >> 4;
        int maxX = BlockPos.m_274561_(area.f_82291_, 0, 0).m_123341_() >> 4;
        int minZ = BlockPos.m_274561_(0, 0, area.f_82290_).m_123343_() >> 4;
        int maxZ = BlockPos.m_274561_(0, 0, area.f_82293_).m_123343_() >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) if (!player.m_284548_().m_7232_(x, z)) return false;
        return true;
    }

    private HammerRidgePath() {}
}
