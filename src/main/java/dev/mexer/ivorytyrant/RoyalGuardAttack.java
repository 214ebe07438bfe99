/*
 * Runs owner-ordered strikes by a player's royal guards against one living target. order checks
 * the owner, the cooldown and the target, keeps the ready guards that route can reach, and stores
 * an Order with one Task per guard in a static map keyed by the owner's UUID, plus a cooldown
 * deadline in a second map. tick must then be called for that owner to move each Task through
 * APPROACH (choose and walk to a ground stance beside the target), SWING (step in, test blade
 * contact in frames 8 to 10, deal damage) and RETURN. The order is dropped once all tasks are
 * returning, or earlier by recall, dismiss or clear.
 */
package dev.mexer.ivorytyrant;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Owner-ordered guard attack. The owner's aimed target selects the order;
 * each ready guard picks its own ground station around the target and swings from there.
 */
public final class RoyalGuardAttack {
    /**
     * ORDER_RANGE is the length of the aim ray in aimedTarget, and COOLDOWN is added to the order
     * time to give the READY_AT deadline.
     */
    public static final double ORDER_RANGE = 8.0;
    public static final float DAMAGE = 8.0f;
    public static final int COOLDOWN = 80;
    /**
     * With the 8-frame wind-up, a swing started at time t sets nextImpact to t + 24, and the start
     * check (now + 8 < nextImpact means wait) holds other guards back until t + 16.
     */
    public static final int IMPACT_GAP = 16;
    /**
     * Per-guard gap between its own swing starts, stored in Task.readyAt.
     */
    public static final int ATTACK_INTERVAL = 32;
    /**
     * Limits both the stance points chosen by route and how far the target may stay from the owner
     * in tick, compared as the squared value 144.
     */
    public static final double PURSUIT_RANGE = 12.0;
    /**
     * Holds at most one live Order per owner; busy is just presence in this map.
     */
    private static final Map<UUID, Order> ORDERS = new HashMap<>();
    /**
     * Owner's next allowed order time; recall leaves this entry in place, so recalling does not
     * cancel the cooldown.
     */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    /**
     * order returns one of the first six values; recall returns RECALLED or IDLE.
     */
    public enum Result { STARTED, NO_SESSION, NO_TARGET, NO_ROUTE, BUSY, COOLDOWN, RECALLED, IDLE }
    private RoyalGuardAttack() {}

    static boolean ready(RoyalGuardEntity guard) {
        // The ordered flag is set by order, so a guard already serving an order is never ready for
        // a second one.
        return guard.m_6084_() && !guard.m_213877_() && !guard.isReserved()
                && !guard.isReturning() && !guard.isIntercepting() && !guard.isAppearing()
                && !guard.isDismissing() && !guard.isOrdered();
    }

    public static boolean busy(UUID owner) { return ORDERS.containsKey(owner); }

    public static int cooldownTicks(ServerPlayer owner) {
        if (!RoyalGuardEscort.canOrder(owner)) return -1;
        // A missing entry defaults to 0 and past deadlines clamp to 0; for example READY_AT 1080
        // at time 1050 gives 30.
        int ticks = (int) Math.max(0L, READY_AT.getOrDefault(owner.m_20148_(), 0L) - owner.m_9236_().m_46467_());
        // An active order reports -1 even while a countdown is running.
        if (busy(owner.m_20148_())) return -1;
        if (ticks > 0) return ticks;
        // With no cooldown left, 0 means at least one guard could take an order now.
        return RoyalGuardEscort.guards(owner.m_20148_()).stream().anyMatch(RoyalGuardAttack::ready) ? 0 : -1;
    }

    public static void clear() { ORDERS.clear(); READY_AT.clear(); }
    /**
     * Unlike recall, this drops the order and cooldown without sending the guards back.
     */
    public static void dismiss(UUID owner) { ORDERS.remove(owner); READY_AT.remove(owner); }

