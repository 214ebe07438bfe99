/*
 * Keeps one View per entity id, built from AuthorityState snapshots passed to accept, and derives
 * throne animation frames, summon poses and countdowns from those views. accept and clientTick
 * first call ensureLevel, which empties every view whenever the client's level reference changes.
 * clientTick evicts stale views, retries missing throne anchors and samples summon poses so
 * cancellations still happen. The render-facing methods add the partial tick to the m_46467_ value
 * for smooth interpolation. All state is static and shared across callers.
 */
package dev.mexer.ivorytyrant.client;

import dev.mexer.ivorytyrant.IvoryNetwork;
import dev.mexer.ivorytyrant.RoyalAbilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/** Client-side copy of dominion snapshots, keyed by entity id. */
public final class ClientDominionState {
    private static final Map<Integer, View> VIEWS = new HashMap<>();
    /**
     * Null when the client has no level, and then accept and clientTick return without doing
     * anything.
     */
    private static ClientLevel knownLevel;

    private ClientDominionState() {}

    /**
     * exitStart of -1 means no exit fade has started; exitProgress and exitAlpha are frozen at the
     * moment of leaving; summonItem and summonSlot are captured on the first weighted summon
     * sample.
     */
    private static final class View {
        IvoryNetwork.AuthorityState state;
        long received;
        long seatStart;
        long exitStart = -1L;
        float exitProgress;
        float exitAlpha;
        float yaw;
        Vec3 anchor;
        final RoyalSummonTimeline summon = new RoyalSummonTimeline();
        ItemStack summonItem;
        int summonSlot = -1;
    }

