/*
 * Grants Demolisher advancements only to players wearing the full rocket armor set, mapping
 * deployment, a direct hostile hit and a hit on three or more hostiles to stages under
 * aegis/demolisher.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.item.RocketArmorItem;

import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;

public final class DemolisherAdvancements {
	public static void deployed(ServerPlayer player) { award(player, "deployment"); }

	public static void impact(ServerPlayer player, boolean directHostile, int hostileVictims) {
		if (directHostile) award(player, "direct_hit");
		if (hostileVictims >= 3) award(player, "crossfire");
	}

	/**
	 * Does nothing if the advancement id is not loaded or is already done; otherwise grants its
	 * performed criterion.
	 */
	private static void award(ServerPlayer player, String stage) {
		if (!RocketArmorItem.hasFullSet(player)) return;
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(MivaRen.id("aegis/demolisher/" + stage));
		if (advancement == null || player.m_8960_().m_135996_(advancement).m_8193_()) return;
		player.m_8960_().m_135988_(advancement, "performed");
	}

	private DemolisherAdvancements() {}
}
