/*
 * Runs a server-side hammer state machine for each player who wears the full hammer armour set.
 * toggle creates a state in SUMMON or sends an existing one into RECALL. attack starts SLAM or
 * RIDGE from HOLD, or buffers one press near the end of a phase. tick advances the elapsed count
 * once per player tick: SUMMON, SLAM and RIDGE end in HOLD through ready, and RECALL ends in
 * clear. STATES, PRESSES and the nextSerial counter are shared static maps and a counter. The
 * ridge cooldown lives in the player's persistent data so that it survives clone. Every visible
 * change is pushed by sync to the player and to everyone tracking them.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.HammerConfig;
import dev.mivaren.item.HammerArmorItem;
import dev.mivaren.network.HammerStatePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class HammerSummon {
    /**
     * Phase codes; a State never holds IDLE, which appears only in the payload snapshot builds for
     * a player without a state.
     */
    public static final int IDLE = 0, SUMMON = 1, HOLD = 2, RECALL = 3, SLAM = 4, RIDGE = 5;
    /**
     * Tick counts: SUMMON runs 46 ticks and stops following the player at 28, RECALL runs 10, and
     * a press with 1 to 6 ticks left in a phase is queued.
     */
    public static final int SUMMON_TICKS = 46, CATCH_TICK = 28, RECALL_TICKS = 10, BUFFER_TICKS = 6;

    private static final String RIDGE_RECOVERY = "HammerRidgeRecovery";
    /**
     * Keyed by player UUID; an entry exists exactly while ownsHands is true, and only clear and
     * stopped remove entries.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Bumped by each new State, beginAttack, recall, ready and clear, so every phase change
     * carries a fresh serial in the payload.
     */
    private static int nextSerial;
    /**
     * Last accepted press sequence per player, compared by GravitonBalance.isNewPressSequence and
     * dropped at logout.
     */
    private static final Map<UUID, Integer> PRESSES = new HashMap<>();

    private static final class State {
        /**
         * A new state starts in SUMMON at elapsed 0; source keeps SUMMON_TICKS until recall
         * overwrites it.
         */
        int phase = SUMMON, elapsed, serial = ++nextSerial, source = SUMMON_TICKS;
        float space = 1.0F;
        /**
         * anchor stays at the summon position, while receiver is replaced by the player's current
         * position each tick before CATCH_TICK.
         */
        Vec3 anchor, receiver;
        float yaw, receiverYaw;
        /**
         * queued is 0 for nothing, 1 for a slam and 2 for a ridge; entryAge defaults to 8 when an
         * attack is not entered from HOLD.
         */
        int queued, variant, entryVariant, entryAge = 8;
        boolean recallPending;
        HammerCombat.Swing swing;
    }

    public static int ridgeCooldown(ServerPlayer player) {
        return Math.max(0, player.getPersistentData().m_128451_(RIDGE_RECOVERY));
    }

    public static boolean ownsHands(Player player) {
        return player != null && STATES.containsKey(player.m_20148_());
    }

    private static boolean eligible(ServerPlayer player) {
        return HammerArmorItem.hasFullSet(player)
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_5803_()
                && !player.m_21255_()
                && !player.m_6069_()
                && !player.m_20159_();
    }

    /**
     * Any toggle drops a queued press. A SLAM that HammerAttackTimeline says cannot cancel yet, or
     * a RIDGE from tick 10 on, only marks recallPending, which ready turns into a recall at the
     * phase end. A state already in RECALL is left alone.
     */
    public static void toggle(ServerPlayer player) {
        var state = STATES.get(player.m_20148_());
        if (state != null) {
            state.queued = 0;
            if ((state.phase == SLAM && !HammerAttackTimeline.canCancel(state.elapsed))
                    || (state.phase == RIDGE && state.elapsed >= 10)) {
                state.recallPending = true;
                sync(player);
            } else if (state.phase != RECALL) {
                recall(player, state);
            }
            return;
        }
        if (!eligible(player)) return;
        state = new State();
        state.anchor = state.receiver = player.m_20182_();
        state.yaw = state.receiverYaw = player.f_20883_;
        state.space = clearance(player);
        STATES.put(player.m_20148_(), state);
        player.m_5810_();
        sync(player);
    }

    public static void attack(ServerPlayer player, int sequence) {
        attack(player, sequence, false);
    }

    public static void attack(ServerPlayer player, int sequence, boolean ridge) {
        // The sequence is recorded even if the attack is then rejected below, so a repeat of it
        // stays ignored.
        if (!GravitonBalance.isNewPressSequence(sequence, PRESSES.get(player.m_20148_()))) return;
        PRESSES.put(player.m_20148_(), sequence);
        var state = STATES.get(player.m_20148_());
        if (state == null || !eligible(player) || state.recallPending || state.phase == RECALL) return;
        if (state.phase == HOLD) {
            if (ridge && ridgeCooldown(player) > 0) {
                sync(player);
                return;
            }
            beginAttack(player, state, ridge);
            return;
        }
        // Example: SLAM lasts 24, so at elapsed 20 remaining is 4 and the press is queued, while
        // at elapsed 17 remaining is 7 and it is dropped. A ridge press is also dropped if its
        // cooldown outlasts the phase.
        int duration = state.phase == SUMMON ? SUMMON_TICKS : state.phase == SLAM ? 24 : state.phase == RIDGE ? 36 : 0;
        int remaining = duration - state.elapsed;
        if (duration <= 0 || remaining <= 0 || remaining > BUFFER_TICKS
                || state.queued != 0 || (ridge && ridgeCooldown(player) > remaining)) return;
        state.queued = ridge ? 2 : 1;
        sync(player);
    }

    /**
     * Consecutive slams alternate variants: entering from a variant-2 hold gives variant 1, and
     * anything else gives 2; a ridge always uses variant 0.
     */
    private static void beginAttack(ServerPlayer player, State state, boolean ridge) {
        state.entryVariant = state.phase == HOLD ? state.variant : 0;
        state.entryAge = state.phase == HOLD ? state.elapsed : 8;
        state.variant = ridge ? 0 : state.entryVariant == 2 ? 1 : 2;
        state.phase = ridge ? RIDGE : SLAM;
        state.elapsed = 0;
        state.serial = ++nextSerial;
        state.recallPending = false;
        state.queued = 0;
        state.swing = new HammerCombat.Swing(player.m_20182_(), ridge, state.serial, state.variant);
        player.m_5810_();
        sync(player);
    }

    /**
     * source records where the recall begins, taken from the ridge or attack timeline, from the
     * hold timeline for a non-zero variant, or from the summon's own elapsed count. For example, a
     * recall at summon tick 12 gives source 12.
     */
    private static void recall(ServerPlayer player, State state) {
        state.source = state.phase == RIDGE
                ? HammerRidgeTimeline.recallSource(state.elapsed)
                : state.phase == SLAM ? HammerAttackTimeline.recallSource(state.elapsed)
                : state.phase == HOLD && state.variant != 0 ? HammerAttackTimeline.holdRecall(state.elapsed)
                : state.phase == SUMMON ? state.elapsed : SUMMON_TICKS;
        state.phase = RECALL;
        state.elapsed = 0;
        state.serial = ++nextSerial;
        state.recallPending = false;
        state.queued = 0;
        state.swing = null;
        sync(player);
    }

    private static float clearance(ServerPlayer player) {
        // The predicate treats a box as free when the level's m_186434_ query for the player
        // returns no elements.
        return HammerFlight.clearance(player.m_20182_(), player.f_20883_,
                box -> player.m_9236_().m_186434_(player, box).iterator().hasNext() == false);
    }

    public static HammerStatePayload snapshot(ServerPlayer player) {
        var state = STATES.get(player.m_20148_());
        // Without a state the payload is IDLE with zero vectors, but it still carries the current
        // and configured ridge cooldown.
        if (state == null) return new HammerStatePayload(player.m_19879_(), IDLE, 0, nextSerial,
                SUMMON_TICKS, 0.0F, Vec3.f_82478_, 0.0F, Vec3.f_82478_, 0.0F,
                ridgeCooldown(player), HammerConfig.ridgeCooldown(), 0, false);
        return new HammerStatePayload(player.m_19879_(), state.phase, state.elapsed, state.serial,
                state.source, state.space, state.anchor, state.yaw, state.receiver,
                state.receiverYaw, ridgeCooldown(player), HammerConfig.ridgeCooldown(), state.queued,
                state.recallPending, state.variant, state.entryVariant, state.entryAge);
    }

    private static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                snapshot(player));
    }

    /**
     * The serial is bumped and synced only if a state was actually removed, so clearing an idle
     * player sends nothing.
     */
    private static void clear(ServerPlayer player) {
        if (STATES.remove(player.m_20148_()) != null) {
            nextSerial++;
            sync(player);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tick(player);
    }

    public static void tick(ServerPlayer player) {
        // The cooldown counts down for every player, with or without a hammer state; its key is
        // removed once it reaches 0 rather than stored as 0.
        int previousCooldown = ridgeCooldown(player);
        int cooldown = Math.max(0, previousCooldown - 1);
        if (previousCooldown > 0) {
            if (cooldown == 0) player.getPersistentData().m_128473_(RIDGE_RECOVERY);
            else player.getPersistentData().m_128405_(RIDGE_RECOVERY, cooldown);
        }
        var state = STATES.get(player.m_20148_());
        if (state == null) {
            // A player without a state but in full armour gets a sync whenever the cooldown
            // reaches a multiple of 5, so for example at 10, 5 and 0.
            if (previousCooldown > 0 && cooldown % 5 == 0 && HammerArmorItem.hasFullSet(player)) {
                sync(player);
            }
            return;
        }
        if (!eligible(player)) {
            clear(player);
            return;
        }
        player.m_5810_();
        // Before the catch, the step from elapsed to elapsed+1 is checked against the anchored
        // flight path; boxes must pass both level corner checks and have no m_186434_ results, and
        // a blocked path recalls at once.
        if (state.phase == SUMMON && state.elapsed < CATCH_TICK) {
            if (state.space > 0.0F && !HammerFlight.clearAnchored(
                    state.elapsed, state.elapsed + 1, state.space, state.anchor, state.yaw,
                    state.receiver, state.receiverYaw, player.m_20182_(), player.f_20883_,
                    box -> player.m_9236_().m_46805_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_))
                            && player.m_9236_().m_46805_(BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))
                            && !player.m_9236_().m_186434_(player, box).iterator().hasNext())) {
                recall(player, state);
                return;
            }
            state.receiver = player.m_20182_();
            state.receiverYaw = player.f_20883_;
        }
        state.elapsed++;
        // A hold that follows a slam keeps that slam's variant for 8 ticks, then drops it to 0
        // with a single sync.
        if (state.phase == HOLD && state.variant != 0
                && state.elapsed >= 8) {
            state.variant = 0;
            sync(player);
        }
        if (state.phase == SUMMON && state.elapsed == CATCH_TICK) {
            MonolithAdvancements.caught(player);
        }
        // The ridge cooldown starts at tick 10, the same tick from which toggle defers the recall
        // instead of cancelling.
        if (state.phase == RIDGE && state.elapsed == 10) {
            player.getPersistentData().m_128405_(RIDGE_RECOVERY,
                    HammerConfig.ridgeCooldown());
        }
        if (state.phase == SLAM || state.phase == RIDGE) {
            HammerCombat.tick(player, state.swing, state.elapsed);
        }
        // Phase-end checks run after the elapsed++ above, so SLAM ends on its 24th tick; otherwise
        // a keep-alive sync goes out every 5 ticks.
        if ((state.phase == SUMMON && state.elapsed >= SUMMON_TICKS)
                || (state.phase == SLAM && state.elapsed >= 24)
                || (state.phase == RIDGE && state.elapsed >= 36)) {
            ready(player, state);
        } else if (state.phase == RECALL && state.elapsed >= RECALL_TICKS) {
            clear(player);
        } else if (state.elapsed % 5 == 0) {
            sync(player);
        }
    }

    /**
     * A pending recall takes priority over a queued attack. SLAM keeps its variant so beginAttack
     * can alternate, and a queued ridge whose cooldown has not reached 0 is dropped and the player
     * lands in HOLD.
     */
    private static void ready(ServerPlayer player, State state) {
        if (state.recallPending) {
            recall(player, state);
            return;
        }
        if (state.phase != SLAM) state.variant = 0;
        int queued = state.queued;
        state.phase = HOLD;
        state.elapsed = 0;
        state.serial = ++nextSerial;
        state.swing = null;
        state.queued = 0;
        if (queued == 1 || (queued == 2 && ridgeCooldown(player) == 0)) {
            beginAttack(player, state, queued == 2);
        } else sync(player);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only the new observer receives the snapshot, and only when the tracked player holds a
        // state or has a running cooldown.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer player
                && (ownsHands(player) || ridgeCooldown(player) > 0)) {
            PacketDistributor.sendToPlayer(observer, snapshot(player));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
            PRESSES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer player) {
            // The cooldown is read before clear and written to the new player entity, so it
            // carries over to the new entity.
            int cooldown = ridgeCooldown(player);
            clear(player);
            event.getEntity().getPersistentData().m_128405_(RIDGE_RECOVERY, cooldown);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ridgeCooldown(player) > 0) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing the maps without syncing is enough here because the server has already stopped;
        // the serial then restarts from 0.
        STATES.clear();
        PRESSES.clear();
        nextSerial = 0;
    }

    private HammerSummon() {}
}
