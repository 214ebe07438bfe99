/*
 * Runs a scripted client scene, only when the system property aegis.titan.combat-preview is true.
 * It creates a creative flat world, dresses the player in the four TITAN armor pieces on a
 * smooth-stone pad, and plays a fixed timeline keyed on the ticks counter. The timeline sends
 * gravity and action payloads, spawns and clears AI-less targets, walks, jumps and takes
 * screenshots. The replacement Input reads the same ticks counter to decide when to walk and jump,
 * so moving a timeline case may need the matching input window moved too. World changes are queued
 * on the integrated server through server. The run throws if the jump height check fails;
 * otherwise it logs the final TITAN state and stops.
 */
package dev.mivaren.client;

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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanCombatPreview {
    private static boolean started;
    private static boolean prepared;
    private static int ticks;
    /**
     * Player Y recorded at tick 284, just before the scripted jump.
     */
    private static double jumpStartY;
    /**
     * Highest player Y sampled between ticks 285 and 321; compared with jumpStartY at tick 322.
     */
    private static double jumpApexY;
    /**
     * Holds the player's real input while the scripted one is active; it is put back at tick 326.
     */
    private static Input originalInput;

    private TitanCombatPreview() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.combat-preview")) return;
        var mc = Minecraft.getInstance();
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(4);
            mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = net.minecraft.client.tutorial.TutorialSteps.NONE;
            mc.createWorldOpenFlows().createFreshLevel("titan-combat-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN combat QA", GameType.CREATIVE, false,
                            Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7319L, false, false),
                    access -> access.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    mc.screen);
            // After requesting the world, the rest of this tick is skipped.
            return;
        }
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        // Runs once, after more than 30 player ticks. Resetting ticks here starts the timeline at
        // zero.
        if (!prepared && mc.player.tickCount > 30) {
            prepared = true;
            ticks = 0;
            mc.setScreen(null);
            // Hides the HUD and uses the front third-person camera so the armor faces the
            // screenshots.
            mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            originalInput = mc.player.input;
            // Scripted input: walk forward during two windows and jump once.
            mc.player.input = new Input() {
                @Override public void tick(boolean slowDown, float factor) {
                    // Forward input is 1 for ticks 48 to 60 and 260 to 266, matching the walk
                    // screenshots at 52, 56, 60, 264 and 266. Jump is held only on ticks 286 and
                    // 287.
                    forwardImpulse = ticks >= 48 && ticks < 61 || ticks >= 260 && ticks < 267 ? 1 : 0;
                    leftImpulse = 0;
                    jumping = ticks >= 286 && ticks < 288;
                    shiftKeyDown = false;
                }
            };
            server(player -> {
                player.setGameMode(GameType.CREATIVE);
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                // Puts the player at the pad centre, standing on the stone layer at Y 79.
                player.teleportTo(0.5, 80, 0.5);
                player.setYRot(0);
                player.setXRot(0);
                ServerLevel level = player.serverLevel();
                level.setDayTime(6000);
                // Lays a 19 by 22 floor with x from -9 to 9 and z from -9 to 12. It extends
                // further toward +z, which the player faces at yaw 0 and where targets spawn.
                for (int x = -9; x <= 9; x++) for (int z = -9; z <= 12; z++)
                    level.setBlockAndUpdate(new BlockPos(x, 79, z),
                            net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState());
            });
            return;
        }
        if (!prepared) return;
        ticks++;
        // Pin the body, head and pitch rotation so the screenshots are framed consistently.
        mc.player.setYRot(ticks >= 48 && ticks <= 60 ? 62 : 0);
        // The previous-tick fields are set as well, so frame interpolation does not blend in an
        // older angle.
        mc.player.yBodyRot = mc.player.yBodyRotO = 0;
        mc.player.yHeadRot = mc.player.yHeadRotO = 0;
        mc.player.setXRot(0);
        mc.player.xRotO = 0;

        switch (ticks) {
            case 10 -> PacketDistributor.sendToServer(new ActivateGravityPayload(1));
            case 52 -> capture(mc, "titan-combat-walk-a.png");
            case 56 -> capture(mc, "titan-combat-walk-b.png");
            case 60 -> capture(mc, "titan-combat-walk-c.png");
            // Puts the player back at the centre after the first walk, so every spawn at a fixed
            // offset lands at the same distance in front.
            case 61 -> server(player -> player.teleportTo(0.5, 80, 0.5));
            case 62 -> spawn(EntityType.RAVAGER, 2.5);
            case 67 -> PacketDistributor.sendToServer(new TitanActionPayload(true, 1));
            // Each attack step runs in this order: clear and spawn, send the action a few ticks
            // later, clear targets, then take a screenshot.
            case 76 -> clearTargets();
            case 78 -> capture(mc, "titan-combat-hook.png");
            case 84 -> { clearTargets(); spawn(EntityType.RAVAGER, 2.5); }
            case 86 -> PacketDistributor.sendToServer(new TitanActionPayload(true, 2));
            case 98 -> clearTargets();
            case 100 -> capture(mc, "titan-combat-hammer.png");
            case 104 -> { clearTargets(); spawn(EntityType.RAVAGER, 2.5); }
            case 106 -> PacketDistributor.sendToServer(new TitanActionPayload(true, 3));
            case 121 -> clearTargets();
            case 123 -> capture(mc, "titan-combat-finisher.png");
            case 133 -> { clearTargets(); spawn(EntityType.HUSK, 2.5); }
            case 138 -> PacketDistributor.sendToServer(new TitanActionPayload(false, 4));
            case 147 -> capture(mc, "titan-combat-grab.png");
            case 155 -> capture(mc, "titan-combat-hold.png");
            case 160 -> PacketDistributor.sendToServer(new TitanActionPayload(true, 5));
            case 168 -> capture(mc, "titan-combat-throw.png");
            case 190 -> { clearTargets(); spawn(EntityType.HUSK, 2.5); }
            case 195 -> PacketDistributor.sendToServer(new TitanActionPayload(false, 6));
            case 211 -> PacketDistributor.sendToServer(new TitanActionPayload(false, 7));
            case 222 -> capture(mc, "titan-combat-slam.png");
            case 242 -> { clearTargets(); spawn(EntityType.RAVAGER, 3.0); }
            case 247 -> PacketDistributor.sendToServer(new TitanActionPayload(false, 8));
            case 255 -> capture(mc, "titan-combat-shove.png");
            // Turns the HUD back on and switches to first person for the next three screenshots.
            // The second walk window also starts at this tick.
            case 260 -> {
                clearTargets();
                mc.options.hideGui = false;
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            case 264 -> capture(mc, "titan-combat-first-person.png");
            case 266 -> { capture(mc, "titan-combat-first-person-walk-b.png"); spawn(EntityType.HUSK, 3.0); }
            case 268 -> PacketDistributor.sendToServer(new TitanActionPayload(true, 9));
            case 276 -> capture(mc, "titan-combat-first-person-punch.png");
            case 282 -> {
                clearTargets();
                mc.options.hideGui = true;
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                server(player -> player.teleportTo(0.5, 80, 0.5));
            }
            // Resets start and apex to the current height before the jump input at tick 286.
            case 284 -> jumpStartY = jumpApexY = mc.player.getY();
            case 290 -> capture(mc, "titan-combat-jet-jump.png");
            case 322 -> {
                double rise = jumpApexY - jumpStartY;
                // The pass threshold is 4.05 blocks; for example, a start of 80.0 and an apex of
                // 84.2 give a rise of 4.2, which passes.
                if (rise < 4.05)
                    throw new IllegalStateException("TITAN powered jump did not clear four blocks: " + rise);
                com.mojang.logging.LogUtils.getLogger().info(
                        "TITAN_COMBAT_QA: powered jump rose {} blocks", rise);
            }
            case 326 -> {
                com.mojang.logging.LogUtils.getLogger().info(
                        "TITAN_COMBAT_QA: combat scene completed; present={}, ready={}, remaining={} ticks",
                        ClientTitanState.isPresent(mc.player.getId()),
                        ClientTitanState.isCombatReady(mc.player.getId()),
                        ClientTitanState.activeTicksRemaining(mc.player.getId()));
                // Restores the saved input before stopping, unless none was saved.
                if (originalInput != null) mc.player.input = originalInput;
                mc.stop();
            }
            // Samples the apex only on ticks without their own case. Ticks 284, 290 and 322 take
            // their explicit branches and are not sampled here.
            default -> { if (ticks >= 284 && ticks <= 322) jumpApexY = Math.max(jumpApexY, mc.player.getY()); }
        }
    }

    /**
     * Runs on the server thread. Mobs get no AI so they stay where they are placed. The position
     * is absolute, so an offset of 2.5 puts the target at z 3.0, 2.5 blocks ahead of the reset
     * player.
     */
    private static void spawn(EntityType<? extends LivingEntity> type, double zOffset) {
        server(player -> {
            var entity = type.create(player.serverLevel());
            if (entity == null) throw new IllegalStateException("Could not create " + type);
            if (entity instanceof Mob mob) mob.setNoAi(true);
            entity.setPos(0.5, 80, 0.5 + zOffset);
            player.serverLevel().addFreshEntity(entity);
        });
    }

    /**
     * Discards every living entity other than the player within 12 blocks of the player's bounding
     * box, not only the ones spawned here.
     */
    private static void clearTargets() {
        server(player -> player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(12),
                        entity -> entity != player)
                .forEach(net.minecraft.world.entity.Entity::discard));
    }

    /**
     * Needs a running integrated server when called. The player is looked up when the queued task
     * runs, and the task is skipped if no server player matches the UUID.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> task) {
        var mc = Minecraft.getInstance();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            if (player != null) task.accept(player);
        });
    }

    /**
     * The callback logs the screenshot result with TITAN holding and action state and the walk
     * animation position and speed. These values are read when the callback runs.
     */
    private static void capture(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message ->
                com.mojang.logging.LogUtils.getLogger().info(
                        "TITAN_COMBAT_QA: {} holding={} action={} walk={} speed={}",
                        message.getString(),
                        ClientTitanState.holding(mc.player.getId()),
                        ClientTitanState.action(mc.player.getId()),
                        mc.player.walkAnimation.position(0.0F),
                        mc.player.walkAnimation.speed(0.0F)));
    }
}
