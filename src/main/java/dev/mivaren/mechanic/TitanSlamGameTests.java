/*
 * GameTests for a grab-and-slam action driven through TitanCombat, checked against the landing
 * geometry in TitanSlamSurface and the placement test in TitanGrabPlacement. Each test calls pilot
 * first, which clears a stone-floored room, joins a mock-connected player in four armour pieces,
 * toggles the mode and ticks 38 times. grab aims at a 200-health piglin brute and fires action 1;
 * slam fires action 2 and ticks 16 more. The assertions expect health to fall from 200 to 174 on
 * one terrain contact, landing heights from the collision shape, and release with gravity
 * restored. finish must come last because it clears the player's combat state before the test
 * succeeds.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * With prefixing turned off, each test names its structure only through the templateNamespace and
 * template values on its own annotation.
 */
@PrefixGameTestTemplate(false)
public final class TitanSlamGameTests {
    private TitanSlamGameTests() {
    }

    /**
     * Action 2 is fired with yaw 70 after grab has reset rotation to 0. Health stays 200 through
     * 10 ticks and drops to 174 on the 11th. The body must then sit at TitanSlamSurface.end(p),
     * not at the player's centre. Twenty more ticks must leave health unchanged, so the contact is
     * not repeated.
     */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void flatSlamUsesRightHandAndOneRealContact(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        p.setYRot(70);
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 10);
        health(h, t, 200, "No damage before contact frame");
        ticks(p, 1);
        health(h, t, 174, "Exactly 26 at terrain contact");
        Vec3 end = TitanSlamSurface.end(p);
        // The feet are expected at the player's floor level plus a 0.005 lift, with X and Z
        // matching end within 0.001.
        h.assertTrue(Math.abs(t.getX() - end.x) < .001 && Math.abs(t.getZ() - end.z) < .001
                        && Math.abs(t.getY() - p.getY() - .005) < .001,
                "Impact follows body/right hand and actual floor, not camera or player centre");
        h.assertTrue(!TitanCombat.holding(p) && !t.isNoGravity()
                        && t.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                        && TitanGrabPlacement.free(p, t, t.position()),
                "Safe released body and short primary stagger");
        ticks(p, 20);
        health(h, t, 174, "Recovery cannot repeat impact");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void supportUsesSlabAndStairShapeHeights(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        Vec3 at = h.absoluteVec(new Vec3(6.5, 1, 5.5));
        h.setBlock(6, 1, 5, Blocks.STONE_SLAB);
        landing(h, p, t, at, 1.5);
        h.setBlock(6, 1, 5, Blocks.STONE_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.TOP));
        landing(h, p, t, at, 2);
        h.setBlock(6, 1, 5, Blocks.STONE_STAIRS);
        landing(h, p, t, at, 2);
        h.setBlock(6, 1, 5, Blocks.SNOW);
        landing(h, p, t, at, 1);
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void downwardSlamReachesOneBlockBelow(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        // Columns x 4 to 5 and z 3 to 4 cover the floor under a target placed at 4.5, 4.2.
        for (int x = 4; x <= 5; x++)
            for (int z = 3; z <= 4; z++) {
                h.setBlock(x, 0, z, Blocks.AIR);
                h.setBlock(x, -1, z, Blocks.STONE);
            }
        slam(p);
        health(h, t, 174, "A reachable lower terrace is a real impact");
        h.assertTrue(Math.abs(t.getY() - p.getY() + 1 - .005) < .001,
                "Lands on the lower surface");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void raisedStepRecheckedDuringWindup(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 6);
        h.assertTrue(t.getY() > p.getY() + 1, "Victim follows the existing overhead preparation");
        for (int x = 4; x <= 5; x++) for (int z = 3; z <= 4; z++) h.setBlock(x, 1, z, Blocks.STONE);
        ticks(p, 10);
        health(h, t, 174, "New reachable support is resolved at impact");
        h.assertTrue(Math.abs(t.getY() - p.getY() - 1 - .005) < .001
                        && TitanGrabPlacement.free(p, t, t.position()),
                "Body stays above the one-block step");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void bottomSlabWorksThroughWholeAction(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 6);
        for (int x = 4; x <= 5; x++) for (int z = 3; z <= 4; z++) h.setBlock(x, 1, z, Blocks.STONE_SLAB);
        ticks(p, 10);
        health(h, t, 174, "Slab gets the same single direct impact");
        h.assertTrue(Math.abs(t.getY() - p.getY() - .5 - .005) < .001,
                "Feet match half-block collision surface");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void abyssAndRemovedSupportDoNotInventGround(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 8);
        for (int x = 4; x <= 5; x++) for (int z = 3; z <= 4; z++)
            for (int y = -2; y <= 0; y++) h.setBlock(x, y, z, Blocks.AIR);
        // This neighbour is spawned next to the impact area to show that a failed slam applies no
        // area slowdown.
        PiglinBrute other = target(h, new Vec3(6.5, 1, 3.6));
        ticks(p, 8);
        health(h, t, 200, "No ground means no slam damage");
        h.assertTrue(!TitanCombat.holding(p) && !t.isNoGravity()
                        && !t.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                        && !other.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "Safe release without a control pulse in air");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void waterDoesNotCountAsSolidGround(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        for (int x = 4; x <= 5; x++) for (int z = 3; z <= 4; z++) h.setBlock(x, 1, z, Blocks.WATER);
        slam(p);
        health(h, t, 200, "Shallow water is not a dry terrain impact");
        h.assertFalse(TitanCombat.holding(p), "Water failure releases the victim");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void ceilingCancelsWithoutPushingBodyThroughBlocks(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        for (int x = 4; x <= 5; x++) for (int z = 3; z <= 4; z++) h.setBlock(x, 4, z, Blocks.STONE);
        slam(p);
        health(h, t, 200, "Blocked preparation cannot turn into remote terrain damage");
        h.assertTrue(!TitanCombat.holding(p) && !t.isNoGravity()
                        && TitanGrabPlacement.free(p, t, t.position()),
                "Ceiling releases at a safe point, restoring gravity");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void supportUnderEdgeAndInsufficientHeadroomAreDistinct(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        h.setBlock(6, 0, 5, Blocks.AIR);
        Vec3 at = h.absoluteVec(new Vec3(6.1, 1, 5.5));
        TitanSlamSurface.Landing edge = TitanSlamSurface.find(p, t, at);
        h.assertTrue(edge != null && edge.contact().x < h.absoluteVec(new Vec3(6, 1, 5)).x,
                "Partial body support uses its actual edge, not an unsupported centre point");
        // A stone block two above the floor then leaves too little room for the body, so find must
        // return null.
        h.setBlock(6, 2, 5, Blocks.STONE);
        h.assertTrue(TitanSlamSurface.find(p, t, at) == null,
                "No room for the body above support");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void controlNeedsGroundPathNotJustNearbyHitbox(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        Vec3 impact = h.absoluteVec(new Vec3(5.1, 1, 3.65));
        PiglinBrute grounded = target(h, new Vec3(6.5, 1, 3.65));
        h.assertTrue(TitanSlamSurface.reaches(p, impact, grounded, 3),
                "Flat supported neighbour is reached");
        PiglinBrute airborne = target(h, new Vec3(6.5, 1.6, 3.65));
        h.assertFalse(TitanSlamSurface.reaches(p, impact, airborne, 3),
                "A flying/jumping neighbour is not on the ground pulse");
        h.setBlock(6, 0, 3, Blocks.AIR);
        h.assertFalse(TitanSlamSurface.reaches(p, impact, grounded, 3),
                "No control across an unsupported gap");
        h.setBlock(6, 0, 3, Blocks.STONE);
        for (int z = 3; z <= 4; z++) for (int y = 1; y <= 3; y++) h.setBlock(6, y, z, Blocks.STONE);
        PiglinBrute behind = target(h, new Vec3(7.5, 1, 3.65));
        h.assertFalse(TitanSlamSurface.reaches(p, impact, behind, 3),
                "Wall blocks nearby neighbour");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void controlCanFollowOneStepButNotAnotherFloor(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        Vec3 impact = h.absoluteVec(new Vec3(5.1, 1, 3.65));
        h.setBlock(6, 1, 3, Blocks.STONE);
        h.setBlock(7, 1, 3, Blocks.STONE);
        PiglinBrute raised = target(h, new Vec3(6.5, 2, 3.65));
        h.assertTrue(TitanSlamSurface.reaches(p, impact, raised, 3),
                "Nearby one-block terrace is connected");
        h.setBlock(6, 2, 3, Blocks.STONE);
        raised.setPos(h.absoluteVec(new Vec3(6.5, 3, 3.65)));
        h.assertFalse(TitanSlamSurface.reaches(p, impact, raised, 3),
                "A separate upper storey is not reached");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void acceptedHitStaggersNeighboursWithoutExtraDamage(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        PiglinBrute other = target(h, new Vec3(6.5, 1, 3.65));
        other.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);
        Wolf pet = (Wolf) h.spawn(EntityType.WOLF, 6.5F, 1, 4);
        pet.setNoAi(true);
        pet.tame(p);
        slam(p);
        health(h, t, 174, "Primary damage retained");
        health(h, other, 200, "Secondary effect is control, not free damage");
        h.assertTrue(other.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                        && other.getDeltaMovement().lengthSqr() == 0,
                "Short stagger retains resistance to knockback");
        h.assertFalse(pet.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "Pets are not staggered");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void cancelledDamageDoesNotGrantFreeControlOrRetries(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = target(h, new Vec3(4.5, 1, 4.2));
        grab(p, t);
        PiglinBrute other = target(h, new Vec3(6.5, 1, 3.65));
        // A one-element array lets the lambda change the count.
        int[] attempts = {0};
        Consumer<LivingIncomingDamageEvent> cancel = e -> {
            if (e.getEntity() == t) {
                attempts[0]++;
                e.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(cancel);
        try {
            slam(p);
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
        }
        // The 20 extra ticks give any retry a chance to fire. attempts must still be 1, and
        // neither brute may be slowed.
        ticks(p, 20);
        health(h, t, 200, "Cancellation retained");
        h.assertTrue(attempts[0] == 1 && !t.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                        && !other.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                        && !TitanCombat.holding(p) && !t.isNoGravity(),
                "One consumed contact, no free control or lost gravity after cancellation");
        finish(h, p);
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 70)
    public static void liveSlamLandsOnSlabOnceAndRestoresPhysics(GameTestHelper h) {
        ServerPlayer p = pilot(h);
        PiglinBrute t = h.spawnWithNoFreeWill(EntityType.PIGLIN_BRUTE, 4.5F, 1, 4.2F);
        durable(t);
        grab(p, t);
        boolean[] contact = {false};
        h.onEachTick(() -> {
            p.setYRot(0);
            p.yBodyRot = 0;
            p.doTick();
            if (h.getTick() == 1) TitanCombat.handleAction(p, false, 2);
            if (h.getTick() == 7)
                for (int x = 4; x <= 5; x++) for (int z = 3; z <= 4; z++)
                    h.setBlock(x, 1, z, Blocks.STONE_SLAB);
            h.assertTrue(TitanGrabPlacement.free(p, t, t.position()),
                    "Live held/released body never intersects terrain");
            // The flag records that damage landed at some tick. After 30 ticks the final health
            // must still be exactly 174, so there was only one contact.
            if (t.getHealth() < 200) contact[0] = true;
        });
        h.runAfterDelay(30, () -> {
            health(h, t, 174, "Live motion makes one 26-damage contact");
            // A 0.02 tolerance is allowed because gravity settles the victim onto the slab, rather
            // than the 0.005 placement used in the tick-driven tests.
            h.assertTrue(contact[0] && !TitanCombat.holding(p) && !t.isNoGravity()
                            && t.onGround() && Math.abs(t.getY() - p.getY() - .5) < .02,
                    "Real gravity settles the victim on the slab");
            System.out.println("TITAN_SLAM_LIVE_PASS: one terrain contact, slab height, restored physics");
            finish(h, p);
        });
    }

    /**
     * y is relative to the structure, so it is converted through absoluteVec before comparing it
     * with the contact Y. A null result fails the check before result.contact() is read.
     */
    private static void landing(GameTestHelper h, ServerPlayer p, LivingEntity t, Vec3 at, double y) {
        TitanSlamSurface.Landing result = TitanSlamSurface.find(p, t, at);
        h.assertTrue(result != null && Math.abs(result.contact().y
                        - h.absoluteVec(new Vec3(0, y, 0)).y) < .001,
                "Collision shape top must be " + y + ", got " + result);
    }

    /**
     * Max health is raised first because setHealth clamps to the current maximum. With the order
     * reversed, the health would not reach 200.
     */
    private static void durable(LivingEntity t) {
        t.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        t.setHealth(200);
    }

    /**
     * Each brute spawns at the same relative spot and is then moved to pos. With AI off it stays
     * where it was put.
     */
    private static PiglinBrute target(GameTestHelper h, Vec3 pos) {
        PiglinBrute t = (PiglinBrute) h.spawn(EntityType.PIGLIN_BRUTE, 4.5F, 1, 4.2F);
        t.setPos(h.absoluteVec(pos));
        t.setNoAi(true);
        durable(t);
        return t;
    }

    /**
     * The player is aimed at the bounding-box centre from eye height, using yaw = atan2(-dx, dz)
     * and pitch as the negated elevation angle. For example, a target straight ahead along +Z
     * gives dx = 0 and yaw 0. Action 1 then gets 11 ticks to take hold. Rotation is then zeroed so
     * that later steps start from a known facing.
     */
    private static void grab(ServerPlayer p, LivingEntity t) {
        Vec3 direction = t.getBoundingBox().getCenter().subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
        TitanCombat.handleAction(p, false, 1);
        ticks(p, 11);
        if (!TitanCombat.holding(p)) throw new AssertionError("Fixture did not acquire target");
        p.setYRot(0);
        p.setXRot(0);
        p.yBodyRot = 0;
    }

    /**
     * Sixteen ticks cover the contact on the 11th tick after the action, plus the start of
     * recovery.
     */
    private static void slam(ServerPlayer p) {
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 16);
    }

    /**
     * Steps only TitanCombat's own state for this player, not the rest of the server tick, so the
     * timing is exact.
     */
    private static void ticks(ServerPlayer p, int count) {
        for (int i = 0; i < count; i++) TitanCombat.tick(p);
    }

    private static void health(GameTestHelper h, LivingEntity t, float value, String message) {
        // The actual health is appended to the message so that a failure shows the value reached.
        h.assertTrue(Math.abs(t.getHealth() - value) < .01F, message + ": " + t.getHealth());
    }

    /**
     * onLogout runs before succeed so that the player's hold and mode state end with the test.
     */
    private static void finish(GameTestHelper h, ServerPlayer p) {
        TitanCombat.onLogout(p);
        h.succeed();
    }

    private static ServerPlayer pilot(GameTestHelper h) {
        // Columns x 2 to 8 and z 1 to 8 get a stone floor at y 0 and air from y 1 to 6, so every
        // test starts on the same flat ground.
        for (int x = 2; x <= 8; x++) for (int z = 1; z <= 8; z++) {
            h.setBlock(x, 0, z, Blocks.STONE);
            for (int y = 1; y <= 6; y++) h.setBlock(x, y, z, Blocks.AIR);
        }
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "titan-slam-test"), false);
        ServerPlayer p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // The EmbeddedChannel gives the connection a live channel, and configureMockConnection
        // sets up its network state, before placeNewPlayer adds the player to the server.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.CREATIVE);
        // The player stands at z 2.5 facing yaw 0 (+Z), towards targets placed at z 4.2.
        p.setPos(h.absoluteVec(new Vec3(4.5, 1, 2.5)));
        p.setYRot(0);
        p.setXRot(0);
        p.yBodyRot = 0;
        p.yBodyRotO = 0;
        p.setOnGround(true);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
        // The mode is toggled only after all four armour slots are filled. The following 38 ticks
        // come before any test action.
        TitanCombat.toggle(p);
        ticks(p, 38);
        return p;
    }
}
