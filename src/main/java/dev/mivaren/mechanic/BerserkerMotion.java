/*
 * Computes a Berserker's sword pose, torso yaw and pitch, pelvis offset and two-bone arm solutions
 * as pure functions of a phase id, elapsed ticks and a packed source int, with no mutable state.
 * weapon and viewWeapon run through edgeAligned, which takes rawWeapon's pose and banks the blade
 * toward its direction of travel. rawWeapon first warps time with swingTime, then picks a
 * per-phase path and applies view-pitch aim. handTarget places each hand on its grip, solve or
 * solveView finds the elbow, and fistRotation orients the fist. The source int carries the
 * previous phase in its low three bits and a handoff count, read as count/15, in the bits above.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Berserker's complete weapon motion as one mapped object.
 * It owns one absolute held sword, both hand positions, feasible arm solutions,
 * body yaw, and animation-specific locomotion clamps.
 */
public final class BerserkerMotion {

    /**
     * Phase ids; attack() treats 3 to 5 (CUT, RETURN_CUT, CLEAVE) as attacks, and all ids fit in
     * the three bits that source is masked with.
     */
    public static final int IDLE = 0, DRAW = 1, READY = 2, CUT = 3, RETURN_CUT = 4, CLEAVE = 5, SHEATHE = 6;
    /**
     * Tick lengths returned by duration; IDLE and READY have no entry and get 0.
     */
    public static final int DRAW_TICKS = 20, SHEATHE_TICKS = 18, CUT_TICKS = 16, RETURN_TICKS = 17, CLEAVE_TICKS = 23;
    public static final float MODEL_SCALE = 1.0611303F;
    /**
     * Upper and lower arm segment lengths for solve; full reach is 10.1 and the minimum fold is
     * 1.1.
     */
    public static final double UPPER = 4.5, LOWER = 5.6;
    public static final Vec3 RIGHT_GRIP = new Vec3(0, -2.0, 0.15);
    public static final Vec3 LEFT_GRIP = new Vec3(0, -5.8, 0.15);
    public static final Vec3 GRIP_MID = RIGHT_GRIP.m_82549_(LEFT_GRIP).m_82490_(0.5);
    public static final Vec3 RIGHT_SHOULDER = new Vec3(-6, 2, 0);
    public static final Vec3 LEFT_SHOULDER = new Vec3(6, 2, 0);

    private BerserkerMotion() {}
    /**
     * A sword pose: point maps a sword-local point by rotating it and then offsetting it from
     * origin.
     */
    public record Weapon(Vec3 origin, Quaternionf rotation) {
        public Vec3 point(Vec3 p) { return origin.m_82549_(rotate(rotation, p)); }
        /**
         * Blends origins and slerps rotations by the same clamped t; unlike gripBlend it
         * interpolates the origin, so the grip midpoint need not follow a straight path while the
         * sword turns.
         */
        public Weapon blend(Weapon other, float t) {
            t = clamp(t);
            return new Weapon(origin.m_165921_(other.origin, t), new Quaternionf(rotation).slerp(other.rotation, t));
        }
    }
    public record Arm(Vec3 shoulder, Vec3 elbow, Vec3 hand) {}

