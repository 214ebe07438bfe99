/*
 * Runs a scripted visual and gameplay check of the royal throne, but only when the JVM property
 * aegis.royal-throne.preview is true. The client tick handler creates a flat creative world and
 * records the player's UUID. The server tick handler then builds a floor, equips and places that
 * player, and advances a shared age counter. That counter drives the client's camera script,
 * screenshots and PASS/FAIL checks. At age 230 the client opens a sheet screen that renders two
 * dummy players, logs the totals and stops the game.
 */
package dev.mexer.ivorytyrant.client;

import dev.mexer.ivorytyrant.IvoryNetwork;
import dev.mexer.ivorytyrant.RoyalAbilities;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.ServerTickEvent;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Scripted visual/gameplay QA run for the royal throne: captures screenshots and logs pass/fail checks. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalThronePreview {
    /**
     * started makes world creation happen once; ready is set by the server handler once the arena
     * exists; sheet ends the client script after the summary screen opens.
     */
    private static boolean started; private static boolean ready; private static boolean sheet;
    /**
     * owner is written on the client and read by the server handler; age is advanced only by the
     * server tick, so the client may see one value on several ticks, and lastShot keeps each age's
     * captures and checks to a single run.
     */
    private static volatile UUID owner; private static volatile int age; private static int lastShot = -1;
    private static int passes; private static int failures; private static ArmorStand camera;
    /**
     * Boolean.getBoolean is true only when the system property's text equals "true", ignoring
     * case; anything else, or no property, disables both handlers.
     */
    private static boolean enabled() { return Boolean.getBoolean("aegis.royal-throne.preview"); }
    private static void check(boolean ok, String what) {
        if (ok) passes++; else failures++;
        com.mojang.logging.LogUtils.getLogger().info("THRONE_QA {} {}", ok ? "PASS" : "FAIL", what);
    }
    private static void equip(LivingEntity p) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(dev.mexer.ivorytyrant.IvoryTyrantMod.ROYAL_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(dev.mexer.ivorytyrant.IvoryTyrantMod.ROYAL_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(dev.mexer.ivorytyrant.IvoryTyrantMod.ROYAL_LEGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(dev.mexer.ivorytyrant.IvoryTyrantMod.ROYAL_BOOTS.get()));
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
    }
    /**
     * Screenshot.grab writes into a screenshots folder under the directory it is given, so that
     * folder is created first under review-final.
     */
    private static void capture(String name) {
        Minecraft mc = Minecraft.getInstance(); new java.io.File(mc.gameDirectory, "review-final/screenshots").mkdirs();
        Screenshot.grab(new java.io.File(mc.gameDirectory, "review-final"), name + ".png", mc.getMainRenderTarget(),
            m -> com.mojang.logging.LogUtils.getLogger().info("THRONE_QA screenshot {}",
                m.getString()));
    }
    @SubscribeEvent public static void client(ClientTickEvent.Post e) {
        if (!enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        // A null overlay means the loading overlay has finished, so swapping screens here does not
        // race the resource load.
        if (mc.screen instanceof net.minecraft.client.gui.screens.AccessibilityOnboardingScreen
                && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        }
        // Fixed GUI scale, distances and frame rate keep captures comparable between runs, and
        // pausing on lost focus is turned off so an unfocused window keeps ticking.
        if (!started && mc.screen instanceof net.minecraft.client.gui.screens.TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(3); mc.options.simulationDistance().set(5);
            mc.options.framerateLimit().set(60);
            // Skip the tutorial so its hints stay out of the captures.
            mc.options.tutorialStep = net.minecraft.client.tutorial.TutorialSteps.NONE;
            // The timestamp keeps each run's save name unique; the settings are creative, not
            // hardcore, peaceful, with commands allowed, on a flat preset with seed 5241 and no
            // structures or bonus chest.
            mc.createWorldOpenFlows().createFreshLevel("throne-qa-" + System.currentTimeMillis(),
                new net.minecraft.world.level.LevelSettings("Royal throne visual QA",
                    net.minecraft.world.level.GameType.CREATIVE, false, net.minecraft.world.Difficulty.PEACEFUL, true,
                    new net.minecraft.world.level.GameRules(), net.minecraft.world.level.WorldDataConfiguration.DEFAULT),
                new net.minecraft.world.level.levelgen.WorldOptions(5241, false, false),
                r -> r.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                    .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT).value()
                    .createWorldDimensions(), mc.screen);
        }
        // Waiting until the player has ticked past 35 lets the new world settle before the server
        // handler starts building around them.
        if (owner == null && mc.player != null && mc.player.tickCount > 35) owner = mc.player.getUUID();
        if (!ready || mc.player == null || sheet) return;
        mc.options.hideGui = true; mc.options.fov().set(55);
        // Hold forward briefly so movement can cancel the throne.
        mc.options.keyUp.setDown(age >= 190 && age < 202);
        if (age >= 160 && age < 178 || age >= 188 && age < 210) {
            // Use the player's own view: first person, then third-person front while walking off.
            mc.setCameraEntity(mc.player);
            mc.options.setCameraType(age < 178
                ? net.minecraft.client.CameraType.FIRST_PERSON
                : net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        } else {
            if (camera == null) camera = new ArmorStand(mc.level, 0, 0, 0);
            // A detached armor stand serves as camera, placed at different angles around the throne.
            Vec3 focus = new Vec3(0.5, 81, 0.5);
            // Each 20-tick window picks one viewpoint: 78–97 front (+z), 98–117 side (-x), 118–137
            // rear, otherwise a diagonal; the focus sits one block above the seat height of 80.
            Vec3 offset = age >= 78 && age < 98
                ? new Vec3(0.0, 0.4, 4.7)
                : age >= 98 && age < 118 ? new Vec3(-4.5, 0.5, 0.0)
                : age >= 118 && age < 138 ? new Vec3(2.0, 0.7, -4.5)
                : new Vec3(-3.0, 0.7, 4.0);
            Vec3 eye = focus.add(offset); Vec3 d = focus.subtract(eye);
            // 57.295776 converts radians to degrees. For the front offset, d = (0, -0.4, -4.7):
            // yaw = -atan2(0, -4.7) gives -180°, facing -z toward the throne, and pitch =
            // -atan2(-0.4, 4.7) gives about +4.9°, looking slightly down.
            float yaw = (float) (-Mth.atan2(d.x, d.z) * 57.295776F);
            float pitch = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * 57.295776F);
            // The stand's eye height is subtracted so its eye, not its feet, lands on the computed
            // point.
            camera.setPos(eye.x, eye.y - camera.getEyeHeight(), eye.z);
            // Setting the previous position and rotations equal to the new ones stops partial-tick
            // interpolation from sweeping the view between two shots.
            camera.xo = camera.getX(); camera.yo = camera.getY(); camera.zo = camera.getZ();
            camera.setYRot(yaw); camera.yRotO = yaw; camera.setXRot(pitch); camera.xRotO = pitch;
            camera.setYHeadRot(yaw); camera.yHeadRotO = yaw; camera.yBodyRotO = yaw; camera.yBodyRot = yaw;
            mc.setCameraEntity(camera); mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        }
        if (age >= 138 && age < 178) {
            // Turn the player's head for the look and first-person shots.
            mc.player.setYRot(45.0F); mc.player.setXRot(0.0F);
        }
        // Yaw 0 faces +z, so the held forward key walks the player straight off along z.
        if (age >= 188) { mc.player.setYRot(0.0F); mc.player.setXRot(0.0F); }
        if (age != lastShot) {
            // Motion frames are named by zero-padded age, for example age 45 gives
            // throne-motion-045.
            if (age >= 18 && age <= 65 || age >= 188 && age <= 210)
                capture(String.format("throne-motion-%03d", age));
            if (age == 85) capture("throne-world-front");
            if (age == 105) capture("throne-world-side");
            if (age == 125) capture("throne-world-back");
            if (age == 152) capture("throne-world-look");
            if (age == 172) capture("throne-first-person");
            if (age == 185) {
                ClientDominionState.ThroneFrame f = ClientDominionState.throneFrame(mc.player.getId(), 0F);
                // anchor is the position the server handler stored; a squared distance under
                // 1.0e-4 means the client frame's anchor is within 0.01 blocks of it.
                check(f.anchor() != null && f.anchor().distanceToSqr(anchor) < 1.0e-4,
                    "chair anchor survives head turn");
            }
            if (age == 196) {
                ClientDominionState.ThroneFrame f = ClientDominionState.throneFrame(mc.player.getId(), 0F);
                check(f.anchor() != null && f.anchor().distanceToSqr(anchor) < 1.0e-4,
                    "exit chair remains at original anchor");
            }
            lastShot = age;
        }
        // Setting sheet makes the early return skip the script from then on; the forward key is
        // released so the player stops walking under the sheet.
        if (age >= 230) { sheet = true; mc.options.keyUp.setDown(false); mc.setScreen(new Sheet()); }
    }
    private static Vec3 anchor;
    /**
     * Lowest priority makes this run after the other handlers for the same server post-tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void server(ServerTickEvent.Post e) {
        if (!enabled() || owner == null) return;
        ServerPlayer p = e.getServer().getPlayerList().getPlayer(owner); if (p == null) return;
        // Setup runs on the first server tick after owner is known. It sets time to 3000 with the
        // daylight cycle and mob spawning off. It lays a 19×19 smooth stone floor at y 79 (x and z
        // from -9 to 9); flag 2 sends the changes to clients. It centres the player at (0.5, 80,
        // 0.5) facing yaw 0.
        if (!ready) {
            ServerLevel l = p.serverLevel(); l.setDayTime(3000L);
            l.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
            l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, p.server);
            for (int x=-9; x<=9; x++) for (int z=-9; z<=9; z++)
                l.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            equip(p); p.teleportTo(l, .5, 80, .5, 0, 0); p.yBodyRot = 0; p.setYHeadRot(0);
            // Returning here means age first reaches 1 on the following tick.
            anchor = p.position(); ready = true; return;
        }
        age++;
        if (age == 20) {
            // Fast-forward the server-side idle counter instead of waiting for it.
            try {
                // The private data(ServerPlayer) accessor and its idleTicks field are reached by
                // reflection and set to 299; a missing method or field ends the run with an
                // IllegalStateException.
                java.lang.reflect.Method d = RoyalAbilities.class.getDeclaredMethod("data", ServerPlayer.class);
                d.setAccessible(true); Object data = d.invoke(null, p);
                java.lang.reflect.Field f = data.getClass().getDeclaredField("idleTicks");
                f.setAccessible(true); f.setInt(data, 299);
            } catch (Exception ex) { throw new IllegalStateException(ex); }
        }
        if (age == 26) check(RoyalAbilities.snapshot(p).enthroned(), "server starts preparation");
        // At age 45 the seating counter must still be below 28, and by age 60 it must have reached
        // 28.
        if (age == 45) check(RoyalAbilities.snapshot(p).throneSeatingTicks() < 28,
            "gameplay seating threshold not advanced");
        if (age == 60) check(RoyalAbilities.snapshot(p).throneSeatingTicks() >= 28, "server confirms seated");
        if (age == 205) {
            check(!RoyalAbilities.snapshot(p).enthroned(), "movement cancels throne without delaying input");
            check(p.getMainHandItem().is(Items.DIAMOND_SWORD), "held item preserved in inventory");
        }
    }

    /**
     * Not pausing keeps the integrated server ticking while the sheet is shown.
     */
    private static final class Sheet extends Screen {
        private RemotePlayer wide, slim; private int ticks;
        Sheet() { super(Component.literal("Royal throne / actual Minecraft renderer")); }
        @Override public boolean isPauseScreen() { return false; }
        /**
         * Each actor gets a fixed UUID built from its id and a forced default Alex or Steve skin,
         * so the slim and wide arm models are both shown.
         */
        private RemotePlayer actor(boolean narrow, int id) {
            RemotePlayer p = new RemotePlayer(minecraft.level, new com.mojang.authlib.GameProfile(
                    new UUID(3819L, id), "ThroneQA")) {
                @Override public PlayerSkin getSkin() {
                    return new PlayerSkin(ResourceLocation.withDefaultNamespace(narrow
                        ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"), null, null, null,
                        narrow ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
                }
            };
            equip(p); p.setId(id); p.setYRot(180F); p.yHeadRotO = 180F; p.yHeadRot = 180F; p.yBodyRotO = 180F; p.yBodyRot = 180F;
            // The first AuthorityState value is the actor's entity id, which is why setId uses the
            // same id just above.
            ClientDominionState.accept(new IvoryNetwork.AuthorityState(id, false, 12000, 0, 600, 0, true, 300, 28, 0, 0, -1, -1, false));
            return p;
        }
        @Override public void tick() {
            // Actors are built on the first tick rather than in the constructor, because the
            // screen's minecraft field is only available once the screen has been opened.
            if (wide == null) { wide = actor(false, 9241); slim = actor(true, 9242); }
            ticks++;
            // The wide capture at tick 10 and the slim capture at tick 30 fall on either side of
            // tick 20, where render switches actors.
            if (ticks == 10) capture("throne-seated-three-views");
            if (ticks == 30) capture("throne-seated-slim");
            if (ticks == 42) {
                // The summary covers every check call made on both sides, since both handlers
                // update the same static counters.
                com.mojang.logging.LogUtils.getLogger().info("THRONE_QA SUMMARY passes={} failures={}", passes, failures);
                minecraft.stop();
            }
        }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF41444A); g.fill(0, 0, width, 53, 0xFF202226);
            g.drawString(font, "AEGIS ARMORY / ROYAL THRONE / ACTUAL MINECRAFT RENDERER", 20, 15, 0xFFEAD9B1, false);
            g.drawString(font, ticks < 20 ? "STANDARD ARMS / FRONT - SIDE - REAR" : "SLIM ARMS / QUARTER - SIDE - REAR", 20, 33, 0xFFC0C5CB, false);
            if (wide == null) return;
            g.pose().pushPose(); g.pose().translate(0, 0, 250);
            // Figures are centred at (2i+1)/6 of the width; a width of 480 gives x = 80, 240 and
            // 400. The Z rotation by π turns the model upright for inventory rendering, then the Y
            // rotation shows 0° or 35°, 90° and 180°. The z translate of 250 draws the figures
            // above the background fills.
            for (int i=0;i<3;i++) InventoryScreen.renderEntityInInventory(g, width * (2*i + 1) / 6F, height - 30, (height - 115) / 2.35F,
                new Vector3f(), new Quaternionf().rotateZ(Mth.PI).rotateY((float) Math.toRadians(new float[]{ticks < 20 ? 0F : 35F, 90F, 180F}[i])), null, ticks < 20 ? wide : slim);
            g.pose().popPose();
        }
    }
}
