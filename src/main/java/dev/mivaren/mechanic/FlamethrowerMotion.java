/*
 * Tracks arm draw, fuel, use window, cooldown and shield as plain counters with no game types.
 * Constants are in ticks or blocks. State is driven by activate, end and one tick per game tick,
 * and smooth and radius are easing and sizing helpers.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

/** Pure arm/fuel/shield state machine; Minecraft details live in {@link FlamethrowerCombat}. */
public final class FlamethrowerMotion {
    public static final int DRAW_TICKS = 10;
    public static final int SHIELD_TICKS = 5;
    public static final int SHIELD_HOLD = 5;
    public static final int FUEL_TICKS = 160;
    public static final int WINDOW_TICKS = 600;
    public static final int COOLDOWN_TICKS = 600;
    public static final int INPUT_TIMEOUT = 12;
    public static final int PACKET_LIFE = 8;
    public static final int HIT_INTERVAL = 10;
    public static final double FLAME_SPEED = 0.8;
    public static final double RANGE = 6.4;
    public static final float HIT_DAMAGE = 15F;
    public static final float SECONDARY_DAMAGE = 4.5F;
    public static final float FRONT_REDUCTION = 0.5F;
    public static final double FIRING_SLOWDOWN = 0.5;

    public static final class State {
        public int draw, shield, hold, fuel = FUEL_TICKS, window, cooldown;
        public boolean active, input, firing;

        /**
         * Still busy while draw winds back down after end.
         */
        public boolean busy() { return active || draw > 0; }

        public boolean activate() {
            if (busy() || cooldown > 0) return false;
            active = true;
            input = false;
            fuel = FUEL_TICKS;
            window = WINDOW_TICKS;
            return true;
        }

        public void end() {
            // Cooldown starts only if the weapon was active, so a second end does not restart it.
            if (active) cooldown = COOLDOWN_TICKS;
            active = input = firing = false;
            hold = 0;
        }

        public void tick() {
            if (cooldown > 0) cooldown--;
            // Example: the weapon ends at most 600 ticks after activation, or sooner once 160
            // firing ticks drain the fuel.
            if (active && (--window <= 0 || fuel <= 0)) end();
            draw = MathCompat.clamp(draw + (active ? 1 : -1), 0, DRAW_TICKS);
            // Firing needs a full draw, so input is ignored for the first DRAW_TICKS ticks after
            // activation.
            firing = active && draw == DRAW_TICKS && input && fuel > 0;
            if (firing) {
                fuel--;
                hold = SHIELD_HOLD;
            } else if (hold > 0) {
                hold--;
            }
            // The shield rises while firing and for SHIELD_HOLD ticks after, one step per tick up
            // to SHIELD_TICKS, then falls back to zero.
            shield = MathCompat.clamp(shield + ((firing || active && hold > 0) ? 1 : -1), 0, SHIELD_TICKS);
        }
    }

    public static float smooth(float progress) {
        progress = MathCompat.clamp(progress, 0F, 1F);
        // Example: 0.5 maps to 0.5, and 0.25 maps to 0.0625 * 2.5 = 0.15625.
        return progress * progress * (3F - 2F * progress);
    }

    public static double radius(int age) {
        // Age is clamped, so the radius stops growing at 0.64.
        return 0.12 + MathCompat.clamp(age, 0, PACKET_LIFE) * 0.065;
    }

    private FlamethrowerMotion() {}
}
