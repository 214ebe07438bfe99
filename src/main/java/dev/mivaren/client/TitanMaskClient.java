/*
 * Supplies per-entity mask poses to rendering. sample builds a Pose from a per-entity vent track,
 * a player's lock motion and hurt timers. The tick handler prunes tracks and advances them each
 * client tick. Both paths pass the same tick number, so a track never steps twice for one tick.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.registry.ModItems;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanMaskClient {
  /**
   * Weak keys let an entry vanish once its entity is otherwise unreferenced.
   */
  private static final WeakHashMap<LivingEntity, TitanMaskAnimation.VentTrack> TRACKS = new WeakHashMap<>();
  private static Object level;
  private static TitanMaskAnimation.Pose capturePose;

  private TitanMaskClient() {
  }

  private static boolean wearing(LivingEntity e) {
    return e != null && e.m_6084_() && !e.m_213877_()
        && e.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.TITAN_HELMET.get());
  }

  public static TitanMaskAnimation.Pose sample(LivingEntity e, float partial) {
    if (!wearing(e)) {
      TRACKS.remove(e);
      return TitanMaskAnimation.Pose.IDLE;
    }
    // A pose set through capture overrides live state for the entity held in the client's f_91074_
    // field.
    if (capturePose != null && e == Minecraft.m_91087_().f_91074_)
      return capturePose;
    var track = TRACKS.computeIfAbsent(e, k -> new TitanMaskAnimation.VentTrack());
    track.observe(e.f_19797_, e.m_20142_() && e.m_20096_() && !e.m_20159_() && !e.m_21255_());
    var lock = e instanceof Player p ? TitanPowerClient.maskMotion(p, partial) : TitanMaskAnimation.Motion.IDLE;
    return new TitanMaskAnimation.Pose(lock.lock(), lock.pins(), track.sample(partial),
        TitanMaskAnimation.impact(e.f_20916_, e.f_20917_, partial));
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    var mc = Minecraft.m_91087_();
    // A different level object clears all tracks and any captured pose.
    if (level != mc.f_91073_) {
      TRACKS.clear();
      level = mc.f_91073_;
      capturePose = null;
    }
    TRACKS.keySet().removeIf(e -> !wearing(e) || e.m_9236_() != mc.f_91073_);
    // When m_91104_ is true, tracks are pruned but not advanced.
    if (mc.m_91104_())
      return;
    for (var entry : TRACKS.entrySet()) {
      var e = entry.getKey();
      entry.getValue().observe(e.f_19797_, e.m_20142_() && e.m_20096_() && !e.m_20159_() && !e.m_21255_());
    }
  }

  static void capture(TitanMaskAnimation.Pose pose) {
    // Throws unless one of the two system properties is set to true.
    if (!Boolean.getBoolean("aegis.titan.mask-preview") && !Boolean.getBoolean("aegis.titan.preview"))
      throw new IllegalStateException("Not a TITAN QA run");
    capturePose = pose;
  }
}
