/*
 * Draws the rocket status panel after the game GUI renders and works out where it sits. render
 * stops early under several guard conditions, then takes a position from layout. It reads reload
 * time, phase, rounds, cooldown and recovery from RocketCarryClient and picks one state key. It
 * then draws the label, the round count, three round icons, a timer, a progress bar and a trigger
 * flash line.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.RocketCarry;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RocketHud {
    public record Layout(int x, int y, int width, int height) {}

    /**
     * Docks the panel 102 right of centre when it fits inside a 6 margin, otherwise centres it
     * higher up. Width 640 gives docked 422, and 422+166 = 588 ≤ 634, so x is 422 and y is
     * height−42. Width 480 gives 342+166 = 508 > 474, so x is 157 and y is height−85. y never
     * drops below 4.
     */
    public static Layout layout(int screenWidth, int screenHeight) {
        int width = Math.min(166, screenWidth - 12);
        int docked = screenWidth / 2 + 102;
        boolean askew = docked + width <= screenWidth - 6;
        return new Layout(askew ? docked : (screenWidth - width) / 2, Math.max(4, screenHeight - (askew ? 42 : 85)), width, 35);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91080_ != null || mc.f_91066_.f_92062_
                || mc.m_91288_() != player || !RocketCarryClient.ownsHands(player)
                || RocketScope.amount(1.0F) > 0.85F) return;
        GuiGraphics g = event.getGuiGraphics();
        // The two values passed to layout as screen width and height must be at least 140 and 120.
        if (g.m_280182_() < 140 || g.m_280206_() < 120) return;
        Layout layout = layout(g.m_280182_(), g.m_280206_());
        int x = layout.x, y = layout.y, width = layout.width;
        float reload = RocketCarryClient.reloadTime(player, event.getPartialTick());
        int phase = RocketCarryClient.phase(player);
        int ammo = RocketCarryClient.rounds(player);
        boolean closing = RocketCarry.exiting(phase);
        // Checks run in order, so drawing and stowing win over reload, and a running reload wins
        // over ready.
        String state = phase == 1 ? "drawing"
                : phase == 3 || closing ? "stowing"
                : reload >= 0.0F ? "reload"
                : player.m_5842_() ? "water"
                : RocketCarryClient.loaded(player) && RocketCarryClient.cooldown(player) <= 0 ? "ready"
                : "waiting";
        int color = state.equals("ready") ? 0xC3D7AA : 0xDEAE6D;
        g.m_280509_(x, y, x + width, y + 35, 0xBC17201C);
        g.m_280509_(x, y, x + width, y + 1, 0xBDAB9B70);
        g.m_280614_(mc.f_91062_, Component.m_237115_("hud.mivaren.rocket." + state), x + 6, y + 5, color, false);
        String rounds = ammo + " / 3";
        g.m_280056_(mc.f_91062_, rounds, x + width - 6 - mc.f_91062_.m_92895_(rounds), y + 5, 0xE0E3D3, false);
        // Reload counts up to 50 ticks at 20 per second, so reload 30 leaves 1.0. Recovery 0.25
        // with under 3 rounds shows "+1 / 6.0" plus the suffix.
        String timer = closing ? ""
                : reload >= 0.0F ? seconds((50.0F - reload) / 20.0F)
                : ammo < 3 ? "+1 / " + seconds((1.0F - RocketCarryClient.recovery(player)) * 8.0F) : "";
        for (int i = 0; i < 3; i++) {
            int slot = x + 7 + i * 22;
            int roundColor = i < ammo ? 0xFFC3D7AA : 0xFF455449;
            g.m_280509_(slot, y + 20, slot + 12, y + 24, roundColor);
            g.m_280509_(slot + 12, y + 21, slot + 15, y + 23, roundColor);
            g.m_280509_(slot - 2, y + 19, slot, y + 25, roundColor);
        }
        g.m_280056_(mc.f_91062_, timer, x + width - 6 - mc.f_91062_.m_92895_(timer), y + 18, 0xB8C4B4, false);
        // With width 166 and progress 0.5, the fill is (166−12)·0.5 = 77 wide.
        float progress = reload >= 0.0F ? reload / 50.0F : ammo < 3 ? RocketCarryClient.recovery(player) : 1.0F;
        g.m_280509_(x + 6, y + 30, x + width - 6, y + 32, 0xFF344238);
        g.m_280509_(x + 6, y + 30, x + 6 + (int) ((width - 12) * progress), y + 32, 0xFFB4A16B);
        float trigger = RocketTriggerFeedback.flash(event.getPartialTick());
        // trigger·255 becomes the alpha byte, so the line fades with the flash.
        if (trigger > 0.0F) g.m_280509_(x, y + 34, x + width, y + 35, ((int) (trigger * 255.0F) << 24) | 0xFFC477);
    }

    private static String seconds(float value) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the player's locale is.
        return String.format(Locale.ROOT, "%.1f", Math.max(0.0F, value)) + Component.m_237115_("hud.mivaren.rocket.seconds").getString();
    }

    private RocketHud() {}
}
