/*
 * Runs a scripted client session when the system property aegis.parallax.preview is true. On each
 * client tick it dismisses the accessibility onboarding screen, creates a flat test world and
 * equips the Parallax armor set on the integrated server. It then steps through a timeline keyed
 * by worldTicks that moves the camera, builds backdrop walls, spawns targets, takes screenshots
 * and logs results. The sound-preview and reflection-preview properties swap in their own
 * timelines, which end the client with mc.stop(). The default path instead opens PreviewScreen,
 * which has its own tick counter, draws turntable views of the armored player and stops the client
 * after its last capture. The static flags are never reset, so the sequence runs once per launch.
 */
package dev.mivaren.client;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.ParallaxCombat;
import dev.mivaren.network.ModNetwork;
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
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Automated client-side visual and sound QA run, enabled through system properties. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ParallaxPreview {
    /**
     * One-way phase flags, checked in this order by tick: started guards world creation, equipped
     * guards the equip step and starts the worldTicks timeline, and opened ends that timeline.
     */
    private static boolean started, equipped, opened;
    /**
     * Counts client ticks since the armor was equipped. It only advances while opened is false, so
     * it freezes once PreviewScreen opens or the sound run finishes.
     */
    private static int worldTicks;
    /**
     * Set by PreviewScreen.render only around its entity drawing, and only during the screen's
     * first 34 ticks. It is read back through suppressGlow().
     */
    private static boolean suppressGlow;
    /**
     * UUID of the husk spawned by the combat or reflection timeline. It is written inside server
     * tasks and read by later server tasks to find the same entity again. It stays null if no husk
     * was created.
     */
    private static UUID combatTargetId;
    /**
     * The loop sound captured at sound tick 35. Later checks compare against it by identity to
     * prove that the same instance kept playing.
     */
    private static ParallaxRiftLoopSound initialLoop;

    /**
     * Package-private accessor for the flag that PreviewScreen.render toggles around its entity
     * drawing.
     */
    static boolean suppressGlow() { return suppressGlow; }
    // True on the tick the side-view screenshot is taken.
    static boolean captureSideMask() { return worldTicks == 72; }

    private ParallaxPreview() {}

    /**
     * Handler for the backported post-tick event. Because the class is an EventBusSubscriber for
     * the client dist, it runs once per client tick.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ignored) {
        // The property is read again on every tick, so an unset or non-"true" property makes the
        // whole handler a no-op.
        if (!Boolean.getBoolean("aegis.parallax.preview")) return;
        Minecraft mc = Minecraft.getInstance();
        // Only acts once no loading overlay is shown. It turns off onboarding in the options and
        // jumps straight to the title screen, so the next check can start the world.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // Starts the world exactly once, from the title screen. The options it sets first keep the
        // game running without focus, fix the GUI scale and keep chunk loading small.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(4);
            mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The current time in milliseconds makes each run's save folder name unique. Combat
            // preview gets survival on normal difficulty so the husk and the sword damage behave
            // as in play. Other runs get creative on peaceful. The seed is fixed, commands are
            // allowed and the flat preset gives level ground.
            mc.createWorldOpenFlows().createFreshLevel(
                    "parallax-visual-qa-" + System.currentTimeMillis(),
                    new LevelSettings("PARALLAX visual QA",
                            Boolean.getBoolean("aegis.parallax.combat-preview") ? GameType.SURVIVAL : GameType.CREATIVE, false,
                            Boolean.getBoolean("aegis.parallax.combat-preview") ? Difficulty.NORMAL : Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(1138L, false, false),
                    registries -> registries.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), mc.screen);
        }
        // Waits until the local player has existed for more than 35 ticks, or more than 75 ticks
        // in reflection preview, so the world has settled before equipping.
        if (!equipped && mc.player != null && mc.level != null
                && mc.player.tickCount > (Boolean.getBoolean("aegis.parallax.reflection-preview") ? 75 : 35)) {
            equipped = true;
            // Equipment is set on the server thread through execute, on the ServerPlayer found by
            // the local player's UUID. The integrated server then syncs it to the client. The
            // sword is only given for combat preview.
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.PARALLAX_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.PARALLAX_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.PARALLAX_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.PARALLAX_BOOTS.get()));
                if (Boolean.getBoolean("aegis.parallax.combat-preview")) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
                }
            });
            // These are client-side camera choices applied right after the server task is queued:
            // a front-facing third-person camera, a narrow 52 field of view and a hidden HUD for
            // clean captures.
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            mc.options.fov().set(52);
            mc.options.hideGui = true;
        }
        // Runs once per tick from equipping until opened is set. The sound and reflection branches
        // return early, so none of the default timeline below runs for them.
        if (equipped && !opened) {
            worldTicks++;
            if (Boolean.getBoolean("aegis.parallax.sound-preview")) {
                soundPreview(mc);
                return;
            }
            if (Boolean.getBoolean("aegis.parallax.reflection-preview")) {
                reflectionPreview(mc);
                return;
            }
            // Default timeline, in ticks after equipping: 35 front screenshot, 37 backdrop wall,
            // 39 activation, 45/54/65 fracture screenshots, 69–73 turned side view, 72 side
            // screenshot, and the screen opens at 75, or at 290 with duration preview.
            if (worldTicks == 35) {
                Screenshot.grab(mc.gameDirectory, "parallax-world-front-qa.png", mc.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("PARALLAX_QA: {}", message.getString()));
            }
            // Builds a checkerboard wall 4 blocks behind where the player faces. It is 11 blocks
            // wide (x from -5 to 5 along the clockwise side) and 5 high. (x + y) % 2 alternates
            // the two blocks; for example (-1, 1) gives 0 and so stone bricks.
            if (worldTicks == 37) {
                mc.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    Direction facing = player.getDirection();
                    BlockPos center = player.blockPosition().relative(facing.getOpposite(), 4);
                    for (int x = -5; x <= 5; x++) for (int y = 0; y < 5; y++) {
                        BlockPos position = center.relative(facing.getClockWise(), x).above(y);
                        Block block = (x + y) % 2 == 0 ? Blocks.STONE_BRICKS : Blocks.POLISHED_ANDESITE;
                        player.serverLevel().setBlockAndUpdate(position, block.defaultBlockState());
                    }
                });
            }
            // Two ticks after the wall, hands the server player to ModNetwork.activate on the
            // server thread. The fracture screenshots from tick 45 follow this.
            if (worldTicks == 39) mc.getSingleplayerServer().execute(() -> {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                ModNetwork.activate(player);
            });
            // Combat timeline, layered on the default one. At tick 40 it faces yaw 0 in first
            // person and spawns an AI-less husk 6 blocks along +Z. At 42–65 it holds attack. At
            // even ticks 44–64 it takes eleven strike screenshots, and at 72 it logs the result.
            if (Boolean.getBoolean("aegis.parallax.combat-preview")) {
                if (worldTicks == 40) {
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    // Rotation is zeroed on both the client player and the server player so the
                    // camera and the server's idea of facing agree before the husk is placed in
                    // front.
                    mc.player.setYRot(0);
                    mc.player.setXRot(0);
                    mc.getSingleplayerServer().execute(() -> {
                        ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                        player.setYRot(0);
                        player.setXRot(0);
                        Husk target = EntityType.HUSK.create(player.serverLevel());
                        // If create returns null, no husk, wall or target id is set, and the
                        // tick-72 log then reports the target as missing.
                        if (target != null) {
                            target.setPos(player.getX(), player.getY(), player.getZ() + 6.0);
                            target.setNoAi(true);
                            player.serverLevel().addFreshEntity(target);
                            combatTargetId = target.getUUID();
                            // Backdrop behind the husk: a 9 by 5 checkerboard whose near corner
                            // sits 4 blocks to -X and 3 blocks further along +Z from the husk, so
                            // x from 0 to 8 centres it on the husk.
                            BlockPos wallOrigin = target.blockPosition().offset(-4, 0, 3);
                            for (int x = 0; x < 9; x++) for (int y = 0; y < 5; y++) {
                                Block block = (x + y) % 2 == 0 ? Blocks.CALCITE : Blocks.POLISHED_BLACKSTONE;
                                player.serverLevel().setBlockAndUpdate(wallOrigin.offset(x, y, 0), block.defaultBlockState());
                            }
                        }
                    });
                }
                // Pressing the attack key through the key mapping makes the client swing as if
                // held. The release at 66 comes just after the last strike screenshot at 64.
                if (worldTicks == 42) mc.options.keyAttack.setDown(true);
                if (worldTicks == 66) mc.options.keyAttack.setDown(false);
                if (worldTicks >= 44 && worldTicks <= 64 && worldTicks % 2 == 0) {
                    // %02d pads the tick into the file name; for example tick 44 gives
                    // parallax-strike-44-qa.png.
                    Screenshot.grab(mc.gameDirectory, String.format("parallax-strike-%02d-qa.png", worldTicks),
                            mc.getMainRenderTarget(), message -> LogUtils.getLogger().info("PARALLAX_QA: {}", message.getString()));
                }
                // Reports the main-hand item and the husk's remaining health. The husk is looked
                // up by the stored UUID and reported as "missing" when the id is null, the entity
                // is gone or it isn't living.
                if (worldTicks == 72) mc.getSingleplayerServer().execute(() -> {
                    ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    Entity target = combatTargetId == null ? null : player.serverLevel().getEntity(combatTargetId);
                    LogUtils.getLogger().info("PARALLAX_BETTER_COMBAT_QA: sword={}, targetHealth={}", player.getMainHandItem(),
                            target instanceof LivingEntity living ? living.getHealth() : "missing");
                });
            }
            // Switches to first person midway, so the open and mid fracture shots at 45 and 54 use
            // the third-person front view and the late shot at 65 is first person.
            if (worldTicks == 60) mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (worldTicks == 45 || worldTicks == 54 || worldTicks == 65) {
                String file = worldTicks == 45 ? "parallax-fracture-open-qa.png"
                        : worldTicks == 54 ? "parallax-fracture-mid-qa.png" : "parallax-fracture-late-qa.png";
                Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("PARALLAX_QA: {}", message.getString()));
            }
            // Returns to the front camera, then for ticks 70–73 turns the body 70 degrees from the
            // view yaw. The current and previous body rotation are set together so rendering
            // doesn't interpolate the turn. The tick-72 capture therefore shows the side.
            if (worldTicks == 69) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            if (worldTicks >= 70 && worldTicks <= 73) {
                mc.player.yBodyRotO = mc.player.yBodyRot = mc.player.getYRot() + 70.0F;
            }
            if (worldTicks == 72) Screenshot.grab(mc.gameDirectory, "parallax-gap-side-qa.png", mc.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("PARALLAX_QA: {}", message.getString()));
            // Duration preview extends the default timeline to 290 ticks and captures the frames
            // at 242, 260 and 274. Their names come straight from the tick, such as
            // parallax-duration-260-qa.png.
            boolean durationPreview = Boolean.getBoolean("aegis.parallax.duration-preview");
            if (durationPreview && (worldTicks == 242 || worldTicks == 260 || worldTicks == 274)) {
                Screenshot.grab(mc.gameDirectory, "parallax-duration-" + worldTicks + "-qa.png",
                        mc.getMainRenderTarget(), message -> LogUtils.getLogger().info("PARALLAX_QA: {}", message.getString()));
            }
            // Setting opened stops this block and the worldTicks counter. The HUD is restored
            // before PreviewScreen opens; that screen draws its own layout.
            if (worldTicks >= (durationPreview ? 290 : 75)) {
                opened = true;
                mc.options.hideGui = false;
                mc.setScreen(new PreviewScreen());
            }
        }
    }

    /**
     * Sound lifecycle script keyed by worldTicks. Each activation is followed by a check 15 to 25
     * ticks later, each state change by a no-sound check, and any failed check throws an
     * AssertionError out of the tick handler. Ticks 100 and 190 check that camera switches and
     * loop repetition keep the same loop instance as tick 35.
     */
    private static void soundPreview(Minecraft mc) {
        if (worldTicks == 10) verifyNoSound("inactive armor");
        if (worldTicks == 20) freshSoundActivation(mc);
        if (worldTicks == 35) {
            initialLoop = verifySound(mc, "quiet activation");
            LogUtils.getLogger().info("PARALLAX_SOUND_QA: max volume={}, duration=12 seconds", initialLoop.getVolume());
        }
        if (worldTicks == 65) mc.options.setCameraType(CameraType.FIRST_PERSON);
        if (worldTicks == 80) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (worldTicks == 100 && verifySound(mc, "camera changes") != initialLoop)
            throw new AssertionError("Switching camera restarted the rift loop");
        if (worldTicks == 190 && verifySound(mc, "continuous OGG repetition") != initialLoop)
            throw new AssertionError("Loop repetition restarted the sound instance");
        if (worldTicks == 275) verifyNoSound("natural ability timeout");
        if (worldTicks == 285) freshSoundActivation(mc);
        if (worldTicks == 305) verifySound(mc, "second activation");
        // Sets the players sound-source volume to zero and then back to full. The two checks after
        // it expect no live loop while muted and one loop again after unmuting.
        if (worldTicks == 310) mc.options.getSoundSourceOptionInstance(SoundSource.PLAYERS).set(0.0);
        if (worldTicks == 315) verifyNoSound("muted player sounds");
        if (worldTicks == 320) mc.options.getSoundSourceOptionInstance(SoundSource.PLAYERS).set(1.0);
        if (worldTicks == 335) verifySound(mc, "unmute resumes quietly");
        // Toggles the ability directly on the server while it is running; tick 370 then expects
        // the loop to have ended.
        if (worldTicks == 355) mc.getSingleplayerServer().execute(() ->
                ParallaxCombat.toggle(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())));
        if (worldTicks == 370) verifyNoSound("manual ability close");
        if (worldTicks == 385) freshSoundActivation(mc);
        if (worldTicks == 410) verifySound(mc, "third activation");
        // Removing the chestplate on the server is the last change; tick 435 expects no loop left.
        if (worldTicks == 420) {
            mc.getSingleplayerServer().execute(() ->
                    mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())
                            .setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY));
        }
        if (worldTicks == 435) verifyNoSound("armor removed");
        // After tick 440 all checks have passed. opened stops further calls, and the client shuts
        // down.
        if (worldTicks > 440) {
            opened = true;
            LogUtils.getLogger().info("PARALLAX_SOUND_QA: all lifecycle checks passed");
            mc.stop();
        }
    }

    // Restarts the ability from scratch with no cooldown.
    private static void freshSoundActivation(Minecraft mc) {
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            ParallaxCombat.remove(player);
            player.getPersistentData().putInt("ParallaxCooldown", 0);
            ParallaxCombat.toggle(player);
        });
    }

    /**
     * Passes only if the local player's entity id maps to a loop, exactly one loop is live, the
     * sound manager reports it active, and its volume is above 0 and no more than 0.1401.
     * Otherwise it throws with the phase name. It returns the loop so callers can compare
     * instances.
     */
    private static ParallaxRiftLoopSound verifySound(Minecraft mc, String phase) {
        ParallaxRiftLoopSound sound = ParallaxRiftSounds.loopFor(mc.player.getId());
        if (sound == null || ParallaxRiftSounds.liveLoops() != 1 || !mc.getSoundManager().isActive(sound)
                || sound.getVolume() <= 0.0F || sound.getVolume() > 0.1401F)
            throw new AssertionError("Rift background failed in " + phase);
        LogUtils.getLogger().info("PARALLAX_SOUND_QA: {} — one active source, volume {}", phase, sound.getVolume());
        return sound;
    }

    /**
     * Fails as soon as any rift loop is registered, for any entity.
     */
    private static void verifyNoSound(String phase) {
        if (ParallaxRiftSounds.liveLoops() != 0) throw new AssertionError("Lingering rift loop in " + phase);
        LogUtils.getLogger().info("PARALLAX_SOUND_QA: {} — no source", phase);
    }

    /**
     * Reflection script keyed by worldTicks. At 5 it sets up a first-person view facing +Z and a
     * sword-wielding husk 3 blocks ahead in front of a wall. At 12 it toggles the ability. At 20
     * and 80 the husk strikes the player, at 42 it fires an arrow, and from 111 on the client is
     * stopped.
     */
    private static void reflectionPreview(Minecraft mc) {
        if (worldTicks == 5) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.fov().set(70);
            mc.options.hideGui = true;
            mc.player.setYRot(0);
            mc.player.setXRot(0);
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                player.setYRot(0);
                player.setXRot(0);
                // Noon keeps lighting the same across captures. The husk gets 100 max health and
                // full health, so reflected damage shows in the logged attackerHealth without
                // killing it.
                player.serverLevel().setDayTime(6000L);
                Husk enemy = EntityType.HUSK.create(player.serverLevel());
                enemy.setPos(player.position().add(0.0, 0.0, 3.0));
                enemy.setNoAi(true);
                enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
                enemy.setHealth(100.0F);
                enemy.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
                player.serverLevel().addFreshEntity(enemy);
                combatTargetId = enemy.getUUID();
                // Checkerboard wall 11 blocks wide and 5 high, placed 3 blocks beyond the husk and
                // shifted 5 blocks to -X so the husk is at its middle column.
                BlockPos origin = enemy.blockPosition().offset(-5, 0, 3);
                for (int x = 0; x < 11; x++) for (int y = 0; y < 5; y++)
                    player.serverLevel().setBlockAndUpdate(origin.offset(x, y, 0),
                            ((x + y) % 2 == 0 ? Blocks.CALCITE : Blocks.POLISHED_BLACKSTONE).defaultBlockState());
            });
        }
        if (worldTicks == 12) mc.getSingleplayerServer().execute(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            ParallaxCombat.toggle(player);
        });
        // Each strike first teleports the husk back in front of the player, so a husk knocked back
        // or moved stays in reach. The tick-80 strike is shifted 1.2 blocks toward -X. The task
        // skips silently if the husk is missing or dead, and otherwise logs both healths and the
        // intercept count from ParallaxCombat.snapshot.
        if (worldTicks == 20 || worldTicks == 80) mc.getSingleplayerServer().execute(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            Husk enemy = (Husk) player.serverLevel().getEntity(combatTargetId);
            if (enemy == null || !enemy.isAlive()) return;
            enemy.setPos(player.position().add(worldTicks >= 80 ? -1.2 : 0.0, 0.0, 3.0));
            enemy.swing(InteractionHand.MAIN_HAND, true);
            enemy.doHurtTarget(player);
            LogUtils.getLogger().info("PARALLAX_REFLECTION_QA: wearerHealth={}, attackerHealth={}, charges={}",
                    player.getHealth(), enemy.getHealth(), ParallaxCombat.snapshot(player).intercepts());
        });
        // Moves the husk back to 4.5 blocks and gives it ownership of a new arrow. The arrow
        // starts 0.65 blocks in front of the player's eyes along +Z and is shot along -Z toward
        // the player at speed 1.5 with no spread and base damage 3.
        if (worldTicks == 42) mc.getSingleplayerServer().execute(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            LivingEntity enemy = (LivingEntity) player.serverLevel().getEntity(combatTargetId);
            enemy.setPos(player.position().add(0.0, 0.0, 4.5));
            net.minecraft.world.entity.projectile.Arrow arrow = new net.minecraft.world.entity.projectile.Arrow(
                    player.serverLevel(), enemy, new ItemStack(Items.ARROW), null);
            arrow.setPos(player.getEyePosition().add(0.0, 0.0, 0.65));
            arrow.setBaseDamage(3.0);
            arrow.shoot(0.0, 0.0, -1.0, 1.5F, 0.0F);
            player.serverLevel().addFreshEntity(arrow);
        });
        if (worldTicks == 70) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Capture windows around each event: tick 18 before the first strike, 21–33 after it,
        // 43–54 after the arrow and 81–94 after the second strike. %03d pads the tick, as in
        // parallax-reflection-021.png.
        if (worldTicks == 18 || (worldTicks >= 21 && worldTicks <= 33) || (worldTicks >= 43 && worldTicks <= 54)
                || (worldTicks >= 81 && worldTicks <= 94)) Screenshot.grab(mc.gameDirectory,
                String.format("parallax-reflection-%03d.png", worldTicks), mc.getMainRenderTarget(),
                message -> LogUtils.getLogger().info("PARALLAX_QA: {}", message.getString()));
        if (worldTicks > 110) mc.stop();
    }

    /**
     * Screen opened after the default timeline. tick() drives a counter that places helper models,
     * moves the player's head and takes screenshots. render() reads the same counter to pick the
     * layout, subject, angles and labels, then draws the subject once per angle.
     */
    private static final class PreviewScreen extends Screen {
        private int ticks;
        private RemotePlayer plateActor, motionActor;

        private PreviewScreen() { super(Component.literal("PARALLAX visual QA")); }

        /**
         * Not pausing keeps the integrated server and the player ticking while the screen is
         * shown, which the head motion and equipment depend on.
         */
        @Override public boolean isPauseScreen() { return false; }

        @Override
        public void tick() {
            ticks++;
            // Icon preview only captures the icon layout at tick 6 and stops after tick 12,
            // skipping the model sequence below.
            if (Boolean.getBoolean("aegis.parallax.icon-preview")) {
                if (ticks == 6) Screenshot.grab(minecraft.gameDirectory, "parallax-armor-icons-in-game.png",
                        minecraft.getMainRenderTarget(), message -> LogUtils.getLogger().info("PARALLAX_QA: {}", message.getString()));
                if (ticks > 12) minecraft.stop();
                return;
            }
            // Builds the plate actor once, as a client-only player model holding copies of the
            // local player's four armor pieces and facing yaw 180. The copies keep later changes
            // to the real player's slots off this model.
            if (plateActor == null && minecraft.player != null) {
                plateActor = new RemotePlayer(minecraft.level,
                        new GameProfile(UUID.fromString("42a9d3c8-2fa1-431e-a713-000000000008"), "ParallaxPlatesQA"));
                for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
                    plateActor.setItemSlot(slot, minecraft.player.getItemBySlot(slot).copy());
                plateActor.yBodyRotO = plateActor.yBodyRot = plateActor.yHeadRotO = plateActor.yHeadRot = 180.0F;
                plateActor.setYRot(180.0F);
            }
            // Each listed tick maps to one file name through the chain below; tick 420 is the
            // final fallback. Most captures fall inside the render windows they show, such as tick
            // 5 in the 3–8 plate window and tick 100 in the 95–102 profile window.
            if (ticks == 5 || ticks == 20 || ticks == 55 || ticks == 65 || ticks == 75 || ticks == 100
                    || ticks == 105 || ticks == 115 || ticks == 145 || ticks == 185 || ticks == 225 || ticks == 265
                    || ticks == 400 || ticks == 406 || ticks == 414 || ticks == 420) {
                String file = ticks == 5 ? "parallax-plates-open-qa.png"
                        : ticks == 55 ? "parallax-plates-closed-qa.png"
                        : ticks == 20 ? "parallax-idle-a-qa.png"
                        : ticks == 65 ? "parallax-front-three-quarter-back-qa.png"
                        : ticks == 75 ? "parallax-full-set-sides-qa.png"
                        : ticks == 100 ? "parallax-helmet-sides-qa.png"
                        : ticks == 105 ? "parallax-helmet-closeup-qa.png"
                        : ticks == 115 ? "parallax-helmet-rear-qa.png"
                        : ticks == 145 ? "parallax-stride-qa.png"
                        : ticks == 185 ? "parallax-pose-qa.png"
                        : ticks == 225 ? "parallax-unhelmeted-qa.png"
                        : ticks == 265 ? "parallax-coverage-qa.png"
                        : ticks == 400 ? "parallax-rear-helmet-open-qa.png"
                        : ticks == 406 ? "parallax-rear-helmet-closed-qa.png"
                        : ticks == 414 ? "parallax-rear-calf-closed-qa.png" : "parallax-rear-calf-open-qa.png";
                Screenshot.grab(minecraft.gameDirectory, file, minecraft.getMainRenderTarget(),
                        message -> LogUtils.getLogger().info("PARALLAX_QA: {}", message.getString()));
            }
            // From tick 165 the player's yaw swings around 180 by up to 45 degrees, and the head
            // follows. At tick 177, for example, sin(12 × 0.13) ≈ 1.0 gives about 225. render
            // keeps this head yaw during the pose and motion windows.
            if (ticks >= 165 && minecraft.player != null) {
                minecraft.player.setYRot(180.0F + 45.0F * (float) Math.sin((ticks - 165) * 0.13));
                minecraft.player.yHeadRot = minecraft.player.getYRot();
            }
            // During ticks 286–395 a second model is driven by hand. It is never added to the
            // level, so its tickCount and previous-rotation fields are advanced here before new
            // values are set, which lets rendering interpolate between ticks.
            if (ticks >= 286 && ticks < 396) {
                if (motionActor == null) {
                    motionActor = new RemotePlayer(minecraft.level,
                            new GameProfile(UUID.fromString("42a9d3c8-2fa1-431e-a713-000000000007"), "ParallaxQA"));
                    for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
                        motionActor.setItemSlot(slot, minecraft.player.getItemBySlot(slot).copy());
                }
                motionActor.tickCount++;
                motionActor.yHeadRotO = motionActor.yHeadRot;
                motionActor.xRotO = motionActor.getXRot();
                motionActor.yBodyRot = motionActor.yBodyRotO = 180.0F;
                motionActor.setYRot(180.0F);
                // phase grows by 1 every 20 ticks. The head yaw swings 180 ± 32 and the pitch 6 ±
                // 9, so between -3 and 15. At tick 296, phase is 0.5 and the yaw is 180 +
                // 32·sin(0.95) ≈ 206.
                float phase = (ticks - 286) / 20.0F;
                float turn = 32.0F * (float) Math.sin(phase * 1.9);
                motionActor.yHeadRot = 180.0F + turn;
                motionActor.setXRot(6.0F + 9.0F * (float) Math.sin(phase * 1.3));
                // Takes 51 frames, on even ticks 294–394, numbered 000 to 050 by (ticks - 294) /
                // 2. Their capture messages are dropped.
                if (ticks >= 294 && ticks <= 394 && ticks % 2 == 0) Screenshot.grab(minecraft.gameDirectory,
                        String.format("parallax-turn-%03d.png", (ticks - 294) / 2), minecraft.getMainRenderTarget(), ignored -> {});
            }
            // Ends the run a few ticks after the last listed capture at 420.
            if (ticks > 425) minecraft.stop();
        }

        /**
         * Draws a dark backdrop with a 69-pixel header bar and a 2-pixel rule inset 36 pixels each
         * side, then either the icon layout or the model turntable chosen by the current tick.
         */
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xFF353D43);
            graphics.fill(0, 0, width, 69, 0xFF232A30);
            graphics.fill(36, 69, width - 36, 71, 0xFFB9C5C3);
            graphics.drawString(font, "AEGIS ARMORY / VISUAL PROTOTYPE", 38, 22, 0xFFBCC7C3, false);
            if (Boolean.getBoolean("aegis.parallax.icon-preview")) {
                graphics.drawString(font, "PARALLAX / 32 PX ARMOR ICONS / 16 PX INVENTORY VIEW", 38, 43, 0xFFF0EDE1, false);
                Item[] items = {ModItems.PARALLAX_HELMET.get(), ModItems.PARALLAX_CHESTPLATE.get(),
                        ModItems.PARALLAX_LEGGINGS.get(), ModItems.PARALLAX_BOOTS.get()};
                String[] labels = {"HELMET / T VISOR", "CHEST / SPATIAL WOUND", "LEGGINGS / FLOATING PLATES", "BOOTS / SPLIT SHELLS"};
                // Four columns centred at 1/8, 3/8, 5/8 and 7/8 of the width. Each item is drawn
                // at 16 px, then scaled by 8 to 128 px after shifting left by 64 so that copy is
                // centred on the same x.
                for (int i = 0; i < items.length; i++) {
                    int x = width * (2 * i + 1) / 8;
                    ItemStack stack = new ItemStack(items[i]);
                    graphics.renderItem(stack, x - 8, 190);
                    graphics.pose().pushPose();
                    graphics.pose().translate(x - 64, 285.0F, 0.0F);
                    graphics.pose().scale(8.0F, 8.0F, 1.0F);
                    graphics.renderItem(stack, 0, 0);
                    graphics.pose().popPose();
                    graphics.drawCenteredString(font, labels[i], x, 465, 0xFFDED3C0);
                }
                return;
            }
            // Time windows in screen ticks select the layout. Several overlap with closeup, and
            // the title below picks the first match in its own order. Ticks 3–8 and 53–58, for
            // example, show the plate actor under "FRACTURED CORNERS".
            boolean motionCheck = ticks >= 286 && ticks < 396;
            boolean plateMotionCloseup = ticks >= 3 && ticks < 9 || ticks >= 53 && ticks < 59;
            boolean rearHelmetMotion = ticks >= 398 && ticks < 410;
            boolean rearLegCloseup = ticks >= 412 && ticks < 424;
            boolean closeup = ticks >= 80 && ticks < 120 || motionCheck || plateMotionCloseup || rearHelmetMotion || rearLegCloseup;
            boolean sideCloseup = ticks >= 95 && ticks < 103;
            boolean fullSides = ticks >= 70 && ticks < 80;
            boolean rearCloseup = ticks >= 110 && ticks < 120;
            boolean stride = ticks >= 120 && ticks < 165;
            boolean poseCheck = ticks >= 165 && ticks < 205;
            boolean unhelmeted = ticks >= 205 && ticks < 245;
            boolean coverage = ticks >= 245 && ticks < 286;
            graphics.drawString(font, plateMotionCloseup ? "PARALLAX / FRACTURED CORNERS"
                    : motionCheck ? "PARALLAX / SHELL INERTIA"
                    : rearHelmetMotion ? "PARALLAX / MOVING REAR COWL"
                    : rearLegCloseup ? "PARALLAX / REAR CALF FRACTURE"
                    : rearCloseup ? "PARALLAX / REAR FRACTURE"
                    : sideCloseup ? "PARALLAX / HELMET PROFILE"
                    : closeup ? "PARALLAX / SEALED HELM"
                    : stride ? "PARALLAX / MOVEMENT CHECK"
                    : poseCheck ? "PARALLAX / HEAD TURN AND CROUCH"
                    : unhelmeted ? "PARALLAX / SKIN RESTORATION"
                    : coverage ? "PARALLAX / EQUIPMENT COVERAGE"
                    : "PARALLAX / SPATIAL WOUND", 38, 43, 0xFFF0EDE1, false);
            // The plate actor serves the plate and rear windows, the motion actor serves the
            // 286–395 window, and the real player serves the rest. If the chosen model isn't
            // created yet, nothing more is drawn.
            LivingEntity entity = plateMotionCloseup || rearHelmetMotion || rearLegCloseup ? plateActor
                    : motionCheck ? motionActor : minecraft.player;
            if (entity == null) return;
            // The plate and rear views pin the model's tickCount to fixed values instead of using
            // its live age. The plate view uses 64 before tick 10 and 120 after; the rear views
            // use 15 for their first six ticks and 104 after. Captures at 5/55, 400/406 and
            // 414/420 each land on one value.
            if (plateMotionCloseup) ((net.minecraft.client.player.AbstractClientPlayer) entity).tickCount = ticks < 10 ? 64 : 120;
            if (rearHelmetMotion) ((net.minecraft.client.player.AbstractClientPlayer) entity).tickCount = ticks < 404 ? 15 : 104;
            if (rearLegCloseup) ((net.minecraft.client.player.AbstractClientPlayer) entity).tickCount = ticks < 418 ? 15 : 104;
            // Saves rotation, pose and crouch state so the real player and the actors are returned
            // to their live values after drawing. The model is then turned to face 180, with the
            // head kept for the pose and motion windows and the pitch set to 28 only in the pose
            // window.
            float oldYaw = ((net.minecraft.client.player.AbstractClientPlayer) entity).getYRot();
            float oldBody = ((net.minecraft.client.player.AbstractClientPlayer) entity).yBodyRot;
            float oldHead = ((net.minecraft.client.player.AbstractClientPlayer) entity).yHeadRot;
            float oldHeadPrevious = ((net.minecraft.client.player.AbstractClientPlayer) entity).yHeadRotO;
            float oldPitch = ((net.minecraft.client.player.AbstractClientPlayer) entity).getXRot();
            ((net.minecraft.client.player.AbstractClientPlayer) entity).setYRot(180.0F);
            ((net.minecraft.client.player.AbstractClientPlayer) entity).yBodyRot = 180.0F;
            ((net.minecraft.client.player.AbstractClientPlayer) entity).yHeadRot = poseCheck || motionCheck ? oldHead : 180.0F;
            ((net.minecraft.client.player.AbstractClientPlayer) entity).yHeadRotO = poseCheck || motionCheck ? oldHeadPrevious : 180.0F;
            ((net.minecraft.client.player.AbstractClientPlayer) entity).setXRot(motionCheck ? oldPitch : poseCheck ? 28.0F : 0.0F);
            Pose oldPose = ((net.minecraft.client.player.AbstractClientPlayer) entity).getPose();
            boolean oldShift = ((net.minecraft.client.player.AbstractClientPlayer) entity).isShiftKeyDown();
            if (poseCheck) {
                ((net.minecraft.client.player.AbstractClientPlayer) entity).setShiftKeyDown(true);
                ((net.minecraft.client.player.AbstractClientPlayer) entity).setPose(Pose.CROUCHING);
            }
            // The helmet is saved before an unhelmeted frame clears the slot. The saved stack also
            // supplies the copies given to the coverage models, and it is put back at the end.
            ItemStack savedHelmet = ((net.minecraft.client.player.AbstractClientPlayer) entity).getItemBySlot(EquipmentSlot.HEAD);
            if (unhelmeted) ((net.minecraft.client.player.AbstractClientPlayer) entity).setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            // Close-ups scale with the height above 150 and normal views with the height above
            // 176; at a GUI height of 480 that is about 274 versus 126.
            float scale = closeup ? (height - 150) * 0.83F : (height - 176) / 2.42F;
            // Angles and labels are picked by separate chains but must keep the same length, since
            // labels[i] is read for each angle. The column centre is width × (2i + 1) / (2n), so
            // three angles sit at 1/6, 1/2 and 5/6 of the width.
            float[] angles = rearHelmetMotion || rearLegCloseup ? new float[] {180.0F, 132.0F}
                    : sideCloseup ? new float[] {90.0F, 270.0F}
                    : rearCloseup ? new float[] {180.0F, 132.0F}
                    : closeup ? new float[] {0.0F, 45.0F}
                    : fullSides ? new float[] {90.0F, 270.0F, 54.0F} : new float[] {0.0F, 54.0F, 180.0F};
            String[] labels = plateMotionCloseup ? new String[] {"FRONT / PAIRED FRAGMENTS", "QUARTER / BROKEN CORNERS"}
                    : rearHelmetMotion ? new String[] {"BACK / MOVING SHELL", "REAR QUARTER / MOVING SHELL"}
                    : rearLegCloseup ? new String[] {"BACK / CALF SHELL", "REAR QUARTER / CALF SHELL"}
                    : sideCloseup ? new String[] {"LEFT PROFILE", "RIGHT PROFILE"}
                    : rearCloseup ? new String[] {"BACK / SPLIT SHELL", "REAR QUARTER / LAYERED COWL"}
                    : closeup ? new String[] {"FRONT / T VISOR", "THREE-QUARTER / FRACTURED SHELL"}
                    : fullSides ? new String[] {"LEFT / FULL SET", "RIGHT / FULL SET", "THREE-QUARTER / FULL SET"}
                    : new String[] {"FRONT", "THREE-QUARTER", "BACK"};
            // The stride window feeds the walk animation a fixed speed before drawing and zeroes
            // it after, so the legs show motion only while this frame draws.
            if (stride) ((net.minecraft.client.player.AbstractClientPlayer) entity).walkAnimation.update(0.78F, 1.0F);
            suppressGlow = ticks < 35;
            for (int i = 0; i < angles.length; i++) {
                int x = width * (i * 2 + 1) / (angles.length * 2);
                LivingEntity subject = entity;
                String label = labels[i];
                // Coverage replaces the three columns with new models. The first is a zombie
                // wearing only the helmet, the second an armor stand with the full set, and the
                // third a stand with chest, legs and feet but no helmet.
                if (coverage) {
                    if (i == 0) {
                        Zombie zombie = new Zombie(minecraft.level);
                        zombie.setYRot(180.0F);
                        zombie.yBodyRotO = zombie.yBodyRot = zombie.yHeadRotO = zombie.yHeadRot = 180.0F;
                        subject = zombie;
                        label = "ZOMBIE / HELMET ONLY";
                    } else {
                        ArmorStand stand = new ArmorStand(minecraft.level, 0.0, 0.0, 0.0);
                        stand.setYRot(180.0F);
                        stand.yBodyRotO = stand.yBodyRot = stand.yHeadRotO = stand.yHeadRot = 180.0F;
                        subject = stand;
                        label = i == 1 ? "ARMOUR STAND / FULL" : "ARMOUR STAND / HELMET REMOVED";
                        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
                            stand.setItemSlot(slot, entity.getItemBySlot(slot).copy());
                    }
                    if (i < 2) subject.setItemSlot(EquipmentSlot.HEAD, savedHelmet.copy());
                }
                // The entity is drawn with hideGui forced on. finally restores the saved setting
                // even if rendering throws.
                boolean savedHideGui = minecraft.options.hideGui;
                minecraft.options.hideGui = true;
                try {
                    // Close-ups are lowered in step with their scale, except the rear-leg view,
                    // which uses the normal baseline. rotateZ by π turns the model upright for GUI
                    // coordinates, then rotateY applies the column's viewing angle.
                    InventoryScreen.renderEntityInInventory(graphics, x,
                    rearLegCloseup ? height - 88 : closeup ? height - 189 + scale * 1.48F : height - 88, scale, new Vector3f(),
                    new Quaternionf().rotateZ((float) Math.PI)
                            .rotateY((float) Math.toRadians(angles[i])), null, subject);
                } finally { minecraft.options.hideGui = savedHideGui; }
                graphics.drawCenteredString(font, label, x, closeup ? 91 : height - 55, 0xFFB8B9B2);
            }
            // Restores everything changed above in reverse. The helmet is only put back when this
            // frame cleared it.
            if (stride) ((net.minecraft.client.player.AbstractClientPlayer) entity).walkAnimation.setSpeed(0.0F);
            suppressGlow = false;
            ((net.minecraft.client.player.AbstractClientPlayer) entity).setYRot(oldYaw);
            ((net.minecraft.client.player.AbstractClientPlayer) entity).yBodyRot = oldBody;
            ((net.minecraft.client.player.AbstractClientPlayer) entity).yHeadRot = oldHead;
            ((net.minecraft.client.player.AbstractClientPlayer) entity).yHeadRotO = oldHeadPrevious;
            ((net.minecraft.client.player.AbstractClientPlayer) entity).setXRot(oldPitch);
            ((net.minecraft.client.player.AbstractClientPlayer) entity).setPose(oldPose);
            ((net.minecraft.client.player.AbstractClientPlayer) entity).setShiftKeyDown(oldShift);
            if (unhelmeted) ((net.minecraft.client.player.AbstractClientPlayer) entity).setItemSlot(EquipmentSlot.HEAD, savedHelmet);
        }
    }
}
