/*
 * Runs a scripted, screenshot-recording preview of the TITAN armor effects, and only when the JVM
 * system property aegis.titan.effects-preview is true. The client tick handler moves through three
 * stages guarded by the shared static flags. First it creates a fresh flat creative world from the
 * title screen. Next it freezes the player and dresses and places them through server-side tasks.
 * Then it counts ticks and fires a fixed timeline of camera switches, husk spawns and action
 * packets. The render handler saves one PNG per tick from tick 54 to 415, and tick 416 logs the QA
 * verdict and stops the game.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.network.TitanActionPayload;
import dev.mivaren.registry.ModItems;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
public final class TitanEffectsPreview {
    /**
     * Set once the world creation request is issued, so that a title screen seen again cannot
     * trigger a second world.
     */
    private static boolean started;
    /**
     * Set once the scene is built; before it becomes true, ticks never advances and capture never
     * fires.
     */
    private static boolean prepared;
    /**
     * Counts ticks only after preparation and is the key for the whole timeline, starting at 1 on
     * the tick after setup.
     */
    private static int ticks;
    private static int sequence;
    /**
     * Last tick that produced a screenshot; -1 lets the first qualifying frame through.
     */
    private static int captureTick = -1;
    private static int captureIndex;
    private static ArmorStand camera;

    private TitanEffectsPreview() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.effects-preview")) return;
        Minecraft mc = Minecraft.getInstance();
        // Dismisses the accessibility onboarding screen so the title screen, which starts the run,
        // can appear.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(120);
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.fov().set(65);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The current time in the level name makes each run create a separate save.
            mc.createWorldOpenFlows().createFreshLevel("titan-effects-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN effects QA", GameType.CREATIVE, false, Difficulty.NORMAL,
                            true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7319L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), mc.screen);
            return;
        }
        // Nothing below can run until the integrated server and the player exist.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        // Waits past 30 player ticks so the world has settled before it is staged.
        if (!prepared && mc.player.tickCount > 30) {
            prepared = true;
            mc.setScreen(null);
            mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // Keep the player still regardless of keyboard input
            mc.player.input = new Input() {
                @Override
                public void tick(boolean slowDown, float multiplier) {
                    this.leftImpulse = 0.0F;
                    this.forwardImpulse = 0.0F;
                    this.jumping = false;
                    this.shiftKeyDown = false;
                }
            };
            // Gear, position, time and rules go through the server player, so they persist and
            // sync back to the client.
            server(player -> {
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                player.teleportTo(0.5D, 80.0D, 0.5D);
                player.setYRot(0.0F);
                player.setXRot(0.0F);
                ServerLevel level = player.serverLevel();
                level.setDayTime(6000L);
                level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
                level.getGameRules().getRule(GameRules.RULE_ANNOUNCE_ADVANCEMENTS).set(false, level.getServer());
                // Lays a 25 by 36 smooth-stone floor at y 79, directly under the player's feet at
                // y 80, reaching well ahead along positive z.
                for (int x = -12; x <= 12; x++) {
                    for (int z = -10; z <= 25; z++) {
                        level.setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState());
                    }
                }
            });
            return;
        }
        // Until preparation has run, the timeline must not advance.
        if (!prepared) return;
        ticks++;
        // Toasts are cleared every tick so they never appear in captured frames.
        mc.getToasts().clear();
        // Chained thresholds pick the pitch: tick 200 gives 20, tick 310 gives 24, tick 360 and
        // tick 50 give 0.
        float pitch = ticks >= 351 ? 0.0F : ticks >= 304 ? 24.0F : ticks >= 120 ? 20.0F : 0.0F;
        // Rotation and previous-rotation fields are rewritten every tick so the view cannot drift
        // or interpolate between frames.
        mc.player.setYRot(0.0F);
        mc.player.yBodyRot = mc.player.yBodyRotO = 0.0F;
        mc.player.yHeadRot = mc.player.yHeadRotO = 0.0F;
        mc.player.setXRot(pitch);
        mc.player.xRotO = pitch;
        // Scripted timeline, keyed by preview tick
        switch (ticks) {
            // The switch runs at most one case per tick, so a tick listed in one case cannot
            // trigger another.
            case 10 -> PacketDistributor.sendToServer(new ActivateGravityPayload(1));
            case 54 -> camera();
            // Primary actions; each call carries a new sequence number.
            case 60, 79, 101, 131, 150, 172, 212, 248, 280, 380 -> action(true);
            case 55, 74, 96, 125, 145, 166, 308, 355 -> spawn(0);
            // Switches to the first-person view with the HUD visible, and reset clears the scene
            // and returns the player to the start point.
            case 120 -> {
                mc.setCameraEntity(mc.player);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                mc.options.hideGui = false;
                reset();
            }
            case 204 -> spawn(1);
            // Survival mode is held from tick 240 until tick 263, around the spawn of the
            // invulnerable husk.
            case 240 -> {
                server(player -> player.setGameMode(GameType.SURVIVAL));
                spawn(2);
            }
            case 263 -> server(player -> player.setGameMode(GameType.CREATIVE));
            case 274 -> clear();
            // Re-stages the scene before switching back to the fixed external camera for the
            // secondary actions.
            case 304 -> {
                reset();
                camera();
            }
            case 318, 332, 365 -> action(false);
            // Clears the scene, then builds a five-wide, six-high deepslate wall at z 6 in front
            // of the player.
            case 351 -> {
                reset();
                mc.setCameraEntity(mc.player);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                server(player -> {
                    for (int x = -2; x <= 2; x++) {
                        for (int y = 80; y <= 85; y++) {
                            player.serverLevel().setBlockAndUpdate(new BlockPos(x, y, 6),
                                    Blocks.DEEPSLATE_BRICKS.defaultBlockState());
                        }
                    }
                });
            }
            // Nearby mobs get their AI back but keep zero movement speed, so they stay put; then a
            // 200-health AI-less husk is added ahead of the player.
            case 378 -> server(player -> {
                for (Mob active : player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8.0D))) {
                    active.setNoAi(false);
                    active.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0D);
                }
                Husk target = EntityType.HUSK.create(player.serverLevel());
                target.setNoAi(true);
                target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
                target.setHealth(200.0F);
                target.setPos(player.getX() + 0.55D, 81.0D, 4.4D);
                player.serverLevel().addFreshEntity(target);
            });
            case 416 -> {
                LogUtils.getLogger().info("TITAN_EFFECTS_CLIENT_{}: {}; actual outcomes, both cameras, no cooldown wait",
                        TitanCombatEffects.qaComplete() ? "PASS" : "INCOMPLETE", TitanCombatEffects.qa());
                mc.stop();
            }
            default -> {
            }
        }
        // Chat is wiped one tick before the camera and the captures begin.
        if (ticks == 53) {
            mc.gui.getChat().clearMessages(true);
        }
        // From tick 54, every third tick (54, 57, 60, …) logs the current action and its progress
        // for the player.
        if (ticks >= 54 && ticks % 3 == 0) {
            LogUtils.getLogger().info("TITAN_EFFECTS_FRAME {} action={} progress={} camera={}",
                    ticks, ClientTitanState.action(mc.player.getId()),
                    ClientTitanState.actionProgress(mc.player.getId(), 0.0F), mc.options.getCameraType());
        }
    }

    @SubscribeEvent
    public static void capture(RenderFrameEvent.Post event) {
        // Render frames far outnumber ticks at a 120 frame cap; captureTick keeps it to one
        // screenshot per tick.
        if (!Boolean.getBoolean("aegis.titan.effects-preview") || !prepared || ticks < 54 || ticks >= 416
                || captureTick == ticks) return;
        captureTick = ticks;
        Minecraft mc = Minecraft.getInstance();
        // The zero-padded index keeps the file order, for example index 7 gives
        // titan-effects-0007.png.
        Screenshot.grab(mc.gameDirectory, String.format(Locale.ROOT, "titan-effects-%04d.png", captureIndex++),
                mc.getMainRenderTarget(), message -> {
                });
    }

    private static void action(boolean primary) {
        // Pre-increment makes the first action sequence number 1.
        PacketDistributor.sendToServer(new TitanActionPayload(primary, ++sequence));
    }

    /**
     * Builds a client-side armor stand as a fixed viewpoint at yaw 135 and pitch 14, beside the
     * player's start point, and makes it the camera entity.
     */
    private static void camera() {
        Minecraft mc = Minecraft.getInstance();
        camera = new ArmorStand(mc.level, 0.5D, 79.7D, 1.5D);
        camera.setYRot(135.0F);
        camera.yRotO = 135.0F;
        camera.setYHeadRot(135.0F);
        camera.yHeadRotO = 135.0F;
        camera.yBodyRot = camera.yBodyRotO = 135.0F;
        camera.setXRot(14.0F);
        camera.xRotO = 14.0F;
        // The previous-position fields match the current position, so interpolated rendering shows
        // the stand at one place from the first frame.
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        mc.setCameraEntity(camera);
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    private static void reset() {
        clear();
        server(player -> player.teleportTo(0.5D, 80.0D, 0.5D));
    }

    /**
     * Removes every living entity within 40 blocks of the player, except the player, on the server
     * thread.
     */
    private static void clear() {
        server(player -> player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(40.0D), entity -> entity != player).forEach(Entity::discard));
    }

    /**
     * Mode 0 spawns a plain husk, mode 1 one holding up a shield, mode 2 an invulnerable one, each
     * after clearing the area.
     */
    private static void spawn(int mode) {
        clear();
        server(player -> {
            Husk mob = EntityType.HUSK.create(player.serverLevel());
            mob.setNoAi(true);
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
            mob.setHealth(200.0F);
            // Full knockback resistance keeps the target in place between hits.
            mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
            // Puts the husk 2.4 blocks ahead along positive z, turned to yaw 180 so it faces back
            // toward the player.
            mob.setPos(player.getX(), 80.0D, player.getZ() + 2.4D);
            mob.setYRot(180.0F);
            mob.yHeadRot = mob.yBodyRot = 180.0F;
            if (mode == 1) {
                mob.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                mob.startUsingItem(InteractionHand.OFF_HAND);
            }
            if (mode == 2) mob.setInvulnerable(true);
            player.serverLevel().addFreshEntity(mob);
        });
    }

    // Runs the task on the integrated server thread against the local player's server-side entity
    private static void server(Consumer<ServerPlayer> task) {
        Minecraft mc = Minecraft.getInstance();
        // The UUID is read on the client thread and resolved on the server thread, and the task is
        // skipped if no player with that UUID is found.
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            if (player != null) task.accept(player);
        });
    }

}
