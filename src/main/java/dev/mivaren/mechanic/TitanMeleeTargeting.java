/*
 * Geometry used to find and rank Titan melee targets. A Volume describes a horizontal wedge in
 * front of an origin, limited by reach and a height band. contacts samples points of a target box
 * inside that wedge, and visibleContact returns the first one reachable by an unobstructed block
 * ray from the origin. aim and AimScore rank boxes by how well the look ray meets them, with
 * nearest supplying the closest-point math for both.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.MathCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Target geometry for Titan melee attacks. */
public final class TitanMeleeTargeting {
    private static final double EPSILON = 1.0e-7;

    private TitanMeleeTargeting() {}

    /** A forward horizontal sector of limited reach between two heights. */
    public record Volume(Vec3 origin, Vec3 forward, double reach,
            double minimumY, double maximumY, double minimumDot) {
        public AABB bounds() {
            return new AABB(origin.f_82479_ - reach, minimumY, origin.f_82481_ - reach,
                    origin.f_82479_ + reach, maximumY, origin.f_82481_ + reach);
        }

        /** Candidate contact points of the target inside this sector, closest point first. */
        public List<Vec3> contacts(AABB target) {
            // The height band is the overlap of the volume's and the target's vertical ranges;
            // disjoint ranges give no contacts.
            double low = Math.max(minimumY, target.f_82289_);
            double high = Math.min(maximumY, target.f_82292_);
            if (low > high) return List.of();

            Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
            // sideLimit is the tangent of the sector half-angle, so minimumDot must be positive.
            // With minimumDot 0.5 and forward (0,0,1) the clip normals are (∓1,0,1.732), bounding
            // directions 60 degrees either side of forward. Clipping the footprint against both
            // keeps its part inside the wedge, not yet limited by reach.
            double sideLimit = Math.sqrt(1.0 - minimumDot * minimumDot) / minimumDot;
            List<Vec3> polygon = List.of(
                    new Vec3(target.f_82288_, 0.0, target.f_82290_),
                    new Vec3(target.f_82291_, 0.0, target.f_82290_),
                    new Vec3(target.f_82291_, 0.0, target.f_82293_),
                    new Vec3(target.f_82288_, 0.0, target.f_82293_)
            );
            polygon = clip(polygon, origin, forward.m_82490_(sideLimit).m_82549_(side));
            polygon = clip(polygon, origin, forward.m_82490_(sideLimit).m_82546_(side));
            if (polygon.isEmpty()) return List.of();

            Vec3 flat = new Vec3(origin.f_82479_, 0.0, origin.f_82481_);
            // If the footprint's nearest point lies outside the sector, the flat origin is
            // projected onto each clipped edge instead, and the nearest projection wins.
            Vec3 closest = nearest(target, origin).m_82542_(1.0, 0.0, 1.0);
            if (!inside(closest)) {
                closest = polygon.get(0);
                for (int i = 0; i < polygon.size(); i++) {
                    Vec3 first = polygon.get(i);
                    Vec3 second = polygon.get((i + 1) % polygon.size());
                    Vec3 edge = second.m_82546_(first);
                    double projection = edge.m_82556_() < EPSILON ? 0.0
                            : MathCompat.clamp(flat.m_82546_(first).m_82526_(edge) / edge.m_82556_(), 0.0, 1.0);
                    Vec3 edgePoint = first.m_82549_(edge.m_82490_(projection));
                    if (edgePoint.m_82557_(flat) < closest.m_82557_(flat)) closest = edgePoint;
                }
            }
            if (closest.m_82557_(flat) > reach * reach + EPSILON) return List.of();

            // The closest point first guarantees tiny cylinders cannot slip between polygon samples.
            List<Vec3> horizontal = new ArrayList<>();
            horizontal.add(closest);
            horizontal.add(target.m_82399_().m_82542_(1.0, 0.0, 1.0));
            for (int i = 0; i < polygon.size(); i++) {
                horizontal.add(polygon.get(i));
                horizontal.add(polygon.get(i).m_82549_(polygon.get((i + 1) % polygon.size())).m_82490_(0.5));
            }
            List<Vec3> cylinder = new ArrayList<>();
            // Each sample inside the sector is tried at four heights: the origin height clamped
            // into the band, the band middle, and both band ends moved in by an inset of at most
            // 0.04. An overlap of 0.1 gives an inset of 0.025.
            double inset = Math.min(0.04, (high - low) * 0.25);
            for (Vec3 point : horizontal) {
                if (!inside(point)) continue;
                for (double y : new double[] {MathCompat.clamp(origin.f_82480_, low, high), (low + high) * 0.5,
                        low + inset, high - inset}) {
                    cylinder.add(new Vec3(point.f_82479_, y, point.f_82481_));
                }
            }
            return cylinder;
        }

        private boolean inside(Vec3 point) {
            Vec3 horizontal = point.m_82546_(origin).m_82542_(1.0, 0.0, 1.0);
            double distance = horizontal.m_82553_();
            // Inside means within reach horizontally and with a cosine to forward of at least
            // minimumDot, written without division so a point at the origin passes.
            return distance <= reach + EPSILON && horizontal.m_82526_(forward) + EPSILON >= distance * minimumDot;
        }
    }

