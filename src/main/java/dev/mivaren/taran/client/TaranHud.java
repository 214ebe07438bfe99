/*
 * Draws the compact Taran status bar for the local player, shown only while a full set is worn.
 * The label and fill come from synced client state: windup shows brace progress and dash shows
 * charge power. Otherwise the bar refills as the cooldown counts down, and the dash phase uses a
 * different colour.
 */
package dev.mivaren.taran.client;

import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.client.CompactArmorHud;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.network.TaranNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class TaranHud {
	public static void render(GuiGraphics g, DeltaTracker delta) {
		var mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_() || !TaranItems.fullSet(mc.f_91074_)) return;
		var id = mc.f_91074_.m_19879_();
		TaranNetwork.State state = ClientState.get(id);
		var cd = ClientState.cooldown(id);
		// phases: 0 idle, 1 windup, 2 dash, 3 recovery
		var phase = state == null ? 0 : state.phase();
		var label = switch (phase) {
			case 1 -> Component.m_237115_("hud.taranarmor.windup");
			case 2 -> Component.m_237115_("hud.taranarmor.dash");
			case 3 -> Component.m_237115_("hud.taranarmor.recovery");
			// Rounds remaining ticks up to whole seconds: 21 ticks show 2, 20 show 1 and 1 shows
			// 1.
			default -> cd > 0 ? Component.m_237110_("hud.taranarmor.cooldown", (cd + 19) / 20)
					: Component.m_237110_("hud.taranarmor.ready", dev.mivaren.client.ClientModEvents.abilityKeyLabel());
		};
		var fill = phase == 1 ? ClientState.brace(id, delta.getGameTimeDeltaPartialTick(false))
				: phase == 2 ? state == null ? 0 : state.power()
				: cd > 0 ? 1 - cd / (float) Math.max(1, state == null ? 160 : state.maxCooldown()) : 1;
		CompactArmorHud.draw(g, mc.f_91062_, Component.m_237115_("tooltip.mivaren.set.taran.title"), label, null,
				fill, phase == 2 ? 0xFFE8AB3A : 0xFFD2A16C);
	}
}
