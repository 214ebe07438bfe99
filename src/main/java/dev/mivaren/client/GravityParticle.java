/*
 * A client particle in two styles that share a constructor and tick but use different constants.
 * MOTE is smaller, gently pulses in size and gains a small constant added to f_107216_ each tick.
 * RIFT is larger, grows steadily and multiplies f_107216_ by 0.72 each tick. Both styles spin by a
 * fixed signed step, and their alpha is baseAlpha scaled by a fade-in and a fade-out computed from
 * the ratio f_107224_ / f_107225_.
 */
package dev.mivaren.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public final class GravityParticle extends TextureSheetParticle
{
    public enum Style
    {
        MOTE,
        RIFT
    }

    private final Style style;
    private final float baseSize;
    private final float baseAlpha;
    private final float spin;

    public GravityParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, Style style)
    {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.style = style;
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.f_172258_ = style == Style.MOTE ? 0.91F : 0.84F;
        this.f_107225_ = style == Style.MOTE ? 20 + this.f_107223_.m_188503_(9) : 13 + this.f_107223_.m_188503_(7);
        this.f_107663_ = style == Style.MOTE ? 0.115F : 0.31F;
        this.baseSize = this.f_107663_;
        this.baseAlpha = style == Style.MOTE ? 0.82F : 0.72F;
        this.f_107230_ = this.baseAlpha;
        // The spin direction is picked per particle by a random boolean, and RIFT spins about
        // twice as fast as MOTE (0.12 against 0.055).
        this.spin = (this.f_107223_.m_188499_() ? 1.0F : -1.0F) * (style == Style.MOTE ? 0.055F : 0.12F);
        this.f_107204_ = this.f_107231_ = this.f_107223_.m_188501_() * (float)(Math.PI * 2.0);
        if (style == Style.MOTE) this.m_107253_(0.62F, 0.2F, 0.96F);
        else this.m_107253_(0.38F, 0.22F, 0.92F);
    }

    @Override
    public void m_5989_()
    {
        super.m_5989_();
        if (this.f_107220_) return;

        // f_107204_ takes the value of f_107231_ before spin is added, keeping the two one step
        // apart.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spin;
        // With f_107225_ 20 and f_107224_ 2, progress is 0.1, fadeIn is 0.5 and fadeOut clamps
        // 2.88 to 1, so a MOTE's alpha is 0.41. Fade-in completes at progress 0.2, and fade-out
        // starts once progress passes 0.6875.
        float progress = (float)this.f_107224_ / this.f_107225_;
        float fadeIn = Mth.m_14036_(progress * 5.0F, 0.0F, 1.0F);
        float fadeOut = Mth.m_14036_((1.0F - progress) * 3.2F, 0.0F, 1.0F);
        this.f_107230_ = this.baseAlpha * fadeIn * fadeOut;
        if (this.style == Style.MOTE) {
            this.f_107663_ = this.baseSize * (0.82F + 0.25F * Mth.m_14031_(this.f_107224_ * 0.54F));
            this.f_107216_ += 0.0009D;
        } else {
            // RIFT size grows linearly from 0.74 to 1.46 of baseSize, which is about 0.23 up to
            // 0.45 for 0.31.
            this.f_107663_ = this.baseSize * (0.74F + progress * 0.72F);
            this.f_107216_ *= 0.72D;
        }
    }

    @Override
    public ParticleRenderType m_7556_()
    {
        return ParticleRenderType.f_107431_;
    }
}
