/*
 * Bright spark particle with a random heat-based tint, size, lifetime and turn rate. Each tick it
 * fades in and out over its life fraction, shrinks, and damps f_107215_ and f_107217_. It reports
 * a fixed light value for every frame.
 */
package dev.mivaren.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public final class ForgeSparkParticle extends TextureSheetParticle {
    private final float baseSize;
    private final float baseAlpha;
    private final float spin;

    public ForgeSparkParticle(ClientLevel level, double x, double y, double z,
                              double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.f_107219_ = false;
        this.f_107226_ = 0.24F;
        this.f_172258_ = 0.88F;
        this.f_107225_ = 7 + this.f_107223_.m_188503_(5);
        this.f_107663_ = 0.022F + this.f_107223_.m_188501_() * 0.014F;
        this.baseSize = this.f_107663_;
        this.baseAlpha = 0.88F + this.f_107223_.m_188501_() * 0.12F;
        this.f_107230_ = this.baseAlpha;
        this.spin = (this.f_107223_.m_188499_() ? 1.0F : -1.0F)
            * (0.11F + this.f_107223_.m_188501_() * 0.14F);
        this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2F);
        this.f_107204_ = this.f_107231_;

        float heat = this.f_107223_.m_188501_();
        // The first value stays at 1 while the other two rise with heat.
        m_107253_(1.0F, 0.34F + heat * 0.42F, 0.055F + heat * 0.12F);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.f_107220_) return;

        // f_107204_ keeps the value from before this tick's spin is added.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spin;
        float life = (float) this.f_107224_ / this.f_107225_;
        // Fades in over the first sixth of life and out over the last 42%; at life 0.8, fadeOut is
        // 0.2·2.4 = 0.48.
        float fadeIn = Mth.m_14036_(life * 6.0F, 0.0F, 1.0F);
        float fadeOut = Mth.m_14036_((1.0F - life) * 2.4F, 0.0F, 1.0F);
        this.f_107230_ = this.baseAlpha * fadeIn * fadeOut;
        // Size shrinks linearly to 42% of baseSize by the end of life.
        this.f_107663_ = this.baseSize * (1.0F - life * 0.58F);
        // f_107215_ and f_107217_ lose 6% per tick; f_107216_ is left unchanged.
        this.f_107215_ *= 0.94D;
        this.f_107217_ *= 0.94D;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0x00F000F0;
    }
}
