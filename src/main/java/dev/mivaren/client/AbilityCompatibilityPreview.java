/*
 * Runs a scripted input test on the client, but only when a system property is set. It skips
 * accessibility onboarding and creates a flat creative world from the title screen. After setup it
 * counts client ticks and fires simulated key and mouse input at fixed ticks. Four armor sets are
 * equipped in turn on the integrated server, each with a sword, shield, stone platform and a
 * stationary villager target, and each set's ability is toggled with G. Results are checked
 * against the client ability state and, when Better Combat is loaded, its counters; any failed
 * check throws IllegalStateException. Shared static fields hold the phase flags, the tick counter,
 * the Better Combat baseline counts and the current target's UUID.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.AbilityHandControl;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.registry.ModItems;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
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
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class AbilityCompatibilityPreview {
    /**
     * started makes world creation happen once, prepared marks the one-time in-world setup, and
     * betterCombat caches whether that mod is loaded.
     */
    private static boolean started, prepared, betterCombat;
    /**
     * tick counts ticks since preparation and selects the script step; starts and hits hold Better
     * Combat counts saved by baseline() and compared by unchanged().
     */
    private static int tick, starts, hits;
    /**
     * UUID of the villager spawned by the last equip call, kept so the next call can discard it.
     */
    private static UUID target;

    private AbilityCompatibilityPreview() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property, so without
        // -Daegis.ability.compat-preview=true every tick returns here and nothing else runs.
        if (!Boolean.getBoolean("aegis.ability.compat-preview")) return;
        Minecraft mc = Minecraft.getInstance();
        // Replacing the onboarding screen with the title screen lets the world-creation branch
        // below start on a later tick.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The timestamp suffix gives each run a new save folder; the fixed seed and flat
            // preset keep the terrain the same across runs.
            mc.createWorldOpenFlows().createFreshLevel("ability-input-qa-" + System.currentTimeMillis(),
                new LevelSettings("Ability input compatibility QA", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                    true, new GameRules(), WorldDataConfiguration.DEFAULT),
                new WorldOptions(5241L, false, false),
                r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT)
                    .value().createWorldDimensions(), mc.screen);
        }
        // Everything below needs a loaded player, level and integrated server; equip() in
        // particular schedules work on that server.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        // Waits until the player has existed for more than 40 ticks before closing screens and
        // equipping the first set.
        if (!prepared && mc.player.tickCount > 40) {
            prepared = true;
            mc.setScreen(null);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.fov().set(70);
            betterCombat = ModList.get().isLoaded("bettercombat");
            if (betterCombat) AbilityBetterCombatCompat.monitorForQa();
            equip("berserker");
            // Returning here means tick first becomes 1 on the following client tick.
            return;
        }
        if (!prepared) return;
        tick++;
        // Yaw 0 faces +z, so resetting the rotation every tick keeps the view aimed at the
        // villager placed 1.75 blocks ahead.
        mc.player.setYRot(0.0F);
        mc.player.setXRot(0.0F);
        // Scripted input sequence: each step fires on a fixed tick after setup.
        switch (tick) {
            // Each press is released a few ticks later, so the held state is visible to the
            // handlers in between.
            case 15 -> attack(true);
            case 17 -> attack(false);
            case 30 -> {
                if (betterCombat) check(AbilityBetterCombatCompat.qaStarts() > 0 && AbilityBetterCombatCompat.qaHits() > 0,
                    "Normal Better Combat sword attack works before G");
                mark("normal-sword");
            }
            case 35 -> attack(true);
            // G is clicked while attack is still held from tick 35; baseline() at 37 records the
            // counters only after that release.
            case 36 -> ability();
            case 37 -> { attack(false); baseline(); }
            case 62 -> owned("berserker-ready");
            case 66 -> attack(true);
            case 74 -> { attack(false); capture("ability-berserker-cut.png"); }
            // The berserker state is compared with fixed numeric codes exposed by
            // ClientBerserkerState.
            case 86 -> { check(ClientBerserkerState.get(mc.player.getId()).source() == 3, "Actual LMB started the ability cut"); unchanged("berserker-cut"); }
            case 90 -> use(true);
            case 92 -> use(false);
            case 96 -> { check(ClientBerserkerState.get(mc.player.getId()).phase() == 5, "Actual RMB starts heavy cleave"); unchanged("berserker-heavy"); capture("ability-berserker-heavy.png"); }
            case 120 -> ability();
            case 167 -> { unlocked("berserker-ended"); attack(true); }
            case 169 -> attack(false);
            case 187 -> {
                // starts still holds the value saved at tick 37, so the attack at 167 must raise
                // the count above it.
                if (betterCombat) check(AbilityBetterCombatCompat.qaStarts() > starts, "Ordinary Better Combat resumes");
                mark("normal-sword-restored");
            }
            case 200 -> equip("titan");
            case 210 -> ability();
            case 251 -> { owned("titan-ready"); baseline(); }
            case 254 -> attack(true);
            case 260 -> { attack(false); check(ClientTitanState.action(mc.player.getId()) != TitanCombat.Action.IDLE, "Actual LMB started TITAN punch"); unchanged("titan-punch"); capture("ability-titan-punch.png"); }
            case 278 -> use(true);
            case 280 -> use(false);
            case 285 -> { check(ClientTitanState.action(mc.player.getId()) != TitanCombat.Action.IDLE, "Actual RMB started TITAN secondary action"); unchanged("titan-secondary"); capture("ability-titan-secondary.png"); }
            case 300 -> ability();
            case 335 -> unlocked("titan-ended");
            case 340 -> equip("brawler");
            case 350 -> ability();
            case 380 -> { owned("brawler-hold"); baseline(); check(ClientBrawlerState.phase(mc.player.getId()) == 3, "Bottle ready"); }
            case 384 -> attack(true);
            case 388 -> { attack(false); check(ClientBrawlerState.phase(mc.player.getId()) == 4, "Actual LMB starts bottle THROW"); unchanged("brawler-throw"); capture("ability-brawler-throw.png"); }
            // After one throw the available count must be exactly 1 before G is pressed to cancel.
            case 410 -> { check(ClientBrawlerState.available(mc.player.getId()) == 1, "One bottle thrown, next drawn once"); ability(); }
            case 416 -> unlocked("brawler-canceled");
            case 450 -> equip("juggernaut");
            case 460 -> ability();
            case 493 -> { owned("juggernaut-deployed"); baseline(); attack(true); }
            case 501 -> { attack(false); unchanged("juggernaut-fire"); capture("ability-juggernaut-fire.png"); }
            case 510 -> ability();
            case 548 -> unlocked("juggernaut-ended");
            // Reaching this tick means no check has thrown; stop() ends the client.
            case 555 -> { mark("ALL INPUT COMPATIBILITY CHECKS PASSED"); mc.stop(); }
            default -> {}
        }
        // During the punch window of ticks 254 to 270, the camera must sit between 0.80 and 1.12
        // above the eye; for example, a lift of 0.95 passes and 1.2 throws.
        if (tick >= 254 && tick <= 270) {
            double lift = mc.gameRenderer.getMainCamera().getPosition().y - mc.player.getEyePosition().y;
            check(lift > 0.80 && lift < 1.12, "TITAN camera remains outside the head during punch: " + lift);
        }
    }

    private static void baseline() {
        // Without Better Combat the fields keep their previous values, which are 0 at first, and
        // are never read.
        if (betterCombat) { starts = AbilityBetterCombatCompat.qaStarts(); hits = AbilityBetterCombatCompat.qaHits(); }
    }

    /**
     * Passes only while hands are owned and neither Better Combat count has changed since the last
     * baseline(), meaning no extra start or hit.
     */
    private static void unchanged(String label) {
        owned(label);
        if (betterCombat) check(AbilityBetterCombatCompat.qaStarts() == starts
            && AbilityBetterCombatCompat.qaHits() == hits, "No hidden Better Combat sword animation/hit during " + label);
        mark(label);
    }

    private static void owned(String label) {
        check(AbilityHandControl.ownsHands(Minecraft.getInstance().player), "Client ability owns hands: " + label);
        // Also requires that no upswing is pending, so a queued swing cannot fire after the
        // ability releases the hands.
        if (betterCombat) check(AbilityBetterCombatCompat.qaDisabled() && AbilityBetterCombatCompat.qaUpswing() == 0,
            "Better Combat is disabled, with no pending upswing: " + label);
    }

    /**
     * The inverse of owned(): hands are released, and Better Combat must be active again.
     */
    private static void unlocked(String label) {
        check(!AbilityHandControl.ownsHands(Minecraft.getInstance().player), "Hands restored: " + label);
        if (betterCombat) check(!AbilityBetterCombatCompat.qaDisabled(), "Better Combat restored: " + label);
        mark(label);
    }

    private static void check(boolean value, String message) {
        // Throwing from the tick handler ends the run at the first failed expectation, with the
        // same prefix the log lines use.
        if (!value) throw new IllegalStateException("ABILITY_COMPAT_QA: " + message);
    }

    private static void mark(String label) {
        LogUtils.getLogger().info("ABILITY_COMPAT_QA: {} / tick={} / BetterCombat={}", label, tick, betterCombat);
    }

    private static void ability() {
        // KeyMapping.click adds a counted click to every mapping bound to the G key without
        // marking it held.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_G));
    }

    private static void attack(boolean down) {
        Minecraft.getInstance().options.keyAttack.setDown(down);
        // setDown holds the mapping, and click adds one counted press so that code consuming
        // clicks sees a new attack.
        if (down) KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_LEFT));
    }

    private static void use(boolean down) {
        Minecraft.getInstance().options.keyUse.setDown(down);
        // Works the same way as attack(), applied to the use mapping and the right mouse button.
        if (down) KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_RIGHT));
    }

    private static void capture(String name) {
        Minecraft mc = Minecraft.getInstance();
        // Screenshot.grab saves the current frame under the game directory with the given file
        // name and logs the result message.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(),
            message -> LogUtils.getLogger().info("ABILITY_COMPAT_QA: {}", message.getString()));
    }

    private static void equip(String set) {
        Minecraft mc = Minecraft.getInstance();
        // Releasing held keys first keeps input from the previous set from carrying over into the
        // new one.
        mc.options.keyAttack.setDown(false);
        mc.options.keyUse.setDown(false);
        // The setup runs on the server thread through execute, so it takes effect later rather
        // than within this call.
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            Item[] armorItems;
            // Any name other than titan, brawler or juggernaut falls back to the berserker set.
            armorItems = switch (set) {
                case "titan" -> new Item[] { ModItems.TITAN_HELMET.get(), ModItems.TITAN_CHESTPLATE.get(),
                    ModItems.TITAN_LEGGINGS.get(), ModItems.TITAN_BOOTS.get() };
                case "brawler" -> new Item[] { ModItems.BRAWLER_HELMET.get(), ModItems.BRAWLER_CHESTPLATE.get(),
                    ModItems.BRAWLER_LEGGINGS.get(), ModItems.BRAWLER_BOOTS.get() };
                case "juggernaut" -> new Item[] { ModItems.JUGGERNAUT_HELMET.get(),
                    ModItems.JUGGERNAUT_CHESTPLATE.get(), ModItems.JUGGERNAUT_LEGGINGS.get(),
                    ModItems.JUGGERNAUT_BOOTS.get() };
                default -> new Item[] { ModItems.BERSERKER_HELMET.get(), ModItems.BERSERKER_CHESTPLATE.get(),
                    ModItems.BERSERKER_LEGGINGS.get(), ModItems.BERSERKER_BOOTS.get() };
            };
            EquipmentSlot[] slots = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
            // armorItems and slots are aligned by index: helmet to head through boots to feet.
            for (int i = 0; i < 4; i++) p.setItemSlot(slots[i], new ItemStack(armorItems[i]));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            p.teleportTo(0.5, 80.0, 0.5);
            p.setYRot(0.0F);
            p.setXRot(0.0F);
            // Day time 6000 is noon.
            p.serverLevel().setDayTime(6000L);
            // Lays a 7 by 9 stone floor at y 79 covering x -3..3 and z -3..5, under both the
            // player at z 0.5 and the villager at z 2.25.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 5; z++)
                p.serverLevel().setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState());
            // Discarding the previous villager leaves at most one target in the world.
            if (target != null) {
                var old = p.serverLevel().getEntity(target);
                if (old != null) old.discard();
            }
            // No AI, no gravity, 500 health and full knockback resistance keep the villager in
            // place and alive through repeated hits.
            var dummy = EntityType.VILLAGER.create(p.serverLevel());
            dummy.setNoAi(true);
            dummy.setNoGravity(true);
            dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
            dummy.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
            dummy.setHealth(500.0F);
            dummy.setPos(0.5, 80.0, 2.25);
            // The UUID is recorded so the next equip can find and remove this villager.
            target = dummy.getUUID();
            p.serverLevel().addFreshEntity(dummy);
        });
    }
}
