/*
 * Moves a royal guard toward a target and stops it. Within three blocks, when a straight level
 * walk is safe, it steers the move control directly at the target. Otherwise it gives the
 * navigation a path. The guard's followSpeed, destination and nextRepath fields carry state
 * between calls, so move is meant to be called repeatedly: speed ramps a little each call and
 * repathing is rate-limited. stop clears the navigation, the move control, the speed and the stall
 * baseline together, so the next move starts from rest.
 */
package dev.mexer.ivorytyrant;

import net.minecraft.util.Mth;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Movement commands and path repair for royal guards. */
final class RoyalGuardLocomotion {
    private RoyalGuardLocomotion() {}

    /**
     * Resetting the stall baseline here matters: a pause would otherwise count as lack of progress
     * and make the next move report a stall.
     */
    static void stop(final RoyalGuardEntity guard) {
        guard.m_21573_().m_26573_();
        ((RoyalGuardMoveControl) guard.m_21566_()).stop();
        guard.followSpeed = 0.0D;
        ((RoyalGuardNavigation) guard.m_21573_()).resetProgress();
    }

    static void move(final RoyalGuardEntity guard, final Vec3 target, final double speed) {
        move(guard, target, speed, null);
    }

    static void move(final RoyalGuardEntity guard, final Vec3 target,
                     final double speed, final Path plannedPath) {
        // Speed changes by at most 0.09 per call. For example, followSpeed 0.5 with a requested
        // speed of 1.0 becomes 0.59.
        guard.followSpeed = Mth.m_14008_(speed, guard.followSpeed - 0.09D, guard.followSpeed + 0.09D);
        final RoyalGuardNavigation navigation = (RoyalGuardNavigation) guard.m_21573_();
        final boolean stalled = navigation.motionStalled() || navigation.m_26577_();
        // A squared distance under 9 means within 3 blocks. Only then, and only if every sampled
        // step is a safe stance, is pathfinding skipped.
        if (guard.m_20182_().m_82557_(target) < 9.0
                && RoyalGuardPlacement.shortWalk(guard, target)) {
            guard.m_21573_().m_26573_();
            // Caps the speed at 1.8 times the remaining distance, so the guard slows as it
            // arrives. At 0.5 blocks away the speed is at most 0.9.
            final double overshootGuard = Math.min(guard.followSpeed,
                    guard.m_20182_().m_82554_(target) * 1.80D);
            guard.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_,
                    overshootGuard);
            guard.destination = target;
            return;
        }
        final long now = guard.m_9236_().m_46467_();
        // The target counts as changed when it has moved more than 0.5 blocks, since 0.25 is that
        // distance squared.
        final boolean changed = guard.destination == null
                || guard.destination.m_82557_(target) > 0.25D;
        // A new path is built at most once every 10 game ticks, and only when the target moved,
        // the current path finished, or the guard is stalled.
        if (now >= guard.nextRepath && (changed || guard.m_21573_().m_26571_() || stalled)) {
            guard.nextRepath = now + 10L;
            // A stall forces a path built with the current one hidden. Otherwise a planned path
            // that is not yet finished is preferred over computing a new one.
            final Path path = stalled ? navigation.freshPath(target)
                    : plannedPath != null && !plannedPath.m_77392_() ? plannedPath
                    : guard.m_21573_().m_26524_(target.f_82479_, target.f_82480_, target.f_82481_, 0);
            // destination is updated only when the path is accepted, so a rejected path leaves
            // changed true and is retried after the 10-tick wait.
            if (RoyalGuardPlacement.safePath(path)) {
                guard.m_21573_().m_26536_(path, guard.followSpeed);
                guard.destination = target;
            }
        }
        // The ramped speed is applied on every call, including calls that did not repath.
        guard.m_21573_().m_26517_(guard.followSpeed);
    }

    /** Remaining path length from the active node to the target, or -1 without a usable path. */
    static double remainingPath(final RoyalGuardEntity guard, final Vec3 target) {
        // Adds the distance from the guard to the active node, then node to node, then last node
        // to the target. Missing, finished or unreachable paths give -1.
        final Path path = guard.m_21573_().m_26570_();
        if (target == null || path == null || path.m_77392_() || !path.m_77403_()) return -1.0D;
        Vec3 previous = guard.m_20182_();
        double length = 0.0D;
        for (int i = path.m_77399_(); i < path.m_77398_(); i++) {
            final Vec3 next = path.m_77382_(guard, i);
            length += previous.m_82554_(next);
            previous = next;
        }
        return length + previous.m_82554_(target);
    }
}
