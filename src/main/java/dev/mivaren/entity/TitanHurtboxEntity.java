/*
 * An invisible helper entity that follows a pilot player, with a box shaped by TitanHurtboxLayout
 * from the synced deployment and from whether its type is the head hurtbox type. attach must run
 * on the server to set the owner id and deployment. Each tick the pilot is looked up again by id,
 * and the helper is discarded once the pilot is gone or TitanCombat stops maintaining hurtboxes.
 * Projectile hits and direct strikes on it are passed to the pilot, apart from friendly or
 * self-inflicted damage; the other overrides keep it from being pushed, collided with or
 * interacted with.
 */
package dev.mivaren.entity;

import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;

public final class TitanHurtboxEntity extends Entity {
  /**
   * Holds the pilot's entity id; it stays -1 until attach runs.
   */
  private static final EntityDataAccessor<Integer> OWNER_ID =
      SynchedEntityData.m_135353_(TitanHurtboxEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Float> DEPLOYMENT =
      SynchedEntityData.m_135353_(TitanHurtboxEntity.class, EntityDataSerializers.f_135029_);

  public TitanHurtboxEntity(EntityType<? extends TitanHurtboxEntity> type, Level level) {
    super(type, level);
    f_19794_ = true;
    f_19811_ = true;
    m_20242_(true);
  }

  /**
   * Bounds are set at once so the box is in place before the first tick.
   */
  public void attach(ServerPlayer owner, float deployment) {
    f_19804_.m_135381_(OWNER_ID, owner.m_19879_());
    setDeployment(deployment);
    updateBounds(owner);
  }

  public void setDeployment(float deployment) {
    // Clamped to 0..1, so 1.4 is stored as 1 and -0.2 as 0.
    f_19804_.m_135381_(DEPLOYMENT, Math.max(0f, Math.min(1f, deployment)));
  }

  public ServerPlayer getPilot() {
    Entity owner = m_9236_().m_6815_(f_19804_.m_135370_(OWNER_ID));
    return owner instanceof ServerPlayer player ? player : null;
  }

  /**
   * Any entity type is accepted here, so clients, which cannot see a ServerPlayer, can still
   * follow the pilot.
   */
  private Entity getTrackedPilot() {
    return m_9236_().m_6815_(f_19804_.m_135370_(OWNER_ID));
  }

  public boolean isHeadZone() {
    return m_6095_() == ModEntities.TITAN_HEAD_HURTBOX.get();
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    Entity pilot = getTrackedPilot();
    if (pilot == null || !pilot.m_6084_() || pilot.m_213877_()) {
      // Only the server removes the entity; a client just stops updating it.
      if (!m_9236_().f_46443_) m_146870_();
      return;
    }
    if (!m_9236_().f_46443_ && (!(pilot instanceof ServerPlayer serverPilot)
        || !TitanCombat.shouldMaintainHurtboxes(serverPilot))) {
      m_146870_();
      return;
    }
    updateBounds(pilot);
  }

  private void updateBounds(Entity pilot) {
    float deployment = f_19804_.m_135370_(DEPLOYMENT);
    var bounds = TitanHurtboxLayout.boundsFor(pilot.m_20185_(), pilot.m_20186_(), pilot.m_20189_(),
        pilot.m_146908_(), isHeadZone(), deployment);
    // The box from boundsFor replaces the default one, and the position sits at the pilot's x and
    // z and at the box bottom.
    m_6034_(pilot.m_20185_(), bounds.f_82289_, pilot.m_20189_());
    m_146922_(pilot.m_146908_());
    m_20011_(bounds);
  }

  @Override
  public boolean m_6469_(DamageSource source, float amount) {
    // Rejects client calls, non-positive amounts and one damage type tag.
    if (m_9236_().f_46443_ || amount <= 0f || source.m_269533_(DamageTypeTags.f_268415_)) return false;
    ServerPlayer pilot = getPilot();
    if (pilot == null || !TitanCombat.shouldMaintainHurtboxes(pilot)) return false;
    Entity direct = source.m_7640_();
    Entity attacker = source.m_7639_();
    boolean projectile = source.m_269533_(DamageTypeTags.f_268524_) || direct instanceof Projectile;
    // A melee-style strike counts only when the direct source is also the attacker.
    boolean directStrike = direct != null && direct == attacker && attacker != this;
    if (!projectile && !directStrike) return false;
    // Refuses damage from the pilot, the pilot's own shots, its allies, and players who cannot
    // harm the pilot.
    if (direct == pilot || attacker == pilot || (direct instanceof Projectile shot
        && shot.m_19749_() == pilot) || (attacker != null && pilot.m_7307_(attacker))
        || (attacker instanceof Player player && !player.m_7099_(pilot))) return false;
    // The result is whatever the pilot's own hurt call returns.
    return pilot.m_6469_(source, amount);
  }

  @Override
  public boolean m_6087_() {
    return true;
  }

  @Override
  public boolean m_271807_() {
    return true;
  }

  @Override
  public boolean m_6097_() {
    return true;
  }

  @Override
  public boolean m_6094_() {
    return false;
  }

  @Override
  public boolean m_7337_(Entity other) {
    return false;
  }

  @Override
  public boolean m_20145_() {
    return true;
  }

  @Override
  public InteractionResult m_6096_(Player player, InteractionHand hand) {
    return InteractionResult.PASS;
  }

  @Override
  public PushReaction m_7752_() {
    return PushReaction.IGNORE;
  }

  @Override
  protected void m_8097_() {
    f_19804_.m_135372_(OWNER_ID, -1);
    f_19804_.m_135372_(DEPLOYMENT, 0f);
  }

  @Override
  protected void m_7378_(CompoundTag compound) {}

  @Override
  protected void m_7380_(CompoundTag compound) {}
}
