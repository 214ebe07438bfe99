/*
 * Runs gravity wells that players wearing the full set can place: each well pulls nearby living
 * targets in, lifts them, slams them down and then applies lasting after-effects. create registers
 * a well per level. The level tick drives each well through a fixed age timeline of acquire,
 * validate, then attract, lift or slam, and drops the well when GravitonBalance reports it dead.
 * Static maps shared by all wells ensure each target has one controlling well. They also record
 * damage fractures that modifyIncomingDamage reads, and fall credits that adjustFallDistance
 * consumes once. Clients follow each well through GravityWellStatePayload broadcasts.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.network.GravityWellStatePayload;
import dev.mivaren.registry.ModDamageTypes;
import dev.mivaren.registry.ModParticles;
import dev.mivaren.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GravityWellManager {
    public static final int VISUAL_DURATION_TICKS = 90;
    private static final int FRACTURE_DURATION_TICKS = 80;
    private static final int LOST_SIGHT_GRACE_TICKS = 4;
    /**
     * Keyed weakly by level, so a list disappears once its level is no longer referenced
     * elsewhere. tick also removes a level's entry when its last well ends.
     */
    private static final Map<ServerLevel, List<GravityWell>> WELLS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<UUID, GravityFracture>> FRACTURES = new WeakHashMap<>();
    /**
     * Maps each target's UUID to the id of the one well allowed to move it. Entries are removed
     * with remove(key, value), so a well can only clear its own claim.
     */
    private static final Map<UUID, UUID> TARGET_CONTROLLERS = new HashMap<>();
    /**
     * Keyed by entity UUID alone, without a level; the dimension string stored in each credit is
     * what keeps it from applying in another dimension.
     */
    private static final Map<UUID, FallCredit> FALL_CREDITS = new HashMap<>();

    private GravityWellManager() {
    }

    public enum RelocateResult {
        NONE,
        TOO_EARLY,
        CLOSED,
        INVALID,
        SUCCESS
    }

    /**
     * Fails when the owner already has a well in any level or is not a living, non-spectator
     * player wearing the full set. It also fails when the spot does not pass the level's position
     * check or when a 0.9-block box around it is obstructed. On success the well is stored before
     * the first sync, so the payload carries revision 1.
     */
    public static boolean create(ServerPlayer owner, Vec3 center) {
        if (hasActiveField(owner) || !isOwnerValid(owner)) {
            return false;
        }

        if (!owner.m_284548_().m_46805_(BlockPos.m_274446_(center))
                || !owner.m_284548_().m_45772_(AABB.m_165882_(center, 0.9D, 0.9D, 0.9D))) {
            return false;
        }

        GravityWell well = new GravityWell(owner, center);
        WELLS.computeIfAbsent(owner.m_284548_(), ignored -> new ArrayList<>()).add(well);
        well.sync(owner.m_284548_(), true);
        owner.m_284548_().m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.GRAVITY_ACTIVATE.get(), SoundSource.PLAYERS, 1.15F, 0.72F);
        owner.m_284548_().m_8767_(ModParticles.GRAVITY_RIFT.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                18, 0.28D, 0.28D, 0.28D, 0.035D);
        return true;
    }

    /**
     * Scans every level's list, not just the owner's current one, so a well left in another
     * dimension still blocks create until it ends.
     */
    public static boolean hasActiveField(ServerPlayer owner) {
        for (List<GravityWell> wells : WELLS.values()) {
            for (GravityWell well : wells) {
                if (well.ownerId.equals(owner.m_20148_())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks run in this order: no well, window closed, too early, bad destination. With
     * relocationUsed false, ages 8 to 32 inclusive succeed. For example, age 5 gives TOO_EARLY and
     * age 33 gives CLOSED.
     */
    public static RelocateResult tryRelocate(ServerPlayer owner) {
        GravityWell well = find(owner);
        if (well == null) {
            return RelocateResult.NONE;
        }
        if (well.relocationUsed || well.age > 32) {
            return RelocateResult.CLOSED;
        }
        if (well.age < 8) {
            return RelocateResult.TOO_EARLY;
        }

        // The target point is clamped relative to the well's first position, not its current
        // centre, so repeated moves cannot carry the well further from where it was placed.
        Vec3 desired = clampedDestination(well.origin, GravityTargeting.find(owner).position());
        Vec3 destination = safeDestination(owner.m_284548_(), well.center, desired);
        // Squared distances are compared: 0.25 rejects moves shorter than 0.5 blocks, which
        // includes safeDestination falling back to the start, and 1024 rejects destinations more
        // than 32 blocks from the owner's eyes.
        if (destination == null || destination.m_82557_(well.center) < 0.25D
                || destination.m_82557_(owner.m_146892_()) > 1024.0D) {
            return RelocateResult.INVALID;
        }

        well.beginRelocation(destination);
        well.sync(owner.m_284548_(), true);
        owner.m_284548_().m_6263_(null, well.center.f_82479_, well.center.f_82480_, well.center.f_82481_,
                ModSounds.GRAVITY_RELOCATE.get(), SoundSource.PLAYERS, 0.72F, 1.0F);
        return RelocateResult.SUCCESS;
    }

    /**
     * Clears expired fractures and fall credits before any well runs, so a well ticking this tick
     * never sees a stale entry. A well whose tick returns false is cancelled, which releases its
     * targets and sends an inactive sync, and is then removed through the iterator.
     */
    public static void tick(ServerLevel level) {
        expireTransient(level);
        List<GravityWell> wells = WELLS.get(level);
        if (wells == null || wells.isEmpty()) {
            return;
        }

        Iterator<GravityWell> iterator = wells.iterator();
        while (iterator.hasNext()) {
            GravityWell well = iterator.next();
            if (!well.tick(level)) {
                well.cancel(level);
                iterator.remove();
            }
        }
        if (wells.isEmpty()) {
            WELLS.remove(level);
        }
    }

    /**
     * Cancels the owner's wells in every level and then drops any level lists left empty, so a
     * level can be cleared here as well as in tick.
     */
    public static void removeOwner(ServerPlayer owner) {
        for (Map.Entry<ServerLevel, List<GravityWell>> entry : WELLS.entrySet()) {
            Iterator<GravityWell> iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                GravityWell well = iterator.next();
                if (well.ownerId.equals(owner.m_20148_())) {
                    well.cancel(entry.getKey());
                    iterator.remove();
                }
            }
        }
        WELLS.values().removeIf(List::isEmpty);
    }

    /**
     * Drops all state at once without cancelling wells, so no release, fall credit or inactive
     * sync is produced.
     */
    public static void clear() {
        WELLS.clear();
        FRACTURES.clear();
        TARGET_CONTROLLERS.clear();
        FALL_CREDITS.clear();
    }

    /**
     * Expired fractures are removed lazily here as well as in expireTransient. That way a hit
     * landing between tick cleanups gets no bonus once the level time reaches expiresAt.
     */
    public static float modifyIncomingDamage(LivingEntity target, DamageSource source, float damage) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return damage;
        }

        Map<UUID, GravityFracture> fractures = FRACTURES.get(level);
        GravityFracture fracture = fractures == null ? null : fractures.get(target.m_20148_());
        if (fracture == null) {
            return damage;
        }
        if (level.m_46467_() >= fracture.expiresAt) {
            fractures.remove(target.m_20148_());
            return damage;
        }

        // Tells GravitonBalance whether this hit is itself a gravity-collapse hit, so the
        // multiplier can treat that damage apart from later hits.
        boolean fresh = source.m_276093_(ModDamageTypes.GRAVITY_COLLAPSE);
        return GravitonBalance.fractureAdjustedDamage(damage, fresh, fracture.multiplier);
    }

    public static float adjustFallDistance(LivingEntity target, float distance) {
        // The credit is removed before it is checked, so each credit affects at most one fall and
        // is discarded even when stale or from another dimension.
        FallCredit credit = FALL_CREDITS.remove(target.m_20148_());
        if (credit == null || target.m_9236_().m_46467_() > credit.expiresAt
                || !target.m_9236_().m_46472_().m_135782_().toString().equals(credit.dimension)) {
            return distance;
        }

        return GravitonBalance.compensatedFallDistance(distance, credit.addedHeight, credit.preservedFall, true);
    }

    /**
     * Only searches the owner's current level, so a well the owner left behind in another
     * dimension is reported as NONE by tryRelocate.
     */
    private static GravityWell find(ServerPlayer owner) {
        List<GravityWell> wells = WELLS.get(owner.m_284548_());
        if (wells != null) {
            for (GravityWell well : wells) {
                if (well.ownerId.equals(owner.m_20148_())) {
                    return well;
                }
            }
        }
        return null;
    }

    private static boolean isOwnerValid(ServerPlayer owner) {
        return owner != null && owner.m_6084_() && !owner.m_5833_() && GravitonSet.hasFullSet(owner);
    }

    /**
     * The horizontal length is computed once and passed with each of x and z, so GravitonBalance
     * can scale both by the same radial limit; vertical offset is clamped on its own.
     */
    private static Vec3 clampedDestination(Vec3 origin, Vec3 desired) {
        Vec3 delta = desired.m_82546_(origin);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        double clampedX = GravitonBalance.clampHorizontalComponent(delta.f_82479_, horizontal);
        double clampedZ = GravitonBalance.clampHorizontalComponent(delta.f_82481_, horizontal);
        double clampedY = GravitonBalance.clampVertical(delta.f_82480_);
        return origin.m_82520_(clampedX, clampedY, clampedZ);
    }

    /**
     * Walks the path in 16 equal fractions, checks each sample with the same tests as create, and
     * stops at the first failure. It returns the last sample that passed, or the start itself when
     * the first sixteenth is already blocked.
     */
    private static Vec3 safeDestination(ServerLevel level, Vec3 start, Vec3 desired) {
        Vec3 delta = desired.m_82546_(start);
        Vec3 best = start;
        for (int step = 1; step <= 16; step++) {
            Vec3 candidate = start.m_82549_(delta.m_82490_(step / 16.0D));
            if (!level.m_46805_(BlockPos.m_274446_(candidate))
                    || !level.m_45772_(AABB.m_165882_(candidate, 0.9D, 0.9D, 0.9D))) {
                break;
            }
            best = candidate;
        }
        return best;
    }

    /**
     * Fractures expire once now reaches expiresAt, while fall credits survive through their expiry
     * tick, matching the strict comparison in adjustFallDistance.
     */
    private static void expireTransient(ServerLevel level) {
        long now = level.m_46467_();
        Map<UUID, GravityFracture> fractures = FRACTURES.get(level);
        if (fractures != null) {
            fractures.values().removeIf(fracture -> now >= fracture.expiresAt);
            if (fractures.isEmpty()) {
                FRACTURES.remove(level);
            }
        }
        FALL_CREDITS.values().removeIf(credit -> now > credit.expiresAt);
    }

    /**
     * Targets may stray two blocks beyond the capture radius before they are let go, so an entity
     * at the capture edge is not released by small overshoots.
     */
    private static double releaseRadius() {
        return AegisConfig.gravitonRadius() + 2.0D;
    }

    /**
     * Resistant targets take a flat configured amount. Otherwise compression ticks interpolate
     * from minimum to maximum over 60 ticks, so 30 ticks gives the midpoint and 60 or more gives
     * the full maximum.
     */
    private static float configuredSlamDamage(int controlledTicks, boolean resistant) {
        if (resistant) {
            return AegisConfig.gravitonResistantDamage();
        }
        float amplification = Mth.m_14036_(controlledTicks / 60.0F, 0.0F, 1.0F);
        float minimum = AegisConfig.gravitonMinDamage();
        float maximum = AegisConfig.gravitonMaxDamage();
        return Mth.m_14179_(amplification, minimum, maximum);
    }

    /**
     * Traces block colliders only, ignoring fluids, from the given point to the target's body
     * centre. Any block hit counts as blocked.
     */
    private static boolean visibleFrom(ServerLevel level, Vec3 origin, LivingEntity target) {
        BlockHitResult hit = level.m_45547_(new ClipContext(origin, targetCenter(target),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Uses a point at 45 percent of the entity's height above its feet, so distance and sight
     * checks aim at the body rather than the feet.
     */
    private static Vec3 targetCenter(LivingEntity target) {
        return target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.45D, 0.0D);
    }

    /**
     * Returns null both when no entity with that UUID is found in the level and when the entity
     * found is not living.
     */
    private static LivingEntity living(ServerLevel level, UUID uuid) {
        Entity entity = level.m_8791_(uuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    private record GravityFracture(long expiresAt, float multiplier) {
    }

    private record FallCredit(long expiresAt, String dimension, float addedHeight, float preservedFall) {
    }

    /**
     * Tracks one captured target for one well. startY and preservedFall are fixed at capture and
     * maxY only grows, which is what registerFallCredit uses to work out how much height the well
     * added.
     */
    private static final class TargetState {
        private int compressionTicks;
        private int lostSightTicks;
        private boolean controlledThisTick;
        private final double startY;
        private double maxY;
        private final float preservedFall;

        private TargetState(LivingEntity target) {
            this.startY = target.m_20186_();
            this.maxY = this.startY;
            // Keeps the fall distance the target already had at capture, so a later fall credit
            // can account for it once lift resets the fall counter.
            this.preservedFall = target.f_19789_;
        }

        private void observe(LivingEntity target) {
            this.maxY = Math.max(this.maxY, target.m_20186_());
        }
    }

    private static final class GravityWell {
        /**
         * Separate from the owner's id because the controller map and payloads need to tell wells
         * apart.
         */
        private final UUID id = UUID.randomUUID();
        private final UUID ownerId;
        private final int ownerEntityId;
        private final Vec3 origin;
        private Vec3 center;
        private Vec3 moveFrom;
        private Vec3 moveTo;
        /**
         * Negative means no move is in progress; beginRelocation sets it to the current age and
         * updateRelocation resets it to -1 once progress reaches 1.
         */
        private int moveStartAge = -1;
        private boolean relocationUsed;
        private int revision;
        private int age;
        private final Map<UUID, TargetState> targets = new HashMap<>();
        /**
         * UUIDs that have had their slam resolved, whether by impact or by being dropped in
         * continueSlam; once a UUID is added it is never attacked or marked again.
         */
        private final Set<UUID> attempted = new HashSet<>();

        private GravityWell(ServerPlayer owner, Vec3 center) {
            this.ownerId = owner.m_20148_();
            this.ownerEntityId = owner.m_19879_();
            this.origin = center;
            this.center = center;
            this.moveFrom = center;
            this.moveTo = center;
        }

        /**
         * Age is increased first, so the first tick runs at age 1. Ages 1 to 40 attract, 41 to 64
         * lift, 65 begins the slam and later ages continue it. New targets can join only up to age
         * 64. Returning false as soon as the owner is invalid, changes level or the centre fails
         * the position check makes tick cancel the well.
         */
        private boolean tick(ServerLevel level) {
            ServerPlayer owner = owner(level);
            if (!GravityWellManager.isOwnerValid(owner) || owner.m_284548_() != level
                    || !level.m_46805_(BlockPos.m_274446_(this.center))) {
                return false;
            }

            this.age++;
            this.updateRelocation();
            if (this.age <= 64) {
                this.acquire(level, owner);
            }
            this.validate(level, owner);

            if (this.age <= 40) {
                this.attract(level);
            } else if (this.age <= 64) {
                this.lift(level);
            } else if (this.age == 65) {
                this.beginSlam(level);
            } else {
                this.continueSlam(level);
            }

            if (this.age == 41) {
                level.m_6263_(null, this.center.f_82479_, this.center.f_82480_, this.center.f_82481_,
                        ModSounds.GRAVITY_HOLD.get(), SoundSource.PLAYERS, 0.48F, 1.0F);
            }
            if (this.age == 78) {
                this.explodeVisual(level);
            }
            // Syncs every fourth age and also on the phase-change ages and the explosion age, so
            // clients see each transition on the tick it happens.
            if ((this.age & 3) == 0 || this.age == 40 || this.age == 64
                    || this.age == 65 || this.age == 78) {
                this.sync(level, true);
            }

            // True once every tracked target has been resolved, including when no targets are
            // tracked at all.
            boolean allResolved = this.attempted.containsAll(this.targets.keySet());
            return GravitonBalance.isFieldAlive(this.age, true, allResolved);
        }

        private void beginRelocation(Vec3 destination) {
            this.relocationUsed = true;
            this.moveFrom = this.center;
            this.moveTo = destination;
            this.moveStartAge = this.age;
        }

        /**
         * Moves the centre along a straight line between moveFrom and moveTo by a fraction
         * GravitonBalance derives from elapsed ages. This runs before acquire and the phases, so
         * each tick works with the updated centre.
         */
        private void updateRelocation() {
            if (this.moveStartAge < 0) {
                return;
            }
            double progress = GravitonBalance.relocationProgress(this.age, this.moveStartAge);
            this.center = this.moveFrom.m_165921_(this.moveTo, progress);
            if (progress >= 1.0D) {
                this.moveStartAge = -1;
            }
        }

        /**
         * The query box is as wide as the capture sphere, and the filter then applies the true
         * spherical distance and a line-of-sight check from the centre.
         */
        private void acquire(ServerLevel level, ServerPlayer owner) {
            double radius = AegisConfig.gravitonRadius();
            AABB area = AABB.m_165882_(this.center, radius * 2.0D, radius * 2.0D, radius * 2.0D);
            List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, area, candidate ->
                    GravitonTargets.isValid(owner, candidate)
                            && GravityWellManager.targetCenter(candidate).m_82557_(this.center) <= radius * radius
                            && GravityWellManager.visibleFrom(level, this.center, candidate));
            for (LivingEntity target : nearby) {
                UUID uuid = target.m_20148_();
                // putIfAbsent returns the existing controller, or null for an unclaimed target,
                // and GravitonBalance decides from that whether this well may track the target. A
                // target already tracked keeps its original TargetState.
                UUID controller = TARGET_CONTROLLERS.putIfAbsent(uuid, this.id);
                if (!GravitonBalance.canClaimController(controller, this.id)) {
                    continue;
                }
                this.targets.computeIfAbsent(uuid, ignored -> new TargetState(target));
            }
        }

        /**
         * Targets that are gone, no longer valid or beyond the release radius are released at
         * once. A target out of sight keeps its place but loses control for the tick, and is
         * released after four blocked ticks in a row. Only visible targets during the hold phases
         * build compression and update maxY.
         */
        private void validate(ServerLevel level, ServerPlayer owner) {
            Iterator<Map.Entry<UUID, TargetState>> iterator = this.targets.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, TargetState> entry = iterator.next();
                LivingEntity target = GravityWellManager.living(level, entry.getKey());
                TargetState state = entry.getValue();
                boolean valid = target != null
                        && GravitonTargets.isValid(owner, target)
                        && GravityWellManager.targetCenter(target).m_82557_(this.center)
                        <= GravityWellManager.releaseRadius() * GravityWellManager.releaseRadius();
                if (!valid) {
                    this.release(level, target, state, entry.getKey());
                    iterator.remove();
                    continue;
                }

                if (!GravityWellManager.visibleFrom(level, this.center, target)) {
                    state.lostSightTicks++;
                    state.controlledThisTick = false;
                    if (state.lostSightTicks >= LOST_SIGHT_GRACE_TICKS) {
                        this.release(level, target, state, entry.getKey());
                        iterator.remove();
                    }
                    continue;
                }

                state.lostSightTicks = 0;
                // Set false after age 64, so during the slam, compression no longer rises and
                // attract or lift would skip the target.
                state.controlledThisTick = this.age <= 64;
                state.compressionTicks = GravitonBalance.advanceCompression(
                        state.compressionTicks, state.controlledThisTick);
                state.observe(target);
            }
        }

        /**
         * Each controlled target gets a pull toward the centre plus a horizontal swirl. Distance
         * is floored at 0.3 and falloff is clamped to between 0.2 and 1. For example, with a
         * configured radius of 6, a target 3.25 blocks away gets falloff 0.5. A non-player,
         * non-resistant target then gets a direct pull of 0.105 × 1.15, about 0.121.
         */
        private void attract(ServerLevel level) {
            for (Map.Entry<UUID, TargetState> entry : this.targets.entrySet()) {
                if (!entry.getValue().controlledThisTick) {
                    continue;
                }
                LivingEntity target = GravityWellManager.living(level, entry.getKey());
                if (target == null) {
                    continue;
                }

                Vec3 toCenter = this.center.m_82546_(GravityWellManager.targetCenter(target));
                double distance = Math.max(0.3D, toCenter.m_82553_());
                double radius = AegisConfig.gravitonRadius() + 0.5D;
                double falloff = Mth.m_14008_(1.0D - distance / radius, 0.2D, 1.0D);
                boolean resistant = GravitonTargets.isResistant(target);
                double pull = resistant ? 0.030D : target instanceof Player ? 0.070D : 0.105D;
                Vec3 direct = toCenter.m_82541_().m_82490_(pull * (0.65D + falloff));
                // Turning the offset ninety degrees in the horizontal plane gives a tangent, so
                // the added motion circles the centre. The length check avoids normalising a
                // near-zero vector when the target sits right above or below the centre.
                Vec3 tangent = new Vec3(-toCenter.f_82481_, 0.0D, toCenter.f_82479_);
                if (tangent.m_82556_() > 1.0E-4D) {
                    tangent = tangent.m_82541_().m_82490_((resistant ? 0.008D : 0.025D) * falloff);
                }

                Vec3 current = target.m_20184_();
                // Resistant targets only have a small push added to their own motion, with
                // vertical pull cut to a fifth. Other targets have their existing motion damped
                // before the pull is added, so the well dominates their movement.
                if (resistant) {
                    target.m_20256_(current.m_82520_(direct.f_82479_ + tangent.f_82479_,
                            direct.f_82480_ * 0.2D, direct.f_82481_ + tangent.f_82481_));
                } else {
                    target.m_20334_(
                            current.f_82479_ * 0.70D + direct.f_82479_ + tangent.f_82479_,
                            current.f_82480_ * 0.74D + direct.f_82480_ * 0.64D,
                            current.f_82481_ * 0.70D + direct.f_82481_ + tangent.f_82481_);
                }
                // Marks the entity so the changed motion is sent to clients on this tick.
                target.f_19864_ = true;
            }
        }

        /**
         * The lift point rises above the centre as the phase goes on. For example, at age 52,
         * progress is (52 − 40) / 24 = 0.5, giving a point 3.05 blocks up, halfway from 1.8 to
         * 4.3.
         */
        private void lift(ServerLevel level) {
            double progress = (this.age - 40) / 24.0D;
            Vec3 lift = this.center.m_82520_(0.0D,
                    Mth.m_14139_(progress, 1.8D, 4.3D), 0.0D);

            for (Map.Entry<UUID, TargetState> entry : this.targets.entrySet()) {
                TargetState state = entry.getValue();
                if (!state.controlledThisTick) {
                    continue;
                }
                LivingEntity target = GravityWellManager.living(level, entry.getKey());
                if (target == null) {
                    continue;
                }

                Vec3 toLift = lift.m_82546_(GravityWellManager.targetCenter(target));
                Vec3 horizontal = new Vec3(toLift.f_82479_, 0.0D, toLift.f_82481_);
                boolean resistant = GravitonTargets.isResistant(target);
                double horizontalPull = resistant ? 0.020D
                        : target instanceof Player ? 0.095D : 0.145D;
                if (horizontal.m_82556_() > 1.0E-4D) {
                    horizontal = horizontal.m_82541_().m_82490_(horizontalPull);
                }
                Vec3 current = target.m_20184_();
                if (resistant) {
                    target.m_20256_(current.m_82520_(horizontal.f_82479_, 0.0D, horizontal.f_82481_));
                } else {
                    // Vertical speed is proportional to the height gap but kept between 0.04 and
                    // 0.28, so targets always rise a little and never shoot upward.
                    double vertical = Mth.m_14008_(toLift.f_82480_ * 0.075D, 0.04D, 0.28D);
                    target.m_20334_(
                            current.f_82479_ * 0.48D + horizontal.f_82479_,
                            current.f_82480_ * 0.45D + vertical,
                            current.f_82481_ * 0.48D + horizontal.f_82481_);
                    // maxY is recorded before the fall distance is reset, so the height gained by
                    // lifting is kept for the fall credit even though the entity's own fall
                    // counter is cleared.
                    state.observe(target);
                    target.m_183634_();
                }
                target.f_19864_ = true;
            }
        }

        /**
         * Runs only at age 65. Each visible, unresolved target gets a fall credit first. Resistant
         * targets are then hit at once as not landed, while others have their fall distance
         * cleared and are thrown down at 1.95 blocks per tick, keeping only 8 percent of their
         * horizontal motion.
         */
        private void beginSlam(ServerLevel level) {
            level.m_8767_(ModParticles.GRAVITY_RIFT.get(), this.center.f_82479_, this.center.f_82480_,
                    this.center.f_82481_, 32, 0.72D, 0.72D, 0.72D, 0.11D);
            for (Map.Entry<UUID, TargetState> entry : this.targets.entrySet()) {
                LivingEntity target = GravityWellManager.living(level, entry.getKey());
                TargetState state = entry.getValue();
                if (target == null || this.attempted.contains(entry.getKey()) || state.lostSightTicks > 0) {
                    continue;
                }

                this.registerFallCredit(level, target, state);
                if (GravitonTargets.isResistant(target)) {
                    this.impact(level, target, state, false);
                } else {
                    target.m_183634_();
                    Vec3 current = target.m_20184_();
                    target.m_20334_(current.f_82479_ * 0.08D, -1.95D, current.f_82481_ * 0.08D);
                    target.f_19864_ = true;
                }
            }
        }

        /**
         * Targets that disappear, become invalid or move past the release radius are marked
         * resolved without a hit. Out-of-sight ones wait. Grounded targets are hit as landed from
         * age 67, and anything still airborne is hit unlanded at age 89. Until then, downward
         * speed is held to at least 1.7 blocks per tick.
         */
        private void continueSlam(ServerLevel level) {
            if (this.age <= 65) {
                return;
            }
            ServerPlayer owner = owner(level);
            for (Map.Entry<UUID, TargetState> entry : this.targets.entrySet()) {
                UUID uuid = entry.getKey();
                if (this.attempted.contains(uuid)) {
                    continue;
                }
                LivingEntity target = GravityWellManager.living(level, uuid);
                TargetState state = entry.getValue();
                if (target == null || owner == null || !GravitonTargets.isValid(owner, target)
                        || GravityWellManager.targetCenter(target).m_82557_(this.center)
                        > GravityWellManager.releaseRadius() * GravityWellManager.releaseRadius()) {
                    this.attempted.add(uuid);
                    continue;
                }
                if (state.lostSightTicks > 0) {
                    continue;
                }

                boolean timeout = this.age >= 89;
                if (target.m_20096_() && this.age >= 67) {
                    this.impact(level, target, state, true);
                } else if (timeout) {
                    this.impact(level, target, state, false);
                } else {
                    Vec3 current = target.m_20184_();
                    target.m_20334_(current.f_82479_ * 0.18D,
                            Math.min(current.f_82480_, -1.7D), current.f_82481_ * 0.18D);
                    target.f_19864_ = true;
                }
            }
        }

        /**
         * attempted.add is the real once-per-target gate, so a second call for the same UUID
         * returns before any side effects. The claim is dropped before the validity checks, so
         * even a target that is not hit can be captured by another well.
         */
        private void impact(ServerLevel level, LivingEntity target, TargetState state, boolean landed) {
            UUID uuid = target.m_20148_();
            if (!GravitonBalance.shouldAttemptImpact(this.attempted.contains(uuid), true)
                    || !this.attempted.add(uuid)) {
                return;
            }
            TARGET_CONTROLLERS.remove(uuid, this.id);

            ServerPlayer owner = owner(level);
            if (owner == null || !GravitonTargets.isValid(owner, target)) {
                return;
            }
            boolean resistant = GravitonTargets.isResistant(target);
            // The owner is set as both the direct and the causing entity of a damage source of the
            // gravity-collapse type looked up from the level's registry.
            DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(ModDamageTypes.GRAVITY_COLLAPSE), owner, owner);
            boolean damaged = target.m_6469_(source,
                    GravityWellManager.configuredSlamDamage(state.compressionTicks, resistant));
            // Fracture, effect, motion change and feedback follow only when GravitonBalance
            // accepts the hurt result, so a hit the target ignores leaves no fracture behind.
            if (!GravitonBalance.shouldApplyImpactEffects(damaged)) {
                return;
            }

            // Later damage to this target is scaled by 1.12, or 1.06 for resistant targets, for 80
            // ticks of level time. A new hit replaces any earlier fracture.
            FRACTURES.computeIfAbsent(level, ignored -> new HashMap<>()).put(uuid,
                    new GravityFracture(level.m_46467_() + FRACTURE_DURATION_TICKS,
                            resistant ? 1.06F : 1.12F));
            if (!resistant) {
                // Not ambient, with particles hidden and the icon shown.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        FRACTURE_DURATION_TICKS, 1, false, false, true));
            }
            target.m_183634_();
            // A landed, non-resistant target has its vertical motion zeroed and its horizontal
            // motion cut to a fifth, so it does not bounce or slide after the slam.
            if (landed && !resistant) {
                Vec3 motion = target.m_20184_();
                target.m_20334_(motion.f_82479_ * 0.2D, 0.0D, motion.f_82481_ * 0.2D);
            }
            level.m_5594_(null, target.m_20183_(), ModSounds.IMPACT_CAPTURE.get(),
                    SoundSource.HOSTILE, 0.86F, 0.68F);
            level.m_8767_(ModParticles.GRAVITY_RIFT.get(), target.m_20185_(),
                    target.m_20186_() + (landed ? 0.08D : target.m_20206_() * 0.5D), target.m_20189_(),
                    18, 0.48D, 0.12D, 0.48D, 0.075D);
            this.sync(level, true);
        }

        /**
         * Frees the controller claim even when the entity can no longer be found; a fall credit
         * needs the live entity, so it is only stored when one exists.
         */
        private void release(ServerLevel level, LivingEntity target, TargetState state, UUID uuid) {
            TARGET_CONTROLLERS.remove(uuid, this.id);
            if (target != null) {
                this.registerFallCredit(level, target, state);
            }
        }

        /**
         * Stores a credit only when the well lifted the target more than 0.01 blocks or the target
         * was already falling when caught. For example, startY 64 and maxY 67.5 store an added
         * height of 3.5. The credit lasts 60 ticks and replaces any earlier one for that entity.
         */
        private void registerFallCredit(ServerLevel level, LivingEntity target, TargetState state) {
            float addedHeight = (float) Math.max(0.0D, state.maxY - state.startY);
            if (addedHeight > 0.01F || state.preservedFall > 0.0F) {
                FALL_CREDITS.put(target.m_20148_(), new FallCredit(level.m_46467_() + 60L,
                        level.m_46472_().m_135782_().toString(), addedHeight, state.preservedFall));
            }
        }

        private void explodeVisual(ServerLevel level) {
            level.m_6263_(null, this.center.f_82479_, this.center.f_82480_, this.center.f_82481_,
                    ModSounds.GRAVITY_COLLAPSE.get(), SoundSource.PLAYERS, 1.42F, 0.78F);
            level.m_8767_(ModParticles.GRAVITY_RIFT.get(), this.center.f_82479_, this.center.f_82480_,
                    this.center.f_82481_, 64, 1.18D, 1.18D, 1.18D, 0.34D);
            level.m_8767_(ModParticles.GRAVITY_MOTE.get(), this.center.f_82479_, this.center.f_82480_,
                    this.center.f_82481_, 48, 0.92D, 0.92D, 0.92D, 0.46D);
        }

        /**
         * Every call bumps the revision so clients can order updates. Marker entries list only
         * unresolved, visible, loaded targets, at most the 16 nearest to the centre, but the count
         * sent later covers all unresolved visible targets without that cap.
         */
        private void sync(ServerLevel level, boolean active) {
            this.revision++;
            List<Map.Entry<UUID, TargetState>> markers = this.targets.entrySet().stream()
                    .filter(entry -> !this.attempted.contains(entry.getKey())
                            && entry.getValue().lostSightTicks == 0)
                    .filter(entry -> GravityWellManager.living(level, entry.getKey()) != null)
                    .sorted(Comparator.comparingDouble(entry -> {
                        LivingEntity target = GravityWellManager.living(level, entry.getKey());
                        return target == null ? Double.MAX_VALUE : target.m_20238_(this.center);
                    }))
                    .limit(16L)
                    .toList();

            int[] ids = new int[markers.size()];
            int[] compression = new int[markers.size()];
            for (int index = 0; index < markers.size(); index++) {
                Map.Entry<UUID, TargetState> entry = markers.get(index);
                LivingEntity target = GravityWellManager.living(level, entry.getKey());
                ids[index] = target == null ? -1 : target.m_19879_();
                // Compression is scaled onto 0 to 255 over 60 ticks; 30 ticks gives round(127.5) =
                // 128 and anything from 60 up gives 255.
                int charge = Mth.m_14045_(
                        Math.round(entry.getValue().compressionTicks * 255.0F
                                / 60.0F), 0, 255);
                // Low byte carries compression progress, bit 8 flags resistant targets.
                compression[index] = charge | (target != null && GravitonTargets.isResistant(target)
                        ? 0x100 : 0);
            }

            GravityWellStatePayload payload = new GravityWellStatePayload(
                    this.id, this.ownerId, level.m_46472_().m_135782_().toString(), this.ownerEntityId,
                    active, this.revision, level.m_46467_(), this.age,
                    GravitonBalance.phase(this.age),
                    this.center.f_82479_, this.center.f_82480_, this.center.f_82481_,
                    this.origin.f_82479_, this.origin.f_82480_, this.origin.f_82481_,
                    this.moveFrom.f_82479_, this.moveFrom.f_82480_, this.moveFrom.f_82481_,
                    this.moveTo.f_82479_, this.moveTo.f_82480_, this.moveTo.f_82481_,
                    this.moveStartAge, active && GravitonBalance.canRelocate(this.age, this.relocationUsed),
                    (int) this.targets.entrySet().stream()
                            .filter(entry -> !this.attempted.contains(entry.getKey())
                                    && entry.getValue().lostSightTicks == 0)
                            .count(),
                    ids, compression);
            // Broadcast to players within 112 blocks of the current centre.
            PacketDistributor.sendToPlayersNear(level, null, this.center.f_82479_, this.center.f_82480_,
                    this.center.f_82481_, 112.0D, payload);
        }

        /**
         * Releases every tracked target, including resolved ones, so any claim still held is
         * dropped. It then sends a final inactive sync.
         */
        private void cancel(ServerLevel level) {
            for (Map.Entry<UUID, TargetState> entry : this.targets.entrySet()) {
                this.release(level, GravityWellManager.living(level, entry.getKey()),
                        entry.getValue(), entry.getKey());
            }
            this.sync(level, false);
        }

        /**
         * Looks the owner up in the server's player list by UUID and treats a player found in
         * another level as absent.
         */
        private ServerPlayer owner(ServerLevel level) {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(this.ownerId);
            return owner != null && owner.m_284548_() == level ? owner : null;
        }
    }
}
