/*
 * Grants this mod's advancements under the "aegis/" path when the player wears the matching full
 * armour set. judgeHit awards the beam at any stage and the sentence from stage 3 upward. award
 * looks up the advancement and grants its "performed" criterion only while progress is not already
 * complete, and skips advancements it cannot find.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mexer.ivorytyrant.IvoryAbilities;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

/** Advancement hooks for the judge and flamethrower abilities. */
public final class JudgeFlamethrowerAdvancements {
    private JudgeFlamethrowerAdvancements() {}

    public static void judgeHit(ServerPlayer player, int stage) {
        if (!IvoryAbilities.hasFullSet(player)) return;
        award(player, "judge/beam");
        if (stage >= 3) award(player, "judge/sentence");
    }

    public static void flameHit(ServerPlayer player) {
        if (FlamethrowerCombat.hasFullSet(player)) award(player, "flamethrower/jet");
    }

    public static void shieldedFire(ServerPlayer player) {
        if (FlamethrowerCombat.hasFullSet(player)) award(player, "flamethrower/cover");
    }

    private static void award(ServerPlayer player, String path) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(MivaRen.id("aegis/" + path));
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (!progress.m_8193_()) player.m_8960_().m_135988_(advancement, "performed");
    }
}
