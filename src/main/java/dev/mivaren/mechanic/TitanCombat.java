/*
 * Runs the server side of a powered armour mode for players who wear all four Titan pieces. A
 * per-player CombatData in a static map holds deployment progress, active time, a wall-clock
 * cooldown, the current timed action, and any held or thrown target. Client input enters through
 * toggle, handleAction and tryPoweredJump. tick, called for each player, advances deployment,
 * attribute modifiers, the held target, the current action (whose impact fires at a set elapsed
 * tick) and thrown-target flights. State reaches clients as TitanStatePayload and
 * TitanImpactPayload packets. The cooldown deadline lives in the player's persisted NBT, so the
 * login, clone, dimension and save hooks must be called to keep it and to clean up the static
 * maps.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.network.TitanImpactPayload;
import dev.mivaren.network.TitanStatePayload;
import dev.mivaren.registry.ModItems;
import dev.mivaren.registry.ModSounds;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and methods; the private constructor means it is never instantiated, and
 * every per-player value lives in DATA rather than in fields here.
 */
public final class TitanCombat {
    /**
     * Deployment rises by 1/DEPLOY_TICKS on each requested tick and falls by 1/RETURN_TICKS
     * otherwise. A full deploy from 0 therefore takes 38 ticks, and a full return from 1 takes 28.
     */
    public static final int DEPLOY_TICKS = 38;
    public static final int RETURN_TICKS = 28;
    /**
     * Width and height of the box that canExpand tests around the player's feet before deployment
     * may begin.
     */
    public static final double POWERED_WIDTH = 1.70D;
    public static final double POWERED_HEIGHT = 3.05D;
    public static final double POWERED_JUMP_VELOCITY = 0.86D;
    /**
     * Total lengths of the timed actions in ticks, as returned by actionDuration; tickAction
     * counts actionTicksRemaining down from these.
     */
    private static final int LEFT_HOOK_TICKS = 16;
    private static final int RIGHT_HAMMER_TICKS = 19;
    private static final int DOUBLE_FIST_TICKS = 23;
    /**
     * Extra ticks after a punch's duration during which the next punch continues the combo. For
     * example, a left hook started at tick 100 sets comboExpiresAt to 100 + 16 + 18 = 134.
     */
    private static final int COMBO_WINDOW_TICKS = 18;
    /**
     * A press that arrives while the current action has 1 to 6 ticks left is stored as queuedInput
     * and started when the action ends, rather than being dropped.
     */
    public static final int INPUT_BUFFER_TICKS = 6;
    private static final int GRAB_TICKS = 11;
    private static final int THROW_TICKS = 12;
    private static final int SLAM_TICKS = 16;
    private static final int SHOVE_TICKS = 14;
    /**
     * Elapsed tick at which each punch's performPunch first runs. For example, the 16-tick left
     * hook strikes from elapsed 8, which leaves 8 ticks of recovery.
     */
    private static final int LEFT_HOOK_IMPACT_TICK = 8;
    private static final int RIGHT_HAMMER_IMPACT_TICK = 11;
    private static final int DOUBLE_FIST_IMPACT_TICK = 14;
    private static final int PUNCH_CONTACT_TICKS = 3;
    static final int PUNCH_PRESSURE_TICKS = 18;
    /**
     * Elapsed ticks at which tickAction triggers the grab contact, the throw release, the slam
     * impact and the shove impact.
     */
    private static final int GRAB_CONTACT_TICK = 6;
    private static final int THROW_RELEASE_TICK = 6;
    private static final int SLAM_IMPACT_TICK = 10;
    private static final int SHOVE_IMPACT_TICK = 7;
    /**
     * Number of checks a ThrowFlight gets before tickFlight drops it.
     */
    private static final int THROWN_COLLISION_TICKS = 24;
    /**
     * Maximum number of distinct entities that one thrown body can strike during a single flight.
     */
    static final int THROW_SECONDARY_LIMIT = 3;
    /**
     * NBT keys nested under Player.PERSISTED_NBT_TAG; the only value stored is the cooldown
     * deadline in epoch milliseconds.
     */
    private static final String PERSISTED_STATE_KEY = "AegisTitanState";
    private static final String COOLDOWN_END_KEY = "CooldownEndsAtMillis";

    /**
     * Fixed modifier ids. The update methods remove the modifier with the same id before adding a
     * new one, so each attribute carries at most one Titan modifier.
     */
    private static final ResourceLocation POWERED_MOVEMENT_ID = MivaRen.id("titan_powered_movement");
    private static final ResourceLocation POWERED_JUMP_ID = MivaRen.id("titan_powered_jump");
    private static final ResourceLocation POWERED_KNOCKBACK_ID =
        MivaRen.id("titan_powered_knockback_resistance");
    /**
     * Per-player state keyed by player UUID. data() creates entries lazily, the logout and clone
     * hooks remove them, and clear() empties the map.
     */
    private static final Map<UUID, CombatData> DATA = new HashMap<>();
    /**
     * Maps a victim's UUID to the game time until which it cannot be grabbed again. releaseHeld
     * writes entries, and grabImmune removes an entry once it has expired.
     */
    private static final Map<UUID, Long> GRAB_IMMUNITY_UNTIL = new HashMap<>();
    /**
     * Maps a held victim's UUID to its pilot's UUID, so a victim has at most one pilot. Grab,
     * collision and stagger queries skip any UUID found here.
     */
    private static final Map<UUID, UUID> HELD_BY = new HashMap<>();

    /**
     * Entity type tag whose members are always shoved rather than lifted.
     */
    public static final TagKey<EntityType<?>> UNLIFTABLE =
        TagKey.m_203882_(Registries.f_256939_, MivaRen.id("titan_unliftable"));

    /**
     * Set only for the length of hitPunch's damage call, so that
     * shouldCancelVanillaPunchKnockback, when asked during that call on the same thread, returns
     * true for that one entity.
     */
    private static final ThreadLocal<LivingEntity> PUNCH_DAMAGE_TARGET = new ThreadLocal<>();

    private TitanCombat() {}

    /**
     * Timed action kinds, each with a fixed byte id used in the state and impact packets.
     */
    public enum Action {
        IDLE(0),
        PUNCH_LEFT(1),
        PUNCH_RIGHT(2),
        GRAB(3),
        THROW(4),
        SLAM(5),
        SHOVE(6),
        PUNCH_FINISHER(7);

        private final byte networkId;

        Action(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return this.networkId;
        }

        /**
         * Scans all eight constants in turn; an unknown byte maps to IDLE instead of throwing.
         */
        public static Action fromNetwork(byte id) {
            for (Action action : values()) {
                if (action.networkId == id) {
                    return action;
                }
            }
            return IDLE;
        }
    }

