/*
 * Builds the blade and left-hand poses for carrying the weapon on the shoulder, and for leaving
 * that carry into another visual state, on top of the base poses from BerserkerMotion. ready pulls
 * the state-2 base pose toward a shoulder pose by a carry weight. That weight settles in over time
 * and sprinting cuts it. arm and fist then turn a Pose into solved arm joints and hand rotations.
 * enter starts from a snapshot Pose and moves it toward the next state's base pose, choosing a
 * swing path by state, by view and by whether the snapshot was carrying. blend and arc are the
 * shared interpolators; each rebuilds a Weapon so its right grip lands on the interpolated point.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.BerserkerMotion;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Carry-mode poses and transitions layered on top of {@link BerserkerMotion}.
 */
public final class BerserkerCarryMotion {
    /**
     * Turns a degree value into radians, e.g. 90.0F * DEG is about 1.5708.
     */
    private static final float DEG = (float) (Math.PI / 180.0);

    private BerserkerCarryMotion() {}

    /**
     * One frame's result: the blade placement, the left hand's target and its grip weight, extra
     * pitch, yaw and roll offsets, a drop value that enter only fades out, and the carry weight
     * that arm and fist read.
     */
    public record Pose(BerserkerMotion.Weapon blade, Vec3 leftHand, float leftGrip, float pitch,
                       float yaw, float roll, float drop, float carry) {}

    /**
     * Movement inputs for ready. phase drives the sway through sin and cos, and move scales the
     * sway. sprint and carryAllowed scale the carry. forward scales the free hand's swing and the
     * gait pitch, inertia tilts the shoulder pose, and pace damps the sway.
     */
    public record Travel(float phase, float move, float sprint, float forward, float side,
                         float carryAllowed, float inertia, float pace) {
        public Travel(float phase, float move, float sprint, float forward, float side,
                      float carryAllowed, float inertia) {
            // The seven-argument form leaves pace at 0.
            this(phase, move, sprint, forward, side, carryAllowed, inertia, 0.0F);}
        /**
         * No movement, forward 1 and full carry allowed, so the carry depends only on the settle
         * time.
         */
        public static final Travel STILL = new Travel(0, 0, 0, 1, 0, 1, 0);
    }

    /** Carry-ready pose while standing or travelling. */
    public static Pose ready(float ticks, int since, float pitch, boolean firstPerson, Travel t) {
        // The state-2 base pose is the start of the carry path and also supplies the first-person
        // blade.
        Pose target = base(2, ticks, since, pitch, firstPerson);
        // Settling starts 3 ticks in when since is 2, otherwise at 18; e.g. ticks 11 with since 2
        // feeds smooth (11 - 3) / 16 = 0.5.
        int settleFrom = since == 2 ? 3 : 18;
        float settle = BerserkerMotion.smooth((ticks - settleFrom) / 16.0F);
        // Sprinting suppresses the carry.
        float carry = settle * t.carryAllowed * (1.0F - t.sprint);
        float moving = t.move;
        float phase = t.phase;
        // Damp the shoulder sway as travel pace rises.
        float paceIntegration = 1.0F - 0.35F * BerserkerMotion.smooth(t.pace)
                - 0.20F * BerserkerMotion.smooth(t.pace - 1.0F);
        // Sway and inertia tilt share one damping factor, so both shrink together as pace rises.
        BerserkerMotion.Weapon shoulder = shoulder(phase, moving * paceIntegration, t.inertia * paceIntegration,
                firstPerson);
        // carry sets how far along the path from the state's own blade pose to the shoulder pose
        // the weapon sits.
        BerserkerMotion.Weapon weaponPose = carryPath(target.blade, shoulder, carry, firstPerson);

        // smooth gets carry * 2, so the left hand's release runs at twice the rate of the carry.
        float leftGrip = 1.0F - BerserkerMotion.smooth(carry * 2.0F);
        // The third-person free hand swings in z with cos(phase), up to 1.90 at full move and
        // forward with no damping.
        Vec3 freeLeft = new Vec3(6.35, 11.8, -0.10 - 1.90 * Math.cos(phase) * moving
                * t.forward * paceIntegration);
        // First person uses a fixed rest position for the free hand.
        if (firstPerson) freeLeft = new Vec3(7.0, 13.0, -2.0);
        // The hand target mixes the blade's left grip and the free rest spot by 1 - leftGrip; the
        // arm solver for state 2 then decides the final hand point.
        Vec3 left = freeReach(weaponPose.point(BerserkerMotion.LEFT_GRIP)
                .m_165921_(freeLeft, 1.0F - leftGrip), firstPerson, 2, ticks);
        // e.g. move 1, forward 1 and sprint 0 give a gait pitch of 0.016.
        float gait = 0.016F * moving * t.forward + 0.022F * t.sprint;

        // All three body offsets are scaled by settle, so they fade in with the carry rather than
        // appearing at once.
        float pitchAdd = gait * settle;
        float yawAdd = (0.022F * carry + 0.013F * (float) Math.sin(phase) * moving * paceIntegration) * settle;
        float rollAdd = (-0.010F * carry + 0.007F * (float) Math.cos(phase) * moving * paceIntegration) * settle;
        return new Pose(weaponPose, left, leftGrip, pitchAdd, yawAdd, rollAdd, 0.0F, carry);
    }

