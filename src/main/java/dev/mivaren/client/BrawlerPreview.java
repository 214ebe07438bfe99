/*
 * Runs an opt-in, tick-scheduled screenshot pass for the brawler armor, but only when the JVM
 * system property aegis.brawler.preview is "true". On client ticks it skips accessibility
 * onboarding and creates a flat creative world from the title screen. It then equips the armor on
 * the integrated-server player and steps through fixed tick numbers that change the camera, call
 * BrawlerCombat and capture screenshots. Finally PreviewScreen draws armored RemotePlayer and
 * ArmorStand actors in timed layouts, captures each one and stops the client. The static flags
 * started, equipped and opened make each stage run once and in order, and ticks and the screen's
 * age act as the clocks.
 */
package dev.mivaren.client;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.BrawlerCombat;
import dev.mivaren.network.BrawlerStatePayload;
import dev.mivaren.registry.ModItems;

import java.util.Locale;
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
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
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

/** Opt-in visual QA only: renders the armor through the real Minecraft renderer and captures screenshots. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BrawlerPreview {
    /**
     * Set as soon as world creation is requested, so later ticks that still show the title screen
     * do not create a second world.
     */
    private static boolean started;
    /**
     * Guards the one-time equip and camera setup, and also gates the tick counter below.
     */
    private static boolean equipped;
    /**
     * Once true, the scripted world schedule is skipped on every later tick.
     */
    private static boolean opened;
    /**
     * Counts client ticks since equipping, starting at 1. Each scheduled step fires on exactly one
     * value, or on one closed range.
     */
    private static int ticks;
    /**
     * Order matters: in the slot-isolation layout, actor i keeps only SLOTS[i].
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private BrawlerPreview() {
    }

    /**
     * Overwrites all four armor slots with fresh stacks. Used for the server player and for the
     * render-only actors, and called again after slots are stripped so the full set is restored.
     */
    private static void equip(LivingEntity entity) {
        entity.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.BRAWLER_HELMET.get()));
        entity.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BRAWLER_CHESTPLATE.get()));
        entity.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.BRAWLER_LEGGINGS.get()));
        entity.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BRAWLER_BOOTS.get()));
    }

    /**
     * Grabs the frame currently held in the main render target under the given file name, relative
     * to the game directory, and logs the result message with a BRAWLER_QA prefix.
     */
    private static void capture(String name) {
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> LogUtils.getLogger().info("BRAWLER_QA: {}", message.getString()));
    }

    /**
     * Runs after every client tick. Without the property it returns at once, so normal play is
     * unaffected.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.brawler.preview")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The onboarding screen would block the title-screen check below. Clearing
        // onboardAccessibility keeps it from coming back, and the overlay check waits until the
        // loading overlay is gone.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // Focus-loss pausing is turned off so the schedule keeps advancing in an unfocused window,
        // and GUI scale 2 fixes the layout size the render math relies on. The world name carries
        // the current millis, so each run gets a new world. The world is creative, peaceful, not
        // hardcore, allows commands, has a fixed seed and uses the flat preset.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            mc.createWorldOpenFlows().createFreshLevel(
                    "brawler-qa-" + System.currentTimeMillis(),
                    new LevelSettings("Brawler visual QA", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                            true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241, false, false),
                    r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(),
                    mc.screen);
        }
        // Waits until the player exists and has lived more than 35 ticks. The ServerPlayer is
        // looked up by UUID and changed on the server thread via execute, so the armor is real
        // server inventory. The time is pinned to 3000 with the daylight cycle off, which keeps
        // lighting the same across captures.
        if (!equipped && mc.player != null && mc.level != null && mc.player.tickCount > 35) {
            equipped = true;
            mc.getSingleplayerServer().execute(() -> {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                equip(p); p.serverLevel().setDayTime(3000);
                p.serverLevel().getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
            });
            // Client-side view setup: front third-person camera, an FOV taken from
            // aegis.brawler.preview.fov (default 60), and a hidden GUI for the world shots.
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            mc.options.fov().set(Integer.getInteger("aegis.brawler.preview.fov", 60));
            mc.options.hideGui = true;
        }
        if (equipped && !opened) {
            ticks++;
            // With aegis.brawler.inversion-preview set, the alternate schedule replaces everything
            // below on every tick.
            if (Boolean.getBoolean("aegis.brawler.inversion-preview")) { inversionPreview(mc); return; }
            if (ticks == 25) capture("brawler-world-front.png");
            // The switch at 27 comes several ticks before the capture at 32, so the back view has
            // been rendered before it is grabbed.
            if (ticks == 27) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            if (ticks == 32) capture("brawler-world-back.png");
            // The sword is placed on the server, while the first-person camera and the GUI change
            // on the client.
            if (ticks == 33) {
                mc.getSingleplayerServer().execute(() -> {
                    var player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
                });
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                mc.options.hideGui = false;
            }
            // The captures from 40 to 68 sample the frames that follow this activate call at fixed
            // offsets.
            if (ticks == 36) mc.getSingleplayerServer().execute(() -> BrawlerCombat.activate(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())));
            if (ticks == 40) capture("brawler-ability-first-person-draw.png");
            if (ticks == 48) capture("brawler-ability-first-person-drink-start.png");
            if (ticks == 52) capture("brawler-ability-first-person-drink-sip.png");
            if (ticks == 56) capture("brawler-ability-first-person-drink.png");
            if (ticks == 60) capture("brawler-ability-first-person-drink-lower.png");
            if (ticks == 68) capture("brawler-ability-first-person-hold.png");
            if (ticks == 73) mc.getSingleplayerServer().execute(() -> BrawlerCombat.throwHeld(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()), 1));
            // Ticks 74 to 86 give 13 frames, suffixed 01 to 13 from ticks minus 73. Locale.ROOT
            // keeps the digits ASCII.
            if (ticks >= 74 && ticks <= 86) capture(String.format(Locale.ROOT, "brawler-ability-first-person-throw-%02d.png", ticks - 73));
            if (ticks == 88) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            if (ticks == 89) capture("brawler-ability-third-person-next-drink-start.png");
            if (ticks == 93) capture("brawler-ability-third-person-next-drink-sip.png");
            if (ticks == 97) capture("brawler-ability-third-person-next-drink.png");
            if (ticks == 102) capture("brawler-ability-third-person-next-drink-lower.png");
            if (ticks == 113) capture("brawler-ability-third-person-second-hold.png");
            if (ticks == 115) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            if (ticks == 116) mc.getSingleplayerServer().execute(() -> BrawlerCombat.throwHeld(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()), 2));
            // The front-throw file suffix is ticks minus 116, so 117 gives 01 and 125 gives 09.
            // Ticks 118 and 124 are not captured.
            if (ticks == 117) capture("brawler-ability-third-person-front-throw-01.png");
            if (ticks == 119) capture("brawler-ability-third-person-front-throw-03.png");
            if (ticks == 120) capture("brawler-ability-third-person-front-throw-04.png");
            if (ticks == 121) capture("brawler-ability-third-person-front-throw-05.png");
            if (ticks == 122) capture("brawler-ability-third-person-front-throw-06.png");
            if (ticks == 123) capture("brawler-ability-third-person-front-throw-07.png");
            if (ticks == 125) capture("brawler-ability-third-person-front-throw-09.png");
            if (ticks == 155) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // For ticks 155 to 166 the body yaw and its previous-frame copy are both set to the
            // view yaw plus 55. Because the two match, no partial-tick blend pulls the body back.
            if (ticks >= 155 && ticks <= 166) mc.player.yBodyRot = mc.player.yBodyRotO = mc.player.getYRot() + 55;
            if (ticks == 156) mc.getSingleplayerServer().execute(() -> BrawlerCombat.throwHeld(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()), 3));
            // The quarter-throw suffix is ticks minus 156, sampled every second tick.
            if (ticks == 157) capture("brawler-ability-third-person-quarter-throw-01.png");
            if (ticks == 159) capture("brawler-ability-third-person-quarter-throw-03.png");
            if (ticks == 161) capture("brawler-ability-third-person-quarter-throw-05.png");
            if (ticks == 163) capture("brawler-ability-third-person-quarter-throw-07.png");
            if (ticks == 165) capture("brawler-ability-third-person-quarter-throw-09.png");
            // Tick 172 ends the world schedule: the GUI comes back on and the actor preview screen
            // opens.
            if (ticks == 172) { opened = true; mc.options.hideGui = false; mc.setScreen(new PreviewScreen()); }
        }
    }

    /**
     * Called every tick while the inversion property is set. It re-pins first person, FOV 70, and
     * pitch and yaw 0 each time, so every frame shares one view. The client stops on the first
     * tick above 150, which is 151.
     */
    private static void inversionPreview(Minecraft mc) {
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.options.fov().set(70);
        mc.options.hideGui = false;
        mc.player.setXRot(0.0F);
        mc.player.setYRot(0.0F);
        if (ticks == 18) capture("drink-inversion-before.png");
        if (ticks == 20) mc.getSingleplayerServer().execute(() -> BrawlerCombat.activate(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())));
        if (ticks == 49) capture("drink-inversion-fade-in.png");
        if (ticks == 55) capture("drink-inversion-full.png");
        if (ticks == 72) capture("drink-inversion-fade-out.png");
        if (ticks == 80) capture("drink-inversion-restored.png");
        if (ticks == 83) mc.getSingleplayerServer().execute(() -> BrawlerCombat.throwHeld(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()), 1));
        if (ticks == 116) capture("drink-inversion-second-sip.png");
        if (ticks == 145) capture("drink-inversion-second-restored.png");
        if (ticks > 150) { opened = true; mc.stop(); }
    }

    /**
     * Reports that it does not pause, so the integrated server and the ticks keep running while it
     * is open. Its own age counter picks both the layout render draws and the capture that tick
     * takes.
     */
    private static final class PreviewScreen extends Screen {
        private int age;
        private RemotePlayer wide;
        private RemotePlayer slim;
        /**
         * Six actors alternate wide and slim, with odd indices slim. They are reused across
         * layouts, and render changes and then partly undoes their state.
         */
        private final RemotePlayer[] poses = new RemotePlayer[6];

        private PreviewScreen() { super(Component.literal("Brawler / actual Minecraft renderer")); }
        @Override public boolean isPauseScreen() { return false; }

        /**
         * The anonymous subclass pins the skin to the default wide or slim textures instead of the
         * profile's skin. Swim amount is full only in the SWIMMING pose, so the swim layout
         * renders without water. Body and head yaw, current and previous, all face 180.
         */
        private RemotePlayer actor(boolean narrow, int index) {
            var actor = new RemotePlayer(minecraft.level, new GameProfile(new UUID(541, index), "BrawlerQA")) {
                @Override public PlayerSkin getSkin() {
                    return new PlayerSkin(
                            ResourceLocation.withDefaultNamespace(narrow ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"),
                            null, null, null, narrow ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
                }
                @Override public float getSwimAmount(float partialTick) { return getPose() == Pose.SWIMMING ? 1.0F : 0.0F; }
            };
            equip(actor); actor.setYRot(180); actor.yBodyRotO = 180; actor.yBodyRot = 180;
            // Give each actor its own entity id so per-entity client state does not collide.
            actor.setId(200 + index); actor.yHeadRotO = 180; actor.yHeadRot = 180;
            return actor;
        }

        /**
         * Actors are built on the first tick, using the screen's level. Until then render draws
         * only the header.
         */
        @Override public void tick() {
            age++;
            if (wide == null) {
                wide = actor(false, 1); slim = actor(true, 2);
                for (int i = 0; i < poses.length; i++) poses[i] = actor(i % 2 == 1, 3 + i);
                // Feed a client-side brawler state for the second pose actor.
                ClientBrawlerState.accept(new dev.mivaren.network.BrawlerStatePayload(poses[1].getId(),
                        2, 3, 0, 1, 120, 0, 300));
            }
            // Only the pose actors advance tickCount and walk animation, which makes their limbs
            // swing. wide and slim are never ticked.
            for (RemotePlayer p : poses) { p.tickCount++; p.walkAnimation.update(.7F, 1.0F); }
            // Each capture age lies inside the range that render uses for its layout. For example,
            // 22 falls in 14–29 (helmet closeup), 72 in 62–79 (movement) and 130 in 126 or above
            // (icons).
            switch (age) {
                case 6 -> capture("brawler-front-side-back.png");
                case 22 -> capture("brawler-helmet-closeup.png");
                case 38 -> capture("brawler-slot-isolation.png");
                case 54 -> capture("brawler-slim-front-side-back.png");
                case 72 -> capture("brawler-movement.png");
                case 90 -> capture("brawler-attack-use.png");
                case 102 -> capture("brawler-bottle-grip-angles.png");
                case 108 -> capture("brawler-armor-stand.png");
                case 120 -> capture("brawler-sides.png");
                case 130 -> capture("brawler-armor-icons.png");
                default -> { }
            }
            // Stops the client at age 138, after the last capture.
            if (age > 137) minecraft.stop();
        }

        /**
         * x and y give the actor's foot position in GUI pixels, scale is pixels per block and
         * angle is in degrees. It uses zero translation and no camera orientation.
         */
        private void renderActor(GuiGraphics graphics, LivingEntity actor, int x, float y, float scale, float angle) {
            // rotateZ(PI) flips the entity upright in GUI space; rotateY turns it to the given angle.
            InventoryScreen.renderEntityInInventory(graphics, x, y, scale, new Vector3f(),
                    new Quaternionf().rotateZ(3.1415927F).rotateY((float) Math.toRadians(angle)), null, actor);
        }

        /**
         * The header is always drawn. hideGui is forced true while actors are drawn and restored
         * in finally, so the player's setting survives even if drawing throws.
         */
        @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            graphics.fill(0, 0, width, height, 0xFF353139);
            graphics.fill(0, 0, width, 65, 0xFF211F24);
            graphics.drawString(font, "AEGIS ARMORY / BRAWLER", 25, 19, 0xFFE2B86B, false);
            graphics.drawString(font, "IN-GAME PLAYER RENDERER / VISUAL PREVIEW 30", 25, 40, 0xFFBCB4BD, false);
            if (wide == null) return;
            boolean oldGui = minecraft.options.hideGui; minecraft.options.hideGui = true;
            try {
                if (age < 14 || age >= 46 && age < 62) {
                    RemotePlayer p = age < 14 ? wide : slim; float[] angles = {0, -45, 180};
                    String[] labels = {"FRONT", "LEFT THREE-QUARTER", "BACK / KEG"};
                    for (int i = 0; i < 3; i++) {
                        // Column centers fall at 1/6, 3/6 and 5/6 of the width. For width 960 that
                        // gives 160, 480 and 800, and height 540 gives a scale of about 198.
                        int x = width * (2 * i + 1) / 6;
                        renderActor(graphics, p, x, height - 43, (height - 120) / 2.12F, angles[i]);
                        graphics.drawCenteredString(font, labels[i] + (p == slim ? " / SLIM" : ""), x, height - 24, 0xFFDED3C0);
                    }
                } else if (age < 30) {
                    // The closeup puts the feet below the screen so mainly the upper body shows.
                    // For height 540: y = 460 + 390 × .75 = 752.5, past the bottom edge, at scale
                    // 304.2.
                    for (int i = 0; i < 3; i++) renderActor(graphics, wide, width * (2 * i + 1) / 6, height - 80 + (height - 150) * .75F,
                            (height - 150) * .78F, i == 0 ? 0 : i == 1 ? 48 : 180);
                } else if (age < 46) {
                    for (int i = 0; i < 4; i++) {
                        // Each of the first four actors is fully equipped and then stripped of
                        // every slot except SLOTS[i]. After drawing it is re-equipped, so later
                        // layouts see full armor.
                        RemotePlayer p = poses[i]; equip(p); for (EquipmentSlot slot : SLOTS) if (slot != SLOTS[i]) p.setItemSlot(slot, ItemStack.EMPTY);
                        renderActor(graphics, p, width * (2 * i + 1) / 8, height - 60, (height - 150) / 2.15F, 25);
                        graphics.drawCenteredString(font, SLOTS[i].name(), width * (2 * i + 1) / 8, height - 32, 0xFFDED3C0);
                        equip(p);
                    }
                } else if (age < 80) {
                    String[] labels = {"WALK", "SPRINT", "CROUCH", "SIT", "SWIM", "JUMP / AIRBORNE"};
                    for (int i = 0; i < 6; i++) {
                        // Shared state is reset before one pose is applied. Index 5 is off the
                        // ground to look airborne, and a fresh client-side Pig gives the seated
                        // pose.
                        RemotePlayer p = poses[i]; equip(p); p.setPose(Pose.STANDING); p.setShiftKeyDown(false); p.stopRiding(); p.setOnGround(i != 5);
                        if (i == 1) p.setSprinting(true);
                        if (i == 2) { p.setShiftKeyDown(true); p.setPose(Pose.CROUCHING); }
                        if (i == 3) p.startRiding(new Pig(EntityType.PIG, minecraft.level), true);
                        if (i == 4) { p.setPose(Pose.SWIMMING); p.setSwimming(true); }
                        // Two rows of three. For height 540, row 0 sits at y 264 and row 1 at 264
                        // + 234 = 498.
                        int x = width * (2 * (i % 3) + 1) / 6, y = height / 2 - 6 + i / 3 * (height / 2 - 36);
                        renderActor(graphics, p, x, y, (height - 165) / 4.3F, 32);
                        graphics.drawCenteredString(font, labels[i], x, y + 8, 0xFFDED3C0);
                        // Undoes riding, pose, crouch and swim so the next actor and the next
                        // frame start from standing.
                        p.stopRiding(); p.setPose(Pose.STANDING); p.setShiftKeyDown(false); p.setSwimming(false);
                    }
                } else if (age < 98) {
                    RemotePlayer attack = poses[0]; attack.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
                    // Setting the attack progress and its previous value to the same .45 freezes
                    // the swing mid-arc.
                    attack.oAttackAnim = .45F; attack.attackAnim = .45F;
                    RemotePlayer held = poses[1]; // Slim actor.
                    // The brawler state is re-sent every frame for this actor's id, so the held
                    // pose is rendered from this payload.
                    ClientBrawlerState.accept(new BrawlerStatePayload(
                            held.getId(), 2, 3, 0, 1, 120, 374, 374));
                    renderActor(graphics, attack, width / 4, height - 50, (height - 135) / 2.15F, 20);
                    renderActor(graphics, held, width * 3 / 4, height - 50, (height - 135) / 2.15F, 45);
                    graphics.drawCenteredString(font, "ATTACK", width / 4, height - 28, 0xFFDED3C0);
                    graphics.drawCenteredString(font, "BOTTLE IN HAND / SLIM", width * 3 / 4, height - 28, 0xFFDED3C0);
                } else if (age < 106) {
                    RemotePlayer held = poses[1];
                    ClientBrawlerState.accept(new BrawlerStatePayload(held.getId(), 2, 3, 0, 1, 120, 374, 374));
                    float[] angles = {0, 55, 90};
                    for (int i = 0; i < 3; i++)
                        renderActor(graphics, held, width * (2 * i + 1) / 6 - (i == 2 ? 100 : 0), height - 45,
                                (height - 125) / 2.12F, angles[i]);
                    graphics.drawCenteredString(font, "FRONT / THREE-QUARTER / SIDE", width / 2, height - 25, 0xFFDED3C0);
                } else if (age < 114) {
                    // A new ArmorStand at the origin is built and equipped each frame, and turned
                    // to 180 like the player actors.
                    var stand = new ArmorStand(minecraft.level, 0, 0, 0); equip(stand); stand.setYRot(180);
                    stand.yBodyRotO = 180; stand.yBodyRot = 180; stand.yHeadRotO = 180; stand.yHeadRot = 180;
                    for (int i = 0; i < 3; i++)
                        renderActor(graphics, stand, width * (2 * i + 1) / 6, height - 45, (height - 125) / 2.2F,
                                i == 0 ? 0 : i == 1 ? 45 : 180);
                } else if (age < 126) {
                    // Opposite ±90° side views of the wide actor.
                    renderActor(graphics, wide, width / 4, height - 45, (height - 125) / 2.12F, 90);
                    renderActor(graphics, wide, width * 3 / 4, height - 45, (height - 125) / 2.12F, -90);
                    graphics.drawCenteredString(font, "RIGHT / MUG", width / 4, height - 25, 0xFFDED3C0);
                    graphics.drawCenteredString(font, "LEFT / BOTTLES", width * 3 / 4, height - 25, 0xFFDED3C0);
                } else {
                    Item[] items = {ModItems.BRAWLER_HELMET.get(), ModItems.BRAWLER_CHESTPLATE.get(),
                            ModItems.BRAWLER_LEGGINGS.get(), ModItems.BRAWLER_BOOTS.get()};
                    String[] labels = {"OPEN HELMET", "BARREL CUIRASS", "BOTTLE BELT", "BANDED BOOTS"};
                    graphics.drawCenteredString(font, "ARMOR ITEMS / IN-GAME MODELS / 16 PX SLOT + 8x VIEW", width / 2, 90, 0xFFE2B86B);
                    // Each item is drawn at its native 16 px, with x − 8 centering it, then again
                    // scaled 8×. Translating by x − 64 centers the resulting 128 px image on the
                    // same column.
                    for (int i = 0; i < items.length; i++) {
                        int x = width * (2 * i + 1) / 8; ItemStack stack = new ItemStack(items[i]);
                        graphics.renderItem(stack, x - 8, 190);
                        graphics.pose().pushPose(); graphics.pose().translate(x - 64, 285, 0); graphics.pose().scale(8, 8, 1);
                        graphics.renderItem(stack, 0, 0); graphics.pose().popPose();
                        graphics.drawCenteredString(font, labels[i], x, 465, 0xFFDED3C0);
                    }
                }
            } finally { minecraft.options.hideGui = oldGui; }
        }
    }
}