    /**
     * One Sutherland–Hodgman step. It keeps vertices on the non-negative side of the line through
     * point and adds the crossing, interpolated at previousDistance/(previousDistance - distance),
     * wherever consecutive vertices change side.
     */
    private static List<Vec3> clip(List<Vec3> polygon, Vec3 point, Vec3 inwardNormal) {
        if (polygon.isEmpty()) return polygon;
        List<Vec3> output = new ArrayList<>();
        Vec3 previous = CollectionsCompat.last(polygon);
        double previousDistance = previous.m_82546_(point).m_82526_(inwardNormal);
        for (Vec3 current : polygon) {
            double distance = current.m_82546_(point).m_82526_(inwardNormal);
            if ((distance >= 0.0) != (previousDistance >= 0.0)) {
                output.add(previous.m_165921_(current, previousDistance / (previousDistance - distance)));
            }
            if (distance >= 0.0) output.add(current);
            previous = current;
            previousDistance = distance;
        }
        return output;
    }

    /** Direct hits rank first, then a smaller miss, then a shorter distance. */
    public record AimScore(boolean direct, double miss, double distance)
            implements Comparable<AimScore> {
        @Override
        public int compareTo(AimScore other) {
            // The arguments are swapped so that direct hits sort before misses.
            int direction = Boolean.compare(other.direct, this.direct);
            if (direction == 0) direction = Double.compare(this.miss, other.miss);
            return direction != 0 ? direction : Double.compare(this.distance, other.distance);
        }
    }

    /** Scores how closely the look ray passes the box. */
    public static AimScore aim(Vec3 eye, Vec3 direction, AABB box, double range) {
        Vec3 exit = eye.m_82549_(direction.m_82490_(range));
        Optional<Vec3> direct = box.m_82390_(eye) ? Optional.of(eye) : box.m_82371_(eye, exit);
        if (direct.isPresent()) return new AimScore(true, 0.0, eye.m_82557_(direct.get()));

        // Ternary search along the ray for the point that passes closest to the box.
        double low = 0.0;
        double high = range;
        // Squared distance from a ray point to a box is convex along the ray, so each round can
        // drop a third of the interval; 28 rounds shrink it to about 1.2E-5 of range.
        for (int iteration = 0; iteration < 28; iteration++) {
            double first = (2.0 * low + high) / 3.0;
            double second = (low + 2.0 * high) / 3.0;
            Vec3 a = eye.m_82549_(direction.m_82490_(first));
            Vec3 b = eye.m_82549_(direction.m_82490_(second));
            if (a.m_82557_(nearest(box, a)) <= b.m_82557_(nearest(box, b))) {
                high = second;
            } else {
                low = first;
            }
        }
        double t = (low + high) * 0.5;
        Vec3 point = eye.m_82549_(direction.m_82490_(t));
        Vec3 closest = nearest(box, point);
        // The squared gap is divided by the squared ray distance, floored at 0.25, so a miss is
        // judged by its angle: 1 block off at t 10 scores 0.01, and 0.5 off at t 2 scores 0.0625.
        return new AimScore(false, point.m_82557_(closest) / Math.max(0.25, t * t), eye.m_82557_(closest));
    }

    public static Optional<Vec3> visibleContact(ServerPlayer attacker, Volume volume, AABB target) {
        return volume.contacts(target).stream()
                .filter(contact -> clear(attacker, volume.origin(), contact))
                .findFirst();
    }

    public static boolean clear(ServerPlayer attacker, Vec3 eye, Vec3 target) {
        // The whole box spanning eye and target must be loaded, then a block-collider ray that
        // ignores fluids must reach the target without a hit.
        if (!HammerRidgePath.loaded(attacker, new AABB(eye, target))) return false;
        return attacker.m_9236_().m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, attacker)).m_6662_() == HitResult.Type.MISS;
    }

    public static Vec3 nearest(AABB box, Vec3 point) {
        return new Vec3(MathCompat.clamp(point.f_82479_, box.f_82288_, box.f_82291_),
                MathCompat.clamp(point.f_82480_, box.f_82289_, box.f_82292_),
                MathCompat.clamp(point.f_82481_, box.f_82290_, box.f_82293_));
    }

    public static boolean withinHorizontalRadius(AABB target, Vec3 center, double radius) {
        // Only horizontal distance counts, and EPSILON lets a point exactly on the radius pass.
        return nearest(target, center).m_82546_(center).m_165925_() <= radius * radius + EPSILON;
    }
}
