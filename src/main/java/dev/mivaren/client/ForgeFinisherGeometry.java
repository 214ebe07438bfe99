/*
 * Builds seed-repeatable geometry for two finisher effects and passes every face to a
 * caller-supplied Sink as a four-corner quad tagged with a Part, a packed RGB colour and a glow
 * flag. impact and wave are the entry points. Each first checks alive, then draws per-element
 * variation from random(seed, index), with each element kind using its own index range, so the
 * same seed and age always rebuild the same frame. Moving pieces follow flight, which combines a
 * dragged horizontal drift with a parabolic height, and streak and scale turn those paths and
 * flakes into quads. No static state is kept, so any age can be drawn on its own.
 */
package dev.mivaren.client;

public final class ForgeFinisherGeometry {
    private static final float TAU = (float) (Math.PI * 2);
    /**
     * Age by which the impact flash has fully faded, since smooth(age / FLASH_TICKS) reaches 1
     * here.
     */
    public static final float FLASH_TICKS = 3.5F;
    /**
     * Arcs are spread evenly round the ring, and each arc is cut into ARC_STEPS segments per face.
     */
    public static final int ARC_COUNT = 6;
    public static final int ARC_STEPS = 6;
    public static final int SCALE_COUNT = 9;
    public static final int SPARK_COUNT = 14;

    /**
     * Labels each quad with the element that produced it; no geometry here branches on it.
     */
    public enum Part {
        FLASH, IMPACT_SPARK, RIM, WAKE, SCALE, SCALE_EDGE, SPARK
    }

    /**
     * Immutable 3D vector whose operations all return a new Point.
     */
    public record Point(float x, float y, float z) {
        Point add(Point other) {
            return new Point(x + other.x, y + other.y, z + other.z);
        }

        Point sub(Point other) {
            return new Point(x - other.x, y - other.y, z - other.z);
        }

        Point mul(float value) {
            return new Point(x * value, y * value, z * value);
        }

        Point cross(Point other) {
            return new Point(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x);
        }

        /**
         * Divides by at least 0.00001, so a zero vector comes back as (0,0,0) instead of NaN.
         */
        Point unit() {
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            return mul(1.0F / Math.max(0.00001F, length));
        }
    }

    @FunctionalInterface
    public interface Sink {
        /**
         * Corners are given in order round the quad; the renderer takes the normal from
         * (b−a)×(c−a), so this order decides which way the face points.
         */
        void quad(Part part, int color, boolean glow, Point a, Point b, Point c, Point d);
    }

    private ForgeFinisherGeometry() {
    }

    /**
     * Ease-out cubic growth from 0.24 to maximum. With duration 20 and age 10, t = 0.5 and burst =
     * 1 − 0.125 = 0.875, so maximum 4 gives 0.24 + 3.76·0.875 ≈ 3.53. A maximum below 0.24 is
     * raised to 0.24, and a duration below 1 counts as 1.
     */
    public static float radius(float age, float duration, float maximum) {
        float t = clamp(age / Math.max(1.0F, duration));
        float burst = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
        return 0.24F + (Math.max(0.24F, maximum) - 0.24F) * burst;
    }

    public static void impact(float age, float duration, int seed, Sink sink) {
        if (!alive(age, duration)) return;
        float offset = random(seed, 3) * TAU;
        // Ramps up linearly to 1 by age 0.35, then eases back to 0 by age 3.5. For example, age 1
        // gives 1·(1 − smooth(0.286)) ≈ 0.80.
        float flash = clamp(age / 0.35F) * (1.0F - smooth(age / FLASH_TICKS));
        if (flash > 0.002F) {
            for (int index = 0; index < 7; index++) {
                float angle = offset + TAU * index / 7.0F;
                float lift = (random(seed, 30 + index) - 0.5F) * 1.2F;
                // Each ray is tilted up or down by lift before normalising, so every ray has unit
                // direction whatever its tilt.
                Point direction = polar(1.0F, angle, lift).unit();
                // Ray length is 0.24 to 0.53, and it is stretched a further 10% per unit of age.
                float length = 0.24F + random(seed, 50 + index) * 0.29F;
                length *= 1.0F + age * 0.1F;
                Point tail = direction.mul(0.025F);
                Point split = direction.mul(length).mul(0.55F);
                Point tip = direction.mul(length);
                // Each ray is two tapered streaks: a wide base out to 55% of its length, then a
                // thinning tip. All widths scale with flash, so the ray narrows as it fades.
                streak(sink, Part.FLASH, tail, split, 0.04F * flash, 0.024F * flash, 0xFFF2BD);
                streak(sink, Part.FLASH, split, tip, 0.024F * flash, 0.001F * flash, 0xFFB243);
            }
        }

        for (int index = 0; index < 8; index++) {
            // Each spark has its own life of 5.5 to 8.5 and is skipped once age passes it.
            float life = 5.5F + random(seed, 70 + index) * 3.0F;
            if (age >= life) continue;

            float angle = offset + TAU * index / 8.0F + random(seed, 80 + index) * 0.2F;
            float speed = 0.1F + random(seed, 90 + index) * 0.07F;
            float rise = 0.09F + random(seed, 100 + index) * 0.08F;
            Point end = flight(age, angle, speed, rise, 0.009F, 0.0F);
            // The tail samples the same path 0.85 earlier, clamped at 0, which draws a motion
            // trail. At age 0 both ends sit at the origin, so streak draws nothing.
            Point start = flight(Math.max(0.0F, age - 0.85F), angle, speed, rise, 0.009F, 0.0F);
            float fade = 1.0F - smooth(age / life);
            streak(sink, Part.IMPACT_SPARK, start, end, 0.014F * fade, mix(0xFFDA86, 0xC84515, age / life));
        }
    }