    public static Result recall(ServerPlayer owner) {
        // Removing the entry first stops tick from driving the order; the tasks are then switched
        // to RETURN, and with no order no sound plays.
        Order order = ORDERS.remove(owner.m_20148_());
        if (order == null) return Result.IDLE;
        order.tasks.forEach(RoyalGuardAttack::returnHome);
        RoyalGuardSounds.recall(owner);
        return Result.RECALLED;
    }

    public static LivingEntity aimedTarget(ServerPlayer owner) {
        Vec3 eye = owner.m_146892_(); Vec3 end = eye.m_82549_(owner.m_20252_(1.0f).m_82490_(ORDER_RANGE));
        // A block collider hit shortens the ray, so entities behind a wall are never picked.
        BlockHitResult wall = owner.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
        // Starting at the ray's squared length means only hits before the ray end can win; the
        // closest hit to the eye is kept.
        LivingEntity best = null; double nearest = eye.m_82557_(end);
        for (LivingEntity candidate : owner.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.0), e -> e != owner && e.m_6087_()
                        && e.m_6084_() && !e.m_5833_())) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(candidate.m_6143_())
                    .m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < nearest) {
                nearest = eye.m_82557_(hit.get()); best = candidate;
            }
        }
        // If the nearest hit entity is invalid the result is null; the next candidate is not
        // tried.
        return best != null && validTarget(owner, best) ? best : null;
    }

    public static boolean validTarget(ServerPlayer owner, LivingEntity target) {
        if (target == null || target == owner || target.m_9236_() != owner.m_9236_()
                || !target.m_6084_() || target.m_213877_() || !target.m_6097_()
                || target.m_5833_() || target instanceof ArmorStand
                || target.m_7307_(owner) || owner.m_7307_(target)) return false;
        if (target instanceof Player player) {
            // A player target returns here directly, while an owned non-player falls through to
            // the Enemy or Mob test below.
            return !player.m_7500_() && owner.f_8924_.m_129799_() && owner.m_7099_(player);
        } else if (target instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            UUID ownerId = ownable.m_21805_();
            ServerPlayer owningPlayer = owner.f_8924_.m_6846_().m_11259_(ownerId);
            // Entities owned by this owner, or by an online player linked to the owner, are never
            // valid.
            if (ownerId.equals(owner.m_20148_())
                    || owningPlayer != null && owningPlayer.m_7307_(owner)) return false;
        }
        // Anything else counts only if it is an Enemy or a Mob whose m_5448_ result is the owner.
        return target instanceof Enemy || target instanceof Mob mob && mob.m_5448_() == owner;
    }

    public static Result order(ServerPlayer owner, LivingEntity target) {
        if (!RoyalGuardEscort.canOrder(owner)) return Result.NO_SESSION;
        if (busy(owner.m_20148_())) return Result.BUSY;
        long now = owner.m_9236_().m_46467_();
        if (now < READY_AT.getOrDefault(owner.m_20148_(), 0L)) return Result.COOLDOWN;
        // 64.0 is 8 squared, matching ORDER_RANGE.
        if (!validTarget(owner, target) || owner.m_20280_(target) > 64.0
                || !owner.m_142582_(target)) return Result.NO_TARGET;
        List<RoyalGuardEntity> eligible = RoyalGuardEscort.guards(owner.m_20148_()).stream()
                .filter(RoyalGuardAttack::ready).filter(g -> route(g, owner, target) != null).toList();
        if (eligible.isEmpty()) return Result.NO_ROUTE;
        // Flagging guards before storing the order keeps them out of ready for every later order.
        eligible.forEach(g -> g.setOrdered(true));
        // Horizontal unit direction from target to owner, so stances face the owner's side; when
        // the owner stands nearly straight above or below, a direction built from the owner's yaw,
        // reversed, is used instead.
        Vec3 approach = owner.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        if (approach.m_82556_() < 0.01)
            approach = Vec3.m_82498_(0.0F, owner.m_146908_()).m_82490_(-1);
        ORDERS.put(owner.m_20148_(), new Order(target, eligible, now, approach));
        // The cooldown starts only when an order actually starts.
        READY_AT.put(owner.m_20148_(), now + COOLDOWN);
        RoyalGuardSounds.order(owner);
        return Result.STARTED;
    }

    /**
     * lane is the index into lanes, or -1 when the guard keeps its current spot; path stays null
     * when no pathfinding was needed.
     */
    private record Route(Vec3 point, Path path,
            Vec3 targetPosition, int lane) {}
    /**
     * A stance point to avoid until the time until.
     */
    private record Rejected(Vec3 point, long until) {}

    private static Route route(RoyalGuardEntity guard, ServerPlayer owner, LivingEntity target) {
        Order active = ORDERS.get(owner.m_20148_());
        // Reusing the stored approach for the same target keeps lanes fixed around the target as
        // the owner moves.
        Vec3 toward = active != null && active.target == target ? active.approach
                : owner.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        if (toward.m_82556_() < 0.01) toward = Vec3.m_82498_(0.0F, owner.m_146908_()).m_82490_(-1);
        Task task = active == null ? null : active.tasks.stream()
                .filter(t -> t.guard == guard).findFirst().orElse(null);
        long now = owner.m_9236_().m_46467_();
        // Expired rejections are pruned here only, on each replan.
        if (task != null) task.rejected.removeIf(r -> r.until <= now);
        double current = guard.m_20270_(target);
        // A guard already in the strike band (more than .55 out, under half target width + .85),
        // passing the ground, sight and safety checks, not on a rejected point and not within 0.7
        // of a swinging teammate (.49 = 0.7²) keeps its spot without pathfinding.
        if (task != null && current > .55 && current < target.m_20205_() * .5 + .85
                && guard.m_20096_() && guard.m_142582_(target)
                && RoyalGuardPlacement.safe(guard, guard.m_20182_())
                && task.rejected.stream().noneMatch(r -> r.point.m_82557_(guard.m_20182_()) < .25)
                && active.tasks.stream().noneMatch(other -> other != task
                        && other.phase == Phase.SWING && other.guard.m_20280_(guard) < .49))
            return new Route(guard.m_20182_(), null, target.m_20182_(), -1);
        // inward mirrors the lane angles, so slot 0 tries positive angles first and other slots
        // negative ones, spreading two guards to opposite sides.
        double inward = guard.slot == 0 ? 1 : -1;
        // Lanes are listed in preference order; each index step adds 0.22 to the score, so lane 0
        // at 28° costs 0 and lane 2 at 60° costs 0.44.
        double[] lanes = {28 * inward, 0, 60 * inward, -28 * inward,
                100 * inward, -60 * inward, 145 * inward, -100 * inward, 180};
        Route best = null; double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < lanes.length; i++) {
            // Candidates sit on a ring of radius half target width + 0.72, rotated from toward by
            // the lane angle in degrees (the constant converts to radians); a 0.6-wide target
            // gives radius 1.02.
            Vec3 side = target.m_20182_().m_82549_(toward.m_82524_((float) (lanes[i] * 0.01745329238474369))
                    .m_82490_(target.m_20205_() * .5 + .72));
            Vec3 point = RoyalGuardPlacement.ground(guard, side);
            // Points are dropped with no ground, more than 1.1 off the target's height, beyond
            // PURSUIT_RANGE from the owner, or within 0.5 of a rejected point.
            if (point == null || Math.abs(point.f_82480_ - target.m_20186_()) > 1.1
                    || point.m_82557_(owner.m_20182_()) > PURSUIT_RANGE * PURSUIT_RANGE
                    || (task != null && task.rejected.stream()
                    .anyMatch(r -> r.point.m_82557_(point) < .25))) continue;
            Path path = null;
            // Points within 3 blocks (9 = 3²) that pass shortWalk skip pathfinding and score by
            // straight distance.
            if (guard.m_20182_().m_82557_(point) < 9
                    && RoyalGuardPlacement.shortWalk(guard, point)) {
                // Score is lane cost, plus 4 per block of height gap, plus 0.3 per block of
                // travel; for example lane 1 two blocks away on level ground scores 0.22 + 0.6 =
                // 0.82.
                double score = i * .22 + Math.abs(point.f_82480_ - target.m_20186_()) * 4
                        + guard.m_20182_().m_82554_(point) * .3;
                // The 0.45 bonus keeps a guard on its current lane unless another is clearly
                // better.
                if (task != null && task.route != null && task.route.lane == i) score -= .45;
                // Each non-returning teammate standing at or heading to a point within 0.8 (.64 =
                // 0.8²) adds 3, so a free lane 1 at 0.82 beats a crowded lane 0 at 3.6.
                if (active != null) for (Task other : active.tasks) if (other.guard != guard
                        && other.phase != Phase.RETURN && (other.guard.m_20182_()
                        .m_82557_(point) < .64 || other.route != null
                        && other.route.point.m_82557_(point) < .64)) score += 3;
                if (score < bestScore) { best = new Route(point, null, target.m_20182_(), i); bestScore = score; }
                continue;
            }
            path = guard.m_21573_().m_26524_(point.f_82479_, point.f_82480_, point.f_82481_, 0);
            // A path must pass safePath and m_77403_ and have at most 28 nodes; its end must still
            // reach the point by shortWalk, and its score uses node count instead of distance.
            if (!RoyalGuardPlacement.safePath(path) || !path.m_77403_()
                    || path.m_77398_() > 28) continue;
            Vec3 end = path.m_77382_(guard, path.m_77398_() - 1);
            if (!RoyalGuardPlacement.shortWalk(guard, end, point)) continue;
            double score = i * .22 + Math.abs(point.f_82480_ - target.m_20186_()) * 4
                    + path.m_77398_() * .3;
            if (task != null && task.route != null && task.route.lane == i) score -= .45;
            if (active != null) for (Task other : active.tasks) if (other.guard != guard
                    && other.phase != Phase.RETURN && (other.guard.m_20182_()
                    .m_82557_(point) < .64 || other.route != null
                    && other.route.point.m_82557_(point) < .64)) score += 3;
            if (score < bestScore) { best = new Route(point, path, target.m_20182_(), i); bestScore = score; }
        }
        return best;
    }
    private static void rejectStance(Task task, long now) {
        // Blacklists the stance for 80 ticks and clears the route so tick replans on the next
        // tick, with progress tracking reset.
        if (task.route != null) task.rejected.add(new Rejected(task.route.point, now + 80));
        task.route = null; task.replan = now + 1; task.progressPosition = null;
        RoyalGuardLocomotion.stop(task.guard); task.guard.nextRepath = 0;
    }

    /** Picks the body pitch that brings the blade's mid-section closest to the target's vertical center. */
    private static float strikePitch(RoyalGuardEntity guard, LivingEntity target) {
        // A target whose top is 1.15 or more above the guard's feet gets the fixed pitch -.45
        // without sampling.
        if (target.m_20191_().f_82292_ - guard.m_20186_() >= 1.15) return -.45f;
        float saved = guard.strikePitch(); float best = .4f;
        double bestError = Double.MAX_VALUE; double targetY = target.m_20191_().m_82399_().f_82480_;
        // Samples pitch from -.30 to 1.15 in .05 steps, scoring the point 65% from heel to tip of
        // the frame-8 compact blade against the target box's center height; the saved pitch is
        // restored so the sweep leaves the guard unchanged.
        for (float pitch = -.30f; pitch <= 1.15f; pitch += .05f) {
            guard.setStrikePitch(pitch);
            var blade = RoyalGuardAttackPose.blade(guard, 8, true);
            double error = Math.abs(blade.heel().m_165921_(blade.tip(), .65).f_82480_ - targetY);
            if (error < bestError) { bestError = error; best = pitch; }
        }
        guard.setStrikePitch(saved); return best;
    }

    private static void returnHome(Task task) {
        // Repeat calls do nothing, so recall and tick can both send a task home.
        if (task.phase == Phase.RETURN) return;
        task.phase = Phase.RETURN;
        // Reserved or m_213877_ guards only lose the ordered flag; the others go back through
        // returnToFormation.
        if (task.guard.isReserved() || task.guard.m_213877_()) task.guard.setOrdered(false);
        else task.guard.returnToFormation();
    }

    public static void tick(ServerPlayer owner) {
        Order order = ORDERS.get(owner.m_20148_());
        if (order == null) return;
        long now = owner.m_9236_().m_46467_();
        // Losing validity sends all guards back at once, while a target that is merely out of
        // range or sight gets more than 40 consecutive ticks before that happens.
        boolean valid = RoyalGuardEscort.canOrder(owner) && validTarget(owner, order.target);
        boolean reachable = valid && owner.m_20280_(order.target) <= PURSUIT_RANGE * PURSUIT_RANGE
                && owner.m_142582_(order.target);
        order.lostTicks = reachable ? 0 : order.lostTicks + 1;
        if (!valid || order.lostTicks > 40) order.tasks.forEach(RoyalGuardAttack::returnHome);
        for (Task task : order.tasks) {
            RoyalGuardEntity guard = task.guard;
            if (task.phase == Phase.RETURN) continue;
            if (guard.isReserved() || guard.m_213877_()) { returnHome(task); continue; }
            if (task.phase == Phase.APPROACH) {
                // Replans happen at most every 8 ticks, and a new route is computed only when none
                // exists, the target moved over 0.3 (.09 = 0.3²) from the planned position, or the
                // stance became unsafe.
                if (now >= task.replan) {
                    if (task.route == null || task.route.targetPosition.m_82557_(order.target.m_20182_()) > .09
                            || !RoyalGuardPlacement.safe(guard, task.route.point)) {
                        task.route = route(guard, owner, order.target); guard.nextRepath = 0;
                    }
                    task.replan = now + 8;
                }
                Route route = task.route;
                // A guard without a stance stands still; after more than 60 such ticks it gives
                // up.
                if (route == null) {
                    RoyalGuardLocomotion.stop(guard);
                    if (++task.blockedTicks > 60) returnHome(task);
                    continue;
                }
                // A guard yields while a swinging teammate stands within 0.8 of its stance and
                // within 1.5 of itself (2.25 = 1.5²).
                boolean waiting = order.tasks.stream().anyMatch(other -> other != task
                        && other.phase == Phase.SWING && other.guard.m_20182_()
                        .m_82557_(route.point) < .64 && guard.m_20280_(other.guard) < 2.25);
                if (waiting) { RoyalGuardLocomotion.stop(guard); continue; }
                double distance = guard.m_20270_(order.target);
                // In stance means within 0.6 of the point (.36 = 0.6²) and inside the strike band.
                if (guard.m_20182_().m_82557_(route.point) < .36 && distance > .50
                        && distance < order.target.m_20205_() * .5 + .85) {
                    RoyalGuardLocomotion.stop(guard); task.progressPosition = null;
                    guard.setStrikePitch(strikePitch(guard, order.target));
                    // Swinging also needs the blade aimed within 8°, the ground check, this
                    // guard's interval passed and the impact stagger.
                    if (!faceTarget(guard, order.target, 22) || !guard.m_20096_()
                            || now < task.readyAt || now + 8 < order.nextImpact) continue;
                    // An approaching teammate with fewer swings that is nearly in stance and close
                    // to the target gets priority; this guard defers until yieldUntil, 12 ticks
                    // after its first deferral, then swings anyway.
                    boolean partnerDue = order.tasks.stream().anyMatch(other -> other != task
                            && other.phase == Phase.APPROACH && other.swings < task.swings
                            && other.route != null && other.blockedTicks < 20
                            && other.guard.m_20182_().m_82557_(other.route.point) < .36
                            && other.guard.m_20280_(order.target) < 2.0);
                    if (partnerDue) {
                        if (task.yieldUntil == 0) task.yieldUntil = now + 12;
                        if (now < task.yieldUntil) continue;
                    } else task.yieldUntil = 0;
                    // Fall back to the compact arc when the full swing is obstructed;
                    // give up this stance when both arcs are blocked.
                    boolean compact = !arcClear(guard, false);
                    if (compact && !arcClear(guard, true)) {
                        rejectStance(task, now);
                        // Each failed stance adds one blocked tick; more than 40 send the guard
                        // home.
                        if (++task.blockedTicks > 40) returnHome(task); continue;
                    }
                    guard.beginSwing(compact);
                    task.phase = Phase.SWING; task.resolved = false; task.blockedTicks = 0;
                    // Recording the pose at frame 0 gives contact a starting point to sweep from.
                    task.closingDistance = 0; rememberContactPose(task, order.target, 0);
                    task.swings++;
                    // The system property only turns on a log line.
                    if (Boolean.getBoolean("aegis.royal-guard.revision-preview")) {
                        LogUtils.getLogger().info("GUARD_REVISION_QA SWING guard={} target={}",
                                guard.m_20148_(), order.target.m_20182_());
                    }
                    task.readyAt = now + ATTACK_INTERVAL;
                    RoyalGuardSounds.swing(guard);
                    // Stagger the next guard's impact so the blades don't land on the same tick.
                    order.nextImpact = now + 8 + IMPACT_GAP;
                    continue;
                }
                // Watchdog: every 30 ticks the guard must have moved at least 0.25 (.0625 =
                // 0.25²); each stall rejects the stance and adds 15, so with no other increments
                // the fifth stall reaches 75 and sends it home.
                if (task.progressPosition == null) {
                    task.progressPosition = guard.m_20182_(); task.progressAt = now;
                } else if (now - task.progressAt >= 30) {
                    if (guard.m_20182_().m_82557_(task.progressPosition) < 0.0625) {
                        rejectStance(task, now);
                        task.blockedTicks += 15;
                        if (task.blockedTicks > 60) returnHome(task); continue;
                    }
                    task.progressPosition = guard.m_20182_(); task.progressAt = now;
                    // Real progress clears the blocked count.
                    task.blockedTicks = 0;
                }
                RoyalGuardLocomotion.move(guard, route.point, 1.20, route.path);
            } else if (task.phase == Phase.SWING) {
                // During the swing the guard is held in place; only closeStep moves it, and only
                // before frame 8.
                RoyalGuardLocomotion.stop(guard); guard.m_20256_(Vec3.f_82478_);
                float age = guard.attackAge(0);
                if (age < 8) closeStep(task, order.target);
                // After frame 10 the yaw locks to attackYaw so the follow-through does not track
                // the target.
                if (age > 10) guard.faceAttack(guard.attackYaw); else faceTarget(guard, order.target, 14);
                // Damage is tried once per swing, in frames 8 to 10, and only while the target is
                // still valid.
                if (age >= 8 && age <= 10 && !task.resolved && validTarget(owner, order.target)
                        && contact(task, order.target, age)) {
                    task.resolved = true;
                    if (RoyalGuardDamage.hit(guard, owner, order.target)) RoyalGuardSounds.hit(guard);
                }
                // Stored every tick so the next contact call sweeps from the previous frame to the
                // current one.
                rememberContactPose(task, order.target, age);
                // Frame 20 ends the swing; clearing the route forces a fresh stance choice.
                if (age >= 20) { guard.finishSwing(); task.phase = Phase.APPROACH; task.route = null; }
                // With the preview property set, a swing past frame 10 without a hit is logged
                // once as a miss.
                if (age >= 10 && !task.resolved && Boolean.getBoolean("aegis.royal-guard.revision-preview")) {
                    task.resolved = true;
                    LogUtils.getLogger().info("GUARD_REVISION_QA MISS guard={} at={} yaw={} target={} blade={}",
                            guard.m_20148_(), guard.m_20182_(), guard.m_146908_(), order.target.m_20182_(),
                            RoyalGuardAttackPose.blade(guard, age, guard.compactAttack()));
                }
            }
        }
        // The two-argument remove deletes the entry only while it still maps to this order.
        if (order.tasks.stream().allMatch(task -> task.phase == Phase.RETURN))
            ORDERS.remove(owner.m_20148_(), order);
    }

    /** Steps the guard toward the target during the wind-up, at most 0.85 blocks per swing. */
    private static void closeStep(Task task, LivingEntity target) {
        RoyalGuardEntity guard = task.guard;
        // closingDistance is the per-swing budget; steps are at most 0.14 and stop once within
        // .025 of the ring at half width + .68, so a 0.6-wide target 1.2 away gives a gap of 0.22
        // and a 0.14 step.
        if (task.closingDistance >= .85) return;
        Vec3 diff = target.m_20182_().m_82546_(guard.m_20182_()).m_82542_(1, 0, 1);
        double distance = diff.m_82553_();
        double gap = distance - (target.m_20205_() * .5 + .68);
        if (gap <= .025 || distance < .001) return;
        Vec3 step = diff.m_82490_(Math.min(Math.min(gap, .14), .85 - task.closingDistance) / distance);
        Vec3 point = guard.m_20182_().m_82549_(step);
        Vec3 ground = RoyalGuardPlacement.ground(guard, point);
        // A step is refused if its ground is more than .04 off the guard's height or it fails the
        // safety or short-walk checks.
        if (ground == null || Math.abs(ground.f_82480_ - guard.m_20186_()) > .04
                || !RoyalGuardPlacement.safe(guard, point)
                || !RoyalGuardPlacement.shortWalk(guard, point)) return;
        Vec3 before = guard.m_20182_();
        guard.m_6478_(MoverType.SELF, step);
        guard.m_6853_(true);
        // The distance actually moved is added, which can be less than the step.
        task.closingDistance += guard.m_20182_().m_82554_(before);
    }

    private static void rememberContactPose(Task task, LivingEntity target, float age) {
        task.previousGuard = task.guard.m_20182_();
        task.previousTarget = target.m_20182_();
        task.previousYaw = task.guard.m_146908_();
        task.previousAge = age;
    }

    /**
     * Offsets the frame-8 blade point at 65% from heel to tip against body yaw, so the blade
     * rather than the body points at the target; 57.2957… converts radians to degrees.
     */
    private static boolean faceTarget(RoyalGuardEntity guard, LivingEntity target, float speed) {
        var blade = RoyalGuardAttackPose.blade(guard, 8.0f, guard.compactAttack());
        Vec3 gripToTip = blade.heel().m_165921_(blade.tip(), .65).m_82546_(guard.m_20182_());
        float gripYaw = (float) (-Mth.m_14136_(gripToTip.f_82479_, gripToTip.f_82481_) * 57.2957763671875);
        float gripOffset = Mth.m_14177_(gripYaw - guard.m_146908_());
        // Lead a moving target slightly, capped at 0.3 blocks.
        Vec3 lead = target.m_20184_().m_82542_(1, 0, 1).m_82490_(2);
        // The lead is horizontal velocity times 2, scaled to 0.3 when longer than 0.3 (.09 =
        // 0.3²).
        if (lead.m_82556_() > .09) lead = lead.m_82541_().m_82490_(.30);
        Vec3 aim = target.m_20182_().m_82549_(lead).m_82546_(guard.m_20182_());
        float desired = (float) (-Mth.m_14136_(aim.f_82479_, aim.f_82481_) * 57.2957763671875) - gripOffset;
        guard.faceAttack(Mth.m_14148_(guard.m_146908_(), desired, speed));
        // True once the remaining turn is under 8°.
        return Math.abs(Mth.m_14177_(desired - guard.m_146908_())) < 8;
    }

    private static boolean arcClear(RoyalGuardEntity guard, boolean compact) {
        // Samples frames 0 to 20 every half frame, 41 poses, failing on the first obstruction.
        for (float age = 0; age <= 20; age += .5f) {
            var blade = RoyalGuardAttackPose.blade(guard, age, compact);
            // Both the chest-to-grip line and the blade itself must be free of blocks.
            if (!RoyalGuardPlacement.clearLine(guard, guard.m_20182_().m_82520_(0, 1.1, 0), blade.heel())
                    || !RoyalGuardPlacement.clearLine(guard, blade.heel(), blade.tip())) {
                if (Boolean.getBoolean("aegis.royal-guard.attack-preview"))
                    LogUtils.getLogger().info("GUARD_ATTACK_QA obstructed arc compact={} age={} position={} blade={}",
                            compact, age, guard.m_20182_(), blade);
                return false;
            }
        }
        return true;
    }

    private static boolean contact(Task task, LivingEntity target, float age) {
        RoyalGuardEntity guard = task.guard;
        // Nothing can land beyond 3 blocks (9 = 3²) or without sight.
        if (!guard.m_142582_(target) || guard.m_20280_(target) > 9) return false;
        // A target that moved over 1.5 since the last tick (2.25 = 1.5²) is swept from its current
        // position only.
        Vec3 previousTarget = task.previousTarget.m_82557_(target.m_20182_()) <= 2.25
                ? task.previousTarget : target.m_20182_();
        // Nine substeps interpolate frame, guard position and yaw from the stored pose to now, and
        // move the target box along its own path.
        for (int i = 0; i <= 8; i++) {
            float t = i / 8f;
            float tick = Mth.m_14179_(t, task.previousAge, age);
            // Only swing frames 7 to 10 can land a hit.
            if (tick < 7 || tick > 10) continue;
            Vec3 basePosition = task.previousGuard.m_165921_(guard.m_20182_(), t);
            float yaw = Mth.m_14189_(t, task.previousYaw, guard.m_146908_());
            var blade = RoyalGuardAttackPose.blade(guard, tick, guard.compactAttack(),
                    basePosition, yaw);
            AABB box = target.m_20191_().m_82400_(.12).m_82383_(previousTarget.m_165921_(target.m_20182_(), t)
                    .m_82546_(target.m_20182_()));
            // A heel already inside the box counts as a hit; otherwise the heel-to-tip segment is
            // tested, and both that stretch and the chest-to-heel line must be free of blocks.
            Optional<Vec3> hit = box.m_82390_(blade.heel()) ? Optional.of(blade.heel())
                    : box.m_82371_(blade.heel(), blade.tip());
            if (hit.isPresent() && RoyalGuardPlacement.clearLine(guard, blade.heel(), hit.get())
                    && RoyalGuardPlacement.clearLine(guard, basePosition.m_82520_(0, 1.1, 0), blade.heel()))
                return true;
        }
        return false;
    }

    private enum Phase { APPROACH, SWING, RETURN }
    /**
     * The task list is built once from the eligible guards and is unmodifiable, so no guard can
     * join a running order.
     */
    private static final class Order { final LivingEntity target; final List<Task> tasks;
        final long start; final Vec3 approach; long nextImpact; int lostTicks;
        Order(LivingEntity target, List<RoyalGuardEntity> guards, long start, Vec3 approach) {
            this.target = target; this.tasks = guards.stream().map(Task::new).toList();
            this.start = start; this.approach = approach; } }
    /**
     * Mutable per-guard state; rejected grows in rejectStance and is pruned in route.
     */
    private static final class Task { final RoyalGuardEntity guard; Phase phase = Phase.APPROACH;
        boolean resolved; Route route; long replan, readyAt, progressAt, yieldUntil;
        int blockedTicks, swings; Vec3 progressPosition, previousGuard, previousTarget;
        float previousYaw, previousAge; double closingDistance;
        final List<Rejected> rejected = new ArrayList<>();
        Task(RoyalGuardEntity guard) { this.guard = guard; } }
}