    /**
     * Goes through float Vector3f, so every rotated result carries float precision.
     */
    public static Vec3 rotate(Quaternionf q, Vec3 v) {
        Vector3f p = q.transform(new Vector3f((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_));
        return new Vec3(p.x, p.y, p.z);
    }

    /**
     * Degrees-to-radians factor; every pitch, roll and bank passed to held is in degrees.
     */
    private static final float DEG = 0.017453292f;
    /**
     * Rotation is roll about Z, then pitch about X, then bank about Y. The origin is offset so the
     * rotated GRIP_MID lands exactly on (x, y, z).
     */
    private static Weapon held(double x, double y, double z, float pitch, float roll, float bank) {
        Quaternionf q = new Quaternionf().rotationZ(roll * DEG).rotateX(pitch * DEG).rotateY(bank * DEG);
        return new Weapon(new Vec3(x, y, z).m_82546_(rotate(q, GRIP_MID)), q);
    }
    /** Resting sword pose while it is not held. */
    public static Weapon rack() {
        return new Weapon(new Vec3(-3.3, -0.55, 5.08), new Quaternionf().rotationZ(-0.29670596f));
    }

    // Guard poses: ready, low (end of the cut) and high (end of the return cut).
    public static Weapon ready() { return ready(false); }
    public static Weapon low() { return low(false); }
    public static Weapon high() { return high(false); }
    /**
     * The view variant pitches 3 degrees further than the world pose.
     */
    private static Weapon ready(boolean view) { return held(0, 4.3, -6.5, view ? -153.0f : -150.0f, -25, 60); }
    /**
     * low and high are the cut and return-cut paths at t = 1, so a phase starting from them
     * continues where the attack ended.
     */
    private static Weapon low(boolean view) { return cutPath(1.0f, view); }
    private static Weapon high(boolean view) { return returnPath(1.0f, view); }
    private static Weapon sourceWeapon(int source, boolean view) {
        // Low bits select the end pose of the previous attack, with any other phase starting at
        // ready. The handoff count then blends toward ready: count 0 keeps that pose, and 15 or
        // more reaches ready fully because smooth clamps.
        Weapon a = (source & 7) == CUT ? low(view) : (source & 7) == RETURN_CUT ? high(view) : ready(view);
        return a.blend(ready(view), smooth((source >>> 3) / 15f));
    }
    private static Weapon overhead(boolean view) { return cleavePath(0f, view); }

    /**
     * Cubic Bezier in Bernstein form: t = 0 returns a and t = 1 returns d.
     */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float t) {
        double s = 1 - t;
        return a.m_82490_(s * s * s).m_82549_(b.m_82490_(3 * s * s * t))
                .m_82549_(c.m_82490_(3 * s * t * t)).m_82549_(d.m_82490_(t * t * t));
    }
    /** Places the sword with its grip midpoint on the path point, optionally yawed for the view. */
    private static Weapon poseOnPath(Vec3 grip, float pitch, float roll, float viewYaw) {
        // Path poses always use a 90 degree bank.
        Weapon w = held(grip.f_82479_, grip.f_82480_, grip.f_82481_, pitch, roll, 90f);
        if (viewYaw == 0f) return w;
        // Yaw about the grip midpoint so the hands stay on the path.
        Quaternionf q = new Quaternionf().rotationY(viewYaw * DEG).mul(w.rotation);
        return new Weapon(grip.m_82546_(rotate(q, GRIP_MID)), q);
    }

    /**
     * Grip rises from low and forward to high and near. Pitch runs from -162 to -43 degrees in the
     * world and from -183 to -74 in the view.
     */
    private static Weapon cutPath(float t, boolean view) {
        Vec3 grip = bezier(new Vec3(-1.6, view ? -1.0 : 1.35, view ? -5.4 : -7.3), new Vec3(-1.5, view ? 0.7 : 1.5, -7.2),
                new Vec3(0.05, 5.2, -4.9), new Vec3(0.2, 5.25, -3.3), t);
        return poseOnPath(grip, (view ? -183f : -162f) + (view ? 109f : 119f) * t, -38f, view ? -38f : 0f);
    }
    private static Weapon returnPath(float t, boolean view) {
        Vec3 grip = bezier(new Vec3(-0.35, 5.4, -3.3), new Vec3(-0.8, 4.9, -5.6), new Vec3(-0.5, view ? 0.1 : 4.7, -6.4), new Vec3(-1.0, view ? -0.4 : 1.2, view ? -5.5 : -8.0), t);
        // Mirrors the cut, high to low. Pitch runs -22 to -159 in the world and -68 to -175 in the
        // view.
        return poseOnPath(grip, (view ? -68f : -22f) + (view ? -107f : -137f) * t, -65f, view ? -45f : 0f);
    }
    private static Weapon cleavePath(float t, boolean view) {
        Vec3 grip = bezier(new Vec3(-0.5, view ? -1.2 : 1.45, view ? -5.2 : -7.35), new Vec3(-0.5, view ? -0.6 : 1.6, view ? -5.7 : -6.8),
                new Vec3(0.1, 5.5, -5.1), new Vec3(0.1, 6.0, -3.5), t);
        // Pitch runs -173 to -50 in the world and -178 to -76 in the view; overhead is this path
        // at t = 0.
        return poseOnPath(grip, (view ? -178f : -173f) + (view ? 102f : 123f) * t, -5f, view ? -24f : 0f);
    }
    /**
     * Interpolates the grip midpoints rather than the origins, then rebuilds the origin from the
     * slerped rotation, so the hands travel between the two grips while the sword turns about
     * them.
     */
    private static Weapon gripBlend(Weapon a, Weapon b, float t) {
        t = clamp(t); Quaternionf q = new Quaternionf(a.rotation).slerp(b.rotation, t); Vec3 grip = a.point(GRIP_MID).m_165921_(b.point(GRIP_MID), t);
        return new Weapon(grip.m_82546_(rotate(q, GRIP_MID)), q);
    }
    public static int duration(int phase) { return switch (phase) {
        case DRAW -> DRAW_TICKS; case CUT -> CUT_TICKS; case RETURN_CUT -> RETURN_TICKS;
        case CLEAVE -> CLEAVE_TICKS; case SHEATHE -> SHEATHE_TICKS; default -> 0; }; }

