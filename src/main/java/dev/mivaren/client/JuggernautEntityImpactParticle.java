/*
 * A short-lived red puff for hits on entities. It lives 7 to 11 ticks and spins slowly. Each tick
 * it recomputes alpha from the elapsed fraction of life: a fast fade-in, a hold, then a fade-out.
 * It grows while fading.
 */
package dev.mivaren.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public final class JuggernautEntityImpactParticle
        extends TextureSheetParticle {

    private final float baseSize;
    private final float baseAlpha;
    private final float spin;

    public JuggernautEntityImpactParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed) {
        super(
                level,
                x,
                y,
                z,
                xSpeed,
                ySpeed,
                zSpeed);
        f_107219_ = false;
        f_107226_ = 0.12f;
        f_172258_ = 0.82f;
        f_107225_ = 7 + f_107223_.m_188503_(5);
        f_107663_ = 0.038f
                + f_107223_.m_188501_() * 0.026f;
        baseSize = f_107663_;
        baseAlpha = 0.58f
                + f_107223_.m_188501_() * 0.18f;
        // Starts invisible so nothing shows before the first tick computes a fade-in alpha.
        f_107230_ = 0f;
        spin = (f_107223_.m_188499_() ? 1f : -1f)
                * (0.08f
                        + f_107223_.m_188501_() * 0.10f);
        f_107231_ = f_107223_.m_188501_() * 6.2831855f;
        f_107204_ = f_107231_;
        // One random value drives all three channels, so the red varies in brightness while
        // keeping its hue.
        float hot = f_107223_.m_188501_();
        m_107253_(
                0.50f + hot * 0.16f,
                0.055f + hot * 0.035f,
                0.035f + hot * 0.02f);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (f_107220_)
            return;

        f_107204_ = f_107231_;
        f_107231_ += spin;
        float elapsed = f_107224_ / (float) f_107225_;
        // emerge reaches 1 after 1/7 of life, and dissipate starts falling at about 55 percent.
        // With a life of 10, age 2 gives full baseAlpha, while age 8 gives dissipate 0.44.
        float emerge = Mth.m_14036_(
                elapsed * 7f,
                0f,
                1f);
        float dissipate = Mth.m_14036_(
                (1f - elapsed) * 2.2f,
                0f,
                1f);
        f_107230_ = baseAlpha * emerge * dissipate;
        // Size grows linearly from 82 to 130 percent of the base size.
        f_107663_ = baseSize
                * (0.82f + elapsed * 0.48f);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
