/*
 * Runs a scripted in-game check of royal guard escorting, but only when a JVM system property is
 * set. The client tick handler skips onboarding, creates a fresh flat creative world and hands the
 * player's UUID to the server side once the player has existed for a while. The server tick
 * handler then builds a test course, advances a tick counter and moves the player through timed
 * phases: walking, a tunnel with a door, stairs, a closed door, a cliff and a flight. At fixed
 * ticks it runs checks and logs PASS or FAIL. Static fields pass data between the sides: `shot`
 * and `done` go from server to client, and `age` lets the client mirror the flight window.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.logging.LogUtils;

import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalGuardEntity;
import dev.mexer.ivorytyrant.RoyalGuardEscort;
import dev.mexer.ivorytyrant.RoyalGuardPlacement;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.ServerTickEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client distribution only, so both tick handlers run in
 * a client process, including its integrated server.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardFollowPreview {
    /**
     * Set when world creation is requested, so the title-screen branch fires once per run.
     */
    private static boolean started;
    /**
     * The first server tick after `player` is known is spent on setup and does not advance `age`.
     */
    private static boolean ready;
    private static boolean done;
    /**
     * Stays null until the client has ticked the player past 35 ticks, which keeps the server
     * handler idle.
     */
    private static UUID player;
    /**
     * Script clock, incremented once per server tick after setup; volatile because the client
     * thread reads it for the flight window.
     */
    private static volatile int age;
    private static int failures;
    /**
     * Screenshot file name written by the server thread in checkpoint and consumed by the client
     * thread; a second request before the client reads replaces the first.
     */
    private static volatile String shot;
    /**
     * Sum of per-tick guard displacement, counted only for visible guards, with each step capped
     * at one block.
     */
    private static double travelled;
    /**
     * Last seen position per guard UUID, used to measure movement between consecutive server
     * ticks.
     */
    private static final Map<UUID, Vec3> previous = new HashMap<>();
    /**
     * Guards that were reserved on the previous tick; their first visible tick is excluded, so a
     * reappearance jump counts neither as walking nor as crossing the door.
     */
    private static final Set<UUID> wasHidden = new HashSet<>();

    /**
     * Read on every tick, so the whole harness does nothing unless the JVM was started with this
     * property set to true.
     */
    private static boolean enabled() {
        return Boolean.getBoolean("aegis.royal-guard.follow-preview");
    }

    /**
     * Each failed condition adds one to `failures`, which is reported in the final COMPLETE line.
     */
    private static void check(boolean valid, String message) {
        if (!valid) {
            failures++;
            LogUtils.getLogger().error("GUARD_FOLLOW_QA FAIL: {}", message);
        } else {
            LogUtils.getLogger().info("GUARD_FOLLOW_QA PASS: {}", message);
        }
    }

    /**
     * Logs the owner position and each guard's mode, compact flag, position and path state, then
     * queues a screenshot named after the label for the next client tick.
     */
    private static void checkpoint(ServerPlayer p, String label) {
        List<RoyalGuardEntity> guards = RoyalGuardEscort.guards(p.getUUID());
        LogUtils.getLogger().info("GUARD_FOLLOW_QA {} owner={} guards={}", label, p.position(),
                guards.stream().map(g -> String.format(Locale.ROOT, "%s compact=%s pos=%.2f,%.2f,%.2f path=%s",
                        g.isReserved() ? "RESERVE" : "FOLLOW", g.isCompact(), g.getX(), g.getY(), g.getZ(),
                        g.getNavigation().isDone() ? "idle" : "moving")).toList());
        shot = "guards-" + label + ".png";
    }

    @SubscribeEvent
    public static void client(ClientTickEvent.Post event) {
        if (!enabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // On first launch the accessibility onboarding screen appears before the title screen;
        // replacing it lets the world-creation branch below start.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // Waiting for no overlay avoids creating the world while the loading overlay is still up.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(4);
            mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The timestamped name gives every run a new world, built from the flat preset with a
            // fixed seed, creative mode and peaceful difficulty.
            mc.createWorldOpenFlows().createFreshLevel("guard-follow-qa-" + System.currentTimeMillis(),
                    new LevelSettings("Guard navigation QA", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                            new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241L, false, false),
                    r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT)
                            .value().createWorldDimensions(),
                    mc.screen);
        }
        // The 35-tick wait lets the player finish spawning before the server side starts setup.
        if (player == null && mc.player != null && mc.player.tickCount > 35) {
            player = mc.player.getUUID();
            mc.options.fov().set(75);
            // Hidden GUI and the front third-person camera make the screenshots show the player
            // and nearby guards.
            mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        // The name is copied and cleared first, so each request is grabbed once.
        if (shot != null) {
            String file = shot;
            shot = null;
            Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(),
                    m -> LogUtils.getLogger().info("GUARD_FOLLOW_QA screenshot {}", m.getString()));
        }
        // Keep the client-side flying flag set while the server simulates the flight phase.
        if (mc.player != null && age >= 930 && age < 955) {
            mc.player.getAbilities().flying = true;
        }
        // The server sets `done` at age 1040; stopping the client ends the run.
        if (done) {
            mc.stop();
        }
    }

    /**
     * Pitch is fixed at 7; forcing on-ground with zero velocity stops the player falling or
     * drifting between the per-tick scripted moves.
     */
    private static void place(ServerPlayer p, double x, double y, double z, float yaw) {
        p.teleportTo(p.serverLevel(), x, y, z, yaw, 7f);
        p.setOnGround(true);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Both halves of the door at x=0, z=17 are written separately with flag 3, which updates
     * neighbours and sends the change to clients.
     */
    private static void door(ServerPlayer p, boolean open) {
        BlockState base = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.OPEN, open);
        p.serverLevel().setBlock(new BlockPos(0, 80, 17),
                base.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 3);
        p.serverLevel().setBlock(new BlockPos(0, 81, 17),
                base.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
    }

    /**
     * Builds the course: a smooth stone floor at y=79, a tunnel with walls at x=±1 and a ceiling
     * at y=82 from z=10 to 24, the door at z=17, stairs over z=28 to 30, and a platform topped at
     * y=83 over z=31 to 42. It also fixes the time of day and turns off mob spawning, equips the
     * royal armor set and starts the escort.
     */
    private static void setup(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        l.setDayTime(3000L);
        l.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, p.server);
        for (int x = -12; x <= 12; x++) {
            for (int z = -10; z <= 42; z++) {
                // Flag 2 sends the block to clients without neighbour updates.
                l.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            }
        }
        // A 1x2 tunnel with a ceiling, closed off by a door.
        for (int z = 10; z <= 24; z++) {
            for (int y = 80; y <= 82; y++) {
                for (int x : new int[] { -1, 1 }) {
                    l.setBlock(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
                }
            }
            l.setBlock(new BlockPos(0, 82, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
        }
        door(p, true);
        // Stairs up to a raised platform whose edge forms a cliff.
        for (int z = 28; z <= 30; z++) {
            for (int x = -3; x <= 3; x++) {
                for (int y = 80; y < 80 + (z - 28); y++) {
                    l.setBlock(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
                }
                l.setBlock(new BlockPos(x, 80 + (z - 28), z), Blocks.STONE_BRICK_STAIRS
                        .defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH), 2);
            }
        }
        // The platform is solid from y=80 to 82, so its top surface is y=83 and its sides at x=±3
        // drop three blocks to the floor.
        for (int z = 31; z <= 42; z++) {
            for (int x = -3; x <= 3; x++) {
                for (int y = 80; y <= 82; y++) {
                    l.setBlock(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
                }
            }
        }
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
        place(p, .5, 80, 0, 0);
        // The command runs at permission level 4 from the player's own source, so the escort is
        // owned by this player.
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4),
                "royalguards follow");
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        if (!enabled() || player == null || done) {
            return;
        }
        ServerPlayer p = event.getServer().getPlayerList().getPlayer(player);
        if (p == null) {
            return;
        }
        // Setup happens before `age` starts counting, so age 1 is the first scripted tick.
        if (!ready) {
            setup(p);
            ready = true;
            return;
        }
        age++;
        // Ticks 80–139 walk z from 0.0 to 5.9 in steps of 0.1.
        if (age >= 80 && age < 140) {
            place(p, .5, 80, 0.10f * (age - 80), 0);
        }
        // Ticks 180–384 walk z from 6.0 to 24.36 in steps of 0.09, through the tunnel and the open
        // door.
        if (age >= 180 && age < 385) {
            place(p, .5, 80, 6.0 + 0.09 * (age - 180), 0);
        }
        if (age >= 460 && age < 600) {
            double z = 24.45 + 0.09 * (age - 460);
            // The height follows the stair shape: z=28.3 gives 80.5, z=28.7 gives 81, z=29.2 gives
            // 81.5, and from z=31 it is 83 on the platform.
            double y = z < 28 ? 80 : (z < 31 ? 80 + Math.floor(z - 28) + ((z % 1) < .5 ? .5 : 1) : 83);
            place(p, .5, y, z, 0);
        }
        // The escort is dismissed and restarted with the player at z=15.5 after the door closes,
        // so the guards respawn south of the closed door.
        if (age == 680) {
            RoyalGuardEscort.dismiss(player);
            place(p, .5, 80, 15.5, 0);
            door(p, false);
            RoyalGuardEscort.start(p);
        }
        // The player steps past the closed door to z=21; the guards should not follow physically.
        if (age == 735) place(p, .5, 80, 21.0, 0);
        if (age == 850) {
            door(p, true);
            // Reopens the door and moves the player onto the floor east of the platform, below its
            // edge.
            place(p, 9.5, 80, 41.5, 0);
        }
        // Raises the player four blocks and calls onUpdateAbilities to send the flying flag to the
        // client.
        if (age == 930) {
            place(p, 9.5, 84, 41.5, 0);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
        }
        // Ticks 930–954 force flying and off-ground every tick, matching the client-side window.
        if (age >= 930 && age < 955) {
            p.getAbilities().flying = true;
            p.setOnGround(false);
        }
        if (age == 955) {
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            place(p, 8.5, 80, 37.5, 0);
        }
        List<RoyalGuardEntity> guards = RoyalGuardEscort.guards(player);
        for (RoyalGuardEntity g : guards) {
            // `put` returns the prior position, which is null the first time a guard is seen, so
            // that tick is not measured.
            Vec3 prev = previous.put(g.getUUID(), g.position());
            if (!g.isReserved() && !wasHidden.contains(g.getUUID()) && prev != null) {
                travelled += Math.min(1, g.position().distanceTo(prev));
                // Deflating the box by 0.02 keeps surface contact from counting; any remaining
                // overlap with blocks is a failure on every tick it occurs.
                if (!g.level().noCollision(g, g.getBoundingBox().deflate(0.02))) {
                    failures++;
                    LogUtils.getLogger().error("GUARD_FOLLOW_QA visible block collision: {}", g.position());
                }
                // Between ticks 736 and 849 the door is closed, so one tick moving from z<17 to
                // z>18 means passing through it.
                if (age > 735 && age < 850 && prev.z < 17 && g.getZ() > 18) {
                    failures++;
                    LogUtils.getLogger().error("GUARD_FOLLOW_QA crossed closed door while visible");
                }
            }
            if (g.isReserved()) {
                wasHidden.add(g.getUUID());
            } else {
                wasHidden.remove(g.getUUID());
            }
        }
        // Checks run after this tick's movement and tracking.
        switch (age) {
            case 65 -> {
                checkpoint(p, "01-open");
                check(guards.size() == 2 && guards.stream().noneMatch(RoyalGuardEntity::isReserved),
                        "both guards deploy");
                RoyalGuardEntity guard = guards.get(0);
                ServerLevel l = p.serverLevel();
                // The blocks at z=-6 are magma under (6,80), lava at (7,80), stone at (8,81)
                // leaving one block of headroom, and a bottom slab at (9,80) whose top is y=80.5.
                l.setBlock(new BlockPos(6, 79, -6), Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
                l.setBlock(new BlockPos(7, 80, -6), Blocks.LAVA.defaultBlockState(), 3);
                l.setBlock(new BlockPos(8, 81, -6), Blocks.STONE.defaultBlockState(), 3);
                l.setBlock(new BlockPos(9, 80, -6), Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), 3);
                check(RoyalGuardPlacement.ground(guard, new Vec3(6.5, 80, -5.5)) == null,
                        "reject magma support");
                check(RoyalGuardPlacement.ground(guard, new Vec3(7.5, 80, -5.5)) == null, "reject lava");
                check(RoyalGuardPlacement.ground(guard, new Vec3(8.5, 80, -5.5)) == null,
                        "reject insufficient headroom");
                Vec3 slab = RoyalGuardPlacement.ground(guard, new Vec3(9.5, 80, -5.5));
                check(slab != null && Math.abs(slab.y - 80.5) < .01, "accept half-slab surface");
                check(!guard.isPickable() && !guard.isPushable() && !guard.canBeSeenAsEnemy(),
                        "no interaction / push / aggro target");
            }
            case 170 -> {
                checkpoint(p, "02-follow");
                // At least five blocks of capped per-tick movement shows the guards walked rather
                // than only teleported.
                check(travelled > 5, "actual path locomotion (not only relocation)");
            }
            case 355 -> {
                checkpoint(p, "03-corridor-door");
                check(guards.stream().anyMatch(g -> !g.isReserved() && g.isCompact() && g.getZ() > 18),
                        "walk through 1x2 tunnel and open door");
            }
            case 435 -> {
                checkpoint(p, "04-corridor-end");
                check(guards.stream().allMatch(g -> !g.isReserved() && g.getZ() > 19),
                        "both guards finish tunnel");
            }
            case 655 -> {
                checkpoint(p, "05-stairs");
                // Above y=82.8 means standing on the platform top at y=83.
                check(guards.stream().allMatch(g -> !g.isReserved() && g.getY() > 82.8),
                        "both guards climb stairs");
            }
            case 730 -> checkpoint(p, "06-before-closed-door");
            case 765 -> {
                checkpoint(p, "07-closed-door");
                check(guards.stream().allMatch(g -> g.isReserved() || g.getZ() < 17),
                        "closed door isn't opened or crossed physically");
            }
            case 905 -> {
                checkpoint(p, "08-cliff");
                check(guards.stream().allMatch(g -> g.isReserved() || g.getY() > 79.8),
                        "guards stay above cliff");
                // x=14.5 lies beyond the floor, which ends at x=12, so there is nothing to stand
                // on.
                check(RoyalGuardPlacement.ground(guards.get(0), new Vec3(14.5, 80, 41.5)) == null,
                        "reject unsupported placement");
            }
            case 945 -> check(guards.stream().allMatch(RoyalGuardEntity::isReserved),
                    "flight suspends both guards");
            case 1020 -> {
                checkpoint(p, "09-return");
                check(guards.stream().noneMatch(RoyalGuardEntity::isReserved), "grounded guards return");
            }
            // Removing the helmet at 1030 should end the escort by 1035.
            case 1030 -> p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            case 1035 -> check(RoyalGuardEscort.guards(player).isEmpty(), "armor removal cleans session");
            case 1040 -> {
                // Sets `done`, so the server handler stops and the client quits on its next tick.
                LogUtils.getLogger().info("GUARD_FOLLOW_QA COMPLETE failures={} walkedDistance={}",
                        failures, travelled);
                done = true;
            }
            default -> {
            }
        }
    }
}
