/*
 * Exercises the grab mechanic as GameTests: TitanCombat is driven through its static entry points,
 * and TitanGrabPlacement's body-box geometry is checked directly. Nearly every test builds a pilot
 * with pilot(), turns it towards a victim with aim(), issues handleAction with a rising sequence
 * number, and advances the pilot by calling TitanCombat.tick through ticks() rather than waiting
 * for server ticks. grab() bundles those three steps into an 11-tick clamp attempt. Tests close
 * with finish(), which logs the pilot out of the mechanic before succeeding. Only the last test
 * runs on the real server tick.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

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
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * With the class-name prefix turned off, the template resolves to exactly "taranarmor:test_room"
 * for every test here.
 */
@PrefixGameTestTemplate(false)
public final class TitanGrabGameTests {
    /**
     * Only static test methods and helpers live here, so the class is never instantiated.
     */
    private TitanGrabGameTests() {}

    /** Block edges are swept, floor contact is allowed, and a real wall is not. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void sweptBodyRejectsThinEdgesButAllowsTouchingFloor(GameTestHelper h) {
        // A 0.6-wide, 1.9-tall box centred on x=0, z=0, roughly a player-sized body; firstContact
        // returns the fraction of the motion before contact, and 1.0 means unobstructed.
        AABB body = new AABB(-0.30D, 0.0D, -0.30D, 0.30D, 1.9D, 0.30D);
        // Worked example: the body's front face is at z=0.30 and the sliver starts at z=1.0, so
        // contact comes after 0.70 of a 3-block move, a fraction of about 0.233, below 0.24; the
        // sliver spans x 0.20 to 0.25, off the centre line x=0.
        h.assertTrue(TitanGrabPlacement.firstContact(body, new Vec3(0, 0, 3), new AABB(0.20D, 0.5D, 1.0D, 0.25D, 1.5D, 1.05D)) < 0.24D,
                "A thin edge missed by a centre ray still blocks the full body");
        // The floor's top face at y=0.0 exactly meets the body's bottom, so sliding along x must
        // return the full 1.0.
        h.assertTrue(TitanGrabPlacement.firstContact(body, new Vec3(3, 0, 0), new AABB(-1.0D, -1.0D, -1.0D, 4.0D, 0.0D, 1.0D)) == 1.0D,
                "Resting on the floor is not penetration");
        // The wall's face at x=0.30 equals the body's max x; moving in -x goes away from it and
        // must not count as contact.
        h.assertTrue(TitanGrabPlacement.firstContact(body, new Vec3(-2, 0, 0), new AABB(0.30D, 0.0D, -0.30D, 1.30D, 2.0D, 0.30D)) == 1.0D,
                "A touching wall never prevents moving away from it");
        h.succeed();
    }

    /** Occupied hand boxes and low blocks are different problems with different geometry. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void clearSightDoesNotAllowBodyThroughBlockOrOccupiedHand(GameTestHelper h) {
        // The target stands 2.7 blocks ahead on +z; the stone at height 2 sits beside the line of
        // sight, where the lifted body would have to go.
        var p = pilot(h);
        var target = brute(h, 4.5F, 5.2F);
        var start = target.position();
        h.setBlock(5, 2, 3, Blocks.STONE);
        aim(p, target);
        h.assertTrue(p.hasLineOfSight(target), "Sight remains clear beside the hand obstruction");
        TitanCombat.handleAction(p, false, 1);
        ticks(p, 11);
        // A squared distance under 1.0E-5 means the target did not move at all during the failed
        // clamp.
        h.assertTrue(!TitanCombat.holding(p) && !target.isNoGravity() && target.position().distanceToSqr(start) < 1.0E-5D,
                "Occupied clamp cancels without moving the target or changing gravity");
        // Clears the first obstacle so that the second scenario tests only the low block.
        h.setBlock(5, 2, 3, Blocks.AIR);

        target.setPos(h.absoluteVec(new Vec3(6.2D, 1.0D, 5.6D)));
        start = target.position();
        // At y=1 the block only stands in the way of the lower body, so the eye line still passes
        // above it, as the next assertion checks.
        h.setBlock(5, 1, 4, Blocks.STONE); // low obstacle on the pull path
        aim(p, target);
        h.assertTrue(p.hasLineOfSight(target), "Upper body is visible over the low obstacle");
        // Each new action in a test passes a higher sequence number than the one before.
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 11);
        h.assertTrue(!TitanCombat.holding(p) && target.position().distanceToSqr(start) < 1.0E-5D,
                "A clear destination cannot pull the victim through a low block on its path");
        finish(h, p);
    }

    /** A low ceiling rejects an adult body while a small mob's smaller body still fits. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void ceilingChecksVictimSizeRatherThanOneHandPoint(GameTestHelper h) {
        var p = pilot(h);
        // A bottom slab at y=3 fills only the lower half of that block space, lowering the clear
        // height in front of the pilot.
        h.setBlock(5, 3, 3, Blocks.STONE_SLAB); // lowers the ceiling in front of the pilot
        var adult = brute(h, 4.5F, 4.7F);
        aim(p, adult);
        TitanCombat.handleAction(p, false, 1);
        ticks(p, 11);
        h.assertFalse(TitanCombat.holding(p), "Adult body would penetrate the ceiling while lifted");
        // Removed so that the chicken is the only candidate for the next aim.
        adult.discard();

        var small = h.spawn(EntityType.CHICKEN, 4.5F, 1.0F, 4.7F);
        small.setNoAi(true);
        aim(p, small);
        TitanCombat.handleAction(p, false, 2);
        ticks(p, 11);
        h.assertTrue(TitanCombat.holding(p) && TitanGrabPlacement.free(p, small, small.position()),
                "A small mob fits in the same opening; the grip is not globally disabled");
        // Toggling while holding acts as the retract; the assertion expects the held mob's gravity
        // to be restored.
        TitanCombat.toggle(p);
        h.assertFalse(small.isNoGravity(), "Small target regains gravity on retract");
        finish(h, p);
    }

    /** Walking or turning into a wall releases the victim before its body enters the wall. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void movingAndTurningIntoWallReleaseBeforePenetration(GameTestHelper h) {
        var p = pilot(h);
        var target = brute(h, 4.5F, 4.2F);
        grab(p, target, 1);
        h.assertTrue(TitanCombat.holding(p), "Initial clamp is clear");

        // This wall block is 1.5 blocks along +x from the target's x of 4.5.
        h.setBlock(6, 2, 3, Blocks.STONE); // at body height, not only at centre height
        // Moving the pilot +1 in x drags the held body towards that wall in a single step.
        p.setPos(p.position().add(1.0D, 0.0D, 0.0D));
        ticks(p, 1);
        // The wall face is at x=6 and the brute is 0.6 wide, so a body kept out of the wall has
        // its centre at about 5.7 at most; 5.71 leaves a small tolerance.
        h.assertTrue(!TitanCombat.holding(p) && !target.isNoGravity() && TitanGrabPlacement.free(p, target, target.position())
                && target.getX() < h.absoluteVec(new Vec3(5.71D, 0.0D, 0.0D)).x,
                "Walking towards a wall clips the body before the wall and releases it");
        // Ends the first scenario. The next pilot() call re-clears the room, which also removes
        // the stone at (6,2,3).
        target.discard();
        TitanCombat.onLogout(p);

        p = pilot(h);
        target = brute(h, 4.5F, 4.2F);
        grab(p, target, 1);
        h.setBlock(4, 2, 3, Blocks.STONE);
        // Yaw 90 faces -x, the side where the stone at x=4 was just placed.
        p.yBodyRot = 90.0F; // a fast turn would rotate the lifted body through a wall in one tick
        ticks(p, 1);
        h.assertTrue(!TitanCombat.holding(p) && !target.isNoGravity() && TitanGrabPlacement.free(p, target, target.position()),
                "A fast turn cannot sweep the victim through a wall");
        finish(h, p);
    }

    /** A stale selection cannot pull from the old position, and repeated clamps cannot free-kill. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void targetRangeAndImmunityAreRecheckedAtContact(GameTestHelper h) {
        var p = pilot(h);
        var target = brute(h, 4.5F, 4.2F);
        aim(p, target);
        TitanCombat.handleAction(p, false, 1);
        // Three ticks is short of the 11 used by grab(), so the action has started but has not yet
        // reached contact.
        ticks(p, 3); // selected while still in range
        // z=7.8 is 5.3 blocks from the pilot's z of 2.5.
        target.setPos(h.absoluteVec(new Vec3(4.5D, 1.0D, 7.8D))); // moved out of grab range
        var escaped = target.position();
        // 3 + 8 = 11 ticks in total, the same span grab() allows for a clamp.
        ticks(p, 8);
        h.assertTrue(!TitanCombat.holding(p) && target.position().equals(escaped),
                "A victim that left actual grab range is not pulled back from the old selection");
        target.discard();

        target = brute(h, 4.5F, 4.2F);
        grab(p, target, 2);
        h.assertTrue(TitanCombat.holding(p), "Fresh reachable target is held");
        // After 60 ticks the clamp is expected to have ended on its own.
        ticks(p, 60); // mob hold limit
        h.assertTrue(!TitanCombat.holding(p) && !target.isNoGravity(), "Mob timeout restores gravity");
        float health = target.getHealth();
        aim(p, target);
        // Re-aims at the same brute straight after the timeout; an unchanged health value shows no
        // damage was dealt in place of the clamp.
        TitanCombat.handleAction(p, false, 3);
        ticks(p, 11);
        h.assertTrue(!TitanCombat.holding(p) && target.getHealth() == health,
                "Timeout preserves re-grab immunity, without substituting free damage");
        finish(h, p);
    }

    /** Two independent inputs cannot both claim/control one mob. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void twoPilotsCannotOwnTheSameVictim(GameTestHelper h) {
        var first = pilot(h);
        // Both pilots come from pilot() and so stand at the same spot with the same facing.
        var second = pilot(h);
        var target = brute(h, 4.5F, 4.2F);
        aim(first, target);
        aim(second, target);
        TitanCombat.handleAction(first, false, 1);
        TitanCombat.handleAction(second, false, 1);
        // Seven ticks is enough for contact, as the player-limit test also shows.
        ticks(first, 7);
        ticks(second, 7);
        h.assertTrue(TitanCombat.holding(first) && !TitanCombat.holding(second),
                "Simultaneous wind-ups cannot create competing clamps");
        TitanCombat.toggle(first);
        h.assertFalse(target.isNoGravity(), "Single owner releases without a stale second owner");
        // Brings the second pilot to 11 ticks after its first action, as in grab(), before it
        // tries again.
        ticks(second, 4);
        aim(second, target);
        TitanCombat.handleAction(second, false, 2);
        ticks(second, 11);
        h.assertFalse(TitanCombat.holding(second), "Re-grab immunity is shared between pilots");
        // The first pilot is still active, so it is logged out here; finish() only handles the
        // second.
        TitanCombat.onLogout(first);
        finish(h, second);
    }

    /** Every explicit end/preemption path restores the victim's exact original gravity. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void allPilotExitPathsRestoreOriginalGravity(GameTestHelper h) {
        // Six exit paths: toggle, removing the helmet then ticking, logout, dimension change,
        // death then ticking, and login. Each run builds a fresh pilot and target.
        for (int mode = 0; mode < 6; mode++) {
            var p = pilot(h);
            var target = brute(h, 4.5F, 4.2F);
            // Odd modes start the target with NoGravity already set, so restoring a plain false
            // would fail; for example, mode 3 expects true after cleanup.
            boolean originalNoGravity = (mode % 2) == 1;
            target.setNoGravity(originalNoGravity);
            grab(p, target, 1);
            h.assertTrue(TitanCombat.holding(p), "Held before cleanup mode " + mode);
            switch (mode) {
                case 0 -> TitanCombat.toggle(p);
                // The exit is expected on the next tick once a piece of the armour set is missing.
                case 1 -> { p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY); ticks(p, 1); }
                case 2 -> TitanCombat.onLogout(p);
                case 3 -> TitanCombat.onDimensionChange(p);
                case 4 -> { p.setHealth(0.0F); ticks(p, 1); }
                case 5 -> TitanCombat.onLogin(p);
            }
            h.assertTrue(!TitanCombat.holding(p) && target.isNoGravity() == originalNoGravity
                            && TitanGrabPlacement.free(p, target, target.position()),
                    "Exit restores original (not always false) gravity in a free position: " + mode);
            target.discard();
            TitanCombat.onLogout(p);
        }
        h.succeed();
    }

    /** Victim-owned exits release the owner; a pilot teleport never drags the victim along. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void independentVictimExitAndPilotTeleportNeverDragAcrossWorld(GameTestHelper h) {
        // The victim is a second joined player; its own mechanic state is logged out, and it is
        // switched from the creative mode pilot() gives it to survival.
        var p = pilot(h);
        var victim = pilot(h);
        TitanCombat.onLogout(victim);
        victim.setGameMode(GameType.SURVIVAL);
        victim.setPos(h.absoluteVec(new Vec3(4.5D, 1.0D, 4.2D)));
        // The PvP setting is restored in finally, so later tests see the server's previous value
        // even if an assertion throws.
        boolean previousPvp = p.server.isPvpAllowed();
        p.server.setPvpAllowed(true);
        try {
            grab(p, victim, 1);
            h.assertTrue(TitanCombat.holding(p), "Player can be held when PvP permits it");
            // The event is raised for the victim, not the pilot, and the owner must let go at
            // once.
            TitanCombat.onDimensionChange(victim);
            h.assertTrue(!TitanCombat.holding(p) && !victim.isNoGravity(),
                    "Victim's own dimension event releases the owner immediately");
        } finally {
            p.server.setPvpAllowed(previousPvp);
        }
        victim.discard();

        var target = brute(h, 4.5F, 4.2F);
        grab(p, target, 2);
        var before = target.position();
        // A 7-block jump in z within one tick; the victim must stay exactly where it was.
        p.setPos(p.position().add(0.0D, 0.0D, 7.0D)); // teleport the pilot away from the victim
        ticks(p, 1);
        h.assertTrue(!TitanCombat.holding(p) && !target.isNoGravity() && target.position().equals(before),
                "Pilot teleport releases in place, never tunnels a victim along with it");
        finish(h, p);
    }

    /** Players are held for only 25 ticks, and the global PvP gate stays intact. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void playerHoldLimitAndPvpRulesStayIntact(GameTestHelper h) {
        var p = pilot(h);
        var victim = pilot(h);
        TitanCombat.onLogout(victim);
        victim.setGameMode(GameType.SURVIVAL);
        victim.setPos(h.absoluteVec(new Vec3(4.5D, 1.0D, 4.2D)));
        boolean previousPvp = p.server.isPvpAllowed();
        try {
            // With PvP off, grab() must leave no hold.
            p.server.setPvpAllowed(false);
            grab(p, victim, 1);
            h.assertFalse(TitanCombat.holding(p), "PvP-disabled server rejects player grabs");

            p.server.setPvpAllowed(true);
            // Re-aiming and acting at once checks that the rejected attempt left nothing that
            // blocks this one.
            aim(p, victim); // a refusal above must not create a hidden failure backoff
            TitanCombat.handleAction(p, false, 2);
            ticks(p, 7);
            h.assertTrue(TitanCombat.holding(p), "Player clamped at contact");
            // Contact came after the 7 ticks above; 24 more ticks still hold, and the 25th
            // releases, as the next two assertions check.
            ticks(p, 24);
            h.assertTrue(TitanCombat.holding(p), "Player remains held before the configured limit");
            ticks(p, 1);
            h.assertTrue(!TitanCombat.holding(p) && !victim.isNoGravity(), "Player limit stays exactly 25 ticks, not the longer mob limit");
        } finally {
            p.server.setPvpAllowed(previousPvp);
            TitanCombat.onLogout(p);
            TitanCombat.onLogout(victim);
        }
        h.succeed();
    }

    /** Removing a held entity cannot leave NoGravity set or stale ownership behind. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void removedVictimDoesNotKeepNoGravityOrStaleOwnership(GameTestHelper h) {
        var p = pilot(h);
        var target = brute(h, 4.5F, 4.2F);
        grab(p, target, 1);
        // The discarded object stays referenced here so that its gravity flag can still be read
        // after removal.
        target.discard();
        ticks(p, 1);
        h.assertTrue(!TitanCombat.holding(p) && !target.isNoGravity(),
                "Even removed references get their original gravity restored");
        var next = brute(h, 4.5F, 4.2F);
        // A new target with sequence 2 shows that the pilot can clamp again after losing a victim
        // this way.
        grab(p, next, 2);
        h.assertTrue(TitanCombat.holding(p), "Missing victim does not wedge the clamp state");
        finish(h, p);
    }

    /** Cross-dimension clones must not inherit the temporary clamp NoGravity bit. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void dimensionCopyNeverInheritsTemporaryNoGravity(GameTestHelper h) {
        var p = pilot(h);
        var target = brute(h, 4.5F, 4.2F);
        grab(p, target, 1);
        h.assertTrue(TitanCombat.holding(p) && target.isNoGravity(), "Victim held before portal travel");
        // The travel event is posted on the bus directly instead of using a real portal;
        // Level.NETHER is only the destination the event carries.
        NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(target, Level.NETHER));
        // restoreFrom copies the old entity's saved data onto a fresh brute, as a dimension change
        // clones it, so the copy shows which flags would carry over.
        var copy = new PiglinBrute(EntityType.PIGLIN_BRUTE, h.getLevel());
        copy.restoreFrom(target);
        h.assertTrue(!TitanCombat.holding(p) && !target.isNoGravity() && !copy.isNoGravity(),
                "Registered pre-travel hook restores gravity before dimension cloning");
        finish(h, p);
    }

    /** A block placed into the held body releases the victim at a nearby free position. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void newlyPlacedBlockReleasesThroughNearestLocalExit(GameTestHelper h) {
        var p = pilot(h);
        var target = brute(h, 4.5F, 4.2F);
        grab(p, target, 1);
        // The clamped position; the stone below is placed into the held body, and the release
        // point must lie within 1.5 blocks of here.
        var before = target.position();

        // Place a block where the held victim currently is; the next tick must release it nearby.
        h.setBlock(5, 2, 3, Blocks.STONE);
        ticks(p, 1);
        h.assertTrue(!TitanCombat.holding(p) && !target.isNoGravity()
                        && TitanGrabPlacement.free(p, target, target.position())
                        && target.position().distanceTo(before) < 1.5D,
                "A newly enclosing block triggers a local free exit, not continued suffocation in the clamp");
        finish(h, p);
    }

    /** Large/boss/mounted exclusions and the deliberate zero-displacement shove feedback. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void bossesAndMountedTargetsAreNotLiftedAndAnchoredShoveStillHurts(GameTestHelper h) {
        var p = pilot(h);
        // A ravager with knockback resistance set to 1.0 stays put when shoved, yet it must still
        // lose health.
        var giant = h.spawn(EntityType.RAVAGER, 4.5F, 1.0F, 4.8F);
        giant.setNoAi(true);
        giant.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
        float health = giant.getHealth();
        aim(p, giant);
        TitanCombat.handleAction(p, false, 1);
        // Fourteen ticks, more than grab()'s 11, lets the shove against this too-large target
        // resolve.
        ticks(p, 14);
        h.assertTrue(!TitanCombat.holding(p) && !giant.isNoGravity() && giant.getHealth() < health
                        && giant.getDeltaMovement().lengthSqr() == 0.0D,
                "Large immovable target takes shove damage even with zero displacement");
        giant.discard();

        var boss = h.spawn(EntityType.WITHER, 4.5F, 1.0F, 5.0F);
        boss.setNoAi(true);
        // Checks that the tag has the wither and that isTooLargeToLift agrees with it.
        h.assertTrue(boss.getType().is(TitanCombat.UNLIFTABLE) && TitanCombat.isTooLargeToLift(boss),
                "The loaded extendable exclusion tag contains vanilla bosses");
        boss.discard();
        // Boss exclusion still applies to an entity that reports a boss type but has a small body.
        var compactTagged = new PiglinBrute(EntityType.PIGLIN_BRUTE, h.getLevel()) {
            @Override public EntityType<?> getType() {
                return EntityType.WITHER;
            }
        };
        h.assertTrue(compactTagged.getBbHeight() < 2.8F && TitanCombat.isTooLargeToLift(compactTagged),
                "Boss tagging excludes a compact body independently of dimensions");

        var rider = brute(h, 4.5F, 4.2F);
        var vehicle = h.spawn(EntityType.PIG, 4.5F, 1.0F, 4.2F);
        vehicle.setNoAi(true);
        // Forced riding links the two without the usual mount checks; then both the passenger and
        // the vehicle must be refused.
        rider.startRiding(vehicle, true);
        h.assertTrue(TitanCombat.isTooLargeToLift(rider) && TitanCombat.isTooLargeToLift(vehicle),
                "Neither passengers nor their vehicle can be torn out of a mount stack");
        finish(h, p);
    }


    /** A shove whose damage is rejected applies no slow or impulse either. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void blockedShoveNeverAppliesFreeControl(GameTestHelper h) {
        var p = pilot(h);
        // Survival mode is used for this pilot, where pilot() would otherwise leave it in
        // creative.
        p.setGameMode(GameType.SURVIVAL);
        var giant = h.spawn(EntityType.RAVAGER, 4.5F, 1.0F, 4.8F);
        giant.setNoAi(true);
        // Invulnerability makes the shove damage fail, so the slow and the push must not happen
        // either.
        giant.setInvulnerable(true);
        float health = giant.getHealth();
        aim(p, giant);
        TitanCombat.handleAction(p, false, 1);
        ticks(p, 14);
        h.assertTrue(giant.getHealth() == health && giant.getDeltaMovement().lengthSqr() == 0.0D
                        && !giant.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "Rejected shove damage cannot grant a free slow or impulse");
        finish(h, p);
    }

    /** Driven through the real server tick, with the pilot walking until a wall appears. */
    @GameTest(templateNamespace = "taranarmor", template = "test_room", timeoutTicks = 70)
    public static void liveHoldFollowsWalkingAndDropsAtWall(GameTestHelper h) {
        var p = pilot(h);
        // A brute with no free will stays in place during the real server ticks.
        var target = h.spawnWithNoFreeWill(EntityType.PIGLIN_BRUTE, 4.5F, 1.0F, 4.2F);
        // One-element arrays let the tick lambda update values that Java requires to be
        // effectively final.
        boolean[] acquired = {false};
        boolean[] released = {false};
        Vec3[] firstGrip = {null};
        double[] travel = {0};
        h.onEachTick(() -> {
            // From tick 8 until the release, the pilot creeps 0.025 blocks per tick along +x.
            if (h.getTick() >= 8 && !released[0]) p.setPos(p.position().add(0.025D, 0.0D, 0.0D));
            p.setYRot(0.0F); p.yBodyRot = 0.0F;
            // doTick runs the player's own tick; TitanCombat.tick is never called in this test.
            p.doTick();
            if (h.getTick() == 1) TitanCombat.handleAction(p, false, 1);
            // The wall appears on tick 15, in the pilot's path along +x.
            if (h.getTick() == 15) h.setBlock(6, 2, 3, Blocks.STONE);
            if (TitanCombat.holding(p)) {
                if (!acquired[0]) firstGrip[0] = target.position();
                acquired[0] = true;
                // Tracks the largest distance the victim moved from where it was first gripped, so
                // the check holds even after motion stops at the wall.
                travel[0] = Math.max(travel[0], target.position().distanceTo(firstGrip[0]));
                h.assertTrue(TitanGrabPlacement.free(p, target, target.position()),
                        "Held body stays outside blocks on every live tick");
            } else if (acquired[0]) released[0] = true;
        });
        // At tick 40, up to 32 steps of 0.025 (0.8 blocks) were possible; more than 0.2 of carried
        // travel must be seen.
        h.runAfterDelay(40L, () -> {
            h.assertTrue(acquired[0] && released[0] && travel[0] > 0.2D && !target.isNoGravity()
                            && TitanGrabPlacement.free(p, target, target.position()),
                    "Live walking carries the victim until obstruction, then restores real gravity: " + travel[0]);
            // A fixed marker line written to standard output.
            System.out.println("TITAN_GRAB_LIVE_PASS: followed walking, released at wall, gravity restored");
            finish(h, p);
        });
    }

