/*
 * Turns tick-based aura state into smoothly interpolated values for rendering. accept takes
 * server-side counters, tick advances once per client tick, and the getters blend each value
 * between its previous and current tick by the partial-tick fraction.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

public final class AuraAnimationClock {
    private float fade, oldFade, elapsed, oldElapsed;
    /**
     * Attack age −1 means no attack is being animated.
     */
    private float attack = -1, oldAttack = -1, air, oldAir;
    private int serial, variant;
    private boolean enabled;

    public void accept(int remaining, int attackAge, int attackSerial, int variant) {
        if (remaining <= 0) { enabled = false; return; }
        if (!enabled) {
            // Joining mid-effect starts elapsed where the effect already is, so remaining 150
            // gives 50.
            elapsed = oldElapsed = 200 - remaining;
            serial = attackSerial; this.variant = variant;
            attack = oldAttack = attackAge;
        }
        enabled = true;
        // A new attack serial restarts the attack age and takes the new variant.
        if (attackSerial != serial) {
            serial = attackSerial; this.variant = variant;
            attack = oldAttack = attackAge;
        }
    }

    public void leave() { enabled = false; }

    public void tick(boolean airborne) {
        // The old values are saved first so the getters can interpolate across this step.
        oldFade = fade; oldElapsed = elapsed; oldAttack = attack; oldAir = air;
        // Fades in over 8 ticks (0.125 per tick) and out over 6.
        fade = MathCompat.clamp(fade + (enabled ? 0.125F : -1 / 6F), 0.0F, 1.0F);
        elapsed++;
        // The cap of 16 keeps the age bounded once the attack curves have ended.
        if (attack >= 0) attack = Math.min(16, attack + 1);
        // Moves a quarter of the way toward 1 or 0 each tick.
        air += ((airborne ? 1 : 0) - air) * 0.25F;
    }

    public float amount(float partial) { return AuraMotion.ease(AuraMotion.lerp(oldFade, fade, partial)); }
    public float elapsed(float partial) { return AuraMotion.lerp(oldElapsed, elapsed, partial); }
    public float attack(float partial) { return attack < 0 ? -1 : AuraMotion.lerp(oldAttack, attack, partial); }
    public float air(float partial) { return AuraMotion.lerp(oldAir, air, partial); }
    public int variant() { return variant; }
    /**
     * Both fade values must be zero so the last interpolated frame also reaches nothing.
     */
    public boolean finished() { return !enabled && fade <= 0 && oldFade <= 0; }
}
