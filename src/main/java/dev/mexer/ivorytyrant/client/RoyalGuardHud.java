/*
 * Builds the authority panel lines from ClientDominionState.localState and draws them through
 * CompactArmorHud with a progress bar and an accent colour. With no state yet it shows a syncing
 * line; while active it shows time left, the two side states, both cooldowns and hints; otherwise
 * it shows authority charge toward 12000 and throne status.
 */
package dev.mexer.ivorytyrant.client;

import dev.mivaren.client.CompactArmorHud;
import dev.mexer.ivorytyrant.IvoryNetwork;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Draws the guard and authority state panel. */
public final class RoyalGuardHud {
   private RoyalGuardHud() {}

   private static Component text(String key, Object... args) {
      return Component.m_237110_("hud.mivaren.guards." + key, args);
   }

   private static String seconds(int ticks) {
      // Ticks become seconds with one decimal; 30 ticks shows "1.5".
      return String.format(Locale.ROOT, "%.1f", ticks / 20F);
   }

   private static Component cooldown(int ticks) {
      // A negative cooldown means the action cannot be used at all.
      if (ticks < 0) {
         return text("unavailable");
      }
      int left = ClientDominionState.countdown(ticks);
      return left == 0 ? text("ready") : text("seconds", seconds(left));
   }

   public static void render(GuiGraphics graphics, Minecraft mc) {
      IvoryNetwork.AuthorityState state = ClientDominionState.localState();
      ArrayList<Component> lines = new ArrayList<>();
      float progress = 0F;
      if (state == null) {
         lines.add(text("syncing"));
      } else if (state.active()) {
         int remaining = ClientDominionState.countdown(state.remainingTicks());
         // Progress is the share of the duration left; the max of 1 avoids dividing by zero when
         // durationTicks is 0.
         progress = (float) remaining / Math.max(1, state.durationTicks());
         lines.add(text("active", seconds(remaining), Math.round(progress * 100F)));
         lines.add(text("states", text("state." + state.leftState()),
               text("state." + state.rightState())));
         lines.add(text(
               "cooldowns", cooldown(state.blockCooldown()), cooldown(state.orderCooldown())));
         lines.add(text(state.suspended() ? "suspended" : "order_hint"));
         lines.add(text("end_hint"));
      } else {
         // Authority charges toward 12000; 6000 gives 0.5, shown as 50%.
         progress = state.authority() / 12000F;
         boolean ready = state.authority() >= 12000;
         lines.add(ready ? text("summon")
               : text("recharge", Math.round(progress * 100F),
                     seconds(ClientDominionState.countdown(state.rechargeTicks()))));
         if (state.enthroned()) {
            // Under 28 throneSeatingTicks the seating line shows, after that the throne line.
            lines.add(text(state.throneSeatingTicks() < 28 ? "seating" : "throne"));
         }
      }
      CompactArmorHud.drawLines(graphics, mc.f_91062_,
            Component.m_237115_("tooltip.mivaren.set.high_king.title"), lines, progress,
            state != null && state.active() ? 0xFFE7B650 : 0xFFC39B57);
   }
}
