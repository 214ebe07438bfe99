/*
 * Grants monolith advancements through their "performed" criterion, but only to players wearing
 * the full HammerArmorItem set. A hit counts only against an Enemy, and which advancement it gives
 * depends on the ridge and head flags.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.item.HammerArmorItem;

import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

public final class MonolithAdvancements {
    private MonolithAdvancements() {
    }

    static void caught(ServerPlayer player) {
        if (HammerArmorItem.hasFullSet(player)) {
            award(player, "deployment");
        }
    }

    static void hit(ServerPlayer player, LivingEntity target, boolean ridge, boolean head) {
        if (!HammerArmorItem.hasFullSet(player) || !(target instanceof Enemy)) {
            return;
        }
        // Only one flag may be set: head alone gives "strike", ridge alone gives "ridge", and both
        // or neither give nothing.
        if (!ridge && head) {
            award(player, "strike");
        } else if (ridge && !head) {
            award(player, "ridge");
        }
    }

    private static void award(ServerPlayer player, String name) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(MivaRen.id("aegis/monolith/" + name));
        // Awards only when the id resolves to an advancement and its progress flag is not already
        // set.
        if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, "performed");
        }
    }
}
