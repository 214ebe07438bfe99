/*
 * Runs an automated client check of the TITAN deployment animation, and only when the system
 * property aegis.titan.transition-preview is true. From the title screen it creates a fresh flat
 * creative world. Once the player has lived more than 35 ticks, it equips all four TITAN armor
 * pieces on the integrated server and opens TransitionScreen. That screen counts its own ticks,
 * asserts TitanPowerClient's phase, active state and key handling at fixed ticks, and throws on
 * the first failed assertion. It then renders three turned views under a scripted timeline, saves
 * screenshots for ticks 160 to 299, and stops the game at tick 310.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.registry.ModItems;

import java.util.Locale;

import net.minecraft.client.CameraType;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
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

/** Real Minecraft QA; disabled unless the aegis.titan.transition-preview system property is set. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanTransitionPreview {
    /**
     * Set once world creation starts, so a later return to the title screen does not create a
     * second world.
     */
    private static boolean started;
    /**
     * Set once the armor grant and screen opening are queued, so they happen a single time per
     * game run.
     */
    private static boolean opened;

    /**
     * Runs every client tick; Boolean.getBoolean is true only when the property's text equals
     * "true" (ignoring case), so without it the method returns at once.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.transition-preview")) return;
        Minecraft mc = Minecraft.getInstance();
        // Skips the first-launch accessibility screen by clearing its flag; waiting for a null
        // overlay keeps this from firing while the loading overlay is still up.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) { mc.options.onboardAccessibility = false; mc.setScreen(new TitleScreen()); }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            // Keeps the game ticking without window focus and uses small render and simulation
            // distances so the world loads quickly.
            mc.options.pauseOnLostFocus = false; mc.options.guiScale().set(2); mc.options.renderDistance().set(3); mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The millisecond suffix gives each run its own new save; seed 4821 with the FLAT
            // preset, creative and peaceful, gives a predictable, empty stage.
            mc.createWorldOpenFlows().createFreshLevel("titan-transition-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN deployment QA", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(4821L, false, false), r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), mc.screen);
        }
        // The 35-tick wait gives the freshly joined player time in the world before the suit is
        // granted and the screen opens.
        if (!opened && mc.player != null && mc.player.tickCount > 35) {
            opened = true;
            // Armor is set on the server thread, so the client sees it only after the server syncs
            // it; the screen's first equipment check waits until its tick 10.
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
            });
            mc.setScreen(new TransitionScreen());
        }
    }

    /**
     * The prefixed message makes a failure easy to find in the log; the throw aborts the current
     * tick.
     */
    private static void check(boolean ok, String label) { if (!ok) throw new IllegalStateException("TITAN_TRANSITION_QA: " + label); }

    /**
     * Scripted test screen whose tick() runs the assertions and screenshots, while render() draws
     * the player three times from fixed angles.
     */
    private static final class TransitionScreen extends Screen {
        int ticks;
        /**
         * armor and dimensions are captured at tick 10 and compared again at tick 125 to prove the
         * suit changes neither armor value nor hitbox.
         */
        int armor; net.minecraft.client.player.Input originalInput; EntityDimensions dimensions;
        TransitionScreen() { super(Component.literal("TITAN transformation QA")); }
        /**
         * Swaps in a blank Input so keyboard movement cannot reach the player during the run;
         * removed() puts the original back.
         */
        @Override protected void init() {
            originalInput = minecraft.player.input;
            minecraft.player.input = new net.minecraft.client.player.Input();
        }
        /**
         * Returning false keeps the integrated server and the player ticking while this screen is
         * open.
         */
        @Override public boolean isPauseScreen() { return false; }
        /**
         * Clears the captured transition value so a leftover preview percentage cannot affect
         * rendering after the screen closes.
         */
        @Override public void removed() { if (minecraft.player != null && originalInput != null) minecraft.player.input = originalInput; TitanPowerClient.captureTransition(null); super.removed(); }
        @Override public void tick() {
            ticks++;
            LocalPlayer p = minecraft.player;
            // Tick 10 records the baseline, forces first person and presses G; the key must be
            // consumed, the phase must still be exactly 0 (growth is not instant), and the camera
            // must stay first person.
            if (ticks == 10) { check(TitanPowerClient.fullSet(p), "equipment ready"); armor = p.getArmorValue(); dimensions = p.getDimensions(p.getPose()); minecraft.options.setCameraType(CameraType.FIRST_PERSON); check(TitanPowerClient.consumeAbilityKey(minecraft), "G consumed"); check(TitanPowerClient.phase(p, 0) == 0.0F, "no instant growth"); check(minecraft.options.getCameraType() == CameraType.FIRST_PERSON, "deployment preserves selected camera"); }
            // 19 ticks after the press, the phase must be partway, strictly between 0.35 and 0.65.
            if (ticks == 29) check(TitanPowerClient.phase(p, 0) > .35F && TitanPowerClient.phase(p, 0) < .65F, "visible intermediate phase");
            if (ticks == 49) check(TitanPowerClient.active(p), "finished large form");
            // The second press at tick 52 starts folding back; the phase must still read exactly
            // 1.0 at that moment.
            if (ticks == 52) { TitanPowerClient.consumeAbilityKey(minecraft); check(TitanPowerClient.phase(p, 0) == 1.0F, "return starts without geometry jump"); check(minecraft.options.getCameraType() == CameraType.FIRST_PERSON, "folding preserves selected camera"); }
            if (ticks == 64) check(TitanPowerClient.phase(p, 0) > 0.0F && TitanPowerClient.phase(p, 0) < 1.0F, "visible folding phase");
            if (ticks == 82) check(TitanPowerClient.phase(p, 0) == 0.0F && minecraft.options.getCameraType() == CameraType.FIRST_PERSON, "normal form and camera restored");
            // Pressing G during or after a transition must not move the phase by 1e-6 or more in
            // the same tick, so reversals continue from the current value.
            if (ticks == 90 || ticks == 102 || ticks == 106) { float before = TitanPowerClient.phase(p, 0); TitanPowerClient.consumeAbilityKey(minecraft); check(Math.abs(before - TitanPowerClient.phase(p, 0)) < 1e-06, "rapid G continuity"); }
            if (ticks == 125) {
                // The helmet is removed on the client only, and TitanPowerClient.tick(null) runs
                // right away so the reset is seen without waiting a tick.
                ItemStack helmet = p.getItemBySlot(EquipmentSlot.HEAD); p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY); TitanPowerClient.tick(null);
                check(TitanPowerClient.phase(p,0)==0 && minecraft.options.getCameraType()==CameraType.FIRST_PERSON, "equipment reset");
                // With one piece missing, G must not be consumed; the helmet is put back before
                // the gameplay comparison.
                check(!TitanPowerClient.consumeAbilityKey(minecraft), "partial suit leaves G available"); p.setItemSlot(EquipmentSlot.HEAD, helmet);
                check(armor == p.getArmorValue() && dimensions.equals(p.getDimensions(p.getPose())), "cosmetic only");
                LogUtils.getLogger().info("TITAN_TRANSITION_QA: real G deployment, return, rapid reversal, preserved camera, equipment reset, unchanged gameplay PASS");
            }
            // Saves 140 frames, numbered 000 to 139; Locale.ROOT keeps the digits in the file
            // names the same on every system locale.
            if (ticks >= 160 && ticks < 300) Screenshot.grab(minecraft.gameDirectory, String.format(Locale.ROOT, "titan-transition-%03d.png", ticks-160), minecraft.getMainRenderTarget(), component -> {});
            if (ticks == 310) minecraft.stop();
        }

        // Preview timeline: deployment starts at t=20, folding at t=88.
        private float demo(float t) { if (t < 20f) return 0; TitanTransformation d = new TitanTransformation(); d.toggle(20); if (t >= 88) d.toggle(88); return d.sample(t); }

        /**
         * t is ticks - 160 plus the partial tick, so the scripted timeline starts with the
         * screenshots; before tick 160, t is negative and demo returns 0.
         */
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF333C3F);
            g.drawString(font, "AEGIS ARMORY / TITAN / DEPLOYMENT / PREVIEW 27", 24, 17, 0xE0DDD1, false);
            float t = ticks - 160 + partial; float pct = demo(t);
            // Stage labels follow demo's timeline; for example, t = 40 falls in 20 ≤ t < 58 and
            // shows "G / MECHANICAL DEPLOYMENT".
            String stage = t<20?"NORMAL":t<58?"G / MECHANICAL DEPLOYMENT":t<88?"TITAN / LOCKED":t<116?"G / FOLDING":"NORMAL";
            g.drawString(font, stage+" / ACTUAL GAME RENDER", 24, 32, 0xC5BC9E, false);
            LocalPlayer p = minecraft.player; if (!TitanPowerClient.fullSet(p)) return;
            // The rotations are saved so the views can force a front-facing, level pose; the
            // finally block restores them even if rendering throws.
            float yaw=p.getYRot(), body=p.yBodyRot, oldBody=p.yBodyRotO, head=p.yHeadRot, oldHead=p.yHeadRotO, pitch=p.getXRot(), oldPitch=p.xRotO;
            p.setYRot(180); p.yHeadRotO=180; p.yHeadRot=180; p.yBodyRotO=180; p.yBodyRot=180; p.setXRot(0); p.xRotO=0;
            // Model scale follows the screen height; for example, height 480 gives (480 - 125) /
            // 3.35 ≈ 106.
            float scale = (height - 125) / 3.35F;
            // The scripted percentage is captured only once the timeline starts, and it is cleared
            // in finally after the three draws.
            if (t >= 0) TitanPowerClient.captureTransition(pct);
            try {
                for (int i=0;i<3;i++) {
                    // Centers of three equal columns; for example, width 600 gives 100, 300 and
                    // 500.
                    int cx = width * (i*2+1) / 6;
                    g.fill(cx - 100, height - 68, cx + 100, height - 67, 0xFF6A7473);
                    // Each view rotates the model 180° about Z, then 0°, 65° or 180° about Y for
                    // the front, three-quarter and back labels.
                    InventoryScreen.renderEntityInInventory(g, cx, height - 68, scale, new Vector3f(), new Quaternionf().rotateZ((float)Math.PI).rotateY((float)Math.toRadians(new float[]{0,65,180}[i])), null, p);
                    g.drawCenteredString(font, new String[]{"FRONT","THREE-QUARTER","BACK"}[i], cx, height-49, 0xC2C9C5);
                }
            } finally { TitanPowerClient.captureTransition(null); p.setYRot(yaw); p.yBodyRot=body; p.yBodyRotO=oldBody; p.yHeadRot=head; p.yHeadRotO=oldHead; p.setXRot(pitch); p.xRotO=oldPitch; }
        }
    }
}
