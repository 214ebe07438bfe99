package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;

import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants the Roadwarden advancements "aegis/roadwarden/" + name (parry, rest).
 */
public final class RoadwardenAdvancements {
    private RoadwardenAdvancements() {
    }

    /**
     * The name is appended unchecked, so "parry" resolves to aegis/roadwarden/parry, and an
     * unknown name finds nothing and grants nothing.
     */
    static void award(ServerPlayer player, String name) {
        // Missing advancements are ignored; the criterion is granted only while not done, so it
        // fires once.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(MivaRen.id("aegis/roadwarden/" + name));
        if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, "performed");
        }
    }
}
