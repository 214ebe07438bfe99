/*
 * Computes shoulder, elbow and wrist positions plus forearm and hand orientations for a two-bone
 * arm whose palm must land on a target point, with the wrist placed PALM_OFFSET behind the palm
 * along a palm forward direction perpendicular to up. solve runs a scored angular search over that
 * direction. support, raised and transfer instead refine it by measuring the solved forearm's
 * heading and rotating the direction part way toward it, and loaded evaluates a single transfer
 * pose. Each solver shifts the shoulder toward the wrist when reach runs out, places the elbow
 * with the law of cosines, then offsets it along a bend direction.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Two-bone arm solver that places shoulder, elbow and wrist so the palm reaches a grip point,
 * with a soft shoulder lead when the target is out of reach.
 */
final class JuggernautGripRig {
    /**
     * Distance of the wrist behind the palm along the palm forward direction; every solver
     * subtracts it from the palm point to get the wrist.
     */
    static final double PALM_OFFSET = 1.1D;
    /**
     * The upper arm length is passed per call, so the two lengths bound how far the wrist can sit
     * from the shoulder (their sum) and how close (their difference plus 0.015).
     */
    static final double FOREARM_LENGTH = 5.92D;

    /**
     * shoulder is the shoulder after any lead shift. forearm is a frame whose Y axis runs from
     * elbow to wrist, and hand one whose Y axis is the palm forward direction; both put X along up
     * with its Y component removed.
     */
    record Pose(Vec3 shoulder, Vec3 elbow, Vec3 wrist, Quaternionf forearm, Quaternionf hand) {
    }

    private JuggernautGripRig() {
    }

    /** Unit vector perpendicular to axis, projected from v. */
    static Vec3 perpendicular(Vec3 v, Vec3 axis) {
        // Treats axis as unit length, since the removed part is axis scaled by the plain dot
        // product.
        Vec3 projected = v.m_82546_(axis.m_82490_(v.m_82526_(axis)));
        // When v is (nearly) parallel to axis there is nothing to normalize, so world Y is
        // projected instead, or world Z when axis is mostly vertical (|y| at least 0.8); e.g.
        // v=(0,2,0), axis=(0,1,0) yields (0,0,1).
        if (projected.m_82556_() < 1.0E-8D) {
            Vec3 fallback = Math.abs(axis.f_82480_) < 0.8D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(0.0D, 0.0D, 1.0D);
            projected = fallback.m_82546_(axis.m_82490_(fallback.m_82526_(axis)));
        }
        return projected.m_82541_();
    }

