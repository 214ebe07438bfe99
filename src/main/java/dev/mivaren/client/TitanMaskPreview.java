/*
 * Drives a QA run for the TITAN mask animation, and does nothing unless the
 * aegis.titan.mask-preview system property is true. The tick handler opens a fresh flat creative
 * world. Once the player has lived 35 ticks, it puts the four TITAN armor pieces on through the
 * server thread and opens MaskScreen. MaskScreen keeps its own tick counter and plays through a
 * fixed script. It presses the ability key and asserts the power, camera and gameplay results,
 * feeds real sprint and hurt signals into the mask sampler, then records 120 screenshots of a
 * scripted demo pose before stopping the client. Any failed assertion throws, which ends the run.
 */
package dev.mivaren.client;

import static dev.mivaren.client.TitanMaskAnimation.impact;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.client.TitanMaskAnimation.Deployment;
import dev.mivaren.client.TitanMaskAnimation.Motion;
import dev.mivaren.client.TitanMaskAnimation.Pose;
import dev.mivaren.client.TitanMaskAnimation.VentTrack;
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
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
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

/** Activated only by the aegis.titan.mask-preview property. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanMaskPreview {
    /**
     * Set once world creation has been requested, so it is only attempted once.
     */
    private static boolean started;
    /**
     * Set once the armor is queued and MaskScreen is opened.
     */
    private static boolean opened;

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.mask-preview")) return;
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof AccessibilityOnboardingScreen && minecraft.getOverlay() == null) {
            minecraft.options.onboardAccessibility = false;
            minecraft.setScreen(new TitleScreen());
        }
        if (!started && minecraft.screen instanceof TitleScreen && minecraft.getOverlay() == null) {
            started = true;
            minecraft.options.pauseOnLostFocus = false;
            minecraft.options.guiScale().set(2);
            minecraft.options.renderDistance().set(3);
            minecraft.options.simulationDistance().set(5);
            minecraft.options.tutorialStep = TutorialSteps.NONE;
            // Uses the same pattern as the grip preview, with a different fixed seed and peaceful
            // difficulty; here the tick goes straight on to the next check.
            minecraft.createWorldOpenFlows().createFreshLevel("titan-mask-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN mask motion QA", GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                            new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(4821L, false, false), registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), minecraft.screen);
        }
        if (!opened && minecraft.player != null && minecraft.player.tickCount > 35) {
            opened = true;
            // The armor is put on through the server thread, while the screen opens right away on
            // the client; MaskScreen only checks for the full set at its own tick 10.
            minecraft.getSingleplayerServer().execute(() -> {
                var p = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
            });
            minecraft.setScreen(new MaskScreen());
        }
    }

    /**
     * Throws instead of logging, so the first failed expectation stops the QA run with its label
     * in the message.
     */
    private static void check(final boolean ok, final String label) {
        if (!ok) throw new IllegalStateException("TITAN_MASK_QA: " + label);
    }

    /** Uses the actual game renderer and local player state, not a separate mock figure. */
    private static final class MaskScreen extends Screen {
        /**
         * Screen ticks since opening; the script and the demo timeline are keyed to this counter.
         */
        int ticks;
        /**
         * Holds the player's input from before the screen took over, and removed puts it back.
         */
        Input originalInput;
        /**
         * Captured at tick 10 and compared at tick 49 to prove the power form leaves the hitbox
         * unchanged.
         */
        EntityDimensions originalDimensions;
        /**
         * Armor value captured at tick 10 for the same comparison as the dimensions.
         */
        int armor;

        MaskScreen() {
            super(Component.literal("TITAN mask animation QA"));
        }

        @Override
        protected void init() {
            originalInput = minecraft.player.input;
            // The scripted input makes the player walk forward and sprint only during screen ticks
            // 110 to 143, 34 ticks in all, and keeps every other input off.
            minecraft.player.input = new Input() {
                @Override
                public void tick(final boolean slowed, final float speed) {
                    final boolean sprint = ticks >= 110 && ticks < 144;
                    forwardImpulse = sprint ? 1 : 0;
                    leftImpulse = 0;
                    shiftKeyDown = false;
                    jumping = false;
                    minecraft.player.setSprinting(sprint);
                }
            };
        }

        @Override
        public void removed() {
            // Puts back the keyboard input and clears any forced mask pose, so leaving the screen
            // does not leave the preview's overrides in place.
            if (minecraft.player != null && originalInput != null) minecraft.player.input = originalInput;
            TitanMaskClient.capture(null);
            super.removed();
        }

        @Override
        public boolean isPauseScreen() { return false; }

        @Override
        public void tick() {
            ++ticks;
            final LocalPlayer p = minecraft.player;
            if (ticks == 10) {
                // The first key press is expected to be claimed and to move the camera once to
                // third-person back, while the power form stays off until the clamps lock.
                check(TitanPowerClient.fullSet(p), "equipment ready");
                originalDimensions = p.getDimensions(p.getPose()); armor = p.getArmorValue();
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
                check(TitanPowerClient.consumeAbilityKey(minecraft), "G consumed");
                check(!TitanPowerClient.active(p), "no instant form swap");
                check(minecraft.options.getCameraType() == CameraType.THIRD_PERSON_BACK, "camera switches once");
            }
            // Five ticks into the press, the lock value must already be above zero while the power
            // is still inactive.
            if (ticks == 15) check(!TitanPowerClient.active(p) && TitanPowerClient.maskMotion(p, 0).lock() > 0, "visible preparation");
            if (ticks == 49) {
                check(TitanPowerClient.active(p), "power after locking");
                // The power form must change neither the pose dimensions nor the armor value
                // captured at tick 10.
                check(originalDimensions.equals(p.getDimensions(p.getPose())) && armor == p.getArmorValue(), "no gameplay changes");
            }
            if (ticks == 52) {
                TitanPowerClient.consumeAbilityKey(minecraft);
                check(TitanPowerClient.phase(p, 0) == 1 && TitanPowerClient.maskMotion(p, 0).lock() == 1,
                        "return begins locked");
                check(minecraft.options.getCameraType() == CameraType.THIRD_PERSON_BACK,
                        "camera remains during folding");
            }
            // Thirty ticks after the second press, sampling with partial 1 must give exactly the
            // idle motion.
            if (ticks == 82) check(TitanPowerClient.maskMotion(p, 1).equals(TitanMaskAnimation.Motion.IDLE), "return settles");
            // Three presses a few ticks apart exercise quick reversals of the mask toggle.
            if (ticks == 84 || ticks == 89 || ticks == 91) TitanPowerClient.consumeAbilityKey(minecraft);
            if (ticks == 95) {
                final var helmet = p.getItemBySlot(EquipmentSlot.HEAD);
                p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
                // Runs the client tick handlers by hand, with null events, so the removal takes
                // effect before the checks below.
                TitanPowerClient.tick(null); TitanMaskClient.tick(null);
                check(!TitanPowerClient.active(p) && minecraft.options.getCameraType() == CameraType.FIRST_PERSON,
                        "equipment removal cancels preparation");
                // With the helmet off, the key press must not be claimed. The helmet is put back
                // right after so the later steps still have a full set.
                check(!TitanPowerClient.consumeAbilityKey(minecraft), "partial suit does not claim G");
                p.setItemSlot(EquipmentSlot.HEAD, helmet);
                LogUtils.getLogger().info("TITAN_MASK_QA: actual G preparation, form swap, return, rapid reversal, equipment reset, camera, hitbox/protection PASS");
            }
            // Starting a 10-tick hurt timer here, as sprinting begins, feeds a hit into the
            // sampler, and the sample at partial 0 registers the starting state.
            if (ticks == 110) { p.hurtDuration = p.hurtTime = 10; TitanMaskClient.sample(p, 0); }
            if (ticks == 112) check(TitanMaskClient.sample(p, 1).impact() > .6F, "hurt signal drives shock stroke");
            if (ticks == 122) check(TitanMaskClient.sample(p, 1).impact() == 0, "shock settles");
            // Tick 143 is the last sprint tick, so the vents should be near fully open.
            if (ticks == 143) check(TitanMaskClient.sample(p, 1).vents() > .85F, "actual sprint opens vents");
            // Three ticks after sprint ends, the vents must still be mostly open and must not snap
            // shut.
            if (ticks == 147) check(TitanMaskClient.sample(p, 1).vents() > .8F, "stop does not snap vents shut");
            if (ticks == 187) {
                check(TitanMaskClient.sample(p, 1).vents() == 0, "vents close after stopping");
                LogUtils.getLogger().info("TITAN_MASK_QA: actual sprint/stop signals and hurt-time response PASS");
            }
            // From tick 210 to 449, one frame is saved every second tick, 120 files in all; tick
            // 212 gives titan-mask-motion-001.png.
            if (ticks >= 210 && ticks < 450 && (ticks - 210) % 2 == 0) Screenshot.grab(minecraft.gameDirectory, String.format(Locale.ROOT, "titan-mask-motion-%03d.png", (ticks - 210) / 2), minecraft.getMainRenderTarget(), c -> {});
            if (ticks == 460) minecraft.stop();
        }

        /**
         * Builds the pose shown at demo time t, the screen ticks past 210 plus the partial tick,
         * from fresh animation objects rather than the player's state. The deployment is toggled
         * on at 20 and back at 54. The vent track gets one observation for each whole tick since
         * 90, sprinting for the first 54. The impact stroke runs for 10 ticks from 190.
         */
        private Pose demo(final float t) {
            if (t < 20) return Pose.IDLE;
            if (t < 90) {
                final Deployment d = new Deployment(); d.toggle(20); if (t >= 54) d.toggle(54);
                final Motion m = d.sample(t); return new Pose(m.lock(), m.pins(), 0, 0);
            }
            if (t < 186) {
                final VentTrack track = new VentTrack(); final int age = (int)(t - 90);
                // Replays the whole history on every call. For example, t 100.5 gives age 10, so
                // ticks 0 to 10 are observed as sprinting and the track is then sampled at
                // fraction 0.5.
                for (int i = 0; i <= age; ++i) track.observe(i, i < 54);
                return new Pose(0, 0, track.sample(t - (int)t), 0);
            }
            if (t < 214) {
                final float age = t - 190;
                // Counts the stroke down from 10. For example, t 193.25 gives age 3.25 and so
                // impact(7, 10, 0.25); before 190 and from 200 on, the stroke is 0.
                final float stroke = age < 0 || age >= 10 ? 0 : impact(10 - (int)age, 10, age - (int)age);
                return new Pose(0, 0, 0, stroke);
            }
            return Pose.IDLE;
        }

        @Override
        public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partial) {
            g.fill(0, 0, width, height, 0xFF333C3F);
            g.drawString(font, "AEGIS ARMORY / TITAN / MASK MOTION / PREVIEW 13", 24, 17, 0xE0DDD1, false);
            final float t = ticks - 210 + partial;
            // These stage names follow the same time ranges as demo, with the vent span split at
            // 110 and 144 and the impact span covering 186 to 214.
            final String label = t < 20 ? "REST" : t < 38 ? "G / CLAMPS LOCK" : t < 54 ? "LOCKED / BEFORE FORM SWAP" :
                    t < 90 ? "RETURN / CLAMPS RELEASE" : t < 110 ? "SPRINT / WARMUP" :
                    t < 144 ? "SPRINT / VENTS OPEN" : t < 186 ? "REST / VENTS CLOSE" : t < 214 ? "HIT / SHORT SHOCK STROKE" : "REST";
            g.drawString(font, label + " / ACTUAL GAME RENDER", 24, 32, 0xC5BC9E, false);
            final LocalPlayer p = minecraft.player;
            // Without the full set only the header and label are drawn.
            if (!TitanPowerClient.fullSet(p)) return;
            final float yaw = p.getYRot(), body = p.yBodyRot, obody = p.yBodyRotO, head = p.yHeadRot, ohead = p.yHeadRotO, pitch = p.getXRot(), opitch = p.xRotO;
            // Turns the player to yaw 180 with zero pitch for the model renders; the saved values
            // are restored in the finally block.
            p.setYRot(180); p.yHeadRotO = p.yHeadRot = 180; p.yBodyRotO = p.yBodyRot = 180; p.setXRot(0); p.xRotO = 0;
            // Scales the model from the screen height; for example, height 540 gives (540 − 200) /
            // 0.72 ≈ 472.
            final float scale = (height - 200) / .72F;
            // Before t reaches 0 no pose is forced, so the model shows the player's live mask
            // state.
            if (t >= 0) TitanMaskClient.capture(demo(t));
            try {
                for (int i = 0; i < 3; ++i) {
                    // Spaces the three views at one, three and five sixths of the width; for
                    // example, width 960 gives 160, 480 and 800.
                    final int x = width * (i * 2 + 1) / 6;
                    // The 180° turn about Z flips the model upright, and the Y turn of 0°, 38° or
                    // 90° gives the front, three-quarter and profile views.
                    InventoryScreen.renderEntityInInventory(g, x, height * .38F + scale * 1.8F, scale, new Vector3f(),
                        new Quaternionf().rotateZ((float)Math.PI).rotateY((float)Math.toRadians(new float[]{0, 38, 90}[i])), null, p);
                    g.drawCenteredString(font, new String[]{"FRONT", "THREE-QUARTER", "PROFILE"}[i], x, 70, 0xC2C9C5);
                }
            } finally {
                // Runs even if rendering throws, so the forced pose and the changed rotations
                // never leak into the next frame or into gameplay.
                TitanMaskClient.capture(null); p.setYRot(yaw); p.yBodyRot = body; p.yBodyRotO = obody; p.yHeadRot = head; p.yHeadRotO = ohead; p.setXRot(pitch); p.xRotO = opitch;
            }
        }
    }
}
