/*
 * Drives an automated visual check of the royal summon animation, but only when the JVM property
 * aegis.royal-summon.preview is true. From the title screen it sets client options and creates a
 * fresh flat creative world; server ticks then build a stone platform, armor the player and
 * activate the ability at a fixed age, while client ticks take screenshots and run checks keyed to
 * that same age. Static fields link the two sides: the client publishes owner, the server sets
 * ready and counts age. From age 65 the Sheet screen renders twelve armored remote players at
 * staged elapsed times, runs standalone pose checks, logs a pass/fail summary and stops the
 * client.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.mexer.ivorytyrant.IvoryNetwork;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalAbilities;
import dev.mexer.ivorytyrant.RoyalGuardEscort;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.ServerTickEvent;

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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalSummonPreview {
    /**
     * started makes world creation happen once, ready is set by the server after setup, and sheet
     * marks the switch to the Sheet screen, after which the client tick skips all age checks.
     */
    private static boolean started, ready, sheet;
    /**
     * owner is written by the client tick and read by the server tick, while age is written by the
     * server and read by the client; volatile makes each write visible across those threads.
     */
    private static volatile UUID owner;
    private static volatile int age;
    /**
     * shot holds the last age the client has handled; starting at -1 means it differs from any age
     * the server produces. passes and failures only feed the final summary line.
     */
    private static int shot = -1, passes, failures;

    /**
     * Re-reads the system property on every call, so both tick handlers return at once unless it
     * is set to true.
     */
    private static boolean enabled() { return Boolean.getBoolean("aegis.royal-summon.preview"); }
    private static void check(boolean ok, String message) {
        if (ok) ++passes; else ++failures;
        LogUtils.getLogger().info("SUMMON_QA {} {}", ok ? "PASS" : "FAIL", message);
    }
    private static void equip(LivingEntity p) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
    }
    private static void capture(String name) {
        Minecraft mc = Minecraft.getInstance();
        // The file lands in the game directory under the given name, and the log line is written
        // from the grab callback.
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(), c -> LogUtils.getLogger().info("SUMMON_QA screenshot {}", name));
    }

    @SubscribeEvent
    public static void client(ClientTickEvent.Post e) {
        if (!enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        // Skips the accessibility onboarding screen once no loading overlay is showing, and clears
        // the option so it is not shown again.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // Waiting for the title screen with no overlay keeps world creation from starting while
        // resources still load.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.framerateLimit().set(60);
            mc.options.fov().set(70);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The millisecond suffix gives each run a new save; the fixed seed, flat preset,
            // creative mode and peaceful difficulty keep the scene repeatable.
            mc.createWorldOpenFlows().createFreshLevel("summon-qa-" + System.currentTimeMillis(),
                    new LevelSettings("Royal summon animation QA", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241L, false, false),
                    r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    mc.screen);
        }
        // The player must exist for more than 35 ticks before its UUID is published, so the server
        // handler does nothing until then.
        if (owner == null && mc.player != null && mc.player.tickCount > 35) owner = mc.player.getUUID();
        // Nothing below runs until the server has finished setup, or after the Sheet screen has
        // taken over.
        if (!ready || mc.player == null || sheet) return;
        // Run the per-age checks once per server age step, not once per client tick
        if (age != shot) {
            // Ages 20 to 48 give 29 frames named 00 to 28; age 27, for example, writes
            // summon-first-person-07.
            if (age >= 20 && age <= 48) capture(String.format("summon-first-person-%02d", age - 20));
            // Age 29 is nine server ticks after the activation at age 20, so the gesture should be
            // well under way.
            if (age == 29) check(ClientDominionState.summonPose(mc.player, 0f).weight() > 0.5, "real activation packet drives gesture");
            // Sword mode needs both the property and the bettercombat mod; attack is held from age
            // 29 through 31, released from 32, and at 40 the gesture must be gone.
            if (Boolean.getBoolean("aegis.royal-summon.sword") && ModList.get().isLoaded("bettercombat")) {
                if (age == 29) mc.options.keyAttack.setDown(true);
                if (age >= 32) mc.options.keyAttack.setDown(false);
                if (age == 40) check(ClientDominionState.summonPose(mc.player, 0f).weight() == 0f, "real Better Combat attack input interrupts summon");
            }
            // Weight is read, the camera is switched, and weight is read again with the same
            // partial tick; equal values show the camera change did not reset the pose clock.
            if (age == 34) {
                float w = ClientDominionState.summonPose(mc.player, 0f).weight();
                mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                check(w == ClientDominionState.summonPose(mc.player, 0f).weight(), "camera change preserves clock");
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            if (age == 55) check(ClientDominionState.summonPose(mc.player, 0f).weight() == 0f
                    && ClientDominionState.isActive(mc.player.getId()), "visual finishes while retinue remains active");
            // Recording the age here stops a second client tick inside the same server age from
            // repeating captures or checks.
            shot = age; 
        }
        // Setting sheet first makes the return above skip all further age work once the screen is
        // replaced.
        if (age >= 65) { sheet = true; mc.setScreen(new Sheet()); }
    }

    /**
     * LOWEST priority makes this handler run after other subscribers of the same server tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void server(ServerTickEvent.Post e) {
        if (!enabled() || owner == null) return;
        // The player may not yet be in the server list while the world is still loading.
        ServerPlayer p = e.getServer().getPlayerList().getPlayer(owner);
        if (p == null) return;
        // Setup runs on the first tick with a player: fixed time 3000 with the daylight cycle and
        // mob spawning off, a 17 by 17 smooth stone floor at y 79 around the origin (x and z from
        // -8 to 8), then the armored player is placed on it facing yaw 0.
        if (!ready) {
            ServerLevel level = p.serverLevel();
            level.setDayTime(3000);
            level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
            level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, p.server);
            for (int x = -8; x <= 8; ++x) for (int z = -8; z <= 8; ++z)
                level.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            equip(p);
            p.teleportTo(level, .5, 80, .5, 0, 0);
            p.yBodyRot = 0; p.setYHeadRot(0);
            if (Boolean.getBoolean("aegis.royal-summon.sword")) p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            ready = true;
            // Returning here means age first becomes 1 on the tick after setup.
            return;
        }
        ++age;
        if (age == 20) RoyalAbilities.tryActivate(p);
        // Age 50 is thirty ticks after activation, long enough for the guards to exist.
        if (age == 50) check(RoyalGuardEscort.guards(owner).size() == 2, "single real activation creates exactly two guards");
    }

    /**
     * Builds a state for the given entity id; for elapsed 7 the fourth argument is 600 minus 7,
     * which is 593, next to a fixed 600.
     */
    private static IvoryNetwork.AuthorityState snapshot(int id, boolean active, int elapsed) {
        return new IvoryNetwork.AuthorityState(id, active, 12000, 600 - elapsed, 600, 0, false, 0, 0, 0, 0, -1, -1, false);
    }

    /**
     * Not a pause screen, so ticks keep running while the contact sheet is drawn and captured.
     */
    private static final class Sheet extends Screen {
        private final RemotePlayer[] actors = new RemotePlayer[12];
        private int ticks;
        Sheet() { super(Component.literal("Royal summon / actual Minecraft renderer")); }
        @Override public boolean isPauseScreen() { return false; }
        /**
         * Each actor gets a UUID made from 4519 and its id, a default wide or slim skin, the royal
         * armor and yaw 180 for body and head.
         */
        private RemotePlayer actor(boolean slim, int id, boolean sword) {
            RemotePlayer p = new RemotePlayer(minecraft.level, new GameProfile(new UUID(4519L, id), "SummonQA")) {
                // Remote players don't set the using-item flags locally, so set them here
                @Override public void startUsingItem(InteractionHand hand) { super.startUsingItem(hand); setLivingEntityFlag(1, true); setLivingEntityFlag(2, hand == InteractionHand.OFF_HAND); }
                public PlayerSkin getSkin() {
                    return new PlayerSkin(ResourceLocation.withDefaultNamespace(slim
                            ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"),
                            null, null, null, slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
                }
            };
            equip(p); p.setId(id); p.setYRot(180); p.yHeadRotO = p.yHeadRot = 180; p.yBodyRotO = p.yBodyRot = 180;
            if (sword) p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            return p;
        }
        @Override public void tick() {
            // Actors are built on the first tick, once the minecraft field is available; indices 0
            // to 5 are wide and empty-handed, 6 to 11 slim with a sword, with ids 9540 to 9551.
            if (actors[0] == null) for (int i = 0; i < actors.length; ++i) actors[i] = actor(i >= 6, 9540 + i, i >= 6);
            ++ticks;
            if (ticks == 8) capture("summon-keyposes-front-side");
            // These checks use four extra actors (ids 9580 to 9583) that are never drawn: a swing,
            // an equipment swap, a late start at elapsed 90, and offhand shield use must each
            // leave weight zero.
            if (ticks == 14) {
                RemotePlayer p = actor(false, 9580, true);
                ClientDominionState.accept(snapshot(p.getId(), true, 7));
                check(ClientDominionState.summonPose(p, 0f).weight() > 0f, "held sword does not suppress gesture");
                p.swinging = true; ClientDominionState.summonPose(p, 0f); p.swinging = false;
                check(ClientDominionState.summonPose(p, 4f).weight() == 0f, "attack interrupts and does not resume");
                RemotePlayer use = actor(false, 9581, false);
                ClientDominionState.accept(snapshot(use.getId(), true, 8));
                ClientDominionState.summonPose(use, 0f); use.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.APPLE));
                ClientDominionState.summonPose(use, 0f);
                check(ClientDominionState.summonPose(use, 4f).weight() == 0f, "equipment change releases gesture");
                RemotePlayer late = actor(false, 9582, false);
                ClientDominionState.accept(snapshot(late.getId(), true, 90));
                check(ClientDominionState.summonPose(late, 0f).weight() == 0f, "late tracked player does not replay");
                RemotePlayer shield = actor(false, 9583, false);
                shield.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                ClientDominionState.accept(snapshot(shield.getId(), true, 7));
                ClientDominionState.summonPose(shield, 0f); shield.startUsingItem(InteractionHand.OFF_HAND); ClientDominionState.summonPose(shield, 0f);
                check(ClientDominionState.summonPose(shield, 4f).weight() == 0f, "offhand shield use takes priority");
            }
            // Ticks 30 to 54 capture 25 motion frames numbered 00 to 24.
            if (ticks >= 30 && ticks <= 54) capture(String.format("summon-motion-%02d", ticks - 30));
            // After the summary the client is stopped, which ends the whole run.
            if (ticks == 64) { LogUtils.getLogger().info("SUMMON_QA SUMMARY passes={} failures={} betterCombat={}", passes, failures, ModList.get().isLoaded("bettercombat")); minecraft.stop(); }
        }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xff41444a); g.fill(0, 0, width, 50, 0xff202226);
            g.drawString(font, "AEGIS ARMORY / ROYAL SUMMON / ACTUAL MINECRAFT RENDERER", 18, 13, 0xffead9b1, false);
            g.drawString(font, "TOP: STANDARD / EMPTY HAND     BOTTOM: SLIM / SWORD / SIDE VIEW", 18, 30, 0xffcdd0d4, false);
            if (actors[0] == null) return;
            // Before tick 30 each column shows a fixed elapsed tick count from this list, the same
            // for both rows.
            float[] phases = {0, 5, 8, 11, 16, 23};
            boolean motion = ticks >= 30;
            for (int i = 0; i < actors.length; ++i) {
                int col = i % 6, row = i / 6;
                RemotePlayer p = actors[i];
                // From tick 30 all actors share one elapsed value capped at 24; at tick 40 it is
                // 10, labelled 0.50 s.
                int elapsed = motion ? Math.min(24, ticks - 30) : (int) phases[col];
                // Reset, then restart the summon at the wanted elapsed time
                ClientDominionState.accept(snapshot(p.getId(), false, 0));
                ClientDominionState.accept(snapshot(p.getId(), true, elapsed));
                // The top row stands at 53 percent of the height and the bottom row 14 pixels
                // above the screen edge.
                float base = row == 0 ? height * .53f : height - 14;
                // Column centers sit at odd twelfths of the width, giving six evenly spaced
                // columns.
                g.drawCenteredString(font, String.format("%.2f s", elapsed / 20f), width * (2 * col + 1) / 12, (int) (base - (height - 100) / 2f), 0xffe9d8b5);
                // The z offset of 250 draws the entity in front of the background fills; rotating
                // Z by pi turns the model upright, and Y turns 25 degrees for the top row and 90
                // degrees for the side view.
                g.pose().pushPose(); g.pose().translate(0, 0, 250); InventoryScreen.renderEntityInInventory(g, width * (2 * col + 1) / 12f, base, (height - 115) / 5f, new Vector3f(), new Quaternionf().rotateZ(3.1415927f).rotateY((float) Math.toRadians(row == 0 ? 25 : 90)), null, p); g.pose().popPose();
            }
        }
    }
}
