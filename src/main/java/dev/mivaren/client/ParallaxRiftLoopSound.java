/*
 * A looping sound bound to one player that fades with ParallaxRiftSounds.eligible. Each tick, fade
 * moves 0.2 toward 1 or 0, and volume follows a smoothstep of fade scaled by MAX_VOLUME. The
 * position tracks the player at 0.45 of its height. The sound stops when fade reaches 0 or when
 * the player's level differs from the client's f_91073_.
 */
package dev.mivaren.client;

import dev.mivaren.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

final class ParallaxRiftLoopSound extends AbstractTickableSoundInstance {
	static final float MAX_VOLUME = .14F;

	private final Player wearer;
	private float fade;

	ParallaxRiftLoopSound(Player wearer) {
		super(ModSounds.PARALLAX_RIFT_LOOP.get(), SoundSource.PLAYERS,
				RandomSource.m_216327_());
		this.wearer = wearer;
		this.f_119578_ = true;
		this.f_119579_ = 0;
		// f_119573_ starts at .002 and is recomputed from fade on every tick that does not stop
		// the sound.
		this.f_119573_ = .002F;
		this.f_119574_ = 1F;
		updatePosition();
	}

	Player wearer() {
		return wearer;
	}

	void cancel() {
		m_119609_();
	}

	@Override
	public void m_7788_() {
		if (Minecraft.m_91087_().f_91073_ != wearer.m_9236_()) {
			m_119609_();
			return;
		}
		// Five eligible ticks take fade from 0 to 1, and five ineligible ticks take it back to 0,
		// which stops the sound. An ineligible first tick stops it at once.
		fade = Mth.m_14036_(fade
				+ (ParallaxRiftSounds.eligible(wearer) ? .2F : -.2F), 0F, 1F);
		if (fade <= 0F) {
			m_119609_();
			return;
		}
		// A smoothstep of fade: fade .2 gives .14 × .04 × 2.6 ≈ .0146, fade .5 gives .07, and fade
		// 1 gives the full .14.
		f_119573_ = MAX_VOLUME * fade * fade * (3F - 2F * fade);
		updatePosition();
	}

	private void updatePosition() {
		f_119575_ = wearer.m_20185_();
		// The vertical coordinate is raised by 0.45 of m_20206_, and the other two follow the
		// player directly.
		f_119576_ = wearer.m_20186_() + wearer.m_20206_() * .45D;
		f_119577_ = wearer.m_20189_();
	}
}
