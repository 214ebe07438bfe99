/*
 * Runs an automated client-side visual check of the berserker armor set, but only while the system
 * property aegis.berserker.preview is true. Client ticks skip accessibility onboarding, create a
 * throwaway creative flat world from the title screen, and equip the player through the integrated
 * server. They then take timed front, back and night screenshots and open PreviewScreen. That
 * screen renders client-only RemotePlayer actors in layouts chosen by its own tick counter, saves
 * more screenshots at fixed ages and stops the client. When aegis.berserker.combat-preview is also
 * true, BerserkerCombatPreview takes over world ticking, frame recording and camera angles. The
 * static flags started, equipped and opened let each stage start once and in order.
 */
package dev.mivaren.client;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.registry.ModItems;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BerserkerPreview {
    /**
     * Set as soon as world creation is requested, so the title-screen branch cannot create a
     * second world if the title screen shows again.
     */
    private static boolean started;
    /**
     * Set once the armor request has been sent to the server. It gates the world screenshot
     * schedule.
     */
    private static boolean equipped;
    /**
     * Set when PreviewScreen opens, which ends the world-stage tick sequence for good.
     */
    private static boolean opened;
    /**
     * Counts ticks after equipping, and only when combat preview is off. The schedule compares it
     * with exact values, so it must rise by exactly one per tick.
     */
    private static int ticks;

    /**
     * Same order as the slots that equip fills. The slot-isolation layout keeps only SLOTS[i] on
     * actor poses[i].
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private BerserkerPreview() {
    }

    /**
     * Puts fresh berserker stacks in all four armor slots. It is used on the server player and on
     * every actor, and again after slot isolation to restore the full set.
     */
    private static void equip(LivingEntity entity) {
        entity.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.BERSERKER_HELMET.get()));
        entity.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BERSERKER_CHESTPLATE.get()));
        entity.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.BERSERKER_LEGGINGS.get()));
        entity.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BERSERKER_BOOTS.get()));
    }

    /**
     * Saves the main render target under the game directory with the given file name. The result
     * message is logged with the BERSERKER_QA prefix, so a run can be checked from the log alone.
     */
    private static void capture(String name) {
        final Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(),
                message -> LogUtils.getLogger().info("BERSERKER_QA: {}", message.getString()));
    }

    /**
     * After each rendered frame, lets the combat preview record the world, but only when both
     * properties are true.
     */
    @SubscribeEvent
    public static void record(RenderFrameEvent.Post event) {
        if (Boolean.getBoolean("aegis.berserker.preview")
                && Boolean.getBoolean("aegis.berserker.combat-preview")) {
            BerserkerCombatPreview.recordWorld();
        }
    }

    /**
     * Applies only with both properties set, the combat preview in world-camera mode and no screen
     * open. It turns the computed yaw 65 degrees to the side and fixes the pitch at -8, slightly
     * upward.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (Boolean.getBoolean("aegis.berserker.preview")
                && Boolean.getBoolean("aegis.berserker.combat-preview")
                && BerserkerCombatPreview.worldCamera()
                && Minecraft.getInstance().screen == null) {
            event.setYaw(event.getYaw() + 65F);
            event.setPitch(-8F);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Every later block checks its own flags, so a single tick can pass through more than one
        // stage.
        if (!Boolean.getBoolean("aegis.berserker.preview")) return;
        final Minecraft mc = Minecraft.getInstance();

        // Disposable visual QA worlds do not need accessibility onboarding; skip it
        // so the title screen can start the QA world.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }

        // Waiting for no overlay keeps the world from being created while a loading overlay is
        // still up.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            // Keeps ticks running when the window loses focus, so an unattended run does not
            // pause. The small render and simulation distances keep the test world light.
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The millisecond suffix gives each run a new save name. Seed 5241 and the flat preset
            // give the same terrain every time. The LevelSettings arguments are creative mode, not
            // hardcore, peaceful, and commands allowed.
            mc.createWorldOpenFlows().createFreshLevel(
                    "berserker-qa-" + System.currentTimeMillis(),
                    new LevelSettings("Berserker visual QA", GameType.CREATIVE, false,
                            Difficulty.PEACEFUL, true, new GameRules(),
                            WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(),
                    mc.screen);
        }

        // Waits until the local player has ticked more than 35 times before equipping and starting
        // the shots.
        if (!equipped && mc.player != null && mc.level != null
                && mc.player.tickCount > 35) {
            equipped = true;
            // A front-facing third-person view, narrower FOV and hidden HUD frame the player for
            // clean screenshots.
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            mc.options.fov().set(60);
            mc.options.hideGui = true;
            // ServerPlayer and the server level belong to the integrated server thread, so the
            // work is queued there with execute. The player is found by the local player's UUID.
            // Day time 3000 with the daylight cycle off freezes the light for the day shots.
            mc.getSingleplayerServer().execute(() -> {
                final ServerPlayer player = mc.getSingleplayerServer().getPlayerList()
                        .getPlayer(mc.player.getUUID());
                equip(player);
                player.serverLevel().setDayTime(3000L);
                player.serverLevel().getGameRules().getRule(GameRules.RULE_DAYLIGHT)
                        .set(false, player.server);
            });
        }

        if (equipped && !opened) {
            // The combat preview drives its own sequence in this world.
            if (Boolean.getBoolean("aegis.berserker.combat-preview")) {
                BerserkerCombatPreview.tickWorld();
                return;
            }
            // Schedule: front shot at 25, back camera at 27, back shot at 34, front camera and a
            // night request at 36, night shot at 68, preview screen at 74. The gaps leave ticks
            // for the camera switch and the time change to reach the client.
            ticks++;
            if (ticks == 25) capture("berserker-world-front.png");
            if (ticks == 27) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            if (ticks == 34) capture("berserker-world-back.png");
            if (ticks == 36) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                // Switch the world to night for the night capture.
                mc.getSingleplayerServer().execute(() ->
                        mc.getSingleplayerServer().overworld().setDayTime(18000L));
            }
            if (ticks == 68) {
                // Assert before shooting so an unsynchronized frame cannot enter the
                // night stage.
                final long time = Math.floorMod(mc.level.getDayTime(), 24_000L);
                if (time < 17_000L) {
                    throw new IllegalStateException(
                            "Night QA time was not synchronized: " + mc.level.getDayTime());
                }
                capture("berserker-world-night.png");
            }
            if (ticks == 74) {
                opened = true;
                // The HUD is shown again so the preview screen can draw its own headers and
                // labels.
                mc.options.hideGui = false;
                mc.setScreen(new PreviewScreen());
            }
        }
    }

    /**
     * Screen that stages the armor on several actors, picking a layout from age and capturing
     * screenshots at fixed ages. It reports itself as not pausing, so the game keeps ticking it in
     * singleplayer.
     */
    private static final class PreviewScreen extends Screen {
        /**
         * Screen ticks since opening, starting at 1 on the first tick. Both tick and render read
         * it.
         */
        private int age;
        private RemotePlayer wide;
        private RemotePlayer slim;
        /**
         * Six spare actors: the first four serve slot isolation, all six serve the movement grid,
         * and the first three serve attack and look.
         */
        private final RemotePlayer[] poses = new RemotePlayer[6];

        PreviewScreen() {
            super(Component.literal("Berserker / actual Minecraft renderer"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        /**
         * Builds a client-only actor. Its skin is forced to the default wide or slim texture and
         * model, so arm width is compared without a network skin. Each actor gets its own UUID
         * (731, index) and entity id 420 + index. Previous rotation fields match the current ones,
         * so partial-tick interpolation does not swing the body.
         */
        private RemotePlayer actor(boolean narrow, int index) {
            final RemotePlayer player = new RemotePlayer(minecraft.level,
                    new GameProfile(new UUID(731L, index), "BerserkerQA")) {
                @Override
                public PlayerSkin getSkin() {
                    return new PlayerSkin(
                            ResourceLocation.withDefaultNamespace(narrow
                                    ? "textures/entity/player/slim/alex.png"
                                    : "textures/entity/player/wide/steve.png"),
                            null,
                            null,
                            null,
                            narrow ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE,
                            true);
                }

                // Returns full swim amount as soon as the pose is SWIMMING, so the swim layout
                // shows a horizontal body on its first frame.
                @Override
                public float getSwimAmount(float partialTick) {
                    return getPose() == Pose.SWIMMING ? 1F : 0F;
                }
            };
            equip(player);
            player.setYRot(180F);
            player.yBodyRotO = 180F;
            player.yBodyRot = 180F;
            player.yHeadRotO = 180F;
            player.yHeadRot = 180F;
            player.setId(420 + index);
            return player;
        }

        @Override
        public void tick() {
            age++;
            if (wide == null) {
                wide = actor(false, 1);
                slim = actor(true, 2);
                for (int i = 0; i < poses.length; i++) poses[i] = actor(i % 2 == 1, 3 + i);
            }
            // These actors are never added to the level here, so nothing else ticks them.
            // tickCount is advanced by hand, and pose actors get a walk speed of 0.7 each tick.
            wide.tickCount++;
            slim.tickCount++;
            for (RemotePlayer player : poses) {
                player.tickCount++;
                player.walkAnimation.update(0.7f, 1f);
            }

            // Each shot falls inside one layout's age window. For example, 8 lies in the first
            // three-view window (under 16), and 120 is the first of three flame shots spaced 10
            // ticks apart in the 112 to 151 window.
            switch (age) {
                case 8 -> capture("berserker-front-quarter-back.png");
                case 24 -> capture("berserker-sides.png");
                case 40 -> capture("berserker-mask-and-flame.png");
                case 56 -> capture("berserker-slim.png");
                case 72 -> capture("berserker-slot-isolation.png");
                case 88 -> capture("berserker-movement.png");
                case 104 -> capture("berserker-attack-and-look.png");
                case 120 -> capture("berserker-flame-phase-a.png");
                case 130 -> capture("berserker-flame-phase-b.png");
                case 140 -> capture("berserker-flame-phase-c.png");
                case 164 -> capture("berserker-sword-and-clamps.png");
                case 188 -> capture("berserker-harness-route.png");
                case 212 -> capture("berserker-cloth-and-leg-materials.png");
                case 236 -> capture("berserker-material-details.png");
                case 260 -> capture("berserker-helmet-profile.png");
                default -> {
                }
            }
            // Stops the client ten ticks after the last capture at 260, which ends the run.
            if (age > 270) minecraft.stop();
        }

        /**
         * The Z rotation by pi turns the model upright in GUI space, then yaw in degrees turns it
         * about its vertical axis; 90 and -90 give the two side views. The GUI position is given
         * by x and y.
         */
        private void draw(GuiGraphics graphics, LivingEntity entity, int x, float y, float scale, float yaw) {
            InventoryScreen.renderEntityInInventory(graphics, x, y, scale, new Vector3f(),
                    new Quaternionf().rotateZ((float) Math.PI)
                            .rotateY((float) Math.toRadians(yaw)),
                    null, entity);
        }

        @Override
        public void render(GuiGraphics graphics, int mx, int my, float partial) {
            // Fills the whole screen first, then a darker 57-pixel header band behind the two
            // title lines.
            graphics.fill(0, 0, width, height, 0xFF454950);
            graphics.fill(0, 0, width, 57, 0xFF22252B);
            graphics.drawString(font, "AEGIS ARMORY / BERSERKER", 22, 16, 0xFFE5DACA, false);
            graphics.drawString(font, "IN-GAME PLAYER RENDERER / PREVIEW 8: HELMET ROOF FIT / PREVIEW 6 BODY", 22, 35, 0xFFBAA4BC, false);
            // Before the first tick there are no actors, so only the header is drawn.
            if (wide == null) return;

            // hideGui is forced on while the actors draw, and the finally block restores the
            // caller's value even if drawing throws.
            final boolean oldHide = minecraft.options.hideGui;
            minecraft.options.hideGui = true;
            try {
                // Shared scale for the full-body layouts. For example, height 480 gives (480 -
                // 124) / 2.9, about 122.8.
                final float entityScale = (height - 124) / 2.9f;
                // Branches test the latest ages first, so each age matches one layout. The windows
                // are: under 16 and 48 to 63 for three views, 16 to 31 for sides, 32 to 47 for
                // mask, 64 to 79 for slots, and 80 to 95 for movement. Then come 96 to 111 for
                // attack, 112 for flame, 152 for sword, 176 for harness, 200 for cloth, 224 for
                // chest and 248 for helmet.
                if (age >= 248) {
                    final float paperdollScale = (height - 110) / 1.3f;
                    // With y far below the screen edge and a large scale, the model is drawn
                    // enlarged and only its upper part falls inside the window.
                    draw(graphics, wide, width / 4, height + 295, paperdollScale, 90);
                    draw(graphics, wide, width * 3 / 4, height + 295, paperdollScale, -90);
                    graphics.drawCenteredString(font, "RIGHT / RECTANGULAR ROOF SEAT", width / 4, 75, 0xFFE5DACA);
                    graphics.drawCenteredString(font, "LEFT / UNCHANGED EYE AND FLAME", width * 3 / 4, 75, 0xFFE5DACA);
                } else if (age >= 224) {
                    final float paperdollScale = (height - 110) / 1.65f;
                    draw(graphics, wide, width / 4, height + 165, paperdollScale, 0);
                    draw(graphics, wide, width * 3 / 4, height + 165, paperdollScale, -65);
                    graphics.drawCenteredString(font, "PREVIEW 6 CHEST RESTORED", width / 4, 75, 0xFFE5DACA);
                    graphics.drawCenteredString(font, "PREVIEW 6 SHOULDERS RESTORED", width * 3 / 4, 75, 0xFFE5DACA);
                } else if (age >= 200) {
                    final float[] angles = {0f, -40f, 180f};
                    final String[] labels = {"SHORT CLOTH / SPLIT HEM", "FOLDS / ENAMEL", "REAR STEEL"};
                    // The scissor clips the actors to the area below the header and above the
                    // bottom 16 pixels. It is disabled before the labels are drawn.
                    graphics.enableScissor(0, 100, width, height - 16);
                    for (int i = 0; i < 3; i++) {
                        // Column centers are at 1/6, 3/6 and 5/6 of the width. For example, width
                        // 960 gives 160, 480 and 800.
                        final int x = width * (i * 2 + 1) / 6;
                        draw(graphics, wide, x, height - 32, (height - 110) / 1.6f, angles[i]);
                    }
                    graphics.disableScissor();
                    for (int i = 0; i < 3; i++) {
                        graphics.drawCenteredString(font, labels[i], width * (i * 2 + 1) / 6, 75, 0xFFE5DACA);
                    }
                } else if (age >= 176) {
                    final float[] angles = {0f, 90f, -90f};
                    final String[] labels = {"FRONT / EXISTING BUCKLE", "RIGHT / SHOULDER STRAP", "LEFT / WAIST RETURN"};
                    for (int i = 0; i < 3; i++) {
                        final int x = width * (i * 2 + 1) / 6;
                        draw(graphics, wide, x, height + 200, (height - 110) / 1.8f, angles[i]);
                        graphics.drawCenteredString(font, labels[i], x, 75, 0xFFE5DACA);
                    }
                } else if (age >= 152) {
                    draw(graphics, wide, width / 4, height + 220, (height - 110) / 1.65f, 180);
                    draw(graphics, wide, width * 3 / 4, height + 220, (height - 110) / 1.65f, 125);
                    graphics.drawCenteredString(font, "BACK / TWO RETAINING CLAMPS", width / 4, 75, 0xFFE5DACA);
                    graphics.drawCenteredString(font, "THICK SECTION / RACK STANDOFF", width * 3 / 4, 75, 0xFFE5DACA);
                } else if (age >= 112) {
                    final float[] angles = {0f, -40f, -90f};
                    final String[] labels = {"FRONT / ONE SOURCE", "THREE-QUARTER / DEPTH", "LEFT SIDE / RISING TONGUES"};
                    for (int i = 0; i < 3; i++) {
                        final int x = width * (i * 2 + 1) / 6;
                        draw(graphics, wide, x, height + 210, (height - 110) / 1.65f, angles[i]);
                        graphics.drawCenteredString(font, labels[i], x, 75, 0xFFE5DACA);
                    }
                } else if (age < 16 || (age >= 48 && age < 64)) {
                    // The same three-view layout serves the wide actor before age 16 and the slim
                    // actor from 48 to 63. Slim labels get a suffix.
                    final RemotePlayer player = age < 16 ? wide : slim;
                    final float[] angles = {0f, -45f, 180f};
                    final String[] labels = {"FRONT", "LEFT THREE-QUARTER", "BACK / SWORD CLAMPS"};
                    for (int i = 0; i < 3; i++) {
                        final int x = width * (i * 2 + 1) / 6;
                        draw(graphics, player, x, height - 37, entityScale, angles[i]);
                        graphics.drawCenteredString(font, labels[i]
                                        + (player == slim ? " / SLIM" : ""),
                                x, height - 20, 0xFFE5DACA);
                    }
                } else if (age < 32) {
                    draw(graphics, wide, width / 4, height - 37, entityScale, 90);
                    draw(graphics, wide, width * 3 / 4, height - 37, entityScale, -90);
                    graphics.drawCenteredString(font, "RIGHT / PLUM", width / 4, height - 20, 0xFFE5DACA);
                    graphics.drawCenteredString(font, "LEFT / CERAMIC", width * 3 / 4, height - 20, 0xFFE5DACA);
                } else if (age < 48) {
                    final float restoredScale = (height - 110) / 1.3f;
                    draw(graphics, wide, width / 4, height + 295, restoredScale, 0);
                    draw(graphics, wide, width * 3 / 4, height + 295, restoredScale, -40);
                    graphics.drawCenteredString(font, "CLOSED MASK / ONE FLAME", width / 4, 75, 0xFFE5DACA);
                    graphics.drawCenteredString(font, "REPAIRED CERAMIC / RECESSED EYES", width * 3 / 4, 75, 0xFFE5DACA);
                } else if (age < 80) {
                    // Each frame re-equips all four pieces, clears every slot but SLOTS[i], draws,
                    // then equips again. This way poses[0] shows only the helmet, and every actor
                    // has the full set for later layouts. Columns sit at 1/8, 3/8, 5/8 and 7/8 of
                    // the width.
                    for (int i = 0; i < 4; i++) {
                        final RemotePlayer player = poses[i];
                        equip(player);
                        for (EquipmentSlot slot : SLOTS) {
                            if (slot != SLOTS[i]) player.setItemSlot(slot, ItemStack.EMPTY);
                        }
                        final int x = width * (i * 2 + 1) / 8;
                        draw(graphics, player, x, height - 40, (height - 125) / 2.5f, 25);
                        graphics.drawCenteredString(font, SLOTS[i].name(), x, height - 20, 0xFFE5DACA);
                        equip(player);
                    }
                } else if (age < 96) {
                    final String[] labels = {"WALK", "RUN / SLIM", "CROUCH", "SIT / SLIM", "SWIM", "AIRBORNE / SLIM"};
                    // Each actor's pose state is set just before drawing and mostly undone just
                    // after, so every frame starts from a standing actor. The sitting actor rides
                    // a fresh pig created each frame with forced riding.
                    for (int i = 0; i < 6; i++) {
                        final RemotePlayer player = poses[i];
                        player.setOnGround(i != 5);
                        if (i == 1) player.setSprinting(true);
                        if (i == 2) {
                            player.setShiftKeyDown(true);
                            player.setPose(Pose.CROUCHING);
                        }
                        if (i == 3) player.startRiding(new Pig(EntityType.PIG, minecraft.level), true);
                        if (i == 4) {
                            player.setPose(Pose.SWIMMING);
                            player.setSwimming(true);
                        }
                        // Three columns by two rows. For example, height 480 gives row y values of
                        // 234 and 438.
                        final int x = width * (1 + (i % 3) * 2) / 6;
                        final int y = height / 2 - 6 + (i / 3) * (height / 2 - 36);
                        draw(graphics, player, x, y, (height - 155) / 5.6f, 32);
                        graphics.drawCenteredString(font, labels[i], x, y + 8, 0xFFE5DACA);
                        player.stopRiding();
                        player.setPose(Pose.STANDING);
                        player.setShiftKeyDown(false);
                        player.setSwimming(false);
                    }
                } else {
                    // Walk speed is set to 0 so these three stand still. Actor 0 holds an iron
                    // sword mid-swing at 0.4. Actors 1 and 2 pitch -45 and 45 with head yaw 145
                    // and 220 against a body yaw of 180. Previous values are set too, so
                    // interpolation does not blend them.
                    for (int i = 0; i < 3; i++) {
                        final RemotePlayer player = poses[i];
                        player.walkAnimation.update(0f, 1f);
                        if (i == 0) {
                            player.setItemInHand(InteractionHand.MAIN_HAND,
                                    new ItemStack(Items.IRON_SWORD));
                            player.oAttackAnim = 0.4f;
                            player.attackAnim = 0.4f;
                        }
                        if (i == 1) {
                            player.setXRot(-45f);
                            player.xRotO = -45f;
                            player.yHeadRotO = 145f;
                            player.yHeadRot = 145f;
                        }
                        if (i == 2) {
                            player.setXRot(45f);
                            player.xRotO = 45f;
                            player.yHeadRotO = 220f;
                            player.yHeadRot = 220f;
                        }
                        final int x = width * (1 + i * 2) / 6;
                        draw(graphics, player, x, height - 37, entityScale, 20);
                        graphics.drawCenteredString(font,
                                i == 0 ? "ATTACK" : i == 1 ? "LOOK UP / LEFT" : "LOOK DOWN / RIGHT",
                                x, height - 20, 0xFFE5DACA);
                    }
                }
            } finally {
                // Restores the hideGui value saved before drawing, whether drawing finished or
                // threw.
                minecraft.options.hideGui = oldHide;
            }
        }
    }

}
