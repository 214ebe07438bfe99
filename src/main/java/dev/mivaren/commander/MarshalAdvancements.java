/*
 * Grants advancement stages by awarding the criterion performed on aegis/marshal/<stage>; fire
 * calls focusedHit for each target its pooled shots damaged.
 */
package dev.mivaren.commander;

import dev.mivaren.MivaRen;

import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

/** Awards the Marshal advancement stages to players wearing the full set. */
public final class MarshalAdvancements {
    public static void deployed(ServerPlayer player) {
        award(player, "deployment");
    }

    /**
     * Counts only victims that implement Enemy.
     */
    public static void focusedHit(ServerPlayer player, LivingEntity victim) {
        if (victim instanceof Enemy) award(player, "focused");
    }

    /**
     * Needs three or more distinct hostiles.
     */
    public static void dividedFire(ServerPlayer player, int distinctHostiles) {
        if (distinctHostiles >= 3) award(player, "spread");
    }

    /**
     * Does nothing without the full set, if the advancement is not registered, or if it is already
     * done, so repeated calls award nothing more.
     */
    private static void award(ServerPlayer player, String stage) {
        if (!CommanderCommand.hasFullSet(player)) return;
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(
                MivaRen.id("aegis/marshal/" + stage));
        if (advancement != null
                && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, "performed");
        }
    }

    private MarshalAdvancements() {}
}
