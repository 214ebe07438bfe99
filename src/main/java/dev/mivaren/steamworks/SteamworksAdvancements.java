/*
 * Grants the "performed" criterion of the advancement at "aegis/" plus the milestone, and does
 * nothing when the server has no such advancement.
 */
package dev.mivaren.steamworks;

import dev.mivaren.MivaRen;

import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;

final class SteamworksAdvancements {
   private SteamworksAdvancements() {
   }

   static void award(ServerPlayer player, String milestone) {
      Advancement advancement = player.f_8924_.m_129889_().m_136041_(MivaRen.id("aegis/" + milestone));
      if (advancement != null) {
         player.m_8960_().m_135988_(advancement, "performed");
      }

   }
}
