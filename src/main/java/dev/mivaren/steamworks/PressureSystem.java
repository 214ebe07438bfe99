/*
 * Runs the steam-pressure cycle of the Steamworks armor set on the server. Pressure builds from
 * walking and combat, a full gauge starts a timed overdrive, and overdrive ends, by timeout or by
 * an early steam release, in an overheat cool-down. All three counters are integer components on
 * the four armor pieces: setShared writes one value to every worn piece and getShared reads the
 * lowest, so a set only counts while all four slots hold this armor. serverTick advances the cycle
 * one step per call and re-syncs attribute modifiers to the current phase, tryActivate moves it
 * forward on demand, clientTick applies the fall brake locally, and remove clears a player's
 * tracked position and modifiers.
 */
package dev.mivaren.steamworks;

import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.component.DataComponentType;
import dev.mivaren.backport.component.ItemData;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class PressureSystem {
   /**
    * Previous position of each tracked player, keyed by UUID; serverTick compares against it to
    * measure horizontal walking distance, and remove drops the entry.
    */
   private static final Map<UUID, Vec3> LAST_POSITIONS = new HashMap<>();
   private static final EquipmentSlot[] ARMOR_SLOTS;
   /**
    * The three modifiers are built in the static block below: overdrive multiplies total movement
    * by +30% and attack speed by +10%, and overheat multiplies movement by -15%.
    */
   private static final AttributeModifier OVERDRIVE_MOVEMENT;
   private static final AttributeModifier OVERDRIVE_ATTACK_SPEED;
   private static final AttributeModifier OVERHEAT_MOVEMENT;

   private PressureSystem() {
   }

   /**
    * Returns false at the first of the four armor slots whose item is not a SteamworksArmorItem,
    * so mixed or missing pieces never count as a set.
    */
   public static boolean hasFullSet(LivingEntity entity) {
      for(EquipmentSlot slot : ARMOR_SLOTS) {
         if (!(entity.m_6844_(slot).m_41720_() instanceof SteamworksArmorItem)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Reads one piece's own stored pressure, clamped to 0..MAX_PRESSURE; unlike the entity overload
    * it ignores the other slots and gives 0 for any other item.
    */
   public static int getPressure(ItemStack stack) {
      return !(stack.m_41720_() instanceof SteamworksArmorItem) ? 0 : Mth.m_14045_(ItemData.getOrDefault(stack, SteamworksArmorMod.PRESSURE.get(), 0), 0, SteamworksArmorMod.MAX_PRESSURE);
   }

   public static int getPressure(LivingEntity entity) {
      return getShared(entity, SteamworksArmorMod.PRESSURE.get(), SteamworksArmorMod.MAX_PRESSURE);
   }

   public static int getOverdriveTicks(LivingEntity entity) {
      return getShared(entity, SteamworksArmorMod.OVERDRIVE_TICKS.get(), SteamworksArmorMod.OVERDRIVE_DURATION);
   }

   public static int getOverheatTicks(LivingEntity entity) {
      return getShared(entity, SteamworksArmorMod.OVERHEAT_TICKS.get(), SteamworksArmorMod.OVERHEAT_DURATION);
   }

   /**
    * Only the part of the overheat countdown above 300 ticks slows the player: 450 ticks left
    * gives 150, and 300 or fewer give 0, so the last 300 ticks of cooling carry no movement
    * penalty.
    */
   public static int getSlowdownTicks(LivingEntity entity) {
      return Math.max(0, getOverheatTicks(entity) - 300);
   }

   /**
    * Fraction of overdrive left, kept within 0..1; remaining ticks equal to half of
    * OVERDRIVE_DURATION give 0.5.
    */
   public static float burstPower(int remainingOverdriveTicks) {
      return Mth.m_14036_((float)remainingOverdriveTicks / SteamworksArmorMod.OVERDRIVE_DURATION, 0.0F, 1.0F);
   }

   public static float burstDamage(int remainingOverdriveTicks) {
      // Linear blend from STEAM_BURST_MIN_DAMAGE at power 0 to STEAM_BURST_MAX_DAMAGE at power 1,
      // so releasing steam earlier in overdrive hits harder; no ticks left gives 0 rather than the
      // minimum.
      return remainingOverdriveTicks <= 0 ? 0.0F : Mth.m_14179_(burstPower(remainingOverdriveTicks), SteamworksArmorMod.STEAM_BURST_MIN_DAMAGE, SteamworksArmorMod.STEAM_BURST_MAX_DAMAGE);
   }

   public static void addFromCombat(ServerPlayer player, float damage, boolean outgoing) {
      if (!(damage <= 0.0F)) {
         // Zero or negative damage adds nothing; otherwise the gain is base plus 0.8 times damage,
         // kept within base..maximum. Dealing 5 damage gives 7 + 4 = 11, while taking 20 gives 5 +
         // 16 = 21, capped to 14.
         int base = outgoing ? 7 : 5;
         int maximum = outgoing ? 18 : 14;
         addPressure(player, Mth.m_14045_(base + Mth.m_14167_(damage * 0.8F), base, maximum));
      }
   }

   public static void serverTick(ServerPlayer player) {
      // A player failing either check goes through remove, losing the tracked position and all
      // modifiers.
      if (player.m_6084_() && !player.m_5833_()) {
         Vec3 currentPos = player.m_20182_();
         // put records this tick's position and returns the previous one in one step, so lastPos
         // is null only on a player's first tracked tick; positions are kept even without the full
         // set, so walking counts from the first tick after equipping.
         Vec3 lastPos = LAST_POSITIONS.put(player.m_20148_(), currentPos);
         if (!hasFullSet(player)) {
            updateAttributes(player, false, false);
            // Pieces taken off mid-overdrive are put into a full overheat by stopStoredOverdrive,
            // so the same pieces worn again start in cooling instead of resuming overdrive.
            stopStoredOverdrive(player);
         } else {
            handleSteamBrakeServer(player);
            int overdriveTicks = getOverdriveTicks(player);
            int overheatTicks = getOverheatTicks(player);
            // Modifiers are synced from the counters read before this tick's decrement; the
            // overheat branch re-syncs after its own decrement.
            updateAttributes(player, overdriveTicks > 0, overdriveTicks <= 0 && getSlowdownTicks(player) > 0);
            if (overdriveTicks > 0) {
               int remaining = overdriveTicks - 1;
               setOverdriveTicks(player, remaining);
               // Overdrive running out on its own leads into the same cool-down as an early steam
               // release, but without a burst.
               if (remaining == 0) {
                  beginCooling(player);
                  playSound(player, SteamworksArmorMod.OVERDRIVE_END_SOUND.get(), 0.65F, 1.0F);
                  player.m_5661_(Component.m_237115_("message.mivaren.steamworks.overheat"), true);
               }

            } else if (overheatTicks > 0) {
               int remaining = overheatTicks - 1;
               setOverheatTicks(player, remaining);
               // Pressure is forced to 0 on every tick of cooling, and addPressure also refuses to
               // add during it.
               setPressure(player, 0);
               updateAttributes(player, false, getSlowdownTicks(player) > 0);
               if (remaining == 0) {
                  player.m_5661_(Component.m_237115_("message.mivaren.steamworks.cooled"), true);
               }

            } else {
               // Walking on the ground slowly builds pressure; sprinting builds it twice as fast.
               if (lastPos != null && player.m_20096_() && !player.m_20159_()) {
                  double dx = currentPos.f_82479_ - lastPos.f_82479_;
                  double dz = currentPos.f_82481_ - lastPos.f_82481_;
                  double distanceSq = dx * dx + dz * dz;
                  // Counts only horizontal moves longer than 0.02 blocks (0.02 squared is 4e-4)
                  // and shorter than 1 block per tick, so standing still and large position jumps
                  // add nothing; pressure is added when f_19797_ is a multiple of 5.
                  if (distanceSq > 4.0E-4) {
                     if (distanceSq < 1.0) {
                        if (player.f_19797_ % 5 == 0) {
                           addPressure(player, player.m_20142_() ? 2 : 1);
                        }
                     }
                  }
               }

            }
         }
      } else {
         remove(player);
      }
   }

   /**
    * Checks run in order: missing set, running overdrive (which releases steam early), overheat
    * (reports remaining seconds), then pressure below maximum; only a full gauge starts overdrive.
    */
   public static void tryActivate(ServerPlayer player) {
      if (!player.m_6084_() || player.m_5833_() || !hasFullSet(player)) {
         player.m_5661_(Component.m_237115_("message.mivaren.steamworks.full_set"), true);
      } else {
         int overdriveTicks = getOverdriveTicks(player);
         if (overdriveTicks > 0) {
            releaseSteam(player, overdriveTicks);
         } else {
            int overheatTicks = getOverheatTicks(player);
            if (overheatTicks > 0) {
               player.m_5661_(Component.m_237110_("message.mivaren.steamworks.overheated", seconds(overheatTicks)), true);
            } else {
               int pressure = getPressure(player);
               if (pressure < SteamworksArmorMod.MAX_PRESSURE) {
                  player.m_5661_(Component.m_237110_("message.mivaren.steamworks.not_ready", pressure, SteamworksArmorMod.MAX_PRESSURE), true);
               } else {
                  // The whole gauge is spent and the overdrive counter set to its maximum on every
                  // piece; modifiers apply at once rather than on the next serverTick.
                  setPressure(player, 0);
                  setOverdriveTicks(player, SteamworksArmorMod.OVERDRIVE_DURATION);
                  updateAttributes(player, true, false);
                  SteamworksAdvancements.award(player, "mechanical/overdrive");
                  playSound(player, SteamworksArmorMod.OVERDRIVE_SOUND.get(), 0.65F, 1.0F);
                  player.m_5661_(Component.m_237115_("message.mivaren.steamworks.activated"), true);
               }
            }
         }
      }
   }

   /**
    * Ends overdrive on all pieces and starts the full overheat countdown; shared by the natural
    * timeout in serverTick and by releaseSteam.
    */
   private static void beginCooling(ServerPlayer player) {
      setOverdriveTicks(player, 0);
      setPressure(player, 0);
      setOverheatTicks(player, SteamworksArmorMod.OVERHEAT_DURATION);
      updateAttributes(player, false, true);
   }

   private static void releaseSteam(ServerPlayer player, int remainingOverdriveTicks) {
      // Power and damage come from the remaining ticks passed in, before beginCooling zeroes the
      // stored counter.
      float power = burstPower(remainingOverdriveTicks);
      float damage = burstDamage(remainingOverdriveTicks);
      beginCooling(player);
      double radius = SteamworksArmorMod.STEAM_BURST_RADIUS;
      // The box search is widened by radius on each side, then the filter keeps only living Mobs
      // and Players inside a true sphere of that radius, excluding the user.
      List<LivingEntity> victims = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), (candidate) -> {
         return candidate != player && (candidate instanceof Mob || candidate instanceof Player) && candidate.m_6084_() && !candidate.m_5833_() && candidate.m_20280_(player) <= radius * radius;
      });

      for(LivingEntity target : victims) {
         // Targets are skipped when allied in either direction, when m_142582_ fails, or when they
         // are pets of the player or of an online ally; other players are hit only when m_7099_
         // returns true.
         if (!player.m_7307_(target) && !target.m_7307_(player) && player.m_142582_(target) && !isOwnedByPlayerOrAlly(player, target)) {
            if (target instanceof Player other) {
               if (!player.m_7099_(other)) {
                  continue;
               }
            }

            double distance = Math.sqrt(target.m_20280_(player));
            // Damage and knockback fall off linearly with distance, from 1.0 at the player to 0.7
            // at the edge of the radius; at half the radius the factor is 0.85.
            float falloff = (float)(1.0 - 0.3 * distance / radius);
            if (target.m_6469_(player.m_269291_().m_269075_(player), damage * falloff)) {
               if (target instanceof Mob) {
                  SteamworksAdvancements.award(player, "mechanical/steam_burst");
               }

               // The vector points from the player to the target; a target standing exactly on the
               // player's position falls back to the player's facing direction.
               Vec3 knockback = target.m_20182_().m_82546_(player.m_20182_());
               if (knockback.m_165925_() < 1.0E-6) {
                  knockback = Vec3.m_82498_(0.0F, player.m_146908_());
               }

               // Strength is (0.35 + 0.75 × power) × falloff, for example 1.1 at full power and
               // point-blank range; the horizontal components are negated before the call.
               target.m_147240_((0.35 + 0.75 * (double)power) * (double)falloff, -knockback.f_82479_, -knockback.f_82481_);
               target.f_19864_ = true;
            }
         }
      }

      emitSteamBurst(player, power);
      playSound(player, SteamworksArmorMod.STEAM_BURST_SOUND.get(), 0.55F + power * 0.25F, 1.04F - power * 0.12F);
      player.m_5661_(Component.m_237115_("message.mivaren.steamworks.released"), true);
   }

   /**
    * Only particles: 24 jets in a ring of radius 0.34 around the player, plus three upward puffs
    * at each side behind the head. A count of 0 makes the offsets act as a direction and the last
    * argument as a speed that grows with power.
    */
   private static void emitSteamBurst(ServerPlayer player, float power) {
      ServerLevel level = player.m_284548_();
      Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
      // right is forward turned 90 degrees in the horizontal plane, used to place the two side
      // vents.
      Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

      for(int i = 0; i < 24; ++i) {
         // Angles step by 2π/24, 15 degrees apart; heights cycle +0.82, +0.94 and +1.06 with i %
         // 3, and the upward component alternates 0.08 and 0.12 with i % 2.
         double angle = 6.283185307179586 * (double)i / 24.0;
         Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
         Vec3 outlet = player.m_20182_().m_82549_(direction.m_82490_(0.34));
         level.m_8767_(ParticleTypes.f_123796_, outlet.f_82479_, player.m_20186_() + 0.82 + (double)(i % 3) * 0.12, outlet.f_82481_, 0, direction.f_82479_, 0.08 + (double)(i % 2) * 0.04, direction.f_82481_, 0.12 + (double)power * 0.13);
      }

      for(double side : new double[]{-1.0, 1.0}) {
         Vec3 cap = player.m_20182_().m_82546_(forward.m_82490_(0.2)).m_82549_(right.m_82490_(side * 0.42));

         for(int j = 0; j < 3; ++j) {
            level.m_8767_(ParticleTypes.f_123796_, cap.f_82479_, player.m_20186_() + (double)player.m_20206_() + 0.18, cap.f_82481_, 0, right.f_82479_ * side * 0.25, 1.0, right.f_82481_ * side * 0.25, 0.1 + (double)power * 0.09);
         }
      }

   }

   /**
    * True for an OwnableEntity whose owner UUID is the player's or belongs to an online player
    * allied with them; no owner, or an owner not found online, gives false.
    */
   private static boolean isOwnedByPlayerOrAlly(ServerPlayer player, LivingEntity target) {
      if (target instanceof OwnableEntity pet) {
         if (pet.m_21805_() != null) {
            if (pet.m_21805_().equals(player.m_20148_())) {
               return true;
            } else {
               ServerPlayer owner = player.f_8924_.m_6846_().m_11259_(pet.m_21805_());
               return owner != null && player.m_7307_(owner);
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private static void playSound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
      player.m_9236_().m_6263_((Player)null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), sound, SoundSource.PLAYERS, volume, pitch);
   }

   /**
    * Scales the falling speed by 0.78 but never below -0.26, so a fall at -1.0 becomes -0.26 and
    * one at -0.2 becomes -0.156.
    */
   public static void clientTick(Player player) {
      if (hasFullSet(player)) {
         Vec3 velocity = player.m_20184_();
         if (shouldSteamBrake(player, velocity)) {
            player.m_20334_(velocity.f_82479_, Math.max(velocity.f_82480_ * 0.78, -0.26), velocity.f_82481_);
         }

      }
   }

   /**
    * Clears all per-player state: tracked position, modifiers, and any overdrive still stored on
    * armor in the inventory.
    */
   public static void remove(ServerPlayer player) {
      LAST_POSITIONS.remove(player.m_20148_());
      updateAttributes(player, false, false);
      stopStoredOverdrive(player);
   }

   private static void stopStoredOverdrive(ServerPlayer player) {
      // Scans every slot of the player's inventory container, not just ARMOR_SLOTS, so carried
      // pieces are caught too; pieces with no stored overdrive are left unchanged.
      for(int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
         ItemStack entry = player.m_150109_().m_8020_(slot);
         if (entry.m_41720_() instanceof SteamworksArmorItem) {
            if (ItemData.getOrDefault(entry, SteamworksArmorMod.OVERDRIVE_TICKS.get(), 0) > 0) {
               ItemData.set(entry, SteamworksArmorMod.OVERDRIVE_TICKS.get(), 0);
               ItemData.set(entry, SteamworksArmorMod.PRESSURE.get(), 0);
               ItemData.set(entry, SteamworksArmorMod.OVERHEAT_TICKS.get(), SteamworksArmorMod.OVERHEAT_DURATION);
            }
         }
      }

   }

   private static void handleSteamBrakeServer(ServerPlayer player) {
      Vec3 velocity = player.m_20184_();
      if (shouldSteamBrake(player, velocity)) {
         // Holds f_19789_ at 2.5 or less while braking; since shouldSteamBrake needs at least 1.5,
         // a long braked fall stays between the two values.
         player.f_19789_ = Math.min(player.f_19789_, 2.5F);
         // Particles appear on every third value of f_19797_: four small puffs at each boot, 0.09
         // to either side of the centre.
         if (player.f_19797_ % 3 == 0) {
            if (player.m_9236_() instanceof ServerLevel level) {
               Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
               Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
               for(double side : new double[]{-1.0, 1.0}) {
                  Vec3 boot = player.m_20182_().m_82549_(right.m_82490_(side * 0.09));
                  level.m_8767_(ParticleTypes.f_123796_, boot.f_82479_, boot.f_82480_ + 0.1, boot.f_82481_, 4, 0.035, 0.012, 0.035, 0.012);
               }

            }
         }
      }
   }

   private static boolean shouldSteamBrake(Player player, Vec3 velocity) {
      // Braking needs a downward speed beyond 0.12 per tick, f_19789_ of at least 1.5, and all
      // five other player checks passing.
      return !player.m_20096_() && !player.m_20159_() && !player.m_21255_() && !player.m_20069_() && !player.m_20077_() && player.f_19789_ >= 1.5F && velocity.f_82480_ < -0.12;
   }

   private static void addPressure(ServerPlayer player, int amount) {
      if (hasFullSet(player) && amount > 0) {
         // Pressure stays frozen during overdrive and overheat.
         if (getOverdriveTicks(player) > 0 || getOverheatTicks(player) > 0) {
            return;
         }

         int old = getPressure(player);
         int next = Math.min(SteamworksArmorMod.MAX_PRESSURE, old + amount);
         setPressure(player, next);
         // The ready sound plays once, on the call that first reaches MAX_PRESSURE; later calls at
         // the cap add nothing.
         if (old < SteamworksArmorMod.MAX_PRESSURE && next == SteamworksArmorMod.MAX_PRESSURE) {
            playSound(player, SteamworksArmorMod.PRESSURE_READY_SOUND.get(), 0.4F, 1.0F);
         }
      }

   }

   /**
    * Every call in this class passes at most one flag as true, so the overdrive and overheat
    * movement modifiers never stack.
    */
   private static void updateAttributes(ServerPlayer player, boolean overdrive, boolean overheat) {
      setModifier(player.m_21051_(Attributes.f_22279_), OVERDRIVE_MOVEMENT, overdrive);
      setModifier(player.m_21051_(Attributes.f_22283_), OVERDRIVE_ATTACK_SPEED, overdrive);
      setModifier(player.m_21051_(Attributes.f_22279_), OVERHEAT_MOVEMENT, overheat);
   }

   private static void setModifier(AttributeInstance attribute, AttributeModifier modifier, boolean active) {
      if (attribute != null) {
         // Adding is guarded by a presence check because this runs every tick; removal is issued
         // whenever inactive, whether the modifier is present or not.
         if (active && !AttributesCompat.has(attribute, modifier.m_22209_())) {
            attribute.m_22118_(modifier);
         } else if (!active) {
            attribute.m_22120_(AttributesCompat.uuid(modifier.m_22209_()));
         }

      }
   }

   private static void setPressure(LivingEntity entity, int value) {
      setShared(entity, SteamworksArmorMod.PRESSURE.get(), Mth.m_14045_(value, 0, SteamworksArmorMod.MAX_PRESSURE));
   }

   private static void setOverdriveTicks(LivingEntity entity, int value) {
      setShared(entity, SteamworksArmorMod.OVERDRIVE_TICKS.get(), Mth.m_14045_(value, 0, SteamworksArmorMod.OVERDRIVE_DURATION));
   }

   private static void setOverheatTicks(LivingEntity entity, int value) {
      setShared(entity, SteamworksArmorMod.OVERHEAT_TICKS.get(), Mth.m_14045_(value, 0, SteamworksArmorMod.OVERHEAT_DURATION));
   }

   // The set's shared value is the lowest one stored on any of the four pieces.
   private static int getShared(LivingEntity entity, DataComponentType<Integer> component, int fallback) {
      // Without the full set the result is 0, whatever the pieces store.
      if (!hasFullSet(entity)) {
         return 0;
      } else {
         // Starting from fallback caps the result, and a piece without the component reads as 0,
         // so pressures of 40, 40, 40 plus one fresh piece give 0.
         int value = fallback;
         for(EquipmentSlot slot : ARMOR_SLOTS) {
            value = Math.min(value, ItemData.getOrDefault(entity.m_6844_(slot), component, 0));
         }

         return Mth.m_14045_(value, 0, fallback);
      }
   }

   private static void setShared(LivingEntity entity, DataComponentType<Integer> component, int value) {
      // Writes to every worn piece of this armor, even when the set is incomplete.
      for(EquipmentSlot slot : ARMOR_SLOTS) {
         ItemStack stack = entity.m_6844_(slot);
         if (stack.m_41720_() instanceof SteamworksArmorItem) {
            ItemData.set(stack, component, value);
         }
      }

   }

   private static String seconds(int ticks) {
      // Locale.ROOT keeps '.' as the decimal mark; 130 ticks at 20 per second gives "6.5".
      return String.format(Locale.ROOT, "%.1f", (float)ticks / 20.0F);
   }

   static {
      ARMOR_SLOTS = new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
      OVERDRIVE_MOVEMENT = AttributesCompat.modifier(SteamworksArmorMod.id("overdrive_movement"), 0.3, AttributeModifier.Operation.MULTIPLY_TOTAL);
      OVERDRIVE_ATTACK_SPEED = AttributesCompat.modifier(SteamworksArmorMod.id("overdrive_attack_speed"), 0.1, AttributeModifier.Operation.MULTIPLY_TOTAL);
      OVERHEAT_MOVEMENT = AttributesCompat.modifier(SteamworksArmorMod.id("overheat_movement"), -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
   }
}
