/*
 * Turns synced Titan action state into a grip frame for a player on each frame, keeping one Track
 * per entity id in a static map. sample resets the map when the level changes and drops ids the
 * level no longer resolves. While a living target is held, or a slam is early, it measures where
 * the held target sits relative to the player's body. Track combines that observation with the
 * authored TitanGripMotion frame and keeps the previous frame, so a drop can fade out and a
 * release can blend into the authored path.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.TitanCombat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Tracks grip timing per watched Titan. */
final class TitanGripAnimation {
    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    private static ClientLevel knownLevel;

    private TitanGripAnimation() { }

    static TitanGripMotion.Frame sample(final Player player, final float partial) {
        ClientLevel level = (ClientLevel)player.m_9236_();
        if (knownLevel != level) {
            TRACKS.clear();
            knownLevel = level;
        }
        float age = player.f_19797_ + partial;
        // Entries whose entity id no longer resolves in this level are pruned on every call.
        TRACKS.entrySet().removeIf(entry -> level.m_6815_(entry.getKey()) == null);
        Track track = TRACKS.computeIfAbsent(player.m_19879_(), ignored -> new Track());
        TitanCombat.Action action = ClientTitanState.action(player.m_19879_());
        float progress = ClientTitanState.actionProgress(player.m_19879_(), partial);
        boolean holding = ClientTitanState.holding(player.m_19879_());
        Vec3 observedHand = null;
        int heldId = ClientTitanState.heldEntityId(player.m_19879_());
        // Remembering the last held id lets the target still be found after the synced id clears
        // on release.
        if (heldId >= 0) track.lastHeldId = heldId;
        Entity held = level.m_6815_(heldId >= 0 ? heldId : track.lastHeldId);
        if ((holding || action == TitanCombat.Action.SLAM && progress <= 0.75F) && held instanceof LivingEntity target
                && target.m_6084_()) {
            // The grip point sits above the target's interpolated position by 0.52 times m_20206_,
            // clamped to 0.28..1.05; a value of 1.8 gives 0.936.
            double halfWidth = Mth.m_14008_(target.m_20206_() * 0.52, 0.28, 1.05);
            Vec3 local = TitanHeldTargetVisual.position(target, partial)
                    .m_82520_(0.0, halfWidth, 0.0)
                    .m_82546_(player.m_20318_(partial));
            // Body yaw is blended by partial between f_20884_ and f_20883_, then converted to
            // radians for the rotation below.
            double yaw = Math.toRadians(Mth.m_14189_(partial, player.f_20884_, player.f_20883_));
            // Rotates the world-space offset around y into the player's body frame.
            observedHand = new Vec3(local.f_82479_ * Math.cos(yaw) + local.f_82481_ * Math.sin(yaw),
                    local.f_82480_, -local.f_82479_ * Math.sin(yaw) + local.f_82481_ * Math.cos(yaw));
        }
        return track.sample(age, action, ClientTitanState.actionSerial(player.m_19879_()),
                progress, holding, observedHand);
    }

    static final class Track {
        private TitanGripMotion.Frame last = TitanGripMotion.NONE;
        private TitanGripMotion.Frame cancelFrom;
        private boolean wasHolding;
        private int lastHeldId = -1, serial = Integer.MIN_VALUE;
        private float cancelledAt, releaseProgress;
        private Vec3 releaseFrom;

        TitanGripMotion.Frame sample(final float age, final TitanCombat.Action action,
                                     final int nextSerial, final float progress, final boolean holding,
                                     final Vec3 visibleHand) {
            // A new action serial clears any fade or release left from the previous action.
            boolean changed = serial != nextSerial;
            if (changed) {
                cancelFrom = null;
                releaseFrom = null;
                serial = nextSerial;
            }
            // A release counts as expected only from throw progress 0.475 or slam progress 0.6
            // onward; losing the hold earlier is treated as a drop.
            boolean expectedRelease = action == TitanCombat.Action.THROW
                    && progress >= 0.475F
                    || action == TitanCombat.Action.SLAM
                    && progress >= 0.6F;
            if (wasHolding && !holding) {
                if (expectedRelease) {
                    releaseFrom = last.hand();
                    releaseProgress = progress;
                } else {
                    // A drop freezes the last frame and its time so the weight can fade below.
                    cancelFrom = last;
                    cancelledAt = age;
                }
            }
            TitanGripMotion.Frame frame = TitanGripMotion.sample(action, progress, holding);
            if (cancelFrom != null && !holding) {
                // The weight fades over 5 age units: 2.5 units after the drop it is half the
                // frozen weight.
                frame = cancelFrom.weight(cancelFrom.weight()
                        * (1.0F - TitanGripMotion.smooth((age - cancelledAt) / 5.0F)));
            } else if (holding && visibleHand != null) {
                frame = frame.hand(visibleHand);
            } else if (releaseFrom != null && TitanGripMotion.action(action)) {
                // Early in a slam the target is still tracked, and the release point moves along
                // with it.
                if (action == TitanCombat.Action.SLAM && progress <= 0.75F
                        && visibleHand != null) {
                    releaseFrom = visibleHand;
                    releaseProgress = progress;
                    frame = frame.hand(visibleHand);
                } else {
                    // Otherwise the hand blends from the release point to the authored path,
                    // reaching it at progress 1.
                    float follow = TitanGripMotion.ramp(progress,
                            releaseProgress, 1.0F);
                    frame = frame.hand(releaseFrom.m_165921_(frame.hand(), follow));
                }
            }
            // These stored values feed the hold-to-release check and the frozen frame on the next
            // call.
            wasHolding = holding;
            last = frame;
            return frame;
        }
    }
}
