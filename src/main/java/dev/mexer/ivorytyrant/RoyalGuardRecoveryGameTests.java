/*
 * Game tests for the royal guards' attack orders, recall and return recovery. The first test
 * drives the RoyalGuardReturnProgress watchdog directly with made-up positions. Each other test
 * builds a Fixture: a cleared room, a survival player in all four royal armour pieces, a still
 * husk target and the owner's escort guards. It then uses at to schedule checks at fixed ticks and
 * closes the fixture when it finishes or fails. The escort and attack state is looked up by the
 * owner's UUID, so close must end that session as well as discard the entities.
 */
package dev.mexer.ivorytyrant;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

@PrefixGameTestTemplate(false)
public final class RoyalGuardRecoveryGameTests {
    /**
     * Holds only static test methods and is never instantiated.
     */
    private RoyalGuardRecoveryGameTests() {
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void watchdogDistinguishesLagFromDeadlock(GameTestHelper h) {
        // stuck takes the current tick, position and goal, is fed rising ticks from zero, and
        // keeps history between calls; reset clears that history between scenarios.
        RoyalGuardReturnProgress progress = new RoyalGuardReturnProgress();
        Vec3 goal = new Vec3(2, 0, 0);

        // Standing still two blocks from the goal is tolerated for ticks 0 to 79 and flagged at
        // tick 80, which is four seconds at 20 ticks per second.
        for (int t = 0; t < 80; t++)
            h.assertFalse(progress.stuck(t, Vec3.ZERO, goal), "No early relocation at two-block lag");
        h.assertTrue(progress.stuck(80, Vec3.ZERO, goal), "Four seconds genuinely motionless is a deadlock");

        progress.reset();
        // Position and goal both advance 0.08 blocks per tick, so the gap stays at two blocks; the
        // watchdog must not flag this, so movement counts here and not only the shrinking gap.
        for (int t = 0; t < 400; t++)
            h.assertFalse(progress.stuck(t, new Vec3(t * 0.08, 0, 0), new Vec3(t * 0.08 + 2, 0, 0)),
                    "A normally moving two-block lag never relocates");

        // Bounded detours may circle while the route re-plans; persistent circular motion is still bounded.
        progress.reset();
        for (int t = 0; t < 160; t++) {
            // Circles the goal at the origin with radius 2 and 0.2 radians per tick, a lap of
            // about 31 ticks. The distance to the goal never changes even though the guard keeps
            // moving.
            Vec3 orbit = new Vec3(Math.cos(t * 0.2) * 2, 0, Math.sin(t * 0.2) * 2);
            h.assertFalse(progress.stuck(t, orbit, Vec3.ZERO), "Allow a detour before declaring a circle");
        }
        // Angle 32 is t times 0.2 at t = 160, so this continues the same orbit; eight seconds of
        // circling is flagged.
        h.assertTrue(progress.stuck(160, new Vec3(Math.cos(32) * 2, 0, Math.sin(32) * 2), Vec3.ZERO),
                "Persistent circle is bounded");

        progress.reset();
        // Starts 15 blocks out and closes 0.05 per tick, ending about 3 blocks away at tick 239;
        // the falling distance keeps it from counting as stuck.
        for (int t = 0; t < 240; t++)
            h.assertFalse(progress.stuck(t, new Vec3(15 - t * 0.05, 0, 0), Vec3.ZERO),
                    "Long but progressing returns are not teleports");

        // If the destination is unavailable, waiting is allowed; a search without a destination
        // must still escalate rather than wait forever.
        progress.reset();
        // A null goal while motionless gets the same 80-tick allowance as a real goal.
        for (int t = 0; t < 80; t++) h.assertFalse(progress.stuck(t, Vec3.ZERO, null), "Unavailable destination waits as well");
        h.assertTrue(progress.stuck(80, Vec3.ZERO, null), "Missing destination cannot leave return stuck indefinitely");

        progress.reset();
        // With no goal, steady movement of 0.05 blocks per tick is allowed until tick 160, when
        // the position has reached x = 8 and the search is flagged.
        for (int t = 0; t < 160; t++)
            h.assertFalse(progress.stuck(t, new Vec3(t * 0.05, 0, 0), null),
                    "No destination still allows a bounded route search");
        h.assertTrue(progress.stuck(160, new Vec3(8, 0, 0), null),
                "Moving without any valid destination cannot loop forever");
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 90)
    public static void reservedPartnerDoesNotVetoOrder(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // Tick 35 leaves time for the guards summoned in the Fixture constructor to exist before
        // orders are given.
        at(h, 35, f, () -> {
            RoyalGuardEntity unavailable = f.guards.get(0);
            RoyalGuardEntity ready = f.guards.get(1);
            unavailable.reserve();
            // A cooldown of 0 means ready; one reserved guard must not make the whole escort read
            // as unavailable.
            h.assertTrue(RoyalGuardAttack.cooldownTicks(f.owner) == 0, "HUD says ready when one guard is ready");

            h.assertTrue(RoyalGuardAttack.order(f.owner, f.target) == RoyalGuardAttack.Result.STARTED,
                    "One ready guard accepts order");
            h.assertTrue(ready.isOrdered() && !unavailable.isOrdered(), "Only available guard is assigned");
            h.assertFalse(RoyalGuardEscort.canProtect(f.owner), "Reserve cannot protect during an active attack order");
            h.assertTrue(RoyalGuardEscort.intercept(f.owner, new Vec3(0, 0, 1)) == null, "No simultaneous attack and shield");

            h.assertTrue(RoyalGuardAttack.recall(f.owner) == RoyalGuardAttack.Result.RECALLED, "Recall succeeds");
            h.assertFalse(RoyalGuardAttack.busy(f.owner.getUUID()),
                    "Recall releases order immediately, not on physical arrival");
            // Order and recall run in the same tick, so the full 80-tick order cooldown is still
            // untouched.
            h.assertTrue(RoyalGuardAttack.cooldownTicks(f.owner) == 80, "Recall doesn't refund order cooldown");
            h.assertTrue(RoyalGuardAttack.order(f.owner, f.target) == RoyalGuardAttack.Result.COOLDOWN,
                    "Immediate repeat still rejected");
            f.close();
            h.succeed();
        });
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 90)
    public static void unreachablePartnerDoesNotVetoReachableRoute(GameTestHelper h) {
        Fixture f = new Fixture(h);
        at(h, 35, f, () -> {
            // The caged guard still passes the ready check below, so a rejection can only come
            // from route checking and not from its state.
            f.cage(f.guards.get(0));
            h.assertTrue(RoyalGuardAttack.ready(f.guards.get(0)), "Caged guard is otherwise ready; test actual route rejection");
            h.assertTrue(RoyalGuardAttack.order(f.owner, f.target) == RoyalGuardAttack.Result.STARTED,
                    "Reachable guard accepts order despite partner route failure");
            h.assertFalse(f.guards.get(0).isOrdered(), "No order/attack through the cage wall");
            h.assertTrue(f.guards.get(1).isOrdered(), "Free guard alone attacks");
            f.close();
            h.succeed();
        });
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 90)
    public static void rejectedOrderSpendsNothing(GameTestHelper h) {
        Fixture f = new Fixture(h);
        at(h, 35, f, () -> {
            // With every guard returning, no guard is eligible, so the order is refused.
            f.guards.forEach(RoyalGuardEntity::returnToFormation);
            h.assertTrue(RoyalGuardAttack.order(f.owner, f.target) == RoyalGuardAttack.Result.NO_ROUTE,
                    "No eligible guard: reject without cooldown");
            h.assertFalse(RoyalGuardAttack.busy(f.owner.getUUID()), "Rejected order creates no busy state");
            // -1 is what cooldownTicks reports when no guard can be used, as distinct from 0 for
            // ready.
            h.assertTrue(RoyalGuardAttack.cooldownTicks(f.owner) == -1, "HUD distinguishes unavailable from ready");
            // Finishing one guard's return is enough for the cooldown to read 0 again, which shows
            // that the rejected order set no cooldown.
            f.guards.get(1).finishReturn();
            h.assertTrue(RoyalGuardAttack.cooldownTicks(f.owner) == 0, "Ready guard is immediately usable; no spent cooldown");
            h.assertTrue(RoyalGuardAttack.order(f.owner, f.target) == RoyalGuardAttack.Result.STARTED,
                    "Valid retry succeeds");
            f.close();
            h.succeed();
        });
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 210)
    public static void trappedReturnRecoversWithoutDisablingPartner(GameTestHelper h) {
        Fixture f = new Fixture(h);
        at(h, 35, f, () -> {
            h.assertTrue(RoyalGuardAttack.order(f.owner, f.target) == RoyalGuardAttack.Result.STARTED, "Start normal two-guard order");
            // Caging after the order starts traps guard 0 during its return, while guard 1 can
            // still walk back.
            f.cage(f.guards.get(0));
            RoyalGuardAttack.recall(f.owner);
            h.assertFalse(RoyalGuardAttack.busy(f.owner.getUUID()), "Recall releases order before return");
        });
        at(h, 60, f, () -> {
            RoyalGuardEntity stuck = f.guards.get(0);
            h.assertTrue(stuck.isReturning() && !stuck.isReserved() && !stuck.isDismissing(),
                    "Short obstruction walks/replans instead of relocating");
            h.assertTrue(RoyalGuardEscort.canProtect(f.owner), "Returned partner protects while other is still trapped");
            h.assertTrue(RoyalGuardEscort.intercept(f.owner, new Vec3(0, 0, 1)) == f.guards.get(1),
                    "Shield never teleports the trapped returning guard");
            // The order started at tick 35, so at tick 60 the cooldown is 80 minus 25.
            h.assertTrue(RoyalGuardAttack.cooldownTicks(f.owner) == 55, "Cooldown continues during physical return");
        });
        at(h, 120, f, () -> {
            RoyalGuardEntity stuck = f.guards.get(0);
            h.assertTrue(stuck.isDismissing(), "Deadlocked return fades out after four seconds without movement");
            // Staying within 0.35 blocks of the cage centre, where the guard was deployed, shows
            // that the fade happens where it stands.
            h.assertTrue(stuck.position().distanceTo(f.point(1.5, 1.5)) < 0.35,
                    "Fade occurs at stuck location, not after teleport");
            h.assertTrue(stuck.manifestationAlpha(0) > 0 && stuck.manifestationAlpha(0) < 1,
                    "Fade has intermediate opacity");
            h.assertTrue(RoyalGuardEscort.canProtect(f.owner), "Partner protection survives emergency fade");
        });
        at(h, 170, f, () -> {
            // The escort list must equal the fixture's original list, so recovery reuses the same
            // guards and spawns none.
            h.assertTrue(RoyalGuardEscort.guards(f.owner.getUUID()).equals(f.guards),
                    "Same two entities, not a duplicate summon");
            for (RoyalGuardEntity g : f.guards) {
                h.assertTrue(RoyalGuardAttack.ready(g), "Both guards ready again: " + g.getUUID());
                h.assertTrue(RoyalGuardPlacement.safe(g, g.position()), "Recovered placement doesn't intersect blocks");
                // A squared distance under 16 means within four blocks of the owner.
                h.assertTrue(g.distanceToSqr(f.owner) < 16, "Recovered near formation");
            }
            // The target started at 200 health, so any hit landing after recall would show here.
            h.assertTrue(f.target.getHealth() == 200, "Recall cancels pending contacts and never auto-resumes attacks");
            // 135 ticks have passed since the order at tick 35, more than the 80-tick cooldown.
            h.assertTrue(RoyalGuardAttack.cooldownTicks(f.owner) == 0, "Existing cooldown elapsed normally");
            f.close();
            h.succeed();
        });
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 100)
    public static void deadTargetClearsOrderBeforeAllReturns(GameTestHelper h) {
        Fixture f = new Fixture(h);
        at(h, 35, f, () -> {
            h.assertTrue(RoyalGuardAttack.order(f.owner, f.target) == RoyalGuardAttack.Result.STARTED, "Start order");
            f.cage(f.guards.get(0));
            f.target.discard();
            // Calling tick directly makes the target loss take effect within this scheduled
            // action.
            RoyalGuardAttack.tick(f.owner);
            h.assertFalse(RoyalGuardAttack.busy(f.owner.getUUID()), "Target loss releases busy state immediately");
        });
        at(h, 60, f, () -> {
            h.assertTrue(f.guards.get(0).isReturning(), "One guard remains trapped");
            h.assertTrue(RoyalGuardEscort.canProtect(f.owner),
                    "Ready partner protects without waiting for dead-target return");
            f.close();
            h.succeed();
        });
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 100)
    public static void dismissalDuringRecoveryCannotResummon(GameTestHelper h) {
        Fixture f = new Fixture(h);
        at(h, 35, f, () -> {
            RoyalGuardEntity g = f.guards.get(0);
            g.returnToFormation();
            // Forces the recovery path at once, so a fade is already running when the dismissal at
            // tick 39 arrives.
            g.recoverReturn();
            h.assertTrue(g.isDismissing(), "Recovery fade started");
        });
        at(h, 39, f, () -> RoyalGuardEscort.dismiss(f.owner.getUUID()));
        at(h, 70, f, () -> {
            // Both guards must be removed, including the one that was fading, and the owner must
            // be left with no guards.
            h.assertTrue(f.guards.stream().allMatch(Entity::isRemoved),
                    "Ending session during recovery discards both guards");
            h.assertTrue(RoyalGuardEscort.guards(f.owner.getUUID()).isEmpty(), "No resurrected session");
            f.close();
            h.succeed();
        });
    }

    /**
     * Runs the action at the given test tick. If the action throws an exception or an assertion
     * error, it closes the fixture and then rethrows, so a failing test still ends the escort
     * session and removes its entities.
     */
    private static void at(GameTestHelper h, int tick, Fixture f, Runnable action) {
        h.runAtTickTime(tick, () -> {
            try {
                action.run();
            } catch (RuntimeException | AssertionError e) {
                f.close();
                throw e;
            }
        });
    }

    private static final class Fixture {
        final GameTestHelper h;
        final ServerPlayer owner;
        final Husk target;
        final List<RoyalGuardEntity> guards;

        Fixture(GameTestHelper helper) {
            h = helper;
            // Lays a 9 by 9 smooth stone floor at relative y 10 and clears y 11 to 14 above it, so
            // the room layout does not depend on the template.
            for (int x = 0; x < 9; x++)
                for (int z = 0; z < 9; z++) {
                    h.setBlock(new BlockPos(x, 10, z), Blocks.SMOOTH_STONE);
                    for (int y = 11; y <= 14; y++) h.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            // A random UUID gives each test its own owner, so escort and attack state keyed by
            // UUID does not carry over between tests.
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                    new GameProfile(UUID.randomUUID(), "guard-return"), false);
            owner = new ServerPlayer(
                    h.getLevel().getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
            // The connection gets an embedded channel and a mock network setup, so placeNewPlayer
            // can add the player to the server's player list without a real client.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            new EmbeddedChannel(connection);
            NetworkRegistry.configureMockConnection(connection);
            owner.server.getPlayerList().placeNewPlayer(connection, owner, cookie);
            owner.setGameMode(GameType.SURVIVAL);
            // Puts the owner at the centre of the room and the target two blocks along +z; yaw 0
            // faces +z, so the owner faces the target.
            owner.setPos(point(4.5, 4.5));
            owner.setOnGround(true);
            // Without gravity the owner keeps this position, giving the formation a fixed anchor.
            owner.setNoGravity(true);
            owner.setYRot(0);
            owner.setYHeadRot(0);
            owner.yBodyRot = 0;
            // Gives the owner all four royal armour pieces before the escort is started.
            owner.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
            owner.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
            owner.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
            owner.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));

            target = new Husk(EntityType.HUSK, h.getLevel());
            target.setPos(point(4.5, 6.5));
            // With AI off the husk stays in place, and 200 health lets the tests detect any hit.
            target.setNoAi(true);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            target.setHealth(200);
            h.getLevel().addFreshEntity(target);

            RoyalGuardEscort.start(owner, true);
            // The guard list is captured once; tests refer to its first two entries and compare
            // later lookups against it.
            guards = RoyalGuardEscort.guards(owner.getUUID());
        }

        /**
         * Converts a room position to world space at y 11, the air level just above the floor.
         */
        Vec3 point(double x, double z) { return h.absoluteVec(new Vec3(x, 11, z)); }

        void cage(RoyalGuardEntity g) {
            // Builds stone walls on the edges of the 3 by 3 area at x and z 0 to 2, from y 11 to
            // 13, plus a roof at y 13. This leaves a two-block-high opening at the centre, where
            // the guard is then placed.
            for (int x = 0; x < 3; x++)
                for (int z = 0; z < 3; z++)
                    for (int y = 11; y <= 13; y++)
                        if (x == 0 || x == 2 || z == 0 || z == 2 || y == 13)
                            h.setBlock(new BlockPos(x, y, z), Blocks.STONE);
            g.deploy(point(1.5, 1.5), 0);
        }

        /**
         * The session is dismissed before the entities are discarded.
         */
        void close() {
            RoyalGuardEscort.dismiss(owner.getUUID());
            guards.forEach(Entity::discard);
            target.discard();
            owner.discard();
        }
    }
}
