/*
 * A rocket projectile that each tick takes its velocity and step from RocketFlight, based on how
 * far it has travelled. The server traces blocks and then living entities along the step. On a hit
 * it applies direct damage and then splash damage, scaled by distance, line of sight and a crowd
 * factor. Clients move the rocket locally and draw its trail, and the server syncs the travelled
 * distance through TRAVEL so both sides agree on the flight stage. permitted decides who may be
 * hurt; an impact also reports advancements and sends presentation data before the rocket is
 * discarded.
 */
package dev.mivaren.entity;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.client.RocketEffects;
import dev.mivaren.mechanic.DemolisherAdvancements;
import dev.mivaren.mechanic.RocketAim;
import dev.mivaren.mechanic.RocketBalance;
import dev.mivaren.mechanic.RocketFlight;
import dev.mivaren.mechanic.RocketPresentation;
import dev.mivaren.mechanic.RocketTrace;
import dev.mivaren.registry.ModEntities;

import java.util.LinkedHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RocketProjectile extends Projectile {
  /**
   * The launch velocity is the direction times SPEED, so a unit direction starts at 1.65 blocks
   * per tick.
   */
  public static final double SPEED = 1.65;
  /**
   * The same radius sweeps the block trace and pads the entity search, so walls and targets are
   * tested with one rocket thickness.
   */
  public static final double RADIUS = 0.11;
  /**
   * Only the server writes this, after a step with no hit; clients copy it into travelled when it
   * changes.
   */
  private static final EntityDataAccessor<Float> TRAVEL =
      SynchedEntityData.m_135353_(RocketProjectile.class, EntityDataSerializers.f_135029_);
  private static final byte EXHAUSTED = 61;
  /**
   * The total length of the steps taken; RocketFlight reads it to shape the velocity, the step and
   * the exhausted check.
   */
  private double travelled;

  public RocketProjectile(EntityType<? extends RocketProjectile> type, Level level) {
    super(type, level);
    // Gravity is turned off so the path comes only from RocketFlight.
    m_20242_(true);
  }

  /**
   * The spawn constructor sets the shooter, puts the rocket at the nose point and gives it the
   * launch velocity.
   */
  public RocketProjectile(ServerPlayer owner, Vec3 nose, Vec3 direction) {
    this(ModEntities.ROCKET.get(), owner.m_9236_());
    m_5602_(owner);
    m_146884_(nose);
    m_20256_(direction.m_82490_(SPEED));
  }

  @Override
  protected void m_8097_() {
    f_19804_.m_135372_(TRAVEL, 0f);
  }

  public double travelled() {
    return travelled;
  }

  @Override
  public void m_7350_(EntityDataAccessor<?> key) {
    super.m_7350_(key);
    // Only clients take the synced value, so the server's own field is never replaced by a copy of
    // its own write.
    if (TRAVEL.equals(key) && m_9236_().f_46443_) {
      travelled = f_19804_.m_135370_(TRAVEL);
    }
  }

  /**
   * The event is broadcast before the discard so clients can still play the fizzle at the last
   * position.
   */
  private void expire() {
    m_9236_().m_7605_(this, EXHAUSTED);
    m_146870_();
  }

  @Override
  public void m_7822_(byte event) {
    if (event == EXHAUSTED) {
      if (m_9236_().f_46443_) RocketEffects.fizzle(m_20182_());
    } else super.m_7822_(event);
  }

  @Override
  public void m_8119_() {
    // Checked before the parent tick: a rocket whose cell is unloaded is removed silently, with no
    // fizzle event.
    if (!m_9236_().f_46443_ && !RocketTrace.loaded(m_9236_(), m_20182_(), m_20182_())) {
      m_146870_();
      return;
    }
    super.m_8119_();
    // The parent tick may already have removed the entity.
    if (m_213877_()) return;
    // Either limit ends the flight: an age over 120 ticks, or the distance RocketFlight counts as
    // exhausted.
    if (!m_9236_().f_46443_ && (f_19797_ > 120 || RocketFlight.exhausted(travelled))) {
      expire();
      return;
    }
    // The step can differ from the stored velocity, so the position advances by step while the
    // motion is set to velocity.
    Vec3 velocity = RocketFlight.velocity(m_20184_(), travelled);
    Vec3 step = RocketFlight.step(velocity, travelled);
    m_20256_(velocity);
    Vec3 from = m_20182_();
    Vec3 to = from.m_82549_(step);
    // Clients move without collision and add a trail segment only when the step has a non-zero
    // length.
    if (m_9236_().f_46443_) {
      m_146884_(to);
      travelled += step.m_82553_();
      if (step.m_82556_() > 1.0e-10) RocketEffects.trail(this, from, to);
      return;
    }
    // The rocket is discarded, not detonated, if the path crosses unloaded chunks or the end point
    // lies outside the world border.
    if (!RocketTrace.loaded(m_9236_(), from, to) || !m_9236_().m_6857_().m_61937_(
        net.minecraft.core.BlockPos.m_274446_(to))) {
      m_146870_();
      return;
    }
    BlockHitResult block = RocketTrace.blocks(m_9236_(), this, from, to, RADIUS);
    // The entity search ends at the block hit point, so an entity behind a wall cannot be struck.
    Vec3 end = block == null ? to : block.m_82450_();
    EntityHitResult entity = ProjectileUtil.m_150175_(m_9236_(), this, from, end,
        new net.minecraft.world.phys.AABB(from, end).m_82400_(0.5),
        e -> e instanceof net.minecraft.world.entity.LivingEntity && e != m_19749_()
            && e.m_6084_() && !e.m_5833_() && m_5603_(e), (float) RADIUS);
    // An entity hit takes priority over a block hit on the same step.
    if (entity != null) impact(entity);
    else if (block != null) impact(block);
    else {
      // A clear step: move, count the distance, sync it, and expire right away if that distance
      // now counts as exhausted.
      m_146884_(to);
      travelled += step.m_82553_();
      f_19804_.m_135381_(TRAVEL, (float) travelled);
      if (RocketFlight.exhausted(travelled)) expire();
    }
  }

  public static boolean permitted(net.minecraft.world.entity.Entity owner,
      net.minecraft.world.entity.LivingEntity target) {
    // False for the owner itself, a dead or spectating target, or a missing owner.
    if (target == owner || !target.m_6084_() || target.m_5833_() || owner == null) return false;
    if (owner.m_7307_(target)) return false;
    // The owner's own tamed animals are spared.
    if (target instanceof net.minecraft.world.entity.TamableAnimal pet
        && owner.m_20148_().equals(pet.m_21805_())) return false;
    // Pairs other than player against player pass; player against player also needs the server to
    // allow PvP and the owner to be able to harm the other player.
    return !(owner instanceof ServerPlayer player && target instanceof Player other)
        || (player.f_8924_.m_129799_() && player.m_7099_(other));
  }

  private boolean visible(Vec3 from, Vec3 to, net.minecraft.world.entity.LivingEntity target) {
    if (!RocketTrace.loaded(m_9236_(), from, to)) return false;
    // True only when a collider ray from the blast point, ignoring fluids, hits no block.
    return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
      ClipContext.Fluid.NONE, target)).m_6662_() == HitResult.Type.MISS;
  }

  /**
   * Server only, and at most once, because the entity is discarded at the end and removed entities
   * return early.
   */
  public void impact(HitResult hit) {
    if (!(m_9236_() instanceof ServerLevel server) || m_213877_()) return;
    Vec3 impact = hit.m_82450_();
    m_146884_(impact);
    net.minecraft.world.entity.Entity owner = m_19749_();
    LivingEntity direct = hit instanceof EntityHitResult entityHit
      && entityHit.m_82443_() instanceof LivingEntity living ? living : null;
    // The blast point is moved 0.14 out along the struck face, or 0.12 back along the flight for
    // entity hits, so sight rays do not start inside a block.
    Vec3 source = hit instanceof BlockHitResult blockHit
      ? impact.m_82549_(Vec3.m_82528_(blockHit.m_82434_().m_122436_()).m_82490_(0.14))
      : impact.m_82546_(m_20184_().m_82541_().m_82490_(0.12));
    DamageSource damage = m_269291_().m_269036_(this, owner);
    boolean directHostile = false;
    int hostileVictims = 0;
    // The direct target takes a flat 40 and counts as a hostile victim only if the hurt call
    // succeeds and it is an Enemy.
    if (direct != null && permitted(owner, direct) && direct.m_6469_(damage, 40.0F)) {
      directHostile = direct instanceof net.minecraft.world.entity.monster.Enemy;
      hostileVictims += directHostile ? 1 : 0;
    }
    LinkedHashMap<LivingEntity, Float> victims = new LinkedHashMap<>();
    float requested = 0f;
    // Splash candidates lie within 3 blocks on each axis of the impact, leaving out the direct
    // target so it is not hit twice.
    for (LivingEntity target : server.m_6443_(LivingEntity.class,
        new net.minecraft.world.phys.AABB(impact, impact).m_82400_(3.0),
        candidate -> candidate != direct && permitted(owner, candidate))) {
      var box = target.m_20191_();
      // The distance passed to RocketAim.splash is to the nearest point of the target's box, so a
      // box that contains the impact point is at distance 0.
      Vec3 nearest = new Vec3(MathCompat.clamp(impact.f_82479_, box.f_82288_, box.f_82291_),
        MathCompat.clamp(impact.f_82480_, box.f_82289_, box.f_82292_),
        MathCompat.clamp(impact.f_82481_, box.f_82290_, box.f_82293_));
      float amount = RocketAim.splash(nearest.m_82554_(impact));
      if (amount <= 0f) continue;
      // Line of sight from the blast to three heights of the target scales the splash.
      int exposed = 0;
      for (double fraction : new double[] {0.20, 0.50, 0.85}) {
        if (visible(source, new Vec3((box.f_82288_ + box.f_82291_) / 2.0,
            box.f_82289_ + box.m_82376_() * fraction, (box.f_82290_ + box.f_82293_) / 2.0), target)) exposed++;
      }
      if (exposed <= 0) continue;
      // For example, a splash amount of 12 with 2 of 3 heights in view gives 12 * 2 / 3 = 8.
      float value = amount * exposed / 3f;
      victims.put(target, value);
      requested += value;
    }
    // Damage is applied in a second pass because the crowd factor needs the total requested from
    // every victim first; the LinkedHashMap keeps the order in which targets were found.
    float crowd = RocketBalance.crowdScale(requested);
    for (var entry : victims.entrySet()) {
      LivingEntity target = entry.getKey();
      float amount = entry.getValue() * crowd;
      if (target.m_6469_(damage, amount)) {
        Vec3 away = target.m_20182_().m_82546_(impact);
        if (target instanceof net.minecraft.world.entity.monster.Enemy) hostileVictims++;
        // Knockback strength grows with the damage, so 16 damage gives 0.35; the offset is
        // reversed so the push points away from the impact.
        target.m_147240_(0.35 * amount / 16.0, -away.f_82479_, -away.f_82481_);
        target.f_19864_ = true;
      }
    }
    if (owner instanceof ServerPlayer player) DemolisherAdvancements.impact(player, directHostile, hostileVictims);
    Vec3 normal = hit instanceof BlockHitResult blockHit
      ? Vec3.m_82528_(blockHit.m_82434_().m_122436_())
      : m_20184_().m_82541_().m_82490_(-1.0);
    int surface = hit instanceof BlockHitResult blockHit
      ? net.minecraft.world.level.block.Block.m_49956_(server.m_8055_(blockHit.m_82425_())) : 0;
    // Presentation is sent only when the owner still exists.
    if (owner != null) RocketPresentation.send(server, owner.m_19879_(), 1, 0, source, normal, source,
      surface, 132);
    m_146870_();
  }
}