    /**
     * Draws the expanding ring: raised arcs riding radius(), dashed wake strips behind them,
     * tumbling flakes and spark streaks. Here life is age as a fraction of duration, and it drives
     * the colour shifts and fades.
     */
    public static void wave(float age, float duration, float maximum, int seed, Sink sink) {
        if (!alive(age, duration)) return;
        float life = age / duration;
        float appear = smooth(age / 0.7F);
        // Stays at 1 until life 0.34, then eases to 0 at life 1.
        float fade = 1.0F - smooth((life - 0.34F) / 0.66F);
        float offset = random(seed, 7) * TAU;
        float radius = radius(age, duration, maximum);
        for (int arcIndex = 0; arcIndex < ARC_COUNT; arcIndex++) {
            float segmentLife = 0.58F;
            // Each arc starts to collapse at a seeded life between 0.30 and 0.42 and is gone 0.58
            // later, so every arc has vanished by life 1.0; appear also fades arcs in over the
            // first 0.7 of age.
            float arc = appear * (1.0F - smooth((life - (0.30F + random(seed, arcIndex + 10) * 0.12F)) / segmentLife));
            if (arc <= 0.002F) continue;

            float start = offset + arcIndex * TAU / ARC_COUNT;
            // Spans of 0.64 to 0.76 rad are shorter than the TAU/6 spacing, so gaps stay open
            // between arcs.
            float span = 0.64F + random(seed, arcIndex + 20) * 0.12F;
            float height = (0.085F + random(seed, arcIndex + 30) * 0.025F) * arc;
            int outerColor = mix(0xFFAD4B, 0x8D3018, life);
            int innerColor = mix(0xFFE5A4, 0xDB5C20, life);

            for (int step = 0; step < ARC_STEPS; step++) {
                float a0 = start + span * step / ARC_STEPS;
                float a1 = start + span * (step + 1) / ARC_STEPS;
                // A sine profile runs from 0.08 at the arc ends to 1 in the middle and tapers both
                // thickness and height; step 3 of 6 gives sin(π/2) = 1.
                float profile0 = 0.08F + 0.92F * (float) Math.sin(Math.PI * step / ARC_STEPS);
                float profile1 = 0.08F + 0.92F * (float) Math.sin(Math.PI * (step + 1) / ARC_STEPS);
                // The inner edge never goes below radius 0.04, even when height exceeds the ring
                // radius.
                float inner0 = Math.max(0.04F, radius - height * profile0);
                float inner1 = Math.max(0.04F, radius - height * profile1);
                float top0 = 0.012F + 0.065F * arc * profile0;
                float top1 = 0.012F + 0.065F * arc * profile1;

                // Sloped top face, running from the inner edge near the ground up to the crest at
                // the ring radius.
                sink.quad(Part.RIM, outerColor, true,
                    polar(inner0, a0, 0.008F), polar(radius, a0, top0),
                    polar(radius, a1, top1), polar(inner1, a1, 0.008F));
                // Vertical outer wall at the ring radius, from near-ground height up to the crest.
                sink.quad(Part.RIM, outerColor, true,
                    polar(radius, a0, 0.008F), polar(radius, a1, 0.008F),
                    polar(radius, a1, top1), polar(radius, a0, top0));

                // A brighter strip over the outer quarter of the thickness, raised 0.003 above
                // crest height so it draws over the slope.
                float coreInset = height * 0.25F;
                sink.quad(Part.RIM, innerColor, true,
                    polar(radius - coreInset * profile0, a0, top0 + 0.003F),
                    polar(radius, a0, top0 + 0.003F),
                    polar(radius, a1, top1 + 0.003F),
                    polar(radius - coreInset * profile1, a1, top1 + 0.003F));

                // Wake strips appear only on even steps, giving three dashes per arc, and only
                // once the ring is wider than 0.5; they lag 0.18 behind the rim plus up to 0.12
                // more as life advances.
                if (step % 2 == 0 && radius > 0.50F) {
                    float wakeRadius = radius - 0.18F - life * 0.12F;
                    float wakeThickness = 0.036F * fade * appear;
                    sink.quad(Part.WAKE, mix(0xCC682B, 0x512A21, life), false,
                        polar(wakeRadius - wakeThickness, a0, 0.011F),
                        polar(wakeRadius, a0, 0.011F),
                        polar(wakeRadius, a1, 0.011F),
                        polar(wakeRadius - wakeThickness, a1, 0.011F));
                }
            }
        }

        for (int index = 0; index < SCALE_COUNT; index++) {
            float angle = offset + TAU * index / SCALE_COUNT + random(seed, 120 + index) * 0.18F;
            float speed = 0.13F + random(seed, 140 + index) * 0.11F;
            float rise = 0.15F + random(seed, 160 + index) * 0.09F;
            float gravity = 0.014F;
            Point center = flight(age, angle, speed, rise, gravity, 0.085F);
            // Flakes start at height 0.085, so this drops them once they fall back below 0.07.
            if (center.y < 0.07F) continue;

            // This is the positive root of 0.085 + rise·t − gravity·t² = 0.07, the age at which
            // the flake comes back down to 0.07. With rise 0.15 it gives (0.15 + √0.02334)/0.028 ≈
            // 10.8.
            float landing = (rise + (float) Math.sqrt(rise * rise + 4.0F * gravity * 0.015F)) / (2.0F * gravity);
            float scaleLife = Math.min(duration, landing);
            // Flake fade begins at 55% of scaleLife and reaches 0 at its end.
            float scaleFade = 1.0F - smooth((age / scaleLife - 0.55F) / 0.45F);
            if (scaleFade <= 0.005F) continue;

            float spin = angle + age * (0.14F + random(seed, 180 + index) * 0.19F);
            float tilt = age * 0.19F + random(seed, 200 + index) * TAU;
            // u turns in the horizontal plane. v is a unit vector perpendicular to u, tilted out
            // of that plane by tilt, which gives each flake a tumbling frame.
            Point u = new Point((float) Math.cos(spin), 0.0F, (float) Math.sin(spin));
            Point v = new Point(
                -(float) Math.sin(spin) * (float) Math.cos(tilt),
                (float) Math.sin(tilt),
                (float) Math.cos(spin) * (float) Math.cos(tilt));
            float scaleSize = (0.043F + random(seed, 220 + index) * 0.025F) * scaleFade;
            // Over the flake's life the face colour darkens and the edge colour cools.
            scale(sink, center, u, v, scaleSize, mix(0x5B4034, 0x302B29, age / scaleLife),
                mix(0xFFB84E, 0x6E2719, age / scaleLife));
        }

        for (int index = 0; index < SPARK_COUNT; index++) {
            float angle = offset + TAU * index / SPARK_COUNT + random(seed, 240 + index) * 0.25F;
            float speed = 0.19F + random(seed, 260 + index) * 0.16F;
            float rise = 0.10F + random(seed, 280 + index) * 0.12F;
            // Spark life is 6 to 14, capped at duration.
            float lifetime = Math.min(duration, 6.0F + random(seed, 300 + index) * 8.0F);
            if (age >= lifetime) continue;

            Point end = flight(age, angle, speed, rise, 0.012F, 0.045F);
            // Sparks are dropped once they come down to height 0.022.
            if (end.y <= 0.022F) continue;
            Point start = flight(Math.max(0.0F, age - 0.85F), angle, speed, rise, 0.012F, 0.045F);
            float sparkFade = 1.0F - smooth(age / lifetime);
            streak(sink, Part.SPARK, start, end, 0.016F * sparkFade,
                mix(0xFFCF79, 0xB74316, age / lifetime));
        }
    }

