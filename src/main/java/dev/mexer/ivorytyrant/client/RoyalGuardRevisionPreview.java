/*
 * Runs a scripted in-game check of the royal guard escort, active only when the system property
 * aegis.royal-guard.revision-preview is true: it creates a flat survival world from the title
 * screen, then drives the local player with simulated keys and forced rotations scheduled by tick.
 * The client and server tick handlers share static state. The client publishes owner once the
 * player exists; the server's first tick for that owner runs setup and sets ready, after which age
 * counts server ticks. Server code requests screenshots by writing shot, which the client grabs
 * and clears; done makes the client stop the game. The combat-only and navigation variants start
 * age at 349 and skip the walking phase.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.client.ClientModEvents;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalAbilities;
import dev.mexer.ivorytyrant.RoyalGuardAttack;
import dev.mexer.ivorytyrant.RoyalGuardEntity;
import dev.mexer.ivorytyrant.RoyalGuardEscort;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.WitherSkeleton;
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

/** Dedicated lifecycle, visual, pursuit/combat, recall, and navigation QA. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardRevisionPreview {

    private static boolean started;
    private static boolean ready;
    /**
     * Written by the server tick handler and read by the client tick handler, so these are
     * volatile.
     */
    private static volatile boolean done;
    private static volatile int age;
    private static volatile UUID owner;
    private static volatile String shot;
    private static Mob target;
    private static ArmorStand camera;
    /**
     * Thresholds at which the ability key has already been clicked, so that each press fires once.
     */
    private static final Set<Integer> presses = new HashSet<>();
    /**
     * Each guard's position on the previous server tick, used to detect jumps larger than normal
     * movement.
     */
    private static final Map<UUID, Vec3> previous = new HashMap<>();
    /**
     * Guards that were reserved on the previous tick. Reserve entries are counted only on the
     * transition, and a guard leaving reserve is not counted as a relocation.
     */
    private static final Set<UUID> hidden = new HashSet<>();
    private static final Map<UUID, Integer> hits = new HashMap<>();
    /**
     * Game time of each guard's last counted hit on the target, used to enforce the minimum gap
     * between hits.
     */
    private static final Map<UUID, Long> lastHit = new HashMap<>();
    private static int passes;
    private static int failures;
    private static int relocations;
    private static int reserves;
    private static int formationSamples;
    private static int inFormation;
    private static int recallHits;
    private static Vec3 start;
    private static Vec3 walkEnd;
    private static boolean targetMoved;
    private static final Map<UUID, Float> yawSamples = new HashMap<>();
    private static final Map<UUID, Double> turns = new HashMap<>();
    private static final Set<UUID> climbed = new HashSet<>();
    /**
     * Guards captured before the session is finished, because the escort's own list is empty
     * afterwards.
     */
    private static List<RoyalGuardEntity> fading = List.of();
    /**
     * Total hits at the moment the navigation target starts moving, so later hits can be
     * attributed to pursuit.
     */
    private static int hitsAtMoving;

    private static boolean combatOnly() {
        // Boolean.getBoolean is true only when the property equals "true" (case-insensitive). Each
        // call re-reads it.
        return Boolean.getBoolean("aegis.royal-guard.combat-only");
    }

    private static boolean navigation() {
        return Boolean.getBoolean("aegis.royal-guard.navigation-preview");
    }

    private static boolean enabled() { return Boolean.getBoolean("aegis.royal-guard.revision-preview"); }
    /**
     * Records one assertion: it bumps the pass or fail counter and logs the current age with the
     * message.
     */
    private static void check(boolean ok, String message) {
        if (ok) passes++; else failures++;
        LogUtils.getLogger().info("GUARD_REVISION_QA {} age={} {}", ok ? "PASS" : "FAIL", age, message);
    }

    @SubscribeEvent public static void client(ClientTickEvent.Post event) {
        if (!enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        // Dismisses the first-launch accessibility screen so the title screen appears and the run
        // can start unattended.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new TitleScreen());
        }
        // Runs once, guarded by started. It lowers render and simulation distance and opens a new
        // flat world with a fixed seed, so every run gets the same terrain.
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.renderDistance().set(4);
            mc.options.simulationDistance().set(5);
            mc.options.guiScale().set(2);
            mc.options.framerateLimit().set(60);
            mc.options.tutorialStep = TutorialSteps.NONE;
            mc.createWorldOpenFlows().createFreshLevel(
                    "guard-revision-" + System.currentTimeMillis(),
                    new LevelSettings("Guard movement and sustained combat", GameType.SURVIVAL,
                            false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241L, false, false), registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                    .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), mc.screen);
        }
        // Waits 35 client ticks after the player exists before publishing owner, which lets the
        // server handler begin setup.
        if (owner == null && mc.player != null && mc.player.tickCount > 35) {
            owner = mc.player.getUUID();
            mc.options.hideGui = true;
            mc.options.fov().set(75);
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        // Until the server has finished setup, nothing is driven. A run that finished while the
        // player is gone still stops here.
        if (mc.player == null || !ready) { if (done) mc.stop(); return; }
        // Forward is held during ticks 50–299 (first walk) and 710–854 (terrain course). Neither
        // window applies in navigation mode.
        boolean walk = !navigation()
                && (age >= 50 && age < 300 || age >= 710 && age < 855);
        mc.options.keyUp.setDown(walk);
        mc.options.keySprint.setDown(age >= 150 && age < 220);
        mc.player.setSprinting(age >= 150 && age < 220);
        // A three-tick jump at 270–272, then continuous jumping through 780–854 so the player
        // climbs the stepped ramp.
        mc.options.keyJump.setDown(!navigation()
                && (age >= 270 && age < 273 || age >= 780 && age < 855));
        // Yaw sweeps from 0 to 90 over ticks 220–244 at 3.6 degrees per tick: age 232 gives 43.2
        // and age 244 gives 86.4. From 350 it is reset to 0.
        float yaw = age < 220 ? 0F : age < 245 ? (age - 220) * 3.6F : 90F;
        if (age >= 350) yaw = 0F;
        // Between 390 and 679 this fixed rotation is skipped, leaving the player aimed by the
        // block below or holding its last rotation.
        if (age < 390 || age >= 680) {
            mc.player.setYRot(yaw); mc.player.setXRot(10F);
        }
        if (age >= 390 && age <= (navigation() ? 730 : 620) && target != null) {
            Vec3 d = target.getBoundingBox().getCenter().subtract(mc.player.getEyePosition());
            // Yaw is -atan2(dx, dz), so a target straight ahead on +Z gives 0. Pitch is positive
            // when the target is below the eye, which looks downward.
            mc.player.setYRot((float) (-Mth.atan2(d.x, d.z) * Mth.RAD_TO_DEG));
            mc.player.setXRot((float) (-Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG));
        }
        KeyMapping key = ClientModEvents.ACTIVATE_ARMOR_ABILITY;
        // The key is released every tick and clicked only on the ticks listed. The server later
        // expects activation by 400, an attack order by 418, and a recall by 672 (808 in
        // navigation mode).
        key.setDown(false);
        for (int t : new int[]{380, 410, navigation() ? 730 : 615}) if (age >= t && presses.add(t)) {
            KeyMapping.click(key.getKey()); key.setDown(true);
        }
        // Tick windows during which the view switches to a detached camera for close-up shots of
        // the guards.
        boolean inspect = navigation()
                ? age >= 400 && age <= 408 || age >= 510 && age <= 522
                        || age >= 680 && age <= 692
                : age < 48 || age >= 388 && age <= 408 || age >= 425 && age < 452
                        || age >= 648 && age <= 700;
        if (inspect) {
            // A client-side armor stand created here is only ever used as the camera entity and is
            // reused across windows.
            if (camera == null) camera = new ArmorStand(mc.level, 0, 0, 0);
            // The focus sits 1.1 blocks behind the player, or 2.2 ahead toward the target during
            // 425–451. The eye is offset up and to the side of it.
            Vec3 focus = mc.player.position().add(0, 1.05,
                    age >= 425 && age < 452 ? 2.2 : -1.1);
            Vec3 eye = focus.add(-3.3, 1.1, 4.3);
            Vec3 d = focus.subtract(eye);
            if (navigation()) {
                focus = mc.player.position().add(0, 1.0, 2.0);
                eye = focus.add(6.0, 4.0, 6.0);
                d = focus.subtract(eye);
                // In the first navigation window, the camera frames the non-reserved guard with
                // the smallest X within 12 blocks. If there is none, it keeps the wider shot.
                if (age <= 408) {
                    RoyalGuardEntity subject = mc.level.getEntitiesOfClass(
                            RoyalGuardEntity.class, mc.player.getBoundingBox().inflate(12),
                            g -> !g.isReserved()).stream()
                            .min(Comparator.comparingDouble(Entity::getX)).orElse(null);
                    if (subject != null) {
                        focus = subject.position().add(0, 1.1, 0);
                        eye = focus.add(-2.8, 0.4, 1.4);
                        d = focus.subtract(eye);
                    }
                }
            }
            float cy = (float) (-Mth.atan2(d.x, d.z) * Mth.RAD_TO_DEG);
            float cp = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            // Subtracting the stand's eye height places its eye exactly at the computed point.
            // Copying current values into the previous-position and previous-rotation fields stops
            // the renderer interpolating from where the camera was on the last tick.
            camera.setPos(eye.x, eye.y - camera.getEyeHeight(), eye.z);
            camera.xo = camera.getX(); camera.yo = camera.getY(); camera.zo = camera.getZ();
            camera.setYRot(cy); camera.yRotO = cy; camera.setXRot(cp); camera.xRotO = cp;
            camera.setYHeadRot(cy); camera.yHeadRotO = cy; camera.yBodyRot = camera.yBodyRotO = cy;
            mc.setCameraEntity(camera);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        } else {
            mc.setCameraEntity(mc.player);
            // After tick 808 in navigation mode, the view returns to first person with the GUI
            // visible for the HUD screenshot at 814.
            mc.options.setCameraType(navigation() && age >= 808
                    ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_FRONT);
        }
        if (navigation() && age >= 808) mc.options.hideGui = false;
        if (shot != null) {
            // The name is copied and shot is cleared before grabbing, so each request produces one
            // image even though the server thread may set it again.
            String name = shot; shot = null;
            Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                    m -> LogUtils.getLogger().info("GUARD_REVISION_QA {}", m.getString()));
        }
        if (done) mc.stop();
    }

    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        // Counts only positive damage to the current target whose direct source is a guard. Damage
        // from the player or from a guard's projectiles or indirect sources is ignored.
        if (!enabled() || event.getEntity() != target || event.getNewDamage() <= 0F) return;
        if (event.getSource().getDirectEntity() instanceof RoyalGuardEntity guard) {
            hits.merge(guard.getUUID(), 1, Integer::sum);
            long t = guard.level().getGameTime();
            Long prior = lastHit.put(guard.getUUID(), t);
            // Two counted hits from one guard must be at least 30 game ticks apart. Hits at 1000
            // and then 1020 log a FAIL, while 1000 and then 1030 pass.
            check(prior == null || t - prior >= 30, "one damage event per swing");
            LogUtils.getLogger().info("GUARD_REVISION_QA HIT guard={} damage={} health={} pos={}",
                    guard.getUUID(), event.getNewDamage(), target.getHealth(), target.position());
        }
    }

    private static void armor(ServerPlayer p) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
    }

    private static void place(ServerPlayer p) {
        // Puts the player at the centre of block (0, 80, 0), standing on the y=79 platform, facing
        // +Z with pitch 10. Motion is zeroed so each phase starts from rest.
        p.teleportTo(p.serverLevel(), .5, 80, .5, 0, 10);
        p.setYHeadRot(0); p.yBodyRot = 0; p.setDeltaMovement(Vec3.ZERO); p.setOnGround(true);
    }

    private static void setup(ServerPlayer p) {
        var level = p.serverLevel();
        // Fixes the time at 3000 with the daylight cycle off, and turns off mob spawning so only
        // the scripted target appears.
        level.setDayTime(3000);
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, p.server);
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
        // Lays a smooth-stone floor spanning x −35..10 and z −10..65 at y=79. Flag 2 sends the
        // change to clients without neighbour updates.
        for (int x = -35; x <= 10; x++) for (int z = -10; z <= 65; z++)
            level.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
        // start is recorded after placement so the walk-distance check measures from the same
        // fixed point.
        armor(p); place(p); start = p.position();
        RoyalGuardEscort.start(p, true);
        // Starting at 349 means the next tick's increment lands on 350, where the combat or
        // navigation setup runs.
        if (Boolean.getBoolean("aegis.royal-guard.combat-only") || navigation()) age = 349;
        ready = true;
    }

    /**
     * The first call for the owner only performs setup. Age advances from the following tick, and
     * navigation mode hands every tick to its own course.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void server(ServerTickEvent.Post event) {
        if (!enabled() || owner == null || done) return;
        ServerPlayer p = event.getServer().getPlayerList().getPlayer(owner);
        if (p == null) return;
        if (!ready) { setup(p); return; }
        age++;
        if (navigation()) { navigationCourse(p); return; }
        List<RoyalGuardEntity> guards = RoyalGuardEscort.guards(owner);
        // Movement is sampled during the first walk (60–339) and the terrain course (730–869)
        // only.
        boolean measure = age >= 60 && age < 340 || age >= 730 && age < 870;
        for (RoyalGuardEntity guard : guards) {
            Vec3 old = previous.put(guard.getUUID(), guard.position());
            if (measure) {
                if (guard.isReserved() && !hidden.contains(guard.getUUID())) reserves++;
                // A visible guard that moves more than 0.8 blocks horizontally in one tick counts
                // as a relocation rather than a step.
                if (!guard.isReserved() && !hidden.contains(guard.getUUID()) && old != null
                        && guard.position().subtract(old).horizontalDistance() > .8) relocations++;
            }
            if (guard.isReserved()) hidden.add(guard.getUUID()); else hidden.remove(guard.getUUID());
        }
        // Formation is sampled only while exactly two guards exist, during ticks 90–219. Each
        // guard must sit 0.5–1.8 blocks to either side of the player (within 0.65 of 1.15) and
        // trail by 0.2–2.7 blocks along Z.
        if (age >= 90 && age < 220 && guards.size() == 2) {
            formationSamples++;
            boolean both = true;
            for (RoyalGuardEntity g : guards) both &= !g.isReserved() && !g.isCompact()
                    && Math.abs(Math.abs(g.getX() - p.getX()) - .575 * 2) < .65
                    && p.getZ() - g.getZ() > .2 && p.getZ() - g.getZ() < 2.7;
            if (both) inFormation++;
        }
        if (age % 40 == 0) LogUtils.getLogger().info(
                "GUARD_REVISION_QA positions age={} player={} guards={}", age, p.position(),
                guards.stream().map(g -> g.position() + " reserve=" + g.isReserved()
                        + " order=" + g.isOrdered() + " swing=" + g.isSwinging()).toList());
        if (age == 35) shot = "guard-revision-rest";
        if (age == 140) { walkEnd = p.position(); shot = "guard-revision-walking"; }
        if (age == 205) shot = "guard-revision-sprint";
        // With, for example, 130 samples, more than 91 must be in formation. The walk must also
        // have covered more than 12 blocks by tick 140.
        if (age == 335) {
            check(walkEnd.distanceTo(start) > 12, "real walking input covered distance");
            check(inFormation > formationSamples * .7, "wide moving formation " + inFormation + "/" + formationSamples);
            check(reserves == 0 && relocations == 0, "no walking relocations: reserve=" + reserves + " jumps=" + relocations);
            shot = "guard-revision-returned";
        }
        // The escort is dismissed and the player is reset. An AI-less husk with 200 health and no
        // armour is placed 4 blocks ahead, facing the player.
        if (age == 350) {
            RoyalGuardEscort.dismiss(owner); place(p); previous.clear(); hidden.clear();
            target = new Husk(EntityType.HUSK, p.serverLevel());
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            target.getAttribute(Attributes.ARMOR).setBaseValue(0);
            target.setHealth(200); target.setNoAi(true);
            target.moveTo(.5, 80, 4.5, 180, 0); p.serverLevel().addFreshEntity(target);
        }
        // These blocks are keyed to exact ages, so their textual order does not matter.
        if (age == 400) check(RoyalAbilities.isActive(p), "G activated real 30-second session");
        if (age == 394) shot = "guard-polish-appearing";
        if (age == 407) {
            check(guards.size() == 2 && guards.stream().noneMatch(RoyalGuardEntity::isAppearing),
                    "manifestation completes before command");
            shot = "guard-polish-ready-grip";
        }
        if (age == 418) {
            check(RoyalGuardAttack.busy(owner), "G ordered attacks");
            // The husk gains AI and targets the player, so it moves and can be knocked back while
            // the guards attack.
            target.setNoAi(false); target.setTarget(p);
        }
        // Any displacement beyond 0.5 blocks from the spawn point (squared distance above 0.25)
        // marks the target as having moved.
        if (age >= 420 && target != null
                && target.position().distanceToSqr(new Vec3(.5, 80, 4.5)) > .25) targetMoved = true;
        if (age == 445) shot = "guard-revision-combat";
        if (age == 610) {
            check(hits.size() == 2 && hits.values().stream().allMatch(n -> n >= 2), "both guards hit repeatedly: " + hits);
            check(targetMoved, "target moved with real AI and knockback");
            check(RoyalGuardAttack.busy(owner), "order persists beyond first pair of swings");
        }
        // The recall click happens at 615. From 620 the hit total is frozen as a baseline and the
        // husk stops moving.
        if (age == 620) { recallHits = hits.values().stream().mapToInt(n -> n).sum(); target.setNoAi(true); }
        if (age == 672) {
            check(hits.values().stream().mapToInt(n -> n).sum() == recallHits, "G recall while aimed at mob cancels further damage");
            check(!RoyalGuardAttack.busy(owner), "guards returned after recall");
            shot = "guard-revision-recalled";
        }
        if (age == 680 && combatOnly()) {
            // Finishing the session should empty the escort immediately while the captured guards
            // keep fading.
            fading = List.copyOf(guards); RoyalAbilities.finish(p);
            check(!RoyalGuardAttack.busy(owner) && RoyalGuardEscort.guards(owner).isEmpty(),
                    "dismissal detaches gameplay immediately");
            check(fading.size() == 2 && fading.stream().allMatch(g -> g.isDismissing() && !g.isRemoved()),
                    "visible guards enter finite dismissal");
        }
        if (age == 686 && combatOnly()) {
            // Partway through dismissal, each captured guard's alpha at partial tick 0 must lie
            // strictly between 0 and 1.
            check(fading.stream().allMatch(g -> g.manifestationAlpha(0) > 0 && g.manifestationAlpha(0) < 1),
                    "mid-dismissal alpha between zero and one");
            shot = "guard-polish-dissolving";
        }
        if (age == 699 && combatOnly()) {
            check(fading.stream().allMatch(Entity::isRemoved), "all visual tails removed, no orphan guards");
            check(hits.values().stream().mapToInt(Integer::intValue).sum() == recallHits, "no damage during dismissal");
            LogUtils.getLogger().info("GUARD_REVISION_QA SUMMARY passes={} failures={} hits={}", passes, failures, hits);
            done = true; return;
        }
        // Combat-only runs end after the dismissal checks and never reach the terrain course.
        if (age >= 680 && combatOnly()) return;
        if (age == 690) {
            // The terrain course builds two-high brick walls at x = −1 and x = 1 for z 3..9,
            // forming a corridor.
            if (target != null) target.discard(); RoyalAbilities.finish(p); place(p); previous.clear(); hidden.clear();
            for (int z = 3; z < 10; z++) for (int y = 80; y < 82; y++) for (int x : new int[]{-1, 1})
                    p.serverLevel().setBlock(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            for (int z = 12; z <= 25; z++) for (int x = -3; x <= 3; x++) {
                // The ramp height is min(3, (z − 12) / 2 + 1), giving 1 at z 12–13, 2 at z 14–15,
                // and 3 from z 16 to 25.
                int h = Math.min(3, (z - 12) / 2 + 1);
                for (int y = 80; y < 80 + h; y++)
                    p.serverLevel().setBlock(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            }
            // A fresh escort is started for the course. The player walks from 710 and jumps from
            // 780.
            RoyalGuardEscort.start(p, true);
        }
        if (age == 788) shot = "guard-revision-corridor";
        if (age == 870) {
            check(guards.size() == 2, "both debug guards present on terrain course");
            check(reserves == 0 && relocations == 0, "course has no recovery teleports: reserve=" + reserves + " jumps=" + relocations);
            shot = "guard-revision-terrain";
        }
        if (age == 900) {
            // Ends the full run: the escort is dismissed, the summary is logged, and done makes
            // the client stop.
            RoyalGuardEscort.dismiss(owner);
            LogUtils.getLogger().info("GUARD_REVISION_QA SUMMARY passes={} failures={} formation={}/{} hits={}",
                    passes, failures, inFormation, formationSamples, hits);
            done = true;
        }
    }

    /**
     * The navigation course runs from tick 350. It raises a one-block brick shelf carrying the
     * target and places a small pillar between the player and the shelf. It then tracks climbing,
     * jumps, reserves and turning while the guards attack, first a static target and then a moving
     * one.
     */
    private static void navigationCourse(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (age == 350) {
            RoyalGuardEscort.dismiss(owner);
            place(p);
            // Bricks at y=80 over x −4..4 and z 3..9 form a shelf one block above the floor.
            for (int x = -4; x <= 4; x++) for (int z = 3; z <= 9; z++) {
                level.setBlock(new BlockPos(x, 80, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            }
            // A 2×2 pillar, two blocks tall, at x −2..−1 and z 1..2 sits in the path to the shelf.
            for (int x = -2; x <= -1; x++) for (int z = 1; z <= 2; z++) {
                for (int y = 80; y <= 81; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
                }
            }
            // A 400-health wither skeleton without AI stands on top of the shelf, so guards must
            // climb to reach it.
            target = new WitherSkeleton(EntityType.WITHER_SKELETON, level);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400);
            target.setHealth(400); target.setNoAi(true);
            target.moveTo(.5, 81, 4.5, 180, 0); level.addFreshEntity(target);
        }
        List<RoyalGuardEntity> guards = RoyalGuardEscort.guards(owner);
        if (age == 400) {
            check(RoyalAbilities.isActive(p), "G activated");
            // The session duration must be 600 ticks, which is 20 ticks per second for 30 seconds.
            check(RoyalAbilities.snapshot(p).durationTicks() == 20 * 30, "30-second authoritative duration");
        }
        if (age == 407) shot = "guard-polish-grip-close";
        if (age == 418) check(RoyalGuardAttack.busy(owner), "G attack accepted across shelf");
        if (age >= 419 && age < 730) {
            for (RoyalGuardEntity guard : guards) {
                // A guard above y=80.9 is standing on the shelf top at y=81.
                if (guard.getY() > 80.9) climbed.add(guard.getUUID());
                Vec3 old = previous.put(guard.getUUID(), guard.position());
                if (guard.isReserved()) reserves++;
                // Here the jump threshold is 1.5 blocks of full 3D distance, looser than the
                // walking phase's 0.8 horizontal.
                if (old != null && old.distanceTo(guard.position()) > 1.5) relocations++;
                Float yaw = yawSamples.put(guard.getUUID(), guard.getYRot());
                // Yaw changes are wrapped before summing, so a turn from 170 to −170 adds 20
                // degrees, not 340.
                if (yaw != null) turns.merge(guard.getUUID(),
                        (double) Math.abs(Mth.wrapDegrees(guard.getYRot() - yaw)), Double::sum);
            }
        }
        // Logs each guard's path progress as the next node index over the node count, or "none"
        // when there is no path.
        if (age % 20 == 0 && age >= 420) LogUtils.getLogger().info(
                "GUARD_NAV_QA age={} target={} guards={}", age, target.position(),
                guards.stream().map(g -> g.position() + " yaw=" + g.getYRot()
                        + " swing=" + g.isSwinging() + " ordered=" + g.isOrdered()
                        + " path=" + (g.getNavigation().getPath() == null ? "none" :
                        g.getNavigation().getPath().getNextNodeIndex() + "/"
                                + g.getNavigation().getPath().getNodeCount())).toList());
        if (age == 520) {
            check(climbed.size() == 2, "both climbed shelf around obstacle: " + climbed.size());
            check(hits.size() == 2, "both reached and hit raised target: " + hits);
            // Each guard may accumulate at most 540 degrees of turning while approaching the
            // static target.
            check(turns.values().stream().allMatch(v -> v < 360 * 1.5),
                    "no repeated full rotations on static approach: " + turns);
            shot = "guard-navigation-shelf";
            // Hits are snapshotted before the target gets AI, so the 690 check can require at
            // least two hits during pursuit.
            hitsAtMoving = hits.values().stream().mapToInt(n -> n).sum();
            target.setNoAi(false); target.setTarget(p);
        }
        if (age == 690) {
            check(RoyalAbilities.isActive(p), "session still active after old 12-second limit");
            check(hits.size() == 2 && hits.values().stream().allMatch(n -> n >= 2),
                    "both keep attacking moving target: " + hits);
            check(hits.values().stream().mapToInt(n -> n).sum() >= hitsAtMoving + 2, "new hits during pursuit");
            check(reserves == 0 && relocations == 0, "no hidden recovery or teleports: " + reserves + "/" + relocations);
            shot = "guard-navigation-moving-target";
        }
        if (age == 735) {
            // The recall click happens at 730. The target is frozen and the hit total is
            // snapshotted to check that no damage follows.
            target.setNoAi(true);
            recallHits = hits.values().stream().mapToInt(n -> n).sum();
        }
        if (age == 808) {
            check(hits.values().stream().mapToInt(n -> n).sum() == recallHits, "no hits after recall");
            check(!RoyalGuardAttack.busy(owner), "returned after recall");
            LogUtils.getLogger().info("GUARD_NAV_QA SUMMARY passes={} failures={} hits={} turns={}",
                    passes, failures, hits, turns);
            // After the summary the session is finished. The client then shows the HUD, takes the
            // screenshot at 814, and stops after done is set at 824.
            RoyalAbilities.finish(p);
        }
        if (age == 814) shot = "guard-navigation-hud";
        if (age == 824) done = true;
    }
}