    /** A cleave started from a return cut is four ticks shorter. */
    public static int duration(int phase, int source) {
        // Example: a cleave whose source has low bits 4 lasts 23 - 4 = 19 ticks.
        return duration(phase) - (phase == CLEAVE && (source & 7) == RETURN_CUT ? 4 : 0);
    }

    /**
     * Start and end ticks of an attack's active window.
     */
    public static float activeStart(int phase) {
        // Cut spans ticks 4 to 10 and cleave 8 to 14. Every other phase, including RETURN_CUT,
        // gets 5 to 11.
        return phase == CLEAVE ? 8f : phase == CUT ? 4f : 5f;
    }
    public static float activeEnd(int phase) {
        return phase == CLEAVE ? 14f : phase == CUT ? 10f : 11f;
    }
    public static float activeStart(int phase, int source) {
        // A cleave following a return cut moves its window to ticks 4 to 10, in step with its
        // shorter duration.
        return activeStart(phase) - (phase == CLEAVE && (source & 7) == RETURN_CUT ? 4 : 0);
    }
    public static float activeEnd(int phase, int source) {
        return activeEnd(phase) - (phase == CLEAVE && (source & 7) == RETURN_CUT ? 4 : 0);
    }

    /**
     * Smoothstep on the clamped input, flat outside [0, 1]; for example 0.25 gives 0.15625.
     */
    public static float smooth(float t) { t = clamp(t); return t * t * (3f - 2f * t); }
    public static float clamp(float t) { return MathCompat.clamp(t, 0f, 1f); }

    /**
     * viewPitch is in degrees; rawWeapon converts it for the aim rotation.
     */
    public static Weapon weapon(int phase, float elapsed, int source, float viewPitch) {
        return edgeAligned(phase, elapsed, source, viewPitch, false);
    }

    /** Weapon pose for the first-person view. */
    public static Weapon viewWeapon(int phase, float elapsed, int source) {
        // Pitch 0 makes the aim rotation identity and the clearance and guard lift zero, so only
        // the view path poses apply.
        return edgeAligned(phase, elapsed, source, 0, true);
    }

    /**
     * Non-attacks pass through. For attacks, the bank fades in over the windup and out after the
     * window, and the blade turns about its own Y axis around the grip midpoint so the edge leads
     * the motion.
     */
    private static Weapon edgeAligned(int phase, float elapsed, int source, float pitch, boolean view) {
        Weapon w = rawWeapon(phase, elapsed, source, pitch, view);
        if (!attack(phase)) return w;
        float start = activeStart(phase, source), end = activeEnd(phase, source);
        // Cleave banks until end + 3, where its cleave path ends; other attacks fade out over the
        // rest of their duration.
        float finish = phase == CLEAVE ? end + 3f : duration(phase, source);
        // Inside the window the second branch gives 1 - smooth(negative) = 1. Example: a cut at
        // tick 2 has weight smooth(0.5) = 0.5, and tick 0 gives 0.
        float weight = elapsed < start ? smooth(elapsed / start) : 1f - smooth((elapsed - end) / (finish - end));
        if (weight == 0) return w;

        // Measure slightly inside the active window so the guard endpoints
        // don't decide the edge direction.
        float t = MathCompat.clamp(elapsed, start + 0.15f, end);
        Weapon sample = t == elapsed ? w : rawWeapon(phase, t, source, pitch, view);
        // In the world the edge and face axes are carried into the torso frame, matching arcPoint,
        // whose samples are in body space.
        Quaternionf body = view ? new Quaternionf() : torso(phase, t, source);
        Vec3 edge = rotate(body, rotate(sample.rotation, new Vec3(1, 0, 0)));
        Vec3 face = rotate(body, rotate(sample.rotation, new Vec3(0, 0, 1)));
        // Central difference over 0.05 ticks of a point 16 units up the blade.
        Vec3 velocity = arcPoint(phase, t + 0.025f, source, pitch, view)
                .m_82546_(arcPoint(phase, t - 0.025f, source, pitch, view));
        double along = velocity.m_82526_(edge), across = velocity.m_82526_(face);
        // atan(-across/along) is the turn about the blade axis that brings the edge toward the
        // velocity. It is skipped when the velocity is almost perpendicular to the edge, which
        // avoids dividing by nearly zero.
        float bank = Math.abs(along) < 1.0E-7 ? 0f : (float) Math.atan(-across / along);
        bank = MathCompat.clamp(bank, -0.38397244f, 0.38397244f) * weight; // ±22 degrees
        Quaternionf rotation = new Quaternionf(w.rotation).rotateY(bank);
        return new Weapon(w.point(GRIP_MID).m_82546_(rotate(rotation, GRIP_MID)), rotation);
    }