    /**
     * Extrudes an uneven four-corner flake into a thin slab: a front face, a reversed back face
     * set 0.26·size along the negative normal, and four side quads. Only the a–b side uses the
     * edge colour and glows.
     */
    private static void scale(Sink sink, Point center, Point u, Point v,
                              float size, int facing, int edge) {
        Point normal = u.cross(v).unit();
        Point a = center.add(u.mul(-size)).add(v.mul(-size * 0.65F));
        Point b = center.add(u.mul(size * 0.75F)).add(v.mul(-size * 0.45F));
        Point c = center.add(u.mul(size * 0.45F)).add(v.mul(size * 1.25F));
        Point d = center.add(u.mul(-size * 0.70F)).add(v.mul(size * 0.65F));
        Point lift = normal.mul(-size * 0.26F);
        Point a1 = a.add(lift);
        Point b1 = b.add(lift);
        Point c1 = c.add(lift);
        Point d1 = d.add(lift);

        sink.quad(Part.SCALE, facing, false, a, b, c, d);
        // Corners are listed in reverse so the back face points the opposite way.
        sink.quad(Part.SCALE, facing, false, d1, c1, b1, a1);
        sink.quad(Part.SCALE_EDGE, edge, true, a, a1, b1, b);
        sink.quad(Part.SCALE, facing, false, b, b1, c1, c);
        sink.quad(Part.SCALE, facing, false, c, c1, d1, d);
        sink.quad(Part.SCALE, facing, false, d, d1, a1, a);
    }

