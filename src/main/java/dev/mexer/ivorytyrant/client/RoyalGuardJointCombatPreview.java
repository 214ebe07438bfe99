/*
 * Runs a scripted joint-combat check only when the system property read by enabled() is set. The
 * client tick handler skips onboarding, creates a flat survival world and records the local
 * player's UUID as owner; the server tick handler then arranges the arena once, sets ready and
 * counts age in server ticks. The client reads age to press the ability key, hold and click
 * attack, and take a screenshot. The two damage handlers count strikes on the target husk, the
 * server handler checks these at fixed ages and sets done, and done makes the client stop the
 * game.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.client.ClientModEvents;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalAbilities;
import dev.mexer.ivorytyrant.RoyalGuardAttack;
import dev.mexer.ivorytyrant.RoyalGuardDamage;
import dev.mexer.ivorytyrant.RoyalGuardEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "mivaren")
public final class RoyalGuardJointCombatPreview {
    /**
     * started makes the world be created only once; ready is set by the server handler after setup
     * and gates every scripted client input.
     */
    private static boolean started, ready;
    /**
     * done and age are written by the server handler and read by the client handler, which run on
     * different threads in an integrated server.
     */
    private static volatile boolean done;
    private static volatile int age;
    /**
     * owner stays null until the client has seen its player tick more than 35 times, and the
     * server handler does nothing until then.
     */
    private static UUID owner;
    /**
     * The damage handlers compare events against this husk by identity, so only hits on it are
     * counted.
     */
    private static Husk target;
    private static int playerHits, contactsDuringImmunity, passes, failures, afterRecall;
    private static float playerDamage, guardDamage;
    /**
     * Confirmed damaging guard strikes per guard UUID; the map's size shows how many distinct
     * guards landed hits.
     */
    private static final Map<UUID, Integer> guardHits = new HashMap<>();
    private static final Set<String> contacts = new HashSet<>();
    /**
     * One-shot markers: keys 10, 50 and 330 are ability presses, 1000+age are attack clicks and
     * 2000 is the screenshot, so each fires once even though the handler runs every client tick.
     */
    private static final Set<Integer> inputTicks = new HashSet<>();

    /**
     * Boolean.getBoolean is true only when the property's value is "true", and every handler
     * returns early otherwise.
     */
    private static boolean enabled() { return Boolean.getBoolean("aegis.royal-guard.joint-preview"); }
    private static void check(boolean ok, String description) {
        if (ok) passes++; else failures++;
        // Each result is logged with the current age so failures can be placed on the script's
        // timeline.
        LogUtils.getLogger().info("GUARD_JOINT_QA {} age={} {}", ok ? "PASS" : "FAIL", age, description);
    }

    @SubscribeEvent
    public static void client(ClientTickEvent.Post event) {
        if (!enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        // Replacing the onboarding screen with the title screen lets the world-creation branch
        // below be reached.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.framerateLimit().set(60);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The timestamped name gives a fresh world on each run, built from the flat preset
            // with a fixed seed.
            mc.createWorldOpenFlows().createFreshLevel("guard-joint-" + System.currentTimeMillis(),
                    new LevelSettings("King and retinue joint combat QA", GameType.SURVIVAL,
                            false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241L, false, false),
                    r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT)
                            .value().createWorldDimensions(), mc.screen);
        }
        if (owner == null && mc.player != null && mc.player.tickCount > 35) owner = mc.player.getUUID();
        if (mc.player != null && ready) {
            // The view is pinned every tick to yaw 0, pitch 8, matching the teleport in setup, so
            // attacks aim at the husk placed just ahead along +Z.
            mc.player.setYRot(0);
            mc.player.setXRot(8);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Releasing the key each tick means a scheduled press stays down for a single tick at
            // most.
            ClientModEvents.ACTIVATE_ARMOR_ABILITY.setDown(false);
            // The client can miss an exact age because the server advances it, so ">=" together
            // with the marker set fires each press on the first tick it is reached.
            for (int t : new int[]{10, 50, 330}) {
                if (age >= t && inputTicks.add(t)) {
                    KeyMapping.click(ClientModEvents.ACTIVATE_ARMOR_ABILITY.getKey());
                    ClientModEvents.ACTIVATE_ARMOR_ABILITY.setDown(true);
                }
            }
            // Attack is held from age 80 through 314, after the activation check at 65 and ending
            // before the checks at 320.
            boolean attacking = age >= 80 && age < 315;
            mc.options.keyAttack.setDown(attacking);
            // Every 13th age adds an explicit click; for example age 91 stores marker 1091, which
            // cannot collide with the ability markers.
            if (attacking && age % 13 == 0 && inputTicks.add(1000 + age))
                KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(0));
            // The screenshot is taken once, in the middle of the attack window.
            if (age >= 240 && inputTicks.add(2000))
                Screenshot.grab(mc.gameDirectory, "guard-joint-combat.png", mc.getMainRenderTarget(),
                        m -> LogUtils.getLogger().info("GUARD_JOINT_QA {}", m.getString()));
        }
        // Once the server has finished its checks, attack is released and the client shuts down.
        if (done) {
            mc.options.keyAttack.setDown(false);
            mc.stop();
        }
    }

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        // The cast below relies on every source accepted by isStrike having a RoyalGuardEntity as
        // its direct entity.
        if (!enabled() || event.getEntity() != target || !RoyalGuardDamage.isStrike(event.getSource())) return;
        RoyalGuardEntity g = (RoyalGuardEntity) event.getSource().getDirectEntity();
        // Identifies a swing by its guard and the game tick the swing started on
        String swing = g.getUUID() + ":" + (g.level().getGameTime() - (long) g.attackAge(0));
        // The key is the tick the swing began, so with game time 5000 and attackAge 3 the key ends
        // ":4997"; a second contact at 5002 with attackAge 5 produces the same key and fails.
        check(contacts.add(swing), "One contact attempt per guard swing");
        // Contacts arriving while the husk's invulnerableTime is above 10 are tallied; at least 3
        // are required at age 320.
        if (target.invulnerableTime > 10) contactsDuringImmunity++;
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        // Zero-damage contacts are ignored, so only contacts that did damage reach guardHits,
        // which the comparison at age 320 relies on.
        if (!enabled() || event.getEntity() != target || event.getNewDamage() <= 0.0f) return;
        if (RoyalGuardDamage.isStrike(event.getSource())) {
            RoyalGuardEntity g = (RoyalGuardEntity) event.getSource().getDirectEntity();
            guardHits.merge(g.getUUID(), 1, Integer::sum);
            guardDamage += event.getNewDamage();
            // The husk has 0 armor, so every guard hit is expected to deal exactly 8.
            check(Math.abs(event.getNewDamage() - 8.0f) < 0.001f,
                    "Confirmed guard hit deals exactly 8 on unarmored target");
        } else if (event.getSource().getDirectEntity() instanceof ServerPlayer p && p.getUUID().equals(owner)) {
            playerHits++;
            playerDamage += event.getNewDamage();
        }
    }

    /**
     * LOWEST priority makes this run after the other handlers for the same server tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void server(ServerTickEvent.Post event) {
        if (!enabled() || owner == null || done) return;
        ServerPlayer p = event.getServer().getPlayerList().getPlayer(owner);
        if (p == null) return;
        // The first tick with the player present only performs setup; age becomes 1 on the next
        // tick.
        if (!ready) {
            setup(p);
            ready = true;
            return;
        }
        age++;
        // By 65 the client has sent the presses at 10 and 50.
        if (age == 65) check(RoyalAbilities.isActive(p) && RoyalGuardAttack.busy(owner),
                "G activates and orders the actual retinue");
        if (age == 320) {
            check(playerHits >= 8, "Normal sword keeps dealing damage during ability: " + playerHits);
            check(guardHits.size() == 2 && guardHits.values().stream().allMatch(n -> n >= 3),
                    "Both guards keep hitting alongside the player: " + guardHits);
            check(contactsDuringImmunity >= 3,
                    "Contacts exercised an active ordinary immunity window: " + contactsDuringImmunity);
            // Each distinct swing key should match exactly one damaging guard hit.
            check(contacts.size() == guardHits.values().stream().mapToInt(n -> n).sum(),
                    "No confirmed guard contact lost or duplicated");
            // Health started at 1000, so the remainder must equal 1000 minus all damage recorded
            // by the damage handler.
            check(Math.abs(target.getHealth() - (1000f - playerDamage - guardDamage)) < 0.02f,
                    "Health equals sum of actual damage events");
            check(p.getMainHandItem().is(Items.NETHERITE_SWORD),
                    "Player sword was not replaced by the ability");
        }
        // The snapshot comes after the ability press at 330; at 390 any later guard hit makes the
        // totals differ.
        if (age == 340) afterRecall = guardHits.values().stream().mapToInt(n -> n).sum();
        if (age == 390) {
            check(guardHits.values().stream().mapToInt(n -> n).sum() == afterRecall,
                    "No guard damage after recall");
            check(!RoyalGuardAttack.busy(owner), "Normal return completes after joint combat");
            RoyalAbilities.finish(p);
            LogUtils.getLogger().info("GUARD_JOINT_QA SUMMARY passes={} failures={} betterCombat={} playerHits={} guardHits={} immunityContacts={}",
                    passes, failures, ModList.get().isLoaded("bettercombat"), playerHits, guardHits,
                    contactsDuringImmunity);
            // done makes this handler return early from then on and makes the client call stop.
            done = true;
        }
    }

    private static void setup(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        level.setDayTime(3_000);
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, p.server);
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
        // Builds a 13 by 15 block platform at y 79, just below the player's feet at y 80; flag 2
        // sends the change to clients.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 8; z++)
            level.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
        p.teleportTo(level, .5, 80, .5, 0, 8);
        p.setYHeadRot(0);
        p.yBodyRot = 0;
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        // A husk with no AI, 1000 health, 0 armor and full knockback resistance stays at z 2.35
        // facing the player (yaw 180), so hits accumulate without it moving or dying.
        target = new Husk(EntityType.HUSK, level);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000);
        target.getAttribute(Attributes.ARMOR).setBaseValue(0);
        target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);
        target.setHealth(1_000);
        target.moveTo(.5, 80, 2.35, 180, 0);
        level.addFreshEntity(target);
    }
}