    private static Quaternionf torso(int phase, float time, int source) {
        // Yaw then pitch, the same order bodyPoint uses when crouch is zero.
        return new Quaternionf().rotationY(bodyYaw(phase, time, source)).rotateX(bodyPitch(phase, time, source));
    }

    /** Pivot of the torso rotation, 12 model units up. */
    public static final Vec3 WAIST = new Vec3(0, 12, 0);

    public static float brace(int phase, float time, int source) {
        int prior = source & 7;
        // Stance left by a previous attack fades as the handoff count goes from 3 to 15; a count
        // of 9 leaves smooth(0.5), so 0.5 remains.
        float initial = attack(prior) ? 1f - smooth(((source >>> 3) - 3) / 12f) : 0f;
        // Attacks rise from the carried brace to 1 by activeStart.
        if (attack(phase)) return initial + (1f - initial) * smooth(time / activeStart(phase, source));
        // After an attack, READY holds full brace until tick 3 and releases it by tick 15.
        if (phase == READY) return attack(prior) ? 1f - smooth((time - 3f) / 12f) : 0f;
        if (phase == SHEATHE) return initial * (1f - smooth(time / 8f));
        return 0f;
    }

    /** Pelvis offset from bracing and the weight transfer of an attack. */
    public static Vec3 pelvis(int phase, float time, int source) {
        float b = brace(phase, time, source);
        if (!attack(phase)) return new Vec3(0, .04 * b, 0);
        float start = activeStart(phase, source), end = activeEnd(phase, source);
        // Load builds during the windup. Drive is the same stroke cleave uses, starting at the
        // window, and settle fades both after end.
        float load = smooth(time / start);
        float drive = stroke(swingTime(phase, time, source) - start, 6f, 3f, .82f);
        float settle = 1f - smooth((time - end) / (duration(phase, source) - end));
        float strength = phase == CLEAVE ? 1f : .6f;
        // Cuts and return cuts move at 0.6 strength and cleaves at full strength. x always follows
        // z at -0.28 times.
        double transfer = (.22 * load - .56 * drive) * settle * strength;
        float peak = start + 4f, finish = end + 1.5f;
        // A vertical pulse rises from start + 1.5 to start + 4 and falls by end + 1.5; for a cut
        // that is ticks 5.5, 8 and 11.5. Cleave lifts 0.48 at the peak, others 0.04.
        float pulse = time < peak ? smooth((time - (start + 1.5f)) / 2.5f)
                : 1f - smooth((time - peak) / (finish - peak));
        return new Vec3(-transfer * .28, .04 * b + (phase == CLEAVE ? .48 : .04) * pulse, transfer);
    }

