/*
 * Runs an unattended client-side walk check for the Titan armour, and only when the system
 * property aegis.titan.walk-preview is true. The tick handler moves through three stages tracked
 * in static fields. On the title screen it creates a fresh flat creative world. Once the player
 * has lived more than 35 ticks, it installs scripted movement input and, on the server thread,
 * armour and a test floor. After that it advances a tick clock through a fixed script of packets,
 * camera changes and screenshots. contact checks each reported step against the gait pose and
 * raises the count that tick 300 requires to reach 8 before the client stops.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.network.TitanActionPayload;
import dev.mivaren.registry.ModItems;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanWalkPreview {
    /**
     * Set before the world is created, so later ticks on the title screen never create a second
     * world.
     */
    private static boolean started;
    /**
     * Set once when the scripted input and server setup are installed; until then the per-tick
     * script below does not run.
     */
    private static boolean prepared;
    /**
     * Script clock, reset to 0 at preparation and incremented once per client tick afterwards; the
     * scripted Input and contact's log line both read it.
     */
    private static int ticks;
    /**
     * Counts every contact call made while the property is set, including a call that then throws.
     */
    private static int contacts;

    private TitanWalkPreview() {
    }

    /**
     * Samples the gait pose at the given phase and requires both feet to have a lift of at most
     * 0.001; a step reported while either foot is raised throws and ends the run. The counter is
     * raised before the check.
     */
    static void contact(float gaitPhase) {
        if (!Boolean.getBoolean("aegis.titan.walk-preview")) {
            return;
        }
        contacts++;
        TitanGait.Pose sample = TitanGait.sample(gaitPhase, 0.8f, false, 1.0f, 0.0f);
        if (!(sample.left().lift() > 0.001f) && !(sample.right().lift() > 0.001f)) {
            LogUtils.getLogger().info("TITAN_WALK_QA contact={} tick={} phase={}", contacts, ticks, gaitPhase);
            return;
        }
        throw new IllegalStateException("Audible step did not coincide with sole contact");
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.walk-preview")) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // The onboarding screen would otherwise stay up; turning the option off and opening the
        // title screen lets the start check below fire, and the null-overlay test waits until the
        // loading overlay is gone.
        if (client.screen instanceof AccessibilityOnboardingScreen && client.getOverlay() == null) {
            client.options.onboardAccessibility = false;
            client.setScreen(new TitleScreen());
        }
        if (!started && client.screen instanceof TitleScreen && client.getOverlay() == null) {
            started = true;
            client.options.pauseOnLostFocus = false;
            client.options.guiScale().set(2);
            client.options.renderDistance().set(3);
            client.options.simulationDistance().set(5);
            client.options.framerateLimit().set(60);
            client.options.fov().set(60);
            client.options.tutorialStep = TutorialSteps.NONE;
            // The save name carries the current time in milliseconds, so each run gets its own
            // save name; the fixed seed and flat preset give the same ground every run.
            client.createWorldOpenFlows().createFreshLevel(
                    "titan-walk-qa-" + System.currentTimeMillis(),
                    new LevelSettings(
                            "TITAN walk QA",
                            GameType.CREATIVE,
                            false,
                            Difficulty.PEACEFUL,
                            true,
                            new GameRules(),
                            WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7319L, false, false),
                    access -> access.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT)
                            .value()
                            .createWorldDimensions(),
                    client.screen);
            // Leaves the rest of this tick for later ticks, after the world has loaded.
            return;
        }
        // World loading takes several ticks; nothing below runs until player, level and integrated
        // server all exist, which also keeps the getSingleplayerServer calls below from returning
        // null.
        if (client.player == null || client.level == null || client.getSingleplayerServer() == null) {
            return;
        }
        // Waits until the player has ticked more than 35 times after joining before the script
        // starts.
        if (!prepared && client.player.tickCount > 35) {
            prepared = true;
            ticks = 0;
            client.setScreen(null);
            client.options.hideGui = true;
            client.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // Input.tick reads the shared ticks counter, so each movement is a half-open window on
            // the script clock. At tick 210 forward is 1.0 and crouch is on, giving 0.3. At tick
            // 160 forward is -1.0. At tick 180 only leftImpulse is 1.0.
            client.player.input = new Input() {
                @Override
                public void tick(boolean slowDown, float slowDownFactor) {
                    forwardImpulse = ticks >= 52 && ticks < 130
                            || ticks >= 194 && ticks < 224
                            || ticks >= 250 && ticks < 277 ? 1.0f
                            : ticks >= 146 && ticks < 168 ? -1.0f : 0.0f;
                    leftImpulse = ticks >= 172 && ticks < 190 ? 1.0f : 0.0f;
                    shiftKeyDown = ticks >= 202 && ticks < 224;
                    jumping = ticks >= 252 && ticks < 254;
                    if (shiftKeyDown) {
                        forwardImpulse *= 0.3f;
                    }
                }
            };
            // Equipment, position, time and blocks change on the integrated server's thread via
            // execute; the server player is found by the client player's UUID.
            client.getSingleplayerServer().execute(() -> {
                ServerPlayer player = client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID());
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                player.teleportTo(0.5, 80.0, 0.5);
                player.setYRot(0.0f);
                player.setXRot(0.0f);
                player.serverLevel().setDayTime(6000L);
                // Builds a 31 by 71 floor one block below the teleport height. (x + z) % 2
                // alternates the two stones. For negative odd sums Java gives -1, which also picks
                // smooth stone, so the pattern has no seam at zero: (-1,0) is smooth stone and
                // (0,0) is stone.
                for (int x = -15; x <= 15; x++) {
                    for (int z = -12; z <= 58; z++) {
                        player.serverLevel().setBlockAndUpdate(
                                new BlockPos(x, 79, z),
                                ((x + z) % 2 == 0 ? Blocks.STONE : Blocks.SMOOTH_STONE).defaultBlockState());
                    }
                }
            });
            return;
        }
        if (!prepared) {
            return;
        }
        ticks++;
        // From tick 90 to 129 the head yaw is 60 while both body rotation fields are pinned to 0
        // each tick; outside that window yaw is 0.
        client.player.setYRot(ticks >= 90 && ticks < 130 ? 60.0f : 0.0f);
        client.player.setXRot(0.0f);
        if (ticks >= 90 && ticks < 130) {
            client.player.yBodyRotO = 0.0f;
            client.player.yBodyRot = 0.0f;
        }
        // Tick 10 sends a gravity activation and tick 88 a Titan action. Ticks 244 to 279 show
        // first person with the HUD, and tick 280 returns to a hidden HUD and the front
        // third-person view.
        switch (ticks) {
            case 10 -> PacketDistributor.sendToServer(new ActivateGravityPayload(1));
            case 88 -> PacketDistributor.sendToServer(new TitanActionPayload(true, 1));
            case 244 -> {
                client.options.hideGui = false;
                client.options.setCameraType(CameraType.FIRST_PERSON);
            }
            case 280 -> {
                client.options.hideGui = true;
                client.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            }
            case 300 -> {
                // Tick 300 is the pass check: fewer than 8 counted contacts throws, otherwise a
                // pass line is logged and the client stops.
                if (contacts < 8) {
                    throw new IllegalStateException("Too few synchronized steps: " + contacts);
                }
                LogUtils.getLogger().info(
                        "TITAN_WALK_QA PASS: {} contacts; forward/back/strafe/crouch/stop/punch/jump/first-person sequence",
                        contacts);
                client.stop();
            }
            default -> {
            }
        }
        // Takes 34 shots on every even tick from 62 to 128, plus 7 fixed ticks; each is named by
        // its tick and saved under the game directory, and the result message is logged.
        if ((ticks >= 62 && ticks <= 128 && ticks % 2 == 0)
                || ticks == 142
                || ticks == 160
                || ticks == 182
                || ticks == 216
                || ticks == 249
                || ticks == 266
                || ticks == 290) {
            Screenshot.grab(
                    client.gameDirectory,
                    "titan-walk-" + ticks + ".png",
                    client.getMainRenderTarget(),
                    text -> LogUtils.getLogger().info("TITAN_WALK_QA {}", text.getString()));
        }
    }
}
