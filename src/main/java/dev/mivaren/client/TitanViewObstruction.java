/*
 * In first person with the titan power visible, checks whether blocks intersect the space between
 * the eye, the camera and the camera's near plane. When they do, it cancels the normal HUD and
 * draws a black screen with a centred, wrapped title and hint. `probe` builds the test volume,
 * `blocked` applies the client-state checks, and `render` does the drawing.
 */
package dev.mivaren.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanViewObstruction {
  private TitanViewObstruction() {}

  static AABB probe(Vec3 eye, Vec3 camera, Vec3... nearPlane) {
    AABB box = new AABB(eye, camera);
    for (Vec3 offset : nearPlane) {
      var p = camera.m_82549_(offset);
      // Each near-plane offset is added to the camera position, and the box grows to contain that
      // point.
      box = box.m_82367_(new AABB(p, p));
    }
    return box.m_82400_(0.025D);
  }

  static boolean blocked(float partial) {
    var mc = Minecraft.m_91087_();
    var player = mc.f_91074_;
    // No check is done when there is no level or player, when the player fails the state checks,
    // or when the power phase is at most 0.01.
    if (mc.f_91073_ == null || player == null || !player.m_6084_() || player.m_5833_() || !mc.f_91066_.m_92176_().m_90612_() || TitanPowerClient.phase(player, partial) <= 0.01F) return false;
    var camera = mc.f_91063_.m_109153_();
    if (camera.m_90592_() != player || camera.m_90594_()) return false;
    var plane = camera.m_167684_();
    AABB volume = probe(player.m_20299_(partial), camera.m_90583_(),
        plane.m_167694_(), plane.m_167698_(), plane.m_167699_(), plane.m_167700_());
    // A camera in an unloaded chunk counts as blocked.
    if (!mc.f_91073_.m_46805_(BlockPos.m_274446_(camera.m_90583_()))) return true;
    // Any block collision shape inside the volume counts as blocked.
    return mc.f_91073_.m_186434_(player, volume).iterator().hasNext();
  }

  /**
   * LOWEST priority with `receiveCanceled` makes this run after other handlers, even when the
   * event is already canceled.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
  public static void render(RenderGuiEvent.Pre event) {
    if (!blocked(event.getPartialTick())) return;
    // Canceling the event suppresses the regular HUD for this frame.
    event.setCanceled(true);
    var mc = Minecraft.m_91087_();
    var g = event.getGuiGraphics();
    int width = g.m_280182_(), height = g.m_280206_();
    g.m_285944_(RenderType.m_286086_(), 0, 0, width, height, 0xFF000000);
    // The wrap width keeps a 24 px margin, bounded to 40..340. For example, a 200 px screen wraps
    // at 176.
    int maxWidth = Math.max(40, Math.min(340, width - 24));
    List<FormattedCharSequence> title = mc.f_91062_.m_92923_(Component.m_237115_("message.mivaren.titan.view_blocked"), maxWidth);
    List<FormattedCharSequence> hint = mc.f_91062_.m_92923_(Component.m_237115_("message.mivaren.titan.view_blocked_hint"), maxWidth);
    // Centres the block of 12 px lines plus the 10 px gap. With a height of 240 and one line each,
    // y = (240 - 24 - 10) / 2 = 103.
    int y = (height - (title.size() + hint.size()) * 12 - 10) / 2;
    for (var line : title) {
      g.m_280649_(mc.f_91062_, line, (width - mc.f_91062_.m_92724_(line)) / 2, y, 0xFFD39B54, false);
      y += 12;
    }
    y += 10;
    for (var line : hint) {
      g.m_280649_(mc.f_91062_, line, (width - mc.f_91062_.m_92724_(line)) / 2, y, 0xFFB7BABE, false);
      y += 12;
    }
    g.m_280262_();
  }
}