    /**
     * Only state 6 changes the head. The lift weight ramps up from tick 4 and back down from tick
     * 14, and it pulls the pitch to at most -12 degrees, so a pitch already lower than that stays
     * unchanged.
     */
    public static float headPitch(int visualState, float ticks, float basePitch) {
        if (visualState != 6) return basePitch;
        float lift = BerserkerMotion.smooth((ticks - 4.0F) / 3.0F)
                * (1.0F - BerserkerMotion.smooth((ticks - 14.0F) / 4.0F));
        return basePitch + (Math.min(basePitch, -12.0F * DEG) - basePitch) * lift;
    }

    /**
     * Smooths t, slerps the rotation and blends the right grip point, then recovers the weapon
     * origin by subtracting the rotated grip offset, so the grip follows its own path while the
     * blade turns.
     */
    public static BerserkerMotion.Weapon blend(BerserkerMotion.Weapon from,
                                               BerserkerMotion.Weapon to, float t) {
        t = BerserkerMotion.smooth(t);
        Quaternionf rotation = new Quaternionf(from.rotation()).slerp(to.rotation(), t);
        Vec3 grip = from.point(BerserkerMotion.RIGHT_GRIP)
                .m_165921_(to.point(BerserkerMotion.RIGHT_GRIP), t);
        return new BerserkerMotion.Weapon(grip.m_82546_(BerserkerMotion.rotate(
                rotation,BerserkerMotion.RIGHT_GRIP)), rotation);
    }

    /**
     * First person uses the view-space weapon and ignores pitch; third person uses the pitched
     * world weapon. The left-hand target and grip weight then come from BerserkerMotion for the
     * same state and time.
     */
    public static Pose base(int visualState, float ticks, int since, float pitch, boolean firstPerson) {
        BerserkerMotion.Weapon blade = firstPerson
                ? BerserkerMotion.viewWeapon(visualState, ticks, since)
                : BerserkerMotion.weapon(visualState, ticks, since, pitch);
        Vec3 leftHand = BerserkerMotion.handTarget(true, visualState, ticks, blade);
        float grip = BerserkerMotion.gripWeight(true, visualState, ticks);
        return new Pose(blade, leftHand, grip, 0, 0, 0, 0, 0);
    }

    // Blade held out beside the body; used as the midpoint of swinging arcs.
    private static BerserkerMotion.Weapon outside(boolean first) {
        // Both views share this rotation; only the grip position differs.
        Quaternionf rotation = new Quaternionf().rotationX((float) Math.PI).rotateY(90.0F * DEG);
        Vec3 grip = first ? new Vec3(-6.00, 1.00, -6.80) : new Vec3(-8.30, 1.00, -8.20);
        return new BerserkerMotion.Weapon(grip.m_82546_(BerserkerMotion.rotate(
                rotation,BerserkerMotion.RIGHT_GRIP)),rotation);
    }

    /**
     * First person blends straight to the shoulder pose. Third person offsets the control points
     * from both ends toward negative x and z, so the grip bows outward instead of running
     * straight.
     */
    private static BerserkerMotion.Weapon carryPath(BerserkerMotion.Weapon normal,
            BerserkerMotion.Weapon shoulder, float p, boolean first) {
        if (first) return blend(normal,shoulder,p);
        // Third person swings the grip around an arc through the outside pose.
        Vec3 producedGrip = normal.point(BerserkerMotion.RIGHT_GRIP).m_82520_(-6.0, 0.0, -3.5);
        Vec3 carryGrip = shoulder.point(BerserkerMotion.RIGHT_GRIP).m_82520_(-0.40, 0.0, -4.0);
        return arc(normal,shoulder,p,producedGrip,carryGrip,outside(false).rotation());
    }

