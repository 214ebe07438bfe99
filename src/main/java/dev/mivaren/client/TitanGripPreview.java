/*
 * Runs a scripted, screenshot-recorded pass over the TITAN grip and action lifecycle on the
 * integrated server, and does nothing unless the aegis.titan.grip-preview system property is true.
 * The tick handler moves through three stages gated by the started and prepared flags. First it
 * creates a fresh flat creative world from the title screen. Once the player has lived 30 ticks,
 * it sets up the camera, armor and floor. After that it counts ticks and fires a fixed schedule of
 * gravity, spawn, action and clear steps until it stops the client at tick 380. The render handler
 * reads the same ticks counter and saves one screenshot per tick from 54 to 379, while every
 * change to the world is queued onto the server thread through server.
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

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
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

/** Grip/action lifecycle QA on the integrated server. Activate with -Daegis.titan.grip-preview=true. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanGripPreview {
    /**
     * Set once the world creation has been requested, so a title screen seen again later does not
     * start a second world.
     */
    private static boolean started;
    /**
     * Set once the player, armor and arena are set up; the schedule and capture only run after
     * this.
     */
    private static boolean prepared;
    /**
     * Schedule clock, counted from the first tick after setup, not from world load.
     */
    private static int ticks;
    /**
     * Increments before each send, so the first action payload carries 1 and later ones 2, 3 and
     * so on.
     */
    private static int sequence;
    /**
     * Starts at -1 so it never matches a real tick value; it records the tick that already has a
     * screenshot.
     */
    private static int captureTick = -1;
    /**
     * Number for the next screenshot file, so names run in order without gaps.
     */
    private static int captureIndex;

    private TitanGripPreview() {}

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property, so an absent or non-"true" value turns
        // the whole handler off.
        if (!Boolean.getBoolean("aegis.titan.grip-preview")) return;
        final Minecraft minecraft = Minecraft.getInstance();
        // Skips the first-launch accessibility prompt so that the title-screen check below can
        // fire.
        if (minecraft.screen instanceof AccessibilityOnboardingScreen && minecraft.getOverlay() == null) {
            minecraft.options.onboardAccessibility = false;
            minecraft.setScreen(new TitleScreen());
        }
        // Waiting until no overlay is showing keeps world creation from starting while the loading
        // overlay still covers the title screen.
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
            // The millisecond suffix gives every run its own save folder; the seed is fixed and
            // the flat preset is used. The current screen is passed as the screen to return to.
            minecraft.createWorldOpenFlows().createFreshLevel("titan-grip-qa-" + System.currentTimeMillis(), new LevelSettings("TITAN grip animation QA", GameType.CREATIVE, false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT), new WorldOptions(7319L, false, false), registries -> registries.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), minecraft.screen);
            // Returns so this tick does no more work; the player does not exist yet.
            return;
        }
        // Every later stage needs a joined local player, a loaded level and the integrated server.
        if (minecraft.player == null || minecraft.level == null || minecraft.getSingleplayerServer() == null) return;
        // The 30-tick wait gives the player time to finish joining before setup starts.
        if (!prepared && minecraft.player.tickCount > 30) {
            prepared = true;
            minecraft.setScreen(null);
            minecraft.options.hideGui = true;
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // A bare Input keeps its movement impulses at zero, so held keys cannot move the
            // player during capture.
            minecraft.player.input = new net.minecraft.client.player.Input();
            server(player -> {
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                player.teleportTo(.5, 80, .5);
                player.setYRot(0);
                player.setXRot(0);
                var level = player.serverLevel();
                level.setDayTime(6000);
                level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
                // Lays a 21 by 25 smooth-stone floor at y 79, one block under the y 80 teleport,
                // reaching further along +z where the husk is placed.
                for (int x = -10; x <= 10; ++x) for (int z = -10; z <= 14; ++z) level.setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState());
            });
            return;
        }
        // The setup tick itself returns above, so counting starts on the following tick.
        if (!prepared) return;
        ++ticks;
        // Resets yaw, pitch and the head and body rotations plus their previous-tick values each
        // tick, so every frame frames the player the same way.
        minecraft.player.setYRot(0); minecraft.player.yBodyRotO = minecraft.player.yBodyRot = 0; minecraft.player.yHeadRotO = minecraft.player.yHeadRot = 0; minecraft.player.setXRot(0); minecraft.player.xRotO = 0;
        switch (ticks) {
            // Each spawn clears older mobs first, and clear also runs at 197 and 366, so at most
            // one scripted husk should stand in front of the player at a time.
            case 10 -> PacketDistributor.sendToServer(new ActivateGravityPayload(1));
            case 50, 110, 170, 218, 278, 335 -> spawn();
            case 58 -> action(false); case 80 -> action(true); case 118, 140 -> action(false); case 178 -> action(false); case 197, 366 -> clear(); case 226 -> action(false); case 248 -> action(true); case 286 -> action(false); case 307 -> action(false); case 343 -> action(false);
            // From here the camera switches to first person with the HUD shown, and toasts and
            // chat are cleared so they stay out of the frame.
            case 212 -> { minecraft.options.setCameraType(CameraType.FIRST_PERSON); minecraft.options.hideGui = false; minecraft.getToasts().clear(); minecraft.gui.getChat().clearMessages(true); }
            case 380 -> { LogUtils.getLogger().info("TITAN_GRIP_CLIENT_PASS: capture completed, no cooldown waiting"); minecraft.stop(); }
        }
        // Logs the client-side action state at 60, 70 … 370, which is 32 lines, alongside the
        // screenshots.
        if (ticks >= 54 && ticks < 380 && ticks % 10 == 0) LogUtils.getLogger().info("TITAN_GRIP_FRAME {} action={} progress={} holding={}", ticks, ClientTitanState.action(minecraft.player.getId()), ClientTitanState.actionProgress(minecraft.player.getId(), 0), ClientTitanState.holding(minecraft.player.getId()));
    }

    @SubscribeEvent
    public static void capture(final RenderFrameEvent.Post event) {
        // Frames come far more often than ticks, since the limit is 120 fps against 20 ticks a
        // second, so the captureTick check lets only the first frame after each tick through.
        if (!Boolean.getBoolean("aegis.titan.grip-preview") || !prepared || ticks < 54 || ticks >= 380 || captureTick == ticks) return;
        captureTick = ticks;
        final Minecraft minecraft = Minecraft.getInstance();
        // Zero-padded to four digits, so index 0 gives titan-grip-0000.png.
        final String name = String.format(Locale.ROOT, "titan-grip-%04d.png", captureIndex++);
        Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(), message -> {});
    }

    /**
     * Sends one action to the server, with primary choosing which kind of action, tagged with the
     * next sequence number.
     */
    private static void action(final boolean primary) {
        PacketDistributor.sendToServer(new TitanActionPayload(primary, ++sequence));
    }

    private static void clear() {
        // Discards every living entity except the player within 20 blocks of the player's bounding
        // box.
        server(player -> player.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, player.getBoundingBox().inflate(20), entity -> entity != player).forEach(net.minecraft.world.entity.Entity::discard));
    }

    private static void spawn() {
        // clear queues its own server task before the one below, so the old mobs are gone before
        // the new husk is added.
        clear();
        server(player -> {
            player.teleportTo(.5, 80, .5);
            // The husk has no AI, so it stays where it is placed, 2.5 blocks in front of the
            // player along +z.
            var mob = net.minecraft.world.entity.EntityType.HUSK.create(player.serverLevel());
            mob.setNoAi(true);
            // Max health is raised before setHealth because setHealth clamps to the current
            // maximum, so 100 would otherwise be cut to the default.
            mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(100);
            mob.setHealth(100);
            mob.setPos(0.5, 80, 3);
            player.serverLevel().addFreshEntity(mob);
        });
    }

    /**
     * Runs task on the integrated server thread against the ServerPlayer that matches the local
     * player's UUID, and skips it if that player is not found.
     */
    private static void server(final java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> task) {
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.getSingleplayerServer().execute(() -> {
            var player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
            if (player != null) task.accept(player);
        });
    }
}
