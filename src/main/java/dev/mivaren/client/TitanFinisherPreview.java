/*
 * Shares one static script clock between two handlers, and both do nothing unless the
 * aegis.titan.finisher-preview system property is true. The tick handler goes from the title
 * screen to a fresh flat world and sets up the arena once the player is over 30 ticks old. It then
 * pins aim, fires actions, camera changes and husk spawns at fixed ticks, and logs Titan action
 * state every 5 ticks. The render handler grabs one screenshot per script tick from 54 to 396.
 * Tick 397 logs the pass line and stops the client.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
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

/**
 * Opt-in client QA (enabled by a system property) that creates a flat world from
 * the title screen, equips the Titan suit and triggers finishers from the front,
 * from behind while walking, and in first person, capturing screenshots.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanFinisherPreview {
    /**
     * Set once world creation is requested, so it happens only once.
     */
    private static boolean started;
    /**
     * Set once arena setup is queued; the script clock only advances afterwards.
     */
    private static boolean prepared;
    /**
     * Script clock, read by the switch, the capture window and the replacement Input's walking
     * windows.
     */
    private static int ticks;
    /**
     * Pre-incremented before each action packet, so actions carry 1, 2, 3 and so on.
     */
    private static int sequence;
    /**
     * Last tick a screenshot was taken; -1 matches no script tick.
     */
    private static int captureTick = -1;
    /**
     * Running screenshot number, written zero-padded as in titan-finisher-0000.png.
     */
    private static int captureIndex;

    private TitanFinisherPreview() {
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.finisher-preview")) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        // Skips the first-run accessibility screen so the title screen, which starts world
        // creation, appears.
        if (minecraft.screen instanceof AccessibilityOnboardingScreen && minecraft.getOverlay() == null) {
            minecraft.options.onboardAccessibility = false;
            minecraft.setScreen(new TitleScreen());
        }
        // Runs once; the flat preset with seed 7319 makes the level the same on every run.
        if (!started && minecraft.screen instanceof TitleScreen && minecraft.getOverlay() == null) {
            started = true;
            minecraft.options.pauseOnLostFocus = false;
            minecraft.options.guiScale().set(2);
            minecraft.options.enableVsync().set(false);
            minecraft.options.framerateLimit().set(120);
            minecraft.options.renderDistance().set(3);
            minecraft.options.simulationDistance().set(5);
            minecraft.options.fov().set(65);
            minecraft.options.tutorialStep = TutorialSteps.NONE;
            minecraft.createWorldOpenFlows().createFreshLevel(
                    "titan-finisher-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN finisher animation QA", GameType.CREATIVE, false, Difficulty.NORMAL,
                            true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7319L, false, false), registry -> registry.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), minecraft.screen);
            return;
        }

        if (minecraft.player == null || minecraft.level == null || minecraft.getSingleplayerServer() == null) {
            return;
        }
        // The GUI is hidden for the early third-person phases and shown again at tick 220.
        if (!prepared && minecraft.player.tickCount > 30) {
            prepared = true;
            minecraft.setScreen(null);
            minecraft.options.hideGui = true;
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // The replacement Input ignores keys and sets its fields from the script clock on each
            // tick: tick 150 gives a forward impulse of 1, and tick 211 gives 0.
            minecraft.player.input = new Input() {
                @Override
                public void tick(final boolean slowDown, final float directionalImpulseMultiplier) {
                    // Walk forward only during two scripted windows; no strafing, sneaking or jumping.
                    this.forwardImpulse = (ticks >= 136 && ticks < 211) || (ticks >= 309 && ticks < 389) ? 1.0F : 0.0F;
                    this.leftImpulse = 0.0F;
                    this.shiftKeyDown = false;
                    this.jumping = false;
                }
            };
            server(player -> {
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                player.teleportTo(0.5D, 80.0D, 0.5D);
                player.setYRot(0.0F);
                player.setXRot(0.0F);
                final ServerLevel level = player.serverLevel();
                level.setDayTime(6000L);
                level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
                // Smooth stone floor at y 79 over x -10..10 and z -10..28, reaching farther along
                // +Z, which is where the player walks at yaw 0.
                for (int x = -10; x <= 10; x++) {
                    for (int z = -10; z <= 28; z++) {
                        level.setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState());
                    }
                }
            });
            return;
        }
        if (!prepared) {
            return;
        }

        ticks++;
        // Aim is pinned every tick, so forward walking always heads along +Z.
        minecraft.player.setYRot(0.0F);
        minecraft.player.yBodyRot = minecraft.player.yBodyRotO = 0.0F;
        minecraft.player.yHeadRot = minecraft.player.yHeadRotO = 0.0F;
        minecraft.player.setXRot(0.0F);
        minecraft.player.xRotO = 0.0F;
        // Timeline of three primary actions per phase: front while standing (58–99), back view
        // while walking from 136 (145–186), and first person after returning home at 220, with
        // husks spawned at 224, 245 and 267 (232–273). After clear() at 308 comes a second walking
        // window with actions at 318, 337 and 359.
        switch (ticks) {
            case 10 -> PacketDistributor.sendToServer(new ActivateGravityPayload(1));
            case 58, 77, 99, 145, 164, 186, 232, 251, 273, 318, 337, 359 -> PacketDistributor.sendToServer(new TitanActionPayload(true, ++sequence));
            case 136 -> minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Returns the player to the spawn point and shows the GUI, with toasts and chat
            // cleared, before the first-person phase.
            case 220 -> {
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
                minecraft.options.hideGui = false;
                minecraft.getToasts().clear();
                minecraft.gui.getChat().clearMessages(true);
                server(player -> player.teleportTo(0.5D, 80.0D, 0.5D));
            }
            case 224, 245, 267 -> spawn();
            case 308 -> clear();
            // Reaching this tick is the only condition for writing the pass line.
            case 397 -> {
                LogUtils.getLogger().info("TITAN_FINISHER_CLIENT_PASS: front, rear/walking, first person; no cooldown waiting");
                minecraft.stop();
            }
            default -> {
            }
        }
        // Every fifth tick inside the capture window logs the player's Titan action, its progress
        // and its walk speed, all read at partial tick 0.
        if (ticks >= 54 && ticks < 397 && ticks % 5 == 0) {
            LogUtils.getLogger().info("TITAN_FINISHER_FRAME {} action={} progress={} walk={}", ticks,
                    ClientTitanState.action(minecraft.player.getId()),
                    ClientTitanState.actionProgress(minecraft.player.getId(), 0.0F), minecraft.player.walkAnimation.speed(0.0F));
        }
    }

    /**
     * Grabs at most one screenshot per script tick, for ticks 54 to 396.
     */
    @SubscribeEvent
    public static void capture(final RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.finisher-preview") || !prepared || ticks < 54 || ticks >= 397
                || captureTick == ticks) {
            return;
        }
        captureTick = ticks;
        final Minecraft minecraft = Minecraft.getInstance();
        Screenshot.grab(minecraft.gameDirectory,
                String.format(Locale.ROOT, "titan-finisher-%04d.png", captureIndex++), minecraft.getMainRenderTarget(), message -> {});
    }

    /**
     * Discards every living entity except the player within 30 blocks of the player's bounding
     * box.
     */
    private static void clear() {
        server(player -> player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(30.0D),
                entity -> entity != player).forEach(Entity::discard));
    }

    /**
     * The spawn is queued after clear()'s task, so old husks are removed first. The new husk has
     * no AI and 200 health and stands 2.15 blocks along +Z, in front of the player.
     */
    private static void spawn() {
        clear();
        server(player -> {
            final Husk mob = EntityType.HUSK.create(player.serverLevel());
            mob.setNoAi(true);
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
            mob.setHealth(200.0F);
            mob.setPos(player.getX(), 80.0D, player.getZ() + 2.15D);
            player.serverLevel().addFreshEntity(mob);
        });
    }

    /**
     * Queues the task on the integrated server thread, where the player is looked up by UUID; if
     * that player is missing, the task is dropped.
     */
    private static void server(final Consumer<ServerPlayer> task) {
        final Minecraft minecraft = Minecraft.getInstance();
        final UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            final ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
            if (player != null) {
                task.accept(player);
            }
        });
    }
}