    /**
     * Cubic Bernstein blend: the curve starts at a and ends at d, while b and c bend it; at t =
     * 0.5 the weights are 0.125, 0.375, 0.375 and 0.125.
     */
    private static Vec3 cubic(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float t) {
        double q = 1.0F - t;
        return a.m_82490_(q * q * q).m_82549_(b.m_82490_(3.0 * q * q * t))
                .m_82549_(c.m_82490_(3.0 * q * t * t)).m_82549_(d.m_82490_(t * t * t));
    }

    /**
     * The grip's inner control points are the arm solver's hands for a and b rather than a and b
     * themselves.
     */
    private static BerserkerMotion.Weapon arc(BerserkerMotion.Weapon from,
            BerserkerMotion.Weapon to, float t, Vec3 a,Vec3 b,Quaternionf middleRotation) {
        t = BerserkerMotion.smooth(t);
        // The two-segment rotation path makes the middle rotation an actual interpolation midpoint.
        Quaternionf first = new Quaternionf(from.rotation()).slerp(middleRotation,t);
        Quaternionf second = new Quaternionf(middleRotation).slerp(to.rotation(),t);
        // Slerping the two partial rotations by the same t gives a path that starts at from, ends
        // at to and leans toward the middle rotation.
        Quaternionf rotation = first.slerp(second, t);
        Vec3 grip = cubic(from.point(BerserkerMotion.RIGHT_GRIP),
                BerserkerMotion.solve(false, a).hand(),
                BerserkerMotion.solve(false, b).hand(),
                to.point(BerserkerMotion.RIGHT_GRIP), t);
        return new BerserkerMotion.Weapon(grip.m_82546_(
                BerserkerMotion.rotate(rotation,BerserkerMotion.RIGHT_GRIP)),rotation);
    }

    /**
     * Left arms and poses with no carry return the solver's result unchanged; only the carrying
     * right arm gets a new elbow.
     */
    public static BerserkerMotion.Arm arm(boolean left, Vec3 hand, int visualState, float ticks,
            boolean firstPerson, Pose pose) {
        BerserkerMotion.Arm arm = firstPerson
                ? BerserkerMotion.solveView(left,hand,visualState,ticks)
                : BerserkerMotion.solve(left,hand);
        if (left || pose.carry <= 0.0F) return arm;

        Vec3 direction = arm.hand().m_82546_(arm.shoulder()).m_82541_();
        double distance = arm.hand().m_82554_(arm.shoulder());
        // Two segments of length 4.5 (shoulder to elbow) and 5.6 (elbow to hand). Here along is
        // the elbow's distance along the shoulder-hand line, by the law of cosines. E.g. distance
        // 8 gives along = (20.25 - 31.36 + 64) / 16 ≈ 3.31 and height ≈ sqrt(20.25 - 10.93) ≈
        // 3.05.
        double along = (4.5D * 4.5D - 5.6D * 5.6D + distance * distance) / (2.0D * distance);
        // Clamping at zero keeps an overstretched reach from producing NaN; the elbow then lies on
        // the line.
        double height = Math.sqrt(Math.max(0.0D, 4.5D * 4.5D - along * along));
        // Bend the elbow toward a preferred direction that shifts with the carry amount.
        Vec3 reference = new Vec3(-1.0,0.65,0.15)
                .m_165921_(new Vec3(-0.10,1.0,-0.05),
                        BerserkerMotion.smooth(pose.carry));
        // Removing the part of reference that lies along the arm leaves a perpendicular bend
        // direction; the elbow sits height along it.
        Vec3 side = reference.m_82546_(direction.m_82490_(reference.m_82526_(direction))).m_82541_();
        return new BerserkerMotion.Arm(arm.shoulder(), arm.shoulder().m_82549_(direction.m_82490_(along))
                .m_82549_(side.m_82490_(height)), arm.hand());
    }

    /**
     * Keeps only the solver's hand, so callers get the point the arm can reach for the requested
     * target.
     */
    private static Vec3 freeReach(Vec3 hand, boolean first, int visualState, float ticks) {
        return (first ? BerserkerMotion.solveView(true,hand,visualState,ticks)
                : BerserkerMotion.solve(true,hand)).hand();
    }

