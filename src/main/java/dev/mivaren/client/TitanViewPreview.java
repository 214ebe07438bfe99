/*
 * Runs an automated client check of the TITAN camera viewpoint and of TitanViewObstruction, and
 * only when the system property aegis.titan.view-preview is true. It creates a fresh flat creative
 * world. Once the player has lived more than 35 ticks, it equips the full suit on the server,
 * builds a floor and a two-block-high roofed passage, and swaps in an Input that walks forward on
 * a schedule. A counter of later ticks then drives a switch that activates the form, changes
 * camera modes, GUI and roof blocks, and takes snapshots. Each snapshot asserts the expected
 * obstruction result before saving a screenshot; any failure throws, and tick 210 logs success and
 * stops.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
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

/** Disabled-by-default Minecraft QA for the TITAN camera viewpoint and obstruction detection. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanViewPreview {
    private static boolean started;
    private static boolean prepared;
    /**
     * Counts client ticks after preparation; read by both the switch and the forward-walk Input.
     */
    private static int ticks;

    private TitanViewPreview() {}

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is true only for the text "true" (ignoring case), so the check is
        // skipped entirely by default.
        if (!Boolean.getBoolean("aegis.titan.view-preview")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) { mc.options.onboardAccessibility = false; mc.setScreen(new TitleScreen()); }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false; mc.options.guiScale().set(2); mc.options.renderDistance().set(3); mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            mc.createWorldOpenFlows().createFreshLevel("titan-view-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN viewpoint QA", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7319L, false, false), r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), mc.screen);
            // Returns so the remaining stages wait for later ticks, after the world has loaded.
            return;
        }
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        // The 35-tick wait lets the new player settle before the scene is built.
        if (!prepared && mc.player.tickCount > 35) {
            prepared = true;
            mc.options.setCameraType(CameraType.FIRST_PERSON); mc.options.hideGui = false;
            // Only forwardImpulse is set, so the player walks straight for the 25 ticks from 60 to
            // 84 and never strafes or jumps.
            mc.player.input = new net.minecraft.client.player.Input() {
                @Override public void tick(boolean slow, float speed) {
                    forwardImpulse = ticks >= 60 && ticks < 85 ? 1.0f : 0.0f;
                }
            };
            server(p -> {
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                // Stands the player at a block center on the floor at y 79, facing yaw 0 (toward
                // +Z, where the roof lies), at midday for even lighting.
                p.teleportTo(.5, 80, .5); p.setYRot(0); p.setXRot(0); p.serverLevel().setDayTime(6000L);
                for (int x = -8; x <= 8; x++) for (int z = -8; z <= 14; z++) p.serverLevel().setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState());
                // A roof at y 82 over a floor at y 79 leaves air at y 80 and 81, a two-block
                // passage.
                roof(p, 82, Blocks.STONE.defaultBlockState());
            });
            return;
        }
        if (!prepared) return;
        ticks++;
        // Yaw and pitch are forced every tick, so the walk stays along +Z and each snapshot views
        // the same direction.
        mc.player.setYRot(0); mc.player.setXRot(0);
        switch (ticks) {
            case 10 -> PacketDistributor.sendToServer(new ActivateGravityPayload(1));
            case 52 -> { check(TitanPowerClient.active(mc.player), "Actual server-authorized three-block form active"); snapshot("open-first-person", false); }
            // The roof starts at z = 2, so z > 2.3 shows the player walked under it.
            case 92 -> { check(mc.player.getZ() > 2.3, "Vanilla two-block passage remains walkable"); snapshot("blocked-first-person", true); }
            case 100 -> mc.options.hideGui = true;
            case 105 -> snapshot("blocked-f1", true);
            case 110 -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            case 115 -> snapshot("third-person-back", false);
            case 120 -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            case 125 -> snapshot("third-person-front", false);
            case 130 -> { mc.options.hideGui = false; mc.options.setCameraType(CameraType.FIRST_PERSON); mc.setScreen(new InventoryScreen(mc.player)); }
            case 137 -> snapshot("inventory-safe-backdrop", true);
            // Closing the inventory and swapping to slabs tests a thin roof, expected to still
            // report blocked.
            case 145 -> { mc.setScreen(null); server(p -> roof(p, 82, Blocks.STONE_SLAB.defaultBlockState())); }
            // The camera must sit higher than y 82.5.
            case 155 -> { check(mc.gameRenderer.getMainCamera().getPosition().y > 82.5, "Raised viewpoint above thin roof"); snapshot("thin-roof", true); }
            // Moving the roof to y 83 leaves three air blocks (80 to 82), which is expected to be
            // unobstructed.
            case 160 -> server(p -> { roof(p, 82, Blocks.AIR.defaultBlockState()); roof(p, 83, Blocks.STONE.defaultBlockState()); });
            case 172 -> snapshot("three-block-clearance", false);
            // Removing the chestplate breaks the full set, so with the two-block roof back, the
            // normal form is expected to be unobstructed.
            case 180 -> server(p -> { p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY); roof(p, 82, Blocks.STONE.defaultBlockState()); });
            case 200 -> snapshot("normal-form-two-blocks", false);
            case 210 -> { LogUtils.getLogger().info("TITAN_VIEW_QA: all scenarios passed; no cooldown waiting"); mc.stop(); }
        }
    }

    /**
     * Fills a 5-by-8 area (x -2 to 2, z 2 to 9) at height y, above the walk path.
     */
    private static void roof(ServerPlayer p, int y, net.minecraft.world.level.block.state.BlockState block) {
        for (int x = -2; x <= 2; x++) for (int z = 2; z <= 9; z++) p.serverLevel().setBlockAndUpdate(new BlockPos(x, y, z), block);
    }
    /**
     * Queues the action on the server thread, so it runs later rather than during this call; the
     * ServerPlayer is looked up by the client player's UUID.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        mc.getSingleplayerServer().execute(() -> action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())));
    }
    private static void check(boolean v, String message) { if (!v) throw new IllegalStateException("TITAN_VIEW_QA: " + message); }
    /**
     * Checks TitanViewObstruction.blocked(1f) against the expected result before taking the
     * screenshot, so no image is saved for a failed scenario.
     */
    private static void snapshot(String name, boolean expected) {
        Minecraft mc = Minecraft.getInstance();
        boolean actual = TitanViewObstruction.blocked(1f);
        check(actual == expected, name + " expected blocked=" + expected + ", actual=" + actual + ", pos=" + mc.player.position());
        Screenshot.grab(mc.gameDirectory, "titan-view-" + name + ".png", mc.getMainRenderTarget(), component -> {});
        LogUtils.getLogger().info("TITAN_VIEW_QA: {} blocked={} camera={} player={}", name, actual, mc.gameRenderer.getMainCamera().getPosition(), mc.player.position());
    }
}
