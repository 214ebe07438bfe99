/*
 * Runs a one-time client check, only when the JVM is started with the system property
 * aegis.foundation.icons-preview set to true. It creates a fresh flat survival world, puts four
 * mod parts and two rows of comparison items into the player's inventory, and checks that each
 * part has a real item model. It then screenshots the open inventory and stops the client. The
 * static flags started and prepared gate each stage, and ticks counts client ticks after
 * preparation to schedule the later steps.
 */
package dev.mivaren.client;

import com.raltaro.livingforge.LivingForgeMod;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class FoundationIconsPreview {
    /**
     * Set once world creation is requested, so a later return to the title screen does not create
     * a second world.
     */
    private static boolean started;
    /**
     * Set when the inventory setup has been queued on the server; the tick counter only runs after
     * this.
     */
    private static boolean prepared;
    /**
     * Counts client ticks after preparation; the later steps fire on the exact values 20, 35, 40
     * and 60.
     */
    private static int ticks;

    private FoundationIconsPreview() {}

    /**
     * Builds a new array on each call. The same order is used for inventory slots 10, 12, 14 and
     * 16 and for the model check at tick 20.
     */
    private static Item[] parts() {
        return new Item[] {
                ModItems.AEGIS_CORE.get(),
                ModItems.REINFORCED_NETHERITE_PLATE.get(),
                LivingForgeMod.TEMPERED_FRAME.get(),
                ModItems.POWER_LATCH.get()
        };
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.foundation.icons-preview")) return;
        var mc = Minecraft.getInstance();
        // Clears the first-launch accessibility prompt by switching to the title screen. Waiting
        // for no overlay keeps this from acting while resources are still loading.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(4);
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = net.minecraft.client.tutorial.TutorialSteps.NONE;
            // The millisecond suffix gives every run its own save folder. The world uses the flat
            // preset with seed 5241 on peaceful.
            mc.createWorldOpenFlows().createFreshLevel("foundation-icons-qa-" + System.currentTimeMillis(),
                    new net.minecraft.world.level.LevelSettings("AEGIS foundation icons QA", net.minecraft.world.level.GameType.SURVIVAL,
                            false, net.minecraft.world.Difficulty.PEACEFUL, true,
                            new net.minecraft.world.level.GameRules(),
                            net.minecraft.world.level.WorldDataConfiguration.DEFAULT),
                    new net.minecraft.world.level.levelgen.WorldOptions(5241L, false, false),
                    access -> access.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                            .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                            .value().createWorldDimensions(), mc.screen);
        }
        // Nothing after this point can run until the integrated server and the client player both
        // exist.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        // Waits just over 40 player ticks (about two seconds at 20 ticks per second) after
        // spawning, then runs once.
        if (!prepared && mc.player.tickCount > 40) {
            prepared = true;
            mc.setScreen(null);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Inventory edits run on the server thread through execute. The server player is
            // looked up by the client player's UUID.
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                Item[] parts = parts();
                // Player inventory indices 9 to 35 form the main grid. These three loops fill 10,
                // 12, 14 and 16, then 19 to 25, then 28 to 34, leaving a gap between items.
                for (int i = 0; i < parts.length; i++)
                    player.getInventory().setItem(10 + i * 2, new ItemStack(parts[i]));
                Item[] vanilla = {Items.NETHER_STAR, Items.NETHERITE_INGOT,
                        Items.IRON_INGOT, Items.COPPER_INGOT};
                for (int i = 0; i < vanilla.length; i++)
                    player.getInventory().setItem(19 + i * 2, new ItemStack(vanilla[i]));
                Item[] references = {ModItems.SINGULARITY_LENS.get(), ModItems.PISTON_DRIVE.get(),
                        ModItems.VERDICT_SCALES.get(), ModItems.LIVING_STEEL_INGOT.get()};
                for (int i = 0; i < references.length; i++)
                    player.getInventory().setItem(28 + i * 2, new ItemStack(references[i]));
                // Day time 6000 is midday.
                player.serverLevel().setDayTime(6000);
                // Sends the changed slots to the client so they show in the inventory screen.
                player.inventoryMenu.broadcastChanges();
            });
            // Returns here so that tick counting starts on the next client tick.
            return;
        }
        if (!prepared) return;
        ticks++;
        if (ticks == 20) {
            for (Item item : parts()) {
                BakedModel model = mc.getItemRenderer().getModel(new ItemStack(item), mc.level, mc.player, 0);
                // A part fails if it resolves to the shared missing model, or if its particle
                // sprite path contains missingno. The exception leaves the tick handler, so no
                // screenshot or pass message follows.
                if (model == mc.getModelManager().getMissingModel()
                        || model.getParticleIcon().contents().name().getPath().contains("missingno"))
                    throw new IllegalStateException("Missing foundation icon: " + item);
            }
            mc.setScreen(new InventoryScreen(mc.player));
        }
        if (ticks == 35) {
            // Removes toasts and chat lines so the screenshot at tick 40 shows only the inventory.
            mc.getToasts().clear();
            mc.gui.getChat().clearMessages(true);
        }
        if (ticks == 40) Screenshot.grab(mc.gameDirectory, "aegis-foundation-inventory.png",
                mc.getMainRenderTarget(), message ->
                        com.mojang.logging.LogUtils.getLogger().info("FOUNDATION_ICONS_QA: {}",
                                message.getString()));
        // The pass line is reached only if the tick-20 check did not throw.
        if (ticks == 60) {
            com.mojang.logging.LogUtils.getLogger().info(
                    "FOUNDATION_ICONS_QA: ALL CHECKS PASSED — four actual models and inventory screenshot");
            mc.stop();
        }
    }
}
