/*
 * A spinning, bouncing particle for ejected casings and belt links, with its look and motion
 * chosen by Style. The constructor randomizes lifetime, size, spin, starting angle and tint for
 * the style. Each tick advances the angle with a spin that slows with age. On the first two ground
 * contacts it gives a small hop, and the first contact of a casing triggers
 * JuggernautCasingSounds.land. In the last part of its life the particle fades and shrinks.
 */
package dev.mivaren.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public final class JuggernautEjectedParticle
        extends TextureSheetParticle {

    public enum Style {
        CASING,
        BELT_LINK
    }

    /**
     * Per-tick angle step, with a random sign and magnitude fixed at construction.
     */
    private final float spin;
    /**
     * Starting size kept so the tick can shrink relative to it instead of compounding.
     */
    private final float baseSize;
    private final boolean casing;
    /**
     * Number of hops taken so far; hops stop after two.
     */
    private int bounces;

    public JuggernautEjectedParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            Style style) {
        super(
                level,
                x,
                y,
                z,
                xSpeed,
                ySpeed,
                zSpeed);

        casing = style == Style.CASING;
        f_107219_ = true;
        f_107226_ = style == Style.CASING
                ? 0.72f
                : 0.88f;
        f_172258_ = style == Style.CASING
                ? 0.91f
                : 0.87f;
        // m_188503_(n) adds 0 to n−1, so casings live 34 to 46 ticks and links 25 to 35.
        f_107225_ = style == Style.CASING
                ? 34 + f_107223_.m_188503_(13)
                : 25 + f_107223_.m_188503_(11);
        f_107663_ = style == Style.CASING
                ? 0.070f + f_107223_.m_188501_() * 0.014f
                : 0.052f + f_107223_.m_188501_() * 0.012f;
        baseSize = f_107663_;
        // Magnitude is 0.42 to 0.74 for casings and 0.58 to 0.98 for links, with equal odds of
        // either direction.
        spin = (f_107223_.m_188499_() ? 1f : -1f)
                * (style == Style.CASING
                        ? 0.42f + f_107223_.m_188501_()
                                * 0.32f
                        : 0.58f + f_107223_.m_188501_()
                                * 0.40f);
        f_107231_ = f_107223_.m_188501_() * 6.2831855f;
        // Setting the previous angle equal to the current one keeps the first rendered frame from
        // interpolating from 0.
        f_107204_ = f_107231_;

        // Casings get a brass-like tint with random green. Links get a grey whose green and blue
        // are fixed fractions of one random value.
        if (style == Style.CASING) {
            m_107253_(
                    1f,
                    0.72f
                            + f_107223_.m_188501_()
                                    * 0.16f,
                    0.24f);
        } else {
            float steel = 0.58f
                    + f_107223_.m_188501_()
                            * 0.12f;
            m_107253_(
                    steel,
                    steel * 0.94f,
                    steel * 0.78f);
        }
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Stops further changes once the particle has been marked removed during the base tick.
        if (f_107220_)
            return;

        f_107204_ = f_107231_;
        // Spin decays linearly to 58 percent by the end of life. For example, at half life the
        // step is spin × 0.79.
        f_107231_ += spin
                * (1f - f_107224_ / (float) f_107225_ * 0.42f);

        // Hop up off the ground for the first two landings.
        if (f_107218_ && bounces < 2) {
            // Only a casing's first contact plays a sound; links and later hops are silent.
            if (casing && bounces == 0) {
                JuggernautCasingSounds.land(
                        f_107208_,
                        f_107212_,
                        f_107213_,
                        f_107214_);
            }
            // Each hop sets upward speed to 0.035 to 0.06 and keeps 56 percent of horizontal
            // speed.
            f_107216_ = 0.035
                    + f_107223_.m_188500_() * 0.025;
            f_107215_ *= 0.56;
            f_107217_ *= 0.56;
            bounces++;
        }

        // Alpha holds at 1 until the last 1/2.4 (about 42 percent) of life, then falls linearly to
        // 0. Size goes from full to 82 percent over the whole life.
        float remaining = 1f - f_107224_ / (float) f_107225_;
        f_107230_ = Mth.m_14036_(
                remaining * 2.4f,
                0f,
                1f);
        f_107663_ = baseSize
                * (0.82f + remaining * 0.18f);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