    /**
     * First person ignores phase, moving and inertia. Third person tilts the x rotation around 110
     * degrees by up to 0.25 degrees of sway plus 0.30 degrees per unit of inertia.
     */
    public static BerserkerMotion.Weapon shoulder(float phase, float moving, float inertia, boolean first) {
        if (first) {
            // Fixed first-person shoulder pose.
            Quaternionf shoulderView = new Quaternionf().rotationY(-5.0F * DEG).rotateX(110.00F * DEG)
                    .rotateY(90.00F * DEG);
            Vec3 grip = new Vec3(-5.30, 3.50, -5.60);
            return new BerserkerMotion.Weapon(grip.m_82546_(BerserkerMotion.rotate(
                    shoulderView, BerserkerMotion.RIGHT_GRIP)), shoulderView);
        }
        Quaternionf rotation = new Quaternionf().rotationY(-5.0F * DEG).rotateX(
                (110.00F + 0.25F * (float) Math.sin(phase - 0.35F) * moving + 0.30F * inertia) * DEG)
                .rotateY(90.00F * DEG);
        Vec3 grip = new Vec3(-7.65, 1.35, -5.55);
        return new BerserkerMotion.Weapon(grip.m_82546_(BerserkerMotion.rotate(rotation, BerserkerMotion.RIGHT_GRIP)), rotation);
    }

    /**
     * The left hand turns from its forearm direction toward the blade rotation plus a half turn,
     * weighted by leftGrip. The right hand uses the blade rotation turned by up to a quarter turn
     * as carry rises, weighted by the state's right grip weight.
     */
    public static Quaternionf fist(boolean left, BerserkerMotion.Arm arm, Pose pose,
                                   int visualState, float ticks) {
        if (left) {
            Quaternionf natural = BerserkerMotion.segmentRotation(arm.elbow(), arm.hand());
            return natural.slerp(new Quaternionf(pose.blade.rotation()).rotateY((float) Math.PI),
                    pose.leftGrip);
        }
        Quaternionf weapon = new Quaternionf(pose.blade.rotation())
                .rotateY(-((float) Math.PI / 2.0F) * BerserkerMotion.smooth(pose.carry));
        Quaternionf natural = BerserkerMotion.segmentRotation(arm.elbow(), arm.hand());
        return natural.slerp(weapon, BerserkerMotion.gripWeight(false, visualState, ticks));
    }

