/*
 * Computes the Berserker's swing trail data apart from any rendering. strength and glint give
 * weights over a swing's timeline, and edge finds which way the blade tip moves along the blade's
 * own X axis. History keeps a capped, time-ordered list of base and tip samples interpolated at
 * 0.16 steps between observed frames. It resets when the serial changes or when time or tip
 * position jumps.
 */
package dev.mivaren.client;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.MathCompat;
import dev.mivaren.mechanic.BerserkerMotion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Rendering-independent trail samples and schedules for the Berserker's effects. */
public final class BerserkerEffectGeometry {
    /**
     * 40 samples spaced 0.16 apart span 6.24, longer than either lifetime, so steady input is
     * trimmed by lifetime first.
     */
    public static final int MAX_SAMPLES = 40;
    private BerserkerEffectGeometry() {}

    public record Sample(double time, Vec3 base, Vec3 tip) {}

    public static double lifetime(boolean heavy) { return heavy ? 3.20D : 2.50D; }

    /**
     * Fades in over 1.4 ticks starting 0.6 after the active window opens, and fades out over 1.65
     * starting 0.35 after it closes.
     */
    public static float strength(int visualState, float ticks, int since) {
        if (!BerserkerMotion.attack(visualState)) return 0.0F;
        float start = BerserkerMotion.activeStart(visualState, since);
        float end = BerserkerMotion.activeEnd(visualState, since);
        return BerserkerMotion.smooth((ticks - start - 0.60F) / 1.40F)
                * (1.0F - BerserkerMotion.smooth((ticks - end - 0.35F) / 1.65F));
    }

    public static float glint(int visualState,float ticks,int since) {
        // State 1 glints over ticks 13 to 20, and state 5 over the 3 ticks starting 2 before its
        // active start. Any other state gets local 2, which yields 0. Inside the window the result
        // is a sine hump that peaks at 1 midway.
        float local = visualState == 1
                ? (ticks - 13.0F)/7.0F : visualState == 5
                ? (ticks - BerserkerMotion.activeStart(visualState, since) + 2.0F)/3.0F : 2.0F;
        return local > 0F && local < 1F ? (float) Math.sin(local*Math.PI) : 0F;
    }

    /** Sign of the tip's motion along the blade's local X axis shortly after the active window opens. */
    public static int edge(int visualState,int since,boolean firstPerson) {
        // Compares two poses 0.05 ticks apart at activeStart + 3 with pitch 0; a tip displacement
        // perpendicular to the axis counts as +1.
        float at = BerserkerMotion.activeStart(visualState,since)+3.0F;
        BerserkerMotion.Weapon first = firstPerson
                ? BerserkerMotion.viewWeapon(visualState,at,since)
                : BerserkerMotion.weapon(visualState,at,since,0F);
        BerserkerMotion.Weapon last = firstPerson
                ? BerserkerMotion.viewWeapon(visualState,at+0.05F,since)
                : BerserkerMotion.weapon(visualState,at+0.05F,since,0F);
        Vec3 tip = new Vec3(0,16,0.19), tipGain = last.point(tip).m_82546_(first.point(tip));
        return tipGain.m_82526_(BerserkerMotion.rotate(first.rotation(),new Vec3(1,0,0)))>=0 ? 1 : -1;
    }

    /** Time-ordered trail samples of one swing, filled in at fixed steps. */
    public static final class History {
        private final ArrayDeque<Sample> points = new ArrayDeque<>();
        /**
         * Starting at MIN_VALUE means the first add with any other serial clears the trail and
         * adopts the new serial.
         */
        private int serial = Integer.MIN_VALUE;
        /**
         * The latest raw sample, kept apart from the resampled points; samples() appends it.
         */
        private Sample observed;
        public void clear() { points.clear(); observed = null; }
        public void add(int historySerial, double time, Vec3 base, Vec3 tip, double lifetime) {
            if (historySerial != serial) { clear(); serial = historySerial; }
            Sample next = new Sample(time, base, tip);
            // A time rewind, a long gap or a large tip jump breaks continuity;
            // the current sample then starts a fresh trail.
            if (observed != null && (time < observed.time || time-observed.time > 1.6D
                    || tip.m_82554_(observed.tip) > 3.5D)) clear();
            // After a clear, observed is null, so a rewind restarts the trail instead of being
            // dropped here; only duplicate or earlier times on a continuous trail return early.
            if (observed != null && time <= observed.time+1.0E-7D) return;
            if (observed == null) points.add(next);
            else {
                double last = points.isEmpty() ? observed.time : CollectionsCompat.last(points).time;
                // e.g. last stored 1.00, observed 1.00 and a new time of 1.40 add samples at 1.16
                // and 1.32, each interpolated between the two observations.
                for (double t = last+0.16D; t <= time+1.0E-7D; t += 0.16D) {
                    double a = MathCompat.clamp((t-observed.time)/(time-observed.time),0D,1D);
                    points.add(new Sample(t,observed.base.m_165921_(base,a),observed.tip.m_165921_(tip,a)));
                }
            }
            observed = next;
            // Trims from the oldest end until the count fits MAX_SAMPLES and the oldest sample is
            // within lifetime of the new time.
            while (!points.isEmpty() && (points.size()>MAX_SAMPLES
                    || time-points.getFirst().time>lifetime)) CollectionsCompat.removeFirst(points);
        }
        public List<Sample> samples() {
            ArrayList<Sample> result = new ArrayList<>(points);
            // Adds the raw latest sample when it is newer than the last resampled one, so the
            // trail reaches the current tip.
            if (observed != null && (result.isEmpty() || CollectionsCompat.last(result).time < observed.time))
                result.add(observed);
            return result;
        }
        public int size() { return points.size(); }
    }
}
