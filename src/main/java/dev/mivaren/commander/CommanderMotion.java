/*
 * Pure functions of animation age in ticks that time the 48-tick command and the bolt cycle. Each
 * curve is built from smooth, a clamped smoothstep, so every factor stays within 0..1 and eases in
 * and out at both ends. Clearance checks in CommanderFigureData and effect cues share these
 * values, so the checked bounds and the cues follow the same timing.
 */
package dev.mivaren.commander;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

/** Timing curves for the command animation and its clearance checks. */
public final class CommanderMotion {
    public static final int DURATION = 48;
    private CommanderMotion() {}

    /**
     * The primary figure fires at tick 22. Other figures fire at 20 + 3*slot, so slot 2 fires at
     * 26.
     */
    public static int fireTick(boolean primary, int slot) { return primary ? 22 : 20 + slot * 3; }

    /**
     * Computes 3t² - 2t³ after clamping t, so smooth(.5) = .5 and inputs beyond either end hold at
     * 0 or 1.
     */
    public static float smooth(float t) { t = MathCompat.clamp(t, 0F, 1F); return t * t * (3F - 2F * t); }
    /**
     * Rises over ages 3 to 18, holds at 1 until 33, then falls to 0 by 48.
     */
    public static float aim(float age) { return smooth((age - 3F) / 15F) * (1F - smooth((age - 33F) / 15F)); }
    /**
     * Reaches .5 at age 9 and 1 at age 17.
     */
    public static float turn(float age) { return smooth((age - 1F) / 16F); }

    public record Step(float lift, float pitch, float yaw, float depth) {}

    /** Small planted weight shift chosen by the standing-turn sign and severity. */
    public static Step step(boolean left, float age, float degrees) {
        // Strength is 0 for turns up to 25 degrees and 1 from 90 degrees. A 57.5-degree turn gives
        // .5.
        float strength = smooth((Math.abs(degrees) - 25F) / 65F);
        // The first step happens when the left flag agrees with the turn's sign. Its 8-tick window
        // starts at age 1, while the other step's window starts at age 8.
        boolean first = left == degrees > 0F;
        float t = (age - (first ? 1F : 8F)) / 8F;
        // The pulse is sin² across the window, so it peaks mid-window and is 0 outside it.
        float pulse = t <= 0F || t >= 1F ? 0F : (float) Math.pow(Math.sin(Math.PI * t), 2) * strength;
        return new Step(pulse * .85F, pulse * (first ? -9F : 8F), -Math.signum(degrees) * 14F * pulse, pulse * (first ? -.30F : .30F));
    }

    public static String key(boolean compact, int fire) { return (compact ? "compact_" : "ready_") + fire; }
    /**
     * Bolt phases count from the fire tick. Reach rises over +5..+8 and falls over +18..+22. Open
     * runs +8..+11 up and +15..+18 down. Pull runs +10..+13 up and +13..+16 down.
     */
    public static float boltReach(float age, int fire) { float t = age - fire; return smooth((t - 5F) / 3F) * (1F - smooth((t - 18F) / 4F)); }
    public static float boltOpen(float age, int fire) { float t = age - fire; return smooth((t - 8F) / 3F) * (1F - smooth((t - 15F) / 3F)); }
    public static float boltPull(float age, int fire) { float t = age - fire; return smooth((t - 10F) / 3F) * (1F - smooth((t - 13F) / 3F)); }

    /** The main-hand grip position along the circular bolt arc. */
    public static Vec3 rightGrip(float age, int fire) {
        // .017453292 converts degrees to radians. The arc angle goes from -10 to -75 degrees as
        // boltOpen goes from 0 to 1.
        float angle = (-10F - 65F * boltOpen(age, fire)) * .017453292F;
        Vec3 knob = new Vec3(.84D - .95D * boltPull(age, fire), -.78D + .95D * Math.cos(angle), -.92D + .95D * Math.sin(angle));
        // The rest grip (-1.15, .12, 0) is combined with the knob point through m_165921_,
        // weighted by boltReach. With zero reach the rest grip is used.
        return new Vec3(-1.15D, .12D, 0D).m_165921_(knob, boltReach(age, fire));
    }
}
