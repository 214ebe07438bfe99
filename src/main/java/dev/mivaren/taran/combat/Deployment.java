/*
 * Computes animation weights for a charge cycle from a phase number, elapsed ticks, outcome code
 * and power. An openness value rises over phase 1, holds in phase 2, falls in phase 3 and is zero
 * otherwise. Each part then eases in over its own staggered window of that openness.
 */
package dev.mivaren.taran.combat;

public record Deployment(
        float brace,
        float slide,
        float fold,
        float spread,
        float compression,
        float vents,
        float indicator,
        float impact,
        float striker,
        float load
) {
    public static final Deployment IDLE = new Deployment(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Samples the cycle with no outcome and zero power.
     */
    public static Deployment sample(int phase, float ticks) {
        return sample(phase, ticks, ChargeOutcome.NONE, 0.0F);
    }

    public static Deployment sample(int phase, float ticks, int outcome, float power) {
        power = clamp(power);
        float recoveryTicks = outcome == ChargeOutcome.MISS ? 6.0F : 10.0F;
        float squashTicks = outcome == ChargeOutcome.ENTITY_HIT ? 2.0F : outcome == ChargeOutcome.BLOCKED ? 1.0F : 0.0F;
        float open = switch (phase) {
            case 1 -> clamp(ticks / 10.0F);
            case 2 -> 1.0F;
            // Closing waits out the squash ticks before falling over the remaining recovery time;
            // for ENTITY_HIT at tick 6, (6 - 2) / (10 - 2) gives open 0.5.
            case 3 -> 1.0F - clamp((ticks - squashTicks) / Math.max(1.0F, recoveryTicks - squashTicks));
            default -> 0.0F;
        };

        // Only one of these pulses can be nonzero, so impact peaks at 1 on a hit and 0.24 on a
        // block.
        float hitPulse = phase == 3 && outcome == ChargeOutcome.ENTITY_HIT ? pulse(ticks, 3.5F) : 0.0F;
        float blockKick = phase == 3 && outcome == ChargeOutcome.BLOCKED ? pulse(ticks, 2.75F) : 0.0F;
        float impact = hitPulse + blockKick * 0.24F;
        float striker = hitPulse * (0.45F + power * 0.55F) + blockKick * 0.18F;
        float brace = smooth(open);
        // A window such as this one starts at 0.05 openness and is full at 0.65, so the parts
        // unfold one after another.
        float slide = smooth((open - 0.05F) / 0.60F);
        float fold = smooth((open - 0.38F) / 0.56F);
        float spread = smooth((open - 0.12F) / 0.65F);
        float compression = slide * 0.80F + impact * 0.30F;
        float vents = smooth((open - 0.60F) / 0.40F);
        // The indicator always shows at least the power and glows faintly as the brace opens.
        float indicator = Math.max(brace * 0.35F, power);
        // Load applies only while the charge is held or closing, scaled by how far it is still
        // open.
        float load = phase == 2 || phase == 3 ? power * smooth(open) : 0.0F;
        return new Deployment(brace, slide, fold, spread, compression, vents, indicator,
                impact, striker, load);
    }

    private static float pulse(float ticks, float length) {
        // Gives a half sine that rises from 0 to 1 and back over length ticks, then stays near 0.
        return (float) Math.sin(clamp(ticks / length) * Math.PI);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Smoothstep, 3v² − 2v³, whose slope is zero at both ends so motion eases in and out.
     */
    private static float smooth(float value) {
        value = clamp(value);
        return value * value * (3.0F - 2.0F * value);
    }
}
