/*
 * Builds a seeded cluster of rubble pieces ahead of a strike and animates each one rising from the
 * ground and sinking back over LIFE ticks. cluster draws every size, offset, drift, lift, delay
 * and lean from one seed through unit, so a seed always gives the same pieces. place lays the
 * pieces out along forward and its right-hand perpendicular, and keeps those that
 * HammerRubbleSurface can rest. Each Placed stores an index into cluster(seed), so readers rebuild
 * that list from the same seed before calling center, rotation or box.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Lays out the rubble pieces thrown up by a hammer ridge strike and computes
 * their motion and bounds.
 */
public final class HammerRubbleLayout {
    public static final float LIFE = 16.0f;
    public static final float RISE_END = 4.0f;

    /**
     * offset is in the strike frame, with x to the right and z along forward. spread is the drift
     * reached at full rise, and lift is the extra height at full rise. delay is ticks before
     * rising starts, and lean is a vector whose length is the full tilt in radians.
     */
    public record Piece(Vec3 offset, Vec3 size, Vec3 spread, double lift,
                        float delay, Vec3 lean) {}

    public record Placed(int part, Vec3 base, float scale) {}

    public static List<Placed> place(Level level, Entity owner, Vec3 center,
                                     Vec3 forward, long seed) {
        ArrayList<Placed> result = new ArrayList<>();
        List<Piece> pieces = cluster(seed);
        // right is forward turned about the vertical, (z, 0, -x). For a unit horizontal forward,
        // rotationY(ground) maps local +Z onto forward and +X onto right, so offsets, drift and
        // lean share one frame.
        Vec3 right = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
        float ground = (float) Math.atan2(forward.f_82479_, forward.f_82481_);
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = pieces.get(i);
            Vec3 proposed = center.m_82549_(forward.m_82490_(piece.offset.f_82481_))
                .m_82549_(right.m_82490_(piece.offset.f_82479_));
            HammerRubbleSurface.Placement resting = HammerRubbleSurface.find(level, owner,
                proposed, (base, scale) -> bounds(scaled(piece, scale), base, ground));
            // The loop index, not the position in result, goes into Placed. Rejected pieces leave
            // gaps, but part still matches cluster(seed).
            if (resting != null) result.add(new Placed(i, resting.base(), resting.scale()));
        }
        return List.copyOf(result);
    }

    /**
     * Linear mix of action and tick in long arithmetic, which wraps on overflow. Consecutive ticks
     * give seeds 251 apart.
     */
    public static long seed(long action, int tick) {
        return action * 9173L + tick * 251L;
    }

    /**
     * Size, drift and lift scale together while offset, delay and lean stay fixed. A scale of
     * exactly 1 returns the same instance.
     */
    public static Piece scaled(Piece piece, float scale) {
        return scale == 1 ? piece : new Piece(piece.offset, piece.size.m_82490_(scale),
            piece.spread.m_82490_(scale), piece.lift * scale, piece.delay, piece.lean);
    }

    /**
     * There are always five pieces: slab, seat block, cap above the seat, and two flanks. A sixth
     * small piece is added when unit(seed, 31) exceeds 0.52. Only the flanks and that extra piece
     * lean, and the order fixes each piece's index.
     */
    public static List<Piece> cluster(long seed) {
        double traverse = unit(seed, 1), depth = unit(seed, 2);
        double height = unit(seed, 3), spin = unit(seed, 4);
        ArrayList<Piece> result = new ArrayList<>();
        // Flat base slab.
        result.add(new Piece(new Vec3((traverse - 0.5) * 0.08, 0, -0.31),
            new Vec3(1.0 + traverse * 0.10, 0.28 + depth * 0.15, 1.0 + height * 0.10), Vec3.f_82478_,
            0, 0, Vec3.f_82478_));
        double base = 0.72 + height * 0.24;
        Vec3 seat = new Vec3((depth - 0.5) * 0.20, 0, -0.32 + (traverse - 0.5) * 0.20);
        result.add(new Piece(seat, new Vec3(base, base, base),
            new Vec3((height - 0.5) * 0.08, 0, -0.025),
            0.00, (float) (depth * 0.22), Vec3.f_82478_));
        double cap = 0.64 + spin * 0.24;
        result.add(new Piece(seat.m_82520_((spin - 0.5) * 0.19, 0,
            (height - 0.5) * 0.17), new Vec3(cap, cap, cap),
            new Vec3((traverse - 0.5) * 0.13, 0, (spin - 0.5) * 0.11), 0.48 + depth * 0.38,
            (float) (0.20 + height * 0.55), Vec3.f_82478_));
        result.add(flank(seed, -1));
        result.add(flank(seed, 1));
        if (unit(seed, 31) > 0.52) {
            double side = unit(seed, 32) > 0.5 ? 1 : -1;
            double size = 0.28 + unit(seed, 33) * 0.18;
            result.add(new Piece(new Vec3(side * 0.32, 0,
                -0.56 + unit(seed, 34) * 0.42), new Vec3(size, size, size),
                new Vec3(side * 0.15, 0, (unit(seed, 35) - 0.5) * 0.12), 0.36 + unit(seed, 36) * 0.34,
                (float) (unit(seed, 37) * 0.90),
                new Vec3(side * Math.toRadians(16 + unit(seed, 38) * 17),
                    0, Math.toRadians((unit(seed, 39) - 0.5) * 22))));
        }
        return List.copyOf(result);
    }

    /**
     * The left flank reads salts 11 to 15 and the right flank 21 to 25, so the two vary
     * independently. side mirrors their x offset, drift and lean.
     */
    private static Piece flank(long seed, int side) {
        int index = side < 0 ? 11 : 21;
        double a = unit(seed, index), b = unit(seed, index + 1), c = unit(seed, index + 2);
        double size = 0.54 + b * 0.28;
        return new Piece(new Vec3(side * (0.24 + a * 0.13), 0, -0.38 + (b - 0.5) * 0.54),
            new Vec3(size, size, size), new Vec3(side * (0.06 + c * 0.08), 0, (a - 0.5) * 0.14),
            0.06 + a * 0.22, (float) (c * 0.80),
            new Vec3(side * Math.toRadians(20 + unit(seed, index + 3) * 22),
                0, Math.toRadians((unit(seed, index + 4) - 0.5) * 26)));
    }

    private static double unit(long seed, int salt) {
        return unit(seed + salt * 719L);
    }

    /**
     * Two xor-shifts around a multiply mix the bits. The low 16 bits then give one of 65536 evenly
     * spaced values from 0 to 1 inclusive.
     */
    public static double unit(long value) {
        value ^= value >>> 33; value *= -49064778989728563L;
        value ^= value >>> 33; return (value & 0xffffL) / 65535.0;
    }

    /**
     * Smoothstep up over ticks 0 to 2.8, then down over the remaining 13.2 ticks. For example, age
     * 1.4 gives 0.5 and age 9.4 gives 1 - smooth(0.5) = 0.5, while ages at or past either end give
     * 0.
     */
    public static float rise(float age) {
        if (age <= 0 || age >= LIFE) return 0;
        if (age < 2.8f) return smooth(age / 2.8f);
        return 1.0f - smooth((age - 2.8f) / 13.2f);
    }

    private static float smooth(float x) {
        x = MathCompat.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Stretches the delayed clock so every piece still ends at LIFE. With delay 0.8, age 8.4 maps
     * to 7.6 × 16 / 15.2 = 8. Ages before the delay map to 0, where rise is 0.
     */
    public static float age(float age, float delay) {
        return Math.max(0, (age - delay) * LIFE / (LIFE - delay));
    }

    /**
     * Tilts by |lean| × rise about the horizontal (z, 0, -x) of the heading-turned unit lean, so
     * the tilt grows with the rise. A near-zero lean gives the identity.
     */
    public static Quaternionf rotation(Piece piece, float rise, float heading) {
        double angle = piece.lean.m_82553_();
        if (angle < 1.0e-6) return new Quaternionf();
        Vec3 axis = rotate(new Quaternionf().rotationY(heading),
            piece.lean.m_82490_(1.0 / angle));
        return new Quaternionf().rotationAxis((float) (angle * rise),
            (float) axis.f_82481_, 0, (float) -axis.f_82479_);
    }

    /**
     * Centre relative to the base, with the half-height offset tilted so the piece pivots at its
     * bottom centre. At rise 0 the centre is 0.52 × height below base, which hides the piece. At
     * rise 1 its bottom is 0.02 × height below base, plus lift.
     */
    public static Vec3 center(Piece piece, float rise, float heading) {
        Vec3 rolled = rotate(new Quaternionf().rotationY(heading), piece.spread)
            .m_82490_(rise);
        Vec3 upright = rotate(rotation(piece, rise, heading), new Vec3(0,
            piece.size.f_82480_ / 2.0, 0));
        return rolled.m_82520_(0, piece.size.f_82480_ * (rise - 1.02) + piece.lift * rise, 0)
            .m_82549_(upright);
    }

    /**
     * place hands this to HammerRubbleSurface.find for each candidate base and scale, so it must
     * cover the whole rise. A leaning piece is sampled at 17 rise values from 0 to 1, and the
     * eight rotated corners of each sample are united.
     */
    public static AABB bounds(Piece piece, Vec3 base, float heading) {
        if (piece.lean.m_82556_() > 1.0e-12) {
            int samples = 16;
            double halfWidth = new Vec3(piece.size.f_82479_ / 2.0,
                piece.size.f_82480_, piece.size.f_82481_ / 2.0).m_82553_();
            // Extra margin covering the motion between two sampled poses.
            double topExtra = (piece.spread.m_82553_() + piece.size.f_82480_ + piece.lift
                + halfWidth * piece.lean.m_82553_()) / (2 * samples) + 0.016;
            AABB swept = null;
            for (int sample = 0; sample <= samples; sample++) {
                float rise = sample / (float) samples;
                Vec3 centre = base.m_82549_(center(piece, rise, heading));
                Quaternionf rotation = rotation(piece, rise, heading);
                for (int x : new int[] {-1, 1}) for (int y : new int[] {-1, 1})
                    for (int z : new int[] {-1, 1}) {
                        Vec3 corner = centre.m_82549_(rotate(rotation, new Vec3(
                            x * piece.size.f_82479_ / 2.0,
                            y * piece.size.f_82480_ / 2.0,
                            z * piece.size.f_82481_ / 2.0)));
                        AABB point = new AABB(corner, corner);
                        swept = swept == null ? point : swept.m_82367_(point);
                    }
            }
            // The inflate grows every face. The bottom is then reset to base + 0.035, so the box
            // never reaches below the base.
            swept = swept.m_82400_(topExtra);
            return new AABB(swept.f_82288_, base.f_82480_ + 0.035, swept.f_82290_,
                swept.f_82291_, swept.f_82292_, swept.f_82293_);
        }
        Vec3 shift = rotate(new Quaternionf().rotationY(heading), piece.spread);
        // Without lean, drift only widens the box toward the side it moves, with a 0.015 margin.
        // The top is the full-rise top from center, 0.98 × height + lift, plus 0.02.
        return new AABB(base.f_82479_ + Math.min(0, shift.f_82479_)
            - piece.size.f_82479_ / 2 - 0.015, base.f_82480_ + 0.035,
            base.f_82481_ + Math.min(0, shift.f_82481_) - piece.size.f_82481_ / 2 - 0.015,
            base.f_82479_ + Math.max(0, shift.f_82479_) + piece.size.f_82479_ / 2 + 0.015,
            base.f_82480_ + piece.size.f_82480_ * 0.98 + piece.lift + 0.020,
            base.f_82481_ + Math.max(0, shift.f_82481_) + piece.size.f_82481_ / 2 + 0.015);
    }

    /**
     * Oriented box at the given age. Half extents are half the size, and the three axes are the
     * unit axes turned by the current tilt.
     */
    public static HammerStrikeGeometry.Box box(Piece piece, Vec3 base, float heading, float age) {
        float rise = rise(age(age, piece.delay));
        Quaternionf rotation = rotation(piece, rise, heading);
        return new HammerStrikeGeometry.Box(base.m_82549_(center(piece, rise, heading)),
            piece.size.m_82490_(0.5), rotate(rotation, new Vec3(1, 0, 0)),
            rotate(rotation, new Vec3(0, 1, 0)), rotate(rotation, new Vec3(0, 0, 1)));
    }

    /**
     * Converts through float Vector3f, so results carry float precision.
     */
    private static Vec3 rotate(Quaternionf rotation, Vec3 vector) {
        Vector3f v = rotation.transform(new Vector3f((float) vector.f_82479_,
            (float) vector.f_82480_, (float) vector.f_82481_));
        return new Vec3(v.x, v.y, v.z);
    }

    private HammerRubbleLayout() {}
}
