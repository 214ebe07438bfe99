/*
 * Runs an automated in-game check of the royal guard attack order when the JVM system property
 * aegis.royal-guard.attack-preview is true; otherwise every handler returns at once. The client
 * tick handler skips the startup screens, creates a flat creative world, records the local
 * player's UUID as owner, and drives the camera and screenshots. The server tick handler then
 * plays nine 180-tick scenarios against a fixed target and logs PASS or FAIL lines through check,
 * while the damage handler counts guard hits on that target. The two sides share state through the
 * volatile age, owner, shot and done fields: the client publishes owner, and the server advances
 * age, requests screenshots through shot and sets done, which makes the client stop the game.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.logging.LogUtils;

import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalGuardAttack;
import dev.mexer.ivorytyrant.RoyalGuardAttackPose;
import dev.mexer.ivorytyrant.RoyalGuardEntity;
import dev.mexer.ivorytyrant.RoyalGuardEscort;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.ServerTickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardAttackPreview {
    /**
     * Set once the world creation request is sent, so a later title screen never creates a second
     * world.
     */
    private static boolean started;
    /**
     * Server-side flag: setup runs on the first server tick after owner is known, then never
     * again.
     */
    private static boolean ready;
    private static volatile boolean done;
    /**
     * Server ticks since setup; age / 180 is the scenario index used by check logs and by the
     * client's camera choice.
     */
    private static volatile int age;
    private static volatile UUID owner;
    /**
     * Pending screenshot file name, written by the server thread and read and cleared by the
     * client thread.
     */
    private static volatile String shot;
    /**
     * Never added to the level; it only serves as the render viewpoint.
     */
    private static ArmorStand camera;
    private static Mob target;
    private static int passes;
    private static int failures;
    private static int hits;
    private static int compactSwings;
    private static int collisions;
    /**
     * Set at most once per scenario when a swing reaches attack age 3, so each disruption happens
     * only once.
     */
    private static boolean interrupted;
    private static boolean earlyDamage;
    private static boolean cooldownChecked;
    private static final List<Long> contacts = new ArrayList<>();
    private static final Set<UUID> swung = new HashSet<>();
    /**
     * Keys of screenshots already taken. It is never cleared, so each picture is grabbed once per
     * run. The corridor shot uses 108 so it cannot clash with pose ages 4, 8, 12 and 18.
     */
    private static final Set<Integer> captures = new HashSet<>();
    /**
     * Each ordered guard's position from the previous tick, used to flag a move of more than 0.65
     * blocks in one tick.
     */
    private static final Map<UUID, Vec3> previous = new HashMap<>();
    private static boolean jumped;

    private static boolean enabled() {
        return Boolean.getBoolean("aegis.royal-guard.attack-preview");
    }

    /**
     * Counts the outcome and logs it with the scenario index taken from age; for example, age 400
     * logs scenario=2.
     */
    private static void check(boolean v, String m) {
        if (v) {
            passes++;
        } else {
            failures++;
        }
        LogUtils.getLogger().info("GUARD_ATTACK_QA {}: scenario={} {}", v ? "PASS" : "FAIL", age / 180, m);
    }
    @SubscribeEvent
    public static void client(ClientTickEvent.Post event) {
        if (!enabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Turns the onboarding flag off so that screen does not come back, then goes straight to
        // the title screen.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(4);
            mc.options.simulationDistance().set(5);
            mc.options.fov().set(70);
            mc.options.framerateLimit().set(60);
            mc.options.tutorialStep = TutorialSteps.NONE;
            // The world name carries the current millisecond time so each run gets a new save. The
            // world uses the flat preset, seed 5241, creative mode and normal difficulty, with
            // commands allowed.
            mc.createWorldOpenFlows()
                    .createFreshLevel("guard-attack-qa-" + System.currentTimeMillis(),
                            new LevelSettings("Royal Guard attack QA", GameType.CREATIVE, false, Difficulty.NORMAL,
                                    true, new GameRules(), WorldDataConfiguration.DEFAULT),
                            new WorldOptions(5241L, false, false),
                            r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT)
                                    .value().createWorldDimensions(),
                            mc.screen);
        }
        // Publishing owner is what lets the server handler begin, so it waits until the player has
        // ticked 35 times.
        if (owner == null && mc.player != null && mc.player.tickCount > 35) {
            owner = mc.player.getUUID();
            mc.options.hideGui = true;
        }
        if (mc.player != null && mc.level != null) {
            // For age 0 to 169, nearly all of scenario 0, a detached armor stand gives a fixed
            // view of the owner and target for the pose screenshots.
            if (age < 170) {
                if (camera == null) {
                    camera = new ArmorStand(mc.level, 0, 0, 0);
                }
                // With d = (4, -1.4, -3.8), yaw = -atan2(4, -3.8) in degrees ≈ -133.5 and pitch =
                // -atan2(-1.4, 5.52) ≈ 14.2, so the view looks down. 57.2957… converts radians to
                // degrees.
                Vec3 eye = new Vec3(-3.5, 82.6, 6.5), focus = new Vec3(.5, 81.2, 2.7), d = focus.subtract(eye);
                float yaw = (float) (-Mth.atan2(d.x, d.z) * 57.2957763671875);
                float pitch = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * 57.2957763671875);
                // The stand's position is at its feet, so subtracting its eye height puts its eyes
                // exactly at eye.
                camera.setPos(eye.x, eye.y - camera.getEyeHeight(), eye.z);
                // Old position and rotation are set equal to the new ones so render interpolation
                // does not sweep the view from the stand's creation point at the origin.
                camera.xo = camera.getX();
                camera.yo = camera.getY();
                camera.zo = camera.getZ();
                camera.setYRot(yaw);
                camera.yRotO = yaw;
                camera.setYHeadRot(yaw);
                camera.yHeadRotO = yaw;
                camera.yBodyRotO = yaw;
                camera.yBodyRot = yaw;
                camera.setXRot(pitch);
                camera.xRotO = pitch;
                mc.setCameraEntity(camera);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            } else {
                mc.setCameraEntity(mc.player);
                // After that the view follows the player, switching between first and third person
                // every 12 ticks of age.
                mc.options.setCameraType(age % 24 < 12 ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            }
            // The name is copied and cleared before grabbing, so each request is handled once; the
            // result message is logged.
            if (shot != null) {
                String n = shot;
                shot = null;
                Screenshot.grab(mc.gameDirectory, n + ".png", mc.getMainRenderTarget(),
                        m -> LogUtils.getLogger().info("GUARD_ATTACK_QA {}", m.getString()));
            }
        }
        if (done) {
            mc.stop();
        }
    }

    /**
     * Lowest priority so getNewDamage reflects changes made by other listeners. Only damage to the
     * current target whose direct source is a royal guard is counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre event) {
        if (enabled() && event.getEntity() == target
                && event.getSource().getDirectEntity() instanceof RoyalGuardEntity g) {
            hits++;
            // The game time of each contact, which tick 145 uses to require two contacts at least
            // 12 ticks apart.
            contacts.add(target.level().getGameTime());
            // A hit while the guard's attack age is below 8 counts as damage before blade contact.
            if (g.attackAge(0) < 8) {
                earlyDamage = true;
            }
            // The guard must credit the damage to the owner's server player. With the target's
            // armor at 0, each hit must deal exactly 8.
            check(event.getSource().getEntity() instanceof ServerPlayer p && p.getUUID().equals(owner),
                    "damage attributed to owner");
            check(Math.abs(event.getNewDamage() - 8.0f) < .001, "actual unarmored hit damage="
                    + event.getNewDamage());
            LogUtils.getLogger().info("GUARD_ATTACK_QA CONTACT age={} guard={} poseAge={} compact={} blade={} target={}",
                    age, g.getUUID(), g.attackAge(0), g.compactAttack(), RoyalGuardAttackPose.blade(g, g.attackAge(0),
                    g.compactAttack()), target.position());
        }
    }

    /**
     * Equips the full royal set before each escort starts; scenario 6 later removes the helmet and
     * expects the guards to be dismissed.
     */
    private static void armor(ServerPlayer p) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
    }

    /**
     * Builds or clears a 7-wide, 4-high wall at z 3, between the owner at z 0.5 and the target at
     * z 4.5, for x -3 to 3. Flag 2 sends the change to clients. The corridor at x 8.5 lies outside
     * it.
     */
    private static void wall(ServerPlayer p, boolean built) {
        for (int x = -3; x <= 3; x++) {
            for (int y = 80; y < 84; y++) {
                p.serverLevel()
                        .setBlock(new BlockPos(x, y, 3), (built ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState(), 2);
            }
        }
    }

    /**
     * Resets the world and counters for the scenario age / 180. It dismisses the escort, clears
     * the wall, replaces the target and restores the owner in survival at full health before
     * restarting the escort.
     */
    private static void scenario(ServerPlayer p) {
        RoyalGuardEscort.dismiss(owner);
        wall(p, false);
        if (target != null) {
            target.discard();
        }
        collisions = 0;
        compactSwings = 0;
        hits = 0;
        jumped = false;
        cooldownChecked = false;
        earlyDamage = false;
        interrupted = false;
        contacts.clear();
        swung.clear();
        previous.clear();
        armor(p);
        p.setGameMode(GameType.SURVIVAL);
        p.setHealth(p.getMaxHealth());
        // Clears hurt immunity left over from earlier scenarios.
        p.invulnerableTime = 0;
        // Scenario 4 moves owner and target to x 8.5, inside the lantern corridor built by setup,
        // where both swings are expected to be compact.
        double x = age / 180 == 4 ? 8.5 : .5;
        p.teleportTo(p.serverLevel(), x, 80, .5, 0, 0);
        p.setYHeadRot(0);
        p.yBodyRot = 0;
        p.setOnGround(true);
        p.setDeltaMovement(Vec3.ZERO);
        // Scenario 8 uses a silverfish, scenario 7 a baby husk, and the rest an adult husk. The
        // target stands 4 blocks in front of the owner, facing it.
        target = age / 180 == 8 ? new Silverfish(EntityType.SILVERFISH, p.serverLevel())
                : new Husk(EntityType.HUSK, p.serverLevel());
        if (age / 180 == 7) {
            ((Husk) target).setBaby(true);
        }
        // No AI, 100 health, zero armor and full knockback resistance keep the target in place and
        // make each hit a fixed loss, so two hits of 8 leave 84.
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        target.getAttribute(Attributes.ARMOR).setBaseValue(0);
        target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);
        target.setHealth(100);
        target.moveTo(x, 80, 4.5, 180, 0);
        p.serverLevel().addFreshEntity(target);
        RoyalGuardEscort.start(p, true);
    }

    /**
     * Freezes time at 3000 with the daylight cycle off, stops mob spawning and natural
     * regeneration, and lays a smooth stone floor at y 79. It prepares scenario 0 itself because
     * age is incremented before the t == 0 test, which first passes at age 180.
     */
    private static void setup(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        level.setDayTime(3000);
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, p.server);
        level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, p.server);
        for (int x = -12; x <= 14; x++) {
            for (int z = -10; z <= 18; z++) {
                level.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            }
        }
        // Corridor for scenario 4: sea lantern walls two blocks high at x 7 and 9, with a stone
        // brick ceiling at y 82 over x 8, for z -6 to 10.
        for (int z = -6; z <= 10; z++) {
            for (int y = 80; y < 82; y++) {
                for (int x : new int[]{7, 9}) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.SEA_LANTERN.defaultBlockState(), 2);
                }
            }
            level.setBlock(new BlockPos(8, 82, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
        }
        scenario(p);
        // The wolf and stand are never added to the level. They only probe validTarget, which must
        // reject the owner's own pet even when it targets the owner, armor stands, and the owner.
        Wolf w = new Wolf(EntityType.WOLF, level);
        w.setOwnerUUID(owner);
        w.setTarget(p);
        check(!RoyalGuardAttack.validTarget(p, w), "own pet excluded even with hostile target");
        ArmorStand stand = new ArmorStand(level, 0, 80, 0);
        check(!RoyalGuardAttack.validTarget(p, stand), "armor stands excluded");
        check(!RoyalGuardAttack.validTarget(p, p), "owner excluded");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void server(ServerTickEvent.Post event) {
        // Nothing runs until the client publishes owner.
        if (!enabled() || owner == null || done) {
            return;
        }
        ServerPlayer p = event.getServer().getPlayerList().getPlayer(owner);
        if (p == null) {
            return;
        }
        if (!ready) {
            setup(p);
            ready = true;
            return;
        }
        age++;
        // Each scenario runs for 180 ticks: s is the scenario index, t the tick within it.
        int s = age / 180, t = age % 180;
        // After nine scenarios (age 1620) the escort is dismissed, the totals are logged, and done
        // makes the client stop.
        if (age >= 9 * 180) {
            RoyalGuardEscort.dismiss(owner);
            LogUtils.getLogger().info("GUARD_ATTACK_QA SUMMARY passes={} failures={}", passes, failures);
            done = true;
            return;
        }
        if (t == 0) {
            scenario(p);
        }
        List<RoyalGuardEntity> guards = RoyalGuardEscort.guards(owner);
        // At tick 35 the owner keeps yaw 0 but is pitched at the target's bounding-box center so
        // the server ray should hit it. The order must start, and repeating it must report BUSY.
        if (t == 35) {
            Vec3 d = target.getBoundingBox().getCenter().subtract(p.getEyePosition());
            float pitch = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * 57.2957763671875);
            p.teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ(), 0, pitch);
            check(guards.size() == 2 && guards.stream().noneMatch(RoyalGuardEntity::isReserved), "two deployed guards");
            check(RoyalGuardAttack.aimedTarget(p) == target, "server ray selects visible target");
            var result = RoyalGuardAttack.order(p, RoyalGuardAttack.aimedTarget(p));
            check(result == RoyalGuardAttack.Result.STARTED, "order accepted: " + result);
            check(RoyalGuardAttack.order(p, target) == RoyalGuardAttack.Result.BUSY, "repeat cannot stack orders");
            check(!RoyalGuardEscort.canProtect(p), "defense disabled during joint order");
        }
        // Scenario 6 removes the helmet one tick after the order.
        if (t == 36 && s == 6) {
            p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
        for (RoyalGuardEntity g : guards) {
            // Only ordered, non-reserved guards are tracked. Shrinking the box by 0.015 ignores
            // guards that merely touch a surface.
            if (g.isOrdered() && !g.isReserved()) {
                if (!g.level().noCollision(g, g.getBoundingBox().deflate(.015))) {
                    collisions++;
                }
                Vec3 old = previous.put(g.getUUID(), g.position());
                if (old != null && old.distanceTo(g.position()) > .65) {
                    jumped = true;
                }
            }
            if (!g.isSwinging()) {
                continue;
            }
            // swung is cleared each scenario, so each guard's first swing is logged and counted
            // once. Two compact swings means both guards chose the compact attack.
            if (swung.add(g.getUUID())) {
                if (g.compactAttack()) {
                    compactSwings++;
                }
                LogUtils.getLogger()
                        .info("GUARD_ATTACK_QA SWING age={} compact={} at={} target={} yaw={}", age, g.compactAttack(),
                                g.position(), target.position(), g.getYRot());
            }
            int a = (int) g.attackAge(0);
            // Scenario 0 requests screenshots at attack ages 4, 8, 12 and 18; scenario 4 requests
            // one at age 8 in the corridor.
            if (s == 0 && Set.of(4, 8, 12, 18).contains(a) && captures.add(a)) {
                shot = "guard-attack-pose-" + a;
            }
            if (s == 4 && a == 8 && captures.add(108)) {
                shot = "guard-attack-corridor";
            }
            // At attack age 3, once per scenario, scenarios 1, 2, 3 and 5 disrupt the attack: a
            // recall, a wall built in the way, the target moved to z 12, or the target killed.
            // Scenarios 0, 4 and 6 onward are not disrupted here.
            if (a == 3 && !interrupted && s > 0 && s < 6 && s != 4) {
                interrupted = true;
                if (s == 1) {
                    check(RoyalGuardAttack.recall(p) == RoyalGuardAttack.Result.RECALLED, "recall during windup");
                }
                if (s == 2) {
                    wall(p, true);
                }
                if (s == 3) {
                    target.moveTo(.5, 80, 12, 180, 0);
                }
                if (s == 5) {
                    target.kill();
                }
            }
        }
        // In scenario 1, once the recalled order is no longer busy and before tick 115, a new
        // order must be refused with COOLDOWN.
        if (s == 1 && interrupted && !RoyalGuardAttack.busy(owner) && t < 115 && !cooldownChecked) {
            cooldownChecked = true;
            check(RoyalGuardAttack.order(p, target) == RoyalGuardAttack.Result.COOLDOWN,
                    "recall cannot refund four-second cooldown");
        }
        // Results are judged at tick 145. Scenarios 0, 4, 7 and 8 expect exactly two hits; the
        // disrupted ones expect none.
        if (t == 145) {
            boolean normal = s == 0 || s == 4 || s >= 7;
            check(hits == (normal ? 2 : 0), "hit count=" + hits + " expected=" + (normal ? 2 : 0));
            check(!earlyDamage, "no damage before blade contact");
            check(!RoyalGuardAttack.busy(owner), "bounded order completed");
            check(collisions == 0, "no authoritative body/block intersections=" + collisions);
            check(!jumped, "no teleport toward enemy");
            // Scenario 6 needs an empty guard list. Otherwise each guard must be reserved or have
            // a smaller z than the owner, which puts it behind the owner since the target lies
            // toward positive z.
            if (s == 6) {
                check(guards.isEmpty(), "removing armor dismisses guards and cancels attack");
            } else {
                check(guards.stream().allMatch(g -> g.isReserved() || g.getZ() < p.getZ()), "guards back behind owner");
                check(RoyalGuardEscort.canProtect(p), "defense restored after return");
            }
            if (normal) {
                check(Math.abs(target.getHealth() - 84.0f) < .001, "two real hits leave 84 health: " + target.getHealth());
                check(contacts.size() == 2 && contacts.get(1) - contacts.get(0) >= 12,
                        "impacts clear vanilla hurt immunity");
                // Both swings must be compact in the corridor and open everywhere else.
                check(compactSwings == (s == 4 ? 2 : 0), "correct open/compact attack selection=" + compactSwings);
            }
            if (s == 1) {
                check(cooldownChecked, "recall cooldown exercised");
            }
        }
    }
}
