package dev.mivaren.mechanic;

import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.MathCompat;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** Air movement scaling while carrying the launcher. */
public final class RocketMovement {
	/** Air control scale matching the carry speed modifier; 1 while flying or not carrying. */
	public static double airScale(Player player) {
		// Creative-style flight and non-eligible players keep full air control.
		if (player.m_150110_().f_35935_ || !RocketCarry.eligible(player)) return 1D;
		AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
		AttributeModifier modifier = speed == null ? null : speed.m_22111_(AttributesCompat.uuid(RocketControl.SPEED));
		// Reuses the carry modifier's amount, e.g. -0.4 gives 0.6, clamped to 0..1.
		return modifier == null ? 1D : MathCompat.clamp(1D + modifier.m_22218_(), 0D, 1D);
	}

	private RocketMovement() {}
}
