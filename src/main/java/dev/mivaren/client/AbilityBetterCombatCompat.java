/*
 * Suppresses Better Combat attack motion for players whose hands an ability has taken over, and
 * counts the local player's attack events for QA. AbilityHandsClient calls clearReplacedAnimations
 * before each render frame. monitorForQa registers the listeners that feed the counters read by
 * the qa accessors.
 */
package dev.mivaren.client;

import net.bettercombat.Platform;
import net.bettercombat.api.MinecraftClient_BetterCombat;
import net.bettercombat.api.client.BetterCombatClientEvents;
import net.bettercombat.client.animation.PlayerAttackAnimatable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/** Keeps standard Better Combat motion out of replaced Aegis hands. */
final class AbilityBetterCombatCompat {
    private static int qaStarts;
    private static int qaHits;

    private AbilityBetterCombatCompat() {
    }

    static void clearReplacedAnimations() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there are no players to check, so nothing is cleared.
        if (mc.f_91073_ == null) return;

        // Only the local player's upswing is tracked on the client instance, and it is cancelled
        // only while one is running.
        if (AbilityHandsClient.ownsHands(mc.f_91074_)
                && mc instanceof MinecraftClient_BetterCombat combat
                && combat.getUpswingTicks() > 0) {
            combat.cancelUpswing();
        }

        // Every loaded player, the local one included, has its attack animation stopped while its
        // hands are owned.
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (AbilityHandsClient.ownsHands(player)
                    && player instanceof PlayerAttackAnimatable animated) {
                animated.stopAttackAnimation(0F);
            }
        }
    }

    /**
     * Each call adds another pair of listeners, so calling it twice counts every event twice.
     */
    static void monitorForQa() {
        BetterCombatClientEvents.ATTACK_START.register((BetterCombatClientEvents.PlayerAttackStart) (player, hand) -> {
            if (player == Minecraft.m_91087_().f_91074_) qaStarts++;
        });
        BetterCombatClientEvents.ATTACK_HIT.register((BetterCombatClientEvents.PlayerAttackHit) (player, hand, targets, cursor) -> {
            if (player == Minecraft.m_91087_().f_91074_) qaHits++;
        });
    }

    static int qaStarts() { return qaStarts; }
    static int qaHits() { return qaHits; }
    static boolean qaDisabled() {
        return Platform.isCastingSpell(Minecraft.m_91087_().f_91074_);
    }

    static int qaUpswing() {
        return ((MinecraftClient_BetterCombat) Minecraft.m_91087_()).getUpswingTicks();
    }
}
