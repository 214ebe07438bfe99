/*
 * Keeps client-side titan state per entity id in a static map. accept copies each payload in and
 * forwards it to TitanHeldTargetVisual, and predictReturn withdraws the request locally.
 * clientTick steps deployment and counts down timers between payloads, and it also clears and
 * ticks TitanHeldTargetVisual alongside the map so both follow the same level. Entries are dropped
 * once their entity is absent and no payload has come for five seconds.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.network.TitanStatePayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public final class ClientTitanState {
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static ClientLevel knownLevel;

    private ClientTitanState() {
    }

    public static void accept(TitanStatePayload payload) {
        TitanHeldTargetVisual.accept(payload);
        State state = STATES.computeIfAbsent(payload.entityId(), ignored -> new State());
        state.requested = payload.requested();
        state.targetDeployment = Mth.m_14036_(payload.deployment(), 0.0F, 1.0F);
        // Tick counts are kept non-negative since clientTick only decrements positive values.
        state.activeTicksRemaining = Math.max(0, payload.activeTicksRemaining());
        state.cooldownTicks = Math.max(0, payload.cooldownTicks());
        state.action = TitanCombat.Action.fromNetwork(payload.action());
        state.actionTicksRemaining = Math.max(0, payload.actionTicksRemaining());
        state.actionDuration = Math.max(0, payload.actionDuration());
        state.heldEntityId = payload.heldEntityId();
        state.actionSerial = payload.actionSerial();
        state.queuedAction = TitanCombat.Action.fromNetwork(payload.queuedAction());
        state.holdTicksRemaining = Math.max(0, payload.holdTicksRemaining());
        state.nextPunch = TitanCombat.Action.fromNetwork(payload.nextPunch());
        // The first payload places deployment straight at its target, so an entity seen
        // mid-deployment does not animate in from zero.
        if (!state.initialized) {
            state.previousDeployment = state.deployment = state.targetDeployment;
            state.initialized = true;
        }
        state.lastUpdate = System.nanoTime();
    }

    /**
     * Does nothing without a state or when the titan is not requested. Otherwise it drops the
     * request and queued action until the next payload restores server values.
     */
    public static void predictReturn(int entityId) {
        State state = STATES.get(entityId);
        if (state == null || !state.requested) return;
        state.requested = false;
        state.queuedAction = TitanCombat.Action.IDLE;
    }

    /**
     * Must run once per client tick; every rate is a fixed step per call, and previousDeployment
     * is what the deployment getter blends from.
     */
    public static void clientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != knownLevel) {
            STATES.clear();
            TitanHeldTargetVisual.clear();
            knownLevel = minecraft.f_91073_;
        }
        if (minecraft.f_91073_ == null) return;
        TitanHeldTargetVisual.tick(minecraft.f_91073_);
        long now = System.nanoTime();
        Iterator<Map.Entry<Integer, State>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            State state = entry.getValue();
            state.previousDeployment = state.deployment;
            // The target moves 1/38 per tick toward 1 while requested and 1/28 toward 0 otherwise.
            // A full deploy therefore takes 38 ticks and a full retract 28, unless a payload
            // overwrites the target.
            float speed = state.requested ? 1.0F / 38.0F : 1.0F / 28.0F;
            state.targetDeployment = Mth.m_14036_(
                    state.targetDeployment + (state.requested ? speed : -speed), 0.0F, 1.0F);
            // Factor 0.58 toward the target, then a snap once within 0.001 so the value settles
            // exactly.
            state.deployment = Mth.m_14179_(0.58F, state.deployment, state.targetDeployment);
            if (Math.abs(state.deployment - state.targetDeployment) < 0.001F) {
                state.deployment = state.targetDeployment;
            }
            // Active time only counts down while requested and fully deployed.
            if (state.activeTicksRemaining > 0 && state.requested && state.deployment >= 0.995F) {
                state.activeTicksRemaining--;
            }
            if (state.cooldownTicks > 0) state.cooldownTicks--;
            // An action ends on the tick after its countdown reaches 0. A payload with 3 ticks
            // left counts down to 2, 1 and 0, and the fourth tick resets action, duration and
            // queued action to idle.
            if (state.actionTicksRemaining > 0) {
                state.actionTicksRemaining--;
            } else if (state.action != TitanCombat.Action.IDLE) {
                state.action = TitanCombat.Action.IDLE;
                state.actionDuration = 0;
                state.queuedAction = TitanCombat.Action.IDLE;
            }
            if (state.holdTicksRemaining > 0) state.holdTicksRemaining--;
            // Both conditions are needed: a state whose entity is still in the level stays even
            // without payloads. 5_000_000_000 nanoseconds is five seconds.
            if (minecraft.f_91073_.m_6815_(entry.getKey()) == null
                    && now - state.lastUpdate > 5_000_000_000L) {
                iterator.remove();
            }
        }
    }

    public static boolean isPresent(int entityId) {
        State state = STATES.get(entityId);
        // Still true while deployment is above 0.01 after the request ends, so retraction keeps
        // rendering.
        return state != null && (state.requested || state.deployment > 0.01F);
    }

    public static boolean isCombatReady(int entityId) {
        State state = STATES.get(entityId);
        // Needs both the request and deployment of at least 0.96, a looser bound than the 0.995
        // that lets active time count down.
        return state != null && state.requested && state.deployment >= 0.96F;
    }

    public static float deployment(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick,
                state.previousDeployment, state.deployment);
    }

    public static TitanCombat.Action action(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? TitanCombat.Action.IDLE : state.action;
    }

    public static float actionProgress(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        // A duration of 0 returns 0 before the division. Example: duration 10, 4 ticks left and
        // partialTick 0.5 give elapsed 6.5 and progress 0.65.
        if (state == null || state.actionDuration <= 0) return 0.0F;
        float elapsed = state.actionDuration - state.actionTicksRemaining + partialTick;
        return Mth.m_14036_(elapsed / state.actionDuration, 0.0F, 1.0F);
    }

    public static boolean holding(int entityId) {
        State state = STATES.get(entityId);
        // A held entity id of -1 means nothing is held; heldEntityId also returns -1 without a
        // state.
        return state != null && state.heldEntityId >= 0;
    }

    static int heldEntityId(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? -1 : state.heldEntityId;
    }

    public static int activeTicksRemaining(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0 : state.activeTicksRemaining;
    }

    public static int cooldownTicks(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0 : state.cooldownTicks;
    }

    public static int actionSerial(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0 : state.actionSerial;
    }

    public static TitanCombat.Action queuedAction(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? TitanCombat.Action.IDLE : state.queuedAction;
    }

    public static TitanCombat.Action nextPunch(int entityId) {
        State state = STATES.get(entityId);
        // Without a state the next punch defaults to PUNCH_LEFT, matching a new State.
        return state == null ? TitanCombat.Action.PUNCH_LEFT : state.nextPunch;
    }

    public static int holdTicksRemaining(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0 : state.holdTicksRemaining;
    }

    private static final class State {
        private boolean requested;
        private boolean initialized;
        private float targetDeployment;
        private float previousDeployment;
        private float deployment;
        private TitanCombat.Action action = TitanCombat.Action.IDLE;
        private int activeTicksRemaining;
        private int cooldownTicks;
        private int actionTicksRemaining;
        private int actionDuration;
        /**
         * Stays -1 until a payload names a held entity.
         */
        private int heldEntityId = -1;
        private int actionSerial;
        private TitanCombat.Action queuedAction = TitanCombat.Action.IDLE;
        private TitanCombat.Action nextPunch = TitanCombat.Action.PUNCH_LEFT;
        private int holdTicksRemaining;
        private long lastUpdate = System.nanoTime();
    }
}