    /**
     * Aims, starts the action and runs 11 mechanic ticks, enough for contact in these tests.
     */
    private static void grab(ServerPlayer p, LivingEntity target, int sequence) {
        aim(p, target);
        TitanCombat.handleAction(p, false, sequence);
        ticks(p, 11);
    }

    private static void aim(ServerPlayer p, LivingEntity target) {
        // The vector runs from the pilot's eyes to the centre of the target's bounding box, not to
        // its feet.
        var direction = target.getBoundingBox().getCenter().subtract(p.getEyePosition());
        // Yaw 0 faces +z and yaw 90 faces -x, so a target straight ahead on +z gives atan2(0, dz)
        // = 0.
        p.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        // A positive pitch looks down, so a target below eye level gives a positive value.
        p.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
    }

    private static PiglinBrute brute(GameTestHelper h, float x, float z) {
        // Spawned at y=1.0, standing on the stone floor that pilot() lays at y=0, with AI off so
        // it neither moves nor attacks.
        var target = h.spawn(EntityType.PIGLIN_BRUTE, x, 1.0F, z);
        target.setNoAi(true);
        return target;
    }

    private static void ticks(ServerPlayer p, int n) {
        // Only the mechanic's per-player update runs; the world and the entities themselves do not
        // tick.
        for (int i = 0; i < n; i++) TitanCombat.tick(p);
    }

