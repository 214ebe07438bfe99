/*
 * When the system property taranarmor.preview is true, drives an automated visual check of the
 * armour on each client tick. It skips the accessibility screen, creates a flat creative world
 * once the title screen is showing, and, after the player has ticked more than 35 times, equips
 * the full set on the integrated server and opens PreviewScreen. PreviewScreen counts its own
 * ticks to step through five display stages, forces matching armour state, draws the player from
 * three angles, saves screenshots at fixed ticks, then closes and starts LiveChargeQa. The static
 * flags started and opened keep world creation and screen opening to one time each.
 */
package dev.mivaren.taran.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.network.TaranNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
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

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TaranPreview {
    private static boolean started;
    private static boolean opened;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is false when the property is absent, so without it every tick
        // returns here and nothing happens.
        if (!Boolean.getBoolean("taranarmor.preview")) return;
        Minecraft mc = Minecraft.getInstance();
        // Waiting for a null overlay skips the loading overlay before any screen is swapped.
        if (mc.screen instanceof AccessibilityOnboardingScreen
                && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            // Set before world creation so later ticks at the title screen cannot start a second
            // world.
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(4);
            mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The timestamp in the folder name gives each run a new world; the world uses the flat
            // preset and the current screen as parent.
            mc.createWorldOpenFlows().createFreshLevel(
                    "taran-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TARAN visual QA", GameType.CREATIVE, false, Difficulty.NORMAL,
                            true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(4821L, false, false),
                    access -> access.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    mc.screen);
        }
        // With tickCount above 35, this fires from the player's 36th tick on, once the world and
        // player exist.
        if (!opened && mc.player != null && mc.level != null && mc.player.tickCount > 35) {
            opened = true;
            // Equip the armour on the integrated server's copy of the player.
            mc.getSingleplayerServer().execute(() -> {
                // The server player is looked up by the local player's UUID on the server thread,
                // where changing equipment belongs.
                var serverPlayer = mc.getSingleplayerServer().getPlayerList()
                        .getPlayer(mc.player.getUUID());
                serverPlayer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(TaranItems.HELMET.get()));
                serverPlayer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(TaranItems.CHEST.get()));
                serverPlayer.setItemSlot(EquipmentSlot.LEGS, new ItemStack(TaranItems.LEGS.get()));
                serverPlayer.setItemSlot(EquipmentSlot.FEET, new ItemStack(TaranItems.BOOTS.get()));
            });
            mc.setScreen(new PreviewScreen());
        }
    }

    private static final class PreviewScreen extends Screen {
        /**
         * Ticks since this screen opened; drives both the screenshot timing and the display stage.
         */
        private int ticks;

        PreviewScreen() {
            super(Component.literal("TARAN model QA"));
        }

        @Override
        public boolean isPauseScreen() {
            // Returning false keeps the singleplayer world running while this screen is open.
            return false;
        }

        @Override
        public void tick() {
            ticks++;
            // Each shot falls about 12 ticks into a stage: 92 in 80-109, 122 in 110-139, 152 in
            // 140-169, 182 from 170, and 60 inside idle.
            String shot = switch (ticks) {
                case 60 -> "aegis-1.21.97-taran-idle.png";
                case 92 -> "aegis-1.21.97-taran-transform-40.png";
                case 122 -> "aegis-1.21.97-taran-transform-80.png";
                case 152 -> "aegis-1.21.97-taran-deployed.png";
                case 182 -> "aegis-1.21.97-taran-impact.png";
                default -> null;
            };
            if (shot != null) {
                Screenshot.grab(minecraft.gameDirectory, shot, minecraft.getMainRenderTarget(),
                        component -> LogUtils.getLogger().info("TARAN_QA: {}",
                                component.getString()));
            }
            // At tick 206 the screen closes itself, so it is no longer ticked, and the live charge
            // check begins.
            if (ticks > 205) {
                minecraft.setScreen(null);
                LiveChargeQa.start();
            }
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            graphics.fill(0, 0, width, height, 0xFF1E2326);
            graphics.fill(24, 47, width - 24, 48, 0xFF737B7D);
            graphics.drawString(font, "AEGIS ARMORY / TARAN INTEGRATION", 26, 20, 0xD0CABD, false);
            // These defaults describe the idle stage, used while ticks is below 80.
            int phase = 0, outcome = 0, phaseTicks = 0;
            float frozen = 0.0F;
            String title = "01  /  IDLE TURNAROUND";
            if (ticks >= 80 && ticks < 110) {
                phase = 1; phaseTicks = 4; title = "02  /  TRANSFORMATION 40%";
            } else if (ticks >= 110 && ticks < 140) {
                phase = 1; phaseTicks = 8; title = "03  /  TRANSFORMATION 80%";
            } else if (ticks >= 140 && ticks < 170) {
                phase = 2; frozen = 1.0F; title = "04  /  HYDRAULIC RAMS LOCKED";
            } else if (ticks >= 170) {
                phase = 3; outcome = 1; phaseTicks = 2; frozen = 1.0F;
                title = "05  /  FULL-POWER IMPACT";
            }
            graphics.drawString(font, title, 26, 34, 0xE8AB3A, false);
            LocalPlayer player = minecraft.player;
            // Until the server-side equip reaches the client, only the background and titles are
            // drawn.
            if (player != null && TaranItems.fullSet(player)) {
                // Pushes a made-up state for the local player's entity id straight into
                // ClientState, as if it had come over the network, so the armour shows the current
                // stage.
                ClientState.accept(new TaranNetwork.State(player.getId(), phase, outcome,
                        phaseTicks, 0, 160, frozen, 0.0F, 0.0F));
                // Saved so the real facing can be restored afterwards; otherwise the player would
                // stay turned to 180 degrees.
                float yaw = player.getYRot(), bodyYaw = player.yBodyRot,
                        headYaw = player.yHeadRot, oldHeadYaw = player.yHeadRotO,
                        pitch = player.getXRot();
                player.setYRot(180.0F);
                player.yBodyRot = 180.0F;
                player.yHeadRot = 180.0F;
                player.yHeadRotO = 180.0F;
                player.setXRot(0.0F);
                // Scales the model to the screen height, e.g. height 480 gives 330 / 2.15 ≈ 153.5.
                float scale = (height - 150) / 2.15F;
                for (int i = 0; i < 3; i++) {
                    // Centres of the three thirds: width 960 gives 160, 480 and 800.
                    int x = width * (i * 2 + 1) / 6;
                    // Each copy turns about Y by its own angle: 0, 60 and 180 degrees for front,
                    // three-quarter and back.
                    float angle = new float[] {0.0F, 60.0F, 180.0F}[i];
                    InventoryScreen.renderEntityInInventory(graphics, x, height - 81, scale,
                            new Vector3f(), new Quaternionf().rotateZ((float) Math.PI)
                                    .rotateY((float) Math.toRadians(angle)), null, player);
                    graphics.drawCenteredString(font, new String[] {"FRONT", "THREE-QUARTER", "BACK"}[i],
                            x, height - 66, 0xB5B0A3);
                }
                player.setYRot(yaw);
                player.yBodyRot = bodyYaw;
                player.yHeadRot = headYaw;
                player.yHeadRotO = oldHeadYaw;
                player.setXRot(pitch);
                // Four item icons 28 pixels apart, starting 64 left of centre: width 960 gives
                // 416, 444, 472 and 500.
                int sx = width / 2 - 64;
                for (var piece : new Item[] {TaranItems.HELMET.get(), TaranItems.CHEST.get(),
                        TaranItems.LEGS.get(), TaranItems.BOOTS.get()}) {
                    graphics.renderItem(new ItemStack(piece), sx, height - 38);
                    sx += 28;
                }
            }
        }
    }
}
