/*
 * Runs a scripted first-person Titan Armor test on the client, only when the system property is
 * set. On the title screen it creates a flat creative world once. After the player has existed for
 * 30 ticks it equips the armor, lays a floor and takes over movement input. From then on the
 * static tick counter drives a fixed timeline of camera sway, action packets, mob spawns and state
 * sampling, and the client stops at tick 385. Render frames in between save one screenshot per
 * tick, and all world edits are queued onto the integrated server thread.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.network.TitanActionPayload;
import dev.mivaren.registry.ModItems;

import java.util.EnumSet;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
 * Opt-in first-person QA driver for Titan Armor continuity. Enable with
 * {@code -Daegis.titan.continuity-preview=true}; normal launches never install movement,
 * spawning, or capture.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanContinuityPreview {
    /**
     * Each of started and prepared guards a one-time phase; sawHolding and sawQueued latch to true
     * the first time that state is observed.
     */
    private static boolean started, prepared, sawHolding, sawQueued;
    /**
     * ticks counts client ticks after preparation; captureTick holds the last tick a screenshot
     * was taken for, so several frames in one tick give one file.
     */
    private static int ticks, sequence, captureTick = -1, captureIndex;
    /**
     * Collects every action state reported for the player, checked against the full enum at tick
     * 385.
     */
    private static final EnumSet<TitanCombat.Action> seen = EnumSet.noneOf(TitanCombat.Action.class);

    private TitanContinuityPreview() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is false unless the property equals "true", so normal launches return
        // here.
        if (!Boolean.getBoolean("aegis.titan.continuity-preview")) return;
        Minecraft mc = Minecraft.getInstance();
        // Skips accessibility onboarding once no loading overlay is showing, so the title-screen
        // branch below can run.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // Options are fixed before world creation so every run renders and captures under the same
        // settings.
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
            // The timestamp gives each run a fresh save; seed 7319 and the flat preset keep the
            // terrain predictable.
            mc.createWorldOpenFlows().createFreshLevel("titan-continuity-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN first-person continuity QA", GameType.CREATIVE, false, Difficulty.NORMAL,
                            true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7319L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT)
                            .value().createWorldDimensions(), mc.screen);
            // Later ticks wait until the world has loaded.
            return;
        }
        // Every step below needs the client player, the level and the integrated server.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        if (!prepared) {
            // Setup waits until the player has existed for more than 30 ticks.
            if (mc.player.tickCount <= 30) return;
            prepared = true;
            mc.setScreen(null);
            mc.options.hideGui = false;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Scripted input reads ticks: forward during 52–121, 167–210 and 325–381,
            // half-strength strafe during 259–299, and a single jump at 353.
            mc.player.input = new Input() {
                @Override
                public void tick(boolean slowed, float speed) {
                    forwardImpulse = ticks >= 52 && ticks < 122 || ticks >= 167 && ticks < 211
                            || ticks >= 325 && ticks < 382 ? 1.0F : 0.0F;
                    leftImpulse = ticks >= 259 && ticks < 300 ? 0.5F : 0.0F;
                    shiftKeyDown = false;
                    jumping = ticks == 353;
                }
            };
            // Equipment, teleport and world edits go through server() so they run on the server
            // thread.
            server(player -> {
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                player.teleportTo(0.5D, 80.0D, 0.5D);
                player.setYRot(0.0F);
                player.setXRot(0.0F);
                ServerLevel level = player.serverLevel();
                level.setDayTime(6_000L);
                level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
                level.getGameRules().getRule(GameRules.RULE_ANNOUNCE_ADVANCEMENTS).set(false, level.getServer());
                // Lays a 29 by 71 block floor at y 79, directly under the teleport height of 80.
                for (int x = -14; x <= 14; x++) {
                    for (int z = -10; z <= 60; z++)
                        level.setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState());
                }
            });
            // Returning here starts the counter on the next tick.
            return;
        }
        ticks++;
        // Half sine over ticks 151–184, zero at both ends. At tick 162 it is sin(π/3) ≈ 0.87,
        // giving about −13.9° yaw and 19.1° pitch.
        float camera = ticks >= 151 && ticks <= 184
                ? (float) Math.sin((ticks - 151) * Math.PI / 33.0D) : 0.0F;
        mc.player.setYRot(-16.0F * camera);
        // The previous-tick rotations are set to the same values so frame interpolation cannot
        // blend in stale angles.
        mc.player.yBodyRot = mc.player.yBodyRotO = 0.0F;
        mc.player.yHeadRot = mc.player.yHeadRotO = -16.0F * camera;
        mc.player.setXRot(22.0F * camera);
        mc.player.xRotO = 22.0F * camera;
        // Toasts are cleared every tick; at tick 52, the first captured tick, chat is wiped as
        // well.
        mc.getToasts().clear();
        if (ticks == 52) {
            mc.getToasts().clear();
            mc.gui.getChat().clearMessages(true);
        }
        // Timeline: gravity activation at tick 10, husks spawned shortly before secondary actions,
        // and a ravager at 304. The area is cleared at 289 and 325.
        switch (ticks) {
            case 10 -> PacketDistributor.sendToServer(new ActivateGravityPayload(1));
            case 58, 71, 88, 184, 329, 342, 359 -> action(true);
            case 245 -> action(false);
            case 130, 222, 260 -> spawn(false);
            case 139, 231, 269 -> action(false);
            case 289 -> clear();
            case 304 -> spawn(true);
            case 312 -> action(false);
            case 325 -> clear();
            case 385 -> {
                // PASS requires every Action constant to have been seen at least once, plus both
                // latches.
                boolean complete = seen.containsAll(EnumSet.allOf(TitanCombat.Action.class))
                        && sawHolding && sawQueued;
                LogUtils.getLogger().info("TITAN_CONTINUITY_CLIENT_{}: actions={} held={} queued={}; "
                        + "isolated world, no cooldown waiting", complete ? "PASS" : "INCOMPLETE",
                        seen, sawHolding, sawQueued);
                // Stops the client right after the result is logged.
                mc.stop();
            }
            default -> {}
        }
        // Sampled after the switch, so it reflects packets sent up to this tick.
        TitanCombat.Action action = ClientTitanState.action(mc.player.getId());
        seen.add(action);
        sawHolding |= ClientTitanState.holding(mc.player.getId());
        sawQueued |= ClientTitanState.queuedAction(mc.player.getId()) != TitanCombat.Action.IDLE;
        // Logs every third tick inside the capture window, for example 54, 57 and 60.
        if (ticks >= 52 && ticks < 385 && ticks % 3 == 0) {
            LogUtils.getLogger().info("TITAN_CONTINUITY_FRAME {} action={} progress={} held={} queued={} walk={} grounded={}",
                    ticks, action, ClientTitanState.actionProgress(mc.player.getId(), 0.0F),
                    ClientTitanState.holding(mc.player.getId()),
                    ClientTitanState.queuedAction(mc.player.getId()), mc.player.walkAnimation.speed(0.0F),
                    mc.player.onGround());
        }
    }

    @SubscribeEvent
    public static void capture(RenderFrameEvent.Post event) {
        // Captures only during ticks 52–384, and at most once per tick.
        if (!Boolean.getBoolean("aegis.titan.continuity-preview") || !prepared || ticks < 52 || ticks >= 385
                || captureTick == ticks) return;
        captureTick = ticks;
        Minecraft mc = Minecraft.getInstance();
        // The index is zero-padded to four digits, so the first file is titan-continuity-0000.png;
        // the result message is ignored.
        Screenshot.grab(mc.gameDirectory, String.format(Locale.ROOT,
                "titan-continuity-%04d.png", captureIndex++), mc.getMainRenderTarget(), message -> {});
    }

    private static void action(boolean primary) {
        // Pre-increment means the first action packet carries sequence 1 and each later one a new
        // number.
        PacketDistributor.sendToServer(new TitanActionPayload(primary, ++sequence));
    }

    private static void clear() {
        // Discards every living entity except the player within 40 blocks of the player's bounding
        // box.
        server(player -> player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(40.0D), e -> e != player).forEach(Entity::discard));
    }

    private static void spawn(boolean heavy) {
        // Clearing first leaves at most one test mob standing.
        clear();
        server(player -> {
            // With no AI and 200 health the target stays put and survives hits. It is placed 2.5
            // blocks along +z, the direction a yaw of 0 faces, on the floor at y 80.
            Mob mob = heavy ? EntityType.RAVAGER.create(player.serverLevel())
                    : EntityType.HUSK.create(player.serverLevel());
            mob.setNoAi(true);
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
            mob.setHealth(200.0F);
            mob.setPos(player.getX(), 80.0D, player.getZ() + 2.5D);
            player.serverLevel().addFreshEntity(mob);
        });
    }

    /**
     * The task is queued rather than run immediately. It looks up the server-side player by UUID
     * on the server thread and is skipped if that player cannot be found.
     */
    private static void server(Consumer<ServerPlayer> task) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            if (player != null) task.accept(player);
        });
    }
}