    private static void finish(GameTestHelper h, ServerPlayer p) {
        // Logging the pilot out of the mechanic comes before succeed, so the test ends with no
        // clamp open.
        TitanCombat.onLogout(p);
        h.succeed();
    }

    /** Joins a mock-connected player wearing the full armour set, with the grab enabled. */
    private static ServerPlayer pilot(GameTestHelper h) {
        // A complete stone platform and clear upright pocket.
        for (int x = 2; x <= 7; x++) for (int z = 1; z <= 8; z++) {
            // A stone floor at y=0 and air from y=1 to 6 over x 2–7, z 1–8; this also wipes blocks
            // that earlier steps of the same test placed.
            h.setBlock(x, 0, z, Blocks.STONE);
            for (int y = 1; y <= 6; y++) h.setBlock(x, y, z, Blocks.AIR);
        }
        // A random UUID keeps several pilots in one test apart as separate players.
        var cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "titan-grab-test"), false);
        var p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        var connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel gives the connection an in-memory Netty pipeline, so joining and
        // sending packets need no socket.
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.CREATIVE);
        // Standing at z=2.5 facing +z, so brutes spawned at z 4.2 are 1.7 blocks ahead.
        p.setPos(h.absoluteVec(new Vec3(4.5D, 1.0D, 2.5D)));
        p.setYRot(0.0F); p.setXRot(0.0F); p.yBodyRot = 0.0F; p.yBodyRotO = 0.0F;
        p.setOnGround(true);
        // All four slots get the matching armour piece.
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
        // The grab is turned on for this pilot here.
        TitanCombat.toggle(p); // explicit opt-in
        // Thirty-eight mechanic ticks run before the pilot is returned, so every test starts from
        // the state they leave.
        ticks(p, 38);
        return p;
    }
}
