/*
 * Runs a scripted, self-checking test of guard damage interception inside a real client and
 * integrated server, and only when the block-preview system property is true. The client tick
 * handler leaves the onboarding screen and creates a fresh flat world from the title screen. It
 * records the local player's UUID, then switches camera and takes screenshots at fixed values of
 * age. The server tick handler builds an arena on its first tick with that player and then
 * advances age by one each tick, firing scripted hits whose outcomes check tallies as passes or
 * failures. The damage handlers capture, for the owner only, the shield-blocked amount and the
 * final damage that those checks read. Setting done at age 465 makes the client stop the game.
 */
package dev.mexer.ivorytyrant.client;

import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalGuardEntity;
import dev.mexer.ivorytyrant.RoyalGuardEscort;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.DamageBridge;
import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.ServerTickEvent;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalGuardBlockPreview {
    /**
     * Set when world creation is requested, so a later return to the title screen doesn't start a
     * second world.
     */
    private static boolean started;
    /**
     * False until setup has built the arena. The tick that runs setup returns early, so age starts
     * counting on the following tick.
     */
    private static boolean ready;
    /**
     * Written by the server tick handler and read by the client tick handler, which stops the game
     * once it is set.
     */
    private static volatile boolean done;
    /**
     * Count of server ticks since setup. The server script switches on it, and the client handler
     * reads it to time camera changes and screenshots.
     */
    private static volatile int age;
    /**
     * Null until the local player has existed for more than 35 ticks. Until then the server
     * handler does nothing and the damage handlers ignore every entity.
     */
    private static volatile java.util.UUID owner;
    private static int failures;
    private static int passes;
    /**
     * Zombie with no AI that cannot be hurt. It only serves as the source of melee, explosion,
     * sonic boom and arrow damage, and its position decides the direction each hit comes from.
     */
    private static net.minecraft.world.entity.monster.Zombie attacker;
    /**
     * Reset to -1 before each scripted hit, so -1 means no damage event arrived, while 0 means an
     * event arrived with nothing blocked.
     */
    private static float recordedBlocked;
    private static float recordedDamage;
    private static boolean receivedDamageEvent;
    /**
     * Offhand shield durability taken after the vanilla shield test, compared after the axe hit.
     */
    private static int shieldBefore;
    /**
     * True only around the single hurt call at age 375, during which incoming damage to the owner
     * is cancelled.
     */
    private static boolean cancelledTest;
    private static net.minecraft.world.entity.projectile.Arrow actualArrow;
    /**
     * Last age for which the client acted. Several client ticks can see the same age, and this
     * keeps each log and screenshot to one per age.
     */
    private static int lastCaptureAge;
    /**
     * Position at age 80 of a guard that was not intercepting. With more than one such guard, the
     * last one in the list wins.
     */
    private static net.minecraft.world.phys.Vec3 unselectedStart;
    private static java.util.UUID interceptorId;

    /**
     * Read on every call, so the property can be checked at any time. Boolean.getBoolean is true
     * only when the property's value is "true", ignoring case.
     */
    private static boolean enabled() {
        return Boolean.getBoolean("aegis.royal-guard.block-preview");
    }

    /**
     * Tallies the outcome and logs it with a fixed prefix, so a run can be judged by searching the
     * log.
     */
    private static void check(boolean value, String message) {
        if (value) passes++; else failures++;
        com.mojang.logging.LogUtils.getLogger().info("GUARD_BLOCK_QA {}: {}", value ? "PASS" : "FAIL", message);
    }

    /**
     * Saves the current main render target as name.png through the vanilla screenshot helper and
     * logs the helper's result message.
     */
    private static void capture(String name) {
        var mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                message -> com.mojang.logging.LogUtils.getLogger().info("GUARD_BLOCK_QA {}", message.getString()));
    }

    @SubscribeEvent
    public static void client(ClientTickEvent.Post event) {
        if (!enabled()) return;
        var mc = Minecraft.getInstance();
        // The accessibility onboarding screen can appear before the title screen on first launch.
        // It is skipped and the option cleared, so the title-screen branch below can fire. The
        // overlay check waits for loading to finish.
        if (mc.screen instanceof net.minecraft.client.gui.screens.AccessibilityOnboardingScreen && mc.getOverlay() == null) {
            mc.options.onboardAccessibility = false;
            mc.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.options.pauseOnLostFocus = false;
            mc.options.guiScale().set(2);
            mc.options.renderDistance().set(3);
            mc.options.simulationDistance().set(5);
            mc.options.fov().set(70);
            mc.options.framerateLimit().set(60);
            mc.options.tutorialStep = net.minecraft.client.tutorial.TutorialSteps.NONE;
            // The timestamp keeps each run in a new save. The world starts in creative with a
            // fixed seed and the flat preset. Setup later switches the player to survival, so hits
            // actually land.
            mc.createWorldOpenFlows().createFreshLevel("guard-block-qa-" + System.currentTimeMillis(),
                    new net.minecraft.world.level.LevelSettings("Guard interception QA", net.minecraft.world.level.GameType.CREATIVE,
                            false, net.minecraft.world.Difficulty.NORMAL, true, new net.minecraft.world.level.GameRules(),
                            net.minecraft.world.level.WorldDataConfiguration.DEFAULT),
                    new net.minecraft.world.level.levelgen.WorldOptions(5241L, false, false),
                    registries -> registries.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                            .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT).value().createWorldDimensions(),
                    mc.screen);
        }
        // The 35-tick delay lets the player settle in the world before the server script starts.
        // The GUI is hidden so screenshots show only the scene.
        if (owner == null && mc.player != null && mc.player.tickCount > 35) {
            owner = mc.player.getUUID();
            mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (mc.player != null) {
            // Third-person front view is turned on five ticks before the side hit at 200, so the
            // capture at 206 shows the guard from outside. First person returns at 245 for the
            // corridor shots.
            if (age == 195) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            if (age == 245) mc.options.setCameraType(CameraType.FIRST_PERSON);
            // At the two interception screenshot ages, logs each intercepting guard's client-side
            // alpha and pose. It must run before the block below, because that block updates
            // lastCaptureAge.
            if ((age == 86 || age == 266) && lastCaptureAge != age) {
                for (var entity : mc.level.entitiesForRendering()) {
                    if (entity instanceof RoyalGuardEntity guard && guard.isIntercepting()) {
                        float alpha = RoyalGuardVisibility.alpha(guard, 1.0F);
                        com.mojang.logging.LogUtils.getLogger().info("GUARD_BLOCK_QA local alpha={} position={} interceptAge={}",
                                alpha, guard.position(), guard.interceptAge(1.0F));
                    }
                }
            }
            // Capture ages trail their hits. The frontal block at 80 is captured at 86, the
            // retreat at 111, the side block at 206, the tunnel block at 266 and the wall test at
            // 306.
            if (lastCaptureAge != age) {
                if (age == 86) capture("guard-intercept-first-person");
                if (age == 111) capture("guard-intercept-recovered");
                if (age == 206) capture("guard-intercept-third-person");
                if (age == 266) capture("guard-intercept-corridor");
                if (age == 306) capture("guard-intercept-near-wall");
                lastCaptureAge = age;
            }
        }
        if (done) mc.stop();
    }

    /**
     * Lowest priority means the values are read after other listeners have changed the event.
     * Blocked damage counts only when a shield stage exists, was not cancelled and reported a
     * block; otherwise it is recorded as 0.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre event) {
        if (!enabled() || !event.getEntity().getUUID().equals(owner)) return;
        receivedDamageEvent = true;
        DamageContainer container = DamageBridge.current(event.getEntity());
        recordedBlocked = container != null && container.shield != null && !container.shield.isCanceled() && container.shield.getBlocked() ? container.shield.getBlockedDamage() : 0.0F;
        recordedDamage = event.getNewDamage();
    }

    /**
     * Runs at the highest priority while cancelledTest is set, so the owner's incoming damage is
     * cancelled before the other listeners of this event act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancel(LivingIncomingDamageEvent event) {
        if (enabled() && cancelledTest && event.getEntity().getUUID().equals(owner)) event.setCanceled(true);
    }

    /**
     * Clearing invulnerableTime stops the next hurt call from being swallowed by the hurt-immunity
     * window of the previous hit. Full health and zero motion make health and knockback
     * comparisons exact.
     */
    private static void reset(ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        receivedDamageEvent = false;
        recordedBlocked = -1.0F;
        recordedDamage = -1.0F;
    }

    /**
     * Passes when a damage event arrived and the blocked amount equals expected. For example,
     * amount 8 with expected 8 also demands no health change, while 18 with expected 10 checks
     * only the cap. If no event fires, blocked stays -1 and the check fails, even when 0 was
     * expected.
     */
    private static void hit(ServerPlayer player, DamageSource source, float amount, float expected, String label) {
        reset(player);
        float health = player.getHealth();
        player.hurt(source, amount);
        check(receivedDamageEvent && Math.abs(recordedBlocked - expected) < 0.001,
                label + " blocked=" + recordedBlocked);
        if (expected == amount) {
            check(Math.abs(player.getHealth() - health) < 0.001, label + " no health loss");
        }
        // Remaining is the amount minus the blocked part, with the -1 sentinel treated as 0. With
        // 18 dealt and 10 blocked, it logs 8 beside the event's final damage.
        com.mojang.logging.LogUtils.getLogger().info("GUARD_BLOCK_QA damage remaining={} final={}",
                amount - Math.max(recordedBlocked, 0.0F), recordedDamage);
    }

    /**
     * Yaw 0 faces +Z, so an attacker at a larger Z is in front of the player and one at a smaller
     * Z is behind.
     */
    private static void place(ServerPlayer player, double x, double z) {
        player.teleportTo(player.serverLevel(), x, 80.0, z, 0.0F, 0.0F);
        player.setYHeadRot(0.0F);
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.setOnGround(true);
    }

    /**
     * Stops time, mob spawning and natural regeneration, so lighting and health stay fixed between
     * hits.
     */
    private static void setup(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        level.setDayTime(3000L);
        level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, player.server);
        level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, player.server);
        level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_NATURAL_REGENERATION).set(false, player.server);
        // Smooth stone floor under the arena with sea lanterns wherever both coordinates are
        // multiples of 5, negative ones included. Flag 2 sends the change to clients without
        // neighbour updates.
        for (int x = -12; x <= 12; x++) for (int z = -8; z <= 18; z++) {
            level.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            if (x % 5 == 0 && z % 5 == 0) level.setBlock(new BlockPos(x, 79, z), Blocks.SEA_LANTERN.defaultBlockState(), 2);
        }
        // Backdrop wall at z 8 with a red centre column, behind the attacker as seen from the
        // player.
        for (int x = -2; x <= 2; x++) for (int y = 80; y <= 83; y++)
            level.setBlock(new BlockPos(x, y, 8), x == 0 ? Blocks.RED_CONCRETE.defaultBlockState() : Blocks.QUARTZ_BLOCK.defaultBlockState(), 2);
        // Lantern wall at x 5, brick wall at x 7 and a brick ceiling at x 6, y 82. This leaves a
        // corridor one block wide and two high along x 6, for z from -2 to 5.
        for (int z = -2; z <= 5; z++) for (int y = 80; y <= 82; y++) {
            level.setBlock(new BlockPos(5, y, z), Blocks.SEA_LANTERN.defaultBlockState(), 2);
            level.setBlock(new BlockPos(7, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            level.setBlock(new BlockPos(6, 82, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
        }
        // Full royal armour, a survival player at the origin facing +Z, and an attacker three
        // blocks ahead facing back. Then the protect command runs at permission level 4 to summon
        // the escort.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
        player.setGameMode(GameType.SURVIVAL);
        place(player, 0.5, 0.0);
        attacker = new net.minecraft.world.entity.monster.Zombie(level);
        attacker.setNoAi(true);
        attacker.setInvulnerable(true);
        attacker.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        attacker.moveTo(0.5, 80.0, 3.0, 180.0F, 0.0F);
        level.addFreshEntity(attacker);
        player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), "royalguards protect");
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        if (!enabled() || owner == null || done) return;
        ServerPlayer player = event.getServer().getPlayerList().getPlayer(owner);
        if (player == null) return;
        if (!ready) {
            setup(player);
            ready = true;
            return;
        }
        age++;
        // Melee damage from the zombie, so its current position sets the direction of each melee
        // hit.
        DamageSource melee = player.damageSources().mobAttack(attacker);
        switch (age) {
            // Frontal hit, expected fully blocked, with exactly one guard intercepting. Its UUID
            // and the other guard's start position are kept for the retreat checks at 108.
            case 80 -> {
                int durability = player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue();
                hit(player, melee, 8.0F, 8.0F, "frontal melee");
                check(RoyalGuardEscort.guards(owner).stream().filter(guard -> guard.isIntercepting()).count() == 1L,
                        "exactly one guard intercepts");
                for (var guard : RoyalGuardEscort.guards(owner)) {
                    if (guard.isIntercepting()) interceptorId = guard.getUUID();
                    else unselectedStart = guard.position();
                }
                check(player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue() == durability,
                        "full block preserves armor durability");
                check(player.getDeltaMovement().horizontalDistanceSqr() < 0.001,
                        "full block suppresses knockback");
            }
            // Same hit one tick later, expected to get no block while the block at 80 is still on
            // cooldown.
            case 81 -> hit(player, melee, 8.0F, 0.0F, "shared cooldown prevents a second guard block");
            // Both lookups throw when no guard matches, so this case needs the interceptor and at
            // least one other guard to be present.
            case 108 -> {
                List<dev.mexer.ivorytyrant.RoyalGuardEntity> guards = RoyalGuardEscort.guards(owner);
                var selected = guards.stream().filter(guard -> guard.getUUID().equals(interceptorId)).findFirst().orElseThrow();
                var unselected = guards.stream().filter(guard -> !guard.getUUID().equals(interceptorId)).findFirst().orElseThrow();
                check(selected.isReturning() || selected.getZ() < player.getZ(),
                        "interceptor retreats to rear instead of a detour");
                check(selected.getNavigation().isDone(), "no pathfinding route during retreat");
                check(unselected.position().distanceTo(unselectedStart) < 0.65,
                        "other guard holds formation after owner's knockback");
                // Wrapped yaw within 20 degrees of 0 means the guard still faces +Z, the owner's
                // forward direction.
                check(Math.abs(net.minecraft.util.Mth.wrapDegrees(selected.getYRot())) < 20.0F,
                        "retreat keeps forward facing");
            }
            case 114 -> check(RoyalGuardEscort.guards(owner).stream()
                    .allMatch(guard -> guard.isReserved() || guard.getZ() < player.getZ()),
                    "both guards back behind owner");
            // An 18-point hit records 10 blocked, the cap, and the rest must still reach the
            // player.
            case 115 -> {
                place(player, 0.5, 0.0);
                hit(player, melee, 18.0F, 10.0F, "large hit capped at ten");
                check(recordedDamage > 0.0F, "residual damage reaches armor/health");
            }
            // Moving the attacker to z -3, facing +Z, makes the hit come from behind. It goes back
            // in front afterwards, so later cases start from the usual layout.
            case 140 -> {
                attacker.moveTo(0.5, 80.0, -3.0, 0.0F, 0.0F);
                hit(player, melee, 8.0F, 0.0F, "rear attack is unprotected");
                attacker.moveTo(0.5, 80.0, 3.0, 180.0F, 0.0F);
            }
            // Fall, explosion and sonic boom damage must all pass through unblocked. The cooldown
            // must stay unspent afterwards.
            case 160 -> {
                hit(player, player.damageSources().fall(), 5.0F, 0.0F, "fall excluded");
                hit(player, player.damageSources().explosion(attacker, attacker), 5.0F, 0.0F, "explosion excluded");
                hit(player, player.damageSources().sonicBoom(attacker), 5.0F, 0.0F, "shield-bypassing attack excluded");
                check(RoyalGuardEscort.canProtect(player), "excluded damage doesn't consume cooldown");
            }
            // Pierce level is set by writing the arrow to NBT and loading it back. The arrow is
            // never added to the world; it only serves as the direct source of the damage and is
            // discarded.
            case 175 -> {
                var arrow = new net.minecraft.world.entity.projectile.Arrow(player.serverLevel(), attacker, new ItemStack(Items.ARROW), null);
                var tag = arrow.saveWithoutId(new net.minecraft.nbt.CompoundTag());
                tag.putByte("PierceLevel", (byte) 1);
                arrow.load(tag);
                arrow.setPos(0.5, 81.0, 1.0);
                arrow.setDeltaMovement(0.0, 0.0, -1.0);
                hit(player, player.damageSources().arrow(arrow, attacker), 8.0F, 0.0F, "piercing arrow excluded");
                arrow.discard();
            }
            // Attacker moved 1.8 blocks to the side to test an interception that isn't head-on,
            // captured later in third person.
            case 200 -> {
                place(player, 0.5, 0.0);
                attacker.moveTo(2.3, 80.0, 3.0, 180.0F, 0.0F);
                hit(player, melee, 8.0F, 8.0F, "third-person interception");
            }
            // Player and attacker move into the corridor between the x 5 and x 7 walls, 15 ticks
            // before the tunnel hit.
            case 245 -> {
                place(player, 6.5, 0.0);
                attacker.moveTo(6.5, 80.0, 3.0, 180.0F, 0.0F);
            }
            // Deflating the box by 0.015 lets a guard touching a wall face pass, while one
            // overlapping a wall block fails.
            case 260 -> {
                hit(player, melee, 8.0F, 8.0F, "one-wide two-high tunnel intercept");
                check(RoyalGuardEscort.guards(owner).stream().filter(guard -> guard.isIntercepting())
                        .allMatch(guard -> guard.level().noCollision(guard, guard.getBoundingBox().deflate(0.015))),
                        "interceptor doesn't occupy wall blocks");
            }
            // Two bricks at z 1 close the corridor between player and attacker. Flag 3 also
            // updates neighbours.
            case 290 -> {
                player.serverLevel().setBlock(new BlockPos(6, 80, 1), Blocks.STONE_BRICKS.defaultBlockState(), 3);
                player.serverLevel().setBlock(new BlockPos(6, 81, 1), Blocks.STONE_BRICKS.defaultBlockState(), 3);
            }
            // Melee must not be blocked through the wall. An arrow starting at z 0.7, on the
            // player's side of the wall, must be fully blocked by a guard placed without passing
            // the wall.
            case 300 -> {
                hit(player, melee, 8.0F, 0.0F, "no melee interception through a wall");
                var arrow = new net.minecraft.world.entity.projectile.Arrow(player.serverLevel(), attacker, new ItemStack(Items.ARROW), null);
                arrow.setPos(6.5, 81.0, 0.7);
                arrow.setDeltaMovement(0.0, 0.0, -1.0);
                hit(player, player.damageSources().arrow(arrow, attacker), 8.0F, 8.0F, "close-wall placement uses overlapping safe slot");
                arrow.discard();
                check(RoyalGuardEscort.guards(owner).stream().filter(guard -> guard.isIntercepting())
                        .allMatch(guard -> guard.getZ() < 0.7), "no teleport beyond near wall");
            }
            // Raises a vanilla shield nine ticks before the next case, giving it time to become
            // active, which 339 checks first.
            case 330 -> {
                place(player, 0.5, 0.0);
                attacker.moveTo(0.5, 80.0, 3.0, 180.0F, 0.0F);
                player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
                player.startUsingItem(InteractionHand.OFF_HAND);
            }
            // The raised shield takes the full hit, so the guard stays idle and the cooldown stays
            // unspent. The shield is then lowered and its durability stored.
            case 339 -> {
                check(player.isDamageSourceBlocked(melee), "vanilla raised shield is active in test");
                hit(player, melee, 8.0F, 8.0F, "player shield has priority");
                check(RoyalGuardEscort.canProtect(player), "player shield doesn't spend guard cooldown");
                check(RoyalGuardEscort.guards(owner).stream().noneMatch(guard -> guard.isIntercepting()),
                        "player shield doesn't animate a guard");
                player.stopUsingItem();
                shieldBefore = player.getOffhandItem().getDamageValue();
            }
            // Axe hit with the shield lowered. It must be guard-blocked and leave the shield's
            // durability unchanged and its item cooldown unset.
            case 345 -> {
                attacker.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
                hit(player, melee, 8.0F, 8.0F, "guard blocks axe while player shield is lowered");
                check(player.getOffhandItem().getDamageValue() == shieldBefore
                        && !player.getCooldowns().isOnCooldown(Items.SHIELD),
                        "guard block doesn't damage or disable held shield");
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            }
            // A hurt cancelled at the highest priority must produce no damage event and leave the
            // cooldown unspent. A second hit lands inside a 15-tick immunity window and must also
            // leave the cooldown unspent.
            case 375 -> {
                cancelledTest = true;
                reset(player);
                player.hurt(melee, 8.0F);
                cancelledTest = false;
                check(!receivedDamageEvent && RoyalGuardEscort.canProtect(player),
                        "cancelled damage doesn't trigger guard");
                player.invulnerableTime = 15;
                player.hurt(melee, 8.0F);
                check(RoyalGuardEscort.canProtect(player), "invulnerability window doesn't spend guard cooldown");
            }
            // Spawns a real arrow three blocks ahead, moving -Z at 0.6 blocks per tick. It reaches
            // the player well before the checks at 420.
            case 405 -> {
                reset(player);
                place(player, 0.5, 0.0);
                actualArrow = new net.minecraft.world.entity.projectile.Arrow(player.serverLevel(), attacker, new ItemStack(Items.ARROW), null);
                actualArrow.setPos(0.5, 81.2, 3.0);
                actualArrow.setDeltaMovement(0.0, 0.0, -0.6);
                actualArrow.setBaseDamage(6.0);
                player.serverLevel().addFreshEntity(actualArrow);
            }
            // Passes if the arrow was blocked and the player kept full health, and the arrow is
            // gone or no longer moves toward -Z.
            case 420 -> {
                check(receivedDamageEvent && recordedBlocked > 0.0F && player.getHealth() == player.getMaxHealth(),
                        "actual flying arrow blocks without health loss");
                check(actualArrow.isRemoved() || actualArrow.getDeltaMovement().z >= 0.0,
                        "blocked arrow doesn't continue through player");
                actualArrow.discard();
            }
            // Once the escort is dismissed, a frontal hit must get no block.
            case 450 -> {
                RoyalGuardEscort.dismiss(owner);
                hit(player, melee, 8.0F, 0.0F, "dismiss restores normal damage");
            }
            // Logs the totals and sets done, which the client tick handler reads and then stops
            // the game.
            case 465 -> {
                com.mojang.logging.LogUtils.getLogger().info("GUARD_BLOCK_QA COMPLETE passes={} failures={}", passes, failures);
                done = true;
            }
            default -> {}
        }
    }
}
