/*
 * Grants prime advancements by name through their "performed" criterion. Every grant first needs
 * AuraProgress.ready for the player.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;

import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;

public final class PrimeAdvancements {
    private PrimeAdvancements() {
    }

    static void charged(ServerPlayer player) {
        award(player, "charged");
    }

    static void activated(ServerPlayer player) {
        award(player, "activation");
    }

    /**
     * Only a streak of 3 or more awards "triple"; lower streaks do nothing.
     */
    static void streak(ServerPlayer player, int streak) {
        if (streak >= 3) {
            award(player, "triple");
        }
    }

    private static void award(ServerPlayer player, String name) {
        // Grants are skipped entirely until the player is ready, even if the triggering action
        // took place.
        if (!AuraProgress.ready(player)) {
            return;
        }

        Advancement advancement = player.f_8924_.m_129889_().m_136041_(MivaRen.id("aegis/prime/" + name));
        // Awards only when the id resolves to an advancement and its progress flag is not already
        // set.
        if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, "performed");
        }
    }
}
