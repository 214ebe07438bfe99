/*
 * Drives an automated client render check that does nothing unless the JVM system property
 * "aegis.release.client-smoke" is true. On the title screen it verifies that sounds and item
 * models in the mod namespaces resolve. It then collects armor-set prefixes from helmets and
 * either stops the client or creates a fresh flat creative world. After the player has ticked 40
 * times it fixes the camera and time of day. It then steps through the sets, equipping each one
 * and taking a screenshot, and logs PASS and stops once all are done. Progress lives in static
 * fields carried from tick to tick.
 */
package dev.mivaren.release;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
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
public final class ReleaseClientSmoke {
    /**
     * Set once when the title-screen checks run, so they and world creation happen only once per
     * client session; nothing resets it.
     */
    private static boolean started;
    /**
     * Set once after the player has ticked 40 times, so camera and time setup run only once.
     */
    private static boolean prepared;
    /**
     * Counts ticks spent in the per-set loop; it only advances once preparation is done.
     */
    private static int tick;
    /**
     * Set prefixes such as "mivaren:titan", filled once and sorted, so the screenshot order is the
     * same on every run.
     */
    private static final List<String> sets = new ArrayList<>();

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("aegis.release.client-smoke")) return;
        Minecraft mc = Minecraft.getInstance();
        // Dismissing accessibility onboarding lets the title-screen check below match; a null
        // overlay means the loading overlay has gone.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            // Each sound event registered under "mivaren" must have a definition in the sound
            // manager, otherwise the exception aborts the run.
            for (var entry : BuiltInRegistries.SOUND_EVENT.entrySet()) {
                if (entry.getKey().location().getNamespace().equals("mivaren")
                        && mc.getSoundManager().getSoundEvent(entry.getKey().location()) == null)
                    throw new IllegalStateException("Missing sound definition: " + entry.getKey().location());
            }
            mc.options.tutorialStep = TutorialSteps.NONE;
            mc.options.guiScale().set(2);
            // Items from both namespaces must render with a real model; getting the missing model
            // back counts as a failure.
            for (var entry : BuiltInRegistries.ITEM.entrySet()) {
                ResourceLocation id = entry.getKey().location();
                if (id.getNamespace().equals("mivaren") || id.getNamespace().equals("taranarmor")) {
                    if (mc.getItemRenderer().getModel(new ItemStack(entry.getValue()), null, null, 0) == mc.getModelManager().getMissingModel())
                        throw new IllegalStateException("Missing item model: " + id);
                    // Each helmet stands for one set, and stripping "_helmet" gives a prefix such
                    // as "mivaren:titan" that later rebuilds all four piece IDs.
                    if (entry.getValue() instanceof ArmorItem armor && armor.getType() == ArmorItem.Type.HELMET)
                        sets.add(id.toString().replace("_helmet", ""));
                }
            }
            Collections.sort(sets);
            // Resources-only mode stops right after the registry checks and never creates a world.
            if (Boolean.getBoolean("aegis.release.resources-only")) {
                LogUtils.getLogger().info("RELEASE_RESOURCES: PASS, item models and registered sounds resolved");
                mc.stop();
                return;
            }
            // Appending the current millisecond time gives each run its own save name; the seed
            // 12001 and the flat preset make the terrain the same every time.
            mc.createWorldOpenFlows().createFreshLevel(
                    "release-render-" + System.currentTimeMillis(),
                    new LevelSettings("Release render checks", GameType.CREATIVE, false,
                            Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(12001L, false, false),
                    r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT)
                            .value().createWorldDimensions(), mc.screen);
            // Returns so that nothing else runs on the tick that starts world creation.
            return;
        }
        // Waits until the world has loaded and the integrated server exists.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        if (!prepared) {
            if (mc.player.tickCount < 40) return;
            prepared = true;
            // Front third-person view with the GUI hidden and a narrow FOV frames the player's
            // armor the same way in every screenshot.
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            mc.options.hideGui = true;
            mc.options.fov().set(50);
            mc.player.setXRot(0.0F);
            mc.player.setYRot(0.0F);
            // World changes run on the server thread; day time is set to 6000 and the daylight
            // rule is turned off so the time stays fixed.
            mc.getSingleplayerServer().execute(() -> {
                ServerLevel l = mc.getSingleplayerServer().overworld();
                l.setDayTime(6000L);
                l.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, mc.getSingleplayerServer());
            });
        }
        // Each set gets 35 ticks: equipped at phase 0, captured at phase 28.
        int index = tick / 35;
        // Worked example: tick 70 gives index 2 and phase 0, so the third set is equipped on that
        // tick.
        int phase = tick % 35;
        // With 14 sets, tick 490 gives index 14, which ends the run.
        if (index >= sets.size()) {
            LogUtils.getLogger().info("RELEASE_CLIENT_SMOKE: PASS, {} sets rendered; item models resolved", sets.size());
            mc.stop();
            return;
        }
        String set = sets.get(index);
        // Equipping happens on the server by looking the player up by UUID, and the changed slots
        // then reach the client.
        if (phase == 0) {
            UUID uuid = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
                EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
                String[] parts = {"helmet", "chestplate", "leggings", "boots"};
                // Piece IDs are rebuilt as prefix + "_" + part, e.g. "mivaren:titan_boots".
                for (int i = 0; i < 4; i++)
                    p.setItemSlot(slots[i], new ItemStack(BuiltInRegistries.ITEM.get(
                            net.minecraft.resources.ResourceLocation.parse(set + "_" + parts[i]))));
            });
        }
        // The 28-tick wait after equipping gives the armor time to appear before the screenshot;
        // the message callback is ignored.
        if (phase == 28) {
            // The colon in the namespaced ID is replaced, e.g. "mivaren:titan" becomes
            // "mivaren-titan.png".
            Screenshot.grab(mc.gameDirectory, set.replace(':', '-') + ".png", mc.getMainRenderTarget(), m -> {});
            LogUtils.getLogger().info("RELEASE_CLIENT_SMOKE: rendered {}", set);
        }
        // Advances on every tick past preparation, including ticks where nothing is equipped or
        // captured.
        tick++;
    }
}