    /**
     * Requires all four slots to hold their matching Titan items. Every combat entry point checks
     * this, directly or through validPilot.
     */
    public static boolean hasFullSet(LivingEntity entity) {
        return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.TITAN_HELMET.get())
            && entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.TITAN_CHESTPLATE.get())
            && entity.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.TITAN_LEGGINGS.get())
            && entity.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.TITAN_BOOTS.get());
    }

    /**
     * True if at least one slot holds a Titan item. tick uses this to decide whether to create
     * state, and the login and clone hooks use it to decide whether to sync.
     */
    public static boolean hasAnyPiece(LivingEntity entity) {
        return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.TITAN_HELMET.get())
            || entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.TITAN_CHESTPLATE.get())
            || entity.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.TITAN_LEGGINGS.get())
            || entity.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.TITAN_BOOTS.get());
    }

    /**
     * Scales damage by 1 minus the reduction, where the reduction is the configured value times
     * smoothStep of deployment. With a configured 0.4 at deployment 0.5, smoothStep gives 0.5 and
     * the reduction is 0.2, so 10 damage becomes 8. Damage that is zero or negative, damage in
     * either excluded damage-type tag, a missing set, absent state or zero deployment all return
     * the damage unchanged.
     */
    public static float modifyIncomingDamage(ServerPlayer player, DamageSource source, float damage) {
        if (damage <= 0.0F || !hasFullSet(player) || source.m_269533_(DamageTypeTags.f_268490_)
            || source.m_269533_(DamageTypeTags.f_268549_)) {
            return damage;
        }
        CombatData data = DATA.get(player.m_20148_());
        if (data == null || data.deployment <= 0.0F) {
            return damage;
        }
        float reduction = AegisConfig.titanDamageReduction()
            * smoothStep(Mth.m_14036_(data.deployment, 0.0F, 1.0F));
        return damage * (1.0F - reduction);
    }

    /**
     * Returns 1.0 without a full set, without state, or at zero deployment. Otherwise the result
     * comes from the smoothed deployment, 1.0 and the configured fall multiplier.
     */
    public static float fallDamageMultiplier(ServerPlayer player) {
        if (!hasFullSet(player)) {
            return 1.0F;
        }
        CombatData data = DATA.get(player.m_20148_());
        if (data == null || data.deployment <= 0.0F) {
            return 1.0F;
        }
        float progress = smoothStep(Mth.m_14036_(data.deployment, 0.0F, 1.0F));
        return Mth.m_14179_(progress, 1.0F, AegisConfig.titanFallDamageMultiplier());
    }

    /**
     * Counts a titan as present while it is requested or, after release, until deployment has
     * fallen to 0.01 or below.
     */
    public static boolean isPresent(ServerPlayer player) {
        CombatData data = DATA.get(player.m_20148_());
        return data != null && (data.requested || data.deployment > 0.01F);
    }

    /**
     * The checks run in a set order. A missing set forces a return and shows a message. A titan
     * that is already requested is sent back with the cooldown applied. Otherwise pilot validity,
     * then the cooldown, then free space must all pass before the request is made. The cooldown
     * message rounds ticks up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2.
     */
    public static void toggle(ServerPlayer player) {
        CombatData data = data(player);
        // Recomputes cooldownTicks from the wall-clock deadline first, so that the cooldown check
        // below sees the time that has passed since the last tick.
        refreshCooldown(data);
        if (!hasFullSet(player)) {
            // beginReturn extends the cooldown only if the titan was requested, so pressing toggle
            // without a full set adds no penalty to an idle player.
            beginReturn(player, data, true);
            player.m_5661_(Component.m_237115_("message.mivaren.titan_full_set_required"), true);
            syncTracking(player, data);
            return;
        }
        if (data.requested) {
            beginReturn(player, data, true);
            return;
        }
        if (!validPilot(player)) {
            return;
        }
        if (data.cooldownTicks > 0) {
            player.m_5661_(Component.m_237110_("message.mivaren.titan_cooldown", ((data.cooldownTicks + 19) / 20)),
                true);
            syncOwner(player, data);
            return;
        }
        if (!canExpand(player)) {
            player.m_5661_(Component.m_237115_("message.mivaren.titan_no_space"), true);
            syncOwner(player, data);
            return;
        }
        // Starting a deployment resets the action and combo state and forgets the last press
        // sequence, so the first action press after deploying is compared against null.
        data.requested = true;
        data.activeTicksRemaining = AegisConfig.titanActiveTicks();
        data.action = Action.IDLE;
        data.actionTicksRemaining = 0;
        data.actionDuration = 0;
        data.lastActionSequence = null;
        resetCombo(data);
        player.m_6858_(false);
        // While requested, savePersistent stores a deadline that already includes the recovery
        // owed for the time used so far.
        savePersistent(player, data);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12009_, SoundSource.PLAYERS, 0.78F,
            0.64F);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12312_, SoundSource.PLAYERS, 0.72F,
            0.56F);
        syncTracking(player, data);
    }

    /**
     * Press sequences are de-duplicated before anything else, and the sequence is recorded even
     * when the pilot is not ready or deployment is below 0.965. During an action, a press is
     * buffered only in the last INPUT_BUFFER_TICKS ticks, and for non-punch actions only after the
     * impact has fired; earlier presses are dropped. When idle, a secondary press with nothing to
     * grab only plays a sound. A primary press always resolves to a punch or a throw.
     */
    public static void handleAction(ServerPlayer player, boolean primary, int sequence) {
        CombatData data = DATA.get(player.m_20148_());
        if (data == null || !GravitonBalance.isNewPressSequence(sequence, data.lastActionSequence)) {
            return;
        }
        data.lastActionSequence = sequence;
        if (!validPilot(player) || !data.requested || data.deployment < 0.965F) {
            return;
        }

        if (data.action != Action.IDLE) {
            if (data.actionTicksRemaining > 0 && data.actionTicksRemaining <= INPUT_BUFFER_TICKS
                && (isPunch(data.action) || data.impactApplied)) {
                QueuedInput input = resolveInput(player, data, primary);
                if (input != null) {
                    data.queuedInput = input;
                    syncOwner(player, data);
                }
            }
            return;
        }

        QueuedInput input = resolveInput(player, data, primary);
        if (input == null && !primary) {
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12058_, SoundSource.PLAYERS,
                0.4F, 1.2F);
            return;
        }
        executeInput(player, data, input);
    }

    /**
     * Full set plus several entity-state checks on the player. tick forces a return on the first
     * tick this fails while the titan is requested.
     */
    private static boolean validPilot(ServerPlayer player) {
        return hasFullSet(player) && player.m_6084_() && !player.m_5833_() && !player.m_20159_()
            && !player.m_5803_() && !player.m_21255_();
    }

    /**
     * While holding something, primary becomes THROW and secondary becomes SLAM, both aimed at the
     * held UUID. Otherwise primary is the next combo punch, and secondary picks the best grab
     * candidate, choosing SHOVE for anything isTooLargeToLift accepts. Returns null only when a
     * secondary press finds no target.
     */
    private static QueuedInput resolveInput(ServerPlayer player, CombatData data, boolean primary) {
        LivingEntity held = held(player, data);
        if (held != null) {
            return new QueuedInput(primary ? Action.THROW : Action.SLAM, held.m_20148_());
        }
        if (primary) {
            return new QueuedInput(nextPunch(data), null);
        }
        LivingEntity target = findGrabTarget(player);
        if (target == null) {
            return null;
        }
        return new QueuedInput(isTooLargeToLift(target) ? Action.SHOVE : Action.GRAB, target.m_20148_());
    }

    /**
     * Revalidates an input at the moment it runs, because a queued input may have been resolved up
     * to six ticks earlier. Returns false when nothing starts, so tickAction knows it must sync by
     * itself.
     */
    private static boolean executeInput(ServerPlayer player, CombatData data, QueuedInput input) {
        if (input == null || !validPilot(player) || !data.requested || data.deployment < 0.965F) {
            return false;
        }
        LivingEntity held = held(player, data);
        if (input.action == Action.THROW || input.action == Action.SLAM) {
            // A throw or slam needs the very entity recorded in the input to still be held and
            // attackable; a stale queued throw after the target was dropped does nothing.
            if (held == null || !held.m_20148_().equals(input.target) || !canAttack(player, held)) {
                return false;
            }
            startAction(player, data, input.action, actionDuration(input.action));
            return true;
        }
        // Punches, grabs and shoves are refused while something is held.
        if (held != null) {
            return false;
        }
        if (isPunch(input.action)) {
            // The punch kind stored in the input is not used here; startNextPunch picks the strike
            // from the combo step as it stands when the input runs.
            startNextPunch(player, data);
            return true;
        }
        LivingEntity target = living(player.m_284548_(), input.target);
        // A grab or shove target is checked again for reach, immunity and another pilot's hold,
        // because it may have moved or been grabbed since the press.
        if (!stillReachable(player, target) || grabImmune(target) || HELD_BY.containsKey(input.target)) {
            return false;
        }
        // Grabbing or shoving ends the punch combo, so the next punch starts from the left hook.
        resetCombo(data);
        data.pendingTarget = target.m_20148_();
        Action action = isTooLargeToLift(target) ? Action.SHOVE : Action.GRAB;
        startAction(player, data, action, actionDuration(action));
        return true;
    }

    /**
     * Accepts a jump only when deployment is at least 0.98, the player is on the ground or was
     * within the last 2 ticks (lastGroundedTick is recorded in tick), and at least 4 ticks have
     * passed since the last boost. On success it records the boost tick and starts a 13-tick
     * exhaust counter.
     */
    public static boolean tryPoweredJump(ServerPlayer player) {
        CombatData data = DATA.get(player.m_20148_());
        boolean groundedRecently = data != null
            && (player.m_20096_() || player.f_19797_ - data.lastGroundedTick <= 2);
        if (data == null || !data.requested || data.deployment < 0.98F || !validPilot(player)
            || !groundedRecently || player.f_19797_ - data.lastBoostTick < 4) {
            return false;
        }
        player.m_183634_();
        data.lastBoostTick = player.f_19797_;
        data.exhaustTicks = 13;
        // The post-decrement emits the first burst with 13 and leaves 12 for tickJetExhaust to
        // continue from on later ticks.
        emitJetExhaust(player, data.exhaustTicks--);
        player.m_284548_().m_5594_(null, player.m_20183_(), ModSounds.TITAN_THRUSTER_IGNITE.get(),
            SoundSource.PLAYERS, 0.78F, 1.0F);
        return true;
    }

    /**
     * Per-tick driver for one player. State is created only once the player wears any piece, so
     * bare players cost a single map lookup each tick.
     */
    public static void tick(ServerPlayer player) {
        CombatData data = DATA.get(player.m_20148_());
        if (data == null) {
            if (!hasAnyPiece(player)) {
                return;
            }
            data = data(player);
        }
        // validPilot is evaluated once and reused below for the forced return and for the hurtbox
        // update.
        boolean valid = validPilot(player);
        if (player.m_20096_()) {
            data.lastGroundedTick = player.f_19797_;
        }
        if (!valid && data.requested) {
            beginReturn(player, data, true);
        }
        // When the cooldown reaches zero on this tick, saving lets savePersistent drop the stored
        // deadline key, since the deadline is no longer in the future.
        int previousCooldown = data.cooldownTicks;
        refreshCooldown(data);
        if (previousCooldown > 0 && data.cooldownTicks == 0) {
            savePersistent(player, data);
        }
        // An idle pilot whose combo window has passed goes back to the left hook. During an action
        // the window is still ahead, because startNextPunch sets it past the action's end.
        if (data.action == Action.IDLE && data.comboStep != 0 && player.f_19797_ > data.comboExpiresAt) {
            resetCombo(data);
        }

        float previousDeployment = data.deployment;
        float step = data.requested
            ? 1.0F / DEPLOY_TICKS
            : 1.0F / RETURN_TICKS;
        // Each requested tick adds 1/38, about 0.0263; each other tick subtracts 1/28. The result
        // is kept within 0..1. The deployment advancement is awarded once, on the tick deployment
        // crosses 0.999 while requested.
        data.deployment = Mth.m_14036_(data.deployment + (data.requested ? step : -step), 0.0F, 1.0F);
        if (data.requested && previousDeployment < 0.999F && data.deployment >= 0.999F) {
            awardTitanAdvancement(player, "deployment");
        }
        // Modifiers and hurtboxes are updated every tick from the new deployment value, so they
        // also shrink smoothly during the return.
        updateMovementModifier(player, data.deployment);
        updateJumpModifier(player, data.deployment);
        updateKnockbackModifier(player, data.deployment);
        TitanHurtboxes.update(player, data.deployment, valid);

        if (data.requested) {
            player.m_6858_(false);
            enforceMovementLimit(player);
            // The active timer counts down only at full deployment. When it reaches 0, beginReturn
            // runs with the cooldown applied.
            if (data.deployment >= 0.999F && data.activeTicksRemaining > 0) {
                data.activeTicksRemaining--;
                if (data.activeTicksRemaining == 0) {
                    beginReturn(player, data, true);
                }
            }
            // A save every 20 ticks keeps the stored deadline in step with the recovery owed while
            // the titan stays deployed.
            if (player.f_19797_ % 20 == 0) {
                savePersistent(player, data);
            }
        }

        // The held target is repositioned before tickAction runs, so a throw or slam impact acts
        // on the target at this tick's anchor; flights are advanced last, after any throw has
        // released.
        tickJetExhaust(player, data);
        tickHeldTarget(player, data);
        tickAction(player, data);
        tickThrownTarget(player, data);

        // Broadcasts every 2 ticks while requested or still deployed, and every 10 ticks when
        // fully retracted.
        if (player.f_19797_ % ((data.requested || data.deployment > 0.0F) ? 2 : 10) == 0) {
            syncTracking(player, data);
        }
    }

    /**
     * Stops the exhaust when the titan is no longer requested, deployment is below 0.98, upward
     * velocity is 0.015 or less, or the player is grounded more than one tick after the boost.
     * Otherwise it emits one burst per tick until the counter runs out.
     */
    private static void tickJetExhaust(ServerPlayer player, CombatData data) {
        if (data.exhaustTicks <= 0) {
            return;
        }
        if (!data.requested || data.deployment < 0.98F || player.m_20184_().f_82480_ <= 0.015D
            || (player.m_20096_() && player.f_19797_ > data.lastBoostTick + 1)) {
            data.exhaustTicks = 0;
            return;
        }
        emitJetExhaust(player, data.exhaustTicks--);
    }

    /**
     * The right vector (-z, 0, x) is perpendicular to the body's horizontal facing. Two ports sit
     * 1.73 above the feet and 0.57 behind, at 0.49 to either side.
     */
    private static void emitJetExhaust(ServerPlayer player, int remaining) {
        ServerLevel level = player.m_284548_();
        net.minecraft.world.phys.Vec3 forward = bodyForward(player);
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-forward.f_82481_, 0.0D,
            forward.f_82479_);
        // Exhaust drifts slightly backward and downward.
        net.minecraft.world.phys.Vec3 exhaust = forward.m_82490_(-0.035D).m_82520_(0.0D, -0.17D, 0.0D);
        for (int side : new int[] {-1, 1}) {
            // One port on each side of the back.
            net.minecraft.world.phys.Vec3 port = player.m_20182_().m_82520_(0.0D, 1.73D, 0.0D)
                .m_82549_(forward.m_82490_(-0.57D)).m_82549_(right.m_82490_(side * 0.49D));
            level.m_8767_(ParticleTypes.f_175834_, port.f_82479_, port.f_82480_, port.f_82481_, 0,
                exhaust.f_82479_, exhaust.f_82480_, exhaust.f_82481_, 1.0D);
            // The extra particle appears only for remaining values 13 down to 7, that is, the
            // first seven bursts of a boost.
            if (remaining >= 7) {
                level.m_8767_(ParticleTypes.f_123744_, port.f_82479_, port.f_82480_ - 0.05D,
                    port.f_82481_, 0, exhaust.f_82479_ * 0.72D, exhaust.f_82480_ * 1.18D,
                    exhaust.f_82481_ * 0.72D, 1.0D);
            }
            level.m_8767_(ParticleTypes.f_123762_, port.f_82479_, port.f_82480_ - 0.11D, port.f_82481_,
                0, exhaust.f_82479_ * 0.55D, exhaust.f_82480_ * 0.62D, exhaust.f_82481_ * 0.55D, 1.0D);
        }
    }

    /**
     * Resets to IDLE when there is no action or no ticks remain. Otherwise it computes elapsed as
     * duration minus remaining before the decrement: a 16-tick left hook has elapsed 0 on its
     * first tick and first reaches its impact check when 8 ticks remain.
     */
    private static void tickAction(ServerPlayer player, CombatData data) {
        if (data.action == Action.IDLE || data.actionTicksRemaining <= 0) {
            data.action = Action.IDLE;
            data.actionTicksRemaining = 0;
            data.actionDuration = 0;
            return;
        }
        int elapsed = data.actionDuration - data.actionTicksRemaining;
        // The impact fires on the first tick where elapsed reaches the action's impact tick.
        // performPunch may leave impactApplied false so that the check repeats on later ticks.
        if (!data.impactApplied) {
            switch (data.action) {
                case PUNCH_LEFT -> { if (elapsed >= LEFT_HOOK_IMPACT_TICK) performPunch(player, data); }
                case PUNCH_RIGHT -> { if (elapsed >= RIGHT_HAMMER_IMPACT_TICK) performPunch(player, data); }
                case PUNCH_FINISHER -> { if (elapsed >= DOUBLE_FIST_IMPACT_TICK) performPunch(player, data); }
                case GRAB -> { if (elapsed >= GRAB_CONTACT_TICK) performGrab(player, data); }
                case THROW -> { if (elapsed >= THROW_RELEASE_TICK) performThrow(player, data); }
                case SLAM -> { if (elapsed >= SLAM_IMPACT_TICK) performSlam(player, data); }
                case SHOVE -> { if (elapsed >= SHOVE_IMPACT_TICK) performShove(player, data); }
                default -> {}
            }
        }
        // The decrement applies even if the impact started a new action. A grab that turns into a
        // shove therefore begins at 13 of its 14 ticks, with impactApplied reset so the shove
        // still fires.
        data.actionTicksRemaining--;
        if (data.actionTicksRemaining <= 0) {
            // The queued input is read before the reset, because the reset clears queuedInput.
            // startAction syncs on its own, so an explicit sync is needed only when nothing new
            // starts and clients must learn that the action ended.
            QueuedInput queued = data.queuedInput;
            data.action = Action.IDLE;
            data.actionDuration = 0;
            data.pendingTarget = null;
            data.impactApplied = false;
            data.queuedInput = null;
            if (!executeInput(player, data, queued)) {
                syncTracking(player, data);
            }
        }
    }

    /**
     * Freezes the swing geometry (feet, facing, eye, look and volume) in punchFrame on the first
     * contact tick. Retry ticks therefore test the same swing even if the player turns, and
     * startAction clears the frame for the next action.
     */
    private static void performPunch(ServerPlayer player, CombatData data) {
        Action strike = data.action;
        boolean finisher = strike == Action.PUNCH_FINISHER;
        int contactTick = switch (strike) {
            case PUNCH_RIGHT -> RIGHT_HAMMER_IMPACT_TICK;
            case PUNCH_FINISHER -> DOUBLE_FIST_IMPACT_TICK;
            default -> LEFT_HOOK_IMPACT_TICK;
        };
        // Number of ticks past the strike's contact tick. A left hook first checks at elapsed 8
        // (age 0), retries at age 1, and whiffs at age 2 if nothing was found.
        int contactAge = data.actionDuration - data.actionTicksRemaining - contactTick;
        if (data.punchFrame == null) {
            Vec3 feet = player.m_20182_();
            data.punchFrame = new PunchFrame(feet, horizontalForward(player), player.m_146892_(),
                player.m_20154_(), punchVolume(feet, horizontalForward(player), finisher));
        }
        PunchFrame frame = data.punchFrame;
        net.minecraft.world.phys.Vec3 forward = frame.forward();
        // Used only as the finisher's splash centre: 1.35 up and 2.35 along the frozen facing.
        net.minecraft.world.phys.Vec3 center = frame.feet().m_82520_(0.0D, 1.35D, 0.0D)
            .m_82549_(forward.m_82490_(finisher ? 2.35D : 2.15D));
        LivingEntity primary = selectMeleeTarget(player, frame.volume(), frame.eye(), frame.look());
        // With no target, the punch waits up to two retry ticks before it commits to a whiff. The
        // whiff sets impactApplied, plays a swing sound, and sends outcome 0 with strength 85 for
        // the finisher or 55 otherwise.
        if (primary == null) {
            if (contactAge < 2) {
                return;
            }
            data.impactApplied = true;
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS,
                finisher ? 0.72F : 0.48F, finisher ? 0.56F : 0.72F);
            sendImpact(player, strike, (byte) 0, finisher ? 85 : 55);
            return;
        }

        // impactApplied is set before any damage, so an exception or a refused hit cannot cause a
        // second strike on a later tick.
        data.impactApplied = true;
        LivingEntity primaryTarget = primary;
        net.minecraft.world.phys.Vec3 contactPoint =
            TitanMeleeTargeting.visibleContact(player, frame.volume(), primaryTarget.m_20191_())
                .orElse(frame.volume().origin());
        float primaryMultiplier = punchDamageMultiplier(strike);
        // Blocking is checked before the hit is applied, so the reported outcome reflects the
        // target's state at the moment of contact.
        boolean primaryShield = primaryTarget.m_21275_(player.m_269291_().m_269075_(player));
        // Primary damage is the configured punch damage times the strike multiplier: 1.0 for the
        // left, 1.15 for the right, 1.42 for the finisher. Knockback is measured from the frozen
        // feet position.
        boolean connected =
            hitPunch(player, primaryTarget, AegisConfig.titanPunchDamage() * primaryMultiplier,
                punchKnockback(strike, false), frame.feet());
        // Directed cues and effects follow resolved contact state, not swing intent.
        net.minecraft.world.phys.Vec3 effectDirection =
            TitanCombatEffects.strikeDirection(strike, forward);
        TitanCombatEffects.contact(player, strike, contactPoint, effectDirection, connected, primaryShield,
            false);
        byte feedbackOutcome = TitanImpactPayload.contactOutcome(connected, primaryShield);
        // Only a connected right hammer adds an 18-tick effect with amplifier 1 to the primary
        // target.
        if (connected && strike == Action.PUNCH_RIGHT) {
            primaryTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18, 1, false, false, true));
        }

        // Splash radius is 1.35 around the primary target, or 3.15 around the finisher's forward
        // centre. The finisher's splash volume reuses the frame's origin, reach and heights, with
        // 0.42 as its last argument instead of the frame's 0.05.
        double splash = finisher ? 3.15D : 1.35D;
        net.minecraft.world.phys.Vec3 splashCenter =
            finisher ? center : primaryTarget.m_20182_();
        TitanMeleeTargeting.Volume splashVolume = finisher
            ? new TitanMeleeTargeting.Volume(frame.volume().origin(), forward, frame.volume().reach(),
                frame.volume().minimumY(), frame.volume().maximumY(), 0.42D)
            : frame.volume();
        int secondaryEffects = 0;
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class,
            AABB.m_165882_(splashCenter.m_82520_(0.0D, 0.35D, 0.0D), splash * 2.0D, 2.8D, splash * 2.0D),
            target -> target != primaryTarget && canAttack(player, target))) {
            AABB box = target.m_20191_();
            // A secondary target must lie within the horizontal radius and have a contact point
            // within the radius (1.35 squared is about 1.82, with a tiny tolerance). That point
            // needs a clear line from both the swing origin and the primary contact point, so
            // splash cannot pass through walls behind the first target.
            if (!TitanMeleeTargeting.withinHorizontalRadius(box, splashCenter, splash)
                || splashVolume.contacts(box).stream().noneMatch(point ->
                    point.m_82546_(splashCenter).m_165925_() <= splash * splash + 1.0E-7D
                        && TitanMeleeTargeting.clear(player, frame.volume().origin(), point)
                        && TitanMeleeTargeting.clear(player, contactPoint, point))) {
                continue;
            }
            boolean shield = target.m_21275_(player.m_269291_().m_269075_(player));
            net.minecraft.world.phys.Vec3 secondaryPoint =
                TitanMeleeTargeting.visibleContact(player, splashVolume, box).orElse(contactPoint);
            // Splash damage is the configured splash value, times 1.18 for the finisher, and uses
            // the strike's secondary knockback.
            boolean secondaryConnected = hitPunch(player, target,
                AegisConfig.titanPunchSplashDamage() * (finisher ? 1.18F : 1.0F),
                punchKnockback(strike, true), frame.feet());
            connected |= secondaryConnected;
            // Contact effects are spawned for only the first three secondary targets; damage still
            // applies to every target that passes the checks.
            if (secondaryEffects++ < 3) {
                TitanCombatEffects.contact(player, Action.SHOVE, secondaryPoint, forward,
                    secondaryConnected, shield, false);
            }
        }
        impactEffects(player.m_284548_(), primaryTarget.m_20182_()
            .m_82520_(0.0D, primaryTarget.m_20206_() * 0.55D, 0.0D), finisher);
        if (finisher) {
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS,
                0.34F, 0.62F);
        }
        // A grounded puncher is nudged forward along the frozen facing by 0.045, or 0.08 for the
        // finisher.
        if (player.m_20096_()) {
            double drive = finisher ? 0.08D : 0.045D;
            player.m_20256_(player.m_20184_().m_82520_(forward.f_82479_ * drive, 0.0D,
                forward.f_82481_ * drive));
            player.f_19864_ = true;
        }
        // Strength of the impact feedback sent to the owner: 125 for the finisher, 96 for the
        // right hammer, 82 for the left hook.
        sendImpact(player, strike, feedbackOutcome, finisher
            ? 125
            : strike == Action.PUNCH_RIGHT
                ? 96 : 82);
    }

    /**
     * Builds the punch volume from chest height, 1.35 above the feet. Normal punches reach 3.775
     * and cover feet to feet + 2.70. The finisher reaches 5.15 and covers feet - 0.20 to feet +
     * 2.90.
     */
    static TitanMeleeTargeting.Volume punchVolume(net.minecraft.world.phys.Vec3 feet,
        net.minecraft.world.phys.Vec3 forward, boolean finisher) {
        return new TitanMeleeTargeting.Volume(feet.m_82520_(0.0D, 1.35D, 0.0D), forward,
            finisher ? 5.15D : 3.775D,
            feet.f_82480_ + (finisher ? -0.20D : 0.0D),
            feet.f_82480_ + (finisher ? 2.90D : 2.70D),
            finisher ? 0.05D : 0.28D);
    }

    /**
     * Takes attackable entities inside the volume's bounds that have a visible contact point, and
     * picks the lowest aim score from TitanMeleeTargeting.aim over reach + 3. Ties are broken by
     * the integer from Entity::m_19879_, so the choice does not depend on query order.
     */
    private static LivingEntity selectMeleeTarget(ServerPlayer player, TitanMeleeTargeting.Volume volume,
        net.minecraft.world.phys.Vec3 eye, net.minecraft.world.phys.Vec3 look) {
        return player.m_284548_().m_6443_(LivingEntity.class, volume.bounds(),
            target -> canAttack(player, target)).stream()
            .filter(target -> TitanMeleeTargeting.visibleContact(
                player, volume, target.m_20191_()).isPresent())
            .min(Comparator
                .comparing((LivingEntity target) -> TitanMeleeTargeting.aim(eye, look,
                    target.m_20191_(), volume.reach() + 3.0D))
                .thenComparingInt(Entity::m_19879_))
            .orElse(null);
    }

    /**
     * impactApplied is set first, so a failed grab does not retry. A target that has become too
     * large to lift turns the action into a shove. Otherwise the target is held only if
     * TitanGrabPlacement can move it completely to the anchor.
     */
    private static void performGrab(ServerPlayer player, CombatData data) {
        data.impactApplied = true;
        LivingEntity target = living(player.m_284548_(), data.pendingTarget);
        if (!stillReachable(player, target) || grabImmune(target) || HELD_BY.containsKey(target.m_20148_())) {
            data.pendingTarget = null;
            return;
        }
        if (isTooLargeToLift(target)) {
            startAction(player, data, Action.SHOVE, SHOVE_TICKS);
            return;
        }
        net.minecraft.world.phys.Vec3 anchor = heldAnchor(player, data, target);
        Optional<TitanGrabPlacement.Move> move = TitanGrabPlacement.towards(player, target, anchor);
        if (move.isEmpty() || !move.get().complete()) {
            data.pendingTarget = null;
            return;
        }
        data.heldTarget = target.m_20148_();
        data.heldEntityReference = target;
        data.heldPilotReference = player;
        // The flag read by m_20068_ is saved so that releaseHeld and clearHeld can restore it
        // through m_20242_ after the target has been held with the flag set to true.
        data.heldOriginalNoGravity = target.m_20068_();
        data.holdTicks = 0;
        // HELD_BY is registered before the first move, so other pilots' grab searches skip this
        // target from now on.
        HELD_BY.put(target.m_20148_(), player.m_20148_());
        data.heldLastPilotPosition = player.m_20182_();
        target.m_20242_(true);
        setHeldPosition(target, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        data.heldLastSafePosition = target.m_20182_();
        target.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        target.m_183634_();
        player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12011_, SoundSource.PLAYERS, 0.82F,
            0.62F);
        syncTracking(player, data);
    }

    /**
     * Deals half the configured throw damage at release, then launches the target along the look
     * vector with its vertical part raised to at least -0.08. Looking level along (0, 0, 1) gives
     * a velocity of (0, 0.36, 1.72). A flight is tracked only if the target survives the release
     * damage.
     */
    private static void performThrow(ServerPlayer player, CombatData data) {
        data.impactApplied = true;
        LivingEntity target = held(player, data);
        if (target == null) {
            clearHeld(data);
            return;
        }
        target.m_6469_(player.m_269291_().m_269075_(player), throwReleaseDamage());
        net.minecraft.world.phys.Vec3 direction = player.m_20154_().m_82541_();
        direction = new net.minecraft.world.phys.Vec3(direction.f_82479_,
            Math.max(-0.08D, direction.f_82480_), direction.f_82481_).m_82541_();
        // releaseHeld applies the grab immunity, restores the saved flag and sets the velocity
        // before the flight starts from the target's new state.
        releaseHeld(data, target, direction.m_82490_(1.72D).m_82520_(0.0D, 0.36D, 0.0D));
        sendImpact(player, Action.THROW, (byte) 4, 85);
        if (target.m_6084_()) {
            data.flights.add(new ThrowFlight(target));
        }
        awardTitanAdvancement(player, "mastery");
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12057_, SoundSource.PLAYERS, 0.95F,
            0.60F);
        syncTracking(player, data);
    }

    /**
     * Looks for a landing at TitanSlamSurface.end and needs a complete placement move to the
     * landing's feet position. If either is missing, the target is released in place and an impact
     * with outcome 0 and strength 0 is sent.
     */
    private static void performSlam(ServerPlayer player, CombatData data) {
        data.impactApplied = true;
        LivingEntity target = held(player, data);
        if (target == null) {
            clearHeld(data);
            return;
        }
        TitanSlamSurface.Landing ground =
            TitanSlamSurface.find(player, target, TitanSlamSurface.end(player));
        Optional<TitanGrabPlacement.Move> placement = ground == null
            ? Optional.empty()
            : TitanGrabPlacement.towards(player, target, ground.feet());
        if (ground == null || placement.isEmpty() || !placement.get().complete()) {
            // A blocked slam just releases the target.
            releaseHeld(data, target, net.minecraft.world.phys.Vec3.f_82478_);
            sendImpact(player, Action.SLAM, (byte) 0, 0);
            syncTracking(player, data);
            return;
        }
        net.minecraft.world.phys.Vec3 destination = ground.feet();
        net.minecraft.world.phys.Vec3 impact = ground.contact();
        // The target is moved to the landing before damage, so the hit lands at the slam point. It
        // is then released with zero velocity; the effect and the stagger follow only if the
        // damage call returned true.
        setHeldPosition(target, destination.f_82479_, destination.f_82480_, destination.f_82481_);
        boolean connected = target.m_6469_(player.m_269291_().m_269075_(player),
            AegisConfig.titanSlamDamage());
        releaseHeld(data, target, net.minecraft.world.phys.Vec3.f_82478_);
        if (connected) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, 2, false, false, true));
            slamStagger(player, target, impact);
        }
        impactEffects(player.m_284548_(), impact.m_82520_(0.0D, 0.03D, 0.0D), true);
        TitanCombatEffects.surface(player, Action.SLAM, impact,
            new net.minecraft.world.phys.Vec3(0.0D, 1.0D, 0.0D),
            new net.minecraft.world.phys.Vec3(0.0D, -1.0D, 0.0D));
        sendImpact(player, Action.SLAM, (byte) 5, 115);
        syncTracking(player, data);
    }

    /**
     * Searches a box of the configured radius horizontally, from 1.2 below to 1.75 above the
     * impact. It skips the slammed target, held entities, entities for which m_6673_ returns true
     * with the pilot's damage source, and anything TitanSlamSurface.reaches rejects.
     */
    private static void slamStagger(ServerPlayer player, LivingEntity target,
        net.minecraft.world.phys.Vec3 impact) {
        double radius = AegisConfig.titanSlamRadius();
        for (LivingEntity nearby : player.m_284548_().m_6443_(LivingEntity.class,
            new AABB(impact.f_82479_ - radius, impact.f_82480_ - 1.2D, impact.f_82481_ - radius,
                impact.f_82479_ + radius, impact.f_82480_ + 1.75D, impact.f_82481_ + radius),
            nearby -> nearby != target && canAttack(player, nearby)
                && !HELD_BY.containsKey(nearby.m_20148_()))) {
            if (nearby.m_6673_(player.m_269291_().m_269075_(player))
                || !TitanSlamSurface.reaches(player, impact, nearby, radius)) {
                continue;
            }
            net.minecraft.world.phys.Vec3 away = nearby.m_20182_().m_82546_(impact)
                .m_82542_(1.0D, 0.0D, 1.0D);
            // An entity standing right over the impact has no horizontal away direction, so the
            // pilot's body facing is used instead.
            if (away.m_82556_() < 1.0E-6D) {
                away = bodyForward(player);
            }
            nearby.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18, 1, false, false, true));
            // Like hitPunch and hitAndKnock, this passes the negated horizontal away vector with
            // strength 0.42.
            nearby.m_147240_(0.42D, -away.f_82479_, -away.f_82481_);
            nearby.f_19864_ = true;
        }
    }

    /**
     * Rechecks reach and the hold map at impact time. The shove deals the configured shove damage
     * with knockback 1.55 measured from the pilot's feet. A connected shove adds a 12-tick effect
     * and plays the impact sound.
     */
    private static void performShove(ServerPlayer player, CombatData data) {
        data.impactApplied = true;
        LivingEntity target = living(player.m_284548_(), data.pendingTarget);
        if (!stillReachable(player, target) || HELD_BY.containsKey(target.m_20148_())) {
            return;
        }
        net.minecraft.world.phys.Vec3 point = TitanMeleeTargeting
            .nearest(target.m_20191_(), player.m_20182_().m_82520_(0.0D, 1.35D, 0.0D));
        boolean shield = target.m_21275_(player.m_269291_().m_269075_(player));
        boolean connected = hitAndKnock(player, target, AegisConfig.titanShoveDamage(), 1.55D,
            player.m_20182_());
        TitanCombatEffects.contact(player, Action.SHOVE, point, horizontalForward(player), connected,
            shield, false);
        sendImpact(player, Action.SHOVE, TitanImpactPayload.contactOutcome(connected, shield), 72);
        if (connected) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1, false, false, true));
            impactEffects(player.m_284548_(), target.m_20182_()
                .m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D), false);
        }
    }

    /**
     * If the held UUID no longer resolves, the hold is cleared. The target is released when the
     * titan is no longer requested, the target is unattackable or too large, or either the pilot
     * or the target has moved past the 16.0 limit from its last recorded position, which catches
     * teleports.
     */
    private static void tickHeldTarget(ServerPlayer player, CombatData data) {
        LivingEntity target = held(player, data);
        if (data.heldTarget != null && target == null) {
            clearHeld(data);
            syncTracking(player, data);
            return;
        }
        if (target == null) {
            return;
        }
        if (!data.requested || !canAttack(player, target) || isTooLargeToLift(target)
            || data.heldLastPilotPosition == null
            || player.m_20182_().m_82557_(data.heldLastPilotPosition) > 16.0D
            || target.m_20182_().m_82557_(data.heldLastSafePosition) > 16.0D) {
            releaseHeld(data, target, net.minecraft.world.phys.Vec3.f_82478_);
            syncTracking(player, data);
            return;
        }
        data.holdTicks++;
        // Players and mobs have separate configured hold limits; holdTicks counts up from 0, which
        // performGrab sets.
        int maximumHoldTicks = target instanceof Player
            ? AegisConfig.titanPlayerHoldTicks()
            : AegisConfig.titanMobHoldTicks();
        if (data.holdTicks >= maximumHoldTicks) {
            releaseHeld(data, target, net.minecraft.world.phys.Vec3.f_82478_);
            syncTracking(player, data);
            return;
        }
        net.minecraft.world.phys.Vec3 anchor = heldAnchor(player, data, target);
        Optional<TitanGrabPlacement.Move> movement =
            TitanGrabPlacement.towards(player, target, anchor);
        if (movement.isEmpty()) {
            // No safe move toward the anchor; let go.
            releaseHeld(data, target, net.minecraft.world.phys.Vec3.f_82478_);
            syncTracking(player, data);
            return;
        }
        // The safe position from a partial move is still applied and recorded before the release,
        // so the target is left at the last reachable point rather than at its old spot.
        net.minecraft.world.phys.Vec3 safe = movement.get().position();
        setHeldPosition(target, safe.f_82479_, safe.f_82480_, safe.f_82481_);
        data.heldLastSafePosition = safe;
        data.heldLastPilotPosition = player.m_20182_();
        if (!movement.get().complete()) {
            releaseHeld(data, target, net.minecraft.world.phys.Vec3.f_82478_);
            syncTracking(player, data);
            return;
        }
        target.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        target.m_183634_();
    }

    /**
     * By default the target is held 0.62 ahead and 0.80 against the body's right vector, at hand
     * height 1.42. During a throw, load eases in over the first 34% of progress and drive over the
     * next 18%. For a 12-tick throw with 6 ticks left, progress is 0.5, load is 1 and drive is
     * about 0.966, so reach is about 1.135.
     */
    private static net.minecraft.world.phys.Vec3 heldAnchor(ServerPlayer player, CombatData data,
        LivingEntity target) {
        net.minecraft.world.phys.Vec3 forward = bodyForward(player);
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-forward.f_82481_,
            0.0D, forward.f_82479_);
        double handHeight = 1.42D;
        double reach = 0.62D;
        double side = -0.80D;
        if (data.action == Action.THROW && data.actionDuration > 0) {
            float progress = 1.0F - (float) data.actionTicksRemaining / data.actionDuration;
            float load = smoothStep(Mth.m_14036_(progress / 0.34F, 0.0F, 1.0F));
            float drive = smoothStep(Mth.m_14036_((progress - 0.34F) / 0.18F, 0.0F, 1.0F));
            reach = 0.62D - load * 0.18D + drive * 0.72D;
            side = Mth.m_14139_(drive, -0.80D, -0.52D);
            handHeight = 1.42D + load * 0.16D + drive * 0.05D;
        }
        // During a slam the anchor moves out to 1.15 while y descends from the lifted height to
        // the landing height as drop goes from 0 to 1. If no landing exists, the end height is
        // 0.04 above the pilot's feet.
        if (data.action == Action.SLAM && data.actionDuration > 0) {
            float progress = 1.0F - (float) data.actionTicksRemaining / data.actionDuration;
            float load = smoothStep(Mth.m_14036_(progress / 0.35F, 0.0F, 1.0F));
            float drop = smoothStep(Mth.m_14036_((progress - 0.35F) / 0.275F, 0.0F, 1.0F));
            reach = Mth.m_14139_(drop, 0.62D, 1.15D);
            side = Mth.m_14139_(drop, -0.80D, -0.60D);
            double grip = Mth.m_14008_(target.m_20206_() * 0.52D, 0.28D, 1.05D);
            TitanSlamSurface.Landing ground = TitanSlamSurface.find(
                player, target, TitanSlamSurface.end(player));
            double endY = ground == null ? player.m_20186_() + 0.04D : ground.feet().f_82480_;
            net.minecraft.world.phys.Vec3 anchor = player.m_20182_()
                .m_82549_(forward.m_82490_(reach)).m_82549_(right.m_82490_(side));
            double y = Mth.m_14139_(drop, player.m_20186_() + 1.42D + 0.95D * load - grip, endY);
            // The height is never allowed below the surface found directly under the current
            // anchor, so the target is not pushed into the ground mid-swing.
            TitanSlamSurface.Landing under = TitanSlamSurface.find(player, target, anchor);
            if (under != null) {
                y = Math.max(y, under.feet().f_82480_);
            }
            return new net.minecraft.world.phys.Vec3(anchor.f_82479_, y, anchor.f_82481_);
        }
        // Grip near the target's middle, never below the pilot's feet.
        double gripFromFeet = Mth.m_14008_(target.m_20206_() * 0.52D, 0.28D, 1.05D);
        // For a target 1.8 tall the grip is 1.8 × 0.52 = 0.936, inside the bounds passed
        // alongside, so the target's feet sit 1.42 - 0.936 = 0.484 above the pilot's feet.
        double targetY = Math.max(player.m_20186_() + 0.04D,
            player.m_20186_() + handHeight - gripFromFeet);
        net.minecraft.world.phys.Vec3 anchor = player.m_20182_().m_82549_(forward.m_82490_(reach))
            .m_82549_(right.m_82490_(side));
        return new net.minecraft.world.phys.Vec3(anchor.f_82479_, targetY, anchor.f_82481_);
    }

    /**
     * Advances every active flight and removes those for which tickFlight returns false.
     */
    private static void tickThrownTarget(ServerPlayer player, CombatData data) {
        data.flights.removeIf(flight -> !tickFlight(player, flight));
    }

    /**
     * Damage dealt at the moment of release: half the configured throw damage. With a throw damage
     * of 10 this is 5.
     */
    static float throwReleaseDamage() {
        return AegisConfig.titanThrowDamage() * 0.5F;
    }

    /**
     * Damage for the thrown body's own first contact: half the throw damage plus half the
     * collision damage. Throw 10 and collision 6 give 8.
     */
    static float throwContactDamage() {
        return AegisConfig.titanThrowDamage() * 0.5F + AegisConfig.titanThrowCollisionDamage() * 0.5F;
    }

    /**
     * The flight ends when its counter runs out (24 passing checks), the pilot dies, or the thrown
     * entity is missing, unattackable, has its f_19794_ flag set, is riding, or has been grabbed
     * again.
     */
    private static boolean tickFlight(ServerPlayer player, ThrowFlight flight) {
        LivingEntity thrown = living(player.m_284548_(), flight.target);
        if (flight.ticks-- <= 0 || !player.m_6084_() || thrown == null || !canAttack(player, thrown)
            || thrown.f_19794_ || thrown.m_20159_() || HELD_BY.containsKey(flight.target)) {
            return false;
        }
        // If the thrown entity's tick counter has not advanced since the last sample, nothing has
        // moved; the flight is kept without testing anything.
        if (thrown.f_19797_ == flight.entityTick) {
            return true;
        }
        AABB now = thrown.m_20191_();
        net.minecraft.world.phys.Vec3 delta = now.m_82399_().m_82546_(flight.box.m_82399_());
        AABB swept = flight.box.m_82367_(now).m_82400_(0.1D);
        // A centre jump larger than 6 (36 squared), a box size change of more than 0.25, or a
        // swept area that is not loaded is treated as a teleport or reshape and ends the flight.
        if (delta.m_82556_() > 36.0D
            || Math.abs(now.m_82376_() - flight.box.m_82376_()) > 0.25D
            || Math.abs(now.m_82362_() - flight.box.m_82362_()) > 0.25D
            || !HammerRidgePath.loaded(player, swept)) {
            return false;
        }
        // The first block hit ends the path; entity contacts past it are ignored.
        TitanThrowPath.BlockContact block =
            TitanThrowPath.firstBlock(player, thrown, flight.box, delta, flight.velocity);
        double stopAt = block == null ? 1.0D : block.fraction();
        // 0.000225 is 0.015 squared. Below that the body counts as stationary and no entity
        // collisions are searched.
        boolean moving = delta.m_82556_() > 0.000225D;
        java.util.ArrayList<ThrowContact> contacts = new java.util.ArrayList<>();
        // Candidates are entities in the swept box that are not the thrown body, not held and not
        // already hit this flight. An entity counts only if the body's slightly grown box enters
        // it no later than the block fraction and a clear line exists from the contact centre to
        // its surface.
        if (moving && flight.hits.size() < THROW_SECONDARY_LIMIT) {
            for (LivingEntity target : player.m_284548_().m_6443_(
                LivingEntity.class, swept, other -> other != thrown && canAttack(player, other)
                    && !HELD_BY.containsKey(other.m_20148_()) && !flight.hits.contains(other.m_20148_()))) {
                java.util.OptionalDouble entry =
                    TitanThrowPath.entry(flight.box.m_82400_(0.08D), delta, target.m_20191_());
                if (entry.isEmpty() || entry.getAsDouble() > stopAt + 1.0E-7D) {
                    continue;
                }
                net.minecraft.world.phys.Vec3 contact = flight.box.m_82399_()
                    .m_82549_(delta.m_82490_(entry.getAsDouble()));
                net.minecraft.world.phys.Vec3 surface =
                    TitanMeleeTargeting.nearest(target.m_20191_(), contact);
                if (TitanMeleeTargeting.clear(player, contact, surface)) {
                    contacts.add(new ThrowContact(target, entry.getAsDouble(), contact, surface));
                }
            }
        }
        // Contacts are processed in path order, with ties broken by m_19879_. The limit of three
        // and the thrown body's survival are checked again before each hit.
        contacts.sort(Comparator.comparingDouble(ThrowContact::fraction)
            .thenComparingInt(contact -> contact.target().m_19879_()));
        for (ThrowContact contact : contacts) {
            if (flight.hits.size() >= THROW_SECONDARY_LIMIT || !thrown.m_6084_()) {
                break;
            }
            flight.hits.add(contact.target().m_20148_());
            boolean connected = TitanThrowDamage.hit(
                player, thrown, contact.target(), contact.center(), flight.secondaryDamage);
            TitanCombatEffects.contact(player, Action.THROW, contact.surface(), delta,
                connected, false, true);
            if (connected) {
                // Knockback follows the horizontal flight direction. It falls back to the
                // direction from the thrown body to the target, and then to the pilot's facing,
                // when a direction has no length.
                net.minecraft.world.phys.Vec3 push = delta.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                if (push.m_82556_() < 1.0E-6D) {
                    push = contact.target().m_20182_().m_82546_(thrown.m_20182_())
                        .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                }
                if (push.m_82556_() < 1.0E-6D) {
                    push = horizontalForward(player);
                }
                contact.target().m_147240_(0.82D, -push.f_82479_, -push.f_82481_);
                contact.target().f_19864_ = true;
                impactEffects(player.m_284548_(), contact.surface(), false);
            }
            // Each entity hit also gives the thrown body its own single contact damage through
            // applyThrowContact.
            applyThrowContact(player, thrown, flight, contact.surface());
        }
        if (!thrown.m_6084_()) {
            return false;
        }
        // A block hit always ends the flight. It deals contact damage and effects only if the
        // sampled speed is above 0.1 or the body moved this tick.
        if (block != null) {
            if (flight.velocity.m_82556_() > 0.1D * 0.1D || moving) {
                applyThrowContact(player, thrown, flight, block.center());
                impactEffects(player.m_284548_(), block.center(), true);
                TitanCombatEffects.surface(player, Action.THROW, block.surface(), block.normal(),
                    flight.velocity);
            }
            return false;
        }
        // With no block hit, this tick's box, velocity and tick counter become the start of the
        // next swept check.
        flight.box = now;
        flight.velocity = thrown.m_20184_();
        flight.entityTick = thrown.f_19797_;
        return true;
    }

    /**
     * Applies the thrown body's contact damage at most once per flight. The flag is set before the
     * attackable check, so a refused check still uses up the contact.
     */
    private static boolean applyThrowContact(ServerPlayer player, LivingEntity thrown,
        ThrowFlight flight, net.minecraft.world.phys.Vec3 point) {
        if (flight.primaryContactApplied) {
            return false;
        }
        flight.primaryContactApplied = true;
        return canAttack(player, thrown)
            && TitanThrowDamage.hit(player, thrown, thrown, point, flight.contactDamage);
    }

    /**
     * Releases any held target first. recoveryTicks is computed before activeTicksRemaining is
     * zeroed, because the recovery depends on how much active time remains. Deployment itself is
     * not changed here; tick lowers it over the following ticks.
     */
    private static void beginReturn(ServerPlayer player, CombatData data, boolean applyCooldown) {
        if (data.heldTarget != null) {
            LivingEntity target = held(player, data);
            if (target != null) {
                releaseHeld(data, target, net.minecraft.world.phys.Vec3.f_82478_);
            } else {
                clearHeld(data);
            }
        }
        boolean wasRequested = data.requested;
        int recoveryTicks = recoveryTicks(data);
        data.requested = false;
        data.activeTicksRemaining = 0;
        data.action = Action.IDLE;
        data.actionTicksRemaining = 0;
        data.actionDuration = 0;
        data.pendingTarget = null;
        data.impactApplied = false;
        resetCombo(data);
        if (applyCooldown && wasRequested) {
            extendCooldown(player, data, recoveryTicks);
        }
        if (wasRequested) {
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12311_, SoundSource.PLAYERS,
                0.72F, 0.68F);
        }
        syncTracking(player, data);
    }

    /**
     * Each start clears the queued input and the punch frame and increments actionSerial. Two
     * consecutive actions of the same kind therefore still differ in the synced state.
     */
    private static void startAction(ServerPlayer player, CombatData data, Action action, int duration) {
        data.queuedInput = null;
        data.action = action;
        data.actionTicksRemaining = duration;
        data.actionDuration = duration;
        data.impactApplied = false;
        data.punchFrame = null;
        data.actionSerial++;
        float volume = switch (action) {
            case PUNCH_RIGHT, SLAM -> 0.70F;
            case PUNCH_FINISHER -> 0.82F;
            default -> 0.52F;
        };
        float pitch = switch (action) {
            case PUNCH_RIGHT -> 0.61F;
            case PUNCH_FINISHER -> 0.50F;
            case THROW -> 0.72F;
            default -> 0.82F;
        };
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12312_, SoundSource.PLAYERS, volume,
            pitch);
        if (action == Action.PUNCH_FINISHER) {
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12011_, SoundSource.PLAYERS,
                0.56F, 0.48F);
        }
        syncTracking(player, data);
    }

    /**
     * The combo step cycles 0, 1, 2, 0 for left, right, finisher. If the window has passed, the
     * step is reset to 0 before choosing, so a late press starts a new left hook.
     */
    private static void startNextPunch(ServerPlayer player, CombatData data) {
        if (player.f_19797_ > data.comboExpiresAt) {
            data.comboStep = 0;
        }
        Action action = nextPunch(data);
        int duration = actionDuration(action);
        // The step is advanced before startAction. nextPunch, which the state payload reads,
        // therefore already names the strike that follows this one.
        data.comboStep = (data.comboStep + 1) % 3;
        data.comboExpiresAt = player.f_19797_ + duration + COMBO_WINDOW_TICKS;
        startAction(player, data, action, duration);
    }

    private static Action nextPunch(CombatData data) {
        return switch (data.comboStep) {
            case 1 -> Action.PUNCH_RIGHT;
            case 2 -> Action.PUNCH_FINISHER;
            default -> Action.PUNCH_LEFT;
        };
    }

    /**
     * Damage multipliers per strike. Non-punch actions get 1.0.
     */
    static float punchDamageMultiplier(Action action) {
        return switch (action) {
            case PUNCH_RIGHT -> 1.15F;
            case PUNCH_FINISHER -> 1.42F;
            default -> 1.0F;
        };
    }

    /**
     * Returns 0 for IDLE, which tickAction treats as no action.
     */
    static int actionDuration(Action action) {
        return switch (action) {
            case PUNCH_LEFT -> LEFT_HOOK_TICKS;
            case PUNCH_RIGHT -> RIGHT_HAMMER_TICKS;
            case PUNCH_FINISHER -> DOUBLE_FIST_TICKS;
            case GRAB -> GRAB_TICKS;
            case THROW -> THROW_TICKS;
            case SLAM -> SLAM_TICKS;
            case SHOVE -> SHOVE_TICKS;
            default -> 0;
        };
    }

    private static boolean isPunch(Action action) {
        return action == Action.PUNCH_LEFT || action == Action.PUNCH_RIGHT
            || action == Action.PUNCH_FINISHER;
    }

    /**
     * Also drops any queued input, so a buffered press does not survive a combo reset, a grab, or
     * a return.
     */
    private static void resetCombo(CombatData data) {
        data.comboStep = 0;
        data.comboExpiresAt = 0;
        data.queuedInput = null;
    }

    /**
     * Sent only to the acting player. The strength is bounded to 0..150 before it is cast to a
     * byte.
     */
    private static void sendImpact(ServerPlayer player, Action action, byte outcome, int strength) {
        PacketDistributor.sendToPlayer(player, new TitanImpactPayload(action.networkId(), outcome,
            (byte) Mth.m_14045_(strength, 0, 150)));
    }

    /**
     * Grants the "performed" criterion of the advancement under aegis/titan/. Does nothing when
     * there is no server or no advancement with that id.
     */
    private static void awardTitanAdvancement(ServerPlayer player, String path) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        Advancement advancement =
            server.m_129889_().m_136041_(MivaRen.id("aegis/titan/" + path));
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "performed");
        }
    }

    /**
     * Searches a cube of the configured grab range around chest height (1.35 above the feet).
     * Candidates are attackable, not immune, not held, have their nearest point within range, and
     * have a contact point inside the forward volume with a clear line. The lowest aim score wins,
     * with ties broken by m_19879_.
     */
    private static LivingEntity findGrabTarget(ServerPlayer player) {
        double range = AegisConfig.titanGrabRange();
        net.minecraft.world.phys.Vec3 origin = player.m_20182_().m_82520_(0.0D, 1.35D, 0.0D);
        net.minecraft.world.phys.Vec3 forward = horizontalForward(player);
        TitanMeleeTargeting.Volume volume = new TitanMeleeTargeting.Volume(origin, forward, range,
            origin.f_82480_ - range, origin.f_82480_ + range, 0.28D);
        return player.m_284548_().m_6443_(LivingEntity.class, volume.bounds(), target ->
                canAttack(player, target) && !grabImmune(target) && !HELD_BY.containsKey(target.m_20148_())
                    && TitanMeleeTargeting.nearest(target.m_20191_(), origin)
                    .m_82557_(origin) <= range * range).stream()
            .filter(target -> volume.contacts(target.m_20191_()).stream().anyMatch(point ->
                point.m_82557_(origin) <= range * range && TitanMeleeTargeting
                    .clear(player, origin, point)))
            .min(Comparator
                .comparing((LivingEntity target) -> TitanMeleeTargeting.aim(
                    player.m_146892_(), player.m_20154_(), target.m_20191_(), range + 3.0D))
                .thenComparingInt(Entity::m_19879_))
            .orElse(null);
    }

    /**
     * Repeats findGrabTarget's geometric test for one entity. It is called again when a grab
     * executes, at grab contact, and at shove impact, because the target may have moved since it
     * was chosen.
     */
    private static boolean stillReachable(ServerPlayer player, LivingEntity target) {
        if (target == null || !canAttack(player, target)) {
            return false;
        }
        double reach = AegisConfig.titanGrabRange();
        net.minecraft.world.phys.Vec3 origin = player.m_20182_().m_82520_(0.0D, 1.35D, 0.0D);
        TitanMeleeTargeting.Volume volume = new TitanMeleeTargeting.Volume(origin, horizontalForward(player),
            reach, origin.f_82480_ - reach, origin.f_82480_ + reach, 0.28D);
        return TitanMeleeTargeting.nearest(target.m_20191_(), origin).m_82557_(origin) <= reach * reach
            && volume.contacts(target.m_20191_()).stream().anyMatch(point ->
                point.m_82557_(origin) <= reach * reach
                    && TitanMeleeTargeting.clear(player, origin, point));
    }

    /**
     * Excludes the pilot, entities in another level, dead or removed entities, spectators, armour
     * stands, entities whose m_6097_ is false, allies in either direction, and tamed pets. Other
     * players pass only if m_7500_ is false for them, the server's m_129799_ flag is set, and the
     * pilot's m_7099_ accepts them.
     */
    private static boolean canAttack(ServerPlayer player, LivingEntity target) {
        if (target == player || target.m_9236_() != player.m_9236_() || !target.m_6084_()
            || target.m_213877_() || target.m_5833_() || target instanceof ArmorStand
            || !target.m_6097_() || target.m_7307_(player) || player.m_7307_(target)
            || target instanceof net.minecraft.world.entity.TamableAnimal pet && pet.m_21824_()) {
            return false;
        }
        if (target instanceof Player other) {
            return !other.m_7500_() && player.f_8924_.m_129799_() && player.m_7099_(other);
        }
        return true;
    }

    /**
     * Bosses (by class or by the Forge tag), members of UNLIFTABLE, entities that ride or are
     * ridden, entities with f_19794_ set, and anything wider than 1.55 or taller than 2.8 are
     * shoved instead of lifted.
     */
    static boolean isTooLargeToLift(LivingEntity target) {
        return target instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon
            || target instanceof net.minecraft.world.entity.boss.wither.WitherBoss
            || target.m_6095_().m_204039_(net.minecraftforge.common.Tags.EntityTypes.BOSSES)
            || target.m_6095_().m_204039_(UNLIFTABLE) || target.m_20159_() || target.m_20160_()
            || target.f_19794_ || target.m_20205_() > 1.55F || target.m_20206_() > 2.8F;
    }

    /**
     * Builds the 1.70 × 3.05 × 1.70 powered box centred on the player's feet and asks the level
     * whether the player would fit in it.
     */
    private static boolean canExpand(ServerPlayer player) {
        AABB volume = new AABB(player.m_20185_() - POWERED_WIDTH * 0.5D, player.m_20186_(),
            player.m_20189_() - POWERED_WIDTH * 0.5D, player.m_20185_() + POWERED_WIDTH * 0.5D,
            player.m_20186_() + POWERED_HEIGHT, player.m_20189_() + POWERED_WIDTH * 0.5D);
        return player.m_284548_().m_45756_(player, volume);
    }

    /**
     * Caps horizontal speed at the movement attribute times 2.15 while keeping vertical speed.
     * With an attribute of 0.13 the cap is 0.2795, so a horizontal speed of 0.5 is scaled by
     * 0.559. The cap is skipped while f_20916_ is above 0.
     */
    private static void enforceMovementLimit(ServerPlayer player) {
        net.minecraft.world.phys.Vec3 velocity = player.m_20184_();
        double cap = player.m_21133_(Attributes.f_22279_) * 2.15D;
        double horizontal = velocity.m_165924_();
        if (horizontal > cap && horizontal > 1.0E-6D && player.f_20916_ <= 0) {
            double scale = cap / horizontal;
            player.m_20334_(velocity.f_82479_ * scale, velocity.f_82480_, velocity.f_82481_ * scale);
            player.f_19864_ = true;
        }
    }

    /**
     * The modifier is (configured multiplier - 1) × smoothStep(deployment), applied as
     * MULTIPLY_TOTAL; a multiplier of 1.3 at full deployment adds 0.3. The modifier is replaced
     * only when it changes by at least 1.0E-4, and a negative value is allowed.
     */
    private static void updateMovementModifier(ServerPlayer player, float deployment) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22279_);
        if (instance == null) {
            return;
        }
        double desired = (AegisConfig.titanMovementMultiplier() - 1.0D)
            * smoothStep(Mth.m_14036_(deployment, 0.0F, 1.0F));
        AttributeModifier current = instance.m_22111_(AttributesCompat.uuid(POWERED_MOVEMENT_ID));
        if (current != null && Math.abs(current.m_22218_() - desired) < 1.0E-4D) {
            return;
        }
        if (current != null) {
            instance.m_22120_(AttributesCompat.uuid(POWERED_MOVEMENT_ID));
        }
        if (Math.abs(desired) > 1.0E-4D) {
            instance.m_22118_(AttributesCompat.modifier(POWERED_MOVEMENT_ID, desired,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Removes all three Titan modifiers, not just the movement one. The lifecycle hooks call it so
     * a player never keeps a bonus after a reset.
     */
    private static void removeMovementModifier(ServerPlayer player) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22279_);
        if (instance != null) {
            instance.m_22120_(AttributesCompat.uuid(POWERED_MOVEMENT_ID));
        }
        AttributeInstance jump = player.m_21051_(Attributes.f_22288_);
        if (jump != null) {
            jump.m_22120_(AttributesCompat.uuid(POWERED_JUMP_ID));
        }
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            knockback.m_22120_(AttributesCompat.uuid(POWERED_KNOCKBACK_ID));
        }
    }

    /**
     * The configured resistance bonus scales with smoothStep(deployment) and is applied as
     * ADDITION. Unlike movement, only a positive value is added.
     */
    private static void updateKnockbackModifier(ServerPlayer player, float deployment) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22278_);
        if (instance == null) {
            return;
        }
        double desired = AegisConfig.titanKnockbackResistanceBonus()
            * smoothStep(Mth.m_14036_(deployment, 0.0F, 1.0F));
        AttributeModifier current = instance.m_22111_(AttributesCompat.uuid(POWERED_KNOCKBACK_ID));
        if (current != null && Math.abs(current.m_22218_() - desired) < 1.0E-4D) {
            return;
        }
        if (current != null) {
            instance.m_22120_(AttributesCompat.uuid(POWERED_KNOCKBACK_ID));
        }
        if (desired > 1.0E-4D) {
            instance.m_22118_(AttributesCompat.modifier(POWERED_KNOCKBACK_ID, desired,
                AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * The jump bonus is 0.44 × smoothStep(deployment) as ADDITION; at deployment 0.5 it is 0.22.
     */
    private static void updateJumpModifier(ServerPlayer player, float deployment) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22288_);
        if (instance == null) {
            return;
        }
        double desired = 0.44D * smoothStep(Mth.m_14036_(deployment, 0.0F, 1.0F));
        AttributeModifier current = instance.m_22111_(AttributesCompat.uuid(POWERED_JUMP_ID));
        if (current != null && Math.abs(current.m_22218_() - desired) < 1.0E-4D) {
            return;
        }
        if (current != null) {
            instance.m_22120_(AttributesCompat.uuid(POWERED_JUMP_ID));
        }
        if (Math.abs(desired) > 1.0E-4D) {
            instance.m_22118_(AttributesCompat.modifier(POWERED_JUMP_ID, desired,
                AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Knockback is applied only if the damage call returned true. The push is away from origin,
     * falling back to the pilot's facing when the target is within about 0.003 horizontally (the
     * square root of 1.0E-5).
     */
    private static boolean hitAndKnock(ServerPlayer player, LivingEntity target, float damage,
        double force, net.minecraft.world.phys.Vec3 origin) {
        if (!target.m_6469_(player.m_269291_().m_269075_(player), damage)) {
            return false;
        }
        net.minecraft.world.phys.Vec3 away = target.m_20182_().m_82546_(origin);
        if (away.m_165925_() < 1.0E-5D) {
            away = horizontalForward(player);
        }
        target.m_147240_(force, -away.f_82479_, -away.f_82481_);
        target.f_19864_ = true;
        return true;
    }

    /**
     * Primary and splash knockback per punch. The finisher's 1.42 and 1.12 are far above the jabs.
     * Passing a non-punch action throws.
     */
    static double punchKnockback(Action action, boolean secondary) {
        return switch (action) {
            case PUNCH_LEFT -> secondary ? 0.12D : 0.18D;
            case PUNCH_RIGHT -> secondary ? 0.08D : 0.12D;
            case PUNCH_FINISHER -> secondary ? 1.12D : 1.42D;
            default -> throw new IllegalArgumentException(
                "Not a TITAN punch: " + action);
        };
    }

    /**
     * True only for the entity whose damage is being applied inside hitPunch, on the same thread.
     */
    public static boolean shouldCancelVanillaPunchKnockback(LivingEntity target) {
        return PUNCH_DAMAGE_TARGET.get() == target;
    }

    /**
     * Saves and restores the previous marker, so a nested hitPunch on the same thread leaves the
     * outer target marked afterwards. Knockback follows the same rules as hitAndKnock.
     */
    private static boolean hitPunch(ServerPlayer player, LivingEntity target, float damage,
        double force, net.minecraft.world.phys.Vec3 origin) {
        LivingEntity previous = PUNCH_DAMAGE_TARGET.get();
        PUNCH_DAMAGE_TARGET.set(target);
        boolean connected;
        try {
            connected = target.m_6469_(
                player.m_269291_().m_269075_(player), damage);
        } finally {
            if (previous == null) {
                PUNCH_DAMAGE_TARGET.remove();
            } else {
                PUNCH_DAMAGE_TARGET.set(previous);
            }
        }
        if (!connected) {
            return false;
        }
        net.minecraft.world.phys.Vec3 away = target.m_20182_().m_82546_(origin);
        if (away.m_165925_() < 1.0E-5D) {
            away = horizontalForward(player);
        }
        target.m_147240_(force, -away.f_82479_, -away.f_82481_);
        target.f_19864_ = true;
        return true;
    }

    /**
     * Plays a sound only. Ground impacts use the louder, lower setting (1.05 volume, 0.58 pitch).
     */
    private static void impactEffects(ServerLevel level, net.minecraft.world.phys.Vec3 point, boolean ground) {
        level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
            ground ? SoundEvents.f_11668_ : SoundEvents.f_12057_, SoundSource.PLAYERS,
            ground ? 1.05F : 0.78F, ground ? 0.58F : 0.72F);
    }

    /**
     * Horizontal unit facing from the head yaw given by m_146908_. A yaw of 90 gives about (-1, 0,
     * 0).
     */
    private static net.minecraft.world.phys.Vec3 horizontalForward(ServerPlayer player) {
        double yaw = Math.toRadians(player.m_146908_());
        return new net.minecraft.world.phys.Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    /**
     * The same formula, using the body rotation field f_20883_ instead of the head yaw.
     */
    private static net.minecraft.world.phys.Vec3 bodyForward(ServerPlayer player) {
        double yaw = Math.toRadians(player.f_20883_);
        return new net.minecraft.world.phys.Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    /**
     * Server players are moved through their connection's m_9774_, keeping their current rotation;
     * other entities are moved through m_6034_. A teleport packet is then broadcast through the
     * level's chunk source so trackers snap to the new position.
     */
    private static void setHeldPosition(LivingEntity target, double x, double y, double z) {
        if (target instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_8906_.m_9774_(x, y, z, serverPlayer.m_146908_(),
                serverPlayer.m_146909_());
        } else {
            target.m_6034_(x, y, z);
        }
        target.f_19864_ = true;
        ((ServerLevel) target.m_9236_()).m_7726_().m_8445_(target,
            new ClientboundTeleportEntityPacket(target));
    }

    /**
     * When the pilot is still in the target's level and the target is alive, the target is first
     * moved to the escape position from TitanGrabPlacement, if one exists and differs from where
     * it stands. Grab immunity is measured in the target level's game time and is skipped when
     * configured as 0 or less.
     */
    private static void releaseHeld(CombatData data, LivingEntity target, net.minecraft.world.phys.Vec3 velocity) {
        ServerPlayer pilot = data.heldPilotReference;
        if (pilot != null && target.m_9236_() == pilot.m_9236_() && target.m_6084_()
            && !target.m_213877_()) {
            TitanGrabPlacement.escape(pilot, target, data.heldLastSafePosition)
                .ifPresent(position -> {
                    if (position.m_82557_(target.m_20182_()) > 1.0E-10D) {
                        setHeldPosition(target, position.f_82479_, position.f_82480_, position.f_82481_);
                    }
                });
        }
        int immunityTicks = AegisConfig.titanGrabImmunityTicks();
        if (immunityTicks > 0) {
            GRAB_IMMUNITY_UNTIL.put(target.m_20148_(),
                target.m_9236_().m_46467_() + immunityTicks);
        }
        target.m_20242_(data.heldOriginalNoGravity);
        target.m_20256_(velocity);
        target.f_19864_ = true;
        target.m_183634_();
        clearHeld(data);
    }

    /**
     * Drops a queued THROW or SLAM, since nothing remains to act on; queued punches and grabs are
     * kept. Restores the saved flag on the cached reference and removes the HELD_BY entry before
     * clearing every hold field.
     */
    private static void clearHeld(CombatData data) {
        if (data.queuedInput != null
            && (data.queuedInput.action == Action.THROW || data.queuedInput.action == Action.SLAM)) {
            data.queuedInput = null;
        }
        if (data.heldTarget != null) {
            HELD_BY.remove(data.heldTarget);
        }
        if (data.heldEntityReference != null) {
            data.heldEntityReference.m_20242_(data.heldOriginalNoGravity);
        }
        data.heldTarget = null;
        data.heldEntityReference = null;
        data.heldPilotReference = null;
        data.heldOriginalNoGravity = false;
        data.holdTicks = 0;
        data.heldLastSafePosition = null;
        data.heldLastPilotPosition = null;
    }

    /**
     * Expired entries are removed here, on the first check made after their game time has passed.
     */
    private static boolean grabImmune(LivingEntity target) {
        Long until = GRAB_IMMUNITY_UNTIL.get(target.m_20148_());
        if (until == null) {
            return false;
        }
        if (target.m_9236_().m_46467_() >= until) {
            GRAB_IMMUNITY_UNTIL.remove(target.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Looks the UUID up only in the given level; null ids and non-living entities return null.
     */
    private static LivingEntity living(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Prefers a fresh UUID lookup and refreshes the cached reference with it. If the lookup fails,
     * the cached entity is still returned while it is alive and not removed.
     */
    private static LivingEntity held(ServerPlayer player, CombatData data) {
        LivingEntity current = living(player.m_284548_(), data.heldTarget);
        if (current != null) {
            data.heldEntityReference = current;
            return current;
        }
        LivingEntity reference = data.heldEntityReference;
        return reference != null && reference.m_6084_() && !reference.m_213877_() ? reference : null;
    }

    /**
     * 3v² - 2v³ rises from 0 to 1 with flat ends. 0.25 gives 0.15625, 0.5 gives 0.5, and 0.75
     * gives 0.84375.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Recovery grows with the active time used. With 1200 active ticks and 300 remaining, used is
     * 900 and the fraction is 0.75. The fraction and the two configured bounds give the result,
     * kept between the bounds. The Math.max(1, ...) avoids dividing by zero when active time is
     * configured as 0.
     */
    private static int recoveryTicks(CombatData data) {
        int maximum = AegisConfig.titanCooldownTicks();
        int minimum = AegisConfig.titanMinimumCooldownTicks();
        int active = Math.max(1, AegisConfig.titanActiveTicks());
        int used = Mth.m_14045_(active - data.activeTicksRemaining, 0, active);
        return Mth.m_14045_(Math.round(Mth.m_14179_((float) used / active, minimum, maximum)),
            minimum, maximum);
    }

    static float deployment(ServerPlayer player) {
        CombatData data = DATA.get(player.m_20148_());
        return data == null ? 0.0F : data.deployment;
    }

    /**
     * True while deployment is above 0.08 and the same player checks as validPilot hold.
     */
    public static boolean shouldMaintainHurtboxes(ServerPlayer player) {
        CombatData data = DATA.get(player.m_20148_());
        return data != null && data.deployment > 0.08F && player.m_6084_() && !player.m_5833_()
            && hasFullSet(player) && !player.m_20159_() && !player.m_5803_() && !player.m_21255_();
    }

    static boolean requested(ServerPlayer player) {
        CombatData data = DATA.get(player.m_20148_());
        return data != null && data.requested;
    }

    static boolean holding(ServerPlayer player) {
        CombatData data = DATA.get(player.m_20148_());
        return data != null && data.heldTarget != null;
    }

    /**
     * Refreshes from the wall clock before reading, so callers see the cooldown as of now.
     */
    static int cooldown(ServerPlayer player) {
        CombatData data = DATA.get(player.m_20148_());
        if (data == null) {
            return 0;
        }
        refreshCooldown(data);
        return data.cooldownTicks;
    }

    /**
     * Creates state on first use, loading any saved cooldown deadline from the player's persisted
     * NBT.
     */
    private static CombatData data(ServerPlayer player) {
        return DATA.computeIfAbsent(player.m_20148_(), ignored -> loadPersistent(player));
    }

    /**
     * Type 10 is the NBT compound tag id. The stored deadline is in epoch milliseconds, so a
     * cooldown keeps running while the player is offline. It is passed through TitanCooldown with
     * the configured maximum before ticks are derived from it.
     */
    private static CombatData loadPersistent(ServerPlayer player) {
        CombatData data = new CombatData();
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(Player.PERSISTED_NBT_TAG, 10)) {
            return data;
        }
        CompoundTag playerPersisted = persistent.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!playerPersisted.m_128425_(PERSISTED_STATE_KEY, 10)) {
            return data;
        }
        CompoundTag saved = playerPersisted.m_128469_(PERSISTED_STATE_KEY);
        long now = System.currentTimeMillis();
        data.cooldownEndsAtMillis = TitanCooldown.clampDeadline(now,
            saved.m_128454_(COOLDOWN_END_KEY), AegisConfig.titanCooldownTicks());
        data.cooldownTicks = TitanCooldown.remainingTicks(now, data.cooldownEndsAtMillis,
            AegisConfig.titanCooldownTicks());
        return data;
    }

    /**
     * While requested, the stored deadline is at least now plus the recovery owed for the time
     * used so far, so a deadline saved mid-deployment already covers that recovery. The key is
     * written only for a future deadline and removed otherwise.
     */
    private static void savePersistent(ServerPlayer player, CombatData data) {
        refreshCooldown(data);
        long now = System.currentTimeMillis();
        long persistedDeadline = data.cooldownEndsAtMillis;
        if (data.requested) {
            persistedDeadline = TitanCooldown.clampDeadline(now, Math.max(persistedDeadline,
                TitanCooldown.deadline(now, recoveryTicks(data))), AegisConfig.titanCooldownTicks());
        }
        CompoundTag persistent = player.getPersistentData();
        CompoundTag playerPersisted = persistent.m_128425_(Player.PERSISTED_NBT_TAG, 10)
            ? persistent.m_128469_(Player.PERSISTED_NBT_TAG)
            : new CompoundTag();
        if (persistedDeadline > now) {
            CompoundTag saved = new CompoundTag();
            saved.m_128356_(COOLDOWN_END_KEY, persistedDeadline);
            playerPersisted.m_128365_(PERSISTED_STATE_KEY, saved);
        } else {
            playerPersisted.m_128473_(PERSISTED_STATE_KEY);
        }
        persistent.m_128365_(Player.PERSISTED_NBT_TAG, playerPersisted);
    }

    /**
     * Makes the destination's saved titan state match the source's: the state is copied through
     * m_6426_ when present and removed from the destination when absent.
     */
    private static void copyPersistentState(ServerPlayer source, ServerPlayer destination) {
        CompoundTag sourcePersistent = source.getPersistentData();
        CompoundTag destinationPersistent = destination.getPersistentData();
        CompoundTag destinationPlayer =
            destinationPersistent.m_128425_(Player.PERSISTED_NBT_TAG, 10)
                ? destinationPersistent.m_128469_(Player.PERSISTED_NBT_TAG)
                : new CompoundTag();
        if (sourcePersistent.m_128425_(Player.PERSISTED_NBT_TAG, 10)) {
            CompoundTag sourcePlayer = sourcePersistent.m_128469_(Player.PERSISTED_NBT_TAG);
            if (sourcePlayer.m_128425_(PERSISTED_STATE_KEY, 10)) {
                destinationPlayer.m_128365_(PERSISTED_STATE_KEY,
                    sourcePlayer.m_128469_(PERSISTED_STATE_KEY).m_6426_());
            } else {
                destinationPlayer.m_128473_(PERSISTED_STATE_KEY);
            }
        } else {
            destinationPlayer.m_128473_(PERSISTED_STATE_KEY);
        }
        destinationPersistent.m_128365_(Player.PERSISTED_NBT_TAG, destinationPlayer);
    }

    /**
     * The new deadline is the later of the current one and now plus the given ticks, so this never
     * shortens a running cooldown. It saves at once.
     */
    private static void extendCooldown(ServerPlayer player, CombatData data, int ticks) {
        long now = System.currentTimeMillis();
        long candidate = TitanCooldown.deadline(now, ticks);
        data.cooldownEndsAtMillis = TitanCooldown.clampDeadline(now,
            Math.max(data.cooldownEndsAtMillis, candidate), AegisConfig.titanCooldownTicks());
        data.cooldownTicks = TitanCooldown.remainingTicks(now, data.cooldownEndsAtMillis,
            AegisConfig.titanCooldownTicks());
        savePersistent(player, data);
    }

    /**
     * Keeps cooldownTicks derived from the millisecond deadline; the deadline is the only
     * authoritative value.
     */
    private static void refreshCooldown(CombatData data) {
        long now = System.currentTimeMillis();
        data.cooldownEndsAtMillis = TitanCooldown.clampDeadline(now, data.cooldownEndsAtMillis,
            AegisConfig.titanCooldownTicks());
        data.cooldownTicks = TitanCooldown.remainingTicks(now, data.cooldownEndsAtMillis,
            AegisConfig.titanCooldownTicks());
    }

    /**
     * Recovery is computed before anything is reset, and only if the titan was requested. Unlike
     * beginReturn, deployment drops to 0 at once, and the exhaust and all flights are cleared.
     */
    private static void resetTransient(ServerPlayer player, CombatData data, boolean applyRecovery) {
        int recovery = data.requested ? recoveryTicks(data) : 0;
        LivingEntity held = held(player, data);
        if (held != null) {
            releaseHeld(data, held, net.minecraft.world.phys.Vec3.f_82478_);
        } else {
            clearHeld(data);
        }
        if (applyRecovery && recovery > 0) {
            extendCooldown(player, data, recovery);
        }
        data.requested = false;
        data.deployment = 0.0F;
        data.activeTicksRemaining = 0;
        data.action = Action.IDLE;
        data.actionTicksRemaining = 0;
        data.actionDuration = 0;
        data.pendingTarget = null;
        data.impactApplied = false;
        data.exhaustTicks = 0;
        data.flights.clear();
        resetCombo(data);
    }

    /**
     * The remaining hold time is the limit for players or mobs minus holdTicks, never below 0. The
     * next punch shown is the left hook once the combo window has passed, matching what
     * startNextPunch would choose.
     */
    private static TitanStatePayload state(ServerPlayer player, CombatData data) {
        LivingEntity held = held(player, data);
        return new TitanStatePayload(player.m_19879_(), data.requested, data.deployment,
            data.activeTicksRemaining, data.cooldownTicks, data.action.networkId(),
            data.actionTicksRemaining, data.actionDuration, held == null ? -1 : held.m_19879_(),
            data.actionSerial, (data.queuedInput == null ? Action.IDLE : data.queuedInput.action)
                .networkId(), held == null ? 0 : Math.max(0,
                (held instanceof Player
                    ? AegisConfig.titanPlayerHoldTicks()
                    : AegisConfig.titanMobHoldTicks()) - data.holdTicks),
            (player.f_19797_ > data.comboExpiresAt ? Action.PUNCH_LEFT : nextPunch(data))
                .networkId());
    }

    /**
     * Creates state for the player if none exists yet.
     */
    static TitanStatePayload snapshot(ServerPlayer player) {
        return state(player, data(player));
    }

    /**
     * syncOwner reaches only the player; syncTracking also reaches everyone tracking the player.
     */
    private static void syncOwner(ServerPlayer player, CombatData data) {
        PacketDistributor.sendToPlayer(player, state(player, data));
    }

    private static void syncTracking(ServerPlayer player, CombatData data) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player, data));
    }

    /**
     * Any leftover in-memory state is dropped without a cooldown penalty, and the hurtboxes and
     * modifiers are removed. State is then rebuilt from the persisted deadline.
     */
    public static void onLogin(ServerPlayer player) {
        CombatData previous = DATA.remove(player.m_20148_());
        if (previous != null) {
            resetTransient(player, previous, false);
        }
        TitanHurtboxes.remove(player);
        removeMovementModifier(player);
        CombatData data = data(player);
        if (hasAnyPiece(player)) {
            syncOwner(player, data);
        }
    }

    /**
     * If this player is being held, the hold is released first. The titan is then reset with
     * recovery and saved, and the final state goes only to trackers, since the player is leaving.
     */
    public static void onLogout(ServerPlayer player) {
        detachVictim(player);
        TitanHurtboxes.remove(player);
        removeMovementModifier(player);
        CombatData data = DATA.remove(player.m_20148_());
        if (data == null) {
            return;
        }
        resetTransient(player, data, true);
        savePersistent(player, data);
        PacketDistributor.sendToPlayersTrackingEntity(player, state(player, data));
    }

    /**
     * The old player's state is reset and saved before the copy, so the new player inherits a
     * deadline that includes the recovery. Both map entries are removed, and the new state is
     * loaded from the copied NBT.
     */
    public static void onClone(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        detachVictim(oldPlayer);
        TitanHurtboxes.remove(oldPlayer);
        TitanHurtboxes.remove(newPlayer);
        removeMovementModifier(oldPlayer);
        removeMovementModifier(newPlayer);
        CombatData oldData = DATA.get(oldPlayer.m_20148_());
        if (oldData != null) {
            resetTransient(oldPlayer, oldData, true);
            savePersistent(oldPlayer, oldData);
        }
        copyPersistentState(oldPlayer, newPlayer);
        DATA.remove(oldPlayer.m_20148_());
        DATA.remove(newPlayer.m_20148_());
        CombatData newData = data(newPlayer);
        if (hasAnyPiece(newPlayer)) {
            syncOwner(newPlayer, newData);
        }
    }

    /**
     * Ends any hold on the player, fully resets the titan with recovery, and saves, so the player
     * arrives in the new dimension retracted.
     */
    public static void onDimensionChange(ServerPlayer player) {
        detachVictim(player);
        TitanHurtboxes.remove(player);
        removeMovementModifier(player);
        CombatData data = data(player);
        resetTransient(player, data, true);
        savePersistent(player, data);
        syncOwner(player, data);
    }

    /**
     * For each deployed player, the recovery owed is added to the cooldown before saving.
     * extendCooldown also saves, so the final save repeats it with the same deadline.
     */
    public static void saveAll(Iterable<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            CombatData data = DATA.get(player.m_20148_());
            if (data == null) {
                continue;
            }
            if (data.requested) {
                extendCooldown(player, data, recoveryTicks(data));
            }
            savePersistent(player, data);
        }
    }

    /**
     * Gives a new observer the target's current state at once, instead of waiting for the next
     * periodic sync.
     */
    public static void onStartTracking(ServerPlayer observer, ServerPlayer target) {
        CombatData data = DATA.get(target.m_20148_());
        if (data != null) {
            PacketDistributor.sendToPlayer(observer, state(target, data));
        }
    }

    /**
     * Releases every held target, restoring its saved flag and velocity, before the maps are
     * emptied. A cleared map would otherwise leave no record of those targets.
     */
    public static void clear() {
        TitanHurtboxes.clear();
        for (CombatData data : DATA.values()) {
            if (data.heldEntityReference != null) {
                releaseHeld(data, data.heldEntityReference, net.minecraft.world.phys.Vec3.f_82478_);
            }
        }
        DATA.clear();
        HELD_BY.clear();
        GRAB_IMMUNITY_UNTIL.clear();
    }

    public static void onBeforeDimensionTravel(Entity entity) {
        // Runs only when the level's f_46443_ flag is false, and releases the entity if a pilot is
        // holding it before it leaves the level.
        if (entity instanceof LivingEntity living && !entity.m_9236_().f_46443_) {
            detachVictim(living);
        }
    }

    /**
     * Entities that are not held have no HELD_BY entry, so the lookup with a null pilot id finds
     * no state and returns early. The pilot is re-synced only if it is still on the server's
     * player list.
     */
    private static void detachVictim(LivingEntity victim) {
        UUID pilotId = HELD_BY.get(victim.m_20148_());
        CombatData data = DATA.get(pilotId);
        if (data == null) {
            return;
        }
        LivingEntity original = data.heldEntityReference;
        if (original != null) {
            releaseHeld(data, original, net.minecraft.world.phys.Vec3.f_82478_);
        } else {
            clearHeld(data);
        }
        ServerPlayer pilot = victim.m_20194_().m_6846_().m_11259_(pilotId);
        if (pilot != null) {
            syncTracking(pilot, data);
        }
    }

    /**
     * Mutable per-player state. It is only touched through the static methods above.
     */
    private static final class CombatData {
        private PunchFrame punchFrame;
        private boolean requested;
        private QueuedInput queuedInput;
        private boolean impactApplied;
        private boolean heldOriginalNoGravity;
        private float deployment;
        private int activeTicksRemaining;
        private int cooldownTicks;
        private long cooldownEndsAtMillis;
        private int actionTicksRemaining;
        private int actionDuration;
        private int actionSerial;
        private int comboStep;
        /**
         * A value of the player's tick counter, compared against f_19797_; 0 after a reset.
         */
        private int comboExpiresAt;
        private int holdTicks;
        private int exhaustTicks;
        /**
         * Starting at half of Integer.MIN_VALUE makes "now minus last tick" very large without int
         * overflow, so the first jump and boost checks pass.
         */
        private int lastBoostTick = Integer.MIN_VALUE / 2;
        private int lastGroundedTick = Integer.MIN_VALUE / 2;
        /**
         * Null until the first action press, and reset to null when a deployment starts.
         */
        private Integer lastActionSequence;
        private Action action = Action.IDLE;
        private UUID pendingTarget;
        private UUID heldTarget;
        /**
         * Cached held entity, used when the UUID lookup fails, and used to restore the saved flag.
         */
        private LivingEntity heldEntityReference;
        private ServerPlayer heldPilotReference;
        /**
         * Last confirmed anchor position of the target and the pilot. Large jumps from either one
         * trigger a release, and the first is also the starting point for the escape search.
         */
        private net.minecraft.world.phys.Vec3 heldLastSafePosition;
        private net.minecraft.world.phys.Vec3 heldLastPilotPosition;
        private final java.util.ArrayList<ThrowFlight> flights = new java.util.ArrayList<>();
    }

    /**
     * The target is null for punches; throws, slams, grabs and shoves carry the UUID that must
     * still match when the input runs.
     */
    private record QueuedInput(Action action, UUID target) {}

    // Tracks a thrown target's path for a limited number of ticks.
    private static final class ThrowFlight {
        private final UUID target;
        /**
         * Both damages are read when the flight is created, so later configuration changes do not
         * alter a flight already in the air.
         */
        private final float contactDamage =
            TitanCombat.throwContactDamage();
        private final float secondaryDamage = AegisConfig.titanThrowCollisionDamage();
        /**
         * UUIDs already struck by this flight; each entity is hit at most once, and at most three
         * are hit.
         */
        private final Set<UUID> hits = new HashSet<>();
        private int ticks = THROWN_COLLISION_TICKS;
        private int entityTick;
        private AABB box;
        private net.minecraft.world.phys.Vec3 velocity;
        private boolean primaryContactApplied;

        private ThrowFlight(LivingEntity thrown) {
            this.target = thrown.m_20148_();
            this.box = thrown.m_20191_();
            this.velocity = thrown.m_20184_();
            this.entityTick = thrown.f_19797_;
        }
    }

    /**
     * fraction is the position along this tick's motion where the body first touches the target;
     * it orders the hits.
     */
    private record ThrowContact(
        LivingEntity target,
        double fraction,
        net.minecraft.world.phys.Vec3 center,
        net.minecraft.world.phys.Vec3 surface
    ) {}

    /**
     * The swing geometry frozen on a punch's first contact tick and reused by its retry ticks and
     * its splash tests.
     */
    private record PunchFrame(
        net.minecraft.world.phys.Vec3 feet,
        net.minecraft.world.phys.Vec3 forward,
        net.minecraft.world.phys.Vec3 eye,
        net.minecraft.world.phys.Vec3 look,
        TitanMeleeTargeting.Volume volume
    ) {}
}
