/*
 * Game tests that drive the titan combat controller one server tick at a time and check only the
 * state snapshot it exports. Each test builds a pilot with pilot(): the helper clears a small
 * room, adds a player on a mock connection, equips the four titan armor pieces, toggles the
 * ability and runs 38 ticks. It then feeds button presses through handleAction with sequence
 * numbers and advances time with ticks(), which bumps the player's tick counter before each
 * TitanCombat.tick. Assertions read TitanCombat.snapshot, holding and requested, plus the target's
 * health. finish() runs the logout hook before success is reported.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.network.TitanStatePayload;
import dev.mivaren.registry.ModItems;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Paths exercise input timing; assertions use server-exported state only.
 */
@PrefixGameTestTemplate(false)
public final class TitanControlGameTests {
    /**
     * Only static test methods live here, so there are no instances.
     */
    private TitanControlGameTests() {
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void earlyPressAndDuplicatesCannotCreateExtraStrikes(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        TitanCombat.handleAction(player, true, 1);
        // Nine ticks into the first punch, press 2 arrives too early to be buffered, so the test
        // expects it to be dropped rather than held.
        ticks(player, 9);
        TitanCombat.handleAction(player, true, 2);
        ticks(player, 1);
        // Sequence 2 again is a duplicate, and it must not revive the dropped press either.
        TitanCombat.handleAction(player, true, 2);
        helper.assertTrue(TitanCombat.snapshot(player).queuedAction() == TitanCombat.Action.IDLE.networkId(),
                "Early/duplicate press not retained");

        // At sixteen ticks after press 1, the first punch has ended with nothing queued.
        ticks(player, 6);
        action(helper, player, TitanCombat.Action.IDLE);
        TitanCombat.handleAction(player, true, 3);
        ticks(player, 13);
        // Presses 4 through 50 all land during the second punch, and the single queue slot should
        // end up holding exactly one finisher.
        for (int i = 4; i <= 50; i++) {
            TitanCombat.handleAction(player, true, i);
        }
        helper.assertTrue(TitanCombat.snapshot(player).queuedAction()
                        == TitanCombat.Action.PUNCH_FINISHER.networkId(),
                "One queued finisher");

        ticks(player, 6);
        action(helper, player, TitanCombat.Action.PUNCH_FINISHER);
        // The finisher runs for about 23 ticks. Presses 1, 3 and one of 4 to 50 each took effect,
        // so the action serial stops at 3.
        ticks(player, 23);
        action(helper, player, TitanCombat.Action.IDLE);
        helper.assertTrue(TitanCombat.snapshot(player).actionSerial() == 3,
                "Spam cannot create a fourth action");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void bufferDoesNotShortenAttackDurations(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        TitanCombat.handleAction(player, true, 1);
        ticks(player, 10);
        // Press 2 comes at tick 10, inside the buffer window, so it waits until the left punch
        // finishes.
        TitanCombat.handleAction(player, true, 2);
        ticks(player, 5);
        action(helper, player, TitanCombat.Action.PUNCH_LEFT);
        // The right punch shows at tick 16. After its first tick, 19 ticks remain, which means
        // time spent buffered was not taken off its length.
        ticks(player, 1);
        action(helper, player, TitanCombat.Action.PUNCH_RIGHT);
        helper.assertTrue(TitanCombat.snapshot(player).actionTicksRemaining() == 19,
                "Next action starts at its full duration");

        ticks(player, 13);
        TitanCombat.handleAction(player, true, 3);
        ticks(player, 6);
        action(helper, player, TitanCombat.Action.PUNCH_FINISHER);
        ticks(player, 23);
        action(helper, player, TitanCombat.Action.IDLE);
        // The waits add up to 10+5+1+13+6+23 = 58 ticks, the span named in the message.
        helper.assertTrue(TitanCombat.snapshot(player).actionSerial() == 3,
                "Exactly three actions in 58 ticks");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void punchCanQueueSelectedGrabAndResetsCombo(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        TitanCombat.handleAction(player, true, 1);
        ticks(player, 10);
        // The brute stands 1.7 blocks ahead of the pilot along +Z, because 4.2 minus 2.5 is 1.7,
        // and aim() turns the pilot to face it.
        PiglinBrute target = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        aim(player, target);

        // A grab press made during a punch should be held and then run once the punch recovers.
        TitanCombat.handleAction(player, false, 2);
        ticks(player, 6);
        action(helper, player, TitanCombat.Action.GRAB);
        // The grab starts at tick 16. Eleven ticks later it must be holding, and the next punch is
        // back at PUNCH_LEFT.
        ticks(player, 11);
        helper.assertTrue(TitanCombat.holding(player)
                        && TitanCombat.snapshot(player).nextPunch()
                        == TitanCombat.Action.PUNCH_LEFT.networkId(),
                "Grab executes after recovery and resets old combo position");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void queuedGrabCannotSwitchToAnotherVictim(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        TitanCombat.handleAction(player, true, 1);
        ticks(player, 10);
        PiglinBrute original = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        aim(player, original);
        TitanCombat.handleAction(player, false, 2);

        // The aimed brute moves 12 blocks along +X, and a fresh brute spawns where it stood. The
        // queued grab must not latch onto the newcomer.
        original.setPos(original.position().add(12.0D, 0.0D, 0.0D));
        target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        ticks(player, 18);
        action(helper, player, TitanCombat.Action.IDLE);
        helper.assertFalse(TitanCombat.holding(player),
                "Lost queued target does not become a different grab");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void successfulGrabCanQueueThrowBeforeRecoveryEnds(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        PiglinBrute target = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        aim(player, target);
        TitanCombat.handleAction(player, false, 1);
        // Six ticks after the grab the hold is not yet confirmed, so a punch press then is
        // expected to be discarded, not kept as a throw.
        ticks(player, 6);
        TitanCombat.handleAction(player, true, 2);
        helper.assertTrue(TitanCombat.snapshot(player).queuedAction() == TitanCombat.Action.IDLE.networkId(),
                "Unconfirmed grab cannot buffer a finishing action");

        // One tick later the victim counts as held, and the same button now queues THROW.
        ticks(player, 1);
        TitanCombat.handleAction(player, true, 3);
        helper.assertTrue(TitanCombat.snapshot(player).queuedAction() == TitanCombat.Action.THROW.networkId(),
                "Confirmed victim has throw intent");

        ticks(player, 4);
        action(helper, player, TitanCombat.Action.THROW);
        ticks(player, 7);
        // Health falling from 200 to 192 shows the throw dealt 8 damage once. Gravity being back
        // on and holding being false show the victim was released.
        helper.assertTrue(!TitanCombat.holding(player)
                        && target.getHealth() == 192.0F
                        && !target.isNoGravity(),
                "Throw executes once and releases");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void latestValidIntentReplacesOneSlotAndRoundTripsToHud(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        PiglinBrute target = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        aim(player, target);
        TitanCombat.handleAction(player, false, 1);
        ticks(player, 7);
        // Both presses land in the same tick. The punch button first queues THROW, then the grab
        // button replaces it with SLAM in the one slot.
        TitanCombat.handleAction(player, true, 2);
        TitanCombat.handleAction(player, false, 3);
        TitanStatePayload buffered = TitanCombat.snapshot(player);
        helper.assertTrue(buffered.queuedAction() == TitanCombat.Action.SLAM.networkId()
                        && buffered.holdTicksRemaining() > 0,
                "Last valid button changes throw into slam; hold clock is authoritative");

        // The snapshot goes through the payload's stream codec using the player's registry access.
        // Equality plus zero unread bytes shows the decoder read back exactly what the encoder
        // wrote.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                player.registryAccess());
        try {
            TitanStatePayload.STREAM_CODEC.encode(buffer, buffered);
            TitanStatePayload decoded = TitanStatePayload.STREAM_CODEC.decode(buffer);
            helper.assertTrue(buffered.equals(decoded) && buffer.readableBytes() == 0,
                    "New HUD fields round-trip without corrupting the old pose fields");
        } finally {
            // Netty buffers are reference counted, so the buffer is released even if an assertion
            // throws.
            buffer.release();
        }
        ticks(player, 4);
        action(helper, player, TitanCombat.Action.SLAM);
        ticks(player, 16);
        // Health drops from 200 to 174, and the message attributes those 26 points to one slam
        // with no throw damage before it.
        helper.assertTrue(target.getHealth() == 174.0F && !TitanCombat.holding(player),
                "Exactly one slam, no preceding throw damage");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void lostHeldVictimDiscardsQueuedFinishInsteadOfPunching(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        PiglinBrute target = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        aim(player, target);
        TitanCombat.handleAction(player, false, 1);
        ticks(player, 7);
        TitanCombat.handleAction(player, true, 2);
        // The held victim is removed while a finish is queued. Serial 1, the grab alone, shows
        // that neither a throw nor a fallback punch ran.
        target.discard();
        ticks(player, 20);
        action(helper, player, TitanCombat.Action.IDLE);
        helper.assertTrue(TitanCombat.snapshot(player).actionSerial() == 1
                        && TitanCombat.snapshot(player).queuedAction()
                        == TitanCombat.Action.IDLE.networkId(),
                "No phantom throw or fallback punch");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void throwRecoveryCanQueueANormalPunch(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        PiglinBrute target = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        aim(player, target);
        TitanCombat.handleAction(player, false, 1);
        // The throw is pressed 11 ticks after the grab, and a punch is pressed 7 ticks into the
        // throw.
        ticks(player, 11);
        TitanCombat.handleAction(player, true, 2);
        ticks(player, 7);
        TitanCombat.handleAction(player, true, 3);
        ticks(player, 5);
        action(helper, player, TitanCombat.Action.PUNCH_LEFT);
        // The punch appears with 16 ticks left. The slam-and-shove test expects the same full
        // recovery value.
        helper.assertTrue(TitanCombat.snapshot(player).actionTicksRemaining() == 16,
                "Release precedes the newly queued punch");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void retractCancelsPendingDamageAndQueuedAction(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        TitanCombat.handleAction(player, true, 1);
        ticks(player, 10);
        TitanCombat.handleAction(player, true, 2);
        // Toggling while a punch is queued should end the ability. The brute spawned after that,
        // at 200 health, checks that no late hit lands over the next 25 ticks.
        TitanCombat.toggle(player);
        PiglinBrute target = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        ticks(player, 25);
        helper.assertTrue(!TitanCombat.requested(player)
                        && TitanCombat.snapshot(player).queuedAction()
                        == TitanCombat.Action.IDLE.networkId()
                        && target.getHealth() == 200.0F,
                "G wins over queue, no late strike");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void invalidEquipmentOrMountCancelsTheQueue(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        TitanCombat.handleAction(player, true, 1);
        ticks(player, 10);
        TitanCombat.handleAction(player, true, 2);
        // The helmet is removed with a punch queued, and within 7 ticks the request must drop
        // while the serial stays at 1.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        ticks(player, 7);
        helper.assertTrue(!TitanCombat.requested(player)
                        && TitanCombat.snapshot(player).actionSerial() == 1,
                "Missing piece cancels queued attack");
        // The first pilot goes through the logout hook before a second pilot is built for the
        // mount case.
        TitanCombat.onLogout(player);

        player = pilot(helper);
        Pig seat = helper.spawn(EntityType.PIG, 4.5F, 1.0F, 2.5F);
        seat.setNoAi(true);
        // The pilot is forced onto an AI-less pig, and the press is checked with no tick in
        // between. So handleAction itself must refuse a passenger.
        player.startRiding(seat, true);
        TitanCombat.handleAction(player, true, 1);
        helper.assertTrue(TitanCombat.snapshot(player).actionSerial() == 0,
                "Passenger packet is rejected before the next world tick");
        helper.assertFalse(TitanCombat.tryPoweredJump(player),
                "Passenger cannot trigger powered jump either");
        player.stopRiding();
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void expiredComboAndReinitializationDoNotRestoreQueue(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        TitanCombat.handleAction(player, true, 1);
        ticks(player, 16);
        // The tick counter jumps 20 without running combat ticks, so only checks that compare tick
        // counts see the gap, as if the combo window had lapsed.
        player.tickCount += 20;
        TitanCombat.handleAction(player, true, 2);
        action(helper, player, TitanCombat.Action.PUNCH_LEFT);
        ticks(player, 10);
        TitanCombat.handleAction(player, true, 3);
        // Calling the login hook with a press queued acts as a reload, and afterwards no queued
        // action or request may survive.
        TitanCombat.onLogin(player);
        helper.assertTrue(TitanCombat.snapshot(player).queuedAction()
                        == TitanCombat.Action.IDLE.networkId() && !TitanCombat.requested(player),
                "Reload never persists an attack intention");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void deploymentPressCannotBecomeALateAttack(GameTestHelper helper) {
        ServerPlayer original = pilot(helper);
        TitanCombat.onLogout(original);
        // The earlier pilot is logged out first. This pilot presses during deployment, right after
        // toggling, instead of after the usual 38 ticks.
        ServerPlayer player = pilotUndeployed(helper);
        TitanCombat.toggle(player);
        TitanCombat.handleAction(player, true, 1);
        ticks(player, 58);
        action(helper, player, TitanCombat.Action.IDLE);
        helper.assertTrue(TitanCombat.snapshot(player).actionSerial() == 0,
                "No delayed attack from deployment input");
        // With nothing running, press 2 starts PUNCH_LEFT at once without a tick, which shows the
        // ability was ready and the first press was simply dropped.
        TitanCombat.handleAction(player, true, 2);
        action(helper, player, TitanCombat.Action.PUNCH_LEFT);
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void automaticExpiryWinsOverAQueuedAttack(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        // Time runs until 12 active ticks remain. The punch at that point plus 10 ticks leaves 2,
        // so the final 12 ticks outlast the ability before the queued punch could start.
        ticks(player, TitanCombat.snapshot(player).activeTicksRemaining() - 12);
        TitanCombat.handleAction(player, true, 1);
        ticks(player, 10);
        TitanCombat.handleAction(player, true, 2);
        helper.assertTrue(TitanCombat.snapshot(player).queuedAction()
                        == TitanCombat.Action.PUNCH_RIGHT.networkId(),
                "Queue set near end of ability");
        ticks(player, 12);
        helper.assertTrue(!TitanCombat.requested(player)
                        && TitanCombat.snapshot(player).actionSerial() == 1
                        && TitanCombat.snapshot(player).queuedAction()
                        == TitanCombat.Action.IDLE.networkId(),
                "Ability expiry cancels queue before execution");
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void sequenceWrapAndLatePacketsCannotOverwriteIntent(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        // Sequence MAX_VALUE starts the first punch.
        TitanCombat.handleAction(player, true, Integer.MAX_VALUE);
        ticks(player, 10);

        // In int arithmetic MIN_VALUE minus MAX_VALUE wraps to 1. The test expects MIN_VALUE to
        // count as the next press and queue PUNCH_RIGHT.
        TitanCombat.handleAction(player, true, Integer.MIN_VALUE);
        PiglinBrute target = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        aim(player, target);
        // Both of these grab presses reuse older or equal sequences, so neither may replace the
        // queued punch with a grab.
        TitanCombat.handleAction(player, false, Integer.MAX_VALUE);
        TitanCombat.handleAction(player, false, Integer.MIN_VALUE);
        helper.assertTrue(TitanCombat.snapshot(player).queuedAction()
                        == TitanCombat.Action.PUNCH_RIGHT.networkId(),
                "Late/duplicate packets do not replace wraparound press");
        ticks(player, 6);
        action(helper, player, TitanCombat.Action.PUNCH_RIGHT);
        finish(helper, player);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void slamAndShoveCanQueueAFullLengthPunch(GameTestHelper helper) {
        ServerPlayer player = pilot(helper);
        PiglinBrute airborneTarget = target(helper, new Vec3(4.5D, 1.0D, 4.2D));
        aim(player, airborneTarget);
        TitanCombat.handleAction(player, false, 1);
        // The second grab-button press while holding is the slam, as the assertion message names
        // it.
        ticks(player, 11);
        TitanCombat.handleAction(player, false, 2);
        ticks(player, 11);
        TitanCombat.handleAction(player, true, 3);
        ticks(player, 5);
        action(helper, player, TitanCombat.Action.PUNCH_LEFT);
        // The punch queued during slam recovery still starts with its full 16 ticks.
        helper.assertTrue(TitanCombat.snapshot(player).actionTicksRemaining() == 16,
                "Slam recovery cannot shorten queued punch");
        ticks(player, 16);

        // The first brute is removed and a ravager takes its place. According to the message,
        // grabbing the ravager gives a shove.
        airborneTarget.discard();
        Ravager giant = helper.spawn(EntityType.RAVAGER, 4.5F, 1.0F, 4.8F);
        giant.setNoAi(true);
        aim(player, giant);
        TitanCombat.handleAction(player, false, 4);
        ticks(player, 8);
        TitanCombat.handleAction(player, true, 5);
        ticks(player, 6);
        action(helper, player, TitanCombat.Action.PUNCH_LEFT);
        helper.assertTrue(TitanCombat.snapshot(player).actionTicksRemaining() == 16,
                "Shove resets combo and retains full recovery");
        finish(helper, player);
    }

    private static void action(GameTestHelper helper, ServerPlayer player,
                               TitanCombat.Action expected) {
        // The whole snapshot goes into the failure message so that a mismatch shows every exported
        // field.
        helper.assertTrue(TitanCombat.snapshot(player).action() == expected.networkId(),
                "Expected " + expected + ": " + TitanCombat.snapshot(player));
    }

    private static PiglinBrute target(GameTestHelper helper, Vec3 relative) {
        // The spawn point is replaced right away by the caller's relative position. AI is off so
        // the brute stays put, and 200 health makes damage easy to read.
        PiglinBrute target = helper.spawn(EntityType.PIGLIN_BRUTE, 4.5F, 1.0F, 4.2F);
        target.setPos(helper.absoluteVec(relative));
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        target.setHealth(200.0F);
        return target;
    }

    private static void aim(ServerPlayer player, LivingEntity target) {
        // Aiming targets the center of the bounding box from the eye position. Yaw is atan2(-dx,
        // dz), so a target straight along +Z gives 0 degrees.
        Vec3 offset = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-offset.x, offset.z)));
        // Pitch is negated because looking up is negative. A target 1 block up at 1 block away
        // gives -45 degrees.
        player.setXRot((float) -Math.toDegrees(Math.atan2(
                offset.y, offset.horizontalDistance())));
    }

    private static void ticks(ServerPlayer player, int total) {
        // The tick counter rises before each combat tick, so anything in tick that compares
        // tickCount sees time pass even without a world tick.
        for (int i = 0; i < total; i++) {
            player.tickCount++;
            TitanCombat.tick(player);
        }
    }

    private static void finish(GameTestHelper helper, ServerPlayer player) {
        // The same logout hook a departing player gets runs before success is reported.
        TitanCombat.onLogout(player);
        helper.succeed();
    }

    private static ServerPlayer pilot(GameTestHelper helper) {
        // Toggling deploys the ability, and the tests treat 38 ticks as enough for the pilot to be
        // ready.
        ServerPlayer player = pilotUndeployed(helper);
        TitanCombat.toggle(player);
        ticks(player, 38);
        return player;
    }

    private static ServerPlayer pilotUndeployed(GameTestHelper helper) {
        // A stone floor at y 0 with six blocks of air above covers x 2 to 7 and z 1 to 8, enough
        // for the pilot, targets and pig.
        for (int x = 2; x <= 7; x++) {
            for (int z = 1; z <= 8; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
                for (int y = 1; y <= 6; y++) {
                    helper.setBlock(x, y, z, Blocks.AIR);
                }
            }
        }

        // A random UUID gives every test a distinct player profile.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "titan-control-test"), false);
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // The embedded channel gives the connection a working netty channel with no socket. The
        // mock setup then lets placeNewPlayer and outgoing payloads work without a client.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);

        // The pilot stands at z 2.5 facing yaw 0, toward +Z, with level pitch and body rotation,
        // so targets at z 4.2 are straight ahead.
        player.setGameMode(GameType.CREATIVE);
        player.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 2.5D)));
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.yBodyRot = 0.0F;
        player.yBodyRotO = 0.0F;
        player.setOnGround(true);
        // All four titan armor slots are filled; removing one is how a test cancels the ability.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
        return player;
    }
}
