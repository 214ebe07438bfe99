/*
 * Runs a held beam ability for players wearing all four armor pieces of the set, and also cancels
 * knockback and cuts incoming damage for such wearers when an extra player check passes. Client
 * input reaches setBeamRequested, which records the request; serverTick then, for every online
 * player on each server tick, either drains energy, traces a target, builds focus, pulses damage
 * and applies a speed penalty, or decays focus and recharges. Per-player state lives in the static
 * BEAMS map keyed by UUID, with energy mirrored into persistent player data. Login, logout and
 * clone events reset, save or carry that state, and changes go out as BeamState packets to the
 * owner or to all trackers.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class IvoryAbilities {

    /**
     * Upper bound for stored and loaded energy; if the configured drain were 20 per tick, a full
     * pool would last 6000 / 20 = 300 ticks of firing.
     */
    public static final int MAX_LASER_ENERGY = 6_000;
    public static final int LASER_DRAIN_PER_TICK = 20;
    public static final int LASER_RECHARGE_DELAY_TICKS = 40;
    public static final int LASER_RECHARGE_INTERVAL_TICKS = 3;
    public static final int LASER_RECHARGE_PER_INTERVAL = 20;
    public static final double LASER_RANGE = 56.0D;
    /**
     * Pulses fire only on server ticks that are multiples of this, so a target under the beam is
     * hit at most once per 10 ticks, aligned to the global tick count rather than to when firing
     * began.
     */
    private static final int DAMAGE_INTERVAL = 10;
    /**
     * Focus grows by 1 per firing tick on the same target and falls by FOCUS_LOSS_PER_TICK
     * otherwise; 20 or more is stage 2, 60 or more is stage 3, so a full 60 decays to 0 in 30 idle
     * ticks.
     */
    public static final int FOCUS_SECOND_STAGE_TICKS = 20;
    public static final int FOCUS_MAX_STAGE_TICKS = 60;
    public static final int FOCUS_LOSS_PER_TICK = 2;
    private static final float INITIAL_DAMAGE_PER_PULSE = 12.0F;
    private static final float FOCUSED_DAMAGE_PER_PULSE = 14.0F;
    private static final float MAX_DAMAGE_PER_PULSE = 16.0F;
    private static final float BOSS_MAX_DAMAGE_PER_PULSE = 15.0F;
    /**
     * Multiplies total movement speed by 1 - 0.60, leaving 40%; it is keyed by a resource location
     * so it can be tested for and removed.
     */
    private static final AttributeModifier BEAM_MOVEMENT_PENALTY = AttributesCompat.modifier(
        new ResourceLocation("mivaren", "judgment_beam_movement_speed"),
        -0.60D,
        AttributeModifier.Operation.MULTIPLY_TOTAL
    );
    /**
     * Persistent-data key that keeps energy across relogs and respawns.
     */
    private static final String ENERGY_TAG = "mivaren.laser_energy";
    /**
     * Server-side per-player state; entries are created lazily by data() and dropped on login,
     * logout and clone.
     */
    private static final Map<UUID, BeamData> BEAMS = new HashMap<>();
    /**
     * Client-side answer for isBeamActive; it reports inactive until a client installs a check
     * through setClientActiveCheck.
     */
    private static Predicate<Player> clientActive = player -> false;

    public static void setClientActiveCheck(Predicate<Player> check) {
        clientActive = check;
    }

    /**
     * Returns false unless the living check passes and the full set is worn; on the client it
     * defers to the installed predicate, on the server it reads BEAMS without creating an entry.
     */
    public static boolean isBeamActive(Player player) {
        if (!player.m_6084_() || !IvoryAbilities.hasFullSet(player)) return false;
        if (player.m_9236_().f_46443_) return clientActive.test(player);
        BeamData data = BEAMS.get(player.m_20148_());
        return data != null && data.active;
    }

    /**
     * Stays true while firing and for the handReturnTicks countdown after firing stops, so hand
     * behaviour lingers a few ticks past release.
     */
    public static boolean ownsHands(ServerPlayer player) {
        BeamData data = BEAMS.get(player.m_20148_());
        return player.m_6084_() && IvoryAbilities.hasFullSet(player)
            && data != null && (data.active || data.handReturnTicks > 0);
    }


    private IvoryAbilities() {
    }

    public static boolean hasFullSet(LivingEntity entity) {
        return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(IvoryTyrantMod.HELMET.get())
            && entity.m_6844_(EquipmentSlot.CHEST).m_150930_(IvoryTyrantMod.CHEST.get())
            && entity.m_6844_(EquipmentSlot.LEGS).m_150930_(IvoryTyrantMod.LEGS.get())
            && entity.m_6844_(EquipmentSlot.FEET).m_150930_(IvoryTyrantMod.BOOTS.get());
    }

    /**
     * Releasing stops an active beam at once, starts a 6-tick hand return, notifies trackers and
     * plays the end sound; releasing while idle only resyncs the owner. Pressing without the full
     * set or with zero energy shows a message and clears the request. Otherwise the request is
     * kept and an idle beam activates immediately with penalty and start sound, instead of waiting
     * for the next serverTick.
     */
    public static void setBeamRequested(ServerPlayer player, boolean requested) {
        BeamData data = data(player);
        if (!requested) {
            data.requested = false;
            if (data.active) {
                data.handReturnTicks = 6;
                data.active = false;
                updateMovementPenalty(player, false);
                syncTracking(player, data);
                stopSound(player);
            } else {
                syncOwner(player, data);
            }
            return;
        }

        if (!hasFullSet(player)) {
            player.m_5661_(Component.m_237115_("message.mivaren.ivory_full_set_required"), true);
            data.requested = false;
            data.active = false;
            updateMovementPenalty(player, false);
            syncOwner(player, data);
            return;
        }
        if (data.energy <= 0) {
            player.m_5661_(Component.m_237115_("message.mivaren.laser_empty"), true);
            data.requested = false;
            data.active = false;
            updateMovementPenalty(player, false);
            syncOwner(player, data);
            return;
        }

        data.requested = true;
        player.m_5810_();
        player.m_6858_(false);
        if (!data.active) {
            data.active = true;
            updateMovementPenalty(player, true);
            syncTracking(player, data);
            player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                ModSounds.JUDGE_BEAM_START.get(), SoundSource.PLAYERS, 0.35F, 1.0F);
        }
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        // One tick count shared by every player, so damage pulses and 5-tick syncs line up across
        // players.
        int now = event.getServer().m_129921_();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            BeamData data = data(player);
            // Snapshot taken before this tick's changes so the sync step below can tell what
            // changed.
            boolean wasActive = data.active;
            int previousTarget = data.focusTargetId;
            int previousKind = data.focusTargetKind;
            int previousStage = focusStage(data);
            if (data.handReturnTicks > 0) data.handReturnTicks--;
            // Taking armor off drops a held request, so re-equipping does not resume firing
            // without fresh input.
            if (data.requested && !hasFullSet(player)) data.requested = false;

            boolean canFire = data.requested && data.energy > 0
                && player.m_6084_() && !player.m_5833_() && hasFullSet(player);
            if (canFire) {
                data.active = true;
                // Reset to 6 on every firing tick, so it only counts down once firing stops.
                data.handReturnTicks = 6;
                player.m_5810_();
                player.m_6858_(false);
                player.f_20911_ = false;
                player.f_20920_ = 0.0F;
                player.f_20921_ = 0.0F;
                // Each firing tick restarts the configured recharge delay, so recharge begins only
                // after a full delay with no firing.
                data.energy = Math.max(0, data.energy - laserDrainPerTick());
                data.rechargeDelayTicks = laserRechargeDelayTicks();
                data.rechargeProgressTicks = 0;
                EntityHitResult hit = findTargetAlongSight(player);
                // The filter in findTargetAlongSight admits only living entities, which makes this
                // cast hold.
                LivingEntity target = hit == null ? null : (LivingEntity) hit.m_82443_();
                updateFocus(data, target);
                // The pulse uses focus already raised this tick; e.g. after 20 straight firing
                // ticks on one target focusTicks is 20 and the pulse deals the focused amount.
                if (now % DAMAGE_INTERVAL == 0 && target != null) {
                    damageFocusedTarget(player, target, data.focusTicks, hit.m_82450_());
                }
                // Running dry ends the request, so the player must press again after recharging.
                if (data.energy == 0) {
                    data.requested = false;
                    data.active = false;
                }
            } else {
                data.active = false;
                decayFocus(data);
                recharge(data);
            }
            // Applied on both branches every tick, so the penalty follows active even when it
            // changed here rather than in setBeamRequested.
            updateMovementPenalty(player, data.active);
            persist(player, data);
            // A start or stop goes to all trackers; while active, trackers also get updates every
            // 5 ticks or when target id, kind or stage changes; while idle only the owner gets an
            // update every 5 ticks, carrying recharge progress.
            if (data.active != wasActive) {
                syncTracking(player, data);
                if (!data.active) stopSound(player);
            } else if (data.active && (now % 5 == 0
                || previousTarget != data.focusTargetId || previousKind != data.focusTargetKind
                || previousStage != focusStage(data))) {
                syncTracking(player, data);
            } else if (now % 5 == 0) {
                syncOwner(player, data);
            }
        }
    }

    /**
     * Returns 0 when no target kind is set, otherwise 1, 2 or 3 by the same thresholds
     * damageFocusedTarget uses; e.g. focusTicks 45 with a target gives 2.
     */
    private static int focusStage(BeamData data) {
        return data.focusTargetKind == 0 ? 0
            : data.focusTicks >= FOCUS_MAX_STAGE_TICKS ? 3
            : data.focusTicks >= FOCUS_SECOND_STAGE_TICKS ? 2 : 1;
    }

    /**
     * Casts along the look direction up to laserRange and stops at the first block collider,
     * ignoring fluids, then takes the qualifying living entity between the eye and that end point.
     * Because the end point stops at the block hit, entities behind a wall are not reached. The
     * search box is the player's box stretched along the full range and grown by 1 on every side.
     */
    private static EntityHitResult findTargetAlongSight(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 maximumEnd = origin.m_82549_(look.m_82490_(laserRange()));
        HitResult blockHit = level.m_45547_(new ClipContext(
            origin, maximumEnd, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? maximumEnd : blockHit.m_82450_();
        AABB search = player.m_20191_().m_82369_(look.m_82490_(laserRange())).m_82400_(1.0D);
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
            player, origin, end, search, entity -> entity instanceof LivingEntity living
                && entity != player && living.m_6084_() && living.m_6097_() && !living.m_7307_(player),
            origin.m_82557_(end));
        return entityHit;
    }

    /**
     * Keeps accumulating focus on the same entity id up to 60, while a new id restarts at 1; kind
     * is 2 for bosses and 1 otherwise. With no target it decays as when idle.
     */
    private static void updateFocus(BeamData data, LivingEntity target) {
        if (target == null) {
            decayFocus(data);
            return;
        }
        data.focusTargetKind = isBoss(target) ? 2 : 1;
        int targetId = target.m_19879_();
        if (data.focusTargetId != targetId) {
            data.focusTargetId = targetId;
            data.focusTicks = 1;
        } else {
            data.focusTicks = Math.min(FOCUS_MAX_STAGE_TICKS, data.focusTicks + 1);
        }
    }

    /**
     * Clears the kind at once but keeps the id until focus reaches 0, so reacquiring the same
     * target resumes; e.g. 60 drops to 58, and a hit next tick makes it 59.
     */
    private static void decayFocus(BeamData data) {
        data.focusTargetKind = 0;
        data.focusTicks = Math.max(0, data.focusTicks - FOCUS_LOSS_PER_TICK);
        if (data.focusTicks == 0) data.focusTargetId = -1;
    }

    /**
     * When full it clamps and clears both counters. Otherwise the delay counts down first, then
     * energy rises by the configured amount every 3 ticks, capped at the maximum.
     */
    private static void recharge(BeamData data) {
        if (data.energy >= MAX_LASER_ENERGY) {
            data.energy = MAX_LASER_ENERGY;
            data.rechargeDelayTicks = 0;
            data.rechargeProgressTicks = 0;
            return;
        }
        if (data.rechargeDelayTicks > 0) {
            data.rechargeDelayTicks--;
            return;
        }
        data.rechargeProgressTicks++;
        if (data.rechargeProgressTicks >= LASER_RECHARGE_INTERVAL_TICKS) {
            data.rechargeProgressTicks = 0;
            data.energy = Math.min(MAX_LASER_ENERGY, data.energy + laserRechargePerInterval());
        }
    }

    /**
     * Chooses configured damage by stage, with a separate boss value only at stage 3, and passes
     * the stage and hit point on to JudgeBeamHits.hurt.
     */
    private static void damageFocusedTarget(ServerPlayer player, LivingEntity target, int focusTicks, Vec3 hitPosition) {
        float damage;
        if (focusTicks >= FOCUS_MAX_STAGE_TICKS) {
            damage = isBoss(target) ? AegisConfig.judgeBossMaxDamage() : AegisConfig.judgeMaxDamage();
        } else if (focusTicks >= FOCUS_SECOND_STAGE_TICKS) {
            damage = AegisConfig.judgeFocusedDamage();
        } else {
            damage = AegisConfig.judgeInitialDamage();
        }
        int stage = focusTicks >= FOCUS_MAX_STAGE_TICKS ? 3 : focusTicks >= FOCUS_SECOND_STAGE_TICKS ? 2 : 1;
        JudgeBeamHits.hurt(player, target, damage, stage, hitPosition);
    }

    /**
     * Adds the modifier only when absent so it never stacks, and removes it by its derived UUID
     * otherwise; a missing speed attribute skips both.
     */
    private static void updateMovementPenalty(ServerPlayer player, boolean active) {
        AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
        if (movement == null) return;
        if (active) {
            if (!AttributesCompat.has(movement, BEAM_MOVEMENT_PENALTY.m_22209_()))
                movement.m_22118_(BEAM_MOVEMENT_PENALTY);
        } else {
            movement.m_22120_(AttributesCompat.uuid(BEAM_MOVEMENT_PENALTY.m_22209_()));
        }
    }

    /**
     * Two specific entity types, or any target whose m_21233_ value is 100 or more, count as
     * bosses.
     */
    private static boolean isBoss(LivingEntity target) {
        return target.m_6095_() == EntityType.f_20565_ || target.m_6095_() == EntityType.f_20496_
            || target.m_21233_() >= 100.0F;
    }

    /**
     * Creates state on first use, loading stored energy clamped to 0..6000, or a full pool when
     * the tag is absent, so new players start full.
     */
    private static BeamData data(ServerPlayer player) {
        return BEAMS.computeIfAbsent(player.m_20148_(), id -> {
            CompoundTag tag = player.getPersistentData();
            int stored = tag.m_128441_(ENERGY_TAG)
                ? Mth.m_14045_(tag.m_128451_(ENERGY_TAG), 0, MAX_LASER_ENERGY)
                : MAX_LASER_ENERGY;
            return new BeamData(stored);
        });
    }

    /**
     * Called every tick from serverTick, so the tag always mirrors current energy.
     */
    private static void persist(ServerPlayer player, BeamData data) {
        player.getPersistentData().m_128405_(ENERGY_TAG, data.energy);
    }

    private static IvoryNetwork.BeamState state(ServerPlayer player, BeamData data) {
        return new IvoryNetwork.BeamState(player.m_19879_(), data.active, data.energy,
            data.focusTicks, data.focusTargetKind);
    }

    private static void syncOwner(ServerPlayer player, BeamData data) {
        PacketDistributor.sendToPlayer(player, state(player, data));
    }

    private static void syncTracking(ServerPlayer player, BeamData data) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player, data));
    }

    private static void stopSound(ServerPlayer player) {
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
            ModSounds.JUDGE_BEAM_END.get(), SoundSource.PLAYERS, 0.27F, 1.0F);
    }

    /**
     * Discards any stale entry and rebuilds it from persistent data, then sends the owner their
     * state.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BEAMS.remove(player.m_20148_());
            syncOwner(player, data(player));
        }
    }

    /**
     * Saves energy and tells trackers the beam is off before discarding the entry; the leaving
     * owner is sent nothing.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BeamData data = BEAMS.remove(player.m_20148_());
            if (data != null) {
                data.requested = false;
                data.active = false;
                persist(player, data);
                PacketDistributor.sendToPlayersTrackingEntity(player, state(player, data));
            }
        }
    }

    /**
     * Moves energy to the new player object, preferring the live map entry over the tag; request,
     * active and focus all start fresh.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer oldPlayer
            && event.getEntity() instanceof ServerPlayer newPlayer) {
            BeamData previous = BEAMS.remove(oldPlayer.m_20148_());
            int energy = previous != null ? previous.energy : Mth.m_14045_(
                oldPlayer.getPersistentData().m_128451_(ENERGY_TAG), 0, MAX_LASER_ENERGY);
            newPlayer.getPersistentData().m_128405_(ENERGY_TAG, energy);
            BEAMS.put(newPlayer.m_20148_(), new BeamData(energy));
        }
    }

    /**
     * Sends a newly tracking player the target's current state so an already-firing beam shows up;
     * targets with no entry send nothing.
     */
    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target) {
            BeamData data = BEAMS.get(target.m_20148_());
            if (data != null) PacketDistributor.sendToPlayer(observer, state(target, data));
        }
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof Player player && player.m_20096_() && hasFullSet(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        // Scales damage to 90% for qualifying wearers; e.g. 10 becomes 9.
        if (event.getEntity() instanceof Player player && !player.m_9236_().m_5776_()
            && player.m_20096_() && hasFullSet(player)) {
            event.setAmount(event.getAmount() * 0.90F);
        }
    }

    /**
     * Mutable per-player state used only through the static methods above; a focusTargetId of -1
     * means no remembered target.
     */
    private static final class BeamData {
        private int energy;
        private boolean requested;
        private boolean active;
        private int rechargeDelayTicks;
        private int rechargeProgressTicks;
        private int focusTargetId = -1;
        private int focusTicks;
        private int focusTargetKind;
        private int handReturnTicks;

        private BeamData(int energy) {
            this.energy = energy;
        }
    }

    /**
     * Config-backed tuning values; the rest of the code reads these rather than the matching
     * constants.
     */
    public static int laserDrainPerTick() {
        return AegisConfig.judgeBeamDrainPerTick(MAX_LASER_ENERGY);
    }

    public static int laserRechargeDelayTicks() {
        return AegisConfig.judgeRechargeDelayTicks();
    }

    public static int laserRechargePerInterval() {
        return AegisConfig.judgeRechargePerInterval(MAX_LASER_ENERGY, LASER_RECHARGE_INTERVAL_TICKS);
    }

    public static double laserRange() { return AegisConfig.judgeRange(); }

    public static float initialDamagePerPulse() { return AegisConfig.judgeInitialDamage(); }

    public static float focusedDamagePerPulse() { return AegisConfig.judgeFocusedDamage(); }

    public static float maximumDamagePerPulse(boolean boss) {
        return boss ? AegisConfig.judgeBossMaxDamage() : AegisConfig.judgeMaxDamage();
    }
}
