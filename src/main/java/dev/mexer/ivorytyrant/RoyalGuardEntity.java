/*
 * A guard mob run by RoyalGuardEscort: it cannot be hurt or interacted with, and it moves only
 * through calls from the rest of its package. Its states are held in synced data: reserved,
 * compact, returning, ordered, swing, intercept, appear and dismiss. Most timed states are stored
 * as start-tick timestamps, where a negative value means inactive. Server code moves it between
 * states through reserve, deploy, beginSwing, beginIntercept, returnToFormation and beginDismiss.
 * The client reads the same timestamps against the level clock plus a partial tick to work out
 * animation ages. Each tick, and on every RESERVED change, applyReserveFlags rebuilds the physics
 * flags from those states.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.registry.ModEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

public final class RoyalGuardEntity extends PathfinderMob {

    /**
     * Length of the appear animation; with APPEAR_START at 100, isAppearing is true for ticks 100
     * through 109.
     */
    public static final int APPEAR_TICKS = 10;
    /**
     * Length of the dismiss fade. Once this many ticks have passed since DISMISS_START, the server
     * reserves or discards the guard.
     */
    public static final int DISMISS_TICKS = 12;
    /**
     * Dust at scale 0.8, spawned by manifestationParticles while the guard appears or is
     * dismissed.
     */
    private static final DustParticleOptions MANIFEST_DUST =
            new DustParticleOptions(new Vector3f(0.94f, 0.72f, 0.32f), 0.8f);
    /**
     * Tick when the appear animation started; the -1000 default makes manifestationFrame return
     * SOLID.
     */
    private static final EntityDataAccessor<Long> APPEAR_START =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DISMISS_START =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Alpha captured at the moment dismissal begins, so a guard dismissed halfway through
     * appearing fades from its current alpha rather than from 1.
     */
    private static final EntityDataAccessor<Float> DISMISS_OPACITY =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Set by recoverReturn after beginDismiss. When the dismiss fade ends, the guard is then
     * reserved rather than discarded, as long as the escort still owns it.
     */
    private boolean returnRecovery;
    /**
     * Set when a recovered guard is reserved, so the next animated deploy replays the appear
     * animation even though manifested is already true.
     */
    private boolean revealAfterRecovery;
    /**
     * Reset when a fresh return starts, when a return finishes, and when the guard is reserved.
     */
    final RoyalGuardReturnProgress returnProgress = new RoyalGuardReturnProgress();
    /**
     * Latches on the first deploy, so RoyalGuardEscort.manifested and the first appear animation
     * run once per entity.
     */
    private boolean manifested;

    /**
     * Defaults to true, so a newly created guard starts in reserve until deploy clears it.
     */
    private static final EntityDataAccessor<Boolean> RESERVED =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> COMPACT =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Synced copy of the owner field for clients; the server tick checks the plain field.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135041_);

    /**
     * Tick an intercept began. The intercept window is 12 ticks, after which the server tick calls
     * returnToFormation.
     */
    private static final EntityDataAccessor<Long> INTERCEPT_START =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_244073_);

    private static final EntityDataAccessor<Boolean> RETURNING =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> ORDERED =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135035_);


    /**
     * A non-negative value means a swing is in progress. finishSwing, returnToFormation,
     * beginIntercept and reserve reset it to -1000.
     */
    private static final EntityDataAccessor<Long> ATTACK_START =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Boolean> COMPACT_ATTACK =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Tick a swing was cut short; attackRecovery blends out over the 6 ticks after it.
     */
    private static final EntityDataAccessor<Long> ATTACK_CANCEL_START =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_244073_);
    /**
     * How many ticks old the swing was when it was cut short, kept for the blend-out.
     */
    private static final EntityDataAccessor<Float> ATTACK_CANCEL_AGE =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> STRIKE_PITCH =
            SynchedEntityData.m_135353_(RoyalGuardEntity.class, EntityDataSerializers.f_135029_);
    float attackYaw;
    /**
     * Client-side flag: when set, the next server position update is applied at once instead of
     * interpolated.
     */
    private boolean snapPlacement;
    /**
     * Reset to 0 by returnToFormation and reserve.
     */
    long nextRepath;
    double followSpeed;
    boolean settled;
    /**
     * Server-side owner; the tick discards the guard when this is null, unless it is dismissing.
     */
    UUID owner;
    int slot;
    /**
     * Reset to 0 only when reserve moves the guard out of an unreserved state, so repeated reserve
     * calls keep counting.
     */
    int reserveTicks;
    int stalledTicks;
    /**
     * Set to the spot the guard was last deployed at.
     */
    Vec3 progressPosition;
    /**
     * Cleared to null by reserve.
     */
    Vec3 destination;
    /**
     * Eased value in 0..1 that follows the COMPACT flag; the old value is kept for interpolating
     * between ticks.
     */
    private float compactAmount, oldCompactAmount;


    /**
     * Sets up movement and path costs. RoyalGuardMoveControl replaces the inherited move control,
     * and each listed block path type gets a fixed malus.
     */
    public RoyalGuardEntity(EntityType<? extends RoyalGuardEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_20331_(true);
        this.m_21553_(false);
        this.f_21342_ = new RoyalGuardMoveControl(this);
        // A malus of -1 makes pathfinding treat these block types as impassable.
        for (BlockPathTypes hazard : new BlockPathTypes[] {
                BlockPathTypes.WATER, BlockPathTypes.LAVA, BlockPathTypes.DAMAGE_FIRE,
                BlockPathTypes.DAMAGE_OTHER, BlockPathTypes.POWDER_SNOW, BlockPathTypes.LEAVES,
                BlockPathTypes.DAMAGE_CAUTIOUS, BlockPathTypes.STICKY_HONEY, BlockPathTypes.TRAPDOOR
        }) {
            this.m_21441_(hazard, -1.0F);
        }
        // Water edges cost nothing extra, so paths may run alongside water.
        this.m_21441_(BlockPathTypes.WATER_BORDER, 0.0F);
        // Cells next to fire, other damage or powder snow stay walkable but cost 8, so routes
        // around them are preferred.
        for (BlockPathTypes nearby : new BlockPathTypes[] {
                BlockPathTypes.DANGER_FIRE, BlockPathTypes.DANGER_OTHER, BlockPathTypes.DANGER_POWDER_SNOW
        }) {
            this.m_21441_(nearby, 8.0F);
        }
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Uses the custom RoyalGuardNavigation, set up with the options below, in place of the
        // inherited navigation.
        GroundPathNavigation nav = new RoyalGuardNavigation(this, level);
        nav.m_26477_(false); nav.m_148214_(true); nav.m_7008_(false); nav.m_26529_(1.5F);
        return nav;
    }

    @Override protected void m_8099_() {}
    @Override public int m_6056_() { return 1; }


    /**
     * Registers every synced key with its default. The start ticks default to -1000 so that each
     * isX check that tests for non-negative fails and each age is far past its window.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(RESERVED, true);
        this.f_19804_.m_135372_(COMPACT, false);
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(INTERCEPT_START, -1000L);
        this.f_19804_.m_135372_(RETURNING, false);
        this.f_19804_.m_135372_(ORDERED, false);
        this.f_19804_.m_135372_(ATTACK_START, -1000L);
        this.f_19804_.m_135372_(COMPACT_ATTACK, false);
        this.f_19804_.m_135372_(ATTACK_CANCEL_START, -1000L);
        this.f_19804_.m_135372_(ATTACK_CANCEL_AGE, 0.0F);
        this.f_19804_.m_135372_(STRIKE_PITCH, -0.45F);
        this.f_19804_.m_135372_(APPEAR_START, -1000L);
        this.f_19804_.m_135372_(DISMISS_START, -1000L);
        this.f_19804_.m_135372_(DISMISS_OPACITY, 1.0F);
    }


    /**
     * value must be non-null, since Optional.of rejects null.
     */
    void setOwner(UUID value) {
        owner = value;
        f_19804_.m_135381_(OWNER, Optional.of(value));
    }


    public Optional<UUID> ownerId() {
        return f_19804_.m_135370_(OWNER);
    }


    public boolean isReturning() {
        return f_19804_.m_135370_(RETURNING);
    }


    public boolean isOrdered() {
        return f_19804_.m_135370_(ORDERED);
    }
    public boolean isDismissing() { return f_19804_.m_135370_(DISMISS_START) >= 0L; }
    public boolean isAppearing() {
        return f_19804_.m_135370_(APPEAR_START) >= 0L
                && m_9236_().m_46467_() - f_19804_.m_135370_(APPEAR_START) < APPEAR_TICKS;
    }
    /**
     * While dismissing, the first value is how far the appear had got when dismissal began: appear
     * 100, dismiss 105 gives 5/10 = 0.5. The second value is dismiss progress, (now - dismiss +
     * partial) / 12. Neither value is clamped here. A guard that never appeared is SOLID.
     * Otherwise, appear progress keeps rising past 1 once the animation ends.
     */
    public RoyalGuardManifestation.Frame manifestationFrame(float partial) {
        long appear = f_19804_.m_135370_(APPEAR_START);
        long dismiss = f_19804_.m_135370_(DISMISS_START);
        if (dismiss >= 0L) {
            float atDismiss = appear < 0L ? 1.0F : (dismiss - appear) / (float) APPEAR_TICKS;
            return new RoyalGuardManifestation.Frame(
                    atDismiss, (m_9236_().m_46467_() - dismiss + partial) / (float) DISMISS_TICKS, true);
        }
        return appear < 0L ? RoyalGuardManifestation.SOLID : new RoyalGuardManifestation.Frame(
                (m_9236_().m_46467_() - appear + partial) / (float) APPEAR_TICKS, 0.0F, false);
    }

    /**
     * Smoothstep over the active window. Six ticks into a dismissal, t = 0.5 and smooth = 0.5,
     * giving 0.5 times the captured opacity. With no appear timestamp the age is huge, so t clamps
     * to 1 and the alpha is 1.
     */
    public float manifestationAlpha(float partial) {
        float time = isDismissing()
                ? m_9236_().m_46467_() - f_19804_.m_135370_(DISMISS_START) + partial
                : m_9236_().m_46467_() - f_19804_.m_135370_(APPEAR_START) + partial;
        float t = net.minecraft.util.Mth.m_14036_(time / (isDismissing() ? DISMISS_TICKS : APPEAR_TICKS), 0.0F, 1.0F);
        float smooth = t * t * (3.0F - 2.0F * t);
        return isDismissing() ? (1.0F - smooth) * f_19804_.m_135370_(DISMISS_OPACITY) : smooth;
    }

    /**
     * Always 0; the partial tick is ignored.
     */
    public float manifestationLift(float partial) { return 0.0F; }
    /**
     * returnRecovery is cleared first, so a plain dismissal ends in discard. A reserved guard is
     * removed at once. The opacity must be read before DISMISS_START is set, because
     * manifestationAlpha changes branch once that value is non-negative. returnToFormation cancels
     * any swing and sets RETURNING, which is then cleared again.
     */
    void beginDismiss() {
        returnRecovery = false;
        if (isDismissing() || m_213877_()) return;
        if (isReserved()) { m_146870_(); return; }
        float opacity = manifestationAlpha(0.0F);
        returnToFormation();
        f_19804_.m_135381_(INTERCEPT_START, -1000L);
        f_19804_.m_135381_(RETURNING, false);
        f_19804_.m_135381_(DISMISS_OPACITY, opacity);
        f_19804_.m_135381_(DISMISS_START, m_9236_().m_46467_());
        RoyalGuardLocomotion.stop(this);
        m_20256_(Vec3.f_82478_);
        applyReserveFlags();
    }

    /**
     * The flag is set after beginDismiss, because beginDismiss clears it.
     */
    void recoverReturn() {
        if (!isReturning() || isDismissing() || isReserved()) return;
        beginDismiss();
        returnRecovery = true;
    }

    void setOrdered(boolean value) {
        f_19804_.m_135381_(ORDERED, value);
    }

    /**
     * Raw age with no clamp; when no swing is active, the -1000 start makes this about the current
     * time plus 1000.
     */
    public float attackAge(float partial) {
        return m_9236_().m_46467_() - f_19804_.m_135370_(ATTACK_START) + partial;
    }

    public boolean isSwinging() {
        return f_19804_.m_135370_(ATTACK_START) >= 0L;
    }


    public boolean compactAttack() {
        return f_19804_.m_135370_(COMPACT_ATTACK);
    }

    public float strikePitch() {
        return f_19804_.m_135370_(STRIKE_PITCH);
    }

    void setStrikePitch(float value) {
        f_19804_.m_135381_(STRIKE_PITCH, value);
    }

    public float cancelledAttackAge() {
        return f_19804_.m_135370_(ATTACK_CANCEL_AGE);
    }

    /**
     * Weight of the cancelled swing pose. It is 1 minus an eased curve of age/6, so it falls from
     * 1 at the cancel tick to 0 at 6 ticks, and is 0 outside that window.
     */
    public float attackRecovery(float partial) {
        float age = m_9236_().m_46467_() - f_19804_.m_135370_(ATTACK_CANCEL_START) + partial;
        return age < 0.0F || age >= 6.0F ? 0.0F : 1.0F - (float) net.minecraft.util.Mth.m_14197_(age / 6.0F);
    }
    /**
     * Stores the yaw and applies it to the entity, head and body rotation together so they do not
     * drift apart.
     */
    void faceAttack(float yaw) {
        attackYaw = yaw;
        m_146922_(yaw); m_5616_(yaw); f_20883_ = yaw;
    }

    /**
     * Drops any pending cancel blend before stamping the start. It then stops navigation, sets the
     * move target to the current position and zeroes velocity, so the guard swings in place.
     */
    void beginSwing(boolean compact) {
        f_19804_.m_135381_(ATTACK_CANCEL_START, -1000L);
        f_19804_.m_135381_(COMPACT_ATTACK, compact);
        f_19804_.m_135381_(ATTACK_START, m_9236_().m_46467_());
        m_21573_().m_26573_();
        m_21566_().m_6849_(m_20185_(), m_20186_(), m_20189_(), 0.0); m_20256_(Vec3.f_82478_);
    }

    /**
     * returnProgress is kept when already returning, so repeated calls do not restart the return.
     * A swing younger than 20 ticks is recorded as cancelled for the blend; for example, at 8
     * ticks ATTACK_CANCEL_AGE becomes 8. Settled and nextRepath are reset so movement plans again
     * from scratch.
     */
    public void returnToFormation() {
        if (!isReturning()) returnProgress.reset();
        if (isSwinging() && attackAge(0.0F) < 20.0F) {
            f_19804_.m_135381_(ATTACK_CANCEL_AGE, attackAge(0.0F));
            f_19804_.m_135381_(ATTACK_CANCEL_START, m_9236_().m_46467_());
        }
        setOrdered(false);
        f_19804_.m_135381_(ATTACK_START, -1000L);
        f_19804_.m_135381_(INTERCEPT_START, -1000L);
        f_19804_.m_135381_(RETURNING, true);
        settled = false; nextRepath = 0L; m_21573_().m_26573_(); m_20256_(Vec3.f_82478_);
    }

    void finishReturn() {
        returnProgress.reset();
        f_19804_.m_135381_(RETURNING, false);
        m_20256_(Vec3.f_82478_); stalledTicks = 0;
    }

    void finishSwing() {
        f_19804_.m_135381_(ATTACK_START, -1000L);
        f_19804_.m_135381_(ATTACK_CANCEL_START, -1000L);
    }


    /**
     * Same raw age scheme as attackAge, measured from INTERCEPT_START.
     */
    public float interceptAge(float partial) {
        return m_9236_().m_46467_() - f_19804_.m_135370_(INTERCEPT_START) + partial;
    }


    /**
     * True for ages 0 through 11 after INTERCEPT_START.
     */
    public boolean isIntercepting() {
        return interceptAge(0.0F) >= 0.0F && interceptAge(0.0F) < 12.0F;
    }


    /**
     * Blend that rises over the first 2 ticks and falls over the last 4. At age 1, in = 0.5 gives
     * 0.5 and out is 1, so the result is 0.5. At age 10, in is 1 and out = 0.5 gives 0.5.
     */
    public float blockAmount(float partial) {
        float age = interceptAge(partial);
        if (age < 0.0F || age >= 12.0F) return 0.0F;
        float in = net.minecraft.util.Mth.m_14036_(age / 2.0F, 0.0F, 1.0F);
        float out = net.minecraft.util.Mth.m_14036_((12.0F - age) / 4.0F, 0.0F, 1.0F);
        return Math.min(in * in * (3.0F - 2.0F * in), out * out * (3.0F - 2.0F * out));
    }


    /**
     * Uses deploy without animation and stamps INTERCEPT_START after it, so the final
     * applyReserveFlags sees the intercept. A first deploy still runs the manifestation hook.
     */
    void beginIntercept(Vec3 position, float yaw) {
        f_19804_.m_135381_(ATTACK_CANCEL_START, -1000L);
        f_19804_.m_135381_(RETURNING, false);
        setOrdered(false);
        f_19804_.m_135381_(ATTACK_START, -1000L);
        m_21573_().m_26573_();
        m_21566_().m_6849_(m_20185_(), m_20186_(), m_20189_(), 0.0);
        // The unanimated deploy clears revealAfterRecovery without starting the appear animation.
        deploy(position, yaw, false);
        f_19804_.m_135381_(INTERCEPT_START, m_9236_().m_46467_());
        setCompact(false); applyReserveFlags();
    }


    public boolean isReserved() {
        return f_19804_.m_135370_(RESERVED);
    }


    public boolean isCompact() {
        return f_19804_.m_135370_(COMPACT);
    }


    public void setCompact(boolean value) {
        f_19804_.m_135381_(COMPACT, value);
    }


    /**
     * Interpolates between last tick's and this tick's eased compact value.
     */
    public float compactAmount(float partial) {
        return net.minecraft.util.Mth.m_14179_(partial, oldCompactAmount, compactAmount);
    }


    /**
     * Puts the guard back in reserve. It clears dismissal, swing, intercept and return state,
     * halts movement and resets all movement bookkeeping.
     */
    void reserve() {
        returnRecovery = false;
        returnProgress.reset();
        f_19804_.m_135381_(DISMISS_START, -1000L);
        if (!isReserved()) reserveTicks = 0;
        f_19804_.m_135381_(ATTACK_CANCEL_START, -1000L);
        setOrdered(false);
        f_19804_.m_135381_(ATTACK_START, -1000L);
        f_19804_.m_135381_(RESERVED, true);
        f_19804_.m_135381_(INTERCEPT_START, -1000L);
        f_19804_.m_135381_(RETURNING, false);
        m_21573_().m_26573_();
        m_21566_().m_6849_(m_20185_(), m_20186_(), m_20189_(), 0.0);
        m_20256_(Vec3.f_82478_);
        destination = null; settled = false; followSpeed = 0.0; nextRepath = 0L; stalledTicks = 0;
        applyReserveFlags();
    }
    /**
     * Animated deploy, used for normal placement; intercepts call the private form with animation
     * off.
     */
    void deploy(Vec3 p, float yaw) { deploy(p, yaw, true); }
    /**
     * Moves the guard to p and sets every yaw field to the same value. It then clears RESERVED and
     * records p as progressPosition. The appear animation plays on the first manifestation, or
     * after a recovery, but only when animate is true.
     */
    private void deploy(Vec3 p, float yaw, boolean animate) {
        m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, yaw, 0.0F);
        f_20886_ = yaw; f_20885_ = yaw; f_20884_ = yaw; f_20883_ = yaw;
        m_20256_(Vec3.f_82478_); f_19789_ = 0.0F; m_6853_(true);
        f_19804_.m_135381_(RESERVED, false);
        progressPosition = p;
        if (animate && revealAfterRecovery) f_19804_.m_135381_(APPEAR_START, m_9236_().m_46467_());
        revealAfterRecovery = false;
        if (!manifested) {
            manifested = true;
            if (animate) f_19804_.m_135381_(APPEAR_START, m_9236_().m_46467_());
            RoyalGuardEscort.manifested(this);
        }
        applyReserveFlags();
    }


    /**
     * Recomputes the flags from state each time: the first and last follow RESERVED alone, and the
     * middle one is also set while intercepting, swinging, dismissing or appearing.
     */
    private void applyReserveFlags() {
        f_19794_ = isReserved();
        m_20242_(isReserved() || isIntercepting() || isSwinging() || isDismissing() || isAppearing());
        m_6842_(isReserved());
    }


    /**
     * A RESERVED change reapplies flags on both sides. On the client, leaving reserve or starting
     * an intercept arms snapPlacement. If an interpolation is already pending, the guard jumps
     * straight to its stored target.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (key == RESERVED) applyReserveFlags();
        if (!m_9236_().f_46443_) return;
        if (key == RESERVED) snapPlacement = !isReserved();
        if (key == INTERCEPT_START) snapPlacement = isIntercepting();
        if ((key == RESERVED || key == INTERCEPT_START) && snapPlacement && f_20903_ > 0)
            snapToPlacement(f_20904_, f_20905_, f_20906_, (float) f_20907_, (float) f_20908_);
    }


    /**
     * An armed snapPlacement is used up by the first update after leaving reserve; all other
     * updates go through the normal interpolation.
     */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        if (snapPlacement && !isReserved()) { snapPlacement = false; snapToPlacement(x, y, z, yaw, pitch); }
        else super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
    }
    /**
     * Sets the current, previous and interpolation positions and rotations to the same values, so
     * the renderer does not slide the guard in from its old spot.
     */
    private void snapToPlacement(double x, double y, double z, float yaw, float pitch) {
        super.m_6453_(x, y, z, yaw, pitch, 0, true); m_6034_(x, y, z);
        f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19790_ = x; f_19791_ = y; f_19792_ = z;
        m_146922_(yaw); f_19859_ = yaw; f_20886_ = yaw; f_20885_ = yaw; f_20884_ = yaw; f_20883_ = yaw;
        m_146926_(pitch); f_19860_ = pitch;
    }
    /**
     * Flags are applied before the inherited tick so movement that tick uses them. With
     * DISMISS_START 200, the server finishes the dismissal at tick 212.
     */
    @Override
    public void m_8119_() {
        applyReserveFlags();
        super.m_8119_();
        if (isDismissing()) {
            m_20256_(Vec3.f_82478_);
            if (!m_9236_().f_46443_ && m_9236_().m_46467_() - f_19804_.m_135370_(DISMISS_START) >= DISMISS_TICKS) {
                if (returnRecovery && RoyalGuardEscort.owns(this)) { reserve(); revealAfterRecovery = true; } else m_146870_();
            }
        }
        if (m_9236_().f_46443_ && !isReserved() && (isAppearing() || isDismissing())) manifestationParticles();
        if (m_9236_().f_46443_ && !isReserved()) keepClientFeetAboveSteps();
        // An intercept whose 12-tick window has run out sends the guard back to formation.
        if (!m_9236_().f_46443_ && f_19804_.m_135370_(INTERCEPT_START) >= 0L && !isIntercepting())
            returnToFormation();
        oldCompactAmount = compactAmount;
        // Moves at most 0.125 per tick toward the flag, so going from 0 to 1 takes 8 ticks.
        compactAmount += net.minecraft.util.Mth.m_14036_((isCompact() ? 1 : 0) - compactAmount, -0.125F, 0.125F);
        // Guards without a live escort owner are discarded, except while dismissing, so the fade
        // can finish.
        if (!m_9236_().f_46443_ && !isDismissing() && (owner == null || !RoyalGuardEscort.owns(this))) m_146870_();
    }

    /**
     * Spawns three dust particles each tick on a ring of radius 0.32 to 0.44 at the frame's front
     * height, clamped to 0.04..1.98. On every third tick one extra particle is added.
     */
    private void manifestationParticles() {
        RoyalGuardManifestation.Frame frame = manifestationFrame(0.0F);
        if (!frame.active()) return;
        double height = net.minecraft.util.Mth.m_14008_(frame.frontHeight(), 0.04, 1.98);
        for (int i = 0; i < 3; i++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0;
            double radius = 0.32 + f_19796_.m_188500_() * 0.12;
            double dx = Math.cos(angle), dz = Math.sin(angle);
            m_9236_().m_7106_(MANIFEST_DUST,
                    m_20185_() + dx * radius, m_20186_() + height + f_19796_.m_188500_() * 0.1, m_20189_() + dz * radius,
                    dx * 0.006, 0.028, dz * 0.006);
            if (i == 0 && f_19797_ % 3 == 0)
                m_9236_().m_7106_(ParticleTypes.f_123810_, m_20185_() + dx * radius, m_20186_() + height,
                        m_20189_() + dz * radius, dx * 0.008, 0.035, dz * 0.008);
        }
    }
    /**
     * Grows the box by 0.012 and finds the highest collision top touching it. The guard is raised
     * only if that top is above it by at most 1.01, no higher than 0.02 over the larger of two
     * earlier y values, and the lifted box passes the level check.
     */
    private void keepClientFeetAboveSteps() {
        AABB body = m_20191_().m_82406_(0.012);
        double floor = m_20186_();
        for (VoxelShape shape : m_9236_().m_186434_(this, body))
            for (AABB box : shape.m_83299_())
                if (box.m_82381_(body)) floor = Math.max(floor, box.f_82292_);
        if (floor <= m_20186_() || floor - m_20186_() > 1.01 || floor > Math.max(f_20905_, f_19855_) + 0.02) return;
        if (!m_9236_().m_45756_(this, body.m_82386_(0.0, floor - m_20186_(), 0.0))) return;
        m_6034_(m_20185_(), floor, m_20189_());
        // Also raises the earlier y values so interpolation does not pull the feet back down.
        f_19855_ = Math.max(f_19855_, floor); f_19791_ = Math.max(f_19791_, floor);
    }
    /**
     * These overrides return false or do nothing, switching off the matching inherited behaviours.
     */
    @Override public boolean m_6469_(DamageSource s, float a) { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_142066_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_7337_(Entity e) { return false; }
    @Override public void m_7334_(Entity e) {}
    @Override protected void m_6138_() {}
    @Override protected boolean m_7341_(Entity e) { return false; }
    @Override public boolean m_6573_(Player p) { return false; }
    @Override public boolean m_7301_(MobEffectInstance e) { return false; }
    @Override protected boolean m_6125_() { return false; }

    /**
     * Registers the guard's attribute set on the mod bus, including a 0.4 step height addition.
     */
    @Mod.EventBusSubscriber(modid = "mivaren", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class GuardAttributesRegistration {
        @SubscribeEvent public static void attributes(EntityAttributeCreationEvent event) {
            event.put(ModEntities.ROYAL_GUARD.get(), Mob.m_21552_()
                    .m_22268_(Attributes.f_22276_, 20.0)
                    .m_22268_(Attributes.f_22279_, 0.31)
                    .m_22268_(Attributes.f_22277_, 24.0)
                    .m_22268_(ForgeMod.STEP_HEIGHT_ADDITION.get(), 0.4).m_22265_());
        }
    }
}
