/*
 * Listens to Better Combat's ATTACK_HIT client event and, when the local player's main-hand swing
 * hits nothing while the full Parallax set is active, sends a Parallax strike at a target found
 * within 9.0 but farther than 3.4.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.ParallaxCombat;
import dev.mivaren.mechanic.ParallaxVisualState;

import net.bettercombat.api.client.BetterCombatClientEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

final class ParallaxBetterCombatCompat {
	private ParallaxBetterCombatCompat() {
	}

	static void register() {
		BetterCombatClientEvents.ATTACK_HIT.register((player, hand, targets, cursorTarget) -> {
			// Ignores swings by other players, swings made while f_91080_ is non-null, and swings
			// that did hit something.
			if (player != Minecraft.m_91087_().f_91074_ || Minecraft.m_91087_().f_91080_ != null || !targets.isEmpty())
				return;
			if (hand.isOffHand() || !ParallaxVisualState.hasFullSet(player) || ClientParallaxState.activeTicks(player.m_19879_()) <= 0)
				return;
			// A swing that hit nothing strikes a target beyond 3.4 blocks instead.
			LivingEntity target = ParallaxCombat.findTarget(player, 9.0D);
			// 11.56 is 3.4 squared, matching the 3.4-block reach; nearer targets and no target
			// send nothing.
			if (target == null || player.m_20280_(target) <= 11.559999999999999D)
				return;
			ClientGameEvents.sendParallaxStrike(target.m_19879_());
		});
	}
}
