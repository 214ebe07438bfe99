/*
 * Turns key and mouse state for the armor sets into server payloads each client tick and on input
 * events, blocks vanilla sprinting, mining and attacks while a Juggernaut or Titan form is in use,
 * and plays footsteps, landings and firing loops and spawns heat, casing and vent particles for
 * every player in the level. onClientTick is the hub: it drains the ability key, derives the
 * Juggernaut fire, spool and aim flags, forwards hover input, ticks the client state classes, then
 * walks all players for audio and particles. The static latches, counters and per-player maps
 * keyed by m_19879_ reset whenever no player or level exists.
 */
package dev.mivaren.client;

import dev.mivaren.backport.Vectors;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.commander.CommanderCommand;
import dev.mivaren.item.HammerArmorItem;
import dev.mivaren.item.RocketArmorItem;
import dev.mivaren.mechanic.AuraProgress;
import dev.mivaren.mechanic.BrawlerCombat;
import dev.mivaren.mechanic.GravitonSet;
import dev.mivaren.mechanic.GravityHoverManager;
import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.mechanic.LivingForgeSet;
import dev.mivaren.mechanic.ParallaxCombat;
import dev.mivaren.mechanic.ParallaxVisualState;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.network.BrawlerThrowPayload;
import dev.mivaren.network.GravityHoverInputPayload;
import dev.mivaren.network.JuggernautFireInputPayload;
import dev.mivaren.network.ParallaxStrikePayload;
import dev.mivaren.network.TitanActionPayload;
import dev.mivaren.network.TitanJumpPayload;
import dev.mivaren.registry.ModParticles;
import dev.mivaren.registry.ModSounds;
import dev.mexer.ivorytyrant.RoyalAbilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side input forwarding, sounds and particle effects for the armor
 * sets.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientGameEvents {

    /**
     * Last hover state sent in a GravityHoverInputPayload; a new payload goes out only when the
     * held state differs from it.
     */
    private static boolean hoverInputSent;
    /**
     * Last fire, spool and shoulder-aim flags sent (this field and the next two); each tick
     * compares against them to decide whether a JuggernautFireInputPayload is due.
     */
    private static boolean juggernautFireInputSent;
    private static boolean juggernautSpoolInputSent;
    private static boolean juggernautShoulderAimSent;
    /**
     * Ticks since the last JuggernautFireInputPayload; reaching 10 while input is accepted forces
     * a resend even with no change.
     */
    private static int juggernautInputHeartbeat;
    /**
     * Starts true, so an attack key already held when Juggernaut input first becomes accepted does
     * not fire until it has been released once.
     */
    private static boolean juggernautFireNeedsRelease = true;
    /**
     * Eased value that moves toward 1 while the rotor turns and toward 0 otherwise; read by the
     * FOV handler and by juggernautViewFocus().
     */
    private static float juggernautViewFocus;
    /**
     * Pre-incremented counters (this and the next three) stamped into their payloads, so
     * consecutive sends carry distinct, increasing numbers starting at 1.
     */
    private static int abilityPressSequence;
    private static int titanActionPressSequence;
    private static int parallaxStrikeSequence;
    private static int brawlerThrowSequence;
    /**
     * Set by an attack the Brawler catch consumes and cleared by the tick once the attack key is
     * up, so one held click throws at most once.
     */
    private static boolean brawlerAttackDown;
    /**
     * Hold latch for the armor ability key in the set branch of onClientTick: true once a press is
     * handled, false again only on a tick where the key is not down.
     */
    private static boolean royalAbilityHandled;
    /**
     * Guards the one-time bettercombat check; it is set on the first client tick and never reset.
     */
    private static boolean parallaxBetterCombatInitialized;
    /**
     * Shared by the tick, which synchronizes it with the held attack and use buttons, the
     * interaction handler, which asks it whether a press may send a TitanActionPayload, and the
     * two release handlers.
     */
    private static final TitanInputLatch TITAN_INPUT = new TitanInputLatch();
    /**
     * Running fire loop sounds keyed by m_19879_; an entry is dropped once its sound reports
     * m_7801_ or its key no longer resolves in the level, which lets a new loop start for that
     * player.
     */
    private static final Map<Integer, JuggernautFireLoopSound> JUGGERNAUT_FIRE_SOUNDS = new HashMap<>();
    /**
     * Last shotSerial seen per player; the difference to the current serial decides how many
     * casings to spawn.
     */
    private static final Map<Integer, Integer> JUGGERNAUT_EJECTED_SHOTS = new HashMap<>();
    /**
     * Footstep tracking per player for Juggernaut wearers here and Titan wearers below; entries
     * are removed once a player stops qualifying, so the next qualifying tick starts from a fresh
     * baseline.
     */
    private static final Map<Integer, MovementAudioState> JUGGERNAUT_MOVEMENT_AUDIO = new HashMap<>();
    private static final Map<Integer, MovementAudioState> TITAN_MOVEMENT_AUDIO = new HashMap<>();

    private ClientGameEvents() {}

    /**
     * Runs at HIGHEST priority, ahead of other handlers of this event. The two checks are
     * independent: an active Juggernaut clears the input flag and both player states, while a
     * present Titan only has m_6858_ set false.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInputUpdate(MovementInputUpdateEvent event) {
        Player player = event.getEntity();
        if (JuggernautCombat.hasFullSet(player)
                && ClientJuggernautState.isActive(player.m_19879_())) {
            // Suppress this movement input while the Juggernaut is deployed.
            event.getInput().f_108573_ = false;
            player.m_20260_(false);
            player.m_6858_(false);
        }
        // A present Titan cannot sprint.
        if (TitanCombat.hasFullSet(player)
                && ClientTitanState.isPresent(player.m_19879_())) {
            player.m_6858_(false);
        }
    }

    /**
     * Only the local player's own jumps count, and only while TitanPowerClient.active is true; the
     * jump animation starts locally at once and the payload carries the player's f_19797_ value.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getEntity() != minecraft.f_91074_
                || !TitanPowerClient.active(minecraft.f_91074_)) {
            return;
        }
        TitanJumpAnimation.begin(minecraft.f_91074_);
        PacketDistributor.sendToServer(new TitanJumpPayload(
                minecraft.f_91074_.f_19797_));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The compat check runs on the very first client tick, even before any level is loaded,
        // and is not repeated after leaving a world.
        if (!parallaxBetterCombatInitialized) {
            parallaxBetterCombatInitialized = true;
            if (ModList.get().isLoaded("bettercombat")) {
                ParallaxBetterCombatCompat.register();
            }
        }
        // Called on every tick, including ticks with no player or level.
        JuggernautPlayerPoseEvents.restoreDanglingRenderState();

        // With no player or level every latch, counter and per-player map goes back to its
        // default, so in the next session fire again needs a release and all hover and Juggernaut
        // flags read as not sent. The state classes and shoulder camera are still ticked here.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            royalAbilityHandled = false;
            brawlerAttackDown = false;
            hoverInputSent = false;
            juggernautFireInputSent = false;
            juggernautSpoolInputSent = false;
            juggernautShoulderAimSent = false;
            juggernautInputHeartbeat = 0;
            juggernautFireNeedsRelease = true;
            TITAN_INPUT.clear();
            juggernautViewFocus = 0.0F;
            JUGGERNAUT_FIRE_SOUNDS.clear();
            JUGGERNAUT_EJECTED_SHOTS.clear();
            JUGGERNAUT_MOVEMENT_AUDIO.clear();
            TITAN_MOVEMENT_AUDIO.clear();
            TitanJumpAnimation.clear();
            ClientJuggernautState.clientTick();
            ClientTitanState.clientTick();
            JuggernautShoulderCamera.clientTick(minecraft);
            return;
        }

        // These sets activate once per key press; the latch clears on release.
        if (!ClientModEvents.ACTIVATE_ARMOR_ABILITY.m_90857_()) {
            royalAbilityHandled = false;
        }
        // Wearers of any of these sets share one hold latch: the first click of a press may send,
        // and royalAbilityHandled then swallows every further click until a tick sees the key up.
        // For a full Titan set the click is first offered to TitanPowerClient, and the payload is
        // skipped while the design preview is on.
        if (RoyalAbilities.hasFullSet(minecraft.f_91074_)
                || CommanderCommand.hasAnyPiece(minecraft.f_91074_)
                || AuraProgress.hasFullSet(minecraft.f_91074_)
                || HammerArmorItem.hasFullSet(minecraft.f_91074_)
                || HammerClient.ownsHands(minecraft.f_91074_)
                || TitanCombat.hasFullSet(minecraft.f_91074_)
                || RocketArmorItem.hasAnyPiece(minecraft.f_91074_)) {
            // m_90859_ is polled until it returns false, so all clicks queued since the last tick
            // are drained here; the latch is set even for a click dropped by the screen or focus
            // check.
            while (ClientModEvents.ACTIVATE_ARMOR_ABILITY.m_90859_()) {
                // Clicks are swallowed while a screen is open or the window
                // is not focused.
                if (!royalAbilityHandled && minecraft.f_91080_ == null
                        && minecraft.m_91302_()) {
                    boolean titanPresent = TitanCombat.hasFullSet(
                            minecraft.f_91074_);
                    if (titanPresent) {
                        TitanPowerClient.consumeAbilityKey(minecraft);
                    }
                    if (!titanPresent || !TitanPowerClient.isDesignPreview()) {
                        PacketDistributor.sendToServer(
                            new ActivateGravityPayload(++abilityPressSequence));
                    }
                }
                royalAbilityHandled = true;
            }
            // Keeps the latch set for as long as the key stays down with a screen open, so a click
            // drained later in that same hold sends nothing.
            if (minecraft.f_91080_ != null && ClientModEvents.ACTIVATE_ARMOR_ABILITY
                    .m_90857_()) {
                // A press held while a screen is open counts as handled.
                royalAbilityHandled = true;
            }
        } else if (minecraft.f_91080_ == null) {
            // Reached only with no screen open and none of the sets above worn; every drained
            // click is handled on its own, with no hold latch. TitanPowerClient gets the first
            // chance, and a click it consumes skips the Juggernaut logic below.
            while (ClientModEvents.ACTIVATE_ARMOR_ABILITY.m_90859_()) {
                if (TitanPowerClient.consumeAbilityKey(minecraft)) {
                    if (!TitanPowerClient.isDesignPreview()) {
                        PacketDistributor.sendToServer(
                            new ActivateGravityPayload(++abilityPressSequence));
                    }
                    continue;
                }
                // Worked case: Juggernaut worn, not deployed, redeployCooldownTicks of 5, so the
                // click is dropped with no payload and no predicted toggle; once the cooldown
                // reaches 0 the click predicts the toggle locally and sends.
                boolean juggernautEquipped = JuggernautCombat.hasFullSet(
                    minecraft.f_91074_);
                if (juggernautEquipped
                        && !ClientJuggernautState.isDeployed(
                            minecraft.f_91074_.m_19879_())
                        && ClientJuggernautState.redeployCooldownTicks(
                            minecraft.f_91074_.m_19879_()) > 0) {
                    // No deployment request while the redeploy cooldown runs.
                    continue;
                }
                if (juggernautEquipped) {
                    // A fire button held through the toggle stays disarmed
                    // until it is released.
                    ClientJuggernautState.predictToggle(
                        minecraft.f_91074_.m_19879_());
                    juggernautFireNeedsRelease = true;
                }
                // Reached by Juggernaut clicks that pass the cooldown check and also by clicks
                // with no matching set at all, which still send an ActivateGravityPayload.
                PacketDistributor.sendToServer(
                    new ActivateGravityPayload(++abilityPressSequence));
            }
        }

        // Track the attack key's release so a held click throws only once.
        if (!minecraft.f_91066_.f_92096_.m_90857_()) {
            brawlerAttackDown = false;
        }

        // The latch gets the current attack and use button states plus whether Titan input is
        // allowed: no screen, m_91302_ true, the full set worn and combat readiness.
        TITAN_INPUT.synchronize(minecraft.f_91066_.f_92096_.m_90857_(),
            minecraft.f_91066_.f_92095_.m_90857_(),
            minecraft.f_91080_ == null && minecraft.m_91302_()
                && TitanCombat.hasFullSet(minecraft.f_91074_)
                && ClientTitanState.isCombatReady(minecraft.f_91074_.m_19879_()));

        // Fire requires a fresh press after deployment, an open screen or
        // overheating.
        boolean acceptsJuggernautInput = minecraft.f_91080_ == null
            && ClientJuggernautState.isLocalActive()
            && JuggernautCombat.hasFullSet(minecraft.f_91074_);
        // Trace of juggernautFireNeedsRelease: after a deploy toggle it is true and stays true
        // while attack is held, so nothing fires; the first tick with attack up clears it, and the
        // next tick with attack down fires. An open screen or overheat sets it true regardless of
        // the button.
        boolean attackDown = minecraft.f_91066_.f_92096_.m_90857_();
        if (minecraft.f_91080_ != null
                || ClientJuggernautState.overheated(minecraft.f_91074_.m_19879_())) {
            juggernautFireNeedsRelease = true;
        } else if (!attackDown) {
            juggernautFireNeedsRelease = false;
        }
        boolean juggernautFiring = acceptsJuggernautInput && attackDown
            && !juggernautFireNeedsRelease;
        // Spooling has no release requirement; it follows the use button whenever input is
        // accepted.
        boolean juggernautSpooling = acceptsJuggernautInput
            && minecraft.f_91066_.f_92095_.m_90857_();
        boolean juggernautShoulderAim = acceptsJuggernautInput
                && JuggernautShoulderCamera.isRenderingShoulder();
        // With input accepted and no changes, payloads go out every 10 ticks; once input stops
        // being accepted, the resulting change sends all-false flags once and the resends stop.
        juggernautInputHeartbeat++;
        if (juggernautFiring != juggernautFireInputSent
                || juggernautSpooling != juggernautSpoolInputSent
            || juggernautShoulderAim != juggernautShoulderAimSent
                || (acceptsJuggernautInput && juggernautInputHeartbeat >= 10)) {
            // Sent on every change, and refreshed periodically while input
            // is accepted.
            juggernautFireInputSent = juggernautFiring;
            juggernautSpoolInputSent = juggernautSpooling;
            juggernautShoulderAimSent = juggernautShoulderAim;
            PacketDistributor.sendToServer(new JuggernautFireInputPayload(
                juggernautFiring, juggernautSpooling, juggernautShoulderAim));
            // Any send, from a change or the heartbeat, restarts the 10-tick count.
            juggernautInputHeartbeat = 0;
        }
        if (ClientJuggernautState.isLocalActive()
                && minecraft.f_91072_ != null) {
            // No block breaking while the Juggernaut is active.
            minecraft.f_91072_.m_105276_();
        }
        if (minecraft.f_91074_ != null
                && ClientTitanState.isPresent(minecraft.f_91074_.m_19879_())
                && minecraft.f_91072_ != null) {
            // No block breaking while the Titan is present.
            minecraft.f_91072_.m_105276_();
        }

        // Held only with no screen open and the full Graviton set; the payload goes out just on a
        // change, while GravityHoverManager.clientTick gets the value every tick with the
        // f_108618_ input fields and a sprint flag from m_20142_ or the f_92091_ key.
        boolean hoverHeld = minecraft.f_91080_ == null
            && GravitonSet.hasFullSet(minecraft.f_91074_)
            && minecraft.f_91066_.f_92089_.m_90857_();
        if (hoverHeld != hoverInputSent) {
            hoverInputSent = hoverHeld;
            PacketDistributor.sendToServer(new GravityHoverInputPayload(hoverHeld));
        }
        GravityHoverManager.clientTick(
            minecraft.f_91074_,
            hoverHeld,
            minecraft.f_91074_.f_108618_.f_108566_,
            minecraft.f_91074_.f_108618_.f_108567_,
            minecraft.f_91074_.m_20142_() || minecraft.f_91066_.f_92091_.m_90857_());
        // These ticks run after all input is forwarded and before the air-speed cap, focus easing,
        // sounds and particles below.
        ClientJuggernautState.clientTick();
        ClientTitanState.clientTick();
        JuggernautShoulderCamera.clientTick(minecraft);
        enforceLocalJuggernautAirSpeed(minecraft);
        // The rotor counts as moving when the combat overlay is shown and spin at partial tick 1.0
        // exceeds 0.015; the focus then blends toward 1 with factor 0.20, and back toward 0 with
        // the slower 0.12.
        boolean rotorMoving = ClientJuggernautState.combatOverlayActive()
                && ClientJuggernautState.spin(minecraft.f_91074_.m_19879_(), 1.0F)
                > 0.015F;
        float focusTarget = rotorMoving ? 1.0F : 0.0F;
        float focusResponse = rotorMoving ? 0.20F : 0.12F;
        juggernautViewFocus = Mth.m_14179_(focusResponse, juggernautViewFocus, focusTarget);
        // The snap ends the easing at exactly 0 or 1; at 0 the FOV handler, which skips values of
        // 0.001 or less, leaves the FOV untouched.
        if (Math.abs(juggernautViewFocus - focusTarget) < 0.001F) {
            juggernautViewFocus = focusTarget;
        }
        // Fire loops are pruned and started first; the three maps then lose keys that no longer
        // resolve through m_6815_, before the loop below refreshes entries for players still
        // present.
        updateJuggernautFireSounds(minecraft);
        JUGGERNAUT_EJECTED_SHOTS.keySet().removeIf(id ->
                minecraft.f_91073_.m_6815_(id) == null);
        JUGGERNAUT_MOVEMENT_AUDIO.keySet().removeIf(id ->
                minecraft.f_91073_.m_6815_(id) == null);
        TITAN_MOVEMENT_AUDIO.keySet().removeIf(id ->
                minecraft.f_91073_.m_6815_(id) == null);
        // Every player in the level, not only the local one, gets jump animation, footstep audio
        // and particles; each helper checks its own armor conditions.
        for (Player player : minecraft.f_91073_.m_6907_()) {
            TitanJumpAnimation.clientTick(player);
            updateJuggernautMovementSounds(minecraft, player);
            updateTitanMovementSounds(minecraft, player);
            emitForgeVentSparks(player);
            emitJuggernautEjections(minecraft, player);
            emitJuggernautBarrelHeat(minecraft, player);
        }
    }

    /**
     * Narrows the field of view while the Juggernaut's barrels spin.
     */
    @SubscribeEvent
    public static void onComputeFovModifier(ComputeFovModifierEvent event) {
        // Only the local player's FOV changes. The modifier already set is multiplied by a factor
        // blended between 1.0 and 0.90 by juggernautViewFocus, so it stacks with earlier handlers.
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getPlayer() != minecraft.f_91074_
                || !ClientJuggernautState.combatOverlayActive()
                || juggernautViewFocus <= 0.001F) {
            return;
        }
        float zoom = Mth.m_14179_(juggernautViewFocus, 1.0F, 0.90F);
        event.setNewFovModifier(event.getNewFovModifier() * zoom);
    }

    /**
     * Package-level read of the eased focus value, which only onClientTick updates.
     */
    static float juggernautViewFocus() {
        return juggernautViewFocus;
    }

    /** Phase used by animations synchronized with the heavy footstep cadence. */
    static float titanWalkPosition(Player player, float partialTick) {
        MovementAudioState audio = TITAN_MOVEMENT_AUDIO.get(player.m_19879_());
        if (audio == null) {
            return player.f_267362_.m_267590_(partialTick);
        }
        return audio.gait.phase(partialTick) / 0.6F;
    }

    /** Smoothed body-relative travel used by Titan locomotion animation. */
    static Vec2 titanTravel(Player player, float partialTick) {
        // Blends the previous and current smoothed travel by partialTick, then rotates the pair by
        // the interpolated f_20883_ angle, converted from degrees with 0.017453292. With no state
        // it returns (1, 0).
        MovementAudioState audio = TITAN_MOVEMENT_AUDIO.get(player.m_19879_());
        if (audio == null) {
            return new Vec2(1.0F, 0.0F);
        }
        float travelX = Mth.m_14179_(partialTick, audio.previousTravelX,
                audio.travelX);
        float travelZ = Mth.m_14179_(partialTick, audio.previousTravelZ,
                audio.travelZ);
        float radians = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_)
                * 0.017453292F;
        return new Vec2(
                -travelX * Mth.m_14031_(radians)
                        + travelZ * Mth.m_14089_(radians),
                travelX * Mth.m_14089_(radians)
                        + travelZ * Mth.m_14031_(radians));
    }

    /**
     * Caps the local Juggernaut wearer's horizontal air speed at the m_21133_ attribute value
     * times 2.15, times 1.30 more when not active and m_20142_ is true; it is skipped on the
     * ground, when m_20159_, m_21255_, the f_35935_ flag or a positive f_20916_ applies. Worked: a
     * cap of 0.3 against a speed of 0.4 gives scale 0.75, shrinking the first and third velocity
     * components while the second is kept. Speeds below 1.0E-6 are never divided.
     */
    private static void enforceLocalJuggernautAirSpeed(Minecraft minecraft) {
        Player player = minecraft.f_91074_;
        if (player == null || !JuggernautCombat.hasFullSet(player)
                || player.m_20096_() || player.m_20159_()
                || player.m_21255_() || player.m_150110_().f_35935_
                || player.f_20916_ > 0) {
            return;
        }
        double groundMultiplier = ClientJuggernautState.isLocalActive() ? 1.0
                : (player.m_20142_() ? 1.30 : 1.0);
        double maxHorizontalAirSpeed = player.m_21133_(
                Attributes.f_22279_) * 2.15 * groundMultiplier;
        Vec3 velocity = player.m_20184_();
        double horizontalSpeed = velocity.m_165924_();
        if (horizontalSpeed <= maxHorizontalAirSpeed || horizontalSpeed < 1.0E-6) {
            return;
        }
        double scale = maxHorizontalAirSpeed / horizontalSpeed;
        player.m_20334_(velocity.f_82479_ * scale, velocity.f_82480_, velocity.f_82481_ * scale);
    }

    /**
     * A step is either a true result from PresenceFootstepsCompat, when it returns non-null, or
     * the integer step counter taken from f_19788_ advancing by 1 or 2 since the last tick.
     */
    private static void updateJuggernautMovementSounds(
            Minecraft minecraft, Player player) {
        if (!player.m_6084_() || player.m_5833_()
                || !JuggernautCombat.hasFullSet(player)) {
            JUGGERNAUT_MOVEMENT_AUDIO.remove(player.m_19879_());
            return;
        }

        // A new state is seeded from the current position, so its first tick measures zero
        // distance and plays no step.
        MovementAudioState audio = JUGGERNAUT_MOVEMENT_AUDIO.computeIfAbsent(
                player.m_19879_(), ignored -> new MovementAudioState(player));
        double deltaX = player.m_20185_() - audio.lastX;
        double deltaZ = player.m_20189_() - audio.lastZ;
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        audio.lastX = player.m_20185_();
        audio.lastZ = player.m_20189_();

        int vanillaStep = Mth.m_14143_(player.f_19788_);
        Boolean presenceFootstep = PresenceFootstepsCompat.steppedThisTick(
            minecraft, player);
        boolean presenceControlsCadence = presenceFootstep != null;
        boolean grounded = player.m_20096_() && !player.m_6069_()
            && !player.m_21255_() && !player.m_20159_();

        if (horizontalDistance > 1.2) {
            // Teleport-sized jump: no retroactive step sound.
            audio.lastVanillaStep = vanillaStep;
            audio.wasGrounded = grounded;
            audio.airborneTicks = 0;
            return;
        }

        // Airborne ticks accumulate and the step baseline keeps moving, so steps counted in the
        // air are not replayed on landing.
        if (!grounded) {
            audio.wasGrounded = false;
            audio.airborneTicks++;
            audio.lastVanillaStep = vanillaStep;
            return;
        }

        boolean combatMode = ClientJuggernautState.isActive(player.m_19879_());
        boolean armorStepPlayed = false;
        if (!audio.wasGrounded) {
            // Only a landing after at least four airborne ticks plays the
            // heavy impact.
            if (audio.airborneTicks >= 4
                    && (!presenceControlsCadence || presenceFootstep)) {
                // Worked: after 4 airborne ticks in combat mode the thud plays at volume 0.94 and
                // pitch 0.83 plus 0.045 times a random m_188501_ value; when it plays, the regular
                // step below is skipped for this tick.
                float landingVolume = combatMode ? 0.94F : 0.86F;
                float landingPitch = 0.83F
                        + player.m_217043_().m_188501_() * 0.045F;
                playJuggernautStep(minecraft, player, landingVolume, landingPitch);
                armorStepPlayed = true;
            }
            audio.wasGrounded = true;
            audio.airborneTicks = 0;
            audio.lastVanillaStep = vanillaStep;
        }

        // Worked: a distance of 0.0625 this tick gives speedFactor 0.5, and 0.125 or more gives 1.
        // A jump of 3 or more in the step counter counts as no step, and with presence compat in
        // control only its true result counts.
        boolean moving = horizontalDistance > 0.006;
        float speedFactor = Mth.m_14036_((float) (horizontalDistance / 0.125), 0.0F, 1.0F);
        if (moving && !armorStepPlayed) {
            int crossedSteps = vanillaStep - audio.lastVanillaStep;
            boolean gaitStep = presenceControlsCadence
                    ? Boolean.TRUE.equals(presenceFootstep)
                    : crossedSteps > 0 && crossedSteps <= 2;
            if (gaitStep) {
                float volume = (combatMode ? 0.80F : 0.68F)
                        * Mth.m_14179_(speedFactor, 0.86F, 1.0F);
                float pitch = combatMode ? 0.89F : 0.95F;
                pitch += player.m_217043_().m_188501_() * 0.075F;
                playJuggernautStep(minecraft, player, volume, pitch);
            }
        }
        // The baseline moves on every grounded tick, so each counter increase is heard at most
        // once.
        audio.lastVanillaStep = vanillaStep;
    }

    private static void playJuggernautStep(
            Minecraft minecraft, Player player, float volume, float pitch) {
        // The step sound is placed 0.08 above the player's m_20186_ position.
        minecraft.f_91073_.m_7785_(player.m_20185_(), player.m_20186_() + 0.08,
                player.m_20189_(), ModSounds.JUGGERNAUT_STEP.get(), SoundSource.PLAYERS,
                volume, pitch, false);
    }

    /**
     * Tracks Titan steps only with the full set worn and the phase at partial tick 1 above 0;
     * otherwise the state is discarded, including the gait clock and smoothed travel read by
     * titanWalkPosition and titanTravel.
     */
    private static void updateTitanMovementSounds(Minecraft minecraft, Player player) {
        if (!player.m_6084_() || player.m_5833_()
                || !TitanCombat.hasFullSet(player)
                || TitanPowerClient.phase(player, 1F) <= 0F) {
            TITAN_MOVEMENT_AUDIO.remove(player.m_19879_());
            return;
        }
        MovementAudioState audio = TITAN_MOVEMENT_AUDIO.computeIfAbsent(
                player.m_19879_(), ignored -> new MovementAudioState(player));
        double deltaX = player.m_20185_() - audio.lastX;
        double deltaZ = player.m_20189_() - audio.lastZ;
        double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        audio.lastX = player.m_20185_();
        audio.lastZ = player.m_20189_();
        int vanillaStep = Mth.m_14143_(player.f_19788_);
        Boolean presenceFootstep = PresenceFootstepsCompat.steppedThisTick(
            minecraft, player);
        boolean presenceControlsCadence = presenceFootstep != null;
        boolean grounded = player.m_20096_() && !player.m_6069_()
            && !player.m_20072_() && !player.m_150110_().f_35935_
            && !player.m_21255_() && !player.m_20159_();
        // The gait clock advances every tick before the teleport and airborne checks, and the
        // previous travel is saved before smoothing so titanTravel can blend between consecutive
        // ticks.
        audio.gait.advance(player.f_19788_, grounded);
        audio.previousTravelX = audio.travelX;
        audio.previousTravelZ = audio.travelZ;
        // Worked: a grounded move of deltaX 0.1 and deltaZ 0 gives the unit target (1, 0), blended
        // into travel with factor 0.32; standing still, airborne or teleport-sized moves leave
        // travel unchanged.
        if (grounded && horizontal > 0.004 && horizontal <= 1.2) {
            audio.travelX = Mth.m_14179_(0.32F, audio.travelX,
                    (float) (deltaX / horizontal));
            audio.travelZ = Mth.m_14179_(0.32F, audio.travelZ,
                    (float) (deltaZ / horizontal));
        }
        // A move above 1.2 in one tick resets the gait clock as well as the step baseline, so
        // neither carries across the jump.
        if (horizontal > 1.2) {
            audio.lastVanillaStep = vanillaStep;
            audio.wasGrounded = grounded;
            audio.resetGait(player);
            return;
        }
        if (!grounded) {
            audio.wasGrounded = false;
            audio.lastVanillaStep = vanillaStep;
            return;
        }

        boolean moving = horizontal > 0.004;
        int crossedSteps = vanillaStep - audio.lastVanillaStep;
        boolean gaitStep = presenceControlsCadence
            ? Boolean.TRUE.equals(presenceFootstep)
            : crossedSteps > 0 && crossedSteps <= 2;
        // The 3-tick spacing works from the first step because lastSoundTick starts at
        // Integer.MIN_VALUE / 2: at tick 0 the difference is 1073741824, whereas Integer.MIN_VALUE
        // itself would overflow to a negative difference.
        if (moving && gaitStep
                && player.f_19797_ - audio.lastSoundTick >= 3) {
            // The gait is locked to the footfall and lastSoundTick updated even when
            // TitanPowerClient.active is false and nothing plays, so animation cadence and spacing
            // still follow detected steps. Worked: a move of 0.0425 gives speedFactor 0.5.
            audio.lockGaitToFootfall();
            float speedFactor = Mth.m_14036_((float) (horizontal / 0.085), 0.0F, 1.0F);
            float volume = 0.70F * Mth.m_14179_(speedFactor, 0.84F, 1.0F);
            float pitch = 0.94F + player.m_217043_().m_188501_() * 0.055F;
            if (TitanPowerClient.active(player)) {
                minecraft.f_91073_.m_7785_(player.m_20185_(),
                        player.m_20186_() + 0.06, player.m_20189_(),
                        ModSounds.TITAN_STEP.get(), SoundSource.PLAYERS, volume,
                        pitch, false);
                TitanWalkPreview.contact(audio.gait.phase(1.0F));
            }
            audio.lastSoundTick = player.f_19797_;
        }
        audio.wasGrounded = true;
        audio.lastVanillaStep = vanillaStep;
    }

    /**
     * Loops reporting m_7801_ or whose player no longer resolves are dropped first, then each
     * firing Juggernaut wearer without an entry gets a new JuggernautFireLoopSound; containsKey
     * keeps it to one loop per player, and pruning first lets a finished loop be replaced in the
     * same tick.
     */
    private static void updateJuggernautFireSounds(Minecraft minecraft) {
        Iterator<Map.Entry<Integer, JuggernautFireLoopSound>> iterator =
            JUGGERNAUT_FIRE_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, JuggernautFireLoopSound> entry = iterator.next();
            if (entry.getValue().m_7801_()
                    || minecraft.f_91073_.m_6815_(entry.getKey()) == null) {
                iterator.remove();
            }
        }
        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (!JuggernautCombat.hasFullSet(player)
                    || !ClientJuggernautState.firing(player.m_19879_())
                    || JUGGERNAUT_FIRE_SOUNDS.containsKey(player.m_19879_())) {
                continue;
            }
            JuggernautFireLoopSound sound = new JuggernautFireLoopSound(player);
            JUGGERNAUT_FIRE_SOUNDS.put(player.m_19879_(), sound);
            minecraft.m_91106_().m_120367_(sound);
        }
    }

    /**
     * Releases the Titan input latch when the attack or use mouse button is
     * let go, even if another handler cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onTitanMouseRelease(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != GLFW.GLFW_RELEASE) {
            return;
        }
        Options options = Minecraft.m_91087_().f_91066_;
        // The boolean picks the attack side (true) or the use side (false) of the latch; a button
        // bound to both releases both.
        if (options.f_92096_.m_90830_(event.getButton())) {
            TITAN_INPUT.release(true);
        }
        if (options.f_92095_.m_90830_(event.getButton())) {
            TITAN_INPUT.release(false);
        }
    }

    /**
     * Releases the Titan input latch when attack or use is bound to a key.
     */
    @SubscribeEvent
    public static void onTitanKeyRelease(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_RELEASE) {
            return;
        }
        Options options = Minecraft.m_91087_().f_91066_;
        // Same release mapping as the mouse handler, matched on key code and scan code.
        if (options.f_92096_.m_90832_(event.getKey(), event.getScanCode())) {
            TITAN_INPUT.release(true);
        }
        if (options.f_92095_.m_90832_(event.getKey(), event.getScanCode())) {
            TITAN_INPUT.release(false);
        }
    }

    @SubscribeEvent
    public static void onInteractionInput(InputEvent.InteractionKeyMappingTriggered event) {
        // Checks run in order: Brawler catch, Parallax ranged strike, Titan, then Juggernaut; the
        // first three return as soon as they cancel, so a player matching several sets is handled
        // by the earliest. Events matching none pass through unchanged.
        Minecraft minecraft = Minecraft.m_91087_();
        if ((event.isAttack() || event.isUseItem())
                && minecraft.f_91074_ != null
                && minecraft.f_91080_ == null
                && BrawlerCombat.hasFullSet(minecraft.f_91074_)
                && ClientBrawlerState.catchesAttack(minecraft.f_91074_.m_19879_())) {
            // A fresh attack press in phase 3 throws; every attack or use
            // input is consumed while the Brawler catches.
            if (event.isAttack()
                    && ClientBrawlerState.phase(minecraft.f_91074_.m_19879_()) == 3
                    && !brawlerAttackDown) {
                PacketDistributor.sendToServer(
                        new BrawlerThrowPayload(++brawlerThrowSequence));
                ClientBrawlerState.predictThrow(minecraft.f_91074_.m_19879_());
            }
            if (event.isAttack()) {
                brawlerAttackDown = true;
            }
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }

        if (event.isAttack()
                && minecraft.f_91074_ != null
                && minecraft.f_91080_ == null
                && ParallaxVisualState.hasFullSet(minecraft.f_91074_)
                && ClientParallaxState.activeTicks(minecraft.f_91074_.m_19879_()) > 0
                && minecraft.f_91074_.m_36403_(0.5F) >= 0.90F) {
            // Worked: with m_36403_(0.5F) at 0.90 or more and Parallax active ticks, a target
            // found within 9.0 is struck remotely only when its squared distance exceeds 11.56; a
            // target at 3 gives 9, so the normal attack goes ahead.
            LivingEntity target = ParallaxCombat.findTarget(
                    minecraft.f_91074_, 9.0D);
            if (target != null
                    && minecraft.f_91074_.m_20280_(target) > 3.4D * 3.4D) {
                // Targets beyond 3.4 blocks are struck through the server.
                sendParallaxStrike(target.m_19879_());
                // The hand swing is played through m_6674_ while the event's own swing is turned
                // off.
                minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
                event.setSwingHand(false);
                event.setCanceled(true);
                return;
            }
        }

        if ((event.isAttack() || event.isUseItem())
            && minecraft.f_91074_ != null
            && TitanCombat.hasFullSet(minecraft.f_91074_)
            && ClientTitanState.isPresent(minecraft.f_91074_.m_19879_())) {
            // Whatever press returns, the event is cancelled, so a present Titan never performs a
            // vanilla attack or use.
            if (TITAN_INPUT.press(event.isAttack(), minecraft.f_91080_ == null
                && minecraft.m_91302_()
                && ClientTitanState.isCombatReady(minecraft.f_91074_.m_19879_()))) {
                PacketDistributor.sendToServer(new TitanActionPayload(
                    event.isAttack(), ++titanActionPressSequence));
            }
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }

        if ((event.isAttack() || event.isUseItem())
                && minecraft.f_91074_ != null
            && JuggernautCombat.hasFullSet(minecraft.f_91074_)
            && ClientJuggernautState.isLocalActive()) {
            // Firing is sent through the tick input payload; both buttons
            // are cancelled so they neither swing, mine nor use items.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Each call pre-increments parallaxStrikeSequence, so the first strike sent carries 1.
     */
    static void sendParallaxStrike(int targetId) {
        PacketDistributor.sendToServer(
                new ParallaxStrikePayload(targetId, ++parallaxStrikeSequence));
    }

    private static void emitJuggernautBarrelHeat(Minecraft minecraft,
            Player player) {
        // Heat effects need an active Juggernaut and barrel heat at partial tick 1.0 of at least
        // 0.58. Adding m_19879_ to f_19797_ offsets each player's schedule, and floorMod keeps the
        // remainder non-negative.
        if (!JuggernautCombat.hasFullSet(player)
                || !ClientJuggernautState.isActive(player.m_19879_())) {
            return;
        }
        float heat = ClientJuggernautState.barrelHeat(player.m_19879_(), 1.0F);
        if (heat < 0.58F) {
            return;
        }
        // No heat effects for the local player in first person.
        if (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // The renderer's recorded frame is used when present; otherwise the estimate from
        // rotations.
        WeaponFrame frame = juggernautWeaponFrame(player);
        Vec3 muzzle = frame.muzzle();
        // Worked: if m_14143_(heat * 5.0F) gives 4, smoke appears every 3 ticks; Math.max keeps
        // the interval at 2 or more.
        int smokeInterval = Math.max(2, 7 - Mth.m_14143_(heat * 5.0F));
        if (Math.floorMod(player.f_19797_ + player.m_19879_(), smokeInterval) == 0) {
            player.m_9236_().m_7106_(ModParticles.FORGE_SMOKE.get(),
                    muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    frame.forward().f_82479_ * 0.01,
                    0.012D + heat * 0.010D,
                    frame.forward().f_82481_ * 0.01);
        }
        // Above 0.82 heat, sparks add on every fourth tick with a sideways spread within 0.025
        // either way.
        if (heat > 0.82F
                && Math.floorMod(player.f_19797_ + player.m_19879_(), 4) == 0) {
            double spread = (player.m_217043_().m_188500_() - 0.5D) * 0.05D;
            player.m_9236_().m_7106_(ModParticles.FORGE_SPARK.get(),
                    muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    frame.forward().f_82479_ * 0.025 + frame.side().f_82479_ * spread,
                    0.020D + player.m_217043_().m_188500_() * 0.030D,
                    frame.forward().f_82481_ * 0.025 + frame.side().f_82481_ * spread);
        }
    }

    /**
     * The serial map is updated before any check, so a player whose effects are hidden keeps a
     * current baseline and gets no burst of casings later. A first sighting only records the
     * serial.
     */
    private static void emitJuggernautEjections(Minecraft minecraft, Player player) {
        int shotSerial = ClientJuggernautState.shotSerial(player.m_19879_());
        Integer previous = JUGGERNAUT_EJECTED_SHOTS.put(player.m_19879_(), shotSerial);
        if (previous == null || shotSerial <= previous) {
            return;
        }
        // Worked: previous 10 and current 15 give 5 new shots, capped to 3 and spawned with
        // serials 13, 14 and 15 in that order; an equal or lower serial spawns nothing.
        int newShots = Math.min(3, shotSerial - previous);
        if (!JuggernautCombat.hasFullSet(player)
                || !ClientJuggernautState.isActive(player.m_19879_())
                || (player == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_())) {
            return;
        }
        WeaponFrame frame = juggernautWeaponFrame(player);
        // One casing per new shot, oldest first.
        for (int index = newShots - 1; index >= 0; index--) {
            JuggernautEjectionEffects.spawn(minecraft.f_91073_,
                    player.m_217043_(), frame.ejectionPort(), frame.side(),
                    frame.up(), frame.forward(), shotSerial - index);
        }
    }

    /**
     * The fallback clamps pitch to 62 degrees either way and tilts forward 7 more; the
     * head-minus-body angle, wrapped by m_14177_, is clamped to 75 either way.
     */
    private static WeaponFrame juggernautWeaponFrame(Player player) {
        // Prefer the frame recorded by the renderer; otherwise approximate it
        // from the player's rotations.
        JuggernautMuzzleTracker.MuzzleFrame rendered =
                JuggernautMuzzleTracker.renderedFrame(player.m_19879_());
        if (rendered != null) {
            return new WeaponFrame(rendered.muzzle(),
                    rendered.ejectionPort(), rendered.forward(),
                    rendered.side(), rendered.up());
        }

        float pitch = Mth.m_14036_(player.m_146909_(), -62.0F, 62.0F);
        float localYaw = Mth.m_14036_(Mth.m_14177_(player.f_20885_ - player.f_20883_),
            -75.0F, 75.0F);
        float weaponYaw = player.f_20883_ + localYaw;
        Vec3 planarForward = Vectors.view(0.0F, weaponYaw).m_82541_();
        Vec3 forward = Vectors.view(pitch + 7.0F, weaponYaw).m_82541_();
        // side is forward crossed with world up; a near-zero result falls back to (1, 0, 0), and
        // up then completes the frame as side crossed with forward.
        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-5D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.m_82541_();
        }
        Vec3 up = side.m_82537_(forward).m_82541_();
        // The center sits 0.89 up and 0.15 along the level forward; the muzzle is 1.14 along
        // forward, offset by up to 0.10 on side and up as barrel rotation changes; the ejection
        // port sits 0.19 forward, 0.27 sideways and 0.08 up.
        Vec3 center = player.m_20182_().m_82520_(0.0D, 0.89D, 0.0D)
            .m_82549_(planarForward.m_82490_(0.15D));
        float spin = ClientJuggernautState.barrelRotation(player.m_19879_(), 1.0F);
        Vec3 muzzle = center.m_82549_(forward.m_82490_(1.14D))
            .m_82549_(side.m_82490_(Mth.m_14089_(spin) * 0.10))
            .m_82549_(up.m_82490_(Mth.m_14031_(spin) * 0.10));
        Vec3 ejectionPort = center.m_82549_(forward.m_82490_(0.19D))
                .m_82549_(side.m_82490_(0.27D)).m_82549_(up.m_82490_(0.08D));
        return new WeaponFrame(muzzle, ejectionPort, forward, side, up);
    }

    /**
     * Weapon positions and basis vectors, from the renderer or the fallback estimate; the particle
     * code reads only these five values.
     */
    private record WeaponFrame(Vec3 muzzle, Vec3 ejectionPort,
                               Vec3 forward, Vec3 side, Vec3 up) {
    }

    /**
     * Per-player footstep state used by both the Juggernaut and Titan trackers; only the Titan
     * tracker advances the gait clock and travel.
     */
    private static final class MovementAudioState {
        private double lastX;
        private double lastZ;
        private int lastVanillaStep;
        private boolean wasGrounded;
        private int airborneTicks;
        private int lastSoundTick = Integer.MIN_VALUE / 2;
        private final TitanGaitClock gait;
        private float travelX;
        private float travelZ;
        private float previousTravelX;
        private float previousTravelZ;

        /**
         * Seeds position and step baseline from the player so the first update sees no movement,
         * and sets both travel pairs to the direction given by f_20883_, so the first blend has
         * nothing to interpolate.
         */
        private MovementAudioState(Player player) {
            lastX = player.m_20185_();
            lastZ = player.m_20189_();
            lastVanillaStep = Mth.m_14143_(player.f_19788_);
            wasGrounded = player.m_20096_();
            gait = new TitanGaitClock(player.f_19788_);
            float radians = player.f_20883_ * 0.017453292F;
            previousTravelX = travelX = -Mth.m_14031_(radians);
            previousTravelZ = travelZ = Mth.m_14089_(radians);
        }

        private void lockGaitToFootfall() {
            gait.contact();
        }

        /**
         * Restarts the gait clock from the current f_19788_ value, used after a teleport-sized
         * move.
         */
        private void resetGait(Player player) {
            gait.reset(player.f_19788_);
        }
    }

    private static void emitForgeVentSparks(Player player) {
        // Vent effects need the full Living Forge set, then a charge of 75 or more or at least one
        // empowered hit, then anchors from LivingForgeVisualAnchors.
        if (!LivingForgeSet.hasFullSet(player)) {
            return;
        }
        int charge = LivingForgeSet.charge(player);
        if (charge < 75 && LivingForgeSet.empoweredHits(player) <= 0) {
            return;
        }

        LivingForgeVisualAnchors.Snapshot anchors =
                LivingForgeVisualAnchors.current(player);
        if (anchors == null) {
            return;
        }

        // Back vents: sparks and smoke from the anchored outlets, pushed
        // backward and outward along the body orientation.
        double yawRad = Math.toRadians(player.f_20883_);
        // Worked: at body angle 0, back is (0, -1) and side (1, 0) in x and z; at 90, back is (1,
        // 0) and side (0, 1).
        double backX = Math.sin(yawRad);
        double backZ = -Math.cos(yawRad);
        double sideX = Math.cos(yawRad);
        double sideZ = Math.sin(yawRad);
        // Both back vents spark on every third tick; smoke runs on a 7-tick cycle with the right
        // vent offset by 3, so the two vents puff on different ticks.
        boolean sparkTick = (player.f_19797_ + player.m_19879_()) % 3 == 0;
        // The values -1 and 1 pick the two outlets and flip the sign of the sideways push.
        for (int side : new int[] {-1, 1}) {
            Vec3 vent = anchors.back(player, side);
            double x = vent.f_82479_;
            double y = vent.f_82480_;
            double z = vent.f_82481_;
            if (sparkTick) {
                double spread = 0.008D + player.m_217043_().m_188500_() * 0.010D;
                double sideSpeed = side * 0.007D;
                double jitterX = (player.m_217043_().m_188500_() - 0.5D)
                        * 0.012D;
                double jitterZ = (player.m_217043_().m_188500_() - 0.5D)
                        * 0.012D;
                double motionX = backX * spread + sideX * sideSpeed + jitterX;
                double motionY = 0.050D + player.m_217043_().m_188500_() * 0.046D;
                double motionZ = backZ * spread + sideZ * sideSpeed + jitterZ;
                player.m_9236_().m_7106_(ModParticles.FORGE_SPARK.get(),
                        x, y, z, motionX, motionY, motionZ);
            }
            if ((player.f_19797_ + player.m_19879_() + (side < 0 ? 0 : 3)) % 7 == 0) {
                double smokeSpread = side * 0.004D;
                player.m_9236_().m_7106_(ModParticles.FORGE_SMOKE.get(),
                        x, y + 0.012D, z,
                        backX * 0.006D + sideX * smokeSpread,
                        0.020D + player.m_217043_().m_188500_() * 0.014D,
                        backZ * 0.006D + sideZ * smokeSpread);
            }
        }

        // No head effects for the local player in first person.
        Minecraft minecraft = Minecraft.m_91087_();
        // This return comes after the back vents, so the local player in first person still gets
        // back vent effects but no head ones.
        if (player == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        // Head vents follow the head rotation rather than the body.
        double headYawRad = Math.toRadians(player.f_20885_);
        double headBackX = Math.sin(headYawRad);
        double headBackZ = -Math.cos(headYawRad);
        double headSideX = Math.cos(headYawRad);
        double headSideZ = Math.sin(headYawRad);
        for (int side : new int[] {-1, 1}) {
            Vec3 opticAnchor = anchors.head(player, side);
            double ventX = opticAnchor.f_82479_;
            double ventY = opticAnchor.f_82480_;
            double ventZ = opticAnchor.f_82481_;
            // Head sparks run on a 5-tick cycle with the right side offset by 2; head smoke runs
            // on a 13-tick cycle offset by 6.
            if ((player.f_19797_ + player.m_19879_() + (side < 0 ? 0 : 2)) % 5 == 0) {
                double outward = 0.014D
                        + player.m_217043_().m_188500_() * 0.009D;
                player.m_9236_().m_7106_(ModParticles.FORGE_SPARK.get(),
                        ventX, ventY, ventZ,
                        headBackX * 0.026D + headSideX * side * outward,
                        0.020D + player.m_217043_().m_188500_() * 0.024D,
                        headBackZ * 0.026D + headSideZ * side * outward);
            }
            if ((player.f_19797_ + player.m_19879_() + (side < 0 ? 0 : 6)) % 13 == 0) {
                player.m_9236_().m_7106_(ModParticles.FORGE_SMOKE.get(),
                        ventX, ventY + 0.008D, ventZ,
                        headBackX * 0.013D + headSideX * side * 0.006D,
                        0.010D + player.m_217043_().m_188500_() * 0.009D,
                        headBackZ * 0.013D + headSideZ * side * 0.006D);
            }
        }
    }
}
