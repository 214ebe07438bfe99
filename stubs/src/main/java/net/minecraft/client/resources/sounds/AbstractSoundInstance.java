// Stand-in for the host class net.minecraft.client.resources.sounds.AbstractSoundInstance.
package net.minecraft.client.resources.sounds;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation f_119572_;
    protected final SoundSource f_119571_;
    protected final RandomSource f_119581_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.m_11660_(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.f_119572_ = location;
        this.f_119571_ = source;
        this.f_119581_ = random;
    }

    public float getVolume() {
        return this.f_119573_;
    }

    public boolean isLooping() {
        return this.f_119578_;
    }

    @Override
    public String toString() {
        // Minecraft prints only the sound's location here; this stub adds source, volume, pitch,
        // position and flags, and SoundManager's played list records this text.
        return String.format(Locale.ROOT, "%s [%s] vol %.2f pitch %.2f at %.2f %.2f %.2f%s%s", this.f_119572_,
                this.f_119571_, this.f_119573_, this.f_119574_, this.f_119575_, this.f_119576_, this.f_119577_,
                this.f_119582_ ? " relative" : "", this.f_119578_ ? " looping" : "");
    }
}
