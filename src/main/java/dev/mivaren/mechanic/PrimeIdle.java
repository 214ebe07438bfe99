/*
 * Runs a server-side idle rest for players who wear the full AuraProgress set. activity() records
 * input. The tick handler turns a long list of player checks into one eligibility flag for a
 * per-player PrimeIdleTimer, and payloads carry the timer's state to the player and to everyone
 * tracking them. Entries in STATES are keyed by UUID and created only by activity(). An entry is
 * dropped once progress has fallen to 0 while the set is off or the m_6084_ check fails, and also
 * on logout, dimension change, clone or server stop. Damage, attacks and the four interaction
 * events below end a rest at once through cancel().
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.PrimeIdlePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class PrimeIdle {
    private static final Map<UUID, State> STATES = new HashMap<>();

    private PrimeIdle() {}

    /**
     * Called with each input. Calls that share one f_19797_ value are merged: within that value
     * busy can be raised but never cleared, and only the first call refreshes heartbeat. An
     * unequipped player is cancelled and gets no new state.
     */
    public static void activity(ServerPlayer player, boolean busy) {
        if (!AuraProgress.hasFullSet(player)) {
            cancel(player);
            return;
        }

        State state = STATES.computeIfAbsent(player.m_20148_(), uuid -> new State(player));
        if (state.lastInputTick == player.f_19797_) {
            if (busy) {
                state.busy = true;
                cancel(player);
            }
            return;
        }

        state.lastInputTick = player.f_19797_;
        state.heartbeat = player.f_19797_;
        state.busy = busy;
        if (busy) {
            cancel(player);
        }
    }

    public static void cancel(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        // timer.cancel() reports whether a rest was running, so a packet goes out only when the
        // visible state changes. Progress is not reset here and lowers over the following ticks.
        if (state == null || !state.timer.cancel()) {
            return;
        }

        sync(player, state);
    }

    /**
     * Used for newly tracking viewers. A player without state yields a zeroed, not-resting
     * payload.
     */
    public static PrimeIdlePayload snapshot(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state == null
                ? new PrimeIdlePayload(player.m_19879_(), false, 0, 0)
                : packet(player, state);
    }

    private static PrimeIdlePayload packet(ServerPlayer player, State state) {
        return new PrimeIdlePayload(
                player.m_19879_(),
                state.timer.resting(),
                state.timer.progress(),
                state.timer.age(),
                state.facingYaw
        );
    }

    private static void sync(ServerPlayer player, State state) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, packet(player, state));
    }

    public static boolean clearSpace(ServerPlayer player) {
        // The space around the pose must be free of entity collisions and liquid.
        AABB bounds = new AABB(
                player.m_20185_() - 1.05D, player.m_20186_() + 0.02D, player.m_20189_() - 1.10D,
                player.m_20185_() + 1.05D, player.m_20186_() + 2.70D, player.m_20189_() + 1.10D
        );
        // Both checks must come back empty. The box is 2.1 wide on x and 2.2 on z, and runs from
        // 0.02 to 2.70 above the player's y, so it starts just above the floor.
        return !player.m_9236_().m_186434_(player, bounds).iterator().hasNext()
                && !player.m_9236_().m_46855_(bounds);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        State state = STATES.get(player.m_20148_());
        if (state == null) return;

        boolean equipped = AuraProgress.hasFullSet(player);
        // Position and rotation are compared with the previous tick's values and then overwritten,
        // so each check measures one tick of change. Turning is tolerated once resting.
        boolean moved = state.position.m_82557_(player.m_20182_()) > 4.0E-6D;
        boolean turned = Math.abs(Mth.m_14177_(player.m_146908_() - state.yaw)) > 0.04F
                || Math.abs(player.m_146909_() - state.pitch) > 0.04F;
        state.position = player.m_20182_();
        state.yaw = player.m_146908_();
        state.pitch = player.m_146909_();

        // The heartbeat must be at most 30 ticks old, so input has to keep arriving through
        // activity() for the player to stay eligible.
        boolean eligible = equipped
                && player.m_6084_()
                && !player.m_5833_()
                && player.m_20096_()
                && !player.m_20072_()
                && !player.m_20077_()
                && !player.m_20159_()
                && !player.m_5803_()
                && !player.m_21255_()
                && !player.m_6147_()
                && !player.m_6047_()
                && !player.m_20142_()
                && !player.m_6117_()
                && !player.f_20911_
                && player.f_20916_ == 0
                && !player.m_150110_().f_35935_
                && !AuraCombat.active(player)
                && !moved
                && (!turned || state.timer.resting())
                && !state.busy
                && player.f_19797_ - state.heartbeat <= 30;

        // Check for clear space only from the last tick of the delay on, and every 10 ticks while resting.
        if (eligible && (state.timer.idle() >= PrimeIdleTimer.DELAY - 1 || state.timer.progress() > 0)) {
            // Before a rest, the check runs on every tick from idle 399 on. While resting, it
            // reruns only when f_19797_ is a multiple of 10, and the cached state.space is reused
            // in between.
            if (!state.timer.resting() || player.f_19797_ % 10 == 0) {
                state.space = clearSpace(player);
            }
            eligible = state.space;
        }

        int before = state.timer.progress();
        boolean wasResting = state.timer.resting();
        boolean change = state.timer.tick(eligible);
        // Captured once, on the tick the rest begins, so later turns don't move the stored pose
        // direction.
        if (!wasResting && state.timer.resting()) state.facingYaw = Mth.m_14177_(player.f_20883_);

        // A settled rest pays a slow passive award.
        if (state.timer.passivePulse()) AuraProgress.awardIdle(player);

        // Syncs when a rest starts or ends, when progress first returns to 0, and every 20 ticks
        // while progress is above 0.
        if (change
                || (before > 0 && state.timer.progress() == 0)
                || (state.timer.progress() > 0 && player.f_19797_ % 20 == 0)) {
            sync(player, state);
        }
        // Waiting for progress 0 lets the lowering run out, and its final sync go out, before the
        // entry is dropped.
        if ((!equipped || !player.m_6084_()) && state.timer.progress() == 0) {
            STATES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void hurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void mine(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    /**
     * Sends a zeroed payload only when an entry existed, so viewers clear a rest that disappears
     * with the player.
     */
    private static void remove(ServerPlayer player) {
        if (STATES.remove(player.m_20148_()) != null) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    player,
                    new PrimeIdlePayload(player.m_19879_(), false, 0, 0)
            );
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) remove(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) remove(player);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer player) remove(player);
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer player) {
            // Sends even for a player with no entry, so the new viewer starts from a known,
            // not-resting state.
            PacketDistributor.sendToPlayer(viewer, snapshot(player));
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        STATES.clear();
    }

    /**
     * busy starts true and heartbeat starts 100 behind, so a new entry is not eligible until
     * activity() reports a non-busy input.
     */
    private static final class State {
        final PrimeIdleTimer timer = new PrimeIdleTimer();
        Vec3 position;
        float yaw;
        float pitch;
        float facingYaw;
        int heartbeat;
        /**
         * -1 makes the first activity() call count as new input rather than a repeat.
         */
        int lastInputTick = -1;
        boolean busy = true;
        boolean space;

        State(ServerPlayer player) {
            position = player.m_20182_();
            yaw = player.m_146908_();
            pitch = player.m_146909_();
            heartbeat = player.f_19797_ - 100;
        }
    }
}