    /** Body offset that keeps the torso rotating about the waist, plus the pelvis offset. */
    public static Vec3 bodyOrigin(int phase, float time, int source, float crouchPitch) {
        Quaternionf base = new Quaternionf().rotationX(crouchPitch);
        Quaternionf rotation = new Quaternionf()
                .rotationY(bodyYaw(phase, time, source)).rotateX(crouchPitch + bodyPitch(phase, time, source));
        // Subtracting WAIST under the full rotation from WAIST under crouch alone shifts the body
        // so the torso turns about the waist, not the model origin.
        return rotate(base, WAIST).m_82546_(rotate(rotation, WAIST)).m_82549_(pelvis(phase, time, source));
    }
    public static Vec3 bodyPoint(Vec3 point, int phase, float time, int source, float crouchPitch) {
        Quaternionf rotation = new Quaternionf()
                .rotationY(bodyYaw(phase, time, source)).rotateX(crouchPitch + bodyPitch(phase, time, source));
        // Rotates the point by the full torso rotation, then adds bodyOrigin, so the point turns
        // about WAIST and carries the pelvis offset.
        return rotate(rotation, point).m_82549_(bodyOrigin(phase, time, source, crouchPitch));
    }
    private static Vec3 arcPoint(int phase, float time, int source, float pitch, boolean view) {
        // Blade point 16 units along the sword's local Y; within this class it only serves as the
        // velocity sample in edgeAligned.
        Vec3 p = rawWeapon(phase, time, source, pitch, view).point(new Vec3(0, 16, 0.15));
        if (view) return p;
        float start = activeStart(phase, source), end = activeEnd(phase, source);
        float load = smooth(time / start);
        float settle = 1f - smooth((time - end) / (duration(phase, source) - end));
        float drive = stroke(swingTime(phase, time, source) - start, 6f, 3f, .82f);
        float strength = phase == CLEAVE ? 1f : .6f;
        // Like pelvis transfer with larger coefficients, plus a lift, so the sampled arc leans
        // with the weight shift. The pelvis offset itself is subtracted first.
        double lead = (.45 * load - 1.15 * drive) * settle * strength;
        Vec3 planeLead = new Vec3(-lead * .28, .26 * strength * load * settle, lead);
        return bodyPoint(p, phase, time, source, 0f).m_82546_(pelvis(phase, time, source)).m_82549_(planeLead);
    }

    private static Weapon rawWeapon(int phase, float elapsed, int source, float viewPitch, boolean view) {
        // Warping time here means every path below sees the Hermite swing clock.
        elapsed = swingTime(phase, elapsed, source);
        Weapon w;
        if (phase == DRAW) {
            w = draw(elapsed, view);
        } else if (phase == SHEATHE) {
            w = sheathe(elapsed, view);
        } else if (phase == CUT) {
            // Four ticks blend from the source pose to the path start. stroke then reaches 0.8 at
            // tick 10, the window end, and 1 at tick 16, CUT_TICKS.
            w = elapsed < 4f ? gripBlend(sourceWeapon(source, view), cutPath(0f, view), smooth(elapsed / 4f))
                    : cutPath(stroke(elapsed - 4f, 6f, 6f, .8f), view);
        } else if (phase == RETURN_CUT) {
            // Path reaches 0.8 at tick 11 and 1 at tick 17, RETURN_TICKS.
            w = elapsed < 5f ? gripBlend(sourceWeapon(source, view), returnPath(0f, view), smooth(elapsed / 5f))
                    : returnPath(stroke(elapsed - 5f, 6f, 6f, .8f), view);
        } else if (phase == CLEAVE) {
            float windup = activeStart(phase, source), end = activeEnd(phase, source);
            // Winds up to overhead until activeStart, strikes 0.82 of the path by end and finishes
            // it at end + 3, then returns to ready over 6 ticks: 8, 14, 17, 23 normally, or 4, 10,
            // 13, 19 after a return cut.
            w = elapsed < windup ? gripBlend(sourceWeapon(source, view), overhead(view), smooth(elapsed / windup))
                    : elapsed < end + 3f ? cleavePath(stroke(elapsed - windup, 6f, 3f, .82f), view) :
                    gripBlend(cleavePath(1f, view), ready(view), smooth((elapsed - end - 3f) / 6f));
        } else if (phase == READY) {
            Weapon start = source == CUT ? low(view) : source == RETURN_CUT ? high(view) : ready(view);
            // Settles into ready over 15 ticks.
            w = start.blend(ready(view), smooth(elapsed / 15f));
        } else {
            w = rack();
        }

        // Aim follows the view pitch only while the sword is held.
        float aimWeight = phase == DRAW ? smooth((elapsed - 10f) / 10f)
                : phase == SHEATHE ? 1f - smooth(elapsed / 7f) : phase == IDLE ? 0f : 1f;
        // Negative pitch is scaled by 0.55 before the clamp, so -40 becomes -22, while positive
        // pitch passes whole up to 60.
        float aimPitch = viewPitch > 0f ? viewPitch : viewPitch * 0.55f;
        Quaternionf aim = new Quaternionf().rotationX(MathCompat.clamp(aimPitch, -33f, 60f) * DEG * aimWeight);
        Vec3 pivot = new Vec3(0, 2, 0);
        // 1 when the blade's local +Y points straight down; the extra 0.32 of clearance ramps in
        // as this goes from 0.6 to 0.9.
        double upright = -rotate(w.rotation, new Vec3(0, 1, 0)).f_82480_;
        // Looking up pulls the sword back, more so when the blade hangs down;
        // looking down raises it.
        double clearance = (0.30 + 0.32 * smooth((float) (upright - 0.6) / 0.3f))
                * smooth(-viewPitch / 50f) * aimWeight;
        // Raises the origin by up to 0.7 at pitch 50, before the aim rotation is applied about the
        // pivot.
        double lowerGuard = 0.7 * smooth(viewPitch / 50f) * aimWeight;
        // The origin turns about the pivot (0, 2, 0) and is then pushed by -clearance on Z. The
        // rotation is premultiplied by aim.
        return new Weapon(pivot.m_82549_(rotate(aim, w.origin.m_82520_(0, lowerGuard, 0).m_82546_(pivot)))
                .m_82520_(0, 0, -clearance), new Quaternionf(aim).mul(w.rotation));
    }