    /**
     * The start width is 15% of the end width, so the streak tapers toward its start.
     */
    private static void streak(Sink sink, Part part, Point start, Point end, float width, int color) {
        streak(sink, part, start, end, width * 0.15F, width, color);
    }

    /**
     * Draws a segment as two crossed quads, tapering from startWidth to endWidth, so it has
     * visible width from more than one angle.
     */
    private static void streak(Sink sink, Part part, Point start, Point end,
                               float startWidth, float endWidth, int color) {
        Point direction = end.sub(start);
        // Skips the streak when both widths are negligible or the segment is shorter than 0.001
        // (squared length below 1e-6).
        if (Math.max(startWidth, endWidth) <= 0.0001F
            || direction.x * direction.x + direction.y * direction.y + direction.z * direction.z < 1.0e-6F) {
            return;
        }

        Point along = direction.unit();
        // Uses world X instead of Y when the segment is near vertical, because crossing with a
        // near-parallel vector would give almost zero.
        Point side = along.cross(Math.abs(along.y) > 0.9F ? new Point(1.0F, 0.0F, 0.0F) : new Point(0.0F, 1.0F, 0.0F)).unit();
        Point up = along.cross(side).unit();
        sink.quad(part, color, true,
            start.sub(side.mul(startWidth)), end.sub(side.mul(endWidth)),
            end.add(side.mul(endWidth)), start.add(side.mul(startWidth)));
        sink.quad(part, color, true,
            start.sub(up.mul(startWidth)), end.sub(up.mul(endWidth)),
            end.add(up.mul(endWidth)), start.add(up.mul(startWidth)));
    }

    /**
     * Horizontal distance approaches speed/0.045 exponentially; age 10 gives speed·(1 −
     * e^−0.45)/0.045 ≈ speed·8.05. Height is the parabola baseHeight + rise·age − gravity·age².
     */
    private static Point flight(float age, float angle, float speed, float rise,
                                float gravity, float baseHeight) {
        float drag = 0.045F;
        float horizontal = speed * (1.0F - (float) Math.exp(-age * drag)) / drag;
        return polar(horizontal, angle, baseHeight + rise * age - gravity * age * age);
    }

    /**
     * Places the point at distance horizontal around the Y axis, in the XZ plane.
     */
    private static Point polar(float horizontal, float angle, float y) {
        return new Point((float) Math.cos(angle) * horizontal, y,
            (float) Math.sin(angle) * horizontal);
    }

    /**
     * Rejects NaN or infinite inputs, negative age, age at or past duration, and non-positive
     * duration, so wave's age / duration never divides by zero.
     */
    private static boolean alive(float age, float duration) {
        return Float.isFinite(age) && Float.isFinite(duration)
            && age >= 0.0F && age < duration && duration > 0.0F;
    }

    // Deterministic integer hash of (seed, index), mapped to [0, 1).
    private static float random(int seed, int index) {
        int x = seed ^ (index * 0x9E3779B9);
        x = (x ^ (x >>> 16)) * 0x7FEB352D;
        x = (x ^ (x >>> 15)) * 0x846CA68B;
        x ^= x >>> 16;
        // The 24 kept bits fit a float's mantissa exactly, so the division can never round up to
        // 1.0.
        return (x & 0x00FFFFFF) / 16777216.0F;
    }

    /**
     * Blends each 8-bit channel linearly, with amount clamped to 0..1. For example, 0xFF and 0x00
     * at 0.5 give round(127.5) = 128. The top byte is dropped.
     */
    private static int mix(int colorA, int colorB, float amount) {
        amount = clamp(amount);
        int red = Math.round(((colorA >> 16) & 0xFF) * (1.0F - amount) + ((colorB >> 16) & 0xFF) * amount);
        int green = Math.round(((colorA >> 8) & 0xFF) * (1.0F - amount) + ((colorB >> 8) & 0xFF) * amount);
        int blue = Math.round((colorA & 0xFF) * (1.0F - amount) + (colorB & 0xFF) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Smoothstep 3v² − 2v³ on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero
     * slope at both ends.
     */
    private static float smooth(float value) {
        value = clamp(value);
        return value * value * (3.0F - 2.0F * value);
    }
}
