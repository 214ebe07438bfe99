/*
 * Works as two event handlers that share only static fields. The client handler creates the world,
 * records the local player's UUID, and once the server side reports the stage as ready, positions
 * a fixed camera and grabs screenshots. The server handler builds the stage, counts age in server
 * ticks and runs the timeline of summons, dismissals and checks. owner, age and done are volatile
 * because one thread writes them and the other reads them. When done is set, the client restores
 * the player camera and stops the game.
 */
package dev.mexer.ivorytyrant;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.ServerTickEvent;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scripted client run that creates a flat world, summons and dismisses royal guards
 * on fixed ticks, logs pass/fail checks and captures screenshots from a fixed camera.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardManifestationPreview {
    /**
     * Ensures the world is created only once, even though the title screen may stay visible for
     * several ticks.
     */
    private static boolean started;
    /**
     * Set by the server handler once the floor, armor and teleport are in place; the client waits
     * for it before taking over the camera.
     */
    private static boolean ready;
    /**
     * Written on the client thread and read on the server thread; until it is set, the server
     * handler does nothing.
     */
    private static volatile UUID owner;
    /**
     * Counts server ticks since the stage was ready; the timeline triggers and the screenshot file
     * names both key off it.
     */
    private static volatile int age;
    private static volatile boolean done;
    private static int passes;
    private static int failures;
    /**
     * Starts at -1 so that the first observed age always counts as new.
     */
    private static int last = -1;
    /**
     * Replaced with a new snapshot each time an escort starts; it stays empty until age 20, and no
     * check reads it before then.
     */
    private static List<RoyalGuardEntity> guards = List.of();
    /**
     * Created lazily on the client and never added to the level; it only serves as a camera
     * entity.
     */
    private static ArmorStand camera;

    /**
     * Boolean.getBoolean is false when the system property is missing, so both handlers do nothing
     * in a normal run.
     */
    private static boolean enabled() {
        return Boolean.getBoolean("aegis.royal-guard.manifestation-preview");
    }

    private static void check(boolean ok, String what) {
        if (ok) passes++;
        else failures++;
        LogUtils.getLogger().info(
                "MANIFEST_QA {} age={} {}", ok ? "PASS" : "FAIL", age, what);
    }

    @SubscribeEvent
    public static void client(ClientTickEvent.Post event) {
        if (!enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        // Skips the accessibility onboarding screen so that the title screen, which triggers world
        // creation, can appear.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // Waits for the title screen with no loading overlay. It then turns off pause on focus
        // loss so the world keeps running unattended, and lowers render and simulation distance
        // and the frame rate before creating the world.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.framerateLimit().set(60);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // A timestamped save name gives each run a new world; the fixed seed 5241 and the flat
            // preset give the same terrain every time.
            mc.createWorldOpenFlows().createFreshLevel(
                    "guard-manifest-" + System.currentTimeMillis(),
                    new LevelSettings("Royal guard manifestation QA", GameType.SURVIVAL,
                            false, Difficulty.NORMAL, true, new GameRules(),
                            WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241L, false, false),
                    registryAccess -> registryAccess.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(), mc.screen);
        }
        // The player must have existed for more than 35 ticks before its UUID is recorded, which
        // delays the server stage until then.
        if (owner == null && mc.player != null && mc.player.tickCount > 35) owner = mc.player.getUUID();
        if (ready && mc.player != null) {
            mc.options.hideGui = true;
            mc.options.fov().set(58);
            if (camera == null) {
                camera = new ArmorStand(mc.level, 0.0D, 0.0D, 0.0D);
            }
            // The eye sits at (-3.7, 82, 4.15), so the view vector toward the focus is (4.2, -1,
            // -4.6).
            Vec3 focus = new Vec3(0.50D, 81.0D, -0.45D);
            Vec3 eye = focus.add(-4.2D, 1.0D, 4.6D);
            Vec3 delta = focus.subtract(eye);
            // 57.2957763671875 converts radians to degrees. Yaw = -atan2(4.2, -4.6) ≈ -137.6°, and
            // pitch = -atan2(-1, √38.8 ≈ 6.23) ≈ 9.1°, which tilts the view slightly downward.
            float yaw = (float) (-Mth.atan2(delta.x, delta.z) * 57.2957763671875D);
            float pitch = (float) (-Mth.atan2(delta.y, delta.horizontalDistance()) * 57.2957763671875D);
            // Eye height is subtracted so that the stand's eye, not its feet, lands on the
            // computed eye point.
            camera.setPos(eye.x, eye.y - camera.getEyeHeight(), eye.z);
            // Previous positions and rotations are set equal to the current ones, so frame
            // interpolation shows no motion from stale values.
            camera.xo = camera.getX();
            camera.yo = camera.getY();
            camera.zo = camera.getZ();
            camera.setYRot(yaw);
            camera.yRotO = yaw;
            camera.setYHeadRot(yaw);
            camera.yHeadRotO = yaw;
            camera.setXRot(pitch);
            camera.xRotO = pitch;
            mc.setCameraEntity(camera);
            // First person renders the view from the stand's eye, with no third-person offset.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // One screenshot per new age tick inside the three summon/dismiss windows.
            if (age != last) {
                // The three windows cover the summon at 20 through the removal check at 69, the 95
                // start through the cancellation at 108 and the check at 122, and the night summon
                // at 140 through the dismissal at 175. For example, age 24 is saved as
                // manifest-024.png.
                if (age >= 24 && age <= 73 || age >= 103 && age <= 122
                        || age >= 144 && age <= 193) {
                    String name = String.format("manifest-%03d.png", age);
                    Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> {});
                }
                // Updated for every new age, including ages outside the windows, so each age is
                // handled once.
                last = age;
            }
        }
        // The player becomes the camera entity again before the client shuts down.
        if (done) {
            mc.setCameraEntity(mc.player);
            mc.stop();
        }
    }

    /**
     * LOWEST priority makes this run after the other listeners on each post-tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void server(ServerTickEvent.Post event) {
        if (!enabled() || owner == null || done) return;
        ServerPlayer player = event.getServer().getPlayerList().getPlayer(owner);
        if (player == null) return;
        // The first eligible tick only builds the stage and returns without advancing age, so age
        // 1 is counted on the next tick.
        if (!ready) {
            ServerLevel level = player.serverLevel();
            // Fixed day time with the daylight cycle off keeps the lighting constant across
            // screenshots, and disabling mob spawning keeps other mobs out of the scene.
            level.setDayTime(3000L);
            level.getGameRules().getRule(
                    GameRules.RULE_DAYLIGHT).set(false, player.server);
            level.getGameRules().getRule(
                    GameRules.RULE_DOMOBSPAWNING).set(false, player.server);
            // Lays a 19×19 smooth-stone floor at y 79, under the teleport target at y 80; flag 2
            // sends the change to clients without neighbor updates.
            for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++) {
                level.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            }
            // Equips the full royal armor set before any ability or escort call is made.
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
            player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
            player.teleportTo(level, 0.5D, 80.0D, 0.5D, 0.0F, 0.0F);
            player.yBodyRot = 0.0F;
            player.setYHeadRot(0.0F);
            ready = true;
            return;
        }
        age++;
        // The ability is activated at 20, and its guards are captured at once for the later
        // checks.
        if (age == 20) {
            RoyalAbilities.tryActivate(player);
            guards = RoyalGuardEscort.guards(owner);
        }
        // At 47, 27 ticks after activation, exactly two guards must exist and none of them may be
        // reserved or still appearing.
        if (age == 47) {
            check(guards.size() == 2 && guards.stream().noneMatch(guard ->
                    guard.isReserved() || guard.isAppearing()),
                    "two fully materialized guards, unchanged readiness");
        }
        // The ability ends at 55; the guards must still be present while dismissing at 58 and must
        // all be removed by 69.
        if (age == 55) RoyalAbilities.finish(player);
        if (age == 58) {
            check(guards.stream().allMatch(guard -> guard.isDismissing() && !guard.isRemoved()),
                    "finite dismissal not instant discard");
        }
        if (age == 69) {
            check(guards.stream().allMatch(RoyalGuardEntity::isRemoved),
                    "dismissal ends on original tick deadline");
        }
        // The second run starts the escort directly, without the ability.
        if (age == 95) {
            RoyalGuardEscort.start(player);
            guards = RoyalGuardEscort.guards(owner);
        }
        // Picks the first guard that is not reserved and throws if every guard is. Material and
        // glow at 0.60 are sampled before and after dismissal and must match within 1.0E-5.
        if (age == 108) {
            RoyalGuardEntity forming = guards.stream().filter(guard -> !guard.isReserved())
                    .findFirst().orElseThrow();
            float body = forming.manifestationFrame(0.0F).material(0.60F);
            float light = forming.manifestationFrame(0.0F).glow(0.60F);
            RoyalGuardEscort.dismiss(owner);
            check(Math.abs(forming.manifestationFrame(0.0F).material(0.60F) - body) < 1.0E-5D,
                    "early cancellation keeps formed material");
            check(Math.abs(forming.manifestationFrame(0.0F).glow(0.60F) - light) < 1.0E-5D,
                    "early cancellation keeps glow continuous");
        }
        // At 122, 14 ticks after the cancellation, every guard from the second run must be gone.
        if (age == 122) {
            check(guards.stream().allMatch(RoyalGuardEntity::isRemoved),
                    "half-formed and reserved guards both gone");
        }
        // With the daylight cycle off, setting 18000 keeps the third run at night.
        if (age == 138) player.serverLevel().setDayTime(18000L);
        if (age == 140) {
            RoyalGuardEscort.start(player);
            guards = RoyalGuardEscort.guards(owner);
        }
        // The third run is dismissed 35 ticks after it starts, with no check; only its screenshots
        // record it.
        if (age == 175) RoyalGuardEscort.dismiss(owner);
        if (age == 195) {
            // Starts with the true flag, sends the first guard to intercept, and checks that it is
            // not appearing and that its material at 1.0 is exactly 1.0. The escort is then
            // dismissed in the same tick. get(0) throws if the escort produced no guards.
            RoyalGuardEscort.start(player, true);
            guards = RoyalGuardEscort.guards(owner);
            RoyalGuardEntity guard = guards.get(0);
            guard.beginIntercept(new Vec3(1.2D, 80.0D, 1.2D), 0.0F);
            check(!guard.isAppearing() && guard.manifestationFrame(0.0F).material(1.0F) == 1.0F,
                    "emergency shield is immediately solid");
            RoyalGuardEscort.dismiss(owner);
        }
        // The summary is logged, and done stops the server timeline through the early return at
        // the top and makes the client stop the game.
        if (age == 212) {
            LogUtils.getLogger().info(
                    "MANIFEST_QA SUMMARY passes={} failures={}", passes, failures);
            done = true;
        }
    }
}