    /** Stroke progress: a cubic rise to the impact value at contact, then a
     *  cubic ease-out to 1 over the recovery time. */
    private static float stroke(float elapsed, float contact, float recover, float impact) {
        // After contact, eases out from impact to 1 over recover, cubically.
        if (elapsed >= contact) return impact + (1f - impact) *
                (1f - (float) Math.pow(1f - clamp((elapsed - contact) / recover), 3));
        // Before contact, a cubic Hermite runs from 0 at rest to impact. m makes its end slope
        // 3(1-impact)/recover per tick, equal to the ease-out's starting slope, so the curve has
        // no kink. Negative elapsed clamps to 0.
        float t = clamp(elapsed / contact), m = 3f * (1f - impact) * contact / recover;
        return (-2f * t * t * t + 3f * t * t) * impact + (t * t * t - t * t) * m;
    }

    /** Remaps time inside an attack's active window with a piecewise Hermite curve. */
    static float swingTime(int phase, float elapsed, int source) {
        // The first 30% of the window covers 7% of the motion, the next 43% covers 75%, and the
        // last 27% covers 18%. Window ends map to themselves; example: a cut at tick 5.8 maps to 4
        // + 6 * 0.07 = 4.42.
        if (!attack(phase)) return elapsed;
        float start = activeStart(phase, source), end = activeEnd(phase, source);
        if (elapsed <= start || elapsed >= end) return elapsed;
        float t = (elapsed - start) / (end - start), mapped;
        if (t < .30f) mapped = clockSegment(t, 0, .30f, 0, .07f, .15f, .5f);
        else if (t < .73f) mapped = clockSegment(t, .30f, .73f, .07f, .82f, .5f, 1f);
        else mapped = clockSegment(t, .73f, 1f, .82f, 1f, 1f, 1f);
        return start + (end - start) * mapped;
    }
    private static float clockSegment(float t, float a, float b, float from, float to, float in, float out) {
        // Cubic Hermite on [a, b] from `from` to `to`, with slopes in and out per unit t, scaled
        // by span for u.
        float span = b - a, u = (t - a) / span, u2 = u * u, u3 = u2 * u;
        return (2f * u3 - 3f * u2 + 1f) * from + (u3 - 2f * u2 + u) * span * in
                + (-2f * u3 + 3f * u2) * to + (u3 - u2) * span * out;
    }

    private static Weapon clearRack() {
        // Same rotation as rack with an offset origin; draw and sheathe pass through it between
        // rack and side.
        return new Weapon(rack().origin.m_82520_(-1.5, -0.8, 3.0), new Quaternionf(rack().rotation));
    }
    private static Weapon side() { return held(-6.7, -1, 1, -90f, 55f, 90f); }

