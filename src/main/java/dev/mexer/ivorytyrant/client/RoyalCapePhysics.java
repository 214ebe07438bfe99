/*
 * Keeps one cape simulation per living entity that wears the royal chest or legs piece, and
 * advances it once per client tick from the entity's measured movement. clientTick drops every
 * track when the client level changes, stops when there is no level or m_91104_ is true, prunes
 * tracks, then calls observe for each equipped living entity. observe turns position and f_20883_
 * changes into per-tick forward, lateral, vertical and yaw-rate inputs. sample gives the renderer
 * an entity's simulation, or a shared one at rest when none exists.
 */
package dev.mexer.ivorytyrant.client;

import dev.mexer.ivorytyrant.IvoryTyrantMod;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tracks the motion of living entities wearing royal armour each client tick
 * and feeds it into a cape simulation per entity.
 */
final class RoyalCapePhysics {
   /**
    * Keys are held weakly, so an entity dropped elsewhere does not stay alive through this map.
    */
   private static final Map<LivingEntity, Track> TRACKS = new WeakHashMap<>();
   /**
    * Reset once and never ticked here, so it always reports the rest pose for untracked entities.
    */
   private static final RoyalCapeDynamics REST = new RoyalCapeDynamics();
   private static ClientLevel level;

   static {
      REST.reset();
   }

   private RoyalCapePhysics() {}

   static void clientTick() {
      Minecraft mc = Minecraft.m_91087_();
      if (level != mc.f_91073_) {
         TRACKS.clear();
         level = mc.f_91073_;
      }
      if (level == null || mc.m_91104_()) {
         return;
      }
      // Removes tracks for entities whose m_213877_ is true or that no longer wear either royal
      // piece.
      TRACKS.keySet().removeIf(e -> e.m_213877_() || !equipped(e));
      for (Entity entity : level.m_104735_()) {
         if (entity instanceof LivingEntity living && equipped(living)) {
            observe(living);
         }
      }
   }

   private static boolean equipped(LivingEntity entity) {
      return entity.m_6844_(EquipmentSlot.CHEST).m_150930_(IvoryTyrantMod.ROYAL_CHEST.get())
            || entity.m_6844_(EquipmentSlot.LEGS).m_150930_(IvoryTyrantMod.ROYAL_LEGS.get());
   }

   static RoyalCapeDynamics sample(LivingEntity entity) {
      Track track = TRACKS.get(entity);
      return track == null ? REST : track.dynamics;
   }

   static void observe(LivingEntity entity) {
      Track track = TRACKS.computeIfAbsent(entity, ignored -> new Track());
      // Running at most once per f_19797_ value keeps the simulation from advancing twice in one
      // tick.
      if (track.tick == entity.f_19797_) {
         return;
      }

      double dx = entity.m_20185_() - track.x;
      double dy = entity.m_20186_() - track.y;
      double dz = entity.m_20189_() - track.z;
      // A fresh track, a counter that went backwards, a gap over 3, or a jump over 4 blocks (16
      // squared) restarts the cape instead of feeding in a huge motion.
      boolean reset = track.tick == Integer.MIN_VALUE || entity.f_19797_ < track.tick
            || entity.f_19797_ - track.tick > 3 || dx * dx + dy * dy + dz * dz > 16.0;
      // Averages the movement over the gap, so a gap of 2 halves dx, dy and dz.
      int elapsed = reset ? 1 : Math.max(1, entity.f_19797_ - track.tick);
      // The wrapped change of f_20883_ goes from degrees to radians and, times 20, to a per-second
      // rate.
      float yawRate = Mth.m_14177_(entity.f_20883_ - track.yaw)
            * 0.017453292F * 20F / elapsed;
      if (reset) {
         track.dynamics.reset();
         dx = dy = dz = 0D;
         yawRate = 0F;
      }

      dx /= elapsed;
      dy /= elapsed;
      dz /= elapsed;
      float yaw = entity.f_20883_ * 0.017453292F;
      // Splits the per-tick horizontal movement into two axes set by f_20883_, the body yaw used
      // above.
      float forward = (float) (-Mth.m_14031_(yaw) * dx + Mth.m_14089_(yaw) * dz);
      float lateral = (float) (Mth.m_14089_(yaw) * dx + Mth.m_14031_(yaw) * dz);
      track.dynamics.tick(forward, lateral, (float) dy, yawRate, entity.m_20096_(),
            entity.m_6047_(),
            entity.m_6067_() || entity.m_21255_() || entity.m_21209_(),
            entity.m_20142_());
      // Stored after the tick so the next observe measures from this sample.
      track.x = entity.m_20185_();
      track.y = entity.m_20186_();
      track.z = entity.m_20189_();
      track.yaw = entity.f_20883_;
      track.tick = entity.f_19797_;
   }

   private static final class Track {
      final RoyalCapeDynamics dynamics = new RoyalCapeDynamics();

      double x;
      double y;
      double z;
      float yaw;
      /**
       * Marks a track never observed, which forces a reset on its first observe.
       */
      int tick = Integer.MIN_VALUE;
   }
}
