/*
 * Runs a scripted visual check of the royal guard display entity on the client, and only while the
 * system property aegis.royal-guard.preview is true. The client tick handler moves through stages:
 * it skips accessibility onboarding, creates a fresh creative flat world from the title screen,
 * then asks the integrated server to place the player and summon three display entities. Tick
 * counters then time a screenshot of the world and open a private review screen, which renders
 * client-only entities in five timed layouts, saves one screenshot per layout and stops the game.
 * The static flags make each stage run once per session.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.registry.ModEntities;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalGuardDisplay;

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
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.Rotations;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registered on the client side only, so these handlers are never loaded on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardPreview {
    /**
     * Set once world creation is requested, so a later return to the title screen does not create
     * a second world.
     */
    private static boolean started;
    /**
     * Set once the server-side setup has been queued; it also starts the ticks counter.
     */
    private static boolean spawned;
    /**
     * Set when the review screen opens, which freezes ticks at 54.
     */
    private static boolean opened;
    private static int ticks;

    /**
     * Saves the current main render target as a PNG under the game directory with the given name,
     * and logs the result message with the QA prefix.
     */
    private static void capture(String file) {
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(),
                m -> LogUtils.getLogger().info("ROYAL_GUARD_QA: {}", m.getString()));
    }

    @SubscribeEvent
    public static void names(RenderNameTagEvent event) {
        // Hides nameplates, such as the KingQA player's name, only while the review screen is open
        // and the property is set.
        if (Boolean.getBoolean("aegis.royal-guard.preview") && Minecraft.getInstance().screen instanceof Review) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.royal-guard.preview")) return;
        Minecraft mc = Minecraft.getInstance();
        // Waits until no overlay, such as the loading overlay, is showing; clearing the onboarding
        // flag keeps the onboarding screen from coming back.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false; mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            // Turning off pause on lost focus keeps the client ticking, and so keeps the timed
            // stages running, when the window loses focus.
            started = true; mc.options.pauseOnLostFocus = false; mc.options.guiScale().set(2);
            mc.options.renderDistance().set(3); mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The millisecond suffix gives each run a new save name; seed 5241 with no structures
            // or bonus chest on the flat preset, and the title screen is passed as the parent
            // screen.
            mc.createWorldOpenFlows().createFreshLevel("royal-guard-qa-" + System.currentTimeMillis(),
                    new LevelSettings("Royal Guard model QA", GameType.CREATIVE, false,
                            Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241, false, false),
                    r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(), mc.screen);
        }
        // The player must have existed for at least 36 ticks before the server-side setup is
        // queued.
        if (!spawned && mc.player != null && mc.level != null && mc.player.tickCount > 35) {
            spawned = true;
            mc.options.setCameraType(CameraType.FIRST_PERSON); mc.options.fov().set(64); mc.options.hideGui = true;
            // Queues the setup on the server thread, so world and game-rule changes do not run on
            // the client thread.
            mc.getSingleplayerServer().execute(() -> {
                var server = mc.getSingleplayerServer();
                var serverPlayer = server.getPlayerList().getPlayer(mc.player.getUUID());
                var level = serverPlayer.serverLevel();
                // The height at column 0,0 is used as the floor for both the player and the
                // summoned entities.
                double floor = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
                // Places the player 7.5 blocks north of the entities, facing south at yaw 0 and
                // pitched 4 degrees down toward them.
                serverPlayer.teleportTo(level, 0, floor, -7.5D, 0, 4);
                // With the daylight cycle off, the time stays at 3000; with mob spawning off, only
                // the summoned entities are present.
                level.setDayTime(3000L);
                level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, server);
                level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, server);
                // For i = 0, 1, 2 the x positions are -2.0, 0.0, 2.0 and the yaws are 180, 90, 0,
                // so the three guards stand in a row facing different ways.
                for (int i = 0; i < 3; i++) server.getCommands().performPrefixedCommand(
                        server.createCommandSourceStack().withLevel(level),
                        "summon mivaren:royal_guard_display " + ((i - 1) * 2.0D) + " " + floor
                                + " 0 {Rotation:[" + (180 - i * 90) + "f,0f],Tags:[\"royal_guard_qa\"]}");
                LogUtils.getLogger().info("ROYAL_GUARD_QA: /summon review on integrated server; no AI or guard ability");
            });
        }
        if (spawned && !opened) {
            ticks++;
            // The world shot is taken with the GUI hidden; six ticks later the GUI is restored for
            // the review screen.
            if (ticks == 48) capture("royal-guard-world.png");
            if (ticks == 54) {
                opened = true; mc.options.hideGui = false; mc.setScreen(new Review());
            }
        }
    }

    /**
     * A non-pausing screen, so the integrated server and this screen's tick keep running while it
     * is open.
     */
    private static final class Review extends Screen {
        private int age; private RoyalGuardDisplay armed; private RoyalGuardDisplay plain;
        private RoyalGuardDisplay pose; private RemotePlayer king;

        Review() { super(Component.literal("Royal Guard / actual Minecraft model")); }
        @Override public boolean isPauseScreen() { return false; }

        /**
         * Builds an entity that is never added to the level, with fixed ids 9201 to 9203. Current
         * and previous rotations both get 180 so interpolation has nothing to turn.
         */
        private RoyalGuardDisplay actor(int id, boolean gear) {
            RoyalGuardDisplay e = ModEntities.ROYAL_GUARD_DISPLAY.get().create(minecraft.level);
            e.setShowEquipment(gear); e.setId(9200 + id); e.setYRot(180);
            e.yHeadRotO = e.yHeadRot = e.yBodyRotO = e.yBodyRot = 180; return e;
        }
        @Override public void tick() {
            age++;
            // Entities are built on the first tick; render draws only the header until armed is
            // set.
            if (armed == null) {
                armed = actor(1, true); plain = actor(2, false); pose = actor(3, true);
                pose.setHeadPose(new Rotations(10, 25, 0));
                pose.setRightArmPose(new Rotations(-45, 0, 9));
                pose.setLeftArmPose(new Rotations(-28, 0, -8));
                pose.setRightLegPose(new Rotations(-16, 0, 0));
                pose.setLeftLegPose(new Rotations(16, 0, 0));
                king = new RemotePlayer(minecraft.level, new GameProfile(new UUID(1234567, 90), "KingQA"));
                king.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
                king.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
                king.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
                king.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
                king.setYRot(180); king.yHeadRotO = king.yHeadRot = king.yBodyRotO = king.yBodyRot = 180; king.setId(9290);
            }
            // Each capture falls 8 ticks into a 20-tick layout window chosen by age / 20 in
            // render: 8 gives layout 0, 28 gives 1, 48 gives 2, 68 gives 3 and 88 gives the
            // default layout.
            switch (age) {
                case 8 -> capture("royal-guard-front-side-back.png");
                case 28 -> capture("royal-guard-armor-unobstructed.png");
                case 48 -> capture("royal-guard-helmet-equipment.png");
                case 68 -> capture("royal-guard-with-king.png");
                case 88 -> capture("royal-guard-attachment-poses.png");
                default -> {}
            }
            if (age == 102) { LogUtils.getLogger().info("ROYAL_GUARD_QA: model review complete"); minecraft.stop(); }
        }
        /**
         * Renders the entity with the inventory renderer at x, y and scale s. The Z half-turn is
         * the one vanilla's inventory preview uses, and yaw is in radians: 0 shows the front,
         * HALF_PI the side and PI the back.
         */
        private void draw(GuiGraphics g, LivingEntity e, int x, int y, int s, float yaw) {
            InventoryScreen.renderEntityInInventory(g, x, y, s, new Vector3f(),
                    new Quaternionf().rotateZ(Mth.PI).rotateY(yaw), null, e);
        }
        private void label(GuiGraphics g, String text, int x, int y) {
            g.drawCenteredString(font, text, x, y, 0xFFDED9D0);
        }
        @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
            g.fill(0, 0, width, height, 0xFF42464B);
            g.fill(0, 0, width, 37, 0xFF25282C);
            label(g, "ROYAL GUARD  /  MODEL ONLY  /  MINECRAFT 1.21.1", width / 2, 12);
            if (armed == null) return;
            // For a height of 360, floor is 330 and scale is (int)(260 / 2.1) = 123.
            int floor = height - 30, scale = (int) ((height - 100) / 2.1F);
            switch (age / 20) {
                case 0 -> { draw(g, armed, width / 5, floor, scale, 0); draw(g, armed, width / 2, floor, scale, Mth.HALF_PI);
                    draw(g, armed, width * 4 / 5, floor, scale, Mth.PI); label(g, "FRONT", width / 5, height - 17); label(g, "SIDE", width / 2, height - 17);
                    label(g, "BACK", width * 4 / 5, height - 17); }
                case 1 -> { draw(g, plain, width / 6, floor, scale, 0); draw(g, plain, width / 2, floor, scale, .65F);
                    draw(g, plain, width * 5 / 6, floor, scale, 3.7F); label(g, "ARMOR WITHOUT EQUIPMENT / NOT A SECOND VARIANT", width / 2, height - 17); }
                // Clips to the left half below the header and draws the unarmored guard at a scale
                // of 0.87 times the height, with its feet far below the screen, so only the helmet
                // area shows.
                case 2 -> { g.enableScissor(0, 40, width / 2, height - 25); draw(g, plain, width / 4, (int) (height * 1.84F), (int) (height * .87F), .3F);
                    g.disableScissor(); draw(g, armed, width * 3 / 4, floor, scale, -.35F);
                    label(g, "CLOSED GREATHELM", width / 4, height - 17); label(g, "VANILLA SHIELD + FLAT SWORD", width * 3 / 4, height - 17); }
                // A smaller scale, for example 101 at height 360, fits the king between two guards
                // at one common scale.
                case 3 -> { int s = (int) ((height - 100) / 2.55F); draw(g, armed, width / 5, floor, s, .18F);
                    draw(g, armed, width * 4 / 5, floor, s, -.18F); draw(g, king, width / 2, floor, s, 0);
                    label(g, "SAME SCALE / TWO IDENTICAL GUARDS / KING UNCHANGED", width / 2, height - 17); }
                // Draws the posed guard at 88 percent scale from three yaws to check limb
                // rotations and held equipment.
                default -> { int s = (int) (scale * .88F); draw(g, pose, width / 5, floor, s, 0); draw(g, pose, width / 2, floor, s, 1.1F);
                    draw(g, pose, width * 4 / 5, floor, s, 3.8F); label(g, "STATIC POSE CHECK / EQUIPMENT FOLLOWS HANDS / NO ATTACK ANIMATION", width / 2, height - 17); }
            }
        }
    }
}
