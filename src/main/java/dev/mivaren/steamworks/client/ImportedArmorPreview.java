/*
 * Runs a scripted, client-side preview of the mod's armor whenever the JVM system property
 * aegis.steamworks.preview is true. On each post client tick it skips accessibility onboarding,
 * creates a flat creative world from the title screen, waits for the player, equips an armor set
 * through the integrated server, and then advances a tick counter through one of three timelines.
 * aegis.faceless_broadcaster.balance-preview selects broadcasterBalanceTick,
 * aegis.steamworks.rework-preview selects reworkTick, and otherwise tick runs its own schedule.
 * Each timeline mixes server-thread actions, activation packets, screenshots and require checks,
 * and ends by stopping the client. All state is static and shared by the timelines, and it is
 * never reset, so the script runs once per client process.
 */
package dev.mivaren.steamworks.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.component.ItemData;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.steamworks.FacelessBroadcasterSystem;
import dev.mivaren.steamworks.PressureSystem;
import dev.mivaren.steamworks.SteamworksArmorMod;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ImportedArmorPreview {
    /**
     * Set as soon as world creation is requested, so a title screen that appears again later
     * cannot start a second world.
     */
    private static boolean started;
    /**
     * Set on the tick that equips the first armor set; from then on ticks advances once per client
     * tick while a player and level exist.
     */
    private static boolean equipped;
    /**
     * Counts ticks since equipping. The first increment happens on the same tick as equip, so that
     * tick is 1. Every timeline schedules its steps by exact equality on this value, plus a final
     * greater-than test.
     */
    private static int ticks;
    /**
     * Pre-incremented in activate, so the first payload carries 1 and each later payload carries a
     * new, larger number.
     */
    private static int sequence;
    /**
     * Holds the PLAYERS sound-source volume saved at rework tick 64, so that tick 69 can restore
     * it after the mute check.
     */
    private static double originalPlayerVolume;

    /**
     * Holds only static members and is never instantiated.
     */
    private ImportedArmorPreview() {
    }

    /**
     * The steps are ordered so that setup (onboarding skip, world creation, waiting for the
     * player, equipping) finishes before any timeline step reads mc.player.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a system property such as -Daegis.steamworks.preview=true; when
        // the property is absent or not "true", the handler returns before doing anything.
        if (!Boolean.getBoolean("aegis.steamworks.preview")) {
            return;
        }
        var mc = Minecraft.getInstance();
        // Skips the first-launch accessibility screen by marking onboarding as done and opening
        // the title screen, but only when no overlay is being drawn.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // World creation starts only from the title screen with no overlay, and only once, because
        // started is set before anything else.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            // Options are set before the world loads: losing focus no longer pauses the game, so
            // the script keeps ticking; GUI scale, FOV and the small render and simulation
            // distances are fixed for every screenshot; and the tutorial is turned off.
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(4);
            mc.options.simulationDistance().set(5);
            mc.options.fov().set(60);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The level name ends with the current time in milliseconds, so each run gets a new
            // save. The world is creative, non-hardcore, with commands allowed, seed 4138, no
            // structures and no bonus chest, and built from the flat preset. Difficulty is NORMAL
            // when either the rework or the balance property is set, and PEACEFUL otherwise.
            mc.createWorldOpenFlows().createFreshLevel(
                    "steamworks-broadcaster-qa-" + System.currentTimeMillis(),
                    new LevelSettings(
                            "Imported armor QA",
                            GameType.CREATIVE,
                            false,
                            Boolean.getBoolean("aegis.steamworks.rework-preview")
                                    || Boolean.getBoolean("aegis.faceless_broadcaster.balance-preview")
                                    ? Difficulty.NORMAL
                                    : Difficulty.PEACEFUL,
                            true,
                            new GameRules(),
                            WorldDataConfiguration.DEFAULT
                    ),
                    new WorldOptions(4138L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT)
                            .value()
                            .createWorldDimensions(),
                    mc.screen
            );
        }
        // Until the world has loaded, nothing below runs, so no timeline tick is counted during
        // loading.
        if (mc.player == null || mc.level == null) {
            return;
        }
        if (!equipped) {
            // Equipping waits until the client player's own tickCount reaches 40.
            if (mc.player.tickCount < 40) {
                return;
            }
            equipped = true;
            // The balance preview starts with the broadcaster set; the default and rework
            // timelines start with the steampunk set.
            equip(mc, Boolean.getBoolean("aegis.faceless_broadcaster.balance-preview"));
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // World changes go through the integrated server's execute, so they run on the server
            // thread. Time is fixed at 6000 and the daylight rule is turned off, which keeps
            // lighting the same for every screenshot.
            mc.getSingleplayerServer().execute(() -> {
                mc.getSingleplayerServer().overworld().setDayTime(6000L);
                mc.getSingleplayerServer().overworld().getGameRules()
                        .getRule(GameRules.RULE_DAYLIGHT)
                        .set(false, mc.getSingleplayerServer());
            });
        }
        // Incremented after the equip block, so every timeline sees 1 on the equip tick and its
        // first scheduled step at 20.
        ticks++;
        // The balance property is tested before the rework property, so when both are set the
        // balance timeline runs.
        if (Boolean.getBoolean("aegis.faceless_broadcaster.balance-preview")) {
            broadcasterBalanceTick(mc);
            return;
        }
        if (Boolean.getBoolean("aegis.steamworks.rework-preview")) {
            reworkTick(mc);
            return;
        }
        // In the default timeline, each Views screen opens a few ticks before its screenshot and
        // closes afterwards, giving the renderer frames to draw it; for example, it opens at 20,
        // is captured at 26 and closes at 30.
        if (ticks == 20) {
            mc.setScreen(new Views("STEAMPUNK / IMPORTED MODEL"));
        }
        if (ticks == 26) {
            shot(mc, "01-steampunk-views.png");
        }
        if (ticks == 30) {
            mc.setScreen(null);
        }
        if (ticks == 36) {
            shot(mc, "02-steampunk-idle-hud.png");
        }
        if (ticks == 40) {
            // Adds combat pressure eight times to the server-side player, found by the client
            // player's UUID, before the activation at tick 48.
            mc.getSingleplayerServer().execute(() -> {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                for (int i = 0; i < 8; i++) {
                    PressureSystem.addFromCombat(p, 20.0F, true);
                }
            });
        }
        if (ticks == 48) {
            activate();
        }
        if (ticks == 64) {
            // At tick 64, sixteen ticks after the packet, the client's copy of the overdrive state
            // must show it running, and the engine loop must be playing.
            require(PressureSystem.getOverdriveTicks(mc.player) > 0, "Steampunk state synchronized after shared G packet");
            require(OverdriveLoopSound.playing(mc.player.getId()), "Imported engine loop playing");
            shot(mc, "03-steampunk-overdrive-hud.png");
        }
        if (ticks == 68) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (ticks == 76) {
            shot(mc, "04-steampunk-active-back.png");
        }
        if (ticks == 80) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (ticks == 88) {
            shot(mc, "05-steampunk-first-person.png");
        }
        // Swaps to the broadcaster set; equip clears both systems' state for the player before
        // replacing the four items, and tick 115 checks that the engine loop has stopped.
        if (ticks == 95) {
            equip(mc, true);
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (ticks == 115) {
            require(!OverdriveLoopSound.playing(mc.player.getId()), "Engine sound stops after swapping armor");
            mc.setScreen(new Views("FACELESS BROADCASTER / RETRACTED MONITORS"));
        }
        if (ticks == 121) {
            shot(mc, "06-faceless-broadcaster-views.png");
        }
        if (ticks == 126) {
            mc.setScreen(null);
        }
        if (ticks == 132) {
            shot(mc, "07-faceless-broadcaster-charge-hud.png");
        }
        if (ticks == 136) {
            // Writes 0 into FACELESS_BROADCASTER_COOLDOWN_TICKS on each worn piece, on the server
            // side, before the activation at 145.
            mc.getSingleplayerServer().execute(() -> {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                for (var slot : slots()) {
                    ItemData.set(p.getItemBySlot(slot), SteamworksArmorMod.FACELESS_BROADCASTER_COOLDOWN_TICKS.get(), 0);
                }
            });
        }
        if (ticks == 145) {
            activate();
        }
        if (ticks == 160) {
            // Fifteen ticks after the activation, the broadcast must be active and the flash
            // counter must be exactly 8.
            require(FacelessBroadcasterSystem.isActive(mc.player)
                            && FacelessBroadcasterSystem.getFlashTicks(mc.player) == 8,
                    "Broadcast and both monitors synchronized");
            require(FacelessBroadcasterLoopSound.playing(mc.player.getId()), "Both imported broadcaster loops playing");
            shot(mc, "08-faceless-broadcaster-active-hud.png");
            mc.setScreen(new Views("FACELESS BROADCASTER / DEPLOYED MONITORS"));
        }
        if (ticks == 166) {
            shot(mc, "09-faceless-broadcaster-active-views.png");
        }
        if (ticks == 171) {
            mc.setScreen(null);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (ticks == 180) {
            shot(mc, "10-faceless-broadcaster-active-back.png");
        }
        // The second activation must turn the broadcast off; tick 201 expects the flash counter to
        // be 0 and the loops to be silent.
        if (ticks == 185) {
            activate();
        }
        if (ticks == 201) {
            require(!FacelessBroadcasterSystem.isActive(mc.player)
                            && FacelessBroadcasterSystem.getFlashTicks(mc.player) == 0,
                    "G closes broadcast and retracts monitors");
            require(!FacelessBroadcasterLoopSound.playing(mc.player.getId()), "broadcaster sounds stop after G");
        }
        // A third activation at 210, then server-side removal of the helmet at 225; tick 240
        // expects both the broadcast and its loop to be off.
        if (ticks == 210) {
            activate();
        }
        if (ticks == 225) {
            mc.getSingleplayerServer().execute(() ->
                    mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())
                            .setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY));
        }
        if (ticks == 240) {
            require(!FacelessBroadcasterSystem.isActive(mc.player)
                            && !FacelessBroadcasterLoopSound.playing(mc.player.getId()),
                    "Removing helmet stops broadcast and audio");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            shot(mc, "11-faceless-broadcaster-helmet-removed.png");
        }
        // Stopping only after 248 leaves a few ticks for the screenshot requested at 240.
        if (ticks > 248) {
            LogUtils.getLogger().info("IMPORTED_ARMOR_QA: all client checks passed");
            mc.stop();
        }
    }

    /**
     * Balance timeline for the broadcaster set. It checks that fresh armor is ready, that a timed
     * broadcast runs, that an early stop starts a recovery, that activation is refused during
     * recovery, and that re-equipping keeps the cooldown.
     */
    private static void broadcasterBalanceTick(Minecraft mc) {
        if (ticks == 20) {
            require(FacelessBroadcasterSystem.hasFullSet(mc.player)
                            && FacelessBroadcasterSystem.getCooldown(mc.player) == 0,
                    "Fresh broadcaster armor is ready");
            // Sets yaw and pitch to 0 on both the client and server copies of the player, then
            // spawns a husk with no AI 5.5 blocks along +Z; yaw 0 faces +Z in this game, so the
            // husk stands straight ahead in the first-person screenshot.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.player.setYRot(0.0F); mc.player.setXRot(0.0F);
            shot(mc, "17-faceless-broadcaster-ready-hud.png");
            mc.getSingleplayerServer().execute(() -> {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                p.setYRot(0.0F); p.setXRot(0.0F);
                var target = EntityType.HUSK.create(p.serverLevel());
                target.setNoAi(true);
                target.moveTo(p.position().add(0.0D, 0.0D, 5.5D));
                p.serverLevel().addFreshEntity(target);
            });
        }
        if (ticks == 45) {
            activate();
        }
        // Seventeen ticks after the packet, the active counter must lie in 1..200; 200 ticks is
        // ten seconds at 20 ticks per second.
        if (ticks == 62) {
            require(FacelessBroadcasterSystem.isActive(mc.player)
                            && FacelessBroadcasterSystem.getActiveTicks(mc.player) > 0
                            && FacelessBroadcasterSystem.getActiveTicks(mc.player) <= 200,
                    "Ten-second broadcast counter synchronized");
            require(FacelessBroadcasterSystem.getFlashTicks(mc.player) == 8,
                    "Monitors deploy with the new timed broadcast");
            require(FacelessBroadcasterLoopSound.playing(mc.player.getId()),
                    "broadcaster loops follow the timed active state");
            shot(mc, "18-faceless-broadcaster-active-hud.png");
        }
        if (ticks == 68) {
            mc.setScreen(new Views("FACELESS BROADCASTER / TIMED BROADCAST"));
        }
        if (ticks == 76) {
            shot(mc, "19-faceless-broadcaster-balanced-active-views.png");
        }
        if (ticks == 81) {
            mc.setScreen(null);
        }
        if (ticks == 95) {
            activate();
        }
        // Fifteen ticks after the early stop at 95, more than 450 ticks of cooldown must remain;
        // that is over 22.5 seconds of the 25-second (500-tick) recovery named in the label.
        if (ticks == 110) {
            require(!FacelessBroadcasterSystem.isActive(mc.player)
                            && FacelessBroadcasterSystem.getCooldown(mc.player) > 450,
                    "Early G ends broadcasting with full 25-second recovery");
            require(FacelessBroadcasterSystem.getFlashTicks(mc.player) == 0
                            && !FacelessBroadcasterLoopSound.playing(mc.player.getId()),
                    "Early stop retracts monitors and stops both broadcaster loops");
            shot(mc, "20-faceless-broadcaster-cooldown-hud.png");
        }
        // An activation during recovery at 120 must leave the broadcast inactive at 136.
        if (ticks == 120) {
            activate();
        }
        if (ticks == 136) {
            require(!FacelessBroadcasterSystem.isActive(mc.player), "G cannot restart during recovery");
        }
        // Re-equipping all four broadcaster pieces at 140 also runs
        // FacelessBroadcasterSystem.remove, and tick 160 still requires a positive cooldown.
        if (ticks == 140) {
            equip(mc, true);
        }
        if (ticks == 160) {
            require(FacelessBroadcasterSystem.getCooldown(mc.player) > 0
                            && !FacelessBroadcasterSystem.isActive(mc.player),
                    "Replacing all four armor items cannot bypass the player cooldown");
            shot(mc, "21-faceless-broadcaster-fresh-armor-cooldown.png");
        }
        // Stops the client after 175, giving the screenshot at 160 time to be written.
        if (ticks > 175) {
            LogUtils.getLogger()
                    .info("IMPORTED_ARMOR_QA: all balanced Faceless Broadcaster client checks passed");
            mc.stop();
        }
    }

    /**
     * Rework timeline for the steampunk set. In order, it covers activation, muting and unmuting
     * the engine loop, a repeat activation into cooling, a refused re-trigger, the full cooldown,
     * a second cycle, and removal of the chestplate.
     */
    private static void reworkTick(Minecraft mc) {
        if (ticks == 20) {
            mc.setScreen(new Views("STEAMPUNK / REWORKED OVERDRIVE"));
        }
        if (ticks == 26) {
            shot(mc, "12-steampunk-reworked-views.png");
        }
        if (ticks == 30) {
            mc.setScreen(null);
        }
        if (ticks == 40) {
            mc.getSingleplayerServer().execute(() -> {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                for (int i = 0; i < 8; i++) {
                    PressureSystem.addFromCombat(p, 20.0F, true);
                }
                var husk = EntityType.HUSK.create(p.serverLevel());
                husk.setNoAi(true);
                // directionFromRotation with pitch 0 gives a horizontal unit vector, so the husk
                // lands 2 blocks along the player's facing; for example, yaw 0 gives (0, 0, 1),
                // which puts it 2 blocks along +Z.
                husk.moveTo(p.position().add(Vec3.directionFromRotation(0.0F, p.getYRot()).scale(2.0D)));
                p.serverLevel().addFreshEntity(husk);
            });
        }
        if (ticks == 48) {
            activate();
        }
        if (ticks == 64) {
            require(PressureSystem.getOverdriveTicks(mc.player) > 0
                            && OverdriveLoopSound.playing(mc.player.getId()),
                    "Reworked overdrive and approved loop synchronized");
            shot(mc, "13-steampunk-reworked-active-hud.png");
            // Saves the user's PLAYERS volume before muting it, so tick 69 restores the exact
            // previous value instead of a fixed one.
            originalPlayerVolume = mc.options.getSoundSourceOptionInstance(SoundSource.PLAYERS).get();
            mc.options.getSoundSourceOptionInstance(SoundSource.PLAYERS).set(0.0D);
        }
        if (ticks == 69) {
            require(!OverdriveLoopSound.playing(mc.player.getId()),
                    "Muting player sounds releases the engine channel");
            mc.options.getSoundSourceOptionInstance(SoundSource.PLAYERS).set(originalPlayerVolume);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // Eight ticks after the volume is restored, the same loop must be playing again.
        if (ticks == 77) {
            require(OverdriveLoopSound.playing(mc.player.getId()),
                    "Unmuting restarts exactly the active engine loop");
        }
        // A repeat activation while overdrive runs; tick 94 expects overdrive at 0 and slowdown
        // ticks above 0.
        if (ticks == 80) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            activate();
        }
        if (ticks == 84) {
            shot(mc, "14-steampunk-steam-release.png");
        }
        if (ticks == 94) {
            require(PressureSystem.getOverdriveTicks(mc.player) == 0
                            && PressureSystem.getSlowdownTicks(mc.player) > 0,
                    "Repeat G switches to cooling and initial fatigue");
            require(!OverdriveLoopSound.playing(mc.player.getId()),
                    "Engine loop finishes its short fade after steam release");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            shot(mc, "15-steampunk-initial-cooling-hud.png");
        }
        if (ticks == 100) {
            activate();
        }
        if (ticks == 110) {
            require(PressureSystem.getOverdriveTicks(mc.player) == 0,
                    "G during cooling cannot restart overdrive");
        }
        // Tick 151 is 71 ticks after the steam release at 80, past the three-second (60-tick)
        // fatigue named in the label, while the overheat counter must still be running.
        if (ticks == 151) {
            require(PressureSystem.getOverheatTicks(mc.player) > 0
                            && PressureSystem.getSlowdownTicks(mc.player) == 0,
                    "Cooling continues after three-second fatigue ends");
            shot(mc, "16-steampunk-speed-restored-hud.png");
        }
        // Tick 455 is 375 ticks after the release at 80; the eighteen-second cooldown named in the
        // label is 360 ticks, which leaves 15 ticks of slack before pressure is added again for a
        // second cycle.
        if (ticks == 455) {
            require(PressureSystem.getOverheatTicks(mc.player) == 0,
                    "Full eighteen-second cooldown completes in real client");
            mc.getSingleplayerServer().execute(() -> {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                for (int i = 0; i < 8; i++) {
                    PressureSystem.addFromCombat(p, 20.0F, true);
                }
            });
        }
        if (ticks == 464) {
            activate();
        }
        // After confirming that the second loop plays, the chestplate is removed on the server
        // thread; tick 497 expects the engine loop to have stopped.
        if (ticks == 480) {
            require(OverdriveLoopSound.playing(mc.player.getId()),
                    "Engine can restart on the next valid cycle");
            mc.getSingleplayerServer().execute(() ->
                    mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())
                            .setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY));
        }
        if (ticks == 497) {
            require(!OverdriveLoopSound.playing(mc.player.getId()),
                    "Removing chestplate stops the active engine");
        }
        if (ticks > 505) {
            LogUtils.getLogger().info("IMPORTED_ARMOR_QA: all reworked overdrive client checks passed");
            mc.stop();
        }
    }

    /**
     * Every timeline triggers and ends the abilities only through this packet to the server, never
     * by calling the systems directly.
     */
    private static void activate() {
        PacketDistributor.sendToServer(new ActivateGravityPayload(++sequence));
    }

    /**
     * Returns a new array on each call, in HEAD, CHEST, LEGS, FEET order; equip pairs this order
     * with its item arrays.
     */
    private static EquipmentSlot[] slots() {
        return new EquipmentSlot[] {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };
    }

    /**
     * Runs on the server thread against the server player found by the client's UUID. It clears
     * pressure and broadcaster state, then puts a new stack of each chosen piece into the four
     * armor slots.
     */
    private static void equip(Minecraft mc, boolean broadcaster) {
        mc.getSingleplayerServer().execute(() -> {
            var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            PressureSystem.remove(p);
            FacelessBroadcasterSystem.remove(p);
            var items = broadcaster
                    ? new Item[] {
                            SteamworksArmorMod.FACELESS_BROADCASTER_HELMET.get(),
                            SteamworksArmorMod.FACELESS_BROADCASTER_CHESTPLATE.get(),
                            SteamworksArmorMod.FACELESS_BROADCASTER_LEGGINGS.get(),
                            SteamworksArmorMod.FACELESS_BROADCASTER_BOOTS.get()
                    }
                    : new Item[] {
                            SteamworksArmorMod.HELMET.get(),
                            SteamworksArmorMod.CHESTPLATE.get(),
                            SteamworksArmorMod.LEGGINGS.get(),
                            SteamworksArmorMod.BOOTS.get()
                    };
            // Index i pairs slots()[i] with items[i], so both arrays must keep the same piece
            // order.
            for (int i = 0; i < 4; i++) {
                p.setItemSlot(slots()[i], new ItemStack(items[i]));
            }
        });
    }

    /**
     * Throws AssertionError carrying the label when the check fails; otherwise it logs the label
     * with the IMPORTED_ARMOR_QA prefix, so the log lists the passed checks in order.
     */
    private static void require(boolean value, String label) {
        if (!value) {
            throw new AssertionError(label);
        }
        LogUtils.getLogger().info("IMPORTED_ARMOR_QA: {}", label);
    }

    /**
     * Saves the main render target under the given file name in the game directory; Screenshot
     * reports its result message through the callback, and the callback logs that message.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(
                mc.gameDirectory,
                name,
                mc.getMainRenderTarget(),
                message -> LogUtils.getLogger()
                        .info("IMPORTED_ARMOR_QA: {}", message.getString())
        );
    }

    /**
     * Screen that draws the player three times side by side, seen from the front, the side and the
     * back, for the view screenshots.
     */
    private static final class Views extends Screen {
        Views(String label) {
            super(Component.literal(label));
        }

        /**
         * Returning false keeps the integrated server from pausing while the screen is open, so
         * server-side state keeps advancing under the timeline.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Fills the whole screen with an opaque background and centres the title at y 14.
            graphics.fill(0, 0, width, height, 0xFF19212A);
            graphics.drawCenteredString(font, title, width / 2, 14, 0xFFF0E5D0);
            LocalPlayer p = minecraft.player;
            String[] labels = {"FRONT", "SIDE", "BACK"};
            float[] turns = {180.0F, 90.0F, 0.0F};
            // Saves the player's body, head, yaw and pitch rotations and sets them all to 0, so
            // each figure faces only by its own turn; the rotations are restored after the loop,
            // leaving the real player unchanged.
            float body = p.yBodyRot, bodyOld = p.yBodyRotO;
            float head = p.yHeadRot, headOld = p.yHeadRotO;
            float y = p.getYRot(), pitch = p.getXRot();
            p.yHeadRotO = 0.0F; p.yHeadRot = 0.0F;
            p.yBodyRotO = 0.0F; p.yBodyRot = 0.0F;
            p.setYRot(0.0F); p.setXRot(0.0F);
            for (int i = 0; i < 3; i++) {
                // Places the figures at quarter widths; for example, width 480 gives x = 120, 240
                // and 360.
                float x = width * (i + 1) / 4.0F;
                graphics.drawCenteredString(font, labels[i], (int) x, height - 24, 0xFFB6C1CE);
                // Rotating by pi about Z turns the model upright for the inventory renderer; the Y
                // turn then chooses the view: 180 for the front, 90 for the side, 0 for the back.
                var rotation = new Quaternionf()
                        .rotationZ((float) Math.PI)
                        .rotateY((float) Math.toRadians(turns[i]));
                // Scale is (height - 110) / 2.35, and each figure is anchored at y = height - 43;
                // for example, a height of 270 gives 160 / 2.35 ≈ 68.1.
                InventoryScreen.renderEntityInInventory(
                        graphics,
                        x,
                        height - 43,
                        (height - 110) / 2.35F,
                        new Vector3f(),
                        rotation,
                        null,
                        p
                );
            }
            p.yBodyRot = body; p.yBodyRotO = bodyOld;
            p.yHeadRot = head; p.yHeadRotO = headOld;
            p.setYRot(y); p.setXRot(pitch);
        }
    }
}
