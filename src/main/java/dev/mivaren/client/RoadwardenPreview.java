/*
 * Runs a scripted visual capture pass on the client, active only when the JVM system property
 * aegis.roadwarden.preview is true. It skips accessibility onboarding, creates a flat creative
 * world from the title screen, equips armour, and opens a preview screen that draws the player and
 * shield models. The screen's own tick count schedules screenshots and server-side actions. At set
 * counts it closes itself, stores itself in returnScreen and sets one static phase counter to 1.
 * The client tick handler then advances the first nonzero counter and either reopens returnScreen
 * or stops the game. Player changes are queued on the integrated server thread, and screenshot
 * results are logged with a ROADWARDEN_ prefix.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.logging.LogUtils;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.mechanic.RoadwardenCombat;
import dev.mivaren.mechanic.RoadwardenRest;
import dev.mivaren.registry.ModItems;

import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoadwardenPreview {
    /**
     * Set once world creation has been requested from the title screen; never reset, so a client
     * session creates at most one world.
     */
    private static boolean started;
    /**
     * Set once the armour is queued and the preview screen is opened; never reset, so the screen
     * opens only once.
     */
    private static boolean opened;
    /**
     * Phase counters: 0 means idle and 1 means just started by the preview screen. Each is
     * incremented before its checks, so the first count any check can see is 2.
     */
    private static int firstPersonTicks;
    private static int restWorldTicks;
    private static int shieldViewTicks;
    private static int parryViewTicks;
    private static int betterCombatViewTicks;
    private static int punchyViewTicks;
    /**
     * Preview screen to reopen when a phase ends; it is cleared right after reopening so the
     * screen is not shown again.
     */
    private static Screen returnScreen;

    private RoadwardenPreview() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is false when the property is absent, so without it the handler ends
        // here every tick.
        if (!Boolean.getBoolean("aegis.roadwarden.preview")) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Phase started at preview tick 174 when the punchy property is set. Its single screenshot
        // comes at count 8, and at count 13 it restores the third-person front camera and the
        // preview screen.
        if (punchyViewTicks > 0) {
            punchyViewTicks++;
            if (punchyViewTicks == 8) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-punchy28-idle-arm-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (punchyViewTicks > 12) {
                punchyViewTicks = 0;
                minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                minecraft.setScreen(returnScreen);
                returnScreen = null;
            }
            // Each active phase returns here, so the lower phases and the world setup below never
            // run in the same tick.
            return;
        }
        // Phase started at preview tick 204 when the mod list reports the bettercombat id. The
        // attack key is held from count 2 to count 10, four frames are captured, and the phase
        // ends at count 27.
        if (betterCombatViewTicks > 0) {
            betterCombatViewTicks++;
            if (betterCombatViewTicks == 2) {
                minecraft.options.keyAttack.setDown(true);
            }
            if (betterCombatViewTicks == 10) {
                minecraft.options.keyAttack.setDown(false);
            }
            if (betterCombatViewTicks == 4 || betterCombatViewTicks == 7
                    || betterCombatViewTicks == 11 || betterCombatViewTicks == 16) {
                // The counter goes into the file name, e.g. count 11 gives
                // roadwarden-bettercombat-world-11-qa.png, so the four grabs never overwrite each
                // other.
                Screenshot.grab(minecraft.gameDirectory,
                        "roadwarden-bettercombat-world-" + betterCombatViewTicks + "-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (betterCombatViewTicks > 26) {
                // The key is released again on exit so it cannot stay down after control returns
                // to the screen.
                minecraft.options.keyAttack.setDown(false);
                betterCombatViewTicks = 0;
                minecraft.setScreen(returnScreen);
                returnScreen = null;
            }
            return;
        }
        // Phase started at preview tick 190 in first person. It grabs the ready frame at 3, sends
        // a husk hit at 4, grabs the counter frame at 7 and ends at count 11.
        if (parryViewTicks > 0) {
            parryViewTicks++;
            if (parryViewTicks == 2 && Boolean.getBoolean("aegis.roadwarden.punchy-preview")) {
                // Runs on the server thread, looking the ServerPlayer up by the local player's
                // UUID, so the emptied main hand is set where equipment is authoritative.
                minecraft.getSingleplayerServer().execute(() -> minecraft.getSingleplayerServer().getPlayerList()
                        .getPlayer(minecraft.player.getUUID()).setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY));
            }
            if (parryViewTicks == 3) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-parry-ready-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // With the punchy property set, two grabs run at count 3 under different file names,
            // both of the same frame.
            if (parryViewTicks == 3 && Boolean.getBoolean("aegis.roadwarden.punchy-preview")) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-punchy28-empty-arm-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (parryViewTicks == 4) {
                // The hit is built and handled on the server thread, since previewHit needs a
                // ServerPlayer and its level.
                minecraft.getSingleplayerServer().execute(() -> previewHit(minecraft.getSingleplayerServer()
                        .getPlayerList().getPlayer(minecraft.player.getUUID())));
            }
            if (parryViewTicks == 7) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-counter-ready-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (parryViewTicks > 10) {
                // Gives back the iron sword that preview tick 175 put in the main hand, because
                // count 2 emptied it when this property is set.
                if (Boolean.getBoolean("aegis.roadwarden.punchy-preview")) {
                    minecraft.getSingleplayerServer().execute(() -> minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID())
                            .setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD)));
                }
                parryViewTicks = 0;
                minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                minecraft.setScreen(returnScreen);
                returnScreen = null;
            }
            return;
        }
        // Phase started at preview tick 260 in first person. It grabs a guard frame at 4, a hit at
        // 5 and its impact at 8, an action at 12 and its frame at 17, and ends at count 24.
        if (shieldViewTicks > 0) {
            shieldViewTicks++;
            if (shieldViewTicks == 4) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-shield-first-person-guard-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (shieldViewTicks == 5) {
                minecraft.getSingleplayerServer().execute(() -> previewHit(
                        minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID())));
            }
            if (shieldViewTicks == 8) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-shield-first-person-impact-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (shieldViewTicks == 12) {
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    // Same call as the screen's bash at preview tick 235, with 2 instead of 1 as
                    // the last argument.
                    RoadwardenCombat.action(player, false, 2);
                });
            }
            if (shieldViewTicks == 17) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-shield-first-person-bash-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (shieldViewTicks > 23) {
                shieldViewTicks = 0;
                minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                minecraft.setScreen(returnScreen);
                returnScreen = null;
            }
            return;
        }
        // Phase started at preview tick 300 with no returnScreen stored. It does not reopen a
        // screen; at count 431 it stops the client.
        if (restWorldTicks > 0) {
            restWorldTicks++;
            // Eight capture points across the rest transition. Each also logs the rest phase and
            // the preview fire block and its light, so images and logged state can be matched by
            // count.
            if (restWorldTicks == 10 || restWorldTicks == 23 || restWorldTicks == 35
                    || restWorldTicks == 45 || restWorldTicks == 55 || restWorldTicks == 65
                    || restWorldTicks == 80 || restWorldTicks == 100) {
                String name = "roadwarden-rest-world-transition-" + restWorldTicks + "-qa.png";
                Screenshot.grab(minecraft.gameDirectory, name,
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
                // previewFirePos may be null when no fire exists; the log then shows none and
                // light 0.
                BlockPos fire = RoadwardenRestClient.previewFirePos();
                LogUtils.getLogger().info("ROADWARDEN_WORLD_PHASE tick={} phase={} fire={} light={}",
                        restWorldTicks, RoadwardenRestClient.phase(minecraft.player, 1F),
                        fire == null ? "none" : minecraft.level.getBlockState(fire),
                        fire == null ? 0 : minecraft.level.getBrightness(LightLayer.BLOCK, fire.above()));
            }
            // Sets night (18000), reports activity with false, then calls RoadwardenRest.tick up
            // to 650 times in one server task. The loop stops as soon as resting is true; if rest
            // never starts, it ends after 650 calls and the run goes on.
            if (restWorldTicks == 20) {
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    player.serverLevel().setDayTime(18000L);
                    RoadwardenRest.activity(player, false);
                    for (int i = 0; i < 650 && !RoadwardenRest.resting(player); i++) {
                        RoadwardenRest.tick(player);
                    }
                });
            }
            // Logs the client's block and light, with -1 marking a missing fire so it differs from
            // real zero light.
            if (restWorldTicks == 80) {
                BlockPos fire = RoadwardenRestClient.previewFirePos();
                LogUtils.getLogger().info(
                        "ROADWARDEN_FIRE_QA: clientBlock={} blockLightAbove={}",
                        fire == null ? "none" : minecraft.level.getBlockState(fire),
                        fire == null ? -1 : minecraft.level.getBrightness(LightLayer.BLOCK, fire.above()));
                if (fire != null) {
                    // The same position is read again on the server thread, so client and server
                    // block states can be compared in the log.
                    minecraft.getSingleplayerServer().execute(() -> {
                        ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                                .getPlayer(minecraft.player.getUUID());
                        LogUtils.getLogger().info("ROADWARDEN_FIRE_QA: serverBlock={}",
                                player.serverLevel().getBlockState(fire));
                    });
                }
            }
            // Yaw changes by -90 and pitch is set to 12, a slight downward look, to test that
            // turning the camera keeps the rest state.
            if (restWorldTicks == 85) {
                minecraft.player.setYRot(minecraft.player.getYRot() - 90F);
                minecraft.player.setXRot(12F);
            }
            if (restWorldTicks == 101) {
                // A further 180 degree turn leaves the yaw 90 degrees past where it was before
                // count 85.
                minecraft.player.setYRot(minecraft.player.getYRot() + 180F);
            }
            if (restWorldTicks == 105) {
                // Two ticks after the last turn, the server logs whether the player is still
                // resting.
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    LogUtils.getLogger().info("ROADWARDEN_CAMERA_QA: cameraTurnPreservesRest={}",
                            RoadwardenRest.resting(player));
                });
            }
            // Switches to daytime (6000) while resting, for the daylight frame grabbed at count
            // 140.
            if (restWorldTicks == 107) {
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    player.serverLevel().setDayTime(6000L);
                });
            }
            if (restWorldTicks == 115) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-rest-back-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (restWorldTicks == 140) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-rest-shader-daylight-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // Ends the rest on the server; count 158 then logs whether the client still reports a
            // preview fire.
            if (restWorldTicks == 144) {
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    RoadwardenRest.cancel(player);
                });
            }
            if (restWorldTicks == 158) {
                LogUtils.getLogger().info("ROADWARDEN_FIRE_CLEANUP_QA: clientFirePresent={}",
                        RoadwardenRestClient.previewFirePos() != null);
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-rest-cleanup-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // Full titan armour set, grabbed eight counts later for the compact HUD frame.
            if (restWorldTicks == 164) {
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                    player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                    player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                    player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                });
            }
            if (restWorldTicks == 172) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-hud-titan-compact-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // GUI scale 4 is applied together with the graviton set, so the compact HUD is shown
            // larger.
            if (restWorldTicks == 177) {
                minecraft.options.guiScale().set(4);
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GRAVITON_HELMET.get()));
                    player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.GRAVITON_CHESTPLATE.get()));
                    player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.GRAVITON_LEGGINGS.get()));
                    player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.GRAVITON_BOOTS.get()));
                });
            }
            if (restWorldTicks == 275) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-hud-graviton-compact-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // Scale goes back to 2 and the GUI is hidden for the held-item frames. The main hand
            // is emptied so only the offhand shield shows with the living forge armour.
            if (restWorldTicks == 290) {
                minecraft.options.guiScale().set(2);
                minecraft.options.hideGui = true;
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.ROADWARDEN_SHIELD.get()));
                    player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.LIVING_FORGE_HELMET.get()));
                    player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.LIVING_FORGE_CHESTPLATE.get()));
                    player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.LIVING_FORGE_LEGGINGS.get()));
                    player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.LIVING_FORGE_BOOTS.get()));
                });
            }
            if (restWorldTicks == 300) {
                Screenshot.grab(minecraft.gameDirectory,
                        "roadwarden-held-shield-living-forge-idle-qa.png", minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // Holding the use key from count 302 to 320 lets the client raise the offhand shield.
            // Count 315 logs isUsingItem and the hand to confirm it.
            if (restWorldTicks == 302) {
                minecraft.options.keyUse.setDown(true);
            }
            if (restWorldTicks == 315) {
                LogUtils.getLogger().info("ROADWARDEN_HELD_QA: blocking={} hand={}",
                        minecraft.player.isUsingItem(), minecraft.player.getUsedItemHand());
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-held-shield-living-forge-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (restWorldTicks == 320) {
                minecraft.options.keyUse.setDown(false);
            }
            if (restWorldTicks == 325) {
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.JUGGERNAUT_HELMET.get()));
                    player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.JUGGERNAUT_CHESTPLATE.get()));
                    player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.JUGGERNAUT_LEGGINGS.get()));
                    player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.JUGGERNAUT_BOOTS.get()));
                });
            }
            if (restWorldTicks == 350) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-held-shield-juggernaut-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // stopUsingItem runs before the slots change, then use starts again from the main
            // hand, so the shield is raised from the new slot.
            if (restWorldTicks == 360) {
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    player.stopUsingItem();
                    player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.ROADWARDEN_SHIELD.get()));
                    player.startUsingItem(InteractionHand.MAIN_HAND);
                });
            }
            if (restWorldTicks == 385) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-held-shield-mainhand-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // Puts the shield back in the offhand under titan armour and starts using it from the
            // server side.
            if (restWorldTicks == 400) {
                minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(minecraft.player.getUUID());
                    player.stopUsingItem();
                    player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.ROADWARDEN_SHIELD.get()));
                    player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                    player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                    player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                    player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                    player.startUsingItem(InteractionHand.OFF_HAND);
                });
            }
            if (restWorldTicks == 425) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-held-shield-titan-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            // The whole run ends here, at count 431, by stopping the client.
            if (restWorldTicks > 430) {
                minecraft.stop();
            }
            return;
        }

        if (firstPersonTicks > 0) {
            firstPersonTicks++;
            if (firstPersonTicks == 25) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-rest-world-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (firstPersonTicks == 30) {
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
            if (firstPersonTicks == 45) {
                Screenshot.grab(minecraft.gameDirectory, "roadwarden-rest-first-person-qa.png",
                        minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
            }
            if (firstPersonTicks > 55) {
                minecraft.stop();
            }
            return;
        }
        // getOverlay() is null only once the loading overlay is gone. Clearing
        // onboardAccessibility and opening the title screen skips onboarding, so the start check
        // below can pass.
        if (minecraft.screen instanceof AccessibilityOnboardingScreen && minecraft.getOverlay() == null) {
            minecraft.options.onboardAccessibility = false;
            minecraft.setScreen(new TitleScreen());
        }
        // Before creating the world, the options keep the game ticking without focus, hide
        // tutorial hints and set small render and simulation distances.
        if (!started && minecraft.screen instanceof TitleScreen && minecraft.getOverlay() == null) {
            started = true;
            minecraft.options.pauseOnLostFocus = false;
            minecraft.options.guiScale().set(2);
            minecraft.options.renderDistance().set(4);
            minecraft.options.simulationDistance().set(5);
            minecraft.options.tutorialStep = TutorialSteps.NONE;
            // The world name has the current time appended, so each run gets a new save. Settings
            // are creative, peaceful, non-hardcore, cheats on, seed 7117, no structures or bonus
            // chest, on the flat preset.
            minecraft.createWorldOpenFlows().createFreshLevel(
                    "roadwarden-qa-" + System.currentTimeMillis(),
                    new LevelSettings("ROADWARDEN visual QA", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                            true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7117L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    minecraft.screen);
        }
        // Waits until the player has existed for more than 35 ticks, so the world is loaded before
        // the armour is queued and the screen opens.
        if (!opened && minecraft.player != null && minecraft.level != null && minecraft.player.tickCount > 35) {
            opened = true;
            minecraft.getSingleplayerServer().execute(() -> {
                ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList()
                        .getPlayer(minecraft.player.getUUID());
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.ROADWARDEN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.ROADWARDEN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.ROADWARDEN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.ROADWARDEN_BOOTS.get()));
            });
            // The armour change runs later on the server thread, while this screen opens at once
            // with its own tick count at 0.
            minecraft.setScreen(new PreviewScreen());
        }
    }

    // Feeds an 8-damage husk attack from slightly off the player's line of sight into the combat handler.
    private static void previewHit(ServerPlayer player) {
        // create returns null if no husk can be made, and then no hit is sent.
        Husk attacker = EntityType.HUSK.create(player.level());
        if (attacker == null) {
            return;
        }
        // The husk is placed 2 blocks along the look vector and 0.45 along (-z, x), a horizontal
        // vector at right angles to it, at the player's height. Looking straight along +z gives an
        // x offset of -0.45 and a z offset of +2.0.
        Vec3 view = player.getLookAngle();
        attacker.setPos(player.getX() + view.x * 2.0 - view.z * 0.45, player.getY(),
                player.getZ() + view.z * 2.0 + view.x * 0.45);
        // The husk is never added to the level. It only gives the mob-attack damage source, which
        // is passed straight to the combat handler instead of going through real damage.
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(player, new DamageContainer(
                player.damageSources().mobAttack(attacker), 8.0F));
        RoadwardenCombat.incoming(event);
    }

    /**
     * Non-pausing screen that draws model studies and drives the main preview timeline. It hands
     * off to the tick-handler phases by closing itself, and resumes its count when they reopen it.
     */
    private static final class PreviewScreen extends Screen {
        /**
         * Advances only while this screen is open, since the client ticks only the current screen.
         * During a phase it stays frozen and resumes from the same value, e.g. 191 after the parry
         * phase.
         */
        private int ticks;
        /**
         * A baked shield part owned by this screen, drawn by renderShield in the shield study.
         */
        private final ModelPart shield = RoadwardenShieldModel.createLayer().bakeRoot().getChild("shield");

        private PreviewScreen() {
            super(Component.literal("ROADWARDEN model QA"));
            shield.f_233553_ = 1.2F;
            shield.f_233554_ = 1.2F;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void tick() {
        ticks++;
        // The four early grabs match the render windows: the new design view, the helmet close-up
        // (80 to 109), the stride view (110 to 139) and the shield study (from 140).
        if (ticks == 70 || ticks == 100 || ticks == 130 || ticks == 160) {
            String file = ticks == 70 ? "roadwarden-visual-qa.png"
                    : ticks == 100 ? "roadwarden-helmet-qa.png"
                    : ticks == 130 ? "roadwarden-stride-qa.png" : "roadwarden-shield-qa.png";
            Screenshot.grab(minecraft.gameDirectory, file, minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        // From 161 the shield study draws the live player, so the shield first goes to the main
        // hand, then the offhand at 166, and is raised at 168. Each state gets its own grab.
        if (ticks == 161) {
            server(player -> player.setItemSlot(EquipmentSlot.MAINHAND,
                    new ItemStack(ModItems.ROADWARDEN_SHIELD.get())));
        }
        if (ticks == 164) {
            Screenshot.grab(minecraft.gameDirectory, "roadwarden-item-mainhand-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        if (ticks == 166) {
            server(player -> {
                player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                player.setItemSlot(EquipmentSlot.OFFHAND,
                        new ItemStack(ModItems.ROADWARDEN_SHIELD.get()));
            });
        }
        if (ticks == 167) {
            Screenshot.grab(minecraft.gameDirectory, "roadwarden-item-offhand-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        if (ticks == 168) {
            server(player -> player.startUsingItem(InteractionHand.OFF_HAND));
        }
        if (ticks == 172) {
            Screenshot.grab(minecraft.gameDirectory, "roadwarden-item-offhand-blocking-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        // Clears the offhand before the sword is given at 175. With the punchy property set, the
        // screen steps out for the punchy phase and resumes at 175.
        if (ticks == 174) {
            server(player -> {
                player.stopUsingItem();
                player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            });
            if (Boolean.getBoolean("aegis.roadwarden.punchy-preview")) {
                returnScreen = this;
                punchyViewTicks = 1;
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
                minecraft.setScreen(null);
                return;
            }
        }
        // The sword goes in the main hand before RoadwardenCombat.toggle, and the four draw frames
        // follow at 3-tick steps from 180 to 189.
        if (ticks == 175) {
            server(player -> {
                player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
                RoadwardenCombat.toggle(player);
            });
        }
        if (ticks == 180 || ticks == 183 || ticks == 186 || ticks == 189) {
            Screenshot.grab(minecraft.gameDirectory, "roadwarden-shield-draw-" + ticks + "-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        // Hands off to the parry phase, which reopens this screen at tick 191.
        if (ticks == 190) {
            returnScreen = this;
            parryViewTicks = 1;
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.setScreen(null);
            return;
        }
        // Bash at 235, with frames at 238, 240, 241 and 244 following it.
        if (ticks == 235) {
            server(player -> RoadwardenCombat.action(player, false, 1));
        }
        if (ticks == 238 || ticks == 240 || ticks == 244) {
            Screenshot.grab(minecraft.gameDirectory, "roadwarden-shield-bash-" + ticks + "-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        if (ticks == 210 || ticks == 241) {
            Screenshot.grab(minecraft.gameDirectory,
                    ticks == 210 ? "roadwarden-guard-qa.png" : "roadwarden-bash-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        // Without the bettercombat id the count runs straight through 204 with no handoff.
        if (ticks == 204 && ModList.get().isLoaded("bettercombat")) {
            returnScreen = this;
            betterCombatViewTicks = 1;
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            minecraft.setScreen(null);
            return;
        }
        // Hit at 215 in the screen's third-person view, grabbed three ticks later as the impact
        // frame.
        if (ticks == 215) {
            server(RoadwardenPreview::previewHit);
        }
        if (ticks == 218) {
            Screenshot.grab(minecraft.gameDirectory, "roadwarden-shield-impact-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        // Hands off to the first-person shield phase, which reopens this screen at tick 261.
        if (ticks == 260) {
            returnScreen = this;
            shieldViewTicks = 1;
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.setScreen(null);
            return;
        }
        // A second toggle call, after the one made at tick 175.
        if (ticks == 275) {
            server(RoadwardenCombat::toggle);
        }
        // Sets the facing to 180, including the previous-frame body and head fields, so the first
        // frame does not blend from the old angle. The screen then closes for the rest-world
        // phase.
        if (ticks == 300) {
            minecraft.player.setYRot(180F);
            minecraft.player.yBodyRot = minecraft.player.yBodyRotO = 180F;
            minecraft.player.yHeadRot = minecraft.player.yHeadRotO = 180F;
            minecraft.player.setXRot(0F);
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            minecraft.setScreen(null);
            restWorldTicks = 1;
            return;
        }
        if (ticks == 350) {
            server(player -> {
                RoadwardenRest.activity(player, false);
                for (int i = 0; i < 650 && !RoadwardenRest.resting(player); i++) {
                    RoadwardenRest.tick(player);
                }
            });
        }
        if (ticks == 340 || ticks == 352 || ticks == 360 || ticks == 375 || ticks == 390) {
            LogUtils.getLogger().info("ROADWARDEN_REST_PHASE tick={} phase={}", ticks,
                    RoadwardenRestClient.phase(minecraft.player, 1F));
            Screenshot.grab(minecraft.gameDirectory, "roadwarden-rest-transition-" + ticks + "-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        if (ticks == 420) {
            Screenshot.grab(minecraft.gameDirectory, "roadwarden-rest-pose-qa.png",
                    minecraft.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("ROADWARDEN_QA: {}", message.getString()));
        }
        if (ticks == 440) {
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            minecraft.setScreen(null);
            firstPersonTicks = 1;
        }
        }

        /**
         * Wraps the server-thread lookup by the local player's UUID, so the actions here get a
         * ServerPlayer.
         */
        private void server(Consumer<ServerPlayer> action) {
            minecraft.getSingleplayerServer().execute(() -> action.accept(
                    minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID())));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xFF191E1D);
            graphics.fill(0, 0, width, 70, 0xFF252D2A);
            graphics.fill(34, 69, width - 34, 71, 0xFF8D7650);
            graphics.drawString(font, "AEGIS ARMORY / VISUAL PROTOTYPE", 38, 22, 0xFFB6AD98, false);
            // Shield study window from 140 to 174. From 161 it shows the live player in three
            // views; before that it shows armour icons, the baked shield model and the shield
            // item.
            if (ticks >= 140 && ticks < 175) {
                graphics.drawString(font, "ROADWARDEN / SHIELD STUDY", 38, 42, 0xFFE0E1D8, false);
                if (ticks >= 161) {
                    LocalPlayer player = minecraft.player;
                    if (player != null) {
                        player.setYRot(180F);
                        player.yBodyRot = 180F;
                        player.yHeadRot = player.yHeadRotO = 180F;
                        // For a screen 480 high, the scale is (480 - 176) / 2.55, about 119.
                        float modelScale = (height - 176) / 2.55F;
                        float[] rotations = {0F, 55F, -55F};
                        for (int i = 0; i < rotations.length; i++) {
                            // Centres fall at 1/6, 1/2 and 5/6 of the width. The base quaternion
                            // rotates by pi about Z so the model is upright, then turns it by each
                            // view angle about Y.
                            InventoryScreen.renderEntityInInventory(graphics, width * (i * 2 + 1) / 6,
                                    height - 88, modelScale, new Vector3f(),
                                    new Quaternionf().rotateZ((float) Math.PI)
                                            .rotateY((float) Math.toRadians(rotations[i])), null, player);
                        }
                        graphics.drawCenteredString(font, "FRONT", width / 6, height - 55, 0xFFAAA994);
                        graphics.drawCenteredString(font, "RIGHT SIDE", width / 2, height - 55, 0xFFAAA994);
                        graphics.drawCenteredString(font, "LEFT SIDE", width * 5 / 6, height - 55, 0xFFAAA994);
                    }
                    // Returns before the normal views below, so the player is not drawn twice.
                    return;
                }
                // The pose is moved forward on z so the icons draw over the fills, then scaled 3x.
                // Offsets of 25 units put icons 75 pixels apart.
                graphics.pose().pushPose();
                graphics.pose().translate(55F, 147F, 180F);
                graphics.pose().scale(3F, 3F, 1F);
                graphics.renderItem(new ItemStack(ModItems.ROADWARDEN_HELMET.get()), 0, 0);
                graphics.renderItem(new ItemStack(ModItems.ROADWARDEN_CHESTPLATE.get()), 25, 0);
                graphics.renderItem(new ItemStack(ModItems.ROADWARDEN_LEGGINGS.get()), 50, 0);
                graphics.renderItem(new ItemStack(ModItems.ROADWARDEN_BOOTS.get()), 75, 0);
                graphics.pose().popPose();
                renderShield(graphics);
                graphics.pose().pushPose();
                // The shield icon is drawn 4x size, anchored 190 pixels from the right and 205
                // from the bottom.
                graphics.pose().translate(width - 190F, height - 205F, 180F);
                graphics.pose().scale(4F, 4F, 1F);
                graphics.renderItem(new ItemStack(ModItems.ROADWARDEN_SHIELD.get()), 0, 0);
                graphics.pose().popPose();
                graphics.drawString(font, "ROADWARDEN SHIELD", width - 240, height - 130, 0xFFAAA994, false);
                return;
            }
            // Helmet close-up from 80 to 109 and stride view from 110 to 139; other ticks use the
            // three-view layout.
            boolean closeup = ticks >= 80 && ticks < 110;
            boolean stride = ticks >= 110 && ticks < 140;
            graphics.drawString(font, closeup ? "ROADWARDEN / HELMET"
                            : stride ? "ROADWARDEN / STRIDE CHECK"
                            : ticks >= 350 ? "ROADWARDEN / WAYFARER'S REST"
                            : ticks >= 175 ? "ROADWARDEN / GUARDED MARCH" : "ROADWARDEN / NEW DESIGN",
                    38, 42, 0xFFE0E1D8, false);

            LocalPlayer player = minecraft.player;
            if (player == null) {
                return;
            }
            // The live rotation is saved so the views can draw the player at a fixed angle. It is
            // restored after drawing, so the real facing and camera are unchanged.
            float previousYaw = player.getYRot();
            float previousBody = player.yBodyRot;
            float previousHead = player.yHeadRot;
            float previousHeadO = player.yHeadRotO;
            float previousPitch = player.getXRot();
            player.setYRot(180F);
            player.yBodyRot = 180F;
            player.yHeadRot = 180F;
            player.yHeadRotO = 180F;
            player.setXRot(0F);

            // For a screen 480 high, the close-up scale is 320 * 0.8 = 256, and the normal scale
            // is 304 / 2.4, about 127.
            float entityScale = closeup ? (height - 160) * 0.8F : (height - 176) / 2.4F;
            float[] rotations = closeup ? new float[]{0F, 68F} : new float[]{0F, 54F, 180F};
            String[] labels = closeup
                    ? new String[]{"FRONT / CONTINUOUS SHELL", "PROFILE / STEEL HORNS"}
                    : new String[]{"FRONT", "THREE-QUARTER", "BACK"};
            if (stride) {
                // Advances the limb animation each frame it draws, so the views appear mid-walk.
                // The speed is set back to 0 after drawing.
                player.walkAnimation.update(0.78F, 1F);
            }
            for (int i = 0; i < rotations.length; i++) {
                // With n views, view i is centred at width * (2i + 1) / 2n. The close-up has two
                // views at 1/4 and 3/4; the normal layout has three at 1/6, 1/2 and 5/6.
                int centreX = width * (i * 2 + 1) / (rotations.length * 2);
                // For a close-up on a screen 480 high, the anchor y is 480 - 192 + 256 * 1.5 =
                // 672, below the bottom edge, which moves the enlarged model down on the screen.
                // Labels sit at y 88 in the close-up and 55 above the bottom otherwise.
                InventoryScreen.renderEntityInInventory(graphics, centreX,
                        closeup ? height - 192 + entityScale * 1.5F : height - 88, entityScale, new Vector3f(),
                        new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(rotations[i])),
                        null, player);
                graphics.drawCenteredString(font, labels[i], centreX, closeup ? 88 : height - 55, 0xFFAAA994);
            }
            if (stride) {
                player.walkAnimation.setSpeed(0F);
            }
            player.setYRot(previousYaw);
            player.yBodyRot = previousBody;
            player.yHeadRot = previousHead;
            player.yHeadRotO = previousHeadO;
            player.setXRot(previousPitch);
        }

        /**
         * Draws the baked shield part with the roadwarden armour layer texture from three angles.
         * Each view uses its own pushed pose and entity lighting.
         */
        private void renderShield(GuiGraphics graphics) {
            ResourceLocation texture = MivaRen.id(
                    "textures/models/armor/roadwarden_layer_1.png");
            float scale = (height - 160) * 0.8F;
            float[] rotations = {0F, 55F, 180F};
            String[] labels = {"PAINTED FACE", "STEEL RIM", "GRIP / FOREARM STRAP"};
            for (int i = 0; i < rotations.length; i++) {
                int centreX = width * (i * 2 + 1) / 6;
                graphics.pose().pushPose();
                // The model is placed just under mid-height, at z 100, and scaled equally on all
                // axes by (height - 160) * 0.8, e.g. 256 for a screen 480 high.
                graphics.pose().translate(centreX, height * 0.49F, 100F);
                graphics.pose().scale(scale, scale, scale);
                graphics.pose().mulPose(new Quaternionf().rotateY((float) Math.toRadians(rotations[i])));
                // Entity lighting is set before drawing. Flushing before the pose is popped and
                // item lighting restored makes the buffered shield draw under entity lighting,
                // while later item and text drawing gets the item lighting back.
                Lighting.setupForEntityInInventory();
                shield.render(graphics.pose(),
                        graphics.bufferSource().getBuffer(RenderType.armorCutoutNoCull(texture)),
                        15728880, OverlayTexture.NO_OVERLAY);
                graphics.flush();
                graphics.pose().popPose();
                Lighting.setupFor3DItems();
                graphics.drawCenteredString(font, labels[i], centreX, height - 55, 0xFFAAA994);
            }
        }
    }
}
