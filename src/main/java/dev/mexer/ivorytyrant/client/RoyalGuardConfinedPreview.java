/*
 * Drives a scripted client-side test of the royal guard escort in tight spaces, and runs only when
 * a JVM system property turns it on. The client tick skips onboarding, creates a flat creative
 * world and records the local player as owner. It also counts visible guard boxes that overlap
 * blocks, takes requested screenshots and stops the game at the end. The server tick builds the
 * course once, then advances an age counter that moves the player and, through a switch, starts
 * scenarios, lands attacks and runs checks. monitor() samples every guard after each step. The two
 * threads share state through the volatile fields, and damage() reports each shield outcome back
 * to hit().
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.logging.LogUtils;

import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalGuardEntity;
import dev.mexer.ivorytyrant.RoyalGuardEscort;
import dev.mexer.ivorytyrant.RoyalGuardPlacement;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.DamageBridge;
import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.ServerTickEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Repeatable confined-space QA: real damage, actual motion, and collision samples. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardConfinedPreview {
    /**
     * Set once the world creation request has been issued, so the title screen never triggers a
     * second world.
     */
    private static boolean started;
    /**
     * False until setup() has built the course; the server tick that runs setup does not advance
     * age.
     */
    private static boolean ready;
    /**
     * The volatile fields are written on one tick thread and read on the other, for example age on
     * the server and in the client's FOV and log lines.
     */
    private static volatile boolean done;
    private static volatile int age;
    private static volatile UUID owner;
    /**
     * Name of the next screenshot, without extension; the server switch sets it and the client
     * grabs it once, then clears it.
     */
    private static volatile String shot;
    /**
     * Camera mode the client reapplies every tick, so server-side scenario changes take effect on
     * the client.
     */
    private static volatile CameraType camera = CameraType.FIRST_PERSON;
    private static int passes;
    private static int failures;
    /**
     * Guard-tick counts gathered by monitor() and judged only in the final summary at age 1470.
     */
    private static int samples;
    private static int retreatSamples;
    /**
     * Client-side counterparts, kept separate because they are updated on the render thread.
     */
    private static volatile int clientSamples;
    private static volatile int clientCollisions;
    private static int collisionTicks;
    private static int pathDuringReturn;
    private static int escapedWalls;
    /**
     * Shield-blocked damage from the last hit; hit() resets it to -1 so a missing event can never
     * match an expected value.
     */
    private static float blocked;
    private static boolean received;
    private static Zombie attacker;
    /**
     * UUID of the single guard that intercepted the most recent fully blocked hit, tracked so
     * monitor() can flag when that guard enters reserve.
     */
    private static UUID actionGuard;
    private static boolean actionReserved;
    private static String scenario = "setup";
    /**
     * Last non-reserved position per guard, used to test whether a short step passed through a
     * wall.
     */
    private static final Map<UUID, Vec3> lastVisible = new HashMap<>();

    private static boolean enabled() {
        // Boolean.getBoolean is true only if the property exists and equals "true" ignoring case,
        // so every handler is inert by default.
        return Boolean.getBoolean("aegis.royal-guard.confined-preview");
    }

    /**
     * Tallies the result into passes or failures and logs it with a fixed prefix, so a run can be
     * graded from the log alone.
     */
    private static void check(boolean condition, String message) {
        if (condition) passes++;
        else failures++;
        LogUtils.getLogger().info("GUARD_CONFINED_QA {}: {}", condition ? "PASS" : "FAIL", message);
    }

    @SubscribeEvent
    public static void client(ClientTickEvent.Post event) {
        if (!enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        // Replaces the first-launch accessibility screen with the title screen, once no loading
        // overlay is showing.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // World creation waits for the title screen with no overlay; the timestamp in the name
        // keeps each run's save separate.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(4);
            mc.options.simulationDistance().set(5);
            mc.options.fov().set(70);
            mc.options.framerateLimit().set(60);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // Seed 5241 on the flat preset gives the same terrain every run, and setup()
            // overwrites the course area anyway.
            mc.createWorldOpenFlows().createFreshLevel("guard-confined-qa-" + System.currentTimeMillis(),
                    new LevelSettings("Guard confined motion QA", GameType.CREATIVE, false,
                            Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241L, false, false),
                    r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT)
                            .value().createWorldDimensions(),
                    mc.screen);
        }
        // Waits past 35 player ticks before recording the owner; the server tick does nothing
        // until owner is set, so this also gates setup().
        if (owner == null && mc.player != null && mc.player.tickCount > 35) {
            owner = mc.player.getUUID();
            mc.options.hideGui = true;
        }
        if (mc.player != null && mc.level != null) {
            mc.options.setCameraType(camera);
            // FOV widens to 90 from age 1060, which covers the sprinting scenario and its
            // first-person screenshot at 1083.
            mc.options.fov().set(age >= 1060 ? 90 : 70);
            for (Entity e : mc.level.entitiesForRendering()) {
                // Reserved guards are skipped, and a guard counts as a collision only if it is
                // rendered with alpha above 0.02 and its box, shrunk by 0.06 per side, still hits
                // blocks.
                if (e instanceof RoyalGuardEntity g && !g.isReserved()) {
                    clientSamples++;
                    if (RoyalGuardVisibility.alpha(g, 1.0F) > 0.02F
                            && !mc.level.noCollision(g, g.getBoundingBox().deflate(0.06))) {
                        clientCollisions++;
                        // Only the first six client intersections are logged to keep the log
                        // readable; the counter itself keeps rising.
                        if (clientCollisions <= 6) {
                            LogUtils.getLogger().warn(
                                    "GUARD_CONFINED_QA client geometry age={} pos={} return={} intercept={}",
                                    age, g.position(), g.isReturning(), g.isIntercepting());
                        }
                    }
                }
            }
            if (shot != null) {
                // The name is copied and cleared before grabbing, so each request yields exactly
                // one screenshot.
                String name = shot;
                shot = null;
                Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                        m -> LogUtils.getLogger().info("GUARD_CONFINED_QA {}", m.getString()));
            }
        }
        // Checked last, so the final tick's sampling and any pending screenshot still run before
        // the client stops.
        if (done) mc.stop();
    }

    /**
     * LOWEST priority runs after handlers at higher priorities, so the shield state read here is
     * the final outcome for this hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre event) {
        if (enabled() && event.getEntity().getUUID().equals(owner)) {
            received = true;
            DamageContainer container = DamageBridge.current(event.getEntity());
            // Records the blocked amount only when a shield result exists, is not cancelled and
            // reports a block; every other case records 0.
            blocked = container != null && container.shield != null && !container.shield.isCanceled() && container.shield.getBlocked() ? container.shield.getBlockedDamage() : 0.0F;
        }
    }

    /**
     * Teleports with pitch 4, aligns head and body yaw, zeroes velocity and marks the player
     * grounded, so each scripted step is a clean pose with no leftover motion.
     */
    private static void place(ServerPlayer p, double x, double y, double z, float yaw) {
        p.teleportTo(p.serverLevel(), x, y, z, yaw, 4.0F);
        p.setYHeadRot(yaw);
        p.yBodyRot = yaw;
        p.setOnGround(true);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Places both halves of a south-facing oak door at z=5 and y 80 to 81; flag 3 also notifies
     * neighbours, unlike the flag 2 used for the rest of the course.
     */
    private static void door(ServerPlayer p, int x, boolean open) {
        BlockState state = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.OPEN, open);
        for (int y = 80; y <= 81; y++) {
            p.serverLevel().setBlock(new BlockPos(x, y, 5),
                    state.setValue(DoorBlock.HALF, y == 80 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER), 3);
        }
    }

    /**
     * Builds a one-block-wide corridor along z from -5 to 14, with stone brick walls at x-1 and
     * x+1 and a ceiling at y=82.
     */
    private static void corridor(ServerPlayer p, int x) {
        for (int z = -5; z <= 14; z++) {
            for (int y = 80; y <= 82; y++) {
                for (int side : new int[] {-1, 1}) {
                    p.serverLevel().setBlock(new BlockPos(x + side, y, z),
                            Blocks.STONE_BRICKS.defaultBlockState(), 2);
                }
            }
            // Every third z gets a sea lantern in the ceiling; Java's remainder keeps z=-3 at 0 as
            // well.
            p.serverLevel().setBlock(new BlockPos(x, 82, z),
                    (z % 3 == 0 ? Blocks.SEA_LANTERN : Blocks.SMOOTH_STONE).defaultBlockState(), 2);
        }
        // The door starts open so guards can pass the doorway until the closing-door scenario
        // shuts it at age 822.
        door(p, x, true);
    }

    private static void setup(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        // Fixed time of day with the daylight cycle and mob spawning turned off, so lighting and
        // entities stay the same across runs.
        l.setDayTime(3000L);
        l.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, p.server);
        // A smooth stone floor at y=79 spans every course area, from x -4 to 85.
        for (int x = -4; x <= 85; x++) {
            for (int z = -6; z <= 18; z++) {
                l.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            }
        }
        corridor(p, 0);
        corridor(p, 60);
        // Fills a solid block and carves an L-shaped passage through it: north along x=20 up to
        // z=5, then east along z=5 to x=31. Passage cells keep only the y=82 ceiling.
        for (int x = 19; x <= 32; x++) {
            for (int z = -5; z <= 6; z++) {
                boolean passage = (x == 20 && z <= 5) || (z == 5 && x >= 20 && x <= 31);
                for (int y = 80; y <= 82; y++) {
                    if (passage && y < 82) continue;
                    l.setBlock(new BlockPos(x, y, z), (passage && y == 82 && (x + z) % 3 == 0)
                            ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState(), 2);
                }
            }
        }
        // Four south-facing stair rows at z 4 to 7 rise one block per row on brick supports; a
        // solid landing at z 8 to 16 tops out at y=84, matching stairHeight's upper bound.
        for (int z = 4; z <= 7; z++) {
            for (int x = 37; x <= 43; x++) {
                for (int y = 80; y < 80 + (z - 4); y++) l.setBlock(new BlockPos(x, y, z),
                        Blocks.STONE_BRICKS.defaultBlockState(), 2);
                l.setBlock(new BlockPos(x, 80 + (z - 4), z),
                        Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH), 2);
            }
        }
        for (int z = 8; z <= 16; z++) {
            for (int x = 37; x <= 43; x++) {
                for (int y = 80; y <= 83; y++) l.setBlock(new BlockPos(x, y, z),
                        Blocks.STONE_BRICKS.defaultBlockState(), 2);
            }
        }
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
        // Survival mode is needed so the attacker's hits deal real damage that the shield logic
        // can block.
        p.setGameMode(GameType.SURVIVAL);
        // The attacker is a frozen, invulnerable and silent zombie that exists only as a damage
        // source and is teleported for each hit.
        attacker = new Zombie(EntityType.ZOMBIE, l);
        attacker.setNoAi(true);
        attacker.setInvulnerable(true);
        attacker.setSilent(true);
        attacker.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        attacker.moveTo(0.5, 80, 10, 180, 0);
        l.addFreshEntity(attacker);
        // The first scenario starts straight away, and age 55's formation check runs against it.
        begin(p, "door", 0.5, 80, 0, 0);
    }

    /**
     * Dismisses any existing escort and starts a fresh one at the new spot. It also clears last
     * positions and the tracked interceptor so the previous scenario cannot affect the next, and
     * parks the attacker 10 blocks further along +z.
     */
    private static void begin(ServerPlayer p, String name, double x, double y, double z, float yaw) {
        RoyalGuardEscort.dismiss(owner);
        place(p, x, y, z, yaw);
        RoyalGuardEscort.start(p, true);
        scenario = name;
        lastVisible.clear();
        actionGuard = null;
        actionReserved = false;
        attacker.moveTo(x, y, z + 10, 180, 0);
        LogUtils.getLogger().info("GUARD_CONFINED_QA BEGIN {} age={}", name, age);
    }

    private static void hit(ServerPlayer p, double x, double y, double z, String label, float expected) {
        // The attacker faces opposite the player's yaw, so it appears to strike head-on from the
        // given position.
        attacker.moveTo(x, y, z, p.getYRot() + 180.0F, 0.0F);
        // Clearing invulnerability time and restoring full health makes each 8-point hit
        // independent of earlier ones.
        p.invulnerableTime = 0;
        p.setHealth(p.getMaxHealth());
        p.setDeltaMovement(Vec3.ZERO);
        received = false;
        blocked = -1.0F;
        p.hurt(p.damageSources().mobAttack(attacker), 8.0F);
        // Passes only if damage() fired and reported a block within 0.001 of the expected amount;
        // expected 8 means fully blocked, 0 means not blocked.
        check(received && Math.abs(blocked - expected) < 0.001, label + " blocked=" + blocked);
        // On a full block, health must be unchanged and exactly one guard must be intercepting;
        // that guard becomes the one monitor() watches for reserve entry.
        if (expected == 8.0F) {
            check(p.getHealth() == p.getMaxHealth(), label + " health preserved");
            List<RoyalGuardEntity> active = RoyalGuardEscort.guards(owner).stream()
                    .filter(RoyalGuardEntity::isIntercepting).toList();
            check(active.size() == 1, label + " single interceptor");
            if (active.size() == 1) {
                actionGuard = active.get(0).getUUID();
                actionReserved = false;
            }
        }
        LogUtils.getLogger().info("GUARD_CONFINED_QA HIT owner={} guards={}", p.position(),
                RoyalGuardEscort.guards(owner).stream()
                        .map(g -> g.position() + " block=" + g.isIntercepting()).toList());
    }

    private static void formation(ServerPlayer p, String label) {
        List<RoyalGuardEntity> guards = RoyalGuardEscort.guards(owner);
        // Horizontal facing vector from the player's yaw; pitch is ignored by passing 0.
        Vec3 forward = Vec3.directionFromRotation(0.0F, p.getYRot());
        check(guards.size() == 2 && guards.stream().noneMatch(g -> g.isReserved()
                || g.isIntercepting() || g.isReturning()), label + " both guards visibly back in formation");
        // Each guard must lie more than 0.5 blocks behind the player along its facing and within
        // about 4.47 blocks, since the squared distance must stay under 20.
        check(guards.size() == 2 && guards.stream().allMatch(g -> g.position().subtract(p.position())
                .dot(forward) < -0.5 && g.distanceToSqr(p) < 20.0), label + " rear positions, not side detours");
        LogUtils.getLogger().info("GUARD_CONFINED_QA FORMATION {} owner={} guards={}", label, p.position(),
                guards.stream().map(g -> g.position() + " reserved=" + g.isReserved()
                        + " yaw=" + g.getYRot()).toList());
    }

    private static void monitor(ServerPlayer p) {
        for (RoyalGuardEntity g : RoyalGuardEscort.guards(owner)) {
            // Latches true once the tracked interceptor goes into reserve; it is reset only by
            // begin() or a new full block.
            if (g.getUUID().equals(actionGuard) && g.isReserved()) actionReserved = true;
            // Reserved guards are not sampled, and their last position is dropped so that
            // reappearing elsewhere does not count as a wall crossing.
            if (g.isReserved()) {
                lastVisible.remove(g.getUUID());
                continue;
            }
            samples++;
            // Server-side overlap test, with a tighter 0.015 shrink than the client's 0.06.
            if (!g.level().noCollision(g, g.getBoundingBox().deflate(0.015))) {
                collisionTicks++;
                if (collisionTicks < 8) {
                    LogUtils.getLogger().error("GUARD_CONFINED_QA collision age={} pos={}", age, g.position());
                }
            }
            if (g.isReturning()) {
                retreatSamples++;
                // A returning guard with a path still in progress counts as a pathfinder detour.
                if (!g.getNavigation().isDone()) pathDuringReturn++;
            }
            Vec3 prev = lastVisible.put(g.getUUID(), g.position());
            // Only steps under 2 blocks by non-intercepting guards are tested, with the line
            // raised 0.9 above the feet; if clearLine fails, the guard moved through geometry.
            if (prev != null && !g.isIntercepting() && g.position().distanceToSqr(prev) < 4.0
                    && !RoyalGuardPlacement.clearLine(g, prev.add(0, 0.9, 0), g.position().add(0, 0.9, 0))) {
                escapedWalls++;
            }
        }
    }

    /**
     * Feet height for a player centred at z on the staircase, judged from the leading edge 0.3
     * ahead. For example, z=5.0 gives a leading edge of 5.3 and a height of 80+1+0.5=81.5, z=3.5
     * stays at 80, and z=7.8 reaches 84.
     */
    private static double stairHeight(double z) {
        double leading = z + 0.3;
        return leading < 4.0 ? 80.0
                : leading >= 8.0 ? 84.0
                : 80.0 + Math.floor(leading - 4.0) + (leading % 1.0 < 0.5 ? 0.5 : 1.0);
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        if (!enabled() || owner == null || done) return;
        ServerPlayer p = event.getServer().getPlayerList().getPlayer(owner);
        if (p == null) return;
        // The first server tick with the owner online only builds the course; age starts counting
        // on the next tick.
        if (!ready) {
            setup(p);
            ready = true;
            return;
        }
        age++;
        // The door run walks z from 0 to 8.8 at 0.08 per tick, so at the age-110 hit the player is
        // at z=4.0 and the attacker 2.5 ahead.
        if (age >= 60 && age <= 170) place(p, 0.5, 80, (age - 60) * 0.08, 0);
        // The corner run goes north up x=20.5 to z=5.5, then turns to yaw -90 and moves along x
        // through the L passage.
        if (age >= 300 && age <= 350) place(p, 20.5, 80, 0.5 + (age - 300) * 0.10, 0);
        if (age >= 351 && age <= 440) place(p, 20.5 + (age - 350) * 0.10, 80, 5.5, -90);
        // The stair climb goes from z 0.5 to 10.0 at 0.1 per tick, with height taken from
        // stairHeight so the player rides the steps.
        if (age >= 550 && age <= 645) {
            double z = 0.5 + (age - 550) * 0.10;
            place(p, 40.5, stairHeight(z), z, 0);
        }
        // Walks to z=5.8, just past the door at z=5, and holds there while the door closes at 822
        // and the through-door hit lands at 845, then moves on.
        if (age >= 780 && age <= 815) place(p, 60.5, 80, 3.0 + (age - 780) * 0.08, 0);
        if (age >= 816 && age <= 870) place(p, 60.5, 80, 5.8, 0);
        if (age >= 871 && age <= 900) place(p, 60.5, 80, 5.8 + (age - 870) * 0.12, 0);
        // Sprinting at 0.12 per tick from z=0 to 14.4; sprint is cleared on the tick after the run
        // ends.
        if (age >= 1060 && age <= 1180) {
            p.setSprinting(true);
            place(p, 80.5, 80, (age - 1060) * 0.12, 0);
        }
        if (age == 1181) p.setSprinting(false);
        // The descent walks z from 10.0 back to 0.5 facing yaw 180.
        if (age >= 1310 && age <= 1405) {
            double z = 10.0 - (age - 1310) * 0.10;
            place(p, 40.5, stairHeight(z), z, 180);
        }

        switch (age) {
            // Screenshot requests come a few ticks after each hit, so the client captures the
            // interception under way.
            case 55 -> formation(p, "before door");
            case 110 -> hit(p, 0.5, 80, 6.5, "walking toward open doorway", 8.0F);
            case 113 -> shot = "guard-door-intercept";
            case 210 -> formation(p, "after walking through door and block");
            case 250 -> begin(p, "corner", 20.5, 80, 0.5, 0);
            case 357 -> hit(p, 23.5, 80, 5.5, "turning right in L-corridor", 8.0F);
            case 360 -> shot = "guard-corner-intercept";
            case 475 -> formation(p, "after corner and block");
            case 500 -> {
                camera = CameraType.THIRD_PERSON_FRONT;
                begin(p, "stairs", 40.5, 80, 0.5, 0);
            }
            case 588 -> hit(p, 40.5, 82.5, 6.3, "walking on lower stair", 8.0F);
            // Moves the attacker sideways to x=43, two ticks after the hit, before the screenshot
            // at 594.
            case 590 -> attacker.moveTo(43.0, 82.5, 6.3, 180, 0);
            case 594 -> shot = "guard-stairs-intercept";
            case 611 -> hit(p, 40.5, 84.0, 9.0, "second block higher on staircase", 8.0F);
            case 695 -> { formation(p, "after two stair blocks"); shot = "guard-stairs-returned"; }
            case 720 -> {
                camera = CameraType.FIRST_PERSON;
                begin(p, "closing-door", 60.5, 80, 3.0, 0);
            }
            case 817 -> hit(p, 60.5, 80, 8.0, "block just beyond doorway", 8.0F);
            // Closes the door 5 ticks after the block beyond the doorway, while the intercepting
            // guard may still be on the far side.
            case 822 -> door(p, 60, false);
            // The player turns to face the closed door, and a hit from z=3 on the other side must
            // not be blocked; yaw is restored afterwards for the scripted walk.
            case 845 -> {
                check(RoyalGuardEscort.canProtect(p), "guard ready before through-door exclusion test");
                p.setYRot(180.0F);
                p.setYHeadRot(180.0F);
                hit(p, 60.5, 80, 3.0, "frontal melee from beyond closed door", 0.0F);
                p.setYRot(0.0F);
                p.setYHeadRot(0.0F);
            }
            case 850 -> {
                // Expects the interceptor from age 817 to have gone into reserve, not routed
                // around, and the door to still be closed.
                check(actionReserved, "closed return path enters reserve, no detour");
                check(!p.serverLevel().getBlockState(new BlockPos(60, 80, 5)).getValue(DoorBlock.OPEN),
                        "guard doesn't open closed door");
                shot = "guard-closed-door";
            }
            case 980 -> formation(p, "after moving away from closed door");
            case 1010 -> {
                camera = CameraType.FIRST_PERSON;
                begin(p, "repeated-moving", 80.5, 80, 0, 0);
            }
            // Hits land every 28 ticks, 2.5 blocks ahead of the sprinting player's current z, for
            // example z=2.4 at age 1080 puts the attacker at 4.9.
            case 1080, 1108, 1136, 1164 ->
                    hit(p, 80.5, 80, p.getZ() + 2.5, "repeated moving block at " + age, 8.0F);
            case 1083 -> shot = "guard-moving-first-person-fov90";
            case 1125 -> camera = CameraType.THIRD_PERSON_FRONT;
            case 1139 -> attacker.moveTo(83.0, 80, p.getZ() + 2.5, 180, 0);
            case 1142 -> shot = "guard-repeated-block";
            case 1240 -> { formation(p, "after four moving blocks"); shot = "guard-repeated-returned"; }
            case 1260 -> begin(p, "descending-stairs", 40.5, 84.0, 10.0, 180);
            // Hits land 2.5 blocks ahead while descending, at the stair height for that z, for
            // example z=6.2 at age 1348 puts the attacker at z=3.7 and y=80.5.
            case 1348, 1371 -> hit(p, 40.5, stairHeight(p.getZ() - 2.5), p.getZ() - 2.5,
                    "block while descending at " + age, 8.0F);
            case 1350 -> attacker.moveTo(43.0, 81.0, 3.7, 0.0F, 0.0F);
            case 1354 -> shot = "guard-descending-intercept";
            case 1455 -> { formation(p, "after two descending blocks"); shot = "guard-descending-returned"; }
            // Final summary: the aggregate thresholds are checked, the escort is dismissed and
            // done is set, which stops both server handling and the client.
            case 1470 -> {
                check(samples > 1500, "continuous server geometry samples=" + samples);
                check(collisionTicks == 0, "no visible server body inside blocks, bad ticks=" + collisionTicks);
                check(escapedWalls == 0, "no physical wall crossings=" + escapedWalls);
                check(retreatSamples > 20, "actual retreat observed, samples=" + retreatSamples);
                check(pathDuringReturn == 0, "no pathfinder detour during return=" + pathDuringReturn);
                LogUtils.getLogger().info("GUARD_CONFINED_QA client samples={} geometry intersections={}",
                        clientSamples, clientCollisions);
                check(clientCollisions == 0, "no appreciable local model-box intersections=" + clientCollisions);
                RoyalGuardEscort.dismiss(owner);
                LogUtils.getLogger().info("GUARD_CONFINED_QA COMPLETE passes={} failures={}",
                        passes, failures);
                done = true;
            }
            default -> {
            }
        }
        // Sampling runs after the scripted action on every tick, including setup-free ticks
        // outside any scenario window.
        monitor(p);
    }
}