    /**
     * Timeline of 20 ticks, DRAW_TICKS: rack until 6, clear by 10, side by 14, ready by 20.
     */
    private static Weapon draw(float time, boolean view) {
        Weapon rack = rack(), clear = clearRack(), side = side();
        if (time < 6f) return rack;
        if (time < 10f) return rack.blend(clear, smooth((time - 6f) / 4f));
        if (time < 14f) return clear.blend(side, smooth((time - 10f) / 4f));
        return side.blend(ready(view), smooth((time - 14f) / 6f));
    }

    /**
     * Reverse timeline: side by 6, clear by 10, rack by 13, then rack for the rest of the 18
     * ticks.
     */
    private static Weapon sheathe(float time, boolean view) {
        if (time < 6f) return ready(view).blend(side(), smooth(time / 6f));
        if (time < 10f) return side().blend(clearRack(), smooth((time - 6f) / 4f));
        if (time < 13f) return clearRack().blend(rack(), smooth((time - 10f) / 3f));
        return rack();
    }

    public static float clamps(int phase, float elapsed) {
        // Locomotion clamp weight: off when idle, ramps in over draw ticks 3 to 6 and releases
        // over sheathe ticks 13 to 15.
        return phase == IDLE ? 0f : phase == DRAW ? smooth((elapsed - 3f) / 3f)
                : phase == SHEATHE ? 1f - smooth((elapsed - 13f) / 2f) : 1f;
    }

    public static float bodyYaw(int phase, float elapsed, int source) {
        elapsed = swingTime(phase, elapsed, source);
        // Yaw carried over from the previous attack, fading with the handoff progress.
        float initial = (source & 7) == CUT ? .18f : (source & 7) == RETURN_CUT ? -.21f : 0f;
        initial *= 1f - smooth((source >>> 3) / 15f);
        if (phase == READY) return initial * (1f - smooth(elapsed / 15f));
        if (phase == CUT) return elapsed < 4f ? initial + (-.24f - initial) * smooth(elapsed / 4f)
                : -.24f + .42f * drive(elapsed - 4f, 12f);
        if (phase == RETURN_CUT) return elapsed < 5f ? initial + (.23f - initial) * smooth(elapsed / 5f)
                : .23f - .44f * drive(elapsed - 5f, 12f);
        if (phase == CLEAVE) {
            float s = activeStart(phase, source), contact = activeEnd(phase, source) + 3f;
            // Cleave yaws to -0.06 during the windup, swings to 0.06 by end + 3, then returns to 0
            // over 6 ticks.
            return elapsed < s ? initial + (-.06f - initial) * smooth(elapsed / s)
                    : elapsed < contact ? -.06f + .12f * stroke(elapsed - s, 6f, 3f, .82f)
                    : .06f * (1f - smooth((elapsed - contact) / 6f));
        }
        return 0f;
    }

    /** Stroke profile with a sinusoidal time lead, so the torso runs slightly
     *  ahead of the sword mid-swing. */
    private static float drive(float time, float duration) {
        // Lead is 0.6 · sin(π · time/duration) ticks: zero at both ends and 0.6 at time 6 of 12.
        float lead = .6f * (float) Math.sin(Math.PI * clamp(time / duration));
        return stroke(time + lead, 6f, 6f, .8f);
    }

    public static float bodyPitch(int phase, float elapsed, int source) {
        elapsed = swingTime(phase, elapsed, source);
        if (!attack(phase)) return 0f;
        float start = activeStart(phase, source), end = activeEnd(phase, source), duration = duration(phase, source);
        float windup = phase == CLEAVE ? -.075f : -.028f;
        float follow = phase == CLEAVE ? .145f : .065f;
        // Radians: leans to windup by start, swings to follow by end + 1, then decays to 0 by the
        // phase duration.
        if (elapsed < start) return windup * smooth(elapsed / start);
        float settle = end + 1f;
        if (elapsed < settle) return windup + (follow - windup) * smooth((elapsed - start) / (settle - start));
        return follow * (1f - smooth((elapsed - settle) / (duration - settle)));
    }

    public static boolean attack(int phase) { return phase >= CUT && phase <= CLEAVE; }

    public static Arm solve(boolean left, Vec3 target) {
        return solve(left, target, left ? LEFT_SHOULDER : RIGHT_SHOULDER);
    }

