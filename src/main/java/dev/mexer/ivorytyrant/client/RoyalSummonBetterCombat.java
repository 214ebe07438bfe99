/*
 * Registers a Better Combat attack-start listener on the first query, so any attack start
 * interrupts that player's summon, and reports whether the client is mid upswing.
 */
package dev.mexer.ivorytyrant.client;

import net.bettercombat.api.MinecraftClient_BetterCombat;
import net.bettercombat.api.client.BetterCombatClientEvents;
import net.minecraft.client.Minecraft;

/** Better Combat hook: interrupts a summon when an attack starts. */
final class RoyalSummonBetterCombat {
    private static boolean registered;

    static boolean attacking() {
        // Nothing is registered until attacking() is first called.
        if (!registered) {
            registered = true;
            BetterCombatClientEvents.ATTACK_START.register((player, hand) ->
                    ClientDominionState.interruptSummon(player.m_19879_()));
        }
        return Minecraft.m_91087_() instanceof MinecraftClient_BetterCombat combat
                && combat.getUpswingTicks() > 0;
    }
}
