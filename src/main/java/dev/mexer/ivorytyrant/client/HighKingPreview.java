/*
 * Runs a scripted visual check of the royal armour set on the client, and only when the
 * aegis.high-king.preview system property is true. The tick handler skips accessibility onboarding
 * and creates a flat creative world from the title screen. It then equips the player on the
 * integrated server and takes third-person screenshots at fixed tick counts. Last, it opens
 * PreviewScreen, which draws fake players through the inventory entity renderer in timed scenes,
 * captures each one and stops the game. Static latches and counters keep these phases in order,
 * each running once per session.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.mexer.ivorytyrant.IvoryNetwork;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mivaren.backport.event.ClientTickEvent;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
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

/// Dev-only armory preview using the game's inventory model renderer instead
/// of a hand-drawn concept illustration.
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class HighKingPreview {
    /**
     * started, equipped and opened are one-shot latches. Each flips to true once and is never
     * reset, so world creation, equipping and opening the screen each happen at most once.
     */
    private static boolean started;
    private static boolean equipped;
    private static boolean opened;
    /**
     * Counts client ticks from the tick the equip task is queued until the preview screen opens;
     * the Input override below reads it as its schedule.
     */
    private static int ticks;
    /**
     * Read once at class load; when true, the in-world phase runs to tick 216 instead of 44 and
     * the screen adds a cloth rig phase after age 200.
     */
    private static final boolean CLOTH_QA = Boolean.getBoolean("aegis.high-king.cloth-preview");
    /**
     * The order matters: slot-isolation actor slots[i] keeps only SLOTS[i], so slots[2] shows the
     * leggings alone.
     */
    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is true only if the system property exists and equals "true",
        // ignoring case, so without it every tick returns here.
        if (!Boolean.getBoolean("aegis.high-king.preview")) return;
        var minecraft = Minecraft.getInstance();
        // The null overlay check waits for the loading overlay to finish before skipping
        // onboarding.
        if (minecraft.screen instanceof AccessibilityOnboardingScreen
            && minecraft.getOverlay() == null) {
            minecraft.options.onboardAccessibility = false;
            minecraft.setScreen(new TitleScreen());
        }
        // The title screen passed as the last argument is the screen handed to createFreshLevel;
        // the started latch prevents a second world on a later title screen.
        if (!started
            && minecraft.screen instanceof TitleScreen
            && minecraft.getOverlay() == null) {
            started = true;
            minecraft.options.pauseOnLostFocus = false;
            minecraft.options.guiScale().set(2);
            minecraft.options.renderDistance().set(3);
            minecraft.options.simulationDistance().set(5);
            minecraft.options.tutorialStep = TutorialSteps.NONE;
            // The millisecond suffix gives each run a new save name; seed 5241 and the FLAT preset
            // keep the terrain the same between runs.
            minecraft.createWorldOpenFlows().createFreshLevel(
                "high-king-qa-" + System.currentTimeMillis(),
                new LevelSettings(
                    "High King visual QA",
                    GameType.CREATIVE,
                    false,
                    Difficulty.PEACEFUL,
                    true,
                    new GameRules(),
                    WorldDataConfiguration.DEFAULT
                ),
                new WorldOptions(5241L, false, false),
                registries -> registries
                    .registryOrThrow(Registries.WORLD_PRESET)
                    .getHolderOrThrow(WorldPresets.FLAT)
                    .value()
                    .createWorldDimensions(),
                minecraft.screen
            );
        }
        // The wait is measured by the player's own tickCount, so it only starts once a player and
        // level exist.
        if (!equipped
            && minecraft.player != null
            && minecraft.level != null
            && minecraft.player.tickCount > 35) {
            equipped = true;
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            minecraft.options.fov().set(60);
            minecraft.options.hideGui = true;
            // Equipping, time and the game rule change run on the integrated server thread against
            // the server-side player looked up by the client player's UUID; day time 3000 with the
            // daylight cycle off fixes the lighting for all shots.
            minecraft.getSingleplayerServer().execute(() -> {
                var player = minecraft.getSingleplayerServer()
                    .getPlayerList()
                    .getPlayer(minecraft.player.getUUID());
                equip(player);
                player.serverLevel().setDayTime(3000);
                player.serverLevel().getGameRules()
                    .getRule(GameRules.RULE_DAYLIGHT)
                    .set(false, player.server);
            });
        }
        // Timeline: front shot at tick 25, camera turned to the back at 28, back shot at 40, then
        // either the cloth pass or the preview screen at 44.
        if (equipped && !opened) {
            ticks++;
            if (ticks == 25) capture("high-king-world-front.png");
            if (ticks == 28) {
                minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            if (ticks == 40) capture("high-king-world-back.png");
            if (CLOTH_QA && ticks == 44) {
                // Scripted movement input for the in-world cloth pass.
                minecraft.player.input = new Input() {
                    @Override
                    public void tick(boolean shifting, float speedFactor) {
                        forwardImpulse =
                            ticks >= 52 && ticks < 104
                            || ticks >= 136 && ticks < 170 ? 1F
                                : ticks >= 112 && ticks < 128 ? -1F : 0F;
                        leftImpulse = ticks >= 172 && ticks < 190 ? 1F : 0F;
                        shiftKeyDown = ticks >= 140 && ticks < 158;
                        jumping = ticks >= 160 && ticks < 162;
                        if (shiftKeyDown) forwardImpulse *= 0.3F;
                    }
                };
            }
            if (CLOTH_QA && ticks >= 44 && ticks < 216) {
                // Sprint runs ticks 76–103 and the 60 degree turn runs 75–104. The body rotation
                // is pinned to 0 during the turn, so head and body differ on screen.
                minecraft.player.setSprinting(ticks >= 76 && ticks < 104);
                minecraft.player.setYRot(ticks >= 75 && ticks < 105 ? 60F : 0F);
                minecraft.player.setXRot(0F);
                if (ticks >= 75 && ticks < 105) {
                    minecraft.player.yBodyRotO = 0F;
                    minecraft.player.yBodyRot = 0F;
                }
                // Even ticks from 54 to 214 give 81 frames, named by zero-padded tick, such as
                // high-king-cloth-world-054.png.
                if (ticks >= 54 && ticks % 2 == 0) {
                    capture(String.format("high-king-cloth-world-%03d.png", ticks));
                }
            }
            // The HUD is switched back on before the screen opens, because the screenshots above
            // were taken with it hidden.
            if (ticks == (CLOTH_QA ? 216 : 44)) {
                opened = true;
                minecraft.options.hideGui = false;
                minecraft.setScreen(new PreviewScreen());
            }
        }
    }

    /**
     * Replaces all four armour slots with new stacks. It is used both for the server-side player
     * and for every fake actor on the preview screen.
     */
    private static void equip(LivingEntity entity) {
        entity.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        entity.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        entity.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        entity.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
    }

    private static void capture(String name) {
        var minecraft = Minecraft.getInstance();
        // Screenshot.grab saves the named file under the game directory's screenshots folder and
        // passes back a chat message, which is logged with a fixed prefix.
        Screenshot.grab(
            minecraft.gameDirectory,
            name,
            minecraft.getMainRenderTarget(),
            message -> LogUtils.getLogger().info("HIGH_KING_QA: {}", message.getString())
        );
    }

    /**
     * age counts screen ticks. Actors are built on the first tick rather than in the constructor,
     * because the screen's minecraft field is only set once the screen is shown; render draws only
     * the header until then.
     */
    private static final class PreviewScreen extends Screen {
        private int age;
        private RemotePlayer wide;
        private RemotePlayer slim;
        private final RemotePlayer[] slots = new RemotePlayer[4];
        private final RemotePlayer[] poses = new RemotePlayer[4];
        PreviewScreen() { super(Component.literal("High King / real Minecraft player renderer")); }
        /**
         * Returning false keeps the singleplayer world ticking while this screen is open.
         */
        @Override public boolean isPauseScreen() { return false; }

        /**
         * Builds a RemotePlayer in the current level with the default Alex or Steve texture, UUID
         * (9281, id) and entity id 9100 + id, facing 180 degrees. The swim amount override makes
         * the swimming pose render fully without water.
         */
        private RemotePlayer actor(boolean alex, int id) {
            var fakeSkin = new PlayerSkin(
                ResourceLocation.withDefaultNamespace(alex
                    ? "textures/entity/player/slim/alex.png"
                    : "textures/entity/player/wide/steve.png"),
                null, null, null,
                alex ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE,
                true);
            var actor = new RemotePlayer(minecraft.level, new GameProfile(new UUID(9281, id), "KingQA")) {
                @Override public PlayerSkin getSkin() { return fakeSkin; }
                @Override public float getSwimAmount(float partial) {
                    return getPose() == Pose.SWIMMING ? 1F : 0F;
                }
            };
            equip(actor);
            actor.setYRot(180F);
            // Setting the current and previous rotations to one value leaves nothing to
            // interpolate on the first frame.
            actor.yBodyRotO = actor.yBodyRot = actor.yHeadRotO = actor.yHeadRot = 180F;
            actor.setId(9100 + id);
            return actor;
        }

        @Override public void tick() { age++;
            if (wide == null) {
                wide = actor(false, 1);
                slim = actor(true, 2);
                // Ids used: wide 1, slim 2, slots 3–6 and poses 8–11, with odd indices slim. Each
                // slots actor then empties every armour slot except its own.
                for (int i = 0; i < 4; i++) {
                    slots[i] = actor(i % 2 == 1, i + 3);
                    for (EquipmentSlot slot : SLOTS) if (slot != SLOTS[i]) slots[i].setItemSlot(slot, ItemStack.EMPTY);
                    poses[i] = actor(i % 2 == 1, i + 8);
                }
            }
            // Only wide, slim and the pose actors age; the slot actors stay static. Each pose
            // actor's walk animation gets a 0.65 speed update every tick.
            wide.tickCount++;
            slim.tickCount++;
            for (var actor : poses) {
                actor.tickCount++;
                actor.walkAnimation.update(0.65F, 1F);
            }
            // One capture falls inside each 20-tick scene chosen in render; for example, age 8
            // lies in the age < 20 front/side/back scene.
            switch (age) {
                case 8 -> capture("high-king-front-side-back.png");
                case 28 -> capture("high-king-quarter-sides.png");
                case 48 -> capture("high-king-mask-closeup.png");
                case 68 -> capture("high-king-slim.png");
                case 88 -> capture("high-king-slot-isolation.png");
                case 108 -> capture("high-king-motion.png");
                case 128 -> capture("high-king-head-and-attack.png");
                case 148 -> capture("high-king-cape-detail.png");
                case 190 -> capture("high-king-seated.png");
            }
            if (age == 153) {
                // Feeds ClientDominionState a fixed AuthorityState carrying wide's entity id, just
                // before the scenes from age 155 on that draw wide and the capture at 190.
                ClientDominionState.accept(new IvoryNetwork.AuthorityState(wide.getId(), false, 12000, 0, 240, 0, true, 300, 28, 0, 0, -1, -1, false));
            }
            if (CLOTH_QA && age >= 201) {
                int q = age - 201;
                // render changed the pose actors' poses, held item, pitch and attack animation, so
                // the rig phase starts from four new actors, ids 20–23.
                if (q == 0) {
                    for (int i = 0; i < 4; i++) poses[i] = actor(i % 2 == 1, i + 20);
                }
                boolean sprint = q >= 52 && q < 92;
                // Forward is subtracted from z each tick, so during sprint (q 52–91) each actor
                // moves 0.32 blocks toward negative z per tick.
                float forward =
                    q >= 16 && q < 52 ? 0.21F
                        : sprint ? 0.32F
                        : q >= 122 && q < 146 ? -0.17F
                        : q >= 160 && q < 186 ? 0.12F
                        : q >= 200 && q < 228 ? 0.19F : 0F;
                boolean crawl = q >= 160 && q < 186;
                boolean jump = q >= 200 && q < 212;
                boolean launch = q >= 240 && q < 252;
                // The jump starts at 0.42 up at q = 200 and loses 0.07636 per tick, reaching about
                // −0.42 at q = 211. Over its 12 ticks the rise and fall cancel to within 0.0003
                // blocks. The launch then drops 0.72 per tick, 8.64 blocks in all.
                float verticalVelocity = jump
                    ? 0.42F - (q - 200) * 0.07636F
                    : launch ? -0.72F : 0F;
                float strafe = q >= 146 && q < 160 ? 0.16F : 0F;
                // Yaw climbs 0 to 38 over q 28–47, jumps to 40 at q = 48, falls back to 2 by q =
                // 67 and is 0 otherwise.
                float yaw = q >= 28 && q < 48 ? (q - 28) * 2F
                    : q >= 48 && q < 68 ? (68 - q) * 2F : 0F;
                for (var actor : poses) {
                    actor.setPose(crawl ? Pose.CROUCHING : Pose.STANDING);
                    actor.setShiftKeyDown(crawl);
                    actor.setSprinting(sprint);
                    actor.setOnGround(!jump && !launch);

                    actor.setPos(actor.getX() + strafe, actor.getY() + verticalVelocity, actor.getZ() - forward);
                    // Walk speed is three times the horizontal step: sprint 0.32 gives 0.96 and
                    // strafe 0.16 gives 0.48.
                    actor.walkAnimation.update((float) Math.hypot(forward, strafe) * 3F, 1F);
                    // The old body yaw is saved first so the renderer interpolates between ticks.
                    actor.yBodyRotO = actor.yBodyRot;
                    actor.yBodyRot = 180F + yaw;
                    actor.yHeadRot = actor.yHeadRotO = actor.yBodyRot;
                    RoyalCapePhysics.observe(actor);
                }
                // Frames are taken on even q from 4 to 320. The game stops after q passes 320 (age
                // 522), or after age 200 when the cloth pass is off.
                if (q >= 4 && q % 2 == 0) {
                    capture(String.format("high-king-cloth-rig-%03d.png", q));
                }
                if (q > 320) minecraft.stop();
            } else if (age > 200) {
                minecraft.stop();
            }
        }

        private void draw(GuiGraphics graphics, LivingEntity entity, int x, float y, float scale, float yaw) {
            // The model is rotated π about Z and then by yaw degrees about Y, with zero
            // translation and no camera rotation.
            InventoryScreen.renderEntityInInventory(
                graphics, x, y, scale, new Vector3f(),
                new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(yaw)), null, entity
            );
        }

        /**
         * Each scene is chosen by age, matching the capture schedule in tick. hideGui is forced on
         * while entities draw and restored in finally, even if drawing throws.
         */
        @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
            g.fill(0, 0, width, height, 0xFF41444A);
            g.fill(0, 0, width, 55, 0xFF202226);
            g.drawString(font, "AEGIS ARMORY / HIGH KING / NEW REFERENCE MODEL", 22, 16, 0xFFEAD9B1, false);
            g.drawString(font, "ACTUAL MINECRAFT PLAYER RENDERER - NOT CONCEPT ART", 22, 34, 0xFFC0C5CB, false);
            if (wide == null) return;
            boolean priorHud = minecraft.options.hideGui;
            minecraft.options.hideGui = true;
            try {
                // For a 480-pixel-high screen the scale is (480 − 124) / 2.35 ≈ 151.5.
                float scale = (height - 124) / 2.35F;
                if (CLOTH_QA && age >= 201) {
                    int q = age - 201;
                    // The label thresholds mirror the q ranges that drive movement in tick.
                    String label =
                        q < 16 ? "REST" : q < 52 ? "WALK / TURN" : q < 92 ? "SPRINT"
                            : q < 122 ? "STOP / SETTLE" : q < 146 ? "BACKWARD"
                            : q < 160 ? "STRAFE" : q < 186 ? "CROUCH" : q < 200 ? "STAND"
                            : q < 212 ? "JUMP" : q < 228 ? "LAND / WALK" : q < 240 ? "STOP"
                            : q < 252 ? "FALL" : q < 274 ? "LANDING WAVE" : "SETTLE";
                    g.drawCenteredString(font, "HEAVY CAPE / " + label, width / 2, 68, 0xFFEAD9B1);
                    draw(g, poses[0], width / 6, height - 35, scale, 90F);
                    draw(g, poses[1], width / 2, height - 35, scale, 150F);
                    draw(g, poses[2], width * 5 / 6, height - 35, scale, 180F);
                    return;
                }
                if (age < 20 || age >= 60 && age < 80) {
                    var actor = age < 20 ? wide : slim;
                    float[] yaws = {0, 90, 180};
                    for (int i = 0; i < 3; i++) {
                        // This gives the centres of three equal columns: on a 600-pixel width they
                        // are 100, 300 and 500.
                        int x = width * (i * 2 + 1) / 6;
                        draw(g, actor, x, height - 30, scale, yaws[i]);
                        g.drawCenteredString(font, (new String[]{"FRONT", "SIDE", "BACK"})[i] + (actor == slim ? " / SLIM" : ""), x, height - 18, 0xFFEAD9B1);
                    }
                } else if (age < 40) {
                    float[] yaws = {-40, 45, -90};
                    for (int i = 0; i < 3; i++) draw(g, wide, width * (i * 2 + 1) / 6, height - 30, scale, yaws[i]);
                } else if (age < 60) {
                    // The model is anchored 480 pixels below the bottom edge at scale height − 115
                    // (365 for a 480-pixel screen), for a close view at 0 and 55 degrees.
                    for (int i = 0; i < 2; i++) draw(g, wide, width * (i * 2 + 1) / 4, height + 480, (height - 115) / 1F, (new float[]{0, 55})[i]);
                } else if (age < 100) {
                    for (int i = 0; i < 4; i++) draw(g, slots[i], width * (i * 2 + 1) / 8, height - 30, scale * 0.83F, 0);
                } else if (age < 120) {
                    // These setters change the actors themselves, not just this frame, and run
                    // every frame of the scene.
                    poses[0].setPose(Pose.CROUCHING); poses[0].setShiftKeyDown(true);
                    poses[1].setPose(Pose.SWIMMING); poses[2].setPose(Pose.STANDING);
                    poses[3].setPose(Pose.CROUCHING); poses[3].setShiftKeyDown(true);
                    for (int i = 0; i < 4; i++) draw(g, poses[i], width * (i * 2 + 1) / 8, height - 45, scale * 0.8F, i == 3 ? 135F : 35F);
                } else if (age < 140) {
                    poses[0].setPose(Pose.STANDING); poses[0].setShiftKeyDown(false);
                    poses[0].xRotO = poses[0].getXRot(); poses[0].setXRot(-35F);
                    poses[0].yHeadRotO = poses[0].yHeadRot = 225F;
                    poses[1].setPose(Pose.STANDING);
                    poses[1].setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
                    // The previous and current swing values are set alike, so the sword swing
                    // stays frozen at 0.45.
                    poses[1].oAttackAnim = poses[1].attackAnim = 0.45F;
                    draw(g, poses[0], width / 4, height - 30, scale, -25F);
                    draw(g, poses[1], width * 3 / 4, height - 30, scale, 35F);
                } else if (age < 155) {
                    draw(g, wide, width / 3, height - 25, scale * 1.05F, 180F);
                    draw(g, wide, width * 3 / 4, height - 25, scale * 1.05F, 125F);
                } else {
                    draw(g, wide, width / 4, height - 35, scale * 0.92F, 0F);
                    draw(g, wide, width * 3 / 4, height - 35, scale * 0.92F, 100F);
                }
            } finally { minecraft.options.hideGui = priorHud; }
        }
    }

}