    /** Raises the shoulders for the first-person view, less when the target is low. */
    public static Arm solveView(boolean left, Vec3 target, int phase, float elapsed) {
        // Shoulder raise fades in over draw ticks 14 to 20 and out over sheathe ticks 0 to 6.
        float weight = phase == DRAW ? smooth((elapsed - 14f) / 6f)
                : phase == SHEATHE ? 1f - smooth(elapsed / 6f) : 1f;
        // A target at y = -1 gives lift 0.45, raising the shoulder 1.55 times weight; at y ≤ -2
        // the raise drops to 1.1.
        float lift = .9f * smooth((float) -target.f_82480_ / 2f);
        return solve(left, target, (left ? LEFT_SHOULDER : RIGHT_SHOULDER).m_82520_(0, (2f - lift) * weight, 0));
    }

    /**
     * Two-bone solve by the law of cosines. The hand is placed on the target direction at a
     * distance clamped to [1.101, 10.099], so unreachable targets leave the hand at the reach
     * limit. A zero-length delta falls back to straight up.
     */
    private static Arm solve(boolean left, Vec3 target, Vec3 shoulder) {
        final double max = UPPER + LOWER;
        Vec3 delta = target.m_82546_(shoulder);
        double distance = delta.m_82553_();
        Vec3 axis = distance < 1.0E-6 ? new Vec3(0, 1, 0) : delta.m_82490_(1 / distance);
        distance = MathCompat.clamp(distance, Math.abs(UPPER - LOWER) + 0.001, max - 0.001);
        Vec3 hand = shoulder.m_82549_(axis.m_82490_(distance));
        // Distance from the shoulder to the foot of the elbow along the axis; circle is the
        // elbow's offset from that foot.
        double projection = (UPPER * UPPER - LOWER * LOWER + distance * distance) / (2 * distance);
        double circle = Math.sqrt(Math.max(0, UPPER * UPPER - projection * projection));
        // Pole vector: the elbow bends toward +X for the left arm and -X for the right, slightly
        // up and forward. Only its part perpendicular to the axis is kept.
        Vec3 side = new Vec3(left ? 1 : -1, 0.65, 0.15);
        Vec3 bend = side.m_82546_(axis.m_82490_(side.m_82526_(axis)));
        // Falls back to a Z-cross vector when the pole is parallel to the axis.
        if (bend.m_82556_() < 1.0E-6) bend = new Vec3(0, 0, 1).m_82537_(axis);
        Vec3 elbow = shoulder.m_82549_(axis.m_82490_(projection)).m_82549_(bend.m_82541_().m_82490_(circle));
        return new Arm(shoulder, elbow, hand);
    }

    public static Vec3 handTarget(boolean left, int phase, float elapsed, Weapon weapon) {
        // Rest point lies 10.1 above the shoulder, exactly full reach, so solve clamps it just
        // inside.
        Vec3 rest = (left ? LEFT_SHOULDER : RIGHT_SHOULDER).m_82520_(0, 10.1, 0);
        Vec3 grip = weapon.point(left ? LEFT_GRIP : RIGHT_GRIP);
        return rest.m_165921_(grip, gripWeight(left, phase, elapsed));
    }

    public static float gripWeight(boolean left, int phase, float elapsed) {
        // The right hand takes the grip over draw ticks 0 to 6 and the left over 14 to 19. In
        // sheathe the left lets go over ticks 0 to 4 and the right over 15 to 18.
        if (phase == DRAW) return smooth(left ? (elapsed - 14f) / 5f : elapsed / 6f);
        if (phase == SHEATHE) return 1f - smooth(left ? elapsed / 4f : (elapsed - 15f) / 3f);
        return phase == IDLE ? 0f : 1f;
    }

    public static Quaternionf segmentRotation(Vec3 start, Vec3 end) {
        // Rotation taking local +Y onto the start-to-end direction, matching how solve's segments
        // point.
        Vec3 d = end.m_82546_(start).m_82541_();
        return new Quaternionf().rotationTo(new Vector3f(0, 1, 0),
                new Vector3f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_));
    }

    /** Blends the forearm direction into the sword rotation by the grip weight;
     *  the left fist is turned half around. */
    public static Quaternionf fistRotation(boolean left, Arm arm, Weapon weapon, int phase, float elapsed) {
        Quaternionf held = new Quaternionf(weapon.rotation).rotateY(left ? (float) Math.PI : 0f);
        // At grip weight 0 the fist follows the forearm, and at 1 it matches the sword.
        return segmentRotation(arm.elbow, arm.hand).slerp(held, gripWeight(left, phase, elapsed));
    }
}
