/*
 * Keeps at most one two-guard escort session per owner UUID and drives it from server events.
 * startSession registers a session and spawns two reserved guards. Each server tick ages every
 * session and dismisses it when the owner is missing, fails m_6084_, lacks the full set, changes
 * level, reaches PREVIEW_LIFETIME, or a guard reports m_213877_; otherwise RoyalGuardAttack.tick
 * and Escort.tick steer the guards. Escort.tick smooths the owner's motion, records a trail,
 * blends between a wide flank and a compact file, and hands each guard a ground target that update
 * acts on. canProtect and canOrder gate interceptions and attack orders on the same session state.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Two guards that follow their owner in formation, intercept attacks when protection is enabled
 * and take attack orders. Sessions end after a fixed lifetime or when the owner no longer qualifies.
 */
@Mod.EventBusSubscriber(modid = "mivaren")
public final class RoyalGuardEscort {
    /**
     * Private, so only this class touches it; startSession always dismisses an existing entry
     * before putting a new one, keeping one session per owner.
     */
    private static final Map<UUID, Escort> ESCORTS = new HashMap<>();
    /**
     * Lifetime in ticks (6000): tick dismisses once age reaches it, and canProtect and canOrder
     * also refuse at it.
     */
    private static final int PREVIEW_LIFETIME = 20 * 300;

    private RoyalGuardEscort() {}

    /**
     * Returns a copy, so callers cannot change the session's list; an owner without a session gets
     * an empty list.
     */
    public static List<RoyalGuardEntity> guards(UUID owner) {
        Escort escort = ESCORTS.get(owner);
        return escort == null ? List.of() : List.copyOf(escort.guards);
    }

    /**
     * Requires this exact instance in the owner's current session, so a guard from a replaced
     * session answers false.
     */
    static boolean owns(RoyalGuardEntity guard) {
        Escort escort = ESCORTS.get(guard.owner);
        return escort != null && escort.guards.contains(guard);
    }

    /**
     * The attack is cancelled first, then the entry removed, so lookups made while guards dismiss
     * find no session. The sound plays once, from the first guard that is neither reserved nor
     * m_213877_, and is skipped if none qualifies; every guard then begins dismissing.
     */
    public static void dismiss(UUID owner) {
        RoyalGuardAttack.dismiss(owner);
        Escort old = ESCORTS.remove(owner);
        if (old != null) {
            old.guards.stream()
                    .filter(g -> !g.isReserved() && !g.m_213877_())
                    .findFirst()
                    .ifPresent(RoyalGuardSounds::dismiss);
            old.guards.forEach(RoyalGuardEntity::beginDismiss);
        }
    }

    /**
     * Both guards call this when they manifest; summonPlayed limits the summon sound to one per
     * session.
     */
    static void manifested(RoyalGuardEntity guard) {
        Escort e = ESCORTS.get(guard.owner);
        if (e != null && !e.summonPlayed) {
            e.summonPlayed = true;
            RoyalGuardSounds.summon(guard);
        }
    }


    public static void start(ServerPlayer owner) {
        start(owner, false);
    }

    /**
     * Does nothing while RoyalAbilities reports the owner active, so an ability session is not
     * replaced by a plain one.
     */
    public static void start(ServerPlayer owner, boolean protection) {
        if (RoyalAbilities.isActive(owner)) return;

        startSession(owner, protection, false);
    }

    /**
     * Always starts with protection on and skips the isActive check that start makes.
     */
    public static void startAbility(ServerPlayer owner) {
        startSession(owner, true, true);
    }

    /**
     * True only when the ability session is on the owner's current level and both guards exist
     * with none reporting m_213877_.
     */
    public static boolean hasAbilitySession(ServerPlayer owner) {
        Escort e = ESCORTS.get(owner.m_20148_());
        return e != null && e.ability && e.level == owner.m_9236_()
                && e.guards.size() == 2
                && e.guards.stream().noneMatch(RoyalGuardEntity::m_213877_);
    }

