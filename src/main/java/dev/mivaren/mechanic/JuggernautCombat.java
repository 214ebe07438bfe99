/*
 * Runs the server side of a four-piece armor set's shoulder minigun, keeping one record per player
 * UUID in a static map. Client input is buffered by setInput and applied at the start of tick,
 * which then advances deployment, bracing, barrel spin, firing and heat. Tick also applies speed
 * modifiers, sends state packets and saves state to the player's persistent tag. Incoming damage
 * is reduced through modifyIncomingDamage only while the player is braced. The login, logout,
 * clone and dimension hooks reset the per-tick fields and reload the saved heat and cooldowns.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.Vectors;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.network.JuggernautHitConfirmPayload;
import dev.mivaren.network.JuggernautStatePayload;
import dev.mivaren.registry.ModDamageTypes;
import dev.mivaren.registry.ModItems;
import dev.mivaren.registry.ModParticles;
import dev.mivaren.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative combat state for the Juggernaut minigun. */
public final class JuggernautCombat {
    public static final float MAX_HEAT = 1f;
    /**
     * All durations are server ticks. Deployment moves 1/24 per tick, so a full deploy or retract
     * takes 24 ticks.
     */
    public static final int DEPLOY_TICKS = 24; public static final int SPIN_UP_TICKS = 60; public static final int SPIN_DOWN_TICKS = 40; public static final int CONTINUOUS_FIRE_TO_OVERHEAT_TICKS = 6 * 50;
    public static final int PASSIVE_COOLING_DELAY_TICKS = 160; public static final int PASSIVE_COOLING_TICKS = 400; public static final int OVERHEAT_RECOVERY_TICKS = 800;
    /**
     * Spin must reach 0.995, not 1.0, before shots are allowed, so float steps of 1/60 still count
     * as ready.
     */
    public static final int REDEPLOY_COOLDOWN_TICKS = 40; public static final int INPUT_HEARTBEAT_TIMEOUT_TICKS = 30; public static final float FIRE_READY_SPIN = 0.995F;
    public static final double RANGE = 48; public static final double SHOULDER_CAMERA_DISTANCE = 3.15;
    public static final double SHOULDER_CAMERA_OFFSET = 1.28; public static final double SHOULDER_CAMERA_HEIGHT = 0.18; public static final double SHOULDER_COLLISION_PADDING = 0.13;
    public static final float COMBAT_STANCE_YAW_RADIANS = 1.02F;
    /**
     * Shots fire only on ticks where tickCount is divisible by 2. The stabilizing limits are
     * per-tick horizontal speed and displacement in blocks, and yaw change in degrees.
     */
    private static final int FIRE_INTERVAL_TICKS = 2; private static final double MAX_STABILIZING_HORIZONTAL_SPEED = 0.025;
    private static final double MAX_STABILIZING_HORIZONTAL_STEP = 0.025;
    private static final float MAX_STABILIZING_YAW_STEP = 8;
    private static final String PERSISTED_STATE_KEY = "AegisJuggernautState";
    /**
     * The three movement modifiers use MULTIPLY_TOTAL, so -0.10 leaves 90% of final speed.
     * setCombatModifiers keeps at most one of them applied at a time.
     */
    private static final AttributeModifier STOWED_MOVEMENT = AttributesCompat.modifier(MivaRen.id("juggernaut_stowed_movement"), -.10, AttributeModifier.Operation.MULTIPLY_TOTAL);
    private static final AttributeModifier DEPLOYED_MOVEMENT = AttributesCompat.modifier(MivaRen.id("juggernaut_deployed_movement"), -.25, AttributeModifier.Operation.MULTIPLY_TOTAL);
    private static final AttributeModifier FIRING_MOVEMENT = AttributesCompat.modifier(MivaRen.id("juggernaut_firing_movement"), -.38, AttributeModifier.Operation.MULTIPLY_TOTAL);
    private static final AttributeModifier COMBAT_KNOCKBACK = AttributesCompat.modifier(MivaRen.id("juggernaut_combat_knockback"), .65, AttributeModifier.Operation.ADDITION);
    /**
     * Per-player state keyed by UUID. It is a plain HashMap, so every access is expected on the
     * server thread. Entries are created lazily by data() and removed on login, logout and clone.
     */
    private static final Map<UUID, CombatData> DATA = new HashMap<>(); private JuggernautCombat(){}
    /**
     * True only when all four Juggernaut pieces are worn, each in its matching slot.
     */
    public static boolean hasFullSet(LivingEntity e)
    { return e.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.JUGGERNAUT_HELMET.get())&&e.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.JUGGERNAUT_CHESTPLATE.get())&&e.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.JUGGERNAUT_LEGGINGS.get())&&e.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.JUGGERNAUT_BOOTS.get()); }
    public static boolean hasAnyPiece(LivingEntity e){ return e.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.JUGGERNAUT_HELMET.get())||e.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.JUGGERNAUT_CHESTPLATE.get())||e.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.JUGGERNAUT_LEGGINGS.get())||e.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.JUGGERNAUT_BOOTS.get()); }
    /**
     * Reports whether the weapon still occupies the hands. This stays true during retraction until
     * deployment drops to 0.02 or below, about 23 ticks after a full deploy is stowed.
     */
    public static boolean ownsHands(ServerPlayer p){ CombatData d=DATA.get(p.m_20148_()); return d!=null&&(d.active||d.deployment>.02F); }
    /**
     * Handles the deploy/stow key. There are three outcomes: refuse without the full set, stow
     * when active, or deploy when not on redeploy cooldown.
     */
    public static void toggle(ServerPlayer p){ CombatData d=data(p);
        // Without the set, the weapon is forced inactive and the player gets an action-bar message
        // instead of a toggle.
        if(!hasFullSet(p)){ d.active=false; d.fireTrigger=false; d.spoolTrigger=false; d.stabilizationTicks=0; syncTracking(p,d); p.m_5661_(Component.m_237115_("message.mivaren.juggernaut_full_set_required"),true); return; }
        // Stowing starts the redeploy cooldown and latches requireFireRelease, so a trigger still
        // held cannot fire immediately after the next deploy. State is saved right away so the
        // cooldown survives a disconnect.
        if(d.active){ d.active=false; d.fireTrigger=false; d.spoolTrigger=false; d.shoulderAim=false; d.firing=false; d.stabilizationTicks=0; d.redeployCooldownTicks=redeployCooldownTicks(); d.requireFireRelease=true; savePersistent(p,d); syncTracking(p,d); return; }
        // While on cooldown, only the owner is resynced so the client can undo any prediction.
        // Deploying caps leftover spin at 0.28 and seeds the movement sample so canStabilize has a
        // baseline on the first tick.
        if(d.redeployCooldownTicks>0){ syncOwner(p,d); return; } d.active=true; d.fireTrigger=false; d.spoolTrigger=false; d.shoulderAim=false; d.spin=Math.min(d.spin,.28F); d.requireFireRelease=true; d.lastInputPacketTick=p.f_19797_; d.lastPosition=p.m_20182_(); d.lastYaw=p.m_146908_(); d.hasMovementSample=true; syncTracking(p,d); }
    /**
     * Only buffers the input and refreshes the heartbeat. The values take effect in the next tick
     * through applyPendingInput.
     */
    public static void setInput(ServerPlayer p, boolean firing, boolean spooling, boolean shoulderAim){ CombatData d=data(p); d.pendingFireTrigger=firing; d.pendingSpoolTrigger=spooling; d.pendingShoulderAim=shoulderAim; d.hasPendingInput=true; d.lastInputPacketTick=p.f_19797_; }
    /**
     * With no input packet for more than 30 ticks, all triggers drop and the release latch is set,
     * so a stalled client cannot keep the gun firing.
     */
    public static void tick(ServerPlayer p){ CombatData d=data(p); applyPendingInput(p,d); if(d.active&&p.f_19797_-d.lastInputPacketTick>INPUT_HEARTBEAT_TIMEOUT_TICKS){ d.fireTrigger=false; d.spoolTrigger=false; d.shoulderAim=false; d.firing=false; d.requireFireRelease=true; }
        if(d.redeployCooldownTicks>0) d.redeployCooldownTicks--;
        // Death, spectator mode or a missing piece deactivates the weapon. Deployment then
        // retracts naturally over the following ticks.
        boolean full=p.m_6084_()&&!p.m_5833_()&&hasFullSet(p); if(!full){ d.active=false; d.fireTrigger=false; d.spoolTrigger=false; d.shoulderAim=false; d.firing=false; d.stabilizationTicks=0; }
        // While active, the body yaw is locked to the head yaw and sneaking is cleared every tick.
        if(d.active){ p.m_20260_(false); p.f_20883_=p.m_146908_(); }
        // Deployment moves one step per tick toward 1 when active and toward 0 otherwise, clamped
        // to [0,1]. For example, 0.5 becomes 0.5417 when active and 0.4583 when not.
        float deployStep=1F/DEPLOY_TICKS; float previousDeployment=d.deployment; d.deployment=Mth.m_14036_(d.deployment+(d.active?deployStep:-deployStep),0,1);
        if(full){
            // The cue value is a bitmask compared across the previous and current deployment. Bits
            // 1, 2, 4 and 8 each select one sound below, and several can fire in the same tick.
            int deploymentStateCue=JuggernautFoley.cues(previousDeployment,d.deployment);
            if((deploymentStateCue&1)!=0) p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_DEPLOY.get(),SoundSource.PLAYERS,.65F,1F);
            if((deploymentStateCue&2)!=0) p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_RELEASE.get(),SoundSource.PLAYERS,.55F,1F);
            if((deploymentStateCue&4)!=0) p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_RETRACT.get(),SoundSource.PLAYERS,.60F,.96F);
            if((deploymentStateCue&8)!=0) p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_LATCH.get(),SoundSource.PLAYERS,.6F,1F);
        }
        // Bracing advances only when canStabilize passes against last tick's position and yaw
        // sample. That is why this check runs before the sample is refreshed further down.
        boolean canStabilize=full&&canStabilize(p,d); int previousStabilizationTicks=d.stabilizationTicks; d.stabilizationTicks=JuggernautBalance.advanceStabilization(d.stabilizationTicks,canStabilize);
        // The servo sound plays once, on the tick bracing first reaches 16. That is the same
        // threshold modifyIncomingDamage uses.
        if(previousStabilizationTicks<16&&d.stabilizationTicks==16) p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_SERVO.get(),SoundSource.PLAYERS,.7F,.82F);
        // Winding needs active, at least 96% deployment, either trigger held and no overheat.
        // Anything else spins the barrel down.
        boolean wantsSpin=d.fireTrigger||d.spoolTrigger; boolean canWind=d.active&&d.deployment>=.96F&&wantsSpin&&!d.overheated; float oldSpin=d.spin;
        // Spin-up takes 60 ticks from 0 and spin-down takes 40 from 1. From the 0.28 deploy cap,
        // spin reaches 0.995 after 43 ticks, since (0.995-0.28)*60 is about 42.9.
        if(canWind) d.spin=Math.min(1,d.spin+1F/SPIN_UP_TICKS); else d.spin=Math.max(0,d.spin-1F/SPIN_DOWN_TICKS);
        // Each shot adds 1/juggernautShotsToOverheat of heat and restarts the cooling delay.
        // Reaching 1 (within 1e-5 for float error) triggers overheat: firing stops, spin drops to
        // at most 0.72, bracing resets and the release latch is set. On odd ticks while firing,
        // none of the cooling branches below run.
        if(canWind&&oldSpin<=.02F&&d.spin>.02F) p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_SPIN.get(),SoundSource.PLAYERS,.92F,1F); d.firing=canWind&&d.fireTrigger&&d.spin>=FIRE_READY_SPIN; if(d.firing&&p.f_19797_%FIRE_INTERVAL_TICKS==0){ fire(p,d); d.coolingDelayTicksRemaining=passiveCoolingDelayTicks(); d.heat=Math.min(1,d.heat+1f/AegisConfig.juggernautShotsToOverheat(FIRE_INTERVAL_TICKS)); if(d.heat>=1-1e-5F){ d.heat=1; d.overheated=true; d.overheatTicksRemaining=overheatRecoveryTicks(); d.coolingDelayTicksRemaining=passiveCoolingDelayTicks(); d.firing=false; d.spin=Math.min(d.spin,.72F); d.stabilizationTicks=0; d.requireFireRelease=true; p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_OVERHEAT.get(),SoundSource.PLAYERS,1F,1F); } }
        else if(d.overheated){ d.overheatTicksRemaining=Math.max(0,d.overheatTicksRemaining-1); d.heat=(float)d.overheatTicksRemaining/overheatRecoveryTicks(); } else if(!d.firing&&d.coolingDelayTicksRemaining>0){ d.coolingDelayTicksRemaining--; } else if(!d.firing){ d.heat=Math.max(0,d.heat-1f/passiveCoolingTicks()); } if(d.overheated&&d.overheatTicksRemaining<=0){ d.overheated=false; d.heat=0; p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_VENT.get(),SoundSource.PLAYERS,.86F,1F); }
        // Refreshed after canStabilize has used the old values, so the next tick measures one tick
        // of movement.
        d.lastPosition=p.m_20182_(); d.lastYaw=p.m_146908_(); d.hasMovementSample=true;
        // Owner updates go out every 2 ticks and tracker updates every 4, and only while anything
        // is equipped or nonzero. Saving happens every 20 ticks whether or not the player is
        // relevant.
        boolean deployed=d.active&&d.deployment>.45F; setCombatModifiers(p,hasFullSet(p),deployed,deployed&&d.firing); if(d.active&&d.deployment>.70F) p.m_6858_(false); enforceAirborneMovementLimit(p,hasFullSet(p)); boolean relevant=hasAnyPiece(p)||d.active||d.deployment>.001F||d.heat>.001F||d.spin>.001F; if(relevant&&p.f_19797_%2==0) syncOwner(p,d); if(relevant&&p.f_19797_%4==0) syncTrackingWithoutSelf(p,d); if(p.f_19797_%20==0) savePersistent(p,d); }
    /**
     * Resolves one shot in three steps. It traces along the crosshair, applies spread, then
     * re-checks from the muzzle so the camera offset cannot shoot past cover.
     */
    private static void fire(ServerPlayer p, CombatData d)
    {
        ServerLevel level=p.m_284548_();
        float pitch=Mth.m_14036_(p.m_146909_(),-62,62)+7.0F; // barrel sits pitched slightly below the view
        // Weapon yaw may turn at most 75 degrees from the body, measured after wrapping the
        // difference into [-180,180).
        float aimYawOffset=Mth.m_14036_(Mth.m_14177_(p.m_146908_()-p.f_20883_),-75,75);
        float yaw=p.f_20883_+aimYawOffset;
        Vec3 weaponStance=Vectors.view(0,yaw).m_82541_(),trace=Vectors.view(pitch,yaw).m_82541_();
        // The pivot is 0.89 above the feet. The barrel axis sits 0.15 forward horizontally and
        // 1.14 along the aim.
        Vec3 pivot=p.m_20182_().m_82520_(0,0.89,0),axis=pivot.m_82549_(weaponStance.m_82490_(.15)).m_82549_(trace.m_82490_(1.14));
        // The cross product with up is zero when aiming straight up or down, so the world X axis
        // stands in.
        Vec3 right=trace.m_82537_(new Vec3(0,1,0)); if(right.m_82556_()<1.0E-5D) right=new Vec3(1,0,0); else right=right.m_82541_();
        // The six barrels rotate around the axis, one step of 60 degrees per shot. shotSerial 7
        // gives 7%6 = 1, so the angle is 60 degrees.
        Vec3 up=right.m_82537_(trace).m_82541_(); double angle=d.shotSerial%6*6.2831855F/6.0D;
        // Each barrel mouth sits 0.10 from the axis in the plane perpendicular to the aim.
        Vec3 muzzle=axis.m_82549_(right.m_82490_(Math.cos(angle)*.10D).m_82549_(up.m_82490_(Math.sin(angle)*.10D)));
        Vec3 eye=p.m_146892_(), view=p.m_20154_().m_82541_(), viewRight=view.m_82537_(new Vec3(0,1,0)); if(viewRight.m_82556_()<1.0E-5D) viewRight=right; else viewRight=viewRight.m_82541_();
        Vec3 trueEnd=eye, screenDirection=view; double targetingDistance=range();
        // In shoulder aim, the ray starts at a camera point 3.15 behind, 1.28 to the right and
        // 0.18 up, shortened by collision. It is aimed at the point range() ahead of the eye, and
        // the distance is extended by 4.15 so it still reaches that far.
        if(d.shoulderAim){ Vec3 desiredOffset=view.m_82490_(-SHOULDER_CAMERA_DISTANCE).m_82549_(viewRight.m_82490_(SHOULDER_CAMERA_OFFSET)).m_82520_(0,SHOULDER_CAMERA_HEIGHT,0); double scale=shoulderCollisionFraction(p,eye,desiredOffset,viewRight); trueEnd=eye.m_82549_(desiredOffset.m_82490_(scale)); Vec3 convergence=eye.m_82549_(view.m_82490_(range())); screenDirection=convergence.m_82546_(trueEnd).m_82541_(); targetingDistance=range()+SHOULDER_CAMERA_DISTANCE+1.0D; }
        // The first trace is unspread. Only its end point is used, to re-aim the barrel visuals.
        ShotTrace screenTrace=traceShot(level,p,trueEnd,trueEnd.m_82549_(screenDirection.m_82490_(targetingDistance)));
        Vec3 screenRight=screenDirection.m_82537_(new Vec3(0,1,0)); if(screenRight.m_82556_()<1.0E-5D) screenRight=viewRight; else screenRight=screenRight.m_82541_(); Vec3 screenUp=screenRight.m_82537_(screenDirection).m_82541_();
        float stabilization=JuggernautBalance.stabilizationProgress(d.stabilizationTicks); double spread=Math.toRadians(JuggernautBalance.spreadDegrees(d.heat,p.m_20184_().m_165924_(),stabilization));
        // Each offset is the difference of two uniform values, giving a triangular spread in
        // (-spread, spread) that clusters near the centre.
        double horizontal=(level.f_46441_.m_188500_()-level.f_46441_.m_188500_())*spread, vertical=(level.f_46441_.m_188500_()-level.f_46441_.m_188500_())*spread;
        Vec3 bulletVector=screenDirection.m_82549_(screenRight.m_82490_(horizontal)).m_82549_(screenUp.m_82490_(vertical)).m_82541_(); ShotTrace actualTrace=traceShot(level,p,trueEnd,trueEnd.m_82549_(bulletVector.m_82490_(targetingDistance)));
        // A hit end is pushed 0.08 past the surface, so the muzzle check below reaches the hit
        // block rather than stopping just short of it.
        Vec3 bulletEnd=actualTrace.end(); if(actualTrace.entity()!=null||actualTrace.blockHit().m_6662_()!=HitResult.Type.MISS) bulletEnd=bulletEnd.m_82549_(bulletVector.m_82490_(0.08D));
        // Re-aim the barrel from the weapon pivot toward the unspread crosshair point.
        Vec3 stabilizerPivot=p.m_20182_().m_82520_(0,.89,0), displayVector=screenTrace.end().m_82546_(stabilizerPivot);
        // atan2(-x, z) turns the direction back into the game's yaw convention, and the whole
        // barrel frame is rebuilt from it.
        if(displayVector.m_82556_()>1.0E-6D){ displayVector=displayVector.m_82541_(); yaw=(float)Math.toDegrees(Math.atan2(-displayVector.f_82479_,displayVector.f_82481_)); weaponStance=Vectors.view(0,yaw).m_82541_(); trace=displayVector; axis=stabilizerPivot.m_82549_(weaponStance.m_82490_(.15)).m_82549_(trace.m_82490_(1.14)); right=trace.m_82537_(new Vec3(0,1,0)); right=right.m_82556_()<1.0E-5D?viewRight:right.m_82541_(); up=right.m_82537_(trace).m_82541_(); muzzle=axis.m_82549_(right.m_82490_(Math.cos(angle)*.10D).m_82549_(up.m_82490_(Math.sin(angle)*.10D))); }
        // The clip from the real muzzle position to the bullet end catches walls the eye or camera
        // ray passed beside.
        BlockHitResult muzzleBlock=level.m_45547_(new ClipContext(muzzle,bulletEnd,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));
        LivingEntity targetEntity=actualTrace.entity(); BlockHitResult blockHit=actualTrace.blockHit(); Vec3 end=actualTrace.end();
        // A muzzle obstruction overrides both the entity hit and the block hit.
        if(muzzleBlock.m_6662_()!=HitResult.Type.MISS){ targetEntity=null; blockHit=muzzleBlock; end=muzzleBlock.m_82450_(); }
        else if(targetEntity==null&&blockHit.m_6662_()==HitResult.Type.MISS) end=bulletEnd;
        Vec3 impactVector=end.m_82546_(muzzle); Vec3 impactNormal=impactVector.m_82556_()>1.0E-6D?impactVector.m_82541_():bulletVector;
        if(targetEntity!=null){
            // Per-target counters let only every 10th damaging hit make its hurt sound. The target
            // is silenced only if it was not already silent, so existing silence is left alone.
            LivingEntity target=targetEntity; int audibleHitIndex=d.targetHitSoundCounters.getOrDefault(target.m_19879_(),0)+1; boolean suppressHitSound=audibleHitIndex%10!=0; boolean wasSilent=target.m_20067_(); if(suppressHitSound&&!wasSilent) target.m_20225_(true);
            // The thread-local marks which entity is taking minigun damage so
            // shouldCancelMinigunKnockback can answer. The previous value is restored afterwards
            // in case of nested damage.
            LivingEntity previousMinigunTarget=MINIGUN_KNOCKBACK_TARGET.get(); MINIGUN_KNOCKBACK_TARGET.set(target); boolean damaged;
            // The finally block restores the thread-local and silence even if hurt throws.
            try{ DamageSource source=new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageTypes.JUGGERNAUT_MINIGUN),p,p); damaged=target.m_6469_(source,AegisConfig.juggernautDamagePerShot()); } finally{ if(previousMinigunTarget==null) MINIGUN_KNOCKBACK_TARGET.remove(); else MINIGUN_KNOCKBACK_TARGET.set(previousMinigunTarget); if(suppressHitSound&&!wasSilent) target.m_20225_(false); }
            // The counter only advances on damaging hits. The hit-confirm flag is true when the
            // target died, and the whole map is dropped once it tracks more than 256 entities.
            if(damaged){ d.targetHitSoundCounters.put(target.m_19879_(),audibleHitIndex); PacketDistributor.sendToPlayer(p,new JuggernautHitConfirmPayload(!target.m_6084_()||target.m_21223_()<=0)); if(!target.m_6084_()) d.targetHitSoundCounters.remove(target.m_19879_()); else if(d.targetHitSoundCounters.size()>256) d.targetHitSoundCounters.clear(); }
        }
        if(targetEntity!=null) emitEntityImpact(level,end,impactNormal); else if(blockHit.m_6662_()!=HitResult.Type.MISS) emitBlockImpact(level,blockHit,impactNormal);
        Vec3 measured=end.m_82546_(muzzle), tracerDirection=measured.m_82556_()>1.0E-6D?measured.m_82541_():impactNormal;
        level.m_8767_(ModParticles.JUGGERNAUT_MUZZLE_FLASH.get(),muzzle.f_82479_,muzzle.f_82480_,muzzle.f_82481_,0,tracerDirection.f_82479_,tracerDirection.f_82480_,tracerDirection.f_82481_,1);
        // The tracer starts 0.28 ahead of the muzzle so it does not overlap the flash.
        Vec3 tracerStart=muzzle.m_82549_(tracerDirection.m_82490_(0.28D)); Vec3 tracerVector=end.m_82546_(tracerStart);
        level.m_8767_(ModParticles.JUGGERNAUT_TRACER.get(),tracerStart.f_82479_,tracerStart.f_82480_,tracerStart.f_82481_,0,tracerVector.f_82479_,tracerVector.f_82480_,tracerVector.f_82481_,1);
        // Advanced last so this shot's barrel angle matched the serial that was sent to clients.
        d.shotSerial++;
    }
    /**
     * Blocks are traced first and shorten the ray. Entities are then searched only up to that
     * point, so a living entity hit there replaces the end point.
     */
    private static ShotTrace traceShot(ServerLevel level,ServerPlayer shooter,Vec3 start,Vec3 requestedEnd){
        BlockHitResult block=level.m_45547_(new ClipContext(start,requestedEnd,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,shooter)); Vec3 end=block.m_6662_()==HitResult.Type.MISS?requestedEnd:block.m_82450_();
        // Candidates must be living, alive, pickable, not the shooter and not allied to the
        // shooter. The search box is the segment's bounds grown by 1 block.
        AABB search=new AABB(start,end).m_82400_(1); EntityHitResult entityHit=ProjectileUtil.m_37287_(shooter,start,end,search,candidate->candidate instanceof LivingEntity living&&candidate!=shooter&&living.m_6084_()&&living.m_6097_()&&!living.m_7307_(shooter),start.m_82557_(end));
        LivingEntity entity=entityHit!=null&&entityHit.m_82443_() instanceof LivingEntity living?living:null; if(entityHit!=null) end=entityHit.m_82450_(); return new ShotTrace(end,block,entity);
    }
    private record ShotTrace(Vec3 end,BlockHitResult blockHit,LivingEntity entity){}
    /**
     * Returns the fraction of the camera offset usable before a block hits, minus a padding
     * margin. For example, with length 3.4 and the nearest hit at 1.7, the result is 0.5-0.13/3.4,
     * about 0.462, never below 0.
     */
    private static double shoulderCollisionFraction(ServerPlayer player,Vec3 eye,Vec3 desiredOffset,Vec3 right){
        // Three parallel rays, at the eye and 0.11 either side, keep a thin wall from slipping
        // between samples.
        double length=desiredOffset.m_82553_(); if(length<1.0E-5D) return 1.0D; Vec3[] samples={Vec3.f_82478_,right.m_82490_(.11),right.m_82490_(-.11)}; double result=1.0D;
        for(Vec3 sample:samples){ Vec3 start=eye.m_82549_(sample); HitResult hit=player.m_9236_().m_45547_(new ClipContext(start,start.m_82549_(desiredOffset),ClipContext.Block.VISUAL,ClipContext.Fluid.NONE,player)); if(hit.m_6662_()!=HitResult.Type.MISS) result=Math.min(result,Math.sqrt(hit.m_82450_().m_82557_(start))/length); }
        return Math.max(0,result-SHOULDER_COLLISION_PADDING/length);
    }
    private static void emitEntityImpact(ServerLevel level,Vec3 at,Vec3 shotDirection){
        // Three particles fly back toward the shooter with random jitter. The vertical jitter
        // (random-0.25) leans upward.
        Vec3 normal=shotDirection.m_82490_(-1); for(int i=0;i<3;i++){ Vec3 velocity=normal.m_82490_(.03+level.f_46441_.m_188500_()*.045).m_82520_((level.f_46441_.m_188500_()-.5)*.055,(level.f_46441_.m_188500_()-.25)*.045,(level.f_46441_.m_188500_()-.5)*.055); level.m_8767_(ModParticles.JUGGERNAUT_ENTITY_IMPACT.get(),at.f_82479_,at.f_82480_,at.f_82481_,0,velocity.f_82479_,velocity.f_82480_,velocity.f_82481_,1); }
    }
    private static void emitBlockImpact(ServerLevel level,BlockHitResult blockHit,Vec3 shotDirection){
        // The spawn point is lifted 0.025 off the struck face. Blocks whose sound type is in the
        // metal list get sparks instead of debris.
        BlockState state=level.m_8055_(blockHit.m_82425_()); Vec3 normal=Vec3.m_82528_(blockHit.m_82434_().m_122436_()).m_82541_(); Vec3 at=blockHit.m_82450_().m_82549_(normal.m_82490_(.025)); if(isMetalSurface(state.m_60827_())){ emitMetalSparks(level,at,normal,shotDirection); return; }
        // a and b form a tangent basis on the face, used to scatter debris sideways.
        Vec3 a=impactTangent(normal), b=normal.m_82537_(a).m_82541_(); BlockParticleOption debris=new BlockParticleOption(ParticleTypes.f_123794_,state).setPos(blockHit.m_82425_());
        for(int i=0;i<5;i++){ Vec3 velocity=normal.m_82490_(.035+level.f_46441_.m_188500_()*.075).m_82549_(a.m_82490_((level.f_46441_.m_188500_()-.5)*.105)).m_82549_(b.m_82490_((level.f_46441_.m_188500_()-.5)*.105)); level.m_8767_(debris,at.f_82479_,at.f_82480_,at.f_82481_,0,velocity.f_82479_,velocity.f_82480_,velocity.f_82481_,1); }
        // Count 1 with nonzero offsets makes the server randomize this puff's position within
        // 0.025.
        level.m_8767_(ParticleTypes.f_123759_,at.f_82479_,at.f_82480_,at.f_82481_,1,.025,.025,.025,.012);
    }
    private static void emitMetalSparks(ServerLevel level,Vec3 at,Vec3 normal,Vec3 shotDirection){
        // Mirror reflection d - 2(d·n)n of the shot off the face. A zero result falls back to the
        // face normal.
        Vec3 reflected=shotDirection.m_82546_(normal.m_82490_(2*shotDirection.m_82526_(normal))); if(reflected.m_82556_()<1.0E-6D) reflected=normal; else reflected=reflected.m_82541_(); Vec3 a=impactTangent(normal), b=normal.m_82537_(a).m_82541_();
        for(int i=0;i<6;i++){ Vec3 velocity=reflected.m_82490_(.055+level.f_46441_.m_188500_()*.105).m_82549_(normal.m_82490_(.018+level.f_46441_.m_188500_()*.038)).m_82549_(a.m_82490_((level.f_46441_.m_188500_()-.5)*.085)).m_82549_(b.m_82490_((level.f_46441_.m_188500_()-.5)*.085)); level.m_8767_(ModParticles.FORGE_SPARK.get(),at.f_82479_,at.f_82480_,at.f_82481_,0,velocity.f_82479_,velocity.f_82480_,velocity.f_82481_,1); }
    }
    /**
     * The cross product with up vanishes for top and bottom faces, so the X axis is used there
     * instead.
     */
    private static Vec3 impactTangent(Vec3 normal){ Vec3 result=normal.m_82537_(new Vec3(0,1,0)); if(result.m_82556_()<1.0E-6D) result=normal.m_82537_(new Vec3(1,0,0)); return result.m_82541_(); }
    private static boolean isMetalSurface(SoundType sound){ return sound==SoundType.f_56743_||sound==SoundType.f_56749_||sound==SoundType.f_56762_||sound==SoundType.f_56728_||sound==SoundType.f_154663_||sound==SoundType.f_56725_; }
    /**
     * With the full set, exactly one speed modifier applies: stowed, deployed or firing. Knockback
     * resistance +0.65 applies only while deployed, and passing full=false strips all four.
     */
    private static void setCombatModifiers(ServerPlayer p,boolean full,boolean deployed,boolean firing){ AttributeInstance speed=p.m_21051_(Attributes.f_22279_); setModifier(speed,STOWED_MOVEMENT,full&&!deployed); setModifier(speed,DEPLOYED_MOVEMENT,full&&deployed&&!firing); setModifier(speed,FIRING_MOVEMENT,full&&deployed&&firing); setModifier(p.m_21051_(Attributes.f_22278_),COMBAT_KNOCKBACK,full&&deployed); }
    /**
     * Called from damage handling outside this class. It is true only while fire() is inside
     * hurt() for that exact target.
     */
    public static boolean shouldCancelMinigunKnockback(LivingEntity target){ return MINIGUN_KNOCKBACK_TARGET.get()==target; }
    private static final ThreadLocal<LivingEntity> MINIGUN_KNOCKBACK_TARGET=new ThreadLocal<>();
    /**
     * Input is ignored unless active with the full set. The release latch clears only on a packet
     * that reports fire not held, so a trigger held since deploy or overheat must be let go once.
     */
    private static void applyPendingInput(ServerPlayer p,CombatData d){ if(!d.hasPendingInput) return; d.hasPendingInput=false; boolean canAccept=d.active&&hasFullSet(p); if(!canAccept){ d.fireTrigger=false; d.spoolTrigger=false; d.shoulderAim=false; return; } if(!d.pendingFireTrigger) d.requireFireRelease=false; d.fireTrigger=d.pendingFireTrigger&&!d.requireFireRelease&&!d.overheated; d.spoolTrigger=d.pendingSpoolTrigger&&!d.overheated; d.shoulderAim=d.pendingShoulderAim; }
    /**
     * Bracing needs the gun fully deployed, cool and held by a trigger, and the player grounded
     * and not swimming, climbing, riding, gliding or flying. Between samples the player may move
     * at most 0.025 blocks horizontally and turn at most 8 degrees.
     */
    private static boolean canStabilize(ServerPlayer p,CombatData d){ if(!d.active||d.deployment<.98F||d.overheated||!(d.fireTrigger||d.spoolTrigger)||!d.hasMovementSample||!p.m_20096_()||p.m_20072_()||p.m_6147_()||p.m_20159_()||p.m_21255_()||p.m_150110_().f_35935_) return false; Vec3 velocity=p.m_20184_(); if(velocity.m_165924_()>MAX_STABILIZING_HORIZONTAL_SPEED) return false; double dx=p.m_20185_()-d.lastPosition.f_82479_, dz=p.m_20189_()-d.lastPosition.f_82481_; if(Math.sqrt(dx*dx+dz*dz)>MAX_STABILIZING_HORIZONTAL_STEP) return false; return Math.abs(Mth.m_14177_(p.m_146908_()-d.lastYaw))<=MAX_STABILIZING_YAW_STEP; }
    /**
     * Reduces damage only when braced at least 16 ticks and still steady, from a blockable source
     * other than the player, and arriving within the front arc. The source position comes from the
     * damage position, else the attacker. The servo sound is limited to once every 8 ticks.
     */
    public static float modifyIncomingDamage(ServerPlayer p,DamageSource source,float damage){ if(damage<=0||!hasFullSet(p)) return damage; CombatData d=DATA.get(p.m_20148_()); if(d==null||d.stabilizationTicks<16||!canStabilize(p,d)||!isDirectionalBlockable(source)||source.m_7639_()==p) return damage; Vec3 sourcePos=source.m_7270_(); Entity attacker=source.m_7639_(); if(sourcePos==null&&attacker!=null) sourcePos=attacker.m_20182_(); if(sourcePos==null) return damage; Vec3 toSource=sourcePos.m_82546_(p.m_20182_()); if(toSource.m_165925_()<1.0E-6D) return damage; if(!JuggernautBalance.isWithinFrontArc(p.m_146908_(),toSource.f_82479_,toSource.f_82481_)) return damage; if(p.f_19797_-d.lastBraceHitSoundTick>=8){ d.lastBraceHitSoundTick=p.f_19797_; d.braceImpactSerial++; p.m_284548_().m_5594_(null,p.m_20183_(),ModSounds.JUGGERNAUT_SERVO.get(),SoundSource.PLAYERS,.52F,.7F+p.m_217043_().m_188501_()*.08F); } return damage*AegisConfig.juggernautBracedDamageMultiplier(); }
    private static boolean isDirectionalBlockable(DamageSource source)
    {
        // Damage with no causing entity is never braced against.
        if(source.m_7639_()==null) return false;
        boolean directHit=source.m_7640_() instanceof LivingEntity&&source.m_7640_()==source.m_7639_();
        // Only direct hits, where the direct entity is the living attacker, or damage with the
        // projectile-style tag pass. Any of the seven tags below still rules it out.
        if(!directHit&&!source.m_269533_(DamageTypeTags.f_268524_)) return false;
        return !source.m_269533_(DamageTypeTags.f_268490_)&&!source.m_269533_(DamageTypeTags.f_268745_)&&!source.m_269533_(DamageTypeTags.f_268415_)&&
                !source.m_269533_(DamageTypeTags.f_268549_)&&!source.m_269533_(DamageTypeTags.f_268581_)&&!source.m_269533_(DamageTypeTags.f_268419_)&&!source.m_269533_(DamageTypeTags.f_268725_);
    }
    /**
     * Adds only when absent, since the same id cannot be added twice, and removes by the id
     * derived from the modifier.
     */
    private static void setModifier(AttributeInstance instance,AttributeModifier modifier,boolean enabled){ if(instance==null) return; if(enabled&&!AttributesCompat.has(instance,modifier.m_22209_())) instance.m_22118_(modifier); else if(!enabled) instance.m_22120_(AttributesCompat.uuid(modifier.m_22209_())); }
    /**
     * Caps airborne horizontal speed at 2.15 times the movement attribute, or 1.3 times that while
     * sprinting. Value 0.09 gives a cap of 0.1935, or 0.2516 sprinting. Ground, riding, gliding,
     * flying and hurt ticks are exempt, and setting hurtMarked pushes the clipped velocity to the
     * client.
     */
    private static void enforceAirborneMovementLimit(ServerPlayer p,boolean full){ if(!full||p.m_20096_()||p.m_20159_()||p.m_21255_()||p.m_150110_().f_35935_||p.f_20916_>0) return; AttributeInstance speed=p.m_21051_(Attributes.f_22279_); if(speed==null) return; double airborneCap=speed.m_22135_()*2.15D*(p.m_20142_()?1.3D:1.0D); Vec3 velocity=p.m_20184_(); double horizontalSpeed=velocity.m_165924_(); if(horizontalSpeed<=airborneCap||horizontalSpeed<1.0E-6D) return; double scale=airborneCap/horizontalSpeed; p.m_20334_(velocity.f_82479_*scale,velocity.f_82480_,velocity.f_82481_*scale); p.f_19864_=true; }
    /**
     * The first access for a player builds the record from saved data.
     */
    private static CombatData data(ServerPlayer p){ return DATA.computeIfAbsent(p.m_20148_(),id->loadPersistent(p)); }
    /**
     * Only heat, overheat ticks, cooling delay and redeploy cooldown are restored, each clamped to
     * current config limits. Overheat is inferred from remaining ticks, and heat is recomputed
     * from them so the two agree.
     */
    private static CombatData loadPersistent(ServerPlayer p){ CombatData d=new CombatData(); d.lastInputPacketTick=p.f_19797_; CompoundTag tag=p.getPersistentData(); if(!tag.m_128425_("PlayerPersisted",Tag.TAG_COMPOUND)) return d; CompoundTag player=tag.m_128469_("PlayerPersisted"); if(!player.m_128425_(PERSISTED_STATE_KEY,Tag.TAG_COMPOUND)) return d; CompoundTag s=player.m_128469_(PERSISTED_STATE_KEY); d.heat=Mth.m_14036_(s.m_128457_("Heat"),0,1); d.overheatTicksRemaining=Mth.m_14045_(s.m_128451_("OverheatTicks"),0,overheatRecoveryTicks()); d.overheated=d.overheatTicksRemaining>0; if(d.overheated) d.heat=(float)d.overheatTicksRemaining/overheatRecoveryTicks(); d.coolingDelayTicksRemaining=Mth.m_14045_(s.m_128451_("CoolingDelayTicks"),0,passiveCoolingDelayTicks()); d.redeployCooldownTicks=Mth.m_14045_(s.m_128451_("RedeployCooldownTicks"),0,redeployCooldownTicks()); return d; }
    /**
     * Writes under a PlayerPersisted compound, creating it if missing and keeping its other keys.
     */
    private static void savePersistent(ServerPlayer p,CombatData d){ CompoundTag root=p.getPersistentData(); CompoundTag player=root.m_128425_("PlayerPersisted",Tag.TAG_COMPOUND)?root.m_128469_("PlayerPersisted"):new CompoundTag(); CompoundTag s=new CompoundTag(); s.m_128350_("Heat",Mth.m_14036_(d.heat,0,1)); s.m_128405_("OverheatTicks",Mth.m_14045_(d.overheatTicksRemaining,0,overheatRecoveryTicks())); s.m_128405_("CoolingDelayTicks",Mth.m_14045_(d.coolingDelayTicksRemaining,0,passiveCoolingDelayTicks())); s.m_128405_("RedeployCooldownTicks",Mth.m_14045_(d.redeployCooldownTicks,0,redeployCooldownTicks())); player.m_128365_(PERSISTED_STATE_KEY,s); root.m_128365_("PlayerPersisted",player); }
    /**
     * Clears everything except heat, overheat, cooldowns, serials and the brace-sound tick. The
     * release latch is set so a held trigger cannot fire after reset.
     */
    private static void resetTransient(CombatData d){ d.active=false; d.fireTrigger=false; d.spoolTrigger=false; d.shoulderAim=false; d.pendingFireTrigger=false; d.pendingSpoolTrigger=false; d.pendingShoulderAim=false; d.hasPendingInput=false; d.firing=false; d.deployment=0; d.spin=0; d.stabilizationTicks=0; d.hasMovementSample=false; d.requireFireRelease=true; d.targetHitSoundCounters.clear(); }
    public static int passiveCoolingDelayTicks(){ return AegisConfig.juggernautCoolingDelayTicks(); }
    public static int passiveCoolingTicks(){ return AegisConfig.juggernautPassiveCoolingTicks(); }
    public static int overheatRecoveryTicks(){ return AegisConfig.juggernautOverheatRecoveryTicks(); }
    public static int redeployCooldownTicks(){ return AegisConfig.juggernautRedeployTicks(); }
    public static double range(){ return AegisConfig.juggernautRange(); }
    private static JuggernautStatePayload state(ServerPlayer p,CombatData d){ return new JuggernautStatePayload(p.m_19879_(),d.active,d.deployment,d.heat,d.spin,d.firing,d.overheated,JuggernautBalance.stabilizationProgress(d.stabilizationTicks),d.overheatTicksRemaining,d.redeployCooldownTicks,d.braceImpactSerial,d.shotSerial); }
    private static void syncOwner(ServerPlayer p,CombatData d){ PacketDistributor.sendToPlayer(p,state(p,d)); } private static void syncTracking(ServerPlayer p,CombatData d){ PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,state(p,d)); } private static void syncTrackingWithoutSelf(ServerPlayer p,CombatData d){ PacketDistributor.sendToPlayersTrackingEntity(p,state(p,d)); }
    /**
     * Dropping the entry first forces a fresh load from the saved tag.
     */
    public static void onLogin(ServerPlayer p){ DATA.remove(p.m_20148_()); CombatData d=data(p); resetTransient(d); d.lastInputPacketTick=p.f_19797_; syncOwner(p,d); }
    /**
     * Saves before resetting, then tells trackers the weapon is gone, because the owner is
     * leaving.
     */
    public static void onLogout(ServerPlayer p){ CombatData d=DATA.get(p.m_20148_()); if(d==null) return; savePersistent(p,d); resetTransient(d); setCombatModifiers(p,false,false,false); PacketDistributor.sendToPlayersTrackingEntity(p,state(p,d)); DATA.remove(p.m_20148_()); }
    /**
     * The new player's entry is rebuilt from its own persistent data, so only what that tag
     * carries over survives the clone.
     */
    public static void onClone(ServerPlayer oldPlayer,ServerPlayer newPlayer){ DATA.remove(oldPlayer.m_20148_()); DATA.remove(newPlayer.m_20148_()); CombatData d=data(newPlayer); resetTransient(d); d.lastInputPacketTick=newPlayer.f_19797_; setCombatModifiers(newPlayer,false,false,false); syncOwner(newPlayer,d); }
    public static void onDimensionChange(ServerPlayer p){ CombatData d=data(p); savePersistent(p,d); resetTransient(d); d.lastInputPacketTick=p.f_19797_; setCombatModifiers(p,false,false,false); syncTracking(p,d); }
    /**
     * A newly tracking observer gets the current state at once instead of waiting up to 4 ticks.
     */
    public static void onStartTracking(ServerPlayer observer,ServerPlayer target){ CombatData d=DATA.get(target.m_20148_()); if(d!=null) PacketDistributor.sendToPlayer(observer,state(target,d)); }
    public static void saveAll(Iterable<ServerPlayer> players){ for(ServerPlayer player:players){ CombatData d=DATA.get(player.m_20148_()); if(d!=null) savePersistent(player,d); } }
    public static void clear(){ DATA.clear(); }
    /**
     * requireFireRelease starts true so the first deploy needs a trigger release.
     * lastBraceHitSoundTick starts at -100 so the first braced hit always plays its sound.
     */
    private static final class CombatData{ private boolean active,fireTrigger,spoolTrigger,shoulderAim,firing,overheated,pendingFireTrigger,pendingSpoolTrigger,pendingShoulderAim,hasPendingInput,requireFireRelease=true,hasMovementSample; private float deployment,heat,spin; private int shotSerial,overheatTicksRemaining,coolingDelayTicksRemaining,redeployCooldownTicks,stabilizationTicks,lastInputPacketTick,lastBraceHitSoundTick=-100,braceImpactSerial; private float lastYaw; private Vec3 lastPosition=Vec3.f_82478_; private final Map<Integer,Integer> targetHitSoundCounters=new HashMap<>(); } }
