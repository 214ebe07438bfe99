/*
 * Draws the compact armor HUD for the player through CompactArmorHud.draw, passing a title, two
 * text lines, an optional tag, a progress fraction and a colour. Faceless Broadcaster wearers are
 * handled first and return early. Otherwise the Steamworks panel shows one of three states, with
 * Overdrive taking precedence over overheat and overheat over pressure build-up. Tick counts are
 * shown as seconds, and the key bound to the ability is inserted into the action lines.
 */
package dev.mivaren.steamworks.client;

import dev.mivaren.client.ClientModEvents;
import dev.mivaren.client.CompactArmorHud;
import dev.mivaren.steamworks.FacelessBroadcasterSystem;
import dev.mivaren.steamworks.PressureSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class SteamworksHud {
    private SteamworksHud() {}

    public static void render(GuiGraphics graphics, Minecraft mc, Player player) {
        // Looked up once and reused in whichever action line is chosen.
        Component key = ClientModEvents.abilityKeyLabel();
        if (FacelessBroadcasterSystem.hasFullSet(player)) {
            int cooldown = FacelessBroadcasterSystem.getCooldown(player);
            int activeTicks = FacelessBroadcasterSystem.getActiveTicks(player);
            boolean active = FacelessBroadcasterSystem.isActive(player);
            // While active, the bar shows active ticks over 200; otherwise it fills as the
            // cooldown drains, so a cooldown of 250 gives 1 - 250/500 = 0.5.
            float progress = active
                    ? activeTicks / 200.0F
                    : 1.0F - cooldown / 500.0F;
            // The action line reads stop while active, start once the cooldown is zero, and the
            // empty text while recharging; the tint is red while broadcasting and teal otherwise.
            CompactArmorHud.draw(graphics, mc.f_91062_,
                    Component.m_237115_("hud.mivaren.faceless_broadcaster.title"),
                    active
                            ? Component.m_237110_("hud.mivaren.faceless_broadcaster.active",
                                    seconds(activeTicks))
                            : cooldown > 0
                                    ? Component.m_237110_("hud.mivaren.faceless_broadcaster.recharge",
                                            seconds(cooldown))
                                    : Component.m_237115_("hud.mivaren.faceless_broadcaster.charge"),
                    Component.m_237110_(active ? "hud.mivaren.faceless_broadcaster.stop"
                            : cooldown == 0 ? "hud.mivaren.faceless_broadcaster.start"
                            : "hud.mivaren.faceless_broadcaster.empty", key),
                    active ? Component.m_237115_("hud.mivaren.faceless_broadcaster.remaining") : null,
                    progress, active ? 0xFFEB5A68 : 0xFF73C8CC);
            return;
        }
        int pressure = PressureSystem.getPressure(player);
        int overdrive = PressureSystem.getOverdriveTicks(player);
        int overheat = PressureSystem.getOverheatTicks(player);
        Component primary;
        Component secondary;
        float progress;
        int color;
        if (overdrive > 0) {
            primary = Component.m_237110_("hud.mivaren.steamworks.active", seconds(overdrive));
            // burstPower is scaled by 100 and rounded to a whole number that is never below 1, so
            // 0.427 shows 43 and 0.004 shows 1.
            secondary = Component.m_237110_("hud.mivaren.steamworks.release", key, Math.max(1, Math.round(
                    PressureSystem.burstPower(overdrive) * 100.0F)));
            // The bar drains with the remaining Overdrive ticks and is full at 320.
            progress = overdrive / 320.0F;
            color = 0xFF77D9E3;
        } else if (overheat > 0) {
            primary = Component.m_237110_("hud.mivaren.steamworks.cooling", seconds(overheat));
            int slowdown = PressureSystem.getSlowdownTicks(player);
            secondary = slowdown > 0
                    ? Component.m_237110_("hud.mivaren.steamworks.venting", seconds(slowdown))
                    : Component.m_237115_("hud.mivaren.steamworks.cooling_free");
            // The bar refills as overheat counts down from 360 toward zero.
            progress = 1.0F - overheat / 360.0F;
            color = 0xFFE59953;
        } else {
            primary = Component.m_237110_("hud.mivaren.steamworks.pressure", pressure);
            // The ready text appears once pressure reaches 100, the same value at which the bar is
            // full.
            secondary = Component.m_237110_(pressure >= 100 ? "hud.mivaren.steamworks.ready"
                    : "hud.mivaren.steamworks.build", key);
            progress = pressure / 100.0F;
            color = 0xFFD4B072;
        }
        // The boost tag is passed only while Overdrive runs; in the other states the fourth
        // argument is null.
        CompactArmorHud.draw(graphics, mc.f_91062_,
                Component.m_237115_("hud.mivaren.steamworks.title"), primary, secondary,
                overdrive > 0 ? Component.m_237115_("hud.mivaren.steamworks.boost") : null,
                progress, color);
    }

    private static String seconds(int ticks) {
        // Locale.ROOT keeps a decimal point in every locale, so 30 ticks formats as 1.5.
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0F);
    }
}