    /**
     * Dismissing first removes the old guards before new ones exist. The escort is put in the map
     * before spawning so manifested and owns can find it while guards are added.
     */
    private static void startSession(ServerPlayer owner, boolean protection, boolean ability) {
        dismiss(owner.m_20148_());

        Escort escort = new Escort(owner);
        escort.protection = protection;
        escort.ability = ability;
        ESCORTS.put(owner.m_20148_(), escort);

        for (int slot = 0; slot < 2; slot++) {
            RoyalGuardEntity guard = ModEntities.ROYAL_GUARD.get().m_20615_(owner.m_284548_());
            // A failed creation dismisses the whole session; if slot 1 fails, slot 0's guard
            // already in the list is dismissed too.
            if (guard == null) {
                dismiss(owner.m_20148_());
                return;
            }
            guard.setOwner(owner.m_20148_());
            // Slot picks the flank side, the trail distance in behind and the deploy stagger in
            // update.
            guard.slot = slot;
            guard.m_20219_(owner.m_20182_());
            // Guards start reserved at the owner's position; update deploys them later once free
            // accepts a target.
            guard.reserve();
            // Added before the add-to-world call so that a failed add is covered by the dismissal
            // below.
            escort.guards.add(guard);
            if (!owner.m_284548_().m_7967_(guard)) {
                dismiss(owner.m_20148_());
                return;
            }
        }

    }

    /**
     * Any of these owner states suspends the formation: Escort.tick holds the guards reserved at
     * the owner, status reports 4, and protection and orders are refused.
     */
    public static boolean suspended(ServerPlayer owner) {
        return owner.m_5833_()
                || owner.m_21255_()
                || owner.m_20159_()
                || owner.m_6069_()
                || owner.m_20089_() == Pose.SWIMMING
                || owner.m_20069_()
                || owner.m_20077_()
                || owner.m_150110_().f_35935_
                || owner.m_5803_();
    }

    /**
     * Every condition must hold. nextIntercept enforces the 20-tick gap set by intercept, and
     * sessionValid keeps a plain session from protecting while an ability is active and the
     * reverse.
     */
    public static boolean canProtect(ServerPlayer owner) {
        Escort e = ESCORTS.get(owner.m_20148_());
        return e != null
                && e.protection
                && e.level == owner.m_9236_()
                && owner.m_6084_()
                && !suspended(owner)
                && RoyalAbilities.hasFullSet(owner)
                && sessionValid(owner, e)
                && !RoyalGuardAttack.busy(owner.m_20148_())
                && e.guards.stream().anyMatch(g -> readyToProtect(g, owner))
                && owner.m_9236_().m_46467_() >= e.nextIntercept
                && e.age < PREVIEW_LIFETIME;
    }

    /**
     * Same gate as canProtect without the protection flag, the attack busy check, guard readiness
     * or the intercept cooldown.
     */
    public static boolean canOrder(ServerPlayer owner) {
        Escort e = ESCORTS.get(owner.m_20148_());
        return e != null
                && e.level == owner.m_9236_()
                && owner.m_6084_()
                && !suspended(owner)
                && RoyalAbilities.hasFullSet(owner)
                && sessionValid(owner, e)
                && e.age < PREVIEW_LIFETIME;
    }

    /**
     * An ability session stays valid only while the ability is active, a plain session only while
     * it is not.
     */
    private static boolean sessionValid(ServerPlayer owner, Escort escort) {
        return escort.ability == RoyalAbilities.isActive(owner);
    }

    // 0 none, 1 following, 2 ordered, 3 returning or dismissing, 4 reserved, 5 intercepting
    public static int status(ServerPlayer owner, int slot) {
        Escort e = ESCORTS.get(owner.m_20148_());
        // No session, or a slot past the list's end such as during a failed spawn, gives 0.
        if (e == null || slot >= e.guards.size()) return 0;
        RoyalGuardEntity g = e.guards.get(slot);
        // Checks run in priority order, so owner suspension reports 4 even for an intercepting
        // guard, and returning or dismissing outranks ordered.
        if (suspended(owner) || g.isReserved()) return 4;
        if (g.isReturning() || g.isDismissing()) return 3;
        if (g.isOrdered()) return 2;
        if (g.isIntercepting()) return 5;
        return 1;
    }

    /**
     * -1 means protection is unavailable; otherwise the ticks left until nextIntercept, clamped at
     * 0. E.g. nextIntercept 1020 at game time 1005 gives 15.
     */
    public static int blockCooldown(ServerPlayer owner) {
        Escort e = ESCORTS.get(owner.m_20148_());
        if (e == null || !e.protection || suspended(owner)
                || RoyalGuardAttack.busy(owner.m_20148_())
                || e.guards.stream().noneMatch(g -> readyToProtect(g, owner))) return -1;
        return (int) Math.max(0L, e.nextIntercept - owner.m_9236_().m_46467_());
    }

