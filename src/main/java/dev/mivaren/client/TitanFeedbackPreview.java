/*
 * Runs a scripted client-side check of Titan impact camera feedback, but only when the JVM system
 * property aegis.titan.feedback-preview is true. The tick handler creates a flat creative world
 * from the title screen. Once the player has existed for over 30 ticks, it outfits the player and
 * builds a floor and wall. After that it advances a script clock that schedules husk spawns, Titan
 * actions, camera switches and resets. The render handler shares that clock and the static peaks:
 * once per tick it samples the feedback, asserts aim stays pinned, counts active frames per camera
 * and grabs a screenshot. At tick 412 the results are judged and the client stops.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.network.TitanActionPayload;
import dev.mivaren.registry.ModItems;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanFeedbackPreview {
    /**
     * Set once world creation is requested, so a later title screen cannot start a second world.
     */
    private static boolean started;
    /**
     * Set once arena setup is queued; until then the script clock does not advance and capture()
     * does nothing.
     */
    private static boolean prepared;
    /**
     * Script clock, incremented once per client tick after setup; the switch, desiredPitch() and
     * the capture window all key off it.
     */
    private static int ticks;
    /**
     * Last action sequence number sent; it is pre-incremented, so the first action carries 1.
     */
    private static int sequence;
    /**
     * Tick of the last captured frame; -1 matches no script tick, so the first eligible frame is
     * taken.
     */
    private static int captureTick = -1;
    /**
     * Running screenshot number, written zero-padded as in titan-feedback-0000.png.
     */
    private static int captureIndex;
    /**
     * Frames with visible feedback, one slot per CameraType ordinal; the pass check needs more
     * than 5 in every slot.
     */
    private static final int[] ACTIVE_FRAMES = new int[3];
    /**
     * Peak absolute pitch, yaw and roll offsets over all captured frames, judged against fixed
     * bounds at tick 412.
     */
    private static float maxPitch;
    private static float maxYaw;
    private static float maxRoll;
    /**
     * Signed maximum of fovPulse rather than its absolute value, so negative pulses never raise
     * it.
     */
    private static float maxFov;

    private TitanFeedbackPreview() {
    }

    /**
     * Stages run in order across ticks: dismiss onboarding, create the world, set up the arena,
     * then play the script; each stage returns early until its condition holds.
     */
    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.feedback-preview")) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        // Replaces the first-run accessibility screen with the title screen, which triggers world
        // creation; requiring no overlay keeps this from acting during resource loading.
        if (minecraft.screen instanceof AccessibilityOnboardingScreen && minecraft.getOverlay() == null) {
            minecraft.options.onboardAccessibility = false;
            minecraft.setScreen(new TitleScreen());
        }
        // The options fix a repeatable view, and the flat preset with seed 7319 gives the same
        // level on every run; the current title screen is passed as the parent screen.
        if (!started && minecraft.screen instanceof TitleScreen && minecraft.getOverlay() == null) {
            started = true;
            minecraft.options.pauseOnLostFocus = false;
            minecraft.options.guiScale().set(2);
            minecraft.options.enableVsync().set(false);
            minecraft.options.framerateLimit().set(120);
            minecraft.options.renderDistance().set(3);
            minecraft.options.simulationDistance().set(5);
            minecraft.options.screenEffectScale().set(1.0D);
            minecraft.options.bobView().set(false);
            minecraft.options.fov().set(65);
            minecraft.options.tutorialStep = TutorialSteps.NONE;
            minecraft.createWorldOpenFlows().createFreshLevel("titan-feedback-qa-" + System.currentTimeMillis(),
                    new LevelSettings("TITAN directional recoil QA", GameType.CREATIVE, false, Difficulty.NORMAL,
                            true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(7319L, false, false), registry -> registry.registryOrThrow(Registries.WORLD_PRESET)
                    .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), minecraft.screen);
            return;
        }
        // Between world creation and join there is no player or integrated server, and server()
        // needs both.
        if (minecraft.player == null || minecraft.level == null || minecraft.getSingleplayerServer() == null) {
            return;
        }
        // Setup waits until the player is past 30 ticks old. A blank Input means no key drives the
        // player's movement, and the queued server task equips all four Titan pieces, sets midday
        // and builds the arena.
        if (!prepared && minecraft.player.tickCount > 30) {
            prepared = true;
            minecraft.setScreen(null);
            minecraft.options.hideGui = false;
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            minecraft.player.input = new Input();
            server(player -> {
                player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.TITAN_HELMET.get()));
                player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.TITAN_CHESTPLATE.get()));
                player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.TITAN_LEGGINGS.get()));
                player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.TITAN_BOOTS.get()));
                player.teleportTo(0.5D, 80.0D, 0.5D);
                player.setYRot(0.0F); player.setXRot(0.0F);
                final ServerLevel level = player.serverLevel();
                level.setDayTime(6000L);
                level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
                level.getGameRules().getRule(GameRules.RULE_ANNOUNCE_ADVANCEMENTS).set(false, level.getServer());
                // Smooth stone floor at y 79, directly under the standing height of 80, spanning x
                // -12..12 and z -10..25.
                for (int x = -12; x <= 12; x++) {
                    for (int z = -10; z <= 25; z++) {
                        level.setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState());
                    }
                }
                // Wall at z 12: columns where x is a multiple of 3 (-9, -6, …, 9; Java's remainder
                // for negative multiples is also 0) joined by a full row at y 85.
                for (int x = -9; x <= 9; x++) {
                    for (int y = 80; y < 86; y++) {
                        if (x % 3 == 0 || y == 85) {
                            level.setBlockAndUpdate(new BlockPos(x, y, 12), Blocks.STONE_BRICKS.defaultBlockState());
                        }
                    }
                }
            });
            return;
        }
        // The tick that sets prepared returns above, so the script clock first reaches 1 on the
        // following tick.
        if (!prepared) {
            return;
        }
        ticks++;
        // Toasts are cleared every script tick so they stay out of the screenshots.
        minecraft.getToasts().clear();
        final float promptedPitch = desiredPitch();
        // Yaw, body and head rotation and pitch are pinned together with their previous-tick
        // values, so frame interpolation cannot blend in old angles; capture() asserts these exact
        // values.
        minecraft.player.setYRot(0.0F);
        minecraft.player.yBodyRot = minecraft.player.yBodyRotO = 0.0F;
        minecraft.player.yHeadRot = minecraft.player.yHeadRotO = 0.0F;
        minecraft.player.setXRot(promptedPitch);
        minecraft.player.xRotO = promptedPitch;
        // Timeline: in front, back and first-person views a husk is spawned and hit by a primary
        // action 5 ticks later, three times each (spawn 55, action 60). Later steps cover a
        // shield-raising husk, an invulnerable husk in survival, an action with no target at 314,
        // secondary actions at pitch 24, and a husk with AI but no speed.
        switch (ticks) {
            case 10 -> PacketDistributor.sendToServer(new ActivateGravityPayload(1));
            case 55, 74, 96, 125, 144, 166, 195, 214, 236, 334, 373 -> spawn(0);
            case 60, 79, 101, 130, 149, 171, 200, 219, 241, 266, 290, 314, 390 -> action(true);
            // Each camera change comes with reset(), so every view starts at the spawn point with
            // no leftover mobs.
            case 120 -> { reset(); minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK); }
            case 190 -> { reset(); minecraft.options.setCameraType(CameraType.FIRST_PERSON); }
            case 260 -> spawn(1);
            // Survival is queued before the invulnerable husk spawns; tick 310 restores creative
            // and clears the husk.
            case 284 -> { server(player -> player.setGameMode(GameType.SURVIVAL)); spawn(2); }
            case 310 -> { server(player -> player.setGameMode(GameType.CREATIVE)); clear(); }
            case 330 -> reset();
            case 338, 352, 377 -> action(false);
            case 372 -> reset();
            // Turns AI back on for mobs within 8 blocks, which is the husk spawned at 373, while
            // zeroing their movement speed so they stay in place for the primary action at 390.
            case 388 -> server(player -> {
                for (final Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class,
                        player.getBoundingBox().inflate(8.0D))) {
                    mob.setNoAi(false);
                    mob.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0D);
                }
            });
            // From here on Screen Effects are zero, so captured frames must show no camera feedback.
            case 402 -> minecraft.options.screenEffectScale().set(0.0D);
            // A pass needs more than 5 active frames in every camera and all peaks inside their
            // bounds; otherwise INCOMPLETE is logged. Either way the client stops afterwards.
            case 412 -> {
                final boolean pass = ACTIVE_FRAMES[0] > 5 && ACTIVE_FRAMES[1] > 5 && ACTIVE_FRAMES[2] > 5
                        && maxPitch > 1.0F && maxPitch < 1.851D && maxYaw > 0.4D && maxRoll > 0.2D
                        && maxFov < 0.0061D;
                LogUtils.getLogger().info("TITAN_FEEDBACK_CLIENT_{} frames={} maxPitch={} maxYaw={} maxRoll={} maxFov={}; aim unchanged",
                        pass ? "PASS" : "INCOMPLETE", Arrays.toString(ACTIVE_FRAMES), maxPitch, maxYaw, maxRoll, maxFov);
                minecraft.stop();
            }
            default -> {
            }
        }
        // Chat is cleared on the tick before captures begin at 54.
        if (ticks == 53) {
            minecraft.gui.getChat().clearMessages(true);
        }
    }

    /**
     * Pitch is 0 before tick 190, 24 for ticks 330–371 and 18 for every other tick from 190 on:
     * tick 200 gives 18, tick 340 gives 24 and tick 372 gives 18.
     */
    private static float desiredPitch() {
        return ticks >= 330 && ticks < 372 ? 24.0F : ticks >= 190 ? 18.0F : 0.0F;
    }

    /**
     * Fires after every rendered frame but acts on at most one frame per script tick, for ticks 54
     * to 411. It throws AssertionError if the player's aim has moved off the pinned values, or if
     * any sample is nonzero from tick 402 on.
     */
    @SubscribeEvent
    public static void capture(final RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("aegis.titan.feedback-preview") || !prepared || ticks < 54
                || ticks >= 412 || captureTick == ticks) {
            return;
        }
        captureTick = ticks;
        final Minecraft minecraft = Minecraft.getInstance();
        final TitanImpactMotion.Sample sample = TitanImpactFeedback.sample(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (Math.abs(minecraft.player.getYRot()) > 1.0E-5D || Math.abs(minecraft.player.getXRot() - desiredPitch()) > 1.0E-5D) {
            throw new AssertionError("Cosmetic feedback modified player aim");
        }
        // A frame counts as active when |pitch| + |yaw| + |roll| exceeds 0.01, and the count goes
        // to the current camera's slot.
        if (Math.abs(sample.pitch()) + Math.abs(sample.yaw()) + Math.abs(sample.roll()) > 0.01D) {
            ACTIVE_FRAMES[minecraft.options.getCameraType().ordinal()]++;
        }
        maxPitch = Math.max(maxPitch, Math.abs(sample.pitch()));
        maxYaw = Math.max(maxYaw, Math.abs(sample.yaw()));
        maxRoll = Math.max(maxRoll, Math.abs(sample.roll()));
        maxFov = Math.max(maxFov, sample.fovPulse());
        if (ticks >= 402 && (sample.pitch() != 0.0F || sample.yaw() != 0.0F || sample.roll() != 0.0F || sample.fovPulse() != 0.0F)) {
            throw new AssertionError("Accessibility zero ignored");
        }
        LogUtils.getLogger().info("TITAN_FEEDBACK_FRAME {} camera={} pitch={} yaw={} roll={} fov={}", ticks,
                minecraft.options.getCameraType(), sample.pitch(), sample.yaw(), sample.roll(), sample.fovPulse());
        // The screenshot is written under the game directory, and its completion message is
        // ignored.
        Screenshot.grab(minecraft.gameDirectory, String.format(Locale.ROOT, "titan-feedback-%04d.png", captureIndex++),
                minecraft.getMainRenderTarget(), message -> {});
    }

    private static void action(final boolean primary) {
        PacketDistributor.sendToServer(new TitanActionPayload(primary, ++sequence));
    }

    /**
     * Discards nearby mobs, then returns the player to (0.5, 80, 0.5); both tasks run on the
     * server thread in that order.
     */
    private static void reset() {
        clear();
        server(player -> player.teleportTo(0.5D, 80.0D, 0.5D));
    }

    /**
     * Discards every living entity except the player within 40 blocks of the player's bounding
     * box.
     */
    private static void clear() {
        server(player -> player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(40.0D),
                entity -> entity != player).forEach(Entity::discard));
    }

    /**
     * The spawn is queued after clear()'s task, so old mobs are gone before the new husk is added.
     * Type 0 is a plain target, type 1 raises a shield in its offhand and type 2 is invulnerable.
     * No AI and full knockback resistance hold it 2.4 blocks along +Z, and yaw 180 turns it toward
     * the player at yaw 0.
     */
    private static void spawn(final int type) {
        clear();
        server(player -> {
            final Husk mob = EntityType.HUSK.create(player.serverLevel());
            mob.setNoAi(true);
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
            mob.setHealth(200.0F);
            mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
            mob.setPos(player.getX(), 80.0D, player.getZ() + 2.4D);
            mob.setYRot(180.0F);
            mob.yHeadRot = 180.0F;
            mob.yBodyRot = 180.0F;
            if (type == 1) { mob.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD)); mob.startUsingItem(InteractionHand.OFF_HAND); }
            if (type == 2) mob.setInvulnerable(true);
            player.serverLevel().addFreshEntity(mob);
        });
    }

    /**
     * Queues the task on the integrated server thread and looks the player up by UUID there,
     * dropping the task if the player is gone. Tasks run in the order they are queued.
     */
    private static void server(final Consumer<ServerPlayer> task) {
        final Minecraft minecraft = Minecraft.getInstance();
        final UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            final ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
            if (player != null) {
                task.accept(player);
            }
        });
    }
}
