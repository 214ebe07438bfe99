/*
 * A looping fire sound that follows a player. Each tick it stops if the wearer is dead or removed
 * or lacks the full set. Otherwise it ramps a fade value up while ClientJuggernautState reports
 * firing and down when it does not, stopping once the fade reaches zero. Volume follows a
 * smoothstep of the fade, and pitch wobbles slightly around 0.997.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.registry.ModSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public final class JuggernautFireLoopSound
        extends AbstractTickableSoundInstance {

    private final Player wearer;
    /**
     * Starts at the same 0.16 as the initial volume, so the first firing tick ramps from an
     * audible level.
     */
    private float fade = 0.16f;

    public JuggernautFireLoopSound(Player wearer) {
        super(
                ModSounds.JUGGERNAUT_FIRE.get(),
                SoundSource.PLAYERS,
                RandomSource.m_216327_());
        this.wearer = wearer;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0.16f;
        this.f_119574_ = 1f;
        updatePosition();
    }

    @Override
    public void m_7788_() {
        if (!wearer.m_6084_()
                || wearer.m_213877_()
                || !JuggernautCombat.hasFullSet(
                        wearer)) {
            m_119609_();
            return;
        }
        if (ClientJuggernautState.firing(
                wearer.m_19879_())) {
            // From 0.16 the fade reaches 1 in four firing ticks. From 1 it hits zero and stops on
            // the sixth idle tick.
            fade = Math.min(1f, fade + 0.24f);
        } else {
            fade = Math.max(0f, fade - 0.19f);
            if (fade <= 0.001f) {
                m_119609_();
                return;
            }
        }
        updatePosition();
        // Peaks at 0.96; the smoothstep flattens both ends of the ramp.
        f_119573_ = 0.96f * smooth(fade);
        // The pitch oscillation stays within 0.997 ± 0.004, and adding the entity id
        // desynchronizes wearers.
        f_119574_ = 0.997f
                + 0.004f * Mth.m_14031_(
                        (wearer.f_19797_
                                + wearer.m_19879_())
                                * 0.17f);
    }

    private void updatePosition() {
        f_119575_ = wearer.m_20185_();
        // Places the sound 0.54 of m_20206_ above the wearer's base position.
        f_119576_ = wearer.m_20186_()
                + wearer.m_20206_() * 0.54;
        f_119577_ = wearer.m_20189_();
    }

    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0f, 1f);
        // Applies smoothstep 3t² − 2t³ to the clamped value. For example, 0.25 gives about 0.156
        // and 0.5 gives 0.5.
        return value * value
                * (3f - 2f * value);
    }
}