    /**
     * A reserved guard qualifies wherever it is, since update holds it on the owner; a deployed
     * one only while m_20280_ to the owner is under 64.0.
     */
    private static boolean readyToProtect(RoyalGuardEntity g, ServerPlayer owner) {
        return g.m_6084_() && !g.m_213877_() && !g.isReturning()
                && !g.isDismissing() && !g.isIntercepting() && !g.isAppearing()
                && !g.isOrdered()
                && (g.isReserved() || g.m_20280_(owner) < 64.0);
    }

    /**
     * Sorting by m_20238_ to the point one direction step from the owner tries the guard nearest
     * the threatened side first. Offsets run from 0.85 down to 0.0, so each guard takes the
     * farthest point whose ground is within 0.65 of the owner's height and has a clear line at
     * height 0.9. The first guard with such a point intercepts; otherwise null.
     */
    public static RoyalGuardEntity intercept(ServerPlayer owner, Vec3 direction) {
        if (!canProtect(owner)) return null;
        // Not null here, because canProtect already required a session.
        Escort e = ESCORTS.get(owner.m_20148_());
        List<RoyalGuardEntity> candidates = e.guards.stream()
                .filter(g -> readyToProtect(g, owner))
                .sorted(Comparator.comparingDouble(g -> g.m_20238_(owner.m_20182_().m_82549_(direction))))
                .toList();
        for (RoyalGuardEntity guard : candidates) {
            Vec3 position = null;
            for (double offset : new double[] {0.85, 0.55, 0.3, 0.0}) {
                Vec3 point = RoyalGuardPlacement.ground(guard, owner.m_20182_().m_82549_(direction.m_82490_(offset)));
                if (point != null
                        && Math.abs(point.f_82480_ - owner.m_20186_()) < 0.65
                        && RoyalGuardPlacement.clearLine(
                        guard,
                        owner.m_20182_().m_82520_(0, 0.9, 0),
                        point.m_82520_(0, 0.9, 0))) {
                    position = point;
                    break;
                }
            }
            if (position != null) {
                // Converts the radian result to degrees so the guard's yaw follows direction.
                float yaw = (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * (180.0F / (float) Math.PI));
                guard.beginIntercept(position, yaw);
                // Starts the 20-tick gap that canProtect and blockCooldown read.
                e.nextIntercept = owner.m_9236_().m_46467_() + 20;
                return guard;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The requires on the root literal applies permission level 2 to every subcommand.
        event.getDispatcher().register(Commands.m_82127_("royalguards")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("follow").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    // follow and protect repeat start's checks so the player gets an error instead
                    // of a silent no-op; without a full set, tick would dismiss the session on its
                    // next pass.
                    if (RoyalAbilities.isActive(p)) {
                        c.getSource().m_81352_(Component.m_237115_("message.mivaren.royal_already_active"));
                        return 0;
                    }
                    if (!RoyalAbilities.hasFullSet(p)) {
                        c.getSource().m_81352_(Component.m_237115_("command.mivaren.guards.need_armor"));
                        return 0;
                    }
                    RoyalGuardEscort.start(p);
                    c.getSource().m_288197_(() -> Component.m_237115_("command.mivaren.guards.started"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("protect").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    if (RoyalAbilities.isActive(p)) {
                        c.getSource().m_81352_(Component.m_237115_("message.mivaren.royal_already_active"));
                        return 0;
                    }
                    if (!RoyalAbilities.hasFullSet(p)) {
                        c.getSource().m_81352_(Component.m_237115_("command.mivaren.guards.need_armor"));
                        return 0;
                    }
                    RoyalGuardEscort.start(p, true);
                    c.getSource().m_288197_(() -> Component.m_237115_("command.mivaren.guards.protection"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("attack").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    RoyalGuardAttack.Result result = RoyalGuardAttack.order(p, RoyalGuardAttack.aimedTarget(p));
                    // The result name, lowercased, picks the translation key; only STARTED is sent
                    // as success.
                    MutableComponent text = Component.m_237115_("command.mivaren.guards.attack." + result.name().toLowerCase(Locale.ROOT));
                    if (result == RoyalGuardAttack.Result.STARTED) {
                        c.getSource().m_288197_(() -> text, false);
                    } else {
                        c.getSource().m_81352_(text);
                    }
                    return result == RoyalGuardAttack.Result.STARTED ? 1 : 0;
                }))
                .then(Commands.m_82127_("recall").executes(c -> {
                    // Reports through the success path and returns 1 whatever recall returns.
                    RoyalGuardAttack.Result result = RoyalGuardAttack.recall(c.getSource().m_81375_());
                    c.getSource().m_288197_(() -> Component.m_237115_(
                            "command.mivaren.guards.attack." + result.name().toLowerCase(Locale.ROOT)), false);
                    return 1;
                }))
                .then(Commands.m_82127_("dismiss").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    // While an ability is active, dismissal goes through RoyalAbilities.finish
                    // instead of dismissing directly.
                    if (RoyalAbilities.isActive(p)) {
                        RoyalAbilities.finish(p);
                    } else {
                        RoyalGuardEscort.dismiss(p.m_20148_());
                    }
                    c.getSource().m_288197_(() -> Component.m_237115_("command.mivaren.guards.dismissed"), false);
                    return 1;
                })));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy of the keys because dismiss removes entries during the loop.
        for (UUID id : List.copyOf(ESCORTS.keySet())) {
            Escort escort = ESCORTS.get(id);
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(id);
            // ++escort.age sits inside the short-circuit chain, so age only advances on ticks
            // where the earlier checks pass.
            if (owner == null || !owner.m_6084_() || !RoyalAbilities.hasFullSet(owner)
                    || owner.m_9236_() != escort.level
                    || ++escort.age >= PREVIEW_LIFETIME
                    || escort.guards.stream().anyMatch(RoyalGuardEntity::m_213877_)) {
                dismiss(id);
                continue;
            }
            // Attack logic runs before the formation update for the same owner and tick.
            RoyalGuardAttack.tick(owner);
            escort.tick(owner);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops all sessions without calling beginDismiss on their guards.
        ESCORTS.clear();
        RoyalGuardAttack.clear();
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // Any change of target to a guard is turned into no target.
        if (event.getNewTarget() instanceof RoyalGuardEntity) event.setNewTarget(null);
    }

    private static final class Escort {
        boolean summonPlayed;
        final Level level;
        final List<RoyalGuardEntity> guards = new ArrayList<>(2);

        /**
         * Grounded owner positions, newest first, capped at 160; behind walks it to place guards
         * along the owner's path.
         */
        final Deque<Vec3> trail = new ArrayDeque<>();
        /**
         * Smoothed per-slot targets; null makes the next desired point the new anchor.
         */
        final Vec3[] anchors = new Vec3[2];
        /**
         * Per-slot nearFormation result, reused while it stays close to the desired point.
         */
        final Vec3[] fallbackAnchors = new Vec3[2];
        Vec3 lastOwner;
        Vec3 velocity = Vec3.f_82478_;
        float heading;
        /**
         * 0 is the wide flank and 1 the compact file; starts compact.
         */
        float formationBlend = 1;
        int age;
        /**
         * openTicks and closedTicks give hysteresis: 12 open ticks in a row switch to wide, 4
         * blocked ticks switch back to compact.
         */
        int openTicks;
        int closedTicks;
        boolean compact = true;
        boolean protection;
        boolean ability;
        long nextIntercept;

        Escort(ServerPlayer owner) {
            this.level = owner.m_9236_();
            this.heading = owner.f_20883_;
            this.lastOwner = owner.m_20182_();
            trail.addFirst(lastOwner);
        }

        Vec3 forward() {
            return Vec3.m_82498_(0, heading);
        }

        /**
         * Point ahead along forward (negative means behind) and 1.15 to one side, slot 1 on the
         * opposite side. E.g. f=(0,0,1) gives right=(-1,0,0), so slot 0 with ahead -1.25 lands at
         * owner + (-1.15, 0, -1.25).
         */
        Vec3 flank(ServerPlayer owner, int slot, double ahead) {
            Vec3 f = forward();
            Vec3 right = new Vec3(-f.f_82481_, 0, f.f_82479_);
            return owner.m_20182_().m_82549_(f.m_82490_(ahead)).m_82549_(right.m_82490_(slot == 0 ? 1.15 : -1.15));
        }

        void tick(ServerPlayer owner) {
            Vec3 movement = owner.m_20182_().m_82546_(lastOwner);
            // A one-tick move whose m_82556_ exceeds 36.0 counts as a teleport: trail and anchors
            // are dropped and guards reserved, so they redeploy at the new spot instead of walking
            // there.
            boolean teleported = movement.m_82556_() > 36.0;
            if (teleported) {
                trail.clear();
                guards.forEach(RoyalGuardEntity::reserve);
                Arrays.fill(anchors, null);
                Arrays.fill(fallbackAnchors, null);
                velocity = Vec3.f_82478_;
            } else {
                // velocity moves 0.3 of the way toward the horizontal movement; heading approaches
                // f_20883_ with step 6 while velocity's m_82556_ exceeds 0.0025, else 3.
                velocity = velocity.m_165921_(movement.m_82542_(1, 0, 1), 0.3);
                heading = Mth.m_14148_(heading, owner.f_20883_, velocity.m_82556_() > 0.0025 ? 6 : 3);
            }
            // Updated before the suspension return, so the next tick measures movement from here.
            lastOwner = owner.m_20182_();

            // reserveTicks is reset every suspended tick, so once suspension ends each guard waits
            // the 10-tick reserve delay in update before deploying.
            if (suspended(owner)) {
                trail.clear();
                Arrays.fill(anchors, null);
                Arrays.fill(fallbackAnchors, null);
                velocity = Vec3.f_82478_;
                for (RoyalGuardEntity g : guards) {
                    g.reserve();
                    g.m_146884_(owner.m_20182_());
                    g.reserveTicks = 0;
                }
                return;
            }
            // Only grounded positions that differ from the newest entry by more than 0.025 by
            // m_82557_ are recorded, so standing still adds nothing.
            if (owner.m_20096_() && (trail.isEmpty()
                    || trail.peekFirst().m_82557_(owner.m_20182_()) > 0.025)) {
                trail.addFirst(owner.m_20182_());
                while (trail.size() > 160) trail.removeLast();
            }

            // space stays true only when both flank points behind the owner have ground and a
            // clear line from the owner.
            boolean space = true;
            for (int i = 0; i < 2; i++) {
                Vec3 point = RoyalGuardPlacement.ground(guards.get(i), flank(owner, i, -1.25));
                space &= point != null && RoyalGuardPlacement.clearLine(
                        guards.get(i), owner.m_20182_().m_82520_(0, 0.9, 0), point.m_82520_(0, 0.9, 0));
            }
            if (space) {
                closedTicks = 0;
                if (++openTicks >= 12) compact = false;
            } else {
                openTicks = 0;
                if (++closedTicks >= 4) compact = true;
            }
            // The blend moves 0.1 per tick toward compact and 0.07 toward wide, clamped to 0..1:
            // fully compact to fully wide takes 15 ticks, back about 10.
            formationBlend = Mth.m_14036_(formationBlend + (compact ? 0.1f : -0.07f), 0, 1);

            for (int i = 0; i < 2; i++) {
                RoyalGuardEntity guard = guards.get(i);
                guard.setCompact(compact);
                Vec3 wide = flank(owner, i, -1.25).m_82549_(velocity.m_82490_(3.0));
                // Slot 0 sits 1.65 and slot 1 3.0 back along the trail.
                Vec3 narrow = behind(owner, 1.65 + i * 1.35);
                Vec3 desired = wide.m_165921_(narrow, formationBlend);
                // Moving 0.45 of the way toward desired each tick damps jitter from owner
                // movement.
                anchors[i] = anchors[i] == null ? desired : anchors[i].m_165921_(desired, 0.45);
                // Fallbacks in order: smoothed anchor, the current mode's plain point, the trail
                // point, then a grid search. fallbackAnchors is cleared whenever a direct ground
                // point works.
                Vec3 target = RoyalGuardPlacement.ground(guard, anchors[i]);
                if (target == null) target = RoyalGuardPlacement.ground(
                        guard, compact ? narrow : flank(owner, i, -1.25));
                if (target == null) target = RoyalGuardPlacement.ground(guard, narrow);
                if (target == null) {
                    target = nearFormation(guard, owner, desired);
                } else {
                    fallbackAnchors[i] = null;
                }
                update(guard, owner, target);
            }

        }

        /**
         * The cached point is reused while within 1.5 of desired, at least 0.9 from the owner and
         * still safe. Otherwise a 5x5 grid of block centres around desired is scored. Cells nearer
         * than 0.9 or beyond 5 from the owner, or grounding more than 1.3 off the owner's height,
         * are skipped. Cost is m_82557_ to desired plus 1.2 times m_82557_ to the owner, plus 3
         * per deployed other guard within 0.9; e.g. 1 and 4 give 5.8, or 8.8 next to a guard. The
         * best point, possibly null, is cached.
         */
        Vec3 nearFormation(RoyalGuardEntity guard, ServerPlayer owner, Vec3 desired) {
            Vec3 cached = fallbackAnchors[guard.slot];
            if (cached != null && cached.m_82557_(desired) < 1.5 * 1.5
                    && cached.m_82557_(owner.m_20182_()) >= 0.9 * 0.9
                    && RoyalGuardPlacement.safe(guard, cached)) return cached;
            Vec3 best = null;
            double score = Double.MAX_VALUE;
            int centerX = Mth.m_14107_(desired.f_82479_);
            int centerZ = Mth.m_14107_(desired.f_82481_);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Vec3 candidate = new Vec3(centerX + dx + 0.5, owner.m_20186_(), centerZ + dz + 0.5);
                    double ownerDistance = candidate.m_82557_(owner.m_20182_());
                    if (ownerDistance < 0.9 * 0.9 || ownerDistance > 5 * 5) continue;
                    Vec3 point = RoyalGuardPlacement.ground(guard, candidate);
                    if (point == null || Math.abs(point.f_82480_ - owner.m_20186_()) > 1.3)
                        continue;
                    double cost = point.m_82557_(desired) + 1.2 * point.m_82557_(owner.m_20182_());
                    for (RoyalGuardEntity other : guards) if (other != guard
                            && !other.isReserved() && other.m_20238_(point) < 0.9 * 0.9) cost += 3;
                    if (cost < score) {
                        score = cost;
                        best = point;
                    }
                }
            }
            return fallbackAnchors[guard.slot] = best;
        }

        /**
         * Consumes trail segment lengths from the owner's position until the remaining distance
         * fits one, then interpolates inside it. E.g. distance 1.65 over segments 1.0 and 2.0
         * leaves 0.65, landing 0.325 of the way along the second. Past the trail's end it extends
         * back from the last point along forward.
         */
        Vec3 behind(ServerPlayer owner, double distance) {
            Vec3 previous = owner.m_20182_();
            for (Vec3 next : trail) {
                double length = previous.m_82554_(next);
                if (length >= distance)
                    return previous.m_165921_(next, distance / length);
                distance -= length;
                previous = next;
            }
            return previous.m_82546_(forward().m_82490_(distance));
        }

        /**
         * A deploy target must be within 1.3 of the owner's height, at least 0.9 from the owner
         * and from any deployed other guard, and reachable by a clear line at height 0.85.
         */
        boolean free(RoyalGuardEntity guard, ServerPlayer owner, Vec3 point) {
            if (point == null || Math.abs(point.f_82480_ - owner.m_20186_()) > 1.3
                    || point.m_82557_(owner.m_20182_()) < 0.9 * 0.9) return false;
            for (RoyalGuardEntity other : guards) if (other != guard
                    && !other.isReserved()
                    && other.m_20182_().m_82557_(point) < 0.9 * 0.9) return false;
            return RoyalGuardPlacement.clearLine(
                    guard, owner.m_20182_().m_82520_(0, 0.85, 0), point.m_82520_(0, 0.85, 0));
        }

        void update(RoyalGuardEntity guard, ServerPlayer owner, Vec3 target) {
            // Ordered and dismissing guards are left alone here; appearing and intercepting guards
            // are held still.
            if (guard.isOrdered() || guard.isDismissing()) return;
            if (guard.isAppearing()) {
                RoyalGuardLocomotion.stop(guard);
                return;
            }
            if (guard.isIntercepting()) {
                RoyalGuardLocomotion.stop(guard);
                guard.m_20256_(Vec3.f_82478_);
                return;
            }
            if (guard.isReserved()) {
                guard.m_146884_(owner.m_20182_());
                guard.reserveTicks++;
                // Deployment needs at least 10 reserve ticks and is tried only when age % 10
                // equals slot*5: slot 0 at ages 0, 10, 20, slot 1 at 5, 15, 25, so the two never
                // deploy on the same tick.
                if (guard.reserveTicks >= 10 && age % 10 == guard.slot * 5
                        && free(guard, owner, target)) {
                    guard.deploy(target, heading);
                }
                return;
            }
            // Puts a deployed guard back into reserve under these conditions, including standing
            // within 1 of level.m_141937_().
            if (guard.m_20069_() || guard.m_20077_() || guard.m_20186_() < level.m_141937_() + 1) {
                guard.reserve();
                return;
            }
            // Without a target, the guard is reserved after 120 stalled ticks while m_20280_ to
            // the owner exceeds 144.0.
            if (target == null) {
                if (guard.m_21573_().m_26571_()) RoyalGuardLocomotion.stop(guard);
                if (recoverStuckReturn(guard, null)) return;
                if (++guard.stalledTicks > 120 && guard.m_20280_(owner) > 144.0) guard.reserve();
                return;
            }

            double error = guard.m_20182_().m_82554_(target);
            boolean moving = velocity.m_165924_() > 0.035;
            // Hysteresis: 0.32 to settle, 0.65 to stay settled, and only while the owner's
            // smoothed speed is at most 0.035.
            if (error < (guard.settled ? 0.65 : 0.32) && !moving) {
                guard.settled = true;
                RoyalGuardLocomotion.stop(guard);
                guard.stalledTicks = 0;
                guard.m_146922_(Mth.m_14148_(guard.m_146908_(), heading, 8));
                guard.m_5616_(guard.m_146908_());
                if (guard.isReturning()) guard.finishReturn();
                return;
            }
            guard.settled = false;
            if (guard.isReturning() && error < 0.8) {
                guard.finishReturn();
            }
            if (recoverStuckReturn(guard, target)) return;
            // Speed grows with owner speed and error, clamped to 0.35..1.65; e.g. owner speed 0.1
            // and error 2 give 0.45 + 0.25 + 0.6 = 1.3. A still owner and error under 1 give 0.9 ×
            // error clamped to 0.25..0.9, easing into place.
            double speed = Mth.m_14008_(0.45 + velocity.m_165924_() * 2.5 + error * 0.3, 0.35, 1.65);
            if (!moving && error < 1) speed = Mth.m_14008_(error * 0.9, 0.25, 0.9);

            // Shifts the target 0.25 away from a deployed other guard whose horizontal offset has
            // m_82556_ under 0.64; the 1.0E-4 floor avoids normalising a near-zero vector, and an
            // ungrounded shift is ignored.
            for (RoyalGuardEntity other : guards) if (other != guard && !other.isReserved()) {
                Vec3 delta = guard.m_20182_().m_82546_(other.m_20182_()).m_82542_(1, 0, 1);
                if (delta.m_82556_() < 0.64 && delta.m_82556_() > 1.0E-4) {
                    Vec3 separated = target.m_82549_(delta.m_82541_().m_82490_(0.25));
                    Vec3 safe = RoyalGuardPlacement.ground(guard, separated);
                    if (safe != null) target = safe;
                }
            }

            RoyalGuardLocomotion.move(guard, target, speed);
            // Moving more than 0.04 by m_82557_ from the recorded point resets stalledTicks. A
            // stalled guard is reserved after 120 ticks beyond 144.0, or 40 ticks beyond 1024.0.
            if (guard.progressPosition == null
                    || guard.m_20182_().m_82557_(guard.progressPosition) > 0.04) {
                guard.progressPosition = guard.m_20182_();
                guard.stalledTicks = 0;
            } else {
                guard.stalledTicks++;
            }
            if (guard.stalledTicks > 120 && guard.m_20280_(owner) > 144.0) guard.reserve();
            else if (guard.m_20280_(owner) > 1024.0 && guard.stalledTicks > 40) guard.reserve();
        }

        /**
         * True only for a returning guard that returnProgress reports as stuck; recoverReturn then
         * runs and the caller skips normal movement this tick.
         */
        boolean recoverStuckReturn(RoyalGuardEntity guard, Vec3 target) {
            if (!guard.isReturning()) return false;
            if (!guard.returnProgress.stuck(
                    level.m_46467_(),
                    guard.m_20182_(),
                    target,
                    RoyalGuardLocomotion.remainingPath(guard, target))) return false;
            guard.recoverReturn();
            return true;
        }
    }
}
