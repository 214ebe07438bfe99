/*
 * Game tests for the Titan melee combat, checking damage, impulse, slowness and grab results
 * against walls, aim, movement and knockback settings. Each test calls player() to clear a
 * stone-floored room and place a mock-connected pilot in full Titan armour, spawns piglin brutes
 * at template-relative spots, then starts a move with TitanCombat.handleAction (true for strikes,
 * false for grabs, plus a combo index). It advances combat by calling TitanCombat.tick a fixed
 * number of times and checks health lost, delta movement and effects. finish() calls
 * TitanCombat.onLogout before succeed so per-player combat state does not carry into later tests;
 * the last test instead lets the world tick.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Passing false keeps the template lookup as the plain "taranarmor:test_room" named on each test
 * instead of prefixing it with the class name.
 */
@PrefixGameTestTemplate(false)
public final class TitanMeleeGameTests {
    private TitanMeleeGameTests() {}

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void aimedMobGetsPrimaryInsteadOfCloserNeighbour(GameTestHelper h) {
        ServerPlayer p = player(h);
        PiglinBrute aimed = brute(h, 4.5f, 5.3f);
        PiglinBrute closer = brute(h, 5.5f, 3.9f);
        aim(p, aimed);
        TitanCombat.handleAction(p, true, 1);
        ticks(p, 16);
        // The pilot stands at z 2.5, so the aimed brute is 2.8 ahead and the closer one only 1.4
        // ahead but 1.0 to the side; the bounds accept the full 24 primary damage on the aimed
        // brute and at most the 8 secondary seen elsewhere on the closer one.
        h.assertTrue(lost(aimed) > 23.9f && lost(closer) < 8.1f,
                "Aimed target gets primary damage; closer off-axis neighbour never steals it");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void movingTargetEntersContactWindowAndIsDamagedOnlyOnce(GameTestHelper h) {
        ServerPlayer p = player(h);
        PiglinBrute moving = brute(h, 4.5f, 8.34f);
        TitanCombat.handleAction(p, true, 1);
        for (int tick = 0; tick < 16; tick++) {
            // Moves 0.18 towards the pilot per tick: from z 8.34 to 6.72 after nine moves (tick
            // index 8), and to 5.46 after all sixteen.
            moving.move(MoverType.SELF, new Vec3(0, 0, -0.18));
            // Clearing hurt immunity each tick means only the combat code's own hit record can
            // stop a second hit.
            moving.invulnerableTime = 0;
            TitanCombat.tick(p);
            if (tick == 8) h.assertTrue(lost(moving) == 0f, "not yet reachable on first sample");
        }
        h.assertTrue(Math.abs(lost(moving) - 24f) < .01f,
                "Moving target caught during contact window exactly once, even without hurt immunity");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void expiredWindowAndCameraTurnCannotCreateExtraHits(GameTestHelper h) {
        ServerPlayer p = player(h);
        TitanCombat.handleAction(p, true, 1);
        // The target is spawned behind the pilot and the pilot turns to face it only after these
        // ticks, so any damage would come from a sweep that follows the camera.
        ticks(p, 9); // After all opener center samples.
        PiglinBrute behind = brute(h, 4.5f, 1.4f);
        p.setYRot(180f);
        ticks(p, 2); // Entire primary contact window.
        h.assertTrue(lost(behind) == 0f,
                "turning after contact starts cannot sweep behind the chassis");

        // Ticks 11 to 16 of the strike; a brute appearing straight ahead here must still take
        // nothing.
        PiglinBrute late = brute(h, 4.5f, 4.2f);
        p.setYRot(0f);
        ticks(p, 5);
        h.assertTrue(lost(late) == 0f, "recovery is not an active damage window");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void wallBlocksPrimaryAndGrab(GameTestHelper h) {
        ServerPlayer p = player(h);
        PiglinBrute target = brute(h, 4.5f, 5.4f);
        // Stone at z 4 sits between the pilot at 2.5 and the target at 5.4.
        wall(h, 4);
        aim(p, target);
        TitanCombat.handleAction(p, true, 1);
        ticks(p, 16);
        h.assertTrue(lost(target) == 0f, "primary damage cannot cross a solid wall");
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 12);
        h.assertFalse(TitanCombat.holding(p), "grab selection cannot cross a solid wall");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void wallBlocksSecondaryDamageForAllThreeStrikes(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Ticks each strike needs to finish: 16 for the opener, 19 for the second, 23 for the
        // finisher; the same values recur in the other tests.
        int[] timings = {16, 19, 23};
        // The wall at z 5 lies beyond the primary at 4.1 but in front of the sheltered brute at
        // 5.6.
        wall(h, 5);
        for (int attack = 0; attack < 3; attack++) {
            PiglinBrute primary = brute(h, 4.5f, 4.1f);
            PiglinBrute sheltered = brute(h, 4.5f, 5.6f);
            aim(p, primary);
            // Combo index attack + 1 walks strikes 1, 2 and 3 in order because each previous
            // strike has just been ticked to its end.
            TitanCombat.handleAction(p, true, attack + 1);
            ticks(p, timings[attack]);
            h.assertTrue(lost(primary) > 0f && lost(sheltered) == 0f,
                    "Wall blocks secondary damage for combo strike " + attack);
            primary.discard();
            sheltered.discard();
        }
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void visibleSecondaryStillTakesReducedDamageNearWall(GameTestHelper h) {
        ServerPlayer p = player(h);
        int[] timings = {16, 19, 23};
        // Here both brutes stand at z 3.6, on the pilot's side of the wall at z 4, so nothing
        // blocks the secondary.
        wall(h, 4);
        for (int attack = 0; attack < 3; attack++) {
            PiglinBrute primary = brute(h, 4.5f, 3.6f);
            PiglinBrute secondary = brute(h, 5.4f, 3.6f);
            aim(p, primary);
            TitanCombat.handleAction(p, true, attack + 1);
            ticks(p, timings[attack]);
            // Secondary damage is 8 for the first two strikes and 9.44 for the finisher.
            float expected = attack == 2 ? 9.44f : 8f;
            h.assertTrue(Math.abs(lost(secondary) - expected) < .01f,
                    "Visible neighbour takes exactly its reduced damage near a wall, strike " + attack);
            primary.discard();
            secondary.discard();
        }
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void smallAndLargeHitboxesAndRearTargets(GameTestHelper h) {
        ServerPlayer p = player(h);
        // A chicken is a short target at 1.7 blocks ahead; the brute at z 1.4 is behind the pilot
        // at 2.5.
        Chicken small = (Chicken) h.spawn(EntityType.CHICKEN, 4.5f, 1f, 4.2f);
        small.setNoAi(true);
        PiglinBrute behind = brute(h, 4.5f, 1.4f);
        float health = small.getHealth();
        TitanCombat.handleAction(p, true, 1);
        ticks(p, 16);
        h.assertTrue(small.getHealth() < health && lost(behind) == 0f,
                "Low target is hit while rear target is excluded");
        small.discard();
        behind.discard();

        Ravager large = (Ravager) h.spawn(EntityType.RAVAGER, 4.5f, 1f, 7.0f);
        large.setNoAi(true);
        float largeHealth = large.getHealth();
        // Index 2 follows the opener just ticked to its end; the ravager is centred at z 7, so
        // only the near edge of its wide box is in reach.
        TitanCombat.handleAction(p, true, 2);
        ticks(p, 19);
        h.assertTrue(large.getHealth() < largeHealth, "reachable edge of large target can be hit");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void slamControlCannotPassThroughWall(GameTestHelper h) {
        ServerPlayer p = player(h);
        PiglinBrute held = brute(h, 4.5f, 4.2f);
        // A false action is a grab; holding(p) reports it took hold after 11 ticks.
        TitanCombat.handleAction(p, false, 1);
        ticks(p, 11);
        h.assertTrue(TitanCombat.holding(p), "target held before slam");

        PiglinBrute sheltered = brute(h, 4.5f, 5.6f);
        // Wall and sheltered brute are added only after the hold, so the slam's area control is
        // what has to respect the wall.
        wall(h, 5);
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 16);
        h.assertTrue(lost(held) > 0f && !sheltered.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "direct slam still works but its secondary control cannot cross a wall");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void blockedDamageIsNotRetriedAndRetractCancelsWindow(GameTestHelper h) {
        ServerPlayer p = player(h);
        PiglinBrute target = brute(h, 4.5f, 4.2f);
        target.setInvulnerable(true);
        // A creative player's damage source ignores the invulnerable flag, so the pilot is
        // switched to survival for the flag to reject the hits.
        p.setGameMode(GameType.SURVIVAL);
        TitanCombat.handleAction(p, true, 1);
        ticks(p, 9); // See all three rejected samples.
        // Invulnerability is lifted while the strike still has seven ticks left; damage then would
        // mean a rejected contact was tried again.
        target.setInvulnerable(false);
        ticks(p, 7);
        h.assertTrue(lost(target) == 0f,
                "rejected contact is consumed, never retried on later samples");
        target.discard();

        TitanCombat.handleAction(p, true, 2);
        ticks(p, 12); // Pause after the rejected Slash bridge and before Finisher.
        // Toggling mid-combo retracts the armour; the brute spawned afterwards sits where the
        // finisher would land.
        TitanCombat.toggle(p);
        PiglinBrute late = brute(h, 4.5f, 4.2f);
        ticks(p, 4);
        h.assertTrue(lost(late) == 0f, "retract clears a pending contact window");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void grabPrefersAimAndRechecksWallBeforeContact(GameTestHelper h) {
        ServerPlayer p = player(h);
        PiglinBrute target = brute(h, 4.5f, 5.2f);
        PiglinBrute closer = brute(h, 5.8f, 3.9f);
        aim(p, target);
        TitanCombat.handleAction(p, false, 1);
        ticks(p, 7);
        // A held target has gravity turned off, which is used here as the sign of which brute the
        // grab took.
        h.assertTrue(target.isNoGravity() && !closer.isNoGravity(), "grab follows aim priority");
        TitanCombat.toggle(p);
        h.assertFalse(target.isNoGravity(), "retract safely restores target gravity");

        // Logging out and building a fresh pilot starts the second half with no combat state left
        // over from the first.
        TitanCombat.onLogout(p);
        p = player(h);
        target.discard();
        closer.discard();
        PiglinBrute blocked = brute(h, 4.5f, 5.2f);
        aim(p, blocked);
        TitanCombat.handleAction(p, false, 1);
        // The wall is placed after the grab starts, so selection saw a clear path and only the
        // check at contact time can stop the hold.
        wall(h, 4);
        ticks(p, 11);
        h.assertFalse(TitanCombat.holding(p), "new obstruction is rechecked at actual grab contact");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void comboUsesOneImpulseAndOnlySecondPrimaryAppliesPressure(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Ticks from the action to just after each impact; adding the 7, 7 and 8 ticks of the
        // later loop gives 16, 19 and 23, the full strike lengths.
        int[] delays = {9, 12, 15};
        double[] primaryImpulse = {.18, .12, 1.42};
        double[] secondaryImpulse = {.12, .08, 1.12};
        for (int strike = 0; strike < 3; strike++) {
            PiglinBrute target = brute(h, 4.5f, 4.2f);
            PiglinBrute secondary = brute(h, 5.4f, 4.2f);
            // Both brutes are marked on ground before the hit; the vertical check below relies on
            // this ground state.
            target.setOnGround(true);
            secondary.setOnGround(true);
            aim(p, target);
            TitanCombat.handleAction(p, true, strike + 1);
            ticks(p, delays[strike]);
            double force = primaryImpulse[strike];
            double secondaryForce = secondaryImpulse[strike];
            h.assertTrue(Math.abs(target.getDeltaMovement().horizontalDistance() - force) < .0001,
                    "Exactly one primary impulse for strike " + strike + ": " + target.getDeltaMovement());
            h.assertTrue(Math.abs(secondary.getDeltaMovement().horizontalDistance() - secondaryForce) < .0001,
                    "Exactly one reduced secondary impulse for strike " + strike);
            // Vertical speed must equal the horizontal impulse capped at 0.4: 0.18 and 0.12 for
            // the first two strikes, and 0.4 for the finisher's 1.42.
            h.assertTrue(Math.abs(target.getDeltaMovement().y - Math.min(.4, force)) < .0001,
                    "Opener and pressure hit do not inherit vanilla's extra vertical hop");
            MobEffectInstance pressure = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            // Only strike index 1 must leave slowness, for 18 ticks at amplifier 1; the other
            // strikes must leave none.
            h.assertTrue(strike == 1 ? pressure != null && pressure.getDuration() == 18
                    && pressure.getAmplifier() == 1 : pressure == null,
                    "Only the second primary applies brief slowness");
            h.assertFalse(secondary.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "No area-wide slow on the preparatory punches");
            ticks(p, new int[]{7, 7, 8}[strike]);
            target.discard();
            secondary.discard();
        }
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void comboRespectsKnockbackResistanceAndDoesNotLeakIntoOtherHits(GameTestHelper h) {
        ServerPlayer p = player(h);
        PiglinBrute target = brute(h, 4.5f, 4.2f);
        target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(.75);
        target.setOnGround(true);
        TitanCombat.handleAction(p, true, 1);
        ticks(p, 16);
        // With 0.75 resistance the opener's 0.18 impulse drops to 0.18 × (1 − 0.75) = 0.045.
        h.assertTrue(Math.abs(target.getDeltaMovement().horizontalDistance() - .045) < .0001,
                "Target resistance scales the single planned impulse");
        h.assertFalse(TitanCombat.shouldCancelVanillaPunchKnockback(target),
                "punch suppression ends with damage call");
        target.discard();

        PiglinBrute ordinary = brute(h, 4.5f, 4.2f);
        ordinary.setOnGround(true);
        // A plain player attack outside the combo must still give the vanilla 0.4 horizontal push.
        ordinary.hurt(p.damageSources().playerAttack(p), 1f);
        h.assertTrue(Math.abs(ordinary.getDeltaMovement().horizontalDistance() - .4) < .0001,
                "Unrelated attacks still use vanilla knockback");
        ordinary.discard();

        PiglinBrute immune = brute(h, 4.5f, 4.2f);
        immune.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        // Index 2 continues the combo after the opener ticked above; its primary damage is 27.6,
        // hence the check above 27.
        TitanCombat.handleAction(p, true, 2);
        ticks(p, 19);
        h.assertTrue(lost(immune) > 27f && immune.getDeltaMovement().horizontalDistanceSqr() < 1.0e-6,
                "Heavy immune target takes damage without being forcibly moved");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void knockbackCancellationAndBlockedPressureRemainRespected(GameTestHelper h) {
        ServerPlayer p = player(h);
        PiglinBrute target = brute(h, 4.5f, 4.2f);
        Consumer<LivingKnockBackEvent> cancel =
                e -> { if (e.getEntity() == target) e.setCanceled(true); };
        // Registering at LOWEST priority runs the cancel after other listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, cancel);
        try {
            TitanCombat.handleAction(p, true, 1);
            ticks(p, 16);
            h.assertTrue(lost(target) == 24f && target.getDeltaMovement().lengthSqr() < 1.0e-6,
                    "Other mods can cancel the deliberate impulse without cancelling damage");
        } finally {
            // The event bus is shared across the server, so the listener is removed even if the
            // assertion throws.
            NeoForge.EVENT_BUS.unregister(cancel);
        }

        // From here health must stay at the 24 lost to the opener, since the second strike is
        // rejected by the invulnerable flag in survival mode.
        target.setInvulnerable(true);
        p.setGameMode(GameType.SURVIVAL);
        TitanCombat.handleAction(p, true, 2);
        ticks(p, 19);
        h.assertTrue(lost(target) == 24f && target.getDeltaMovement().lengthSqr() < 1.0e-6
                && !target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "Rejected pressure hit applies neither movement nor slowness");
        h.assertFalse(TitanCombat.shouldCancelVanillaPunchKnockback(target),
                "blocked hit also restores suppression scope");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void finisherClearsForwardNeighboursWithoutPullingOrSideExplosion(GameTestHelper h) {
        ServerPlayer p = player(h);
        // Two strikes with no targets in range just move the combo on to the finisher.
        TitanCombat.handleAction(p, true, 1);
        ticks(p, 16);
        TitanCombat.handleAction(p, true, 2);
        ticks(p, 19);
        PiglinBrute primary = brute(h, 4.5f, 4.8f);
        PiglinBrute nearerNeighbour = brute(h, 5.3f, 3.9f);
        // The side brute stands 2.2 to the right and at roughly the pilot's depth, outside a
        // forward fan.
        PiglinBrute side = brute(h, 6.7f, 2.9f);
        aim(p, primary);
        TitanCombat.handleAction(p, true, 3);
        ticks(p, 23);
        // The finisher's primary damage is 34.08 and its secondary 9.44, against 24 and 8 for the
        // opener.
        h.assertTrue(Math.abs(lost(primary) - 34.08f) < .01f
                && Math.abs(lost(nearerNeighbour) - 9.44f) < .01f,
                "Finisher retains primary and reduced secondary damage");
        // The neighbour is between pilot and impact and to the right, so both positive components
        // show it pushed forward and outward.
        h.assertTrue(nearerNeighbour.getDeltaMovement().z > 0 && nearerNeighbour.getDeltaMovement().x > 0,
                "Neighbour between pilot and impact centre is pushed away, never towards the pilot");
        h.assertTrue(lost(side) == 0f, "Secondary finisher is a frontal fan, not a side explosion");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 100)
    public static void completeComboKeepsContactWithRealEntityPhysics(GameTestHelper h) {
        ServerPlayer p = player(h);
        // The brute is left to world ticking here, so gravity and friction act on it between hits.
        PiglinBrute target = h.spawnWithNoFreeWill(EntityType.PIGLIN_BRUTE, 4.5f, 1f, 4.9f);
        // Raising health to 200 keeps the brute alive through the whole combo, 24 + 27.6 + 34.08 =
        // 85.68 damage.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
        target.setHealth(200f);
        target.setOnGround(true);
        Vec3 start = target.position();
        float[] health = {200f};
        int[] contacts = {0};
        double[] travel = new double[3];
        // Runs every game tick: re-aims at the moving brute and ticks the player, so combat
        // advances through the player's own tick instead of the ticks helper.
        h.onEachTick(() -> {
            aim(p, target);
            p.doTick();
            // A health drop of more than 0.01 counts as one contact; travel stores the brute's
            // horizontal distance from its start when that drop is seen.
            if (target.getHealth() < health[0] - .01f) {
                int index = contacts[0]++;
                h.assertTrue(index < 3, "No duplicate damage during the live combo");
                travel[index] = target.position().subtract(start).horizontalDistance();
                health[0] = target.getHealth();
            }
        });
        // Strikes start at ticks 1, 12 and 32, and results are checked at tick 62.
        h.runAfterDelay(1L, () -> TitanCombat.handleAction(p, true, 1));
        h.runAfterDelay(12L, () -> TitanCombat.handleAction(p, true, 2));
        h.runAfterDelay(32L, () -> TitanCombat.handleAction(p, true, 3));
        h.runAfterDelay(62L, () -> {
            h.assertTrue(contacts[0] == 3
                    && Math.abs(200f - target.getHealth() - 85.68f) < .02f,
                    "All three contacts land with real gravity/friction: "
                            + contacts[0] + ", health " + target.getHealth());
            // A second contact after more than 0.1 of travel shows the brute moved between hits;
            // the upper bound of 1.65 limits the total displacement.
            h.assertTrue(travel[1] > .1 && travel[2] > travel[1] && travel[2] < 1.65,
                    "Target is gently displaced, never rooted or reset: " + Arrays.toString(travel));
            // The 18-tick slowness from the second strike must have run out well before tick 62.
            h.assertFalse(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "Pressure expires on its own instead of holding the target indefinitely");
            System.out.println("TITAN_COMBO_LIVE_PASS: three contacts, 85.68 damage, pre-hit travel="
                    + Arrays.toString(travel));
            finish(h, p);
        });
    }

    private static void aim(ServerPlayer player, LivingEntity target) {
        // Points the pilot's eyes at the target's box centre; yaw uses atan2(-dx, dz) because yaw
        // 0 faces +z, so a target straight ahead gives dx 0 and yaw 0.
        Vec3 toward = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-toward.x, toward.z)));
        // Minecraft pitch is negative when looking up, hence the sign flip on the elevation angle.
        player.setXRot((float) -Math.toDegrees(
                Math.atan2(toward.y, toward.horizontalDistance())));
    }

    private static PiglinBrute brute(GameTestHelper h, float x, float z) {
        // Spawned on the stone floor at y 1 with AI off so the brute stays where it was placed.
        PiglinBrute target = (PiglinBrute) h.spawn(EntityType.PIGLIN_BRUTE, x, 1f, z);
        target.setNoAi(true);
        return target;
    }

    private static float lost(PiglinBrute target) {
        // Health lost relies on the brute starting at full health.
        return target.getMaxHealth() - target.getHealth();
    }

    private static void wall(GameTestHelper h, int z) {
        // Fills the room's full width (x 2 to 6) and height (y 1 to 5) at one z, so no path goes
        // around the wall.
        for (int x = 2; x <= 6; x++)
            for (int y = 1; y <= 5; y++) h.setBlock(x, y, z, Blocks.STONE);
    }

    private static void ticks(ServerPlayer player, int count) {
        // Advances only the combat state; these calls run inside the test method, so the
        // assertions read the raw delta movement set by the hits.
        for (int i = 0; i < count; i++) TitanCombat.tick(player);
    }

    private static void finish(GameTestHelper h, ServerPlayer p) {
        // Clears the pilot's combat state before the test is marked passed.
        TitanCombat.onLogout(p);
        h.succeed();
    }

    private static ServerPlayer player(GameTestHelper h) {
        // Resets a 5 by 8 area to a stone floor with air above, undoing walls from earlier tests.
        for (int x = 2; x <= 6; x++)
            for (int z = 1; z <= 8; z++) {
                h.setBlock(x, 0, z, Blocks.STONE);
                for (int y = 1; y <= 5; y++) h.setBlock(x, y, z, Blocks.AIR);
            }
        // A random UUID gives each call a distinct profile, so a second pilot in one test does not
        // share the first's identity.
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "titan-hit-test"), false);
        ServerPlayer p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        var connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel gives the connection a live pipeline, so packets sent to this
        // player go somewhere without a real client.
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
        // Creative mode is the default; tests that need the invulnerable flag to reject damage
        // switch to survival.
        p.setGameMode(GameType.CREATIVE);
        // The pilot stands at template (4.5, 1, 2.5) facing +z, the direction of every spawned
        // target's z offset.
        p.setPos(h.absoluteVec(new Vec3(4.5, 1, 2.5)));
        p.setYRot(0f); p.setXRot(0f); p.yBodyRot = 0f; p.yBodyRotO = 0f;
        p.setOnGround(true);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
        // Equips the full Titan set, then toggles and runs 38 ticks before the pilot is returned;
        // the tests' later toggle calls retract.
        TitanCombat.toggle(p);
        ticks(p, 38);
        return p;
    }
}
