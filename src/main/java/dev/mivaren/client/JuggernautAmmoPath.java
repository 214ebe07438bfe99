/*
 * Evaluates a cubic Bezier route and places things along it by travelled distance. update stores
 * the four control points, fills a 65-entry cumulative chord-length table and carries a side
 * vector from the end back to the start; parameter converts a distance into a curve parameter
 * through that table, and point, direction and side answer at that parameter. side reads the
 * vectors filled by update, so update must run first.
 */
package dev.mivaren.client;

import net.minecraft.world.phys.Vec3;

/**
 * Cubic Bezier path with a sampled arc-length table for distance lookups and a side vector carried
 * along the curve.
 */
final class JuggernautAmmoPath {
    private static final int SAMPLES = 64;

    /**
     * lengths[i] is the polyline length up to sample i of 64, so lengths[64] approximates the full
     * curve length.
     */
    private final double[] lengths = new double[SAMPLES + 1];
    private final Vec3[] sides = new Vec3[SAMPLES + 1];
    private Vec3 a = Vec3.f_82478_;
    private Vec3 b = Vec3.f_82478_;
    private Vec3 c = Vec3.f_82478_;
    private Vec3 d = Vec3.f_82478_;

    void update(Vec3 start, Vec3 control1, Vec3 control2, Vec3 end) {
        update(start, control1, control2, end, new Vec3(1D, 0D, 0D));
    }

    void update(Vec3 start, Vec3 control1, Vec3 control2, Vec3 end, Vec3 liveFeedSide) {
        a = start;
        b = control1;
        c = control2;
        d = end;
        lengths[0] = 0D;
        Vec3 previous = start;
        for (int i = 1; i <= SAMPLES; i++) {
            var point = point((double) i / SAMPLES);
            lengths[i] = lengths[i - 1] + point.m_82554_(previous);
            previous = point;
        }

        // Parallel transport the feed side vector from the end of the route back to its start.
        sides[SAMPLES] = perpendicular(liveFeedSide, direction(1D));
        // Each sample projects its neighbour's side onto the plane normal to its own direction,
        // keeping the side perpendicular without sudden twists.
        for (int i = SAMPLES - 1; i >= 0; i--) {
            sides[i] = perpendicular(sides[i + 1], direction((double) i / SAMPLES));
        }
    }

    double length() { return lengths[SAMPLES]; }

    Vec3 direction(double progress) {
        // Fall back to +Y when the tangent vanishes.
        var tangent = tangent(progress);
        // When a equals b, the tangent at progress 0 is zero, so +Y is returned there.
        return tangent.m_82556_() > 1.0E-10D ? tangent.m_82541_() : new Vec3(0D, 1D, 0D);
    }

    /**
     * Progress 1 gives scaled 64, first 63 and alpha 1, returning sides[64]; interpolation can
     * leave the normal plane, so the result is projected again.
     */
    Vec3 side(double progress) {
        double clamped = Math.max(0D, Math.min(1D, progress));
        double scaled = clamped * SAMPLES;
        int first = Math.min(SAMPLES - 1, (int) scaled);
        double alpha = scaled - first;
        var direction = direction(progress);
        var interpolated = sides[first].m_165921_(sides[first + 1], alpha);
        return perpendicular(interpolated, direction);
    }

    private static Vec3 perpendicular(Vec3 side, Vec3 direction) {
        var projected = side.m_82546_(direction.m_82490_(side.m_82526_(direction)));
        if (projected.m_82556_() < 1.0E-8D) {
            // When side is near parallel to direction, +Z seeds the projection, unless direction
            // lies mostly along Z, where +X is used.
            var seed = Math.abs(direction.f_82481_) < 0.9D ? new Vec3(0D, 0D, 1D) : new Vec3(1D, 0D, 0D);
            projected = seed.m_82546_(direction.m_82490_(seed.m_82526_(direction)));
        }
        return projected.m_82541_();
    }

    double parameter(double distance) {
        if (distance <= 0D) return 0D;
        if (distance >= length()) return 1D;
        int low = 0;
        int high = SAMPLES;
        // Keeps lengths[low] < distance <= lengths[high]. Example: lengths[10] = 5, lengths[11] =
        // 5.5 and distance 5.2 give fraction 0.4 and result 10.4 / 64 = 0.1625.
        while (high - low > 1) {
            int mid = (low + high) / 2;
            if (lengths[mid] < distance) low = mid;
            else high = mid;
        }
        double span = lengths[high] - lengths[low];
        // A zero-length span from repeated sample points takes its lower end instead of dividing
        // by zero.
        double fraction = span > 1.0E-9D ? (distance - lengths[low]) / span : 0D;
        return (low + fraction) / SAMPLES;
    }

    Vec3 point(double progress) {
        // Bernstein weights that sum to 1: progress 0 yields a and progress 1 yields d.
        double u = 1D - progress;
        double a0 = u * u * u;
        double a1 = 3D * u * u * progress;
        double a2 = 3D * u * progress * progress;
        double a3 = progress * progress * progress;
        return new Vec3(
            a0 * a.f_82479_ + a1 * b.f_82479_ + a2 * c.f_82479_ + a3 * d.f_82479_,
            a0 * a.f_82480_ + a1 * b.f_82480_ + a2 * c.f_82480_ + a3 * d.f_82480_,
            a0 * a.f_82481_ + a1 * b.f_82481_ + a2 * c.f_82481_ + a3 * d.f_82481_);
    }

    Vec3 tangent(double progress) {
        double u = 1D - progress;
        return b.m_82546_(a).m_82490_(3D * u * u)
            .m_82549_(c.m_82546_(b).m_82490_(6D * u * progress))
            .m_82549_(d.m_82546_(c).m_82490_(3D * progress * progress));
    }
}
