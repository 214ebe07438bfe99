/*
 * Smoke puff whose tint, size, opacity, lifetime and turn rate are randomised once in the
 * constructor, then updated each tick from the fraction of its life that has passed. Opacity
 * starts at 0 and is rebuilt every tick from baseAlpha, and size is rebuilt from baseSize, so
 * neither drifts over time.
 */
package dev.mivaren.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public final class ForgeSmokeParticle extends TextureSheetParticle {
    private final float baseSize;
    private final float baseAlpha;
    private final float spin;

    public ForgeSmokeParticle(ClientLevel level, double x, double y, double z,
                              double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.f_107219_ = false;
        this.f_107226_ = -0.012F;
        this.f_172258_ = 0.94F;
        this.f_107225_ = 22 + this.f_107223_.m_188503_(10);
        this.f_107663_ = 0.065F + this.f_107223_.m_188501_() * 0.025F;
        this.baseSize = this.f_107663_;
        this.baseAlpha = 0.22F + this.f_107223_.m_188501_() * 0.08F;
        this.f_107230_ = 0.0F;
        // Turn rate gets a random sign and a magnitude of 0.010 plus up to 0.012.
        this.spin = (this.f_107223_.m_188499_() ? 1.0F : -1.0F)
            * (0.010F + this.f_107223_.m_188501_() * 0.012F);
        this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2F);
        // f_107204_ starts equal to f_107231_, so the first frame shows no jump.
        this.f_107204_ = this.f_107231_;
        float shade = 0.29F + this.f_107223_.m_188501_() * 0.08F;
        // The second and third values are 92% and 82% of shade.
        m_107253_(shade, shade * 0.92F, shade * 0.82F);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.f_107220_) return;

        // f_107204_ keeps the value from before this tick's spin is added, so the two fields hold
        // consecutive values.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spin;
        float life = (float) this.f_107224_ / this.f_107225_;
        // Opacity ramps in over the first 22% of life and out over the last 56%. At life 0.5,
        // fadeIn is 1 and fadeOut is 0.9, giving 0.9·baseAlpha.
        float fadeIn = Mth.m_14036_(life * 4.5F, 0.0F, 1.0F);
        float fadeOut = Mth.m_14036_((1.0F - life) * 1.8F, 0.0F, 1.0F);
        this.f_107230_ = this.baseAlpha * fadeIn * fadeOut;
        // Size grows from 72% of baseSize to 177% by the end of life.
        this.f_107663_ = this.baseSize * (0.72F + life * 1.05F);
        // Adds 0.0007 to f_107216_ on every tick that passes the check above.
        this.f_107216_ += 0.0007D;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