    public static Pose enter(Pose from, int toState, float toTicks, int since, float pitch, boolean first) {
        Pose to = base(toState, toTicks, since, pitch, first);
        // State 6 enters over a fixed ten ticks, every other state over its wind-up.
        float duration = toState == 6 ? 10.0F
                : BerserkerMotion.activeStart(toState, since);
        // raw is clamped progress, e.g. state 6 at toTicks 5 gives 5 / 10 = 0.5.
        float raw = BerserkerMotion.clamp(toTicks / duration);
        float fixedScheduleT = BerserkerMotion.smooth(raw);
        if (raw >= 1.0F) return to;

        // Keep the start pose's offset from the target's first frame and fade it out, so the target keeps moving.
        boolean carriedSnapshot = from.leftGrip < 0.30F;
        BerserkerMotion.Weapon current = base(toState, 0.0F, since, pitch, first).blade;
        // delta maps the target's first frame onto the snapshot. Slerping delta toward identity,
        // then applying it to the live target rotation, fades the offset.
        Quaternionf delta = new Quaternionf(from.blade.rotation()).mul(new Quaternionf(current.rotation()).invert());
        Quaternionf followThroughRotation = new Quaternionf(delta).slerp(new Quaternionf(),fixedScheduleT)
                .mul(to.blade.rotation());
        Vec3 followThroughGrip = to.blade.point(BerserkerMotion.RIGHT_GRIP)
                .m_82549_(from.blade.point(BerserkerMotion.RIGHT_GRIP)
                        .m_82546_(current.point(BerserkerMotion.RIGHT_GRIP)).m_82490_(1.0F - fixedScheduleT));
        BerserkerMotion.Weapon weapon;

        if (!first && toState == 6) {
            // Swing out beside the body, down, behind the back, then into the end pose.
            BerserkerMotion.Weapon end = base(toState, 10.0F, since, pitch, false).blade;
            BerserkerMotion.Weapon out = outside(false);
            // outward keeps the snapshot's rotation and moves only the grip to the outside spot,
            // so the first segment is a pure translation.
            BerserkerMotion.Weapon outward = new BerserkerMotion.Weapon(out.point(BerserkerMotion.RIGHT_GRIP)
                    .m_82546_(BerserkerMotion.rotate(from.blade.rotation(), BerserkerMotion.RIGHT_GRIP)),
                    from.blade.rotation());
            BerserkerMotion.Weapon lower = new BerserkerMotion.Weapon(new Vec3(-9.0, 1.0, 3.0)
                    .m_82546_(BerserkerMotion.RIGHT_GRIP), new Quaternionf());
            BerserkerMotion.Weapon behind = new BerserkerMotion.Weapon(new Vec3(-9.0, 1.0, 8.1)
                    .m_82546_(BerserkerMotion.rotate(end.rotation(), BerserkerMotion.RIGHT_GRIP)), end.rotation());
            // Each segment rescales its slice of raw to 0–1, e.g. raw 0.43 gives (0.43 - 0.32) /
            // 0.22 = 0.5 between out and lower.
            if (raw < 0.18F) weapon = blend(from.blade, outward, raw / 0.18F);
            else if (raw < 0.32F) weapon = blend(outward, out, (raw - 0.18F) / 0.14F);
            else if (raw < 0.54F) weapon = blend(out, lower, (raw - 0.32F) / 0.22F);
            else if (raw < 0.76F) weapon = blend(lower, behind, (raw - 0.54F) / 0.22F);
            else weapon = blend(behind, end, (raw - 0.76F) / 0.24F);
        } else if (!first && carriedSnapshot) {
            // Leave the carry along an arc through the outside pose.
            Vec3 fromEmitted = from.blade.point(BerserkerMotion.RIGHT_GRIP);
            Vec3 toEmitted = to.blade.point(BerserkerMotion.RIGHT_GRIP);
            // The control points are offset from each end so the grip swings out past the body's
            // side.
            Vec3 first2 = fromEmitted.m_82520_(-1.4, 0.0, -3.0);
            Vec3 second2 = toEmitted.m_82520_(-7.0, 0.0, -3.5);
            weapon = arc(from.blade,to.blade,raw,first2,second2,
                    outside(false).rotation());
        } else {
            weapon = new BerserkerMotion.Weapon(followThroughGrip.m_82546_(BerserkerMotion.rotate(
                    followThroughRotation, BerserkerMotion.RIGHT_GRIP)), followThroughRotation);
        }

        float catchT = BerserkerMotion.smooth(raw);
        // The grip ramp's argument runs from 0 at raw 0.20 to 1 at raw 0.85, starting from the
        // snapshot's grip.
        float grip = from.leftGrip + (1.0F - from.leftGrip)
                * BerserkerMotion.smooth((raw - 0.20F) / 0.65F);
        Vec3 left;
        if (!first && carriedSnapshot && toState != 6) {
            // The free hand passes a mid point before it takes the grip.
            Vec3 mid = new Vec3(3.0,5.0,-7.60);
            Vec3 pathHand = from.leftHand.m_165921_(mid,
                    BerserkerMotion.smooth(raw / 0.60F));
            left = pathHand.m_165921_(weapon.point(BerserkerMotion.LEFT_GRIP),
                    BerserkerMotion.smooth((raw - 0.20F) / 0.65F));
        } else {
            left = from.leftHand.m_165921_(weapon.point(BerserkerMotion.LEFT_GRIP), catchT);
        }
        // State 6 overrides either path above and moves straight to the target's own left hand on
        // the fixed schedule.
        if (toState == 6) {
            left = from.leftHand.m_165921_(to.leftHand, fixedScheduleT);
        }
        left = freeReach(left,first,toState,toTicks);
        float releaseT = 1.0F - fixedScheduleT;
        // State 6 blends the grip toward the target's grip, other states use the catch ramp. The
        // snapshot's body offsets, drop and carry all fade by 1 - fixedScheduleT.
        return new Pose(weapon,left,toState == 6 ? from.leftGrip
                + (to.leftGrip - from.leftGrip) * fixedScheduleT : grip,from.pitch * releaseT,
                from.yaw * releaseT, from.roll * releaseT,from.drop * releaseT,
                from.carry * releaseT);
    }
}
