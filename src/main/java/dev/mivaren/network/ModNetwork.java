/*
 * Binds each network payload type to its handler and routes the shared activation press to a
 * single armor set's ability. registerPayloads ties every server-bound payload to a mechanic
 * method, called with the sending ServerPlayer inside enqueued work, and ties every client-bound
 * payload to a client receiver. The gravity activation payload first passes through acceptPress,
 * which keeps the last accepted press sequence per player in LAST_PRESS_SEQUENCES; the
 * clearInputState overloads drop one player's entry or all of them. activate then walks a fixed
 * priority list of armor sets, and the first match handles the press and ends it, with the
 * Graviton gravity well as the fallback.
 */
package dev.mivaren.network;

import com.raltaro.livingforge.SymbioteSet;

import dev.mivaren.backport.network.RegisterPayloadHandlersEvent;
import dev.mivaren.client.AuraAbilitySounds;
import dev.mivaren.client.AuraAttackEffects;
import dev.mivaren.client.AuraCombatClient;
import dev.mivaren.client.BerserkerBladeEffects;
import dev.mivaren.client.BlackHoleClientEffect;
import dev.mivaren.client.BrawlerDrinkColorEffect;
import dev.mivaren.client.ClientAuraState;
import dev.mivaren.client.ClientBerserkerState;
import dev.mivaren.client.ClientBrawlerState;
import dev.mivaren.client.ClientJuggernautState;
import dev.mivaren.client.ClientParallaxState;
import dev.mivaren.client.ClientRoadwardenState;
import dev.mivaren.client.ClientTitanState;
import dev.mivaren.client.CommanderClient;
import dev.mivaren.client.CommanderEffectsClient;
import dev.mivaren.client.FlamethrowerClient;
import dev.mivaren.client.HammerClient;
import dev.mivaren.client.HammerGroundEffects;
import dev.mivaren.client.HammerImpactFeedback;
import dev.mivaren.client.JuggernautHitMarker;
import dev.mivaren.client.ParallaxWorldFractureEffect;
import dev.mivaren.client.PrimeIdleClient;
import dev.mivaren.client.RoadwardenRestClient;
import dev.mivaren.client.RocketCarryClient;
import dev.mivaren.client.RocketEffects;
import dev.mivaren.client.TitanCombatEffects;
import dev.mivaren.client.TitanImpactFeedback;
import dev.mivaren.commander.CommanderCommand;
import dev.mivaren.item.BerserkerArmorItem;
import dev.mivaren.item.HammerArmorItem;
import dev.mivaren.item.RocketArmorItem;
import dev.mivaren.mechanic.AuraCombat;
import dev.mivaren.mechanic.AuraProgress;
import dev.mivaren.mechanic.BerserkerCombat;
import dev.mivaren.mechanic.BrawlerCombat;
import dev.mivaren.mechanic.FlamethrowerCombat;
import dev.mivaren.mechanic.GravitonBalance;
import dev.mivaren.mechanic.GravitonSet;
import dev.mivaren.mechanic.GravityHoverManager;
import dev.mivaren.mechanic.GravityTargeting;
import dev.mivaren.mechanic.GravityWellManager;
import dev.mivaren.mechanic.HammerSummon;
import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.mechanic.LivingForgeSet;
import dev.mivaren.mechanic.ParallaxCombat;
import dev.mivaren.mechanic.ParallaxVisualState;
import dev.mivaren.mechanic.PrimeIdle;
import dev.mivaren.mechanic.RoadwardenCombat;
import dev.mivaren.mechanic.RoadwardenRest;
import dev.mivaren.mechanic.RocketCarry;
import dev.mivaren.mechanic.RocketCombat;
import dev.mivaren.mechanic.RocketControl;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.steamworks.FacelessBroadcasterSystem;
import dev.mivaren.steamworks.PressureSystem;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.combat.TaranCharge;
import dev.mexer.ivorytyrant.IvoryAbilities;
import dev.mexer.ivorytyrant.RoyalAbilities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ModNetwork {
    /**
     * Holds the last accepted gravity activation press sequence for each player UUID. Only
     * acceptPress reads and writes it, and the clearInputState overloads empty it. A missing entry
     * means no press has been accepted since the last clear, so the first comparison gets null as
     * the previous value.
     */
    private static final Map<UUID, Integer> LAST_PRESS_SEQUENCES = new HashMap<>();

    private ModNetwork() {
    }

    /**
     * Registers every payload under three registrar names. Each server-bound entry hands its
     * payload to a mechanic method, and each client-bound entry hands it to a client receiver.
     * Every call runs through context.enqueueWork as queued work, not directly inside the receive
     * callback.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Rocket control input and fire requests go to the server, and carry state and effects
        // come back to the client.
        event.registrar("aegis-rocket-polish-v4")
            .playToServer(
                    RocketControlPayload.TYPE,
                    RocketControlPayload.STREAM_CODEC,
                    (payload, context) -> context.enqueueWork(() -> {
                        // The player is read inside the queued work, and any sender that is not a
                        // ServerPlayer is ignored with no reply; the same check guards every
                        // server-bound handler below.
                        Player contextPlayer = context.player();
                        if (contextPlayer instanceof ServerPlayer p) {
                            RocketControl.input(p, payload);
                        }
                    })
            )
            .playToServer(
                    RocketFirePayload.TYPE,
                    RocketFirePayload.STREAM_CODEC,
                    (payload, context) -> context.enqueueWork(() -> {
                        Player contextPlayer = context.player();
                        if (contextPlayer instanceof ServerPlayer p) {
                            // Only the sequence number is passed on, and this handler does no
                            // duplicate filtering of its own, unlike the gravity press further
                            // down.
                            RocketCombat.fire(p, payload.sequence());
                        }
                    })
            )
            .playToClient(
                    RocketCarryPayload.TYPE,
                    RocketCarryPayload.STREAM_CODEC,
                    (payload, context) -> context.enqueueWork(() -> RocketCarryClient.accept(payload))
            )
            .playToClient(
                    RocketEffectPayload.TYPE,
                    RocketEffectPayload.STREAM_CODEC,
                    (payload, context) -> context.enqueueWork(() -> RocketEffects.accept(payload))
            );

        // Commander payloads send state and effects to the client and carry orders to the server.
        event.registrar("aegis-commander-v8")
                .playToClient(CommanderEffectPayload.TYPE, CommanderEffectPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> CommanderEffectsClient.accept(payload)))
                .playToServer(CommanderOrderPayload.TYPE, CommanderOrderPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer p) {
                                // The primary flag and the sequence are forwarded as given,
                                // without being read here.
                                CommanderCommand.order(p, payload.sequence(), payload.primary());
                            }
                        }))
        .playToClient(CommanderStatePayload.TYPE, CommanderStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> CommanderClient.accept(payload)));

        // Most abilities are registered under this name: for each set a server-bound input or
        // action payload, paired with client-bound state and effect payloads, followed by the
        // gravity, Juggernaut and Titan inputs.
        event.registrar("aegis-prime-idle-v3")
                .playToServer(PrimeIdleActivityPayload.TYPE, PrimeIdleActivityPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer p) {
                                PrimeIdle.activity(p, payload.busy());
                            }
                        }))
                .playToClient(PrimeIdlePayload.TYPE, PrimeIdlePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> PrimeIdleClient.accept(payload)))
                .playToServer(AuraAttackPayload.TYPE, AuraAttackPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer p) {
                                AuraCombat.attack(p, payload.sequence());
                            }
                        }))
                .playToClient(AuraCombatPayload.TYPE, AuraCombatPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> AuraCombatClient.accept(payload)))
                .playToClient(AuraEffectPayload.TYPE, AuraEffectPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // One aura effect payload drives two client receivers, visual effects
                            // first and then the contact sound, in the same queued task.
                            AuraAttackEffects.accept(payload);
                            AuraAbilitySounds.contact(payload);
                        }))
                .playToClient(AuraStatePayload.TYPE, AuraStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientAuraState.accept(payload)))
                .playToClient(TitanEffectPayload.TYPE, TitanEffectPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> TitanCombatEffects.accept(payload)))
                .playToClient(HammerFeedbackPayload.TYPE, HammerFeedbackPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> HammerImpactFeedback.accept(payload)))
                .playToClient(HammerSurfacePayload.TYPE, HammerSurfacePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> HammerGroundEffects.accept(payload)))
                .playToServer(HammerRidgePayload.TYPE, HammerRidgePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer p) {
                                // The ridge payload reuses HammerSummon.attack with an extra true
                                // argument, while the plain attack payload below calls the
                                // two-argument form, so both routes share one attack entry point.
                                HammerSummon.attack(p, payload.sequence(), true);
                            }
                        }))
                .playToServer(HammerAttackPayload.TYPE, HammerAttackPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer p) {
                                HammerSummon.attack(p, payload.sequence());
                            }
                        }))
                .playToClient(HammerStatePayload.TYPE, HammerStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> HammerClient.accept(payload)))
                .playToServer(FlamethrowerInputPayload.TYPE, FlamethrowerInputPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer p) {
                                // The held flag and the sequence travel together, so both changes
                                // of the held state arrive through this one payload type.
                                FlamethrowerCombat.input(p, payload.held(), payload.sequence());
                            }
                        }))
                .playToClient(FlamethrowerStatePayload.TYPE, FlamethrowerStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> FlamethrowerClient.accept(payload)))
                .playToClient(FlamethrowerJetPayload.TYPE, FlamethrowerJetPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> FlamethrowerClient.jet(payload)))
                .playToClient(BerserkerImpactPayload.TYPE, BerserkerImpactPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> BerserkerBladeEffects.impact(payload)))
                .playToServer(BerserkerActionPayload.TYPE, BerserkerActionPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer p) {
                                // heavy is passed as a flag beside the sequence, so both kinds of
                                // Berserker action share one payload type.
                                BerserkerCombat.action(p, payload.heavy(), payload.sequence());
                            }
                        }))
                .playToClient(BerserkerStatePayload.TYPE, BerserkerStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientBerserkerState.accept(payload)))
                .playToServer(BrawlerThrowPayload.TYPE, BrawlerThrowPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer player) {
                                BrawlerCombat.throwHeld(player, payload.sequence());
                            }
                        }))
                .playToClient(BrawlerStatePayload.TYPE, BrawlerStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientBrawlerState.accept(payload)))
                .playToClient(BrawlerDrinkEffectPayload.TYPE, BrawlerDrinkEffectPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> BrawlerDrinkColorEffect.accept(payload)))
                .playToServer(ParallaxStrikePayload.TYPE, ParallaxStrikePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer player) {
                                // The target is passed on as the raw entity id from the payload,
                                // alongside the sequence, and no lookup happens here.
                                ParallaxCombat.strike(player, payload.targetId(), payload.sequence());
                            }
                        }))
                .playToClient(ParallaxStatePayload.TYPE, ParallaxStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientParallaxState.accept(payload)))
                .playToClient(ParallaxImpulsePayload.TYPE, ParallaxImpulsePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ParallaxWorldFractureEffect.acceptImpulse(payload)))
                .playToClient(ParallaxStrikeEffectPayload.TYPE, ParallaxStrikeEffectPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ParallaxWorldFractureEffect.acceptStrike(payload)))
                .playToClient(ParallaxReflectionEffectPayload.TYPE, ParallaxReflectionEffectPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ParallaxWorldFractureEffect.acceptReflection(payload)))
                .playToServer(RoadwardenActivityPayload.TYPE, RoadwardenActivityPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer p) {
                                // busy is relayed as reported, in the same way PrimeIdle.activity
                                // receives it above.
                                RoadwardenRest.activity(p, payload.busy());
                            }
                        }))
                .playToClient(RoadwardenRestPayload.TYPE, RoadwardenRestPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> RoadwardenRestClient.accept(payload)))
                .playToServer(RoadwardenActionPayload.TYPE, RoadwardenActionPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            if (contextPlayer instanceof ServerPlayer player) {
                                // counter is forwarded as a flag with the sequence, so both
                                // Roadwarden actions share one payload type.
                                RoadwardenCombat.action(player, payload.counter(), payload.sequence());
                            }
                        }))
                .playToClient(RoadwardenStatePayload.TYPE, RoadwardenStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientRoadwardenState.accept(payload)))
                .playToServer(ActivateGravityPayload.TYPE, ActivateGravityPayload.STREAM_CODEC, (payload, context) -> {
                    // From here on the player is read and checked in the handler itself before
                    // work is queued, and the lambda captures that ServerPlayer, whereas the
                    // handlers above read the player inside the queued work.
                    Player contextPlayer = context.player();
                    if (contextPlayer instanceof ServerPlayer player) {
                        context.enqueueWork(() -> {
                            // A press reaches activate only if GravitonBalance counts its sequence
                            // as new; otherwise it is dropped, and the stored sequence stays as it
                            // was.
                            if (acceptPress(player, payload.pressSequence())) activate(player);
                        });
                    }
                })
                .playToServer(GravityHoverInputPayload.TYPE, GravityHoverInputPayload.STREAM_CODEC, (payload, context) -> {
                    Player contextPlayer = context.player();
                    if (contextPlayer instanceof ServerPlayer player) {
                        // Hover input is a plain held flag with no sequence, so it does not pass
                        // through acceptPress.
                        context.enqueueWork(() -> GravityHoverManager.setInput(player, payload.held()));
                    }
                })
                .playToServer(JuggernautFireInputPayload.TYPE, JuggernautFireInputPayload.STREAM_CODEC, (payload, context) -> {
                    Player contextPlayer = context.player();
                    if (contextPlayer instanceof ServerPlayer player) {
                        // All three Juggernaut input flags are sent together each time, so
                        // setInput receives the whole input state at once.
                        context.enqueueWork(() -> JuggernautCombat.setInput(player, payload.firing(), payload.spooling(), payload.shoulderAim()));
                    }
                })
                .playToServer(TitanActionPayload.TYPE, TitanActionPayload.STREAM_CODEC, (payload, context) -> {
                    Player contextPlayer = context.player();
                    if (contextPlayer instanceof ServerPlayer player) {
                        // The Titan action's pressSequence goes to TitanCombat instead of
                        // acceptPress, so it is never recorded in LAST_PRESS_SEQUENCES.
                        context.enqueueWork(() -> TitanCombat.handleAction(player, payload.primary(), payload.pressSequence()));
                    }
                })
                .playToServer(TitanJumpPayload.TYPE, TitanJumpPayload.STREAM_CODEC, (payload, context) -> {
                    Player contextPlayer = context.player();
                    if (contextPlayer instanceof ServerPlayer player) {
                        // No payload field is passed on; the arrival of the packet alone triggers
                        // tryPoweredJump.
                        context.enqueueWork(() -> TitanCombat.tryPoweredJump(player));
                    }
                })
                .playToClient(JuggernautStatePayload.TYPE, JuggernautStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientJuggernautState.accept(payload)))
                .playToClient(TitanStatePayload.TYPE, TitanStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientTitanState.accept(payload)))
                .playToClient(TitanImpactPayload.TYPE, TitanImpactPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> TitanImpactFeedback.accept(payload)))
                .playToClient(ParallaxFracturePayload.TYPE, ParallaxFracturePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ParallaxWorldFractureEffect.accept(payload)))
                .playToClient(JuggernautHitConfirmPayload.TYPE, JuggernautHitConfirmPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> JuggernautHitMarker.accept(payload.killed())))
                .playToClient(GravityWellVisualPayload.TYPE, GravityWellVisualPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() ->
                        BlackHoleClientEffect.spawn(payload.position(), payload.duration(), payload.ownerId())))
                .playToClient(GravityWellStatePayload.TYPE, GravityWellStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> BlackHoleClientEffect.accept(payload)));
    }

    /**
     * Returns whether sequence counts as a new press next to this player's previous accepted one,
     * as judged by GravitonBalance.isNewPressSequence, which receives null when no press is
     * stored. Only an accepted sequence is stored, so a rejected one never replaces the last
     * accepted value.
     */
    private static boolean acceptPress(ServerPlayer player, int sequence) {
        Integer previous = LAST_PRESS_SEQUENCES.get(player.m_20148_());
        if (!GravitonBalance.isNewPressSequence(sequence, previous)) return false;
        LAST_PRESS_SEQUENCES.put(player.m_20148_(), sequence);
        return true;
    }

    /**
     * Forgets one player's last press, so their next sequence is compared against null again.
     */
    public static void clearInputState(ServerPlayer player) {
        LAST_PRESS_SEQUENCES.remove(player.m_20148_());
    }

    /**
     * Empties the whole table, giving every player the same fresh start as the single-player
     * overload.
     */
    public static void clearInputState() {
        LAST_PRESS_SEQUENCES.clear();
    }

    /**
     * Handles the shared activation press by checking sets in a fixed order; each matching branch
     * acts and returns, so only one ability responds per press. The order settles conflicts: a
     * player wearing a rocket piece and a full Graviton set gets the rocket toggle. Taran is
     * checked twice, as a full set before Graviton and as any piece after the other full sets.
     */
    public static void activate(ServerPlayer player) {
        // Rocket and Commander come first and match on any piece or on an owned or active state,
        // and they return before the cancels below run.
        if (RocketCarry.ownsHands(player)
                || RocketArmorItem.hasAnyPiece(player)) {
            RocketCarry.toggle(player);
            return;
        }
        if (CommanderCommand.active(player) || CommanderCommand.hasAnyPiece(player)) {
            CommanderCommand.toggle(player);
            return;
        }
        // Every press that gets past Rocket and Commander cancels PrimeIdle, even when a later
        // branch is the one that handles it.
        PrimeIdle.cancel(player);
        // Aura needs the full set and toggles its combat.
        if (AuraProgress.hasFullSet(player)) {
            AuraCombat.toggle(player);
            return;
        }
        // Every press that gets past the Aura check likewise cancels RoadwardenRest before the
        // remaining sets are tried.
        RoadwardenRest.cancel(player);
        if (HammerSummon.ownsHands(player)
                || HammerArmorItem.hasFullSet(player)) {
            HammerSummon.toggle(player);
            return;
        }
        if (FlamethrowerCombat.ownsHands(player)
                || FlamethrowerCombat.hasAnyPiece(player)) {
            FlamethrowerCombat.toggle(player);
            return;
        }
        // Faceless Broadcaster matches on any single piece and calls tryActivate rather than a
        // toggle.
        if (FacelessBroadcasterSystem.hasAnyPiece(player)) {
            FacelessBroadcasterSystem.tryActivate(player);
            return;
        }
        // Berserker, Brawler and Parallax need the full set, while Flamethrower, Roadwarden and
        // Titan react to any piece.
        if (BerserkerArmorItem.hasFullSet(player)) {
            BerserkerCombat.toggle(player);
            return;
        }
        if (BrawlerCombat.hasFullSet(player)) {
            BrawlerCombat.activate(player);
            return;
        }
        if (ParallaxVisualState.hasFullSet(player)) {
            ParallaxCombat.toggle(player);
            return;
        }
        if (RoadwardenCombat.hasAnyPiece(player)) {
            RoadwardenCombat.toggle(player);
            return;
        }
        if (TitanCombat.hasAnyPiece(player)) {
            TitanCombat.toggle(player);
            return;
        }
        if (TaranItems.fullSet(player)) {
            TaranCharge.activate(player);
            return;
        }
        // With a full Graviton set and a field already open, the press moves that field instead of
        // creating a new one. This check sits before Juggernaut and the sets after it, so those
        // sets never see such a press.
        if (GravitonSet.hasFullSet(player) && GravityWellManager.hasActiveField(player)) {
            GravityWellManager.RelocateResult result = GravityWellManager.tryRelocate(player);
            // Only TOO_EARLY, CLOSED and INVALID produce a message; any other result returns
            // silently.
            if (result == GravityWellManager.RelocateResult.TOO_EARLY) {
                player.m_5661_(Component.m_237115_("message.mivaren.relocate_too_early"), true);
            } else if (result == GravityWellManager.RelocateResult.CLOSED) {
                player.m_5661_(Component.m_237115_("message.mivaren.relocate_closed"), true);
            } else if (result == GravityWellManager.RelocateResult.INVALID) {
                player.m_5661_(Component.m_237115_("message.mivaren.relocate_invalid"), true);
            }
            return;
        }
        if (JuggernautCombat.hasFullSet(player) || JuggernautCombat.hasAnyPiece(player)) {
            JuggernautCombat.toggle(player);
            return;
        }
        // Royal, Symbiote and Pressure each call their own tryActivate, and they are checked after
        // Juggernaut, so a player who also wears a Juggernaut piece gets the Juggernaut toggle.
        if (RoyalAbilities.hasFullSet(player)) {
            RoyalAbilities.tryActivate(player);
            return;
        }
        if (IvoryAbilities.hasFullSet(player)) {
            return;
        }
        if (SymbioteSet.hasFullSet(player)) {
            SymbioteSet.tryActivate(player);
            return;
        }
        if (PressureSystem.hasFullSet(player)) {
            PressureSystem.tryActivate(player);
            return;
        }
        if (LivingForgeSet.hasFullSet(player)) {
            activateLivingForge(player);
            return;
        }
        // Reached only when no full set above has matched, so a lone Taran piece still triggers
        // the charge.
        if (TaranItems.hasAnyPiece(player)) {
            TaranCharge.activate(player);
            return;
        }
        // Anyone still left without a full Graviton set gets the full-set-required message.
        if (!GravitonSet.hasFullSet(player)) {
            player.m_5661_(Component.m_237115_("message.mivaren.full_set_required"), true);
            return;
        }
        int cooldown = GravitonSet.cooldown(player);
        if (cooldown > 0) {
            // (cooldown + 19) / 20 rounds up to a whole count of 20s: a cooldown of 21 shows 2, 20
            // shows 1, and 1 shows 1.
            player.m_5661_(Component.m_237110_(
                    "message.mivaren.cooldown", (cooldown + 19) / 20), true);
            return;
        }
        // Charge must reach 100 before a well can open, and below that the current charge is put
        // into the message.
        if (GravitonSet.charge(player) < 100) {
            player.m_5661_(Component.m_237110_(
                    "message.mivaren.not_charged", GravitonSet.charge(player)), true);
            return;
        }
        GravityTargeting.Target target = GravityTargeting.find(player);
        // If the level check on the target's block position fails, the press ends silently, with
        // no message and no core consumed.
        if (!player.m_284548_().m_46805_(BlockPos.m_274446_(target.position()))) return;
        // The core is consumed only when create reports success, so a failed creation costs
        // nothing here.
        if (GravityWellManager.create(player, target.position())) {
            GravitonSet.consumeCore(player);
        }
    }

    /**
     * Applies its gates in a fixed order: remaining empowered hits first, then cooldown, then a
     * charge of at least 100, and only after all three does it activate.
     */
    private static void activateLivingForge(ServerPlayer player) {
        // While hits remain, a press only reports the count and cannot start a second activation
        // on top.
        if (LivingForgeSet.empoweredHits(player) > 0) {
            player.m_5661_(Component.m_237110_(
                    "message.mivaren.forge_hits_remaining",
                    LivingForgeSet.empoweredHits(player)), true);
            return;
        }
        if (LivingForgeSet.isCooling(player)) {
            // The remaining cooldown is rounded up the same way as the Graviton cooldown, so 39
            // shows as 2.
            player.m_5661_(Component.m_237110_(
                    "message.mivaren.forge_cooling",
                    (LivingForgeSet.cooldown(player) + 19) / 20), true);
            return;
        }
        if (LivingForgeSet.charge(player) < 100) {
            player.m_5661_(Component.m_237110_(
                    "message.mivaren.forge_not_charged",
                    LivingForgeSet.charge(player)), true);
            return;
        }
        LivingForgeSet.activateEmpoweredHits(player);
    }
}