    /** Right-handed frame with X along forward and Y toward up. */
    static Quaternionf frame(Vec3 forward, Vec3 up) {
        // Orthogonalizes forward against up so the columns form the orthonormal basis
        // setFromNormalized expects; up is used as given and must already be unit length.
        forward = perpendicular(forward, up);
        // forward × up completes the right-handed set and becomes the Z column.
        Vec3 side = forward.m_82537_(up).m_82541_();
        return new Quaternionf().setFromNormalized(new Matrix3f(
                new Vector3f((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_),
                new Vector3f((float) up.f_82479_, (float) up.f_82480_, (float) up.f_82481_),
                new Vector3f((float) side.f_82479_, (float) side.f_82480_, (float) side.f_82481_)));
    }

    /** Solves shoulder/elbow/wrist for the palm, pulling the elbow slightly toward the side hint. */
    static Pose solve(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up, Vec3 sideHint) {
        // readyPose receives the palm point in the parameter it names forward.
        return readyPose(shoulder, upperLength, palm, up, sideHint);
    }

    static Pose support(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up) {
        // Iteratively turns the palm forward halfway toward the solved forearm direction.
        Vec3 baseForward = perpendicular(palm.m_82546_(shoulder), up);
        Pose result = supportFixed(shoulder, upperLength, palm, up, baseForward);
        // Each round takes the signed angle about up from baseForward to the forearm heading
        // (atan2 of up·(b×p) and b·p, in −π..π) and rotates by half of it. If the heading stayed
        // fixed, a 40° gap would shrink to about 0.04° after ten rounds.
        for (int i = 0; i < 10; i++) {
            Vec3 palmForward = perpendicular(result.wrist.m_82546_(result.elbow), up);
            float roll = (float) Math.atan2(up.m_82526_(baseForward.m_82537_(palmForward)), baseForward.m_82526_(palmForward));
            baseForward = new Vec3(new Quaternionf()
                    .rotationAxis(roll * 0.5F, up.m_252839_())
                    .transform(baseForward.m_252839_())).m_82541_();
            result = supportFixed(shoulder, upperLength, palm, up, baseForward);
        }
        // Returns the pose from the last re-solve, so supportFixed runs eleven times in total.
        return result;
    }

    private static Pose supportFixed(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up, Vec3 baseForward) {
        Vec3 wrist = palm.m_82546_(baseForward.m_82490_(PALM_OFFSET));
        Vec3 wristDirection0 = wrist.m_82546_(shoulder);
        Vec3 reach = wristDirection0.m_82541_();
        // The +0.22 keeps the arm 0.22 short of full extension once the lead fully engages, while
        // softness 0.45 starts easing the shoulder forward earlier; e.g. an excess of 0 already
        // gives a lead of 0.45²/1.8 = 0.1125.
        double lead = shoulderLead(wristDirection0.m_82553_() - upperLength - FOREARM_LENGTH + 0.22D, 0.45D);
        Vec3 effectiveShoulder = shoulder.m_82549_(reach.m_82490_(lead));
        // At least |upper − forearm| + 0.015, so a wrist very close to the shoulder still yields a
        // valid triangle.
        double elbowWristDistance = Math.max(Math.abs(upperLength - FOREARM_LENGTH) + 0.015D,
                wrist.m_82554_(effectiveShoulder));
        // Law of cosines: along is the distance from the shoulder, on the shoulder–wrist line, to
        // the foot of the elbow. E.g. upper 5, forearm 5.92 and distance 10 give along (25 −
        // 35.0464 + 100)/20 ≈ 4.498 and height √(25 − 20.229) ≈ 2.184.
        double along = (upperLength * upperLength - FOREARM_LENGTH * FOREARM_LENGTH + elbowWristDistance * elbowWristDistance)
                / (2.0D * elbowWristDistance);
        // Clamped at zero, so when along exceeds upperLength the elbow lies straight on the reach
        // line instead of becoming NaN.
        double height = Math.sqrt(Math.max(0.0D, upperLength * upperLength - along * along));
        // Fixed bend direction, mostly toward +y, made perpendicular to the reach.
        Vec3 bendHint = perpendicular(new Vec3(1.5D, 6.0D, -0.2D), reach);
        Vec3 elbow = effectiveShoulder.m_82549_(reach.m_82490_(along)).m_82549_(bendHint.m_82490_(height));
        return new Pose(effectiveShoulder, elbow, wrist,
                frame(up, wrist.m_82546_(elbow).m_82541_()), frame(up, baseForward));
    }

    /**
     * Raised grip pose whose elbow bend is carried over from the given low pose and, on the
     * positive-x side, opened toward a fixed outward direction by {@code sideBlend}.
     */
    static Pose raised(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up, Vec3 stableForward, Pose low, float sideBlend) {
        Vec3 baseForward = perpendicular(stableForward, up);
        Pose result = raisedFixed(shoulder, upperLength, palm, up, baseForward, low, sideBlend);
        // Six rounds at rate 0.45 × sideBlend; with sideBlend 0 the palm forward never leaves
        // stableForward.
        for (int i = 0; i < 6; i++) {
            Vec3 palmForward = perpendicular(result.wrist.m_82546_(result.elbow), up);
            float roll = (float) Math.atan2(up.m_82526_(baseForward.m_82537_(palmForward)), baseForward.m_82526_(palmForward));
            baseForward = new Vec3(new Quaternionf()
                    .rotationAxis(roll * 0.45F * sideBlend, up.m_252839_())
                    .transform(baseForward.m_252839_())).m_82541_();
            result = raisedFixed(shoulder, upperLength, palm, up, baseForward, low, sideBlend);
        }
        return result;
    }

    private static Pose raisedFixed(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up, Vec3 baseForward, Pose low, float sideBlend) {
        Vec3 wrist = palm.m_82546_(baseForward.m_82490_(PALM_OFFSET));
        Vec3 reach = wrist.m_82546_(shoulder).m_82541_();
        // The positive-x side gets the 0.22 margin and soft lead; the other side gets a 0.015
        // margin and softness 0, a hard hinge.
        boolean left = shoulder.f_82479_ > 0.0D;
        double wristDistance = wrist.m_82554_(shoulder);
        double lead = shoulderLead(wristDistance - upperLength - FOREARM_LENGTH + (left ? 0.22D : 0.015D),
                left ? 0.45D : 0.0D);
        Vec3 effectiveShoulder = shoulder.m_82549_(reach.m_82490_(lead));
        double elbowWristDistance = Math.max(Math.abs(upperLength - FOREARM_LENGTH) + 0.015D,
                wrist.m_82554_(effectiveShoulder));
        double along = (upperLength * upperLength - FOREARM_LENGTH * FOREARM_LENGTH + elbowWristDistance * elbowWristDistance)
                / (2.0D * elbowWristDistance);
        double height = Math.sqrt(Math.max(0.0D, upperLength * upperLength - along * along));
        // Carries over the low pose's bend: its elbow offset perpendicular to its own reach is
        // turned by the shortest rotation taking the old reach onto the new one, which keeps it
        // perpendicular to the new reach.
        Vec3 lowReach = low.wrist.m_82546_(low.shoulder).m_82541_();
        Vec3 lowHint = perpendicular(low.elbow.m_82546_(low.shoulder), lowReach);
        Vec3 hint = new Vec3(new Quaternionf().rotationTo(
                lowReach.m_252839_(), reach.m_252839_()).transform(lowHint.m_252839_()));
        // Outward direction mirrored by the sign of shoulder x. signedRoll is the angle about
        // reach from the carried hint to it, so with sideBlend 1 the positive-x arm turns 40% of
        // that angle.
        Vec3 side = perpendicular(new Vec3(Math.copySign(5.0D, shoulder.f_82479_), 3.0D, -2.0D), reach);
        float signedRoll = (float) Math.atan2(reach.m_82526_(hint.m_82537_(side)), hint.m_82526_(side));
        // Only the positive-x arm opens its elbow toward the side direction.
        float contact = shoulder.f_82479_ > 0.0D ? 0.4F : 0.0F;
        hint = new Vec3(new Quaternionf().rotationAxis(signedRoll * sideBlend * contact, reach.m_252839_())
                .transform(hint.m_252839_()));
        Vec3 elbow = effectiveShoulder.m_82549_(reach.m_82490_(along)).m_82549_(hint.m_82541_().m_82490_(height));
        return new Pose(effectiveShoulder, elbow, wrist,
                frame(up, wrist.m_82546_(elbow).m_82541_()), frame(up, fallbackOrBase(baseForward)));
    }

    private static Vec3 fallbackOrBase(Vec3 baseForward) {
        return baseForward;
    }

    /**
     * Transition pose whose elbow bend is carried over from {@code source}; as {@code value}
     * approaches 1 the shoulder lead stiffens and the palm forward stops following the forearm.
     */
    static Pose transfer(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up, Vec3 fallbackForward, Pose source, float value) {
        // Made perpendicular to up first because the roll below is measured about up.
        fallbackForward = perpendicular(fallbackForward, up);
        Pose result = transferFixed(shoulder, upperLength, palm, up, fallbackForward, source, value);
        // Four rounds at rate 0.5 × (1 − value): value 0 refines like support, value 1 leaves
        // fallbackForward fixed.
        for (int i = 0; i < 4; i++) {
            Vec3 measuredForward = perpendicular(result.wrist.m_82546_(result.elbow), up);
            float roll = (float) Math.atan2(up.m_82526_(fallbackForward.m_82537_(measuredForward)), fallbackForward.m_82526_(measuredForward));
            Vector3f next = new Quaternionf().rotationAxis(roll * 0.5F * (1.0F - value), up.m_252839_())
                    .transform(fallbackForward.m_252839_());
            fallbackForward = new Vec3(next).m_82541_();
            result = transferFixed(shoulder, upperLength, palm, up, fallbackForward, source, value);
        }
        return result;
    }

    private static Pose transferFixed(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up, Vec3 fallbackForward, Pose source, float value) {
        // Plain transfer poses carry no load.
        return transferFixed(shoulder, upperLength, palm, up, fallbackForward, source, value, 0.0F);
    }

    /** Settled transfer pose with extra shoulder lead and softness for the given load (clamped to 0..1). */
    static Pose loaded(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up, Vec3 fallbackForward, Pose source, float load) {
        // Runs transferFixed once at value 1, where the refinement rate 1 − value would be zero
        // anyway.
        return transferFixed(shoulder, upperLength, palm, up, perpendicular(fallbackForward, up), source, 1.0F,
                MathCompat.clamp(load, 0.0F, 1.0F));
    }

    private static Pose transferFixed(Vec3 shoulder, double upperLength, Vec3 palm, Vec3 up, Vec3 fallbackForward, Pose source, float value, float load) {
        Vec3 wrist = palm.m_82546_(fallbackForward.m_82490_(PALM_OFFSET));
        Vec3 reach = wrist.m_82546_(shoulder);
        Vec3 reachDirection = reach.m_82541_();
        boolean left = shoulder.f_82479_ > 0.0D;
        // Margin and softness grow as value falls and load rises. A positive-x shoulder gets base
        // 0.5 and softness 0.75 at value 0, load 0, and 0.44 and 0.8 at value 1, load 1. The other
        // side at value 1, load 0 gets base 0.015 with a hard hinge.
        double base = (left ? 0.22D : 0.015D) + 0.28D * (1.0F - value) + 0.22D * load;
        double softness = (left ? 0.45D : 0.0D) + 0.3D * (1.0F - value) + 0.35D * load;
        double lead = shoulderLead(reach.m_82553_() - upperLength - FOREARM_LENGTH + base, softness);
        Vec3 effectiveShoulder = shoulder.m_82549_(reachDirection.m_82490_(lead));
        double elbowWristDistance = Math.max(Math.abs(upperLength - FOREARM_LENGTH) + 0.015D,
                wrist.m_82554_(effectiveShoulder));
        double along = (upperLength * upperLength - FOREARM_LENGTH * FOREARM_LENGTH + elbowWristDistance * elbowWristDistance)
                / (2.0D * elbowWristDistance);
        double height = Math.sqrt(Math.max(0.0D, upperLength * upperLength - along * along));
        // Same bend carry-over as raisedFixed, except the rotated hint is projected perpendicular
        // to the reach again before scaling by height.
        Vec3 sourceReach = source.wrist.m_82546_(source.shoulder).m_82541_();
        Vec3 sourceHint = perpendicular(source.elbow.m_82546_(source.shoulder), sourceReach);
        Vector3f hint = new Quaternionf().rotationTo(
                sourceReach.m_252839_(), reachDirection.m_252839_()).transform(sourceHint.m_252839_());
        Vec3 elbow = effectiveShoulder.m_82549_(reachDirection.m_82490_(along))
                .m_82549_(perpendicular(new Vec3(hint), reachDirection).m_82490_(height));
        return new Pose(effectiveShoulder, elbow, wrist,
                frame(up, wrist.m_82546_(elbow).m_82541_()), frame(up, fallbackForward));
    }

    /**
     * Smooth hinge: 0 up to −softness, equal to excess from +softness on, and (excess +
     * softness)²/(4·softness) between. That curve matches value and slope at both ends (0 and
     * slope 0 at −s, s and slope 1 at +s). Softness below 1e-6 uses max(0, excess) instead of
     * dividing by near zero.
     */
    private static double shoulderLead(double excess, double softness) {
        if (softness < 1.0E-6D) return Math.max(0.0D, excess);
        if (excess <= -softness) return 0.0D;
        if (excess >= softness) return excess;
        return (excess + softness) * (excess + softness) / (4.0D * softness);
    }

    /** Searches palm forward directions around the up axis for the lowest-cost arm pose. */
    private static Pose readyPose(Vec3 shoulder, double upperLength, Vec3 forward, Vec3 up, Vec3 sideHint) {
        // Angle 0 is the shoulder-to-palm direction with its up component removed. Positive angles
        // turn toward side = up × forwardAtZero, and cos·forwardAtZero + sin·side stays unit
        // because both are unit and perpendicular.
        Vec3 forwardAtZero = perpendicular(forward.m_82546_(shoulder), up);
        Vec3 side = up.m_82537_(forwardAtZero).m_82541_();
        // Share of sideHint that each candidate blends into its elbow bend direction.
        double weight = 0.06D;
        double bestAngle = 0.0D;
        Candidate best = null;
        double step = Math.PI / 30.0D;
        // Coarse pass over 21 angles in 6° steps from −60° to +60°; strict < keeps the earliest,
        // most negative angle on ties.
        for (int i = -10; i <= 10; i++) {
            double lead = i * step;
            Candidate candidate = candidate(shoulder, upperLength, forward, sideHint,
                    forwardAtZero.m_82490_(Math.cos(lead)).m_82549_(side.m_82490_(Math.sin(lead))), forwardAtZero, weight);
            if (best == null || candidate.cost < best.cost) {
                best = candidate;
                bestAngle = lead;
            }
        }
        // Seven rounds halve the step (3°, 1.5°, down to about 0.047°) and test one step either
        // side of the best angle, clamped to ±60° so the search never leaves the coarse range.
        for (int i = 0; i < 7; i++) {
            step *= 0.5D;
            double center = bestAngle;
            for (int sign : new int[]{-1, 1}) {
                double lead = Math.max(-Math.PI / 3.0D, Math.min(Math.PI / 3.0D, center + sign * step));
                Candidate candidate = candidate(shoulder, upperLength, forward, sideHint,
                        forwardAtZero.m_82490_(Math.cos(lead)).m_82549_(side.m_82490_(Math.sin(lead))), forwardAtZero, weight);
                if (candidate.cost < best.cost) {
                    best = candidate;
                    bestAngle = lead;
                }
            }
        }
        return new Pose(best.shoulder, best.elbow, best.wrist,
                frame(up, best.wrist.m_82546_(best.elbow).m_82541_()), frame(up, best.forward));
    }

    /**
     * forward is the tested palm forward direction; lower cost wins.
     */
    private record Candidate(Vec3 shoulder, Vec3 elbow, Vec3 wrist, Vec3 forward, double cost) {}

    private static Candidate candidate(Vec3 rawShoulder, double upperLength, Vec3 forward, Vec3 sideHint,
            Vec3 forwardDirection, Vec3 forwardAtZero, double weight) {
        Vec3 wrist = forward.m_82546_(forwardDirection.m_82490_(PALM_OFFSET));
        Vec3 reach = wrist.m_82546_(rawShoulder);
        Vec3 reachDirection = reach.m_82541_();
        // Hard hinge with a 0.015 margin: there is no soft ramp, and the lead is penalized in the
        // cost instead.
        double lead = Math.max(0.0D, reach.m_82553_() - upperLength - FOREARM_LENGTH + 0.015D);
        Vec3 shoulder = rawShoulder.m_82549_(reachDirection.m_82490_(lead));
        double elbowWristDistance = Math.max(Math.abs(upperLength - FOREARM_LENGTH) + 0.015D, wrist.m_82554_(shoulder));
        double along = (upperLength * upperLength - FOREARM_LENGTH * FOREARM_LENGTH
                + elbowWristDistance * elbowWristDistance) / (2.0D * elbowWristDistance);
        double height = Math.sqrt(Math.max(0.0D, upperLength * upperLength - along * along));
        Vec3 root = shoulder.m_82549_(reachDirection.m_82490_(along));
        // primary comes from the caller's hint. fallback points from root toward where the elbow
        // would be if the forearm ran exactly along forwardDirection. Both are flattened
        // perpendicular to the reach and blended weight to 1 − weight.
        Vec3 primary = perpendicular(sideHint, reachDirection);
        Vec3 fallback = perpendicular(wrist.m_82546_(forwardDirection.m_82490_(FOREARM_LENGTH)).m_82546_(root), reachDirection);
        Vec3 hint = fallback.m_82490_(1.0D - weight).m_82549_(primary.m_82490_(weight)).m_82541_();
        Vec3 elbow = root.m_82549_(hint.m_82490_(height));
        Vec3 achievedForward = wrist.m_82546_(elbow).m_82541_();
        // Terms: 30 × (1 − cos) of the forearm's miss from the tested direction, 0.7 × the hint's
        // lean away from primary, 20 × lead², and 0.06 × (1 − cos) of the turn from angle 0. E.g.
        // a 10° miss costs about 0.456, a lead of 0.1 costs 0.2, a 60° turn costs 0.03.
        double cost = (1.0D - achievedForward.m_82526_(forwardDirection)) * 30.0D + (1.0D - hint.m_82526_(primary)) * 0.7D
                + lead * lead * 20.0D + (1.0D - forwardAtZero.m_82526_(forwardDirection)) * 0.06D;
        return new Candidate(shoulder, elbow, wrist, forwardDirection, cost);
    }
}
