/*
 * Runs a scripted client-side walk demonstration, but only when the system property
 * aegis.berserker.walk-preview is true. On the title screen it creates a fresh flat world. Once
 * the player has existed for more than 35 ticks, it equips the Berserker armor on the server
 * thread, lays a floor and swaps in a scripted Input. From then on, each client tick advances the
 * shared ticks counter. That counter drives movement, rotation, sprinting, camera mode, the speed
 * effect, packets, log lines and stills, and camera() and record() read it too. At tick 362 it
 * checks the distance walked, writes an ffconcat index of the captured frames and stops the
 * client.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.network.BerserkerActionPayload;
import dev.mivaren.registry.ModItems;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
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
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BerserkerWalkPreview {
    /**
     * Set once the fresh world has been requested, so world creation happens a single time.
     */
    private static boolean started;
    /**
     * Set when player and world setup has been scheduled; the camera and record hooks do nothing
     * until then, and counting starts on the following tick.
     */
    private static boolean prepared;
    /**
     * Preview timeline in client ticks, incremented once per tick after preparation; every
     * scripted event keys off exact values or ranges of it.
     */
    private static int ticks;
    private static Vec3 last;
    /**
     * Sum of per-tick horizontal movement, with each tick's contribution capped at 0.8 blocks.
     */
    private static double travel;
    /**
     * Lines of the ffconcat index, written to disk at tick 362.
     */
    private static final List<String> recording = new ArrayList<>();
    /**
     * System.nanoTime of the previous capture; 0 means nothing has been captured yet.
     */
    private static long lastCapture;
    private static int frameNumber;
    /**
     * A frame's index entry is added only at the next capture, once the time until that capture is
     * known.
     */
    private static String lastFrame;

    private BerserkerWalkPreview() {
    }

    /**
     * The front view is turned 90 degrees during the side-on window of ticks 52 to 165 and 35
     * degrees otherwise; the rear view keeps its yaw and pitches down 8 instead of up.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (!Boolean.getBoolean("aegis.berserker.walk-preview") || !prepared) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        boolean rear = mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK;
        event.setYaw(event.getYaw() + (rear ? 0 : (ticks >= 52 && ticks < 166) ? 90 : 35));
        event.setPitch(rear ? 8.0F : -8.0F);
    }

    /**
     * Captures real rendered frames between ticks 35 and 352, throttled by wall-clock time rather
     * than by client ticks.
     */
    @SubscribeEvent
    public static void record(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("aegis.berserker.walk-preview") || !prepared
                || ticks < 35 || ticks > 352) {
            return;
        }
        long now = System.nanoTime();
        // A 15 ms minimum gap caps capture at roughly 66 frames per second; the first capture
        // passes because lastCapture is still 0.
        if (lastCapture != 0L && now - lastCapture < 15_000_000L) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Each captured frame gets an ffconcat entry holding the time until the next capture
        if (lastFrame != null) {
            recording.add("file 'screenshots/" + lastFrame + "'");
            // Example: captures 16.7 ms apart give the line "duration 0.016700".
            recording.add("duration " + String.format(Locale.ROOT, "%.6f",
                    (now - lastCapture) / 1_000_000_000.0));
        }
        // Frame numbers are zero-padded to four digits, so frame 7 becomes run-v10-frame-0007.png.
        lastFrame = String.format(Locale.ROOT, "run-v10-frame-%04d.png", frameNumber++);
        lastCapture = now;
        Screenshot.grab(mc.gameDirectory, lastFrame, mc.getMainRenderTarget(), m -> {
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.berserker.walk-preview")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Leaves the onboarding screen for the title screen so world creation below can begin.
        if (mc.screen instanceof AccessibilityOnboardingScreen
                && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // The overlay check waits for the loading overlay to close before creating the world.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.fov().set(60);
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.framerateLimit().set(60);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The millisecond suffix gives each run its own save name; the world is a flat
            // peaceful survival world with seed 5219 and commands allowed.
            mc.createWorldOpenFlows().createFreshLevel("berserker-walk-"
                    + System.currentTimeMillis(), new LevelSettings(
                    "Berserker shoulder carry QA", GameType.SURVIVAL, false,
                    Difficulty.PEACEFUL, true, new GameRules(),
                    WorldDataConfiguration.DEFAULT), new WorldOptions(5219L, false, false),
                    registry -> registry.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT)
                            .value().createWorldDimensions(), mc.screen);
        }
        // Everything below needs a loaded world and the integrated server.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) {
            return;
        }
        if (!prepared && mc.player.tickCount > 35) {
            prepared = true;
            mc.setScreen(null);
            mc.options.hideGui = true;
            // Scripted movement driven by the preview tick counter
            mc.player.input = new Input() {
                @Override
                public void tick(boolean slowed, float speed) {
                    forwardImpulse = (ticks >= 52 && ticks < 206)
                            || (ticks >= 218 && ticks < 246) ? 1.0F
                            : (ticks >= 246 && ticks < 262) ? -1.0F : 0.0F;
                    leftImpulse = 0.0F;
                    shiftKeyDown = ticks >= 218 && ticks < 230;
                    jumping = ticks == 230;
                }
            };
            // Server state is changed through execute so the work runs on the server thread.
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList()
                        .getPlayer(mc.player.getUUID());
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.BERSERKER_HELMET.get()));
                p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BERSERKER_CHESTPLATE.get()));
                p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.BERSERKER_LEGGINGS.get()));
                p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BERSERKER_BOOTS.get()));
                p.teleportTo(0.5, 80.0, 0.5);
                p.setYRot(0.0F);
                p.setXRot(0.0F);
                p.getFoodData().setFoodLevel(20);
                p.serverLevel().setDayTime(3000L);
                // Turning off the daylight cycle keeps the time fixed at 3000.
                p.serverLevel().getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
                // Builds a floor at y 79, just below the teleport height of 80, spanning x −16..16
                // and z −12..90. Java's remainder is −1 for odd negative sums, so x −1, z 0 still
                // gets smooth stone. Flag 2 sends the change to clients.
                for (int x = -16; x <= 16; x++) {
                    for (int z = -12; z <= 90; z++) {
                        p.serverLevel().setBlock(new BlockPos(x, 79, z), (((x + z) % 2) == 0
                                ? Blocks.STONE : Blocks.SMOOTH_STONE).defaultBlockState(), 2);
                    }
                }
            });
            // Returning here means the counter starts at 1 on the next tick.
            return;
        }
        if (!prepared) {
            return;
        }
        ticks++;
        // Yaw stays 0 until tick 196, then rises 4 degrees per tick up to 40, reached at tick 206;
        // for example, tick 200 gives 16.
        mc.player.setYRot(MathCompat.clamp((ticks - 196) * 4, 0, 40));
        // The player looks up 50 degrees for ticks 324–345, a span that includes the packet sent
        // at tick 326.
        mc.player.setXRot(ticks >= 324 && ticks < 346 ? -50.0F : 5.0F);
        mc.player.setSprinting(ticks >= 100 && ticks < 166
                || ticks >= 181 && ticks < 193);
        // Tick 166 swaps sprinting for Speed II (amplifier 1) for 90 ticks, with particles hidden.
        // Tick 193 removes it. stage copies ticks because the field will have moved on by the time
        // the server runs the task.
        if (ticks == 166 || ticks == 193) {
            int stage = ticks;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                if (p == null) {
                    return;
                }
                p.removeEffect(MobEffects.MOVEMENT_SPEED);
                if (stage == 166) {
                    p.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SPEED, 90, 1, false, false));
                }
            });
        }
        if (ticks == 90 || ticks == 132 || ticks == 161 || ticks == 179 || ticks == 191
                || ticks == 215) {
            LogUtils.getLogger().info("BERSERKER_PACE_QA tick={} {}", ticks,
                    BerserkerLocomotion.describePace(mc.player));
        }
        // Travel counts only after tick 45, once the player is standing on the floor.
        if (last != null && ticks > 45) {
            travel += Math.min(0.8, mc.player.position().subtract(last).horizontalDistance());
        }
        last = mc.player.position();
        if (ticks == 10) {
            PacketDistributor.sendToServer(new ActivateGravityPayload(93001));
        }
        if (ticks == 276) {
            PacketDistributor.sendToServer(new BerserkerActionPayload(false, 93002));
        }
        if (ticks == 297) {
            PacketDistributor.sendToServer(new BerserkerActionPayload(true, 93003));
        }
        if (ticks == 326) {
            PacketDistributor.sendToServer(new ActivateGravityPayload(93004));
        }
        // First person is used for ticks 268–275, the only span in which the GUI is shown.
        boolean fp = ticks >= 268 && ticks < 276;
        mc.options.hideGui = !fp;
        if (fp) {
            mc.setCameraEntity(mc.player);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        } else {
            mc.setCameraEntity(mc.player);
            // The rear camera covers the second sprint window, ticks 181–192.
            mc.options.setCameraType(ticks >= 181 && ticks < 193
                    ? CameraType.THIRD_PERSON_BACK : CameraType.THIRD_PERSON_FRONT);
        }
        // Still shots are taken on the listed ticks and on every tick from 80 to 100 and from 130
        // to 140, named with a three-digit tick.
        if (ticks == 50 || (ticks >= 80 && ticks <= 100)
                || (ticks >= 130 && ticks <= 140) || ticks == 177 || ticks == 187
                || ticks == 225 || ticks == 239) {
            Screenshot.grab(mc.gameDirectory, String.format("walk-v10-%03d.png", ticks),
                mc.getMainRenderTarget(), m -> {
                });
        }
        if (ticks == 362) {
            // The run fails with an exception when fewer than 12 blocks were covered, since the
            // pose checks would then be meaningless.
            if (travel < 12.0) {
                throw new IllegalStateException("Preview did not actually walk: " + travel);
            }
            LogUtils.getLogger().info("BERSERKER_STEP_QA {}", BerserkerLocomotion.verifySteps());
            // The last frame gets a 1/30 s duration and is listed again so that this duration
            // takes effect, as the concat format expects.
            if (lastFrame != null) {
                recording.add("file 'screenshots/" + lastFrame + "'");
                recording.add("duration 0.033333");
                recording.add("file 'screenshots/" + lastFrame + "'");
            }
            try {
                // The index sits in the game directory, and its file paths point into the
                // screenshots folder relative to it.
                Files.write(mc.gameDirectory.toPath().resolve("run-v10.ffconcat"),
                        recording, StandardCharsets.UTF_8);
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot save real-frame recording index", exception);
            }
            // frameNumber equals the number of frames captured, since it is incremented once per
            // capture.
            LogUtils.getLogger().info("BERSERKER_WALK_QA complete: travelled {} blocks; draw, walk SIDE, ordinary sprint SIDE, Speed II, turn, stop, crouch, jump, reverse, two attacks, sheathe; {} rendered frames",
                    travel, frameNumber);
            mc.setCameraEntity(mc.player);
            mc.stop();
        }
    }
}
