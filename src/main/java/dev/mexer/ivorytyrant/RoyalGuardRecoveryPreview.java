/*
 * A scripted smoke run of a blocked guard recall that only acts when a JVM system property is set.
 * The client tick handler leaves the onboarding screen, creates a flat survival world, films from
 * a fixed armor-stand camera and takes screenshots within set age windows. The server tick handler
 * builds the arena once and then advances an age counter that triggers orders, obstructions,
 * recalls and checks, logging each result. The client sets owner and the server reads it; the
 * server sets ready, age, recovering and done, which the client reads. The client stops the game
 * after the server sets done.
 */
package dev.mexer.ivorytyrant;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.ServerTickEvent;

import java.util.HashSet;
import java.util.List;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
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
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Disposable client-windowed smoke for a blocked recall. It proves the recall
 * command returns immediately, stale orders are cleared, both original guards
 * are collision-safe again, and blocked recovery cannot keep attacking while
 * the authority timer continues.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardRecoveryPreview {
    /**
     * Set once the world-creation request has been made, so only one world is created per run.
     */
    private static boolean started;
    /**
     * Becomes true after the server has built the arena; until then the client neither places the
     * camera nor takes screenshots.
     */
    private static boolean ready;
    private static volatile boolean done;
    /**
     * Counts server ticks after setup, starting with the tick after ready is set. The client reads
     * it from another thread, so it compares against ranges rather than exact values.
     */
    private static volatile int age;
    private static UUID owner;
    /**
     * UUID of the first guard, which is walled in at age 35; the client tracks its fade and
     * reappearance by this id.
     */
    private static volatile UUID recovering;
    private static ArmorStand camera;
    private static Husk target;
    private static List<RoyalGuardEntity> guards;
    private static int passes;
    private static int failures;
    /**
     * Game time when the ability was activated; the age-175 check uses it to work out the expected
     * remaining ticks.
     */
    private static long startedAt;
    private static volatile boolean sawFade;
    private static volatile boolean sawReappear;
    /**
     * Names already captured; add returns false for a repeat, so each screenshot is taken only
     * once even though its age window spans many ticks.
     */
    private static final Set<String> pictures = new HashSet<>();

    private static boolean enabled() {
        // Boolean.getBoolean is false when the property is absent, so both handlers do nothing in
        // ordinary runs.
        return Boolean.getBoolean("aegis.royal-guard.recovery-preview");
    }

    /**
     * Each call adds to exactly one of the two counters and logs the current age, so a failure can
     * be matched to its step.
     */
    private static void check(boolean ok, String message) {
        if (ok) passes++;
        else failures++;
        LogUtils.getLogger().info("GUARD_RETURN_QA {} age={} {}", ok ? "PASS" : "FAIL", age, message);
    }

    @SubscribeEvent
    public static void client(ClientTickEvent.Post event) {
        if (!enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        // Onboarding is turned off and replaced by the title screen, because world creation below
        // starts only from the title screen.
        if (mc.screen instanceof AccessibilityOnboardingScreen
                && mc.getOverlay() == null) {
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
            // The timestamp gives each run a fresh save, and the flat preset with a fixed seed
            // keeps the terrain the same between runs.
            mc.createWorldOpenFlows().createFreshLevel(
                    "guard-return-" + System.currentTimeMillis(),
                    new LevelSettings("Guard recovery QA", GameType.SURVIVAL, false,
                            Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(5241L, false, false),
                    r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT)
                            .value().createWorldDimensions(),
                    mc.screen);
        }
        // Waiting 35 player ticks lets the integrated server register the player before the server
        // handler starts looking it up by this id.
        if (owner == null && mc.player != null && mc.player.tickCount > 35) owner = mc.player.getUUID();
        // If done is already set when the player is gone, the client still shuts down instead of
        // waiting forever.
        if (mc.player == null || !ready) {
            if (done) {
                mc.setCameraEntity(mc.player);
                mc.stop();
            }
            return;
        }
        if (camera == null) {
            // The stand is never added to the level; it exists only as a camera entity at (-6,
            // 81.5, 4), looking toward (-0.5, 80.8, -1), between the glass box and the target.
            camera = new ArmorStand(mc.level, -6.0, 81.5, 4.0);
            Vec3 delta = new Vec3(-0.5, 80.8, -1.0).subtract(camera.getEyePosition());
            // The factor converts radians to degrees. Yaw uses -atan2(dx, dz) to follow the game's
            // rotation convention, and pitch is negative when looking down.
            float yaw = (float) (-Mth.atan2(delta.x, delta.z) * 57.2957763671875);
            float pitch = (float) (-Mth.atan2(delta.y, delta.horizontalDistance()) * 57.2957763671875);
            camera.setYRot(yaw);
            // Setting the previous rotation and position to the current values keeps the first
            // rendered frame from interpolating from zero.
            camera.yRotO = yaw;
            camera.setYHeadRot(yaw);
            camera.setXRot(pitch);
            camera.xRotO = pitch;
            camera.xo = camera.getX();
            camera.yo = camera.getY();
            camera.zo = camera.getZ();
        }
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(camera);
        // Shortly after the age-35 recall, this captures the guard trapped in glass.
        if (age >= 68 && age < 90) picture(mc, "01-blocked-return");
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof RoyalGuardEntity g && g.getUUID().equals(recovering)) {
                // Alpha is read with partial tick 0; a value strictly between 0.2 and 0.8 means
                // the guard is caught mid-transition rather than fully shown or hidden.
                float alpha = g.manifestationAlpha(0f);
                if (age > 100 && g.isDismissing() && alpha > 0.2 && alpha < 0.8) {
                    sawFade = true;
                    picture(mc, "02-recovery-fade");
                }
                if (age > 100 && g.isAppearing() && alpha > 0.2 && alpha < 0.8) {
                    sawReappear = true;
                    picture(mc, "03-safe-reappearance");
                }
            }
        }
        if (age >= 175 && age < 185) picture(mc, "04-formation-restored");
        if (done) {
            mc.setCameraEntity(mc.player);
            mc.stop();
        }
    }

    private static void picture(Minecraft mc, String name) {
        if (pictures.add(name))
            Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                    m -> LogUtils.getLogger().info("GUARD_RETURN_QA {}", m.getString()));
    }

    /**
     * The lowest priority makes this run after other handlers for the same tick, so checks see
     * that tick's mod logic already applied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void server(ServerTickEvent.Post event) {
        if (!enabled() || owner == null || done) return;
        ServerPlayer p = event.getServer().getPlayerList().getPlayer(owner);
        if (p == null) return;
        // Setup takes a whole tick and age stays 0, so ages below are counted from the first tick
        // after setup.
        if (!ready) {
            setup(p);
            ready = true;
            return;
        }
        age++;
        // Normal order first, then the first guard is moved into a 3x3 glass shell whose walls
        // span x and z from -4 to -2 and whose roof is at y=82. The floor is the stone at y=79,
        // leaving an enclosed interior column at block (-3, -3), where the guard is deployed.
        if (age == 35) {
            check(RoyalGuardAttack.order(p, target) == RoyalGuardAttack.Result.STARTED,
                    "Start a normal two-guard order");
            RoyalGuardEntity g = guards.get(0);
            recovering = g.getUUID();
            // Enclose the first guard in glass so it cannot walk back to formation.
            for (int x = -4; x <= -2; x++)
                for (int z = -4; z <= -2; z++)
                    for (int y = 80; y <= 82; y++)
                        if (x == -4 || x == -2 || z == -4 || z == -2 || y == 82)
                            p.serverLevel().setBlock(new BlockPos(x, y, z),
                                    Blocks.GLASS.defaultBlockState(), 2);
            g.deploy(new Vec3(-2.5, 80.0, -2.5), 0f);
            RoyalGuardAttack.recall(p);
            // The recall must clear the busy state on the same tick, before the guard has
            // physically returned.
            check(!RoyalGuardAttack.busy(owner), "Recall immediately releases busy state");
        }
        // Thirty-five ticks after the recall, the trapped guard must still be walking back, not
        // yet fading out, while its partner already provides protection.
        if (age == 70) {
            check(guards.get(0).isReturning() && !guards.get(0).isDismissing(),
                    "No instant teleport from a short obstruction");
            check(RoyalGuardEscort.canProtect(p), "Ready partner protects during blocked return");
        }
        if (age == 175) {
            check(guards.stream().allMatch(RoyalGuardAttack::ready), "Both original guards ready after recovery");
            check(guards.equals(RoyalGuardEscort.guards(owner)), "Recovery kept the same two entities");
            check(guards.stream().allMatch(g -> RoyalGuardPlacement.safe(g, g.position())),
                    "Both standing in collision-safe positions");
            check(sawFade && sawReappear, "Client saw smooth disappearance and reappearance");
            check(target.getHealth() == 200f, "No attacks resumed after recall");
            IvoryNetwork.AuthorityState state = RoyalAbilities.snapshot(p);
            // 600 ticks is 30 seconds at 20 ticks per second. If 176 game ticks have passed since
            // startedAt, exactly 424 must remain, so any pause or refresh during recovery fails
            // this check.
            check(state.active() && state.remainingTicks() == 600L - (p.level().getGameTime() - startedAt),
                    "Recovery did not extend 30-second ability");
        }
        // With the first guard reserved, a new order must go only to the second guard, and
        // protection must stay off while it attacks.
        if (age == 190) {
            guards.get(0).reserve();
            check(RoyalGuardAttack.order(p, target) == RoyalGuardAttack.Result.STARTED,
                    "Only available guard accepts the next command");
            check(!guards.get(0).isOrdered() && guards.get(1).isOrdered(),
                    "One assigned participant, no hidden second attacker");
            check(!RoyalGuardEscort.canProtect(p), "Protection stays off while that guard attacks");
        }
        // After the attack has had 55 ticks, the first guard is forced back into return and
        // recovery so that the ability ends during that recovery.
        if (age == 245) {
            check(target.getHealth() < 200f, "Available guard actually reached and hit target");
            RoyalGuardAttack.recall(p);
            guards.get(0).returnToFormation();
            guards.get(0).recoverReturn();
        }
        // Ending the ability four ticks into recovery must hold, and an immediate reactivation
        // must be refused.
        if (age == 249) {
            RoyalAbilities.finish(p);
            check(!RoyalAbilities.isActive(p), "Ability can end during emergency fade");
            RoyalAbilities.tryActivate(p);
            check(!RoyalAbilities.isActive(p), "Ending does not refund authority or allow immediate resummon");
        }
        // Thirty-one ticks after the ability ends, both guards must be removed; setting done then
        // stops the server handler and lets the client quit.
        if (age == 280) {
            check(guards.stream().allMatch(Entity::isRemoved), "No resurrection after ability dismissal");
            LogUtils.getLogger().info(
                    "GUARD_RETURN_QA SUMMARY passes={} failures={} betterCombat={} fade={} reappear={}",
                    passes, failures, ModList.get().isLoaded("bettercombat"), sawFade, sawReappear);
            done = true;
        }
    }

    /**
     * Builds a repeatable arena: fixed daytime with the daylight cycle and mob spawning off, a
     * 15x15 stone floor at y=79, and the player at (0.5, 80, 0.5) facing yaw 0 in the full royal
     * armor set.
     */
    private static void setup(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        level.setDayTime(3000L);
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING)
                .set(false, p.server);
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT)
                .set(false, p.server);
        for (int x = -7; x <= 7; x++)
            for (int z = -7; z <= 7; z++)
                level.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
        p.teleportTo(level, 0.5, 80.0, 0.5, 0f, 0f);
        p.setYHeadRot(0f);
        p.yBodyRot = 0f;
        p.setOnGround(true);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
        // The husk has no AI, 200 health and full knockback resistance, so it stays two blocks in
        // front of the player and any lost health shows that a guard attacked.
        target = new Husk(EntityType.HUSK, level);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
        target.setHealth(200f);
        target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        target.moveTo(0.5, 80.0, 2.5, 180f, 0f);
        level.addFreshEntity(target);
        // startedAt is taken right after activation, and the guard list is read from the escort
        // now, so later checks compare against these same two entities.
        RoyalAbilities.tryActivate(p);
        startedAt = level.getGameTime();
        guards = RoyalGuardEscort.guards(owner);
    }
}