    private static void ensureLevel() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (knownLevel != level) {
            VIEWS.clear();
            knownLevel = level;
        }
    }

    public static void accept(IvoryNetwork.AuthorityState state) {
        ensureLevel();
        if (knownLevel == null) return;
        View view = VIEWS.computeIfAbsent(state.entityId(), id -> new View());
        long now = knownLevel.m_46467_();
        // A newly started dominion forgets the item captured by the previous summon.
        if (state.active() && (view.state == null || !view.state.active())) {
            view.summonItem = null;
            view.summonSlot = -1;
        }
        view.summon.snapshot(state.active(), state.durationTicks(), state.remainingTicks(), now);
        boolean entering = state.enthroned() && (view.state == null || !view.state.enthroned());
        if (entering) {
            // Backdating keeps the animation in step with a snapshot that arrives mid-seating:
            // with 10 seating ticks at time 500, seatStart is 490, so progress already reads
            // 10/28.
            view.seatStart = now - state.throneSeatingTicks();
            view.exitStart = -1L;
            view.anchor = null;
            // If the entity is not loaded yet, the anchor stays null and clientTick retries the
            // capture each tick while enthroned.
            captureAnchor(view, state.entityId());
        } else if (!state.enthroned() && view.state != null && view.state.enthroned()) {
            // Freezing the current progress and alpha makes the exit fade start from however far
            // seating had got.
            view.exitProgress = progress(view, now);
            view.exitAlpha = RoyalThronePose.phase(view.exitProgress, 0f, 0.18f);
            view.exitStart = now;
        }
        view.state = state;
        view.received = knownLevel.m_46467_();
    }

    public static void clientTick() {
        ensureLevel();
        if (knownLevel == null) return;
        // A view is dropped only when its entity cannot be found and no snapshot has arrived for
        // over 100 ticks, so a briefly unloaded entity keeps its state.
        VIEWS.entrySet().removeIf(e -> knownLevel.m_6815_(e.getKey()) == null
                && knownLevel.m_46467_() - e.getValue().received > 100L);
        for (var entry : VIEWS.entrySet()) {
            // state is never null here because views are only created in accept, which assigns
            // state before returning.
            if (entry.getValue().state.enthroned() && entry.getValue().anchor == null) {
                captureAnchor(entry.getValue(), entry.getKey());
            }
            // Evaluates the summon pose each tick so interruptions are noticed
            // even when the entity is not rendered.
            if (knownLevel.m_6815_(entry.getKey()) instanceof LivingEntity entity) {
                summonPose(entity, 0f);
            }
        }
    }

    public static void interruptSummon(int id) {
        View v = VIEWS.get(id);
        if (v != null && knownLevel != null) v.summon.cancel(knownLevel.m_46467_());
    }

    /**
     * A pose with no weight is returned without any checks. Otherwise, the first weighted sample
     * records a copy of the held stack and, for the local player only, the selected slot; other
     * entities record -1.
     */
    public static RoyalSummonPose.Pose summonPose(LivingEntity entity, float partial) {
        View v = VIEWS.get(entity.m_19879_());
        if (v == null || knownLevel == null) return RoyalSummonPose.NONE;
        double now = knownLevel.m_46467_() + (double) partial;
        RoyalSummonPose.Pose pose = v.summon.sample(now);
        if (pose.weight() <= 0f) return pose;
        ItemStack held = entity.m_5737_() == HumanoidArm.RIGHT
                ? entity.m_21205_() : entity.m_21206_();
        boolean local = entity == Minecraft.m_91087_().f_91074_;
        int slot = local ? Minecraft.m_91087_().f_91074_.m_150109_().f_35977_ : -1;
        // The capture happens once per dominion, because accept clears it only when a new dominion
        // becomes active.
        if (v.summonItem == null) {
            v.summonItem = held.m_41777_();
            v.summonSlot = slot;
        }
        // Any other action, or a change of held item or slot, cancels the summon pose.
        boolean busy = entity.f_20911_
                || entity.m_6117_() || entity.m_21255_() || entity.m_6069_()
                || !entity.m_6084_() || !RoyalAbilities.hasFullSet(entity)
                || isEnthroned(entity.m_19879_())
                || !ItemStack.m_150942_(v.summonItem, held) || slot != v.summonSlot
                || held.m_41720_() instanceof MapItem;
        // This extra check applies only to the local player, and only when that mod is loaded.
        if (local && ModList.get().isLoaded("bettercombat")) {
            busy |= RoyalSummonBetterCombat.attacking();
        }
        // Resampling after the cancel gives the caller the cancelled timeline's pose in the same
        // frame.
        if (busy) v.summon.cancel(now);
        return v.summon.sample(now);
    }

    private static void captureAnchor(View view, int id) {
        if (knownLevel.m_6815_(id) instanceof LivingEntity entity) {
            view.anchor = entity.m_20182_();
            view.yaw = entity.f_20883_;
        }
    }

    /**
     * While enthroned, this is the ticks since seatStart divided by 28 and clamped to 0..1, so 14
     * ticks gives 0.5. Otherwise it returns the progress frozen at exit.
     */
    private static float progress(View v, double time) {
        return v.state != null && v.state.enthroned()
                ? Mth.m_14036_((float) (time - v.seatStart) / 28f, 0f, 1f)
                : v.exitProgress;
    }

    public record ThroneFrame(float progress, float weight, float alpha,
                              Vec3 anchor, float yaw) {}

    /**
     * With no view, this returns an all-zero frame with a null anchor, which thrones filters out.
     */
    public static ThroneFrame throneFrame(int id, float partial) {
        View v = VIEWS.get(id);
        if (v == null || knownLevel == null) return new ThroneFrame(0f, 0f, 0f, null, 0f);
        double now = knownLevel.m_46467_() + (double) partial;
        float p = progress(v, now);
        // Weight decays over 8 ticks after exit and alpha over 10, so 4 ticks after leaving,
        // weight is 1 - smooth(0.5).
        float w = v.state.enthroned() ? 1f
                : v.exitStart < 0L ? 0f
                : 1f - RoyalThronePose.smooth((float) (now - v.exitStart) / 8f);
        float alpha = v.state.enthroned()
                ? RoyalThronePose.phase(p, 0f, 0.18f)
                : v.exitStart < 0L ? 0f
                : v.exitAlpha * (1f - RoyalThronePose.smooth((float) (now - v.exitStart) / 10f));
        return new ThroneFrame(p, w, alpha, v.anchor, v.yaw);
    }

    public static List<ThroneFrame> thrones(float partial) {
        // Frames without an anchor or with alpha at or below 0.002 are dropped, so thrones that
        // have finished fading are not returned.
        return VIEWS.keySet().stream()
                .filter(id -> {
                    // Only loaded, visible living entities get a throne.
                    Entity found = knownLevel.m_6815_(id);
                    return found instanceof LivingEntity e && !e.m_20145_();
                })
                .map(id -> throneFrame(id, partial))
                .filter(f -> f.anchor() != null && f.alpha() > 0.002f)
                .toList();
    }

    public static IvoryNetwork.AuthorityState localState() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        View view = p == null ? null : VIEWS.get(p.m_19879_());
        return view == null ? null : view.state;
    }

    /**
     * The result is clamped to 0..10, so if snapshots stop arriving a countdown drifts down by at
     * most 10 ticks.
     */
    private static int localElapsed() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        View v = p == null ? null : VIEWS.get(p.m_19879_());
        return v == null || knownLevel == null ? 0
                : (int) Mth.m_14036_(knownLevel.m_46467_() - v.received, 0f, 10f);
    }

    /**
     * A negative input is kept as the -1 sentinel. For example, 40 snapshot ticks with 3 elapsed
     * gives 37, and the result never goes below 0.
     */
    public static int countdown(int snapshotTicks) {
        return snapshotTicks < 0 ? -1 : Math.max(0, snapshotTicks - localElapsed());
    }

    public static boolean isActive(int id) {
        View v = VIEWS.get(id);
        return v != null && v.state.active();
    }

    public static boolean isEnthroned(int id) {
        View v = VIEWS.get(id);
        return v != null && v.state.enthroned();
    }

    public static boolean isSeated(int id) {
        View v = VIEWS.get(id);
        // The 28 here matches the seating length that progress treats as complete.
        return v != null && v.state.enthroned() && v.state.throneSeatingTicks() >= 28;
    }

    /**
     * Fully seated gives 1. During an exit, the frozen progress is scaled by the decaying weight.
     */
    public static float throneBlend(int id, float partialTick) {
        ThroneFrame f = throneFrame(id, partialTick);
        return f.progress() * f.weight();
    }
}
