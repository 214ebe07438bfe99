/*
 * Keeps client-side animation state for juggernaut wearers in a static map keyed by entity id.
 * accept feeds it from payloads, and clientTick advances it once per client tick. accept stores
 * payload values as targets and turns rises in the shot and brace-impact serials into recoil,
 * belt-feed and fire-motion impulses, while predictToggle flips the deploy target ahead of the
 * next payload. clientTick copies each animated value into its previous field and then eases it
 * toward its target, so the getters blend the two by partialTick. The map is cleared on a level
 * change, and an entry is dropped once its entity is absent and no payload has come for five
 * seconds.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.network.JuggernautStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class ClientJuggernautState {
    /**
     * Each shot raises the belt-feed target by one eighth, so eight shots add a full 1.0.
     */
    private static final float BELT_ADVANCE_PER_SHOT = 1.0F / 8.0F;
    /**
     * Entries are created on demand by accept or predictToggle and removed only in clientTick.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Level object seen on the last clientTick; when the current level is a different object, all
     * states are dropped so entity ids from the old level do not carry over.
     */
    private static ClientLevel knownLevel;

    private ClientJuggernautState() {
    }

    public static void accept(JuggernautStatePayload payload) {
        // A new State starts with every target false or zero and initialized false.
        State state = STATES.computeIfAbsent(payload.entityId(), ignored -> new State());
        state.targetActive = payload.active();
        state.targetDeployment = Mth.m_14036_(payload.deployment(), 0.0F, 1.0F);
        state.targetHeat = Mth.m_14036_(payload.heat(), 0.0F, 1.0F);
        state.targetSpin = Mth.m_14036_(payload.spin(), 0.0F, 1.0F);
        state.targetStabilization = Mth.m_14036_(payload.stabilization(), 0.0F, 1.0F);
        state.firing = payload.firing();
        state.overheated = payload.overheated();
        // Tick counters are kept non-negative because clientTick only counts them down while
        // positive.
        state.overheatTicksRemaining = Math.max(0, payload.overheatTicksRemaining());
        state.redeployCooldownTicks = Math.max(0, payload.redeployCooldownTicks());
        // The first payload for an entity adopts its serials as the baseline, so shots and brace
        // impacts from before this client saw the entity are not replayed as a burst of recoil.
        if (!state.initialized) {
            state.shotSerial = payload.shotSerial();
            state.braceImpactSerial = payload.braceImpactSerial();
            state.initialized = true;
        }
        // Example: stored serial 10 and payload serial 12 give a delta of 2, adding 0.68 recoil
        // (capped at 1.0) and 0.25 to the belt target; a delta of 7 counts as only 3 shots. A
        // negative delta still gets one shot of recoil through Math.max(1, ...), but it resets
        // fire motion and zeroes all three belt values instead of advancing them.
        int shotDelta = payload.shotSerial() - state.shotSerial;
        if (shotDelta != 0) {
            int shotCount = Math.min(3, Math.max(1, shotDelta));
            state.recoil = Math.min(1.0F, state.recoil + 0.34F * shotCount);
            if (shotDelta > 0) {
                state.targetBeltFeed += BELT_ADVANCE_PER_SHOT * shotCount;
                state.fireMotion.shots(shotCount);
            } else {
                state.fireMotion.resetShots();
                state.previousBeltFeed = state.beltFeed = state.targetBeltFeed = 0.0F;
            }
            state.shotSerial = payload.shotSerial();
        }
        // Only a rise in the brace serial restarts the impact at full strength; a drop just
        // re-syncs the stored serial without an impulse.
        if (payload.braceImpactSerial() != state.braceImpactSerial) {
            if (payload.braceImpactSerial() > state.braceImpactSerial) {
                state.braceImpact = 1.0F;
            }
            state.braceImpactSerial = payload.braceImpactSerial();
        }
        // Read by clientTick, which drops the entry once the entity is missing and this timestamp
        // is more than five seconds old.
        state.lastUpdate = System.nanoTime();
    }

    /**
     * Local prediction: the flipped target takes effect on the next clientTick, and the next
     * accept overwrites every field set here with payload values. Switching off also stops firing,
     * releases the stabilization target and starts the redeploy cooldown from JuggernautCombat.
     */
    public static void predictToggle(int entityId) {
        State state = STATES.computeIfAbsent(entityId, ignored -> new State());
        state.targetActive = !state.targetActive;
        if (!state.targetActive) {
            state.firing = false;
            state.targetStabilization = 0.0F;
            state.redeployCooldownTicks = JuggernautCombat.redeployCooldownTicks();
        }
    }

    /**
     * Must run once per client tick, because every rate below is a fixed step per call and the
     * previous fields are what the interpolating getters blend from.
     */
    public static void clientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // This also triggers when the level becomes null, clearing states before the early return
        // below.
        if (minecraft.f_91073_ != knownLevel) {
            STATES.clear();
            knownLevel = minecraft.f_91073_;
        }
        if (minecraft.f_91073_ == null) {
            return;
        }
        long now = System.nanoTime();
        var iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            State state = entry.getValue();
            // Snapshot taken before any update, so getters blend between the last tick and this
            // one.
            state.previousDeployment = state.deployment;
            state.previousHeat = state.heat;
            state.previousBarrelHeat = state.barrelHeat;
            state.previousSpin = state.spin;
            state.previousStabilization = state.stabilization;
            state.previousRecoil = state.recoil;
            state.previousBraceImpact = state.braceImpact;
            state.previousBarrelRotation = state.barrelRotation;
            state.previousBeltFeed = state.beltFeed;
            state.previousCarryGround = state.carryGround;
            Entity wearer = minecraft.f_91073_.m_6815_(entry.getKey());
            float targetCarryGround = wearer != null && wearer.m_20096_()
                    && !wearer.m_20159_() ? 1.0F : 0.0F;
            state.carryGround = Mth.m_14179_(0.3F, state.carryGround, targetCarryGround);
            // Firing while overheated is passed to the fire-motion envelope as not firing.
            state.fireMotion.tick(state.targetActive, state.firing && !state.overheated);
            // The deployment target is itself stepped by 1/24 per tick, toward 1 when active or
            // toward 0 when not, and written back. It therefore keeps moving between payloads:
            // from 0 it reaches 1 after 24 ticks unless a payload resets it.
            float predictedDeployment = state.targetActive
                    ? Math.min(1.0F, state.targetDeployment + 1.0F / 24.0F)
                    : Math.max(0.0F, state.targetDeployment - 1.0F / 24.0F);
            state.targetDeployment = predictedDeployment;
            state.deployment = approach(state.deployment, predictedDeployment, 0.52F);
            state.heat = approach(state.heat, state.targetHeat, 0.42F);
            // Barrel heat follows heat with the larger factor 0.065 while heat is above it and
            // 0.022 otherwise, so the barrel warms quicker than it cools.
            float barrelHeatResponse = state.heat > state.barrelHeat ? 0.065F : 0.022F;
            state.barrelHeat = approach(state.barrelHeat, state.heat, barrelHeatResponse);
            state.spin = approach(state.spin, state.targetSpin, 0.52F);
            // Stabilization uses 0.28 when its target is higher and 0.46 when lower, so it
            // releases quicker than it engages.
            state.stabilization = approach(state.stabilization, state.targetStabilization,
                    state.targetStabilization > state.stabilization ? 0.28F : 0.46F);
            if (state.overheatTicksRemaining > 0) state.overheatTicksRemaining--;
            if (state.redeployCooldownTicks > 0) state.redeployCooldownTicks--;
            // A full recoil of 1.0 falls by 0.16 per tick and reaches zero after 7 ticks; a full
            // brace impact falls by 0.22 and reaches zero after 5 ticks.
            state.recoil = Math.max(0.0F, state.recoil - 0.16F);
            state.braceImpact = Math.max(0.0F, state.braceImpact - 0.22F);
            state.beltFeed = approach(state.beltFeed, state.targetBeltFeed, 0.58F);
            // Once the target passes 1024, all three belt values drop by the same 1024. Their
            // differences, and so the interpolation between previous and current, stay unchanged
            // while the floats stay small. 1024 equals 8192 shots of one eighth.
            if (state.targetBeltFeed > 1024.0F) {
                state.previousBeltFeed -= 1024.0F;
                state.beltFeed -= 1024.0F;
                state.targetBeltFeed -= 1024.0F;
            }
            // Example: firing at full spin aims for 1.14 per tick, firing with no spin still aims
            // for 0.32, and full spin without firing aims for 0.62.
            float targetBarrelSpeed = state.firing
                    ? 0.32F + state.spin * 0.82F
                    : state.spin * 0.62F;
            float barrelSpinResponse;
            // A rising target speed uses 0.38; a falling one uses 0.18 after switching off.
            if (targetBarrelSpeed > state.barrelSpeed) {
                barrelSpinResponse = 0.38F;
            } else if (!state.targetActive) {
                barrelSpinResponse = 0.18F;
            } else {
                // While deployed the barrel winds down slowly so the deceleration stays visible.
                barrelSpinResponse = state.overheated ? 0.14F : 0.085F;
            }
            state.barrelSpeed = approach(state.barrelSpeed, targetBarrelSpeed, barrelSpinResponse);
            // Below these thresholds the barrel is stopped outright, since approach only snaps to
            // the target when within 0.001 of it.
            if (!state.firing && state.spin < 0.003F && state.barrelSpeed < 0.004F) {
                state.barrelSpeed = 0.0F;
            }
            // Rotation only accumulates and, unlike the belt values, is never wrapped here.
            state.barrelRotation += state.barrelSpeed;
            // Both conditions are required: a state whose entity is still in the level is kept
            // even without fresh payloads. 5_000_000_000 nanoseconds is five seconds.
            if (minecraft.f_91073_.m_6815_(entry.getKey()) == null && now - state.lastUpdate > 5_000_000_000L) {
                iterator.remove();
            }
        }
    }

    /**
     * Stays true while deployment is still above 0.02 after the target switched off, so the
     * retract animation keeps rendering; isDeployed reports only the target.
     */
    public static boolean isActive(int entityId) {
        State state = STATES.get(entityId);
        return state != null && (state.targetActive || state.deployment > 0.02F);
    }

    public static boolean isDeployed(int entityId) {
        State state = STATES.get(entityId);
        return state != null && state.targetActive;
    }

    public static boolean isLocalActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && isActive(minecraft.f_91074_.m_19879_());
    }

    /**
     * Requires the player in f_91074_, a level, a true m_92176_().m_90612_(), a full set per
     * JuggernautCombat and an active state. combatOverlayActive below also accepts
     * JuggernautShoulderCamera rendering in place of the m_90612_ check.
     */
    public static boolean combatHudActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && minecraft.f_91066_.m_92176_().m_90612_()
                && JuggernautCombat.hasFullSet(minecraft.f_91074_)
                && isActive(minecraft.f_91074_.m_19879_());
    }

    public static boolean combatOverlayActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && (minecraft.f_91066_.m_92176_().m_90612_()
                || JuggernautShoulderCamera.isRenderingShoulder())
                && JuggernautCombat.hasFullSet(minecraft.f_91074_)
                && isActive(minecraft.f_91074_.m_19879_());
    }

    /**
     * Each interpolating getter blends the previous and current tick values by partialTick and
     * returns 0 for an entity with no state.
     */
    public static float deployment(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousDeployment, state.deployment);
    }

    public static float heat(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousHeat, state.heat);
    }

    public static float barrelHeat(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousBarrelHeat, state.barrelHeat);
    }

    public static float spin(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousSpin, state.spin);
    }

    public static float stabilization(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousStabilization, state.stabilization);
    }

    public static float recoil(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousRecoil, state.recoil);
    }

    public static float braceImpact(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousBraceImpact, state.braceImpact);
    }

    public static float barrelRotation(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousBarrelRotation, state.barrelRotation);
    }

    public static float beltFeed(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : Mth.m_14179_(partialTick, state.previousBeltFeed, state.beltFeed);
    }

    public static boolean firing(int entityId) {
        State state = STATES.get(entityId);
        return state != null && state.firing;
    }

    public static boolean overheated(int entityId) {
        State state = STATES.get(entityId);
        return state != null && state.overheated;
    }

    /**
     * Both tick counters are counted down by clientTick between payloads, so they keep moving
     * without server updates.
     */
    public static int overheatTicksRemaining(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0 : state.overheatTicksRemaining;
    }

    public static int redeployCooldownTicks(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0 : state.redeployCooldownTicks;
    }

    /**
     * Smoothed ground contact of the wearer: 1 when standing on the ground,
     * 0 when airborne or riding a vehicle.
     */
    static float carryGround(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F
                : Mth.m_14179_(partialTick, state.previousCarryGround, state.carryGround);
    }

    /**
     * Returns JuggernautFireMotion.STILL when there is no state. Otherwise it samples with a
     * per-entity time offset so wearers do not move in lockstep: entity id 50 gives floorMod 3 and
     * adds 5.1. floorMod keeps negative ids non-negative, so id -1 gives 46 and adds 78.2.
     */
    static JuggernautFireMotion.Frame fireMotion(
            int entityId,
            float partialTick,
            float time,
            float deployment,
            float stabilization,
            float animationIntensity
    ) {
        State state = STATES.get(entityId);
        if (state == null) {
            return JuggernautFireMotion.STILL;
        }
        return JuggernautFireMotion.sample(
                time + Math.floorMod(entityId, 47) * 1.7F, deployment,
                spin(entityId, partialTick),
                state.fireMotion.pressure(partialTick),
                state.fireMotion.onset(partialTick),
                state.fireMotion.kick(partialTick), stabilization,
                animationIntensity);
    }

    public static int shotSerial(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0 : state.shotSerial;
    }

    /**
     * Snaps to the target once within 0.001 so the stored value lands exactly on it; otherwise
     * returns m_14179_ of factor, current and target.
     */
    private static float approach(float current, float target, float factor) {
        if (Math.abs(current - target) < 0.001F) {
            return target;
        }
        return Mth.m_14179_(factor, current, target);
    }

    /**
     * Per-entity record: the target fields hold payload or predicted values, and each animated
     * value has a previous copy for interpolation. barrelSpeed has no previous copy because it is
     * used only inside clientTick.
     */
    private static final class State {
        private boolean targetActive;
        private boolean firing;
        private boolean overheated;
        private float targetDeployment;
        private float targetHeat;
        private float targetSpin;
        private float targetStabilization;
        private float previousDeployment;
        private float deployment;
        private float previousHeat;
        private float heat;
        private float previousBarrelHeat;
        private float barrelHeat;
        private float previousSpin;
        private float spin;
        private float previousStabilization;
        private float stabilization;
        private float previousRecoil;
        private float recoil;
        private float previousBraceImpact;
        private float braceImpact;
        private float previousBarrelRotation;
        private float barrelRotation;
        private float barrelSpeed;
        private float targetBeltFeed;
        private float previousBeltFeed;
        private float beltFeed;
        private float previousCarryGround;
        private float carryGround;
        /**
         * Per-entity envelope that accept feeds shots into and clientTick advances; fireMotion
         * reads pressure, onset and kick from it.
         */
        private final JuggernautFireMotion.Envelope fireMotion =
                new JuggernautFireMotion.Envelope();
        private int shotSerial;
        private int braceImpactSerial;
        private int overheatTicksRemaining;
        private int redeployCooldownTicks;
        /**
         * Set at creation, so an entry made only by predictToggle is pruned like any other once
         * its entity has been gone for five seconds.
         */
        private long lastUpdate = System.nanoTime();
        /**
         * False until the first payload sets the serial baselines in accept.
         */
        private boolean initialized;
    }
}
