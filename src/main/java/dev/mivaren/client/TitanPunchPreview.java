/*
 * When the system property aegis.titan.punch-preview is true, the client runs the same onboarding
 * skip and one-time flat-world creation. After the player exceeds 30 ticks, it hides the GUI,
 * switches to front third-person, installs a scripted input and queues server setup: armour,
 * teleport, day time, no mob spawning and a stone floor. A static tick counter then drives gravity
 * and action packets, camera changes, husk spawns, per-5-tick log lines and a stop at 365. A
 * render-frame handler grabs one numbered screenshot per counted tick. The server helper runs each
 * task on the integrated server thread against the player found by UUID.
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

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanPunchPreview {
    /**
     * Each flag flips once and is never reset, so every setup stage runs once per launch.
     */
    private static boolean started;
    private static boolean prepared;
    /**
     * Counts client ticks after preparation and serves as the clock for the whole script.
     */
    private static int ticks;
    private static int sequence;
    /**
     * Starts at -1 so the first eligible tick is never mistaken for an already-captured one.
     */
    private static int captureTick = -1;
    private static int captureIndex;

    private TitanPunchPreview() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.punch-preview")) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof AccessibilityOnboardingScreen && minecraft.getOverlay() == null) {
            minecraft.options.onboardAccessibility = false;
            minecraft.setScreen(new TitleScreen());
        }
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
                    "titan-punch-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN punch animation QA", GameType.CREATIVE, false,
                            Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7319L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    minecraft.screen);
            // Returning here leaves all later stages for subsequent ticks.
            return;
        }
        // Stays inert until the world, the client player and the integrated server all exist.
        if (minecraft.player == null || minecraft.level == null || minecraft.getSingleplayerServer() == null) return;
        if (!prepared && minecraft.player.tickCount > 30) {
            prepared = true;
            minecraft.setScreen(null);
            minecraft.options.hideGui = true;
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // Applies full forward movement for ticks 128–181 and 299–349 from the static counter,
            // and ignores real keys.
            minecraft.player.input = new Input() {
                @Override
                public void tick(boolean slowed, float speed) {
                    forwardImpulse = ticks >= 128 && ticks < 182 || ticks >= 299 && ticks < 350 ? 1.0F : 0.0F;
                    leftImpulse = 0.0F;
                    shiftKeyDown = false;
                    jumping = false;
                }
            };
            server(player -> {
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                // Places the player at block centre, directly above the floor laid at y 79.
                player.teleportTo(0.5D, 80.0D, 0.5D);
                player.setYRot(0.0F);
                player.setXRot(0.0F);
                ServerLevel level = player.serverLevel();
                level.setDayTime(6000L);
                // Turns off mob spawning so the only mobs nearby are the spawned husks.
                level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
                // Flat test floor under the player
                for (int x = -10; x <= 10; x++) {
                    // Covers x -10..10 and z -10..28, which is 21 × 39 = 819 blocks, reaching
                    // further along +z, where the player walks and husks appear.
                    for (int z = -10; z <= 28; z++) {
                        level.setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState());
                    }
                }
            });
            return;
        }
        if (!prepared) return;
        ticks++;
        // Forced every tick, including the previous-tick values, so interpolation cannot blend in
        // any other facing.
        minecraft.player.setYRot(0.0F);
        minecraft.player.yBodyRotO = minecraft.player.yBodyRot = 0.0F;
        minecraft.player.yHeadRotO = minecraft.player.yHeadRot = 0.0F;
        minecraft.player.setXRot(0.0F);
        minecraft.player.xRotO = 0.0F;
        if (ticks == 10) PacketDistributor.sendToServer(new ActivateGravityPayload(1));
        // Eight action packets come in pairs 19 ticks apart, one pair per camera phase, and
        // sequence runs 1 through 8.
        if (ticks == 58 || ticks == 77 || ticks == 140 || ticks == 159
                || ticks == 228 || ticks == 247 || ticks == 310 || ticks == 329) {
            PacketDistributor.sendToServer(new TitanActionPayload(true, ++sequence));
        }
        // Switches to the rear camera two ticks before the first walk window opens at 128.
        if (ticks == 126) minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (ticks == 210) {
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.options.hideGui = false;
            minecraft.getToasts().clear();
            minecraft.gui.getChat().clearMessages(true);
            // Resets the position after the walk so the first-person phase starts at the origin.
            server(player -> player.teleportTo(0.5D, 80.0D, 0.5D));
        }
        // Each spawn first clears other living entities, and tick 275 clears the last husk before
        // the final walk.
        if (ticks == 220 || ticks == 241) spawn();
        if (ticks == 275) clear();
        if (ticks == 365) {
            LogUtils.getLogger().info("TITAN_PUNCH_CLIENT_PASS: front, rear/walking, first person; " +
                    "no cooldown waiting");
            minecraft.stop();
        }
        // Logs action state every 5 ticks, at 55, 60, … up to 360.
        if (ticks >= 54 && ticks < 365 && ticks % 5 == 0) {
            LogUtils.getLogger().info("TITAN_PUNCH_FRAME {} action={} progress={} walk={}",
                    ticks, ClientTitanState.action(minecraft.player.getId()),
                    ClientTitanState.actionProgress(minecraft.player.getId(), 0.0F),
                    minecraft.player.walkAnimation.speed(0.0F));
        }
    }

    @SubscribeEvent
    public static void capture(RenderFrameEvent.Post event) {
        // Render frames can outnumber ticks, so captureTick limits grabs to one per tick in
        // 54–364, which is at most 311 files named titan-punch-0000.png onward.
        if (!Boolean.getBoolean("aegis.titan.punch-preview") || !prepared || ticks < 54 || ticks >= 365 || captureTick == ticks) return;
        captureTick = ticks;
        Minecraft minecraft = Minecraft.getInstance();
        Screenshot.grab(minecraft.gameDirectory,
                String.format(Locale.ROOT, "titan-punch-%04d.png", captureIndex++),
                minecraft.getMainRenderTarget(), message -> {});
    }

    private static void clear() {
        // Discards every living entity except the player within 30 blocks of its bounding box.
        server(player -> player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(30.0D), entity -> entity != player)
                .forEach(Entity::discard));
    }

    private static void spawn() {
        clear();
        server(player -> {
            // The husk has no AI and 200 health so it stays put and survives the punches, 2.15
            // blocks along +z from the player.
            Husk husk = EntityType.HUSK.create(player.serverLevel());
            husk.setNoAi(true);
            husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
            husk.setHealth(200.0F);
            husk.setPos(player.getX(), 80.0D, player.getZ() + 2.15D);
            player.serverLevel().addFreshEntity(husk);
        });
    }

    private static void server(Consumer<ServerPlayer> task) {
        Minecraft minecraft = Minecraft.getInstance();
        // The UUID is read on the client thread before queuing, and the lookup runs on the server
        // thread; if no player is found the task is skipped.
        UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
            if (player != null) task.accept(player);
        });
    }
}
