/*
 * When the system property aegis.titan.preview is true, the client tick handler skips the
 * accessibility onboarding screen. From the title screen it creates one fresh creative, peaceful,
 * flat world with a fixed seed. Once the player has ticked more than 35 times, it equips the four
 * TITAN armour pieces on the integrated server thread and opens a non-pausing preview screen. That
 * screen counts its own ticks, and the count drives a scripted input, a timeline of screenshots, a
 * sword equip and removal, and a game stop at tick 410. Its render method draws three posed copies
 * of the player per frame and restores the player's real rotation and pose afterwards.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
public final class TitanPreview {
    /**
     * Set when the world is requested, so later title-screen ticks cannot create a second world;
     * it is never reset.
     */
    private static boolean started;
    /**
     * Set when armour is queued and the screen opened, so both happen at most once per launch.
     */
    private static boolean opened;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Only active when the preview system property is set
        if (!Boolean.getBoolean("aegis.titan.preview")) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Waits for the loading overlay to be gone, then clears the onboarding option and jumps
        // straight to the title screen.
        if (minecraft.screen instanceof AccessibilityOnboardingScreen
                && minecraft.getOverlay() == null) {
            minecraft.options.onboardAccessibility = false;
            minecraft.setScreen(new TitleScreen());
        }
        if (!started && minecraft.screen instanceof TitleScreen
                && minecraft.getOverlay() == null) {
            started = true;
            minecraft.options.pauseOnLostFocus = false;
            minecraft.options.guiScale().set(2);
            minecraft.options.renderDistance().set(3);
            minecraft.options.simulationDistance().set(5);
            minecraft.options.tutorialStep = TutorialSteps.NONE;
            // The current time in the world name gives each run a new name. The flat preset is
            // resolved from the world-preset registry, and the current title screen is passed as
            // the parent screen.
            minecraft.createWorldOpenFlows().createFreshLevel(
                    "titan-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN visual QA", GameType.CREATIVE, false,
                            Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(4821L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    minecraft.screen);
        }
        if (!opened && minecraft.player != null && minecraft.level != null
                && minecraft.player.tickCount > 35) {
            opened = true;
            // Equipment is set on the server-side player through the integrated server's task
            // queue, not on the client copy.
            minecraft.getSingleplayerServer().execute(() -> {
                ServerPlayer serverPlayer = minecraft.getSingleplayerServer().getPlayerList()
                        .getPlayer(minecraft.player.getUUID());
                serverPlayer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                serverPlayer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                serverPlayer.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                serverPlayer.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
            });
            // The screen can open before the queued armour task has run; render draws only its
            // background until the client player wears the helmet.
            minecraft.setScreen(new PreviewScreen());
        }
    }

    private static final class PreviewScreen extends Screen {
        /**
         * Counts screen ticks from 0, and every timed step below keys off it. Because it lives in
         * the screen, the anonymous Input also reads it.
         */
        private int ticks;
        private Input originalInput;

        PreviewScreen() {
            super(Component.literal("TITAN normal form QA"));
        }

        @Override
        protected void init() {
            // init runs again whenever the screen is re-initialised, such as on a resize, so only
            // the first call records the real input; later calls would otherwise save the scripted
            // one.
            if (this.originalInput == null) this.originalInput = this.minecraft.player.input;
            // Ignores real keys: sneak is held for ticks 100–149 and forward 0.65 is applied for
            // ticks 300–337, with no strafing or jumping.
            this.minecraft.player.input = new Input() {
                @Override
                public void tick(boolean slowed, float sneakingSpeed) {
                    this.shiftKeyDown = ticks >= 100 && ticks < 150;
                    this.forwardImpulse = ticks >= 300 && ticks < 338 ? 0.65F : 0.0F;
                    this.leftImpulse = 0.0F;
                    this.jumping = false;
                }
            };
        }

        @Override
        public boolean isPauseScreen() {
            // Keeps the singleplayer world ticking under the screen; a pause would freeze the
            // player and the scripted input.
            return false;
        }

        @Override
        public void removed() {
            // Puts back the input captured in init, if the player still exists.
            if (this.minecraft.player != null && this.originalInput != null) {
                this.minecraft.player.input = this.originalInput;
            }
            super.removed();
        }

        @Override
        public void tick() {
            this.ticks++;
            // Clears toasts at 55 and 352 so they are absent from the captures at 70 and 355.
            if (this.ticks == 55 || this.ticks == 352) this.minecraft.getToasts().clear();
            // Each capture tick falls inside a render mode window: 70 is plain turnaround, 125 is
            // inside crouch (100–149), 180 inside visual (150–204), 235 inside head-turn
            // (205–254), and 285 inside light (255–299).
            if (this.ticks == 70 || this.ticks == 125 || this.ticks == 180
                    || this.ticks == 235 || this.ticks == 285) {
                String name = this.ticks == 70 ? "turnaround"
                        : this.ticks == 125 ? "crouching"
                        : this.ticks == 180 ? "helmet"
                        : this.ticks == 235 ? "head-turn"
                        : "pupil-light";
                // Writes titan-<name>.png under the game directory and logs the result message
                // with a TITAN_QA prefix.
                Screenshot.grab(this.minecraft.gameDirectory, "titan-" + name + ".png",
                        this.minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("TITAN_QA: {}", message.getString()));
            }
            // Puts an iron sword in the main hand at 340 and empties it at 362, so the held-item
            // capture at 355 shows the sword.
            if (this.ticks == 340 || this.ticks == 362) {
                boolean armed = this.ticks == 340;
                this.minecraft.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = this.minecraft.getSingleplayerServer().getPlayerList()
                            .getPlayer(this.minecraft.player.getUUID());
                    player.setItemSlot(EquipmentSlot.MAINHAND,
                            armed ? new ItemStack(Items.IRON_SWORD) : ItemStack.EMPTY);
                });
            }
            // 325 lies inside the forward-walk window (300–337) and 395 inside the vents window
            // (from 375).
            if (this.ticks == 325 || this.ticks == 355 || this.ticks == 395) {
                String name = this.ticks == 325 ? "walking"
                        : this.ticks == 355 ? "held-item" : "vents";
                Screenshot.grab(this.minecraft.gameDirectory, "titan-" + name + ".png",
                        this.minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("TITAN_QA: {}", message.getString()));
            }
            // Stops the game after the last capture at 395.
            if (this.ticks == 410) this.minecraft.stop();
        }

        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // An opaque fill covers the world, so only the drawn figures and text appear.
            g.fill(0, 0, this.width, this.height, 0xFF333C3F);
            g.drawString(this.font, "AEGIS ARMORY / TITAN", 24, 17, 0xE0DDD1, false);
            g.drawString(this.font, "NORMAL FORM REDESIGN / ACTUAL GAME RENDER", 24, 32,
                    0xC5BC9E, false);
            LocalPlayer player = this.minecraft.player;
            if (player == null || !player.getItemBySlot(EquipmentSlot.HEAD)
                    .is(ModItems.TITAN_HELMET.get())) return;

            // Every value overwritten below is saved here and restored at the end, so the real
            // player keeps its state outside this draw.
            float yRot = player.getYRot();
            float bodyRot = player.yBodyRot;
            float headRot = player.yHeadRot;
            float oldHeadRot = player.yHeadRotO;
            float xRot = player.getXRot();
            boolean shift = player.isCrouching();
            Pose pose = player.getPose();
            player.setYRot(180.0F);
            player.yBodyRot = 180.0F;
            player.yHeadRot = 180.0F;
            player.yHeadRotO = 180.0F;
            player.setXRot(0.0F);
            // Matches the input's sneak window so the pose is crouching even before the
            // server-driven state catches up.
            if (this.ticks >= 100 && this.ticks < 150) {
                player.setShiftKeyDown(true);
                player.setPose(Pose.CROUCHING);
            }
            boolean visual = this.ticks >= 150 && this.ticks < 205;
            boolean light = this.ticks >= 255 && this.ticks < 300;
            boolean vents = this.ticks >= 375;
            boolean headTurn = this.ticks >= 205 && this.ticks < 255;
            boolean wide = visual || light || vents;
            // Zoomed modes get a much larger scale. For a height of 480, wide gives (480-200)/0.72
            // ≈ 388.9 and normal gives (480-130)/2.15 ≈ 162.8.
            float maskScale = wide ? (this.height - 200) / 0.72F : (this.height - 130) / 2.15F;
            for (int i = 0; i < 3; i++) {
                if (headTurn) {
                    player.yHeadRot = 180.0F + new float[]{-55.0F, 0.0F, 55.0F}[i];
                    player.yHeadRotO = player.yHeadRot;
                    player.setXRot(new float[]{18.0F, -25.0F, 18.0F}[i]);
                }
                // Integer math centres three columns at 1/6, 3/6 and 5/6 of the width; a width of
                // 480 gives 80, 240 and 400.
                int x = this.width * (i * 2 + 1) / 6;
                // Checked in priority order: vents turns all three to 90°, light keeps all at 0°,
                // other wide modes use 0/38/90, and the normal view uses 0/38/180.
                float rot = vents ? 90.0F : light ? 0.0F : wide ? new float[]{0.0F, 38.0F, 90.0F}[i] : new float[]{0.0F, 38.0F, 180.0F}[i];
                // In wide modes, y minus 1.8×maskScale equals 0.38×height, so the top of a
                // 1.8-tall model lands at 38% of the screen height and the lower body falls off
                // screen.
                float y = wide ? this.height * 0.38F + maskScale * 1.8F : this.height - 65;
                if (light) {
                    // Packed block/sky light values: full, low, none
                    int combinedLight = new int[]{0xF000F0, 0x50, 0x000000}[i];
                    // Uses the local renderer so the packed light value reaches the dispatcher
                    // directly.
                    this.renderAtLight(g, x, y, maskScale, player, combinedLight);
                    g.drawCenteredString(this.font, new String[]{"FULL LIGHT", "LOW LIGHT", "NO SKY / NO BLOCK LIGHT"}[i],
                            x, 70, 0xE0DDD1);
                } else {
                    if (vents) {
                        // The third pose argument is 0, 0.5 and 1.0 across the columns, which
                        // lines up with the rest, half-open and open labels.
                        TitanMaskClient.capture(new TitanMaskAnimation.Pose(0.0F, 0.0F, i * 0.5F, 0.0F));
                    }
                    try {
                        InventoryScreen.renderEntityInInventory(g, x, y, maskScale,
                                new Vector3f(), new Quaternionf().rotateZ((float) Math.PI)
                                        .rotateY((float) Math.toRadians(rot)), null, player);
                    } finally {
                        // The finally block clears the captured pose even if rendering throws.
                        if (vents) TitanMaskClient.capture(null);
                    }
                }
                if (wide && !light) g.drawCenteredString(this.font,
                        vents ? new String[]{"VENTS / REST", "VENTS / HALF OPEN", "VENTS / OPEN"}[i] : new String[]{"FRONT", "THREE-QUARTER", "PROFILE"}[i],
                        x, 70, 0xC2C9C5);
                if (!wide) g.drawCenteredString(this.font,
                        headTurn ? new String[]{"HEAD LEFT / DOWN", "HEAD UP", "HEAD RIGHT / DOWN"}[i] : new String[]{"FRONT", "THREE-QUARTER", "BACK"}[i],
                        x, this.height - 50, 0xC2C9C5);
            }
            // Restores the saved state, since the loop above changes rotation, pose and crouch on
            // the live player.
            player.setShiftKeyDown(shift);
            player.setPose(pose);
            player.setYRot(yRot);
            player.yBodyRot = bodyRot;
            player.yHeadRot = headRot;
            player.yHeadRotO = oldHeadRot;
            player.setXRot(xRot);
        }

        /**
         * Applies the same transform as the inventory renderer: a translate to (x, y, 50), a
         * negative Z scale, and a Z half-turn to stand the model upright. It then renders with the
         * caller's packed light. The finally block re-enables shadows, pops the pose and restores
         * item lighting even on failure, and the flush draws buffered geometry before the pop.
         */
        private void renderAtLight(GuiGraphics g, float x, float y, float scale,
                                   LivingEntity entity, int light) {
            EntityRenderDispatcher dispatcher = this.minecraft.getEntityRenderDispatcher();
            g.pose().pushPose();
            g.pose().translate(x, y, 50.0F);
            g.pose().scale(scale, scale, -scale);
            g.pose().mulPose(new Quaternionf().rotateZ((float) Math.PI));
            Lighting.setupForEntityInInventory();
            dispatcher.setRenderShadow(false);
            try {
                RenderSystem.runAsFancy(() -> dispatcher.render(entity, 0.0, 0.0, 0.0,
                        0.0F, 1.0F, g.pose(), g.bufferSource(), light));
                g.flush();
            } finally {
                dispatcher.setRenderShadow(true);
                g.pose().popPose();
                Lighting.setupFor3DItems();
            }
        }
    }
}
