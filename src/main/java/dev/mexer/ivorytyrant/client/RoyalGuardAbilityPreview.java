/*
 * Runs a scripted check of the royal guard ability in a single-player session, only when a system
 * property is set. The client tick handler dismisses onboarding, switches the language, creates a
 * flat world, records the player's UUID and presses the ability key at set times. The server tick
 * handler builds the arena once, then advances the age counter and checks ability state at fixed
 * ages, logging PASS or FAIL. The static fields are shared between the two threads: the client
 * sets owner, which starts the server side, and the server sets shot (taken as a screenshot by the
 * client) and done (which stops the client). The damage handler feeds hit counts and shield
 * figures into the server checks.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.DamageBridge;
import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.client.ClientModEvents;
import dev.mivaren.network.ModNetwork;
import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalAbilities;
import dev.mexer.ivorytyrant.RoyalGuardAttack;
import dev.mexer.ivorytyrant.RoyalGuardEntity;
import dev.mexer.ivorytyrant.RoyalGuardEscort;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "mivaren")
public final class RoyalGuardAbilityPreview {
	/**
	 * started makes world creation happen once, ready marks setup as done, ordered limits the key
	 * tap to one, and languageRequested spends one pass on the language switch before the world is
	 * created.
	 */
	private static boolean started, ready, ordered, languageRequested;
	/**
	 * These are volatile because the integrated server thread writes them and the client thread
	 * reads them, or the other way round for owner.
	 */
	private static volatile boolean done;
	private static volatile int age;
	private static volatile java.util.UUID owner;
	/**
	 * Passes one screenshot name from server to client; the client clears it after reading, so
	 * each assignment is grabbed at most once.
	 */
	private static volatile String shot;
	private static Husk target;
	private static net.minecraft.world.entity.decoration.ArmorStand seat;
	/**
	 * expiry, second, ended and seatedAt hold the age at which each later phase began, with -1
	 * meaning not reached; later checks fire at fixed offsets from them.
	 */
	private static int passes, failures, hits = 0, expiry = -1, second = -1, ended = -1,
			seatedAt = -1, previousAuthority;
	/**
	 * Absolute game time at which the first summon must expire, fixed at age 40 as current time
	 * plus the remaining ticks.
	 */
	private static long deadline;
	private static java.util.Set<java.util.UUID> originalGuards;
	/**
	 * Written by the damage handler for the owner; the magic-damage check resets both to -1 first,
	 * so a stale value from the earlier hit cannot pass.
	 */
	private static float incoming, blocked;
	/**
	 * Names already grabbed, so a repeated shot name writes no second file.
	 */
	private static final Set<String> captured = new HashSet<>();

	/**
	 * All three event handlers return at once when this property is false, so the class does
	 * nothing in a normal game.
	 */
	private static boolean enabled() {
		return Boolean.getBoolean("aegis.royal-guard.ability-preview");
	}

	/**
	 * Every check adds to passes or failures and logs with the current age, and the summary prints
	 * both totals.
	 */
	private static void check(boolean ok, String message) {
		if (ok) passes++;
		else failures++;
		LogUtils.getLogger().info("GUARD_ABILITY_QA {} age={} {}", ok ? "PASS" : "FAIL",
				age, message);
	}

	@SubscribeEvent
	public static void client(ClientTickEvent.Post event) {
		if (!enabled()) return;
		var mc = Minecraft.getInstance();
		if (mc.screen instanceof net.minecraft.client.gui.screens.AccessibilityOnboardingScreen
				&& mc.getOverlay() == null) {
			mc.options.onboardAccessibility = false;
			mc.setScreen(new TitleScreen());
		}
		// Requiring no overlay delays world creation until the resource reload started by the
		// language switch has finished.
		if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
			if (!languageRequested) {
				// Ensure the requested player-facing language is active before world start.
				languageRequested = true;
				mc.options.languageCode = "ru_ru";
				mc.getLanguageManager().setSelected("ru_ru");
				mc.reloadResourcePacks();
				// Returning here leaves world creation for a later tick, after the reload.
				return;
			}
			started = true;
			// Keep the game running while the window is unfocused.
			mc.options.pauseOnLostFocus = false;
			mc.options.guiScale().set(2);
			mc.options.renderDistance().set(4);
			mc.options.simulationDistance().set(5);
			mc.options.fov().set(70);
			mc.options.framerateLimit().set(60);
			// Suppress tutorial toasts.
			mc.options.tutorialStep = net.minecraft.client.tutorial.TutorialSteps.NONE;
			// A timestamped name gives each run a new save, and the fixed seed and flat preset
			// keep the terrain the same.
			mc.createWorldOpenFlows().createFreshLevel(
					"guard-ability-qa-" + System.currentTimeMillis(),
					new net.minecraft.world.level.LevelSettings("Royal Retinue ability QA",
							GameType.CREATIVE, false, Difficulty.NORMAL, true,
							new net.minecraft.world.level.GameRules(),
							net.minecraft.world.level.WorldDataConfiguration.DEFAULT),
					new net.minecraft.world.level.levelgen.WorldOptions(5241L, false, false),
					access -> access.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
							.getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
							.value().createWorldDimensions(),
					mc.screen);
		}
		// Waiting past 35 player ticks gives the world time to settle; setting owner is what lets
		// the server handler start.
		if (owner == null && mc.player != null && mc.player.tickCount > 35) {
			owner = mc.player.getUUID();
			mc.options.hideGui = false;
			mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
		}
		if (mc.player != null && mc.level != null) {
			var key = ClientModEvents.ACTIVATE_ARMOR_ABILITY;
			// Hold the ability key for a while, then tap it once to issue a single order.
			boolean held = age >= 25 && age < 55;
			boolean tap = age >= 70 && !ordered;
			key.setDown(held || tap);
			if (held || tap)
				net.minecraft.client.KeyMapping.click(key.getKey());
			if (tap)
				ordered = true;
			if (age == 200)
				mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
			if (shot != null) {
				// Copying to a local and clearing the field first keeps a later server write from
				// being lost or grabbed twice.
				String name = shot;
				shot = null;
				if (captured.add(name))
					Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
							msg -> LogUtils.getLogger().info("GUARD_ABILITY_QA {}", msg.getString()));
			}
		}
		// The server sets done after logging the summary, and the client then shuts down.
		if (done)
			mc.stop();
	}

	/**
	 * LOWEST priority runs this listener after the others on the bus, so it records the damage
	 * state they leave.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(dev.mivaren.backport.event.LivingDamageEvent.Pre event) {
		if (!enabled()) return;
		// Only strikes whose direct entity is a royal guard count, so the player's own hits on the
		// husk are ignored.
		if (event.getEntity() == target
				&& event.getSource().getDirectEntity() instanceof RoyalGuardEntity) {
			hits++;
		}
		if (event.getEntity().getUUID().equals(owner)) {
			DamageContainer container = DamageBridge.current(event.getEntity());
			// The shield's blocked amount counts only if the container exists, its shield part is
			// present, not canceled and marked as blocked; otherwise blocked is 0.
			blocked = container != null && container.shield != null && !container.shield.isCanceled() && container.shield.getBlocked() ? container.shield.getBlockedDamage() : 0.0F;
			incoming = event.getOriginalDamage();
		}
	}

	private static void armor(ServerPlayer player) {
		player.setItemSlot(EquipmentSlot.HEAD,
				new ItemStack(IvoryTyrantMod.ROYAL_HELMET.get()));
		player.setItemSlot(EquipmentSlot.CHEST,
				new ItemStack(IvoryTyrantMod.ROYAL_CHEST.get()));
		player.setItemSlot(EquipmentSlot.LEGS,
				new ItemStack(IvoryTyrantMod.ROYAL_LEGS.get()));
		player.setItemSlot(EquipmentSlot.FEET,
				new ItemStack(IvoryTyrantMod.ROYAL_BOOTS.get()));
	}

	/**
	 * Puts the player at a fixed point facing yaw 0, toward +Z where the husk stands; pitch 8
	 * looks down at it, and pitch -80 looks almost straight up so nothing is targeted.
	 */
	private static void aim(ServerPlayer player, float pitch) {
		player.teleportTo(player.serverLevel(), 0.5D, 80.0D, 0.5D, 0.0F, pitch);
		player.setYHeadRot(0.0F);
		player.yBodyRot = 0.0F;
		player.setOnGround(true);
		// Clearing velocity and forcing on-ground means each call leaves the same still pose
		// whatever the player did before.
		player.setDeltaMovement(Vec3.ZERO);
	}

	private static void setup(ServerPlayer player) {
		ServerLevel world = player.serverLevel();
		world.setDayTime(3000L);
		// Frozen daytime, no mob spawning and no natural regeneration leave the health and food
		// checks affected only by the tested effects.
		world.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, player.server);
		world.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, player.server);
		world.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false,
				player.server);
		// Lays a 27 by 29 smooth-stone floor under y 80; flag 2 sends the change to clients
		// without neighbour updates.
		for (int x = -12; x <= 14; x++) {
			for (int z = -10; z <= 18; z++)
				world.setBlock(new BlockPos(x, 79, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
		}
		armor(player);
		// Survival mode is set after the armor so the player takes real damage in the blocking
		// checks.
		player.setGameMode(GameType.SURVIVAL);
		aim(player, 8.0F);
		player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
		target = new Husk(EntityType.HUSK, world);
		// With no AI, zero armor and full knockback resistance, the husk stays put and takes the
		// guards' damage in full: 100 health, and 84 after two strikes means 16 in total.
		target.setNoAi(true);
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
		target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
		target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
		target.setHealth(100.0F);
		target.moveTo(0.5D, 80.0D, 4.5D, 180.0F, 0.0F);
		world.addFreshEntity(target);
		// An invisible, gravity-free stand three blocks to the side, used as a mount for the
		// riding check.
		seat = new net.minecraft.world.entity.decoration.ArmorStand(world, 3.0D, 80.0D, 0.5D);
		seat.setInvisible(true);
		seat.setNoGravity(true);
		world.addFreshEntity(seat);
		// 12000 is the full Authority value that the later expiry and recharge checks count from.
		check(RoyalAbilities.snapshot(player).authority()
				== 12000, "fresh player has full Authority");
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void server(ServerTickEvent.Post event) {
		if (!enabled() || owner == null || done) return;
		ServerPlayer player = event.getServer().getPlayerList().getPlayer(owner);
		if (player == null) return;
		// The first tick with a live player only builds the arena, so age 1 is the tick after
		// setup.
		if (!ready) {
			setup(player);
			ready = true;
			return;
		}
		age++;
		// One snapshot per tick; checks that follow an action in the same tick take a new snapshot
		// instead.
		var state = RoyalAbilities.snapshot(player);
		if (age == 40) {
			check(state.active(), "real G key/network summoned ability");
			check(state.durationTicks() == 600,
					"server duration = 30 seconds");
			check(RoyalGuardEscort.hasAbilitySession(player), "production session, not debug preview");
			originalGuards = new java.util.HashSet<>();
			RoyalGuardEscort.guards(owner).forEach(g -> originalGuards.add(g.getUUID()));
			check(originalGuards.size() == 2, "exactly two guards");
			deadline = player.level().getGameTime() + state.remainingTicks();
			check(player.getPersistentData().getInt("mivaren.royal_authority") == 0,
					"full cost persisted on summon");
			check(RoyalGuardEscort.canProtect(player), "G guards may protect during the active ability");
		}
		if (age == 60) {
			check(!RoyalGuardAttack.busy(owner), "held G repeats did not queue an attack");
			check(player.level().getGameTime() + state.remainingTicks() == deadline,
					"held key did not extend duration");
			check(RoyalGuardEscort.guards(owner).stream().allMatch(g -> originalGuards.contains(g.getUUID())),
					"held key did not respawn guards");
			check(player.getMainHandItem().is(Items.DIAMOND_SWORD), "ordinary held item preserved");
			// Expects the husk's speed back at its base 0.23, meaning no slowing modifier remains.
			check(Math.abs(target.getAttributeValue(Attributes.MOVEMENT_SPEED) - 0.23D) < 0.001D,
					"old movement suppression removed");
			shot = "retinue-ready-ru";
		}
		if (age == 82) {
			check(RoyalGuardAttack.busy(owner), "second distinct G issued attack");
			check(state.blockCooldown() < 0,
					"HUD shield unavailable during order");
			shot = "retinue-order-ru";
		}
		if (age == 190) {
			check(hits == 2, "G order delivers one strike each: hits=" + hits);
			check(Math.abs(target.getHealth() - 84.0F) < 0.001F,
					"no extra aura damage");
			check(!RoyalGuardAttack.busy(owner), "both attacks completed");
			check(RoyalGuardEscort.canProtect(player), "defense restored after return");
		}
		if (age == 210) {
			// Clearing invulnerability ticks keeps the test hit from being ignored because of an
			// earlier hit.
			player.invulnerableTime = 0;
			float before = player.getHealth();
			// The husk stands in front of the player, so this 8-point hit is frontal for the
			// guard's block.
			player.hurt(player.damageSources().mobAttack(target), 8.0F);
			check(blocked == 8.0F && player.getHealth() == before,
					"production guard absorbs frontal 8 damage");
			// 20 ticks is the one-second cooldown the HUD should show.
			check(RoyalAbilities.snapshot(player).blockCooldown() == 20,
					"block HUD starts one-second cooldown");
		}
		if (age == 214) {
			shot = "retinue-block-ru";
		}
		if (age == 220) {
			player.invulnerableTime = 0;
			incoming = -1;
			blocked = -1;
			player.hurt(player.damageSources().magic(), 4.0F);
			check(blocked == 0.0F && incoming == 4.0F,
					"no old blanket damage reduction");
		}
		if (age == 230) {
			player.startRiding(seat, true);
		}
		if (age == 236) {
			check(state.suspended(),
					"riding suspends guard actions");
			check(state.remainingTicks() > 0
					&& player.level().getGameTime() + state.remainingTicks() == deadline,
					"suspension does not pause duration");
			check(RoyalGuardEscort.guards(owner).stream().allMatch(RoyalGuardEntity::isReserved),
					"guards hidden while riding");
			shot = "retinue-suspended-ru";
		}
		// Requiring age above 240 skips the early ticks; expiry is recorded on the first tick the
		// ability is inactive after that.
		if (age > 240 && expiry < 0 && !state.active()) {
			expiry = age;
			check(player.level().getGameTime() == deadline, "ability ends at exact server deadline");
			check(state.authority() == 0, "expiry spends remaining Authority");
			check(RoyalGuardEscort.guards(owner).isEmpty(), "expiry removes both guards");
			check(Math.abs(target.getHealth() - 84.0F) < 0.001F,
					"no obsolete finish wave");
		}
		if (expiry >= 0 && age == expiry + 5) {
			ModNetwork.activate(player);
			check(!RoyalAbilities.isActive(player), "G cannot bypass recharge");
			shot = "retinue-recharge-ru";
		}
		// After expiry spends Authority to 0, recharge adds 12000 over 1200 ticks, or 10 per tick,
		// so it reaches 11990 one tick early and 12000 on time.
		if (expiry >= 0 && age == expiry + 1199) {
			check(state.authority() == 11990,
					"recharge not ready one tick before 60 s");
		}
		if (expiry >= 0 && age == expiry + 1200) {
			check(state.authority() == 12000,
					"recharge ready exactly after 60 s");
			player.stopRiding();
			aim(player, 8.0F);
		}
		if (expiry >= 0 && age == expiry + 1220) {
			ModNetwork.activate(player);
			second = age;
			check(RoyalAbilities.isActive(player), "recharged G summons again");
		}
		// Facing the husk again after aim at expiry+1200, activating now should send the guards to
		// strike.
		if (second >= 0 && age == second + 30) {
			ModNetwork.activate(player);
			check(RoyalGuardAttack.busy(owner), "G with target orders strike");
			aim(player, -80.0F);
		}
		// Pointing upward leaves no target, so this activation should recall the guards that were
		// sent.
		if (second >= 0 && age == second + 35) {
			ModNetwork.activate(player);
			check(RoyalGuardEscort.guards(owner).stream().noneMatch(RoyalGuardEntity::isOrdered),
					"G without target recalls sent guards");
		}
		// hits is still 2 from the first summon, so a higher count would mean a recalled guard
		// landed a hit.
		if (second >= 0 && age == second + 55) {
			check(hits == 2, "recall before contact cancels pending strikes");
			// Sneak + activate ends the ability early.
			player.setShiftKeyDown(true);
			ModNetwork.activate(player);
			player.setShiftKeyDown(false);
			ended = age;
			aim(player, 0.0F);
			check(!RoyalAbilities.isActive(player), "Sneak + G ends ability early");
			check(RoyalAbilities.snapshot(player).authority() == 0, "early ending spends full Authority");
			check(RoyalGuardEscort.guards(owner).isEmpty(), "early ending removes guards");
			// Lower health and food so throne healing can be observed.
			player.setHealth(14.0F);
			player.getFoodData().setFoodLevel(14);
		}
		if (ended >= 0 && age == ended + 10) {
			ModNetwork.activate(player);
			check(!RoyalAbilities.isActive(player), "early ending cannot immediately resummon");
		}
		// Fires once, on the first tick after the early ending with a throne seating count of 28,
		// and stores the Authority then as the baseline.
		if (ended >= 0 && state.enthroned() && state.throneSeatingTicks() == 28
				&& seatedAt < 0) {
			seatedAt = age;
			previousAuthority = state.authority();
			check(state.authority() < 12000,
					"throne boost starts only after preparation");
		}
		if (seatedAt >= 0 && age == seatedAt + 10) {
			// 300 gained over 10 ticks is 30 per tick, three times the normal rate of 10.
			check(state.authority() - previousAuthority
					== 300,
					"throne recovery advances x3");
			shot = "retinue-throne-ru";
		}
		if (seatedAt >= 0 && age == seatedAt + 90) {
			check(player.getHealth() > 14.0F && player.getFoodData().getFoodLevel() > 14,
					"throne healing and food preserved: health=" + player.getHealth()
					+ " food=" + player.getFoodData().getFoodLevel());
			check(!RoyalAbilities.isActive(player), "throne does not auto-summon guards");
			LogUtils.getLogger().info("GUARD_ABILITY_QA SUMMARY passes={} failures={}",
					passes, failures);
			done = true;
		}
		// The timeout ends the run with a failure and a summary even if a phase never triggers,
		// such as an expiry that never comes.
		if (age > 2400) {
			check(false, "test timeout expiry=" + expiry + " second=" + second
					+ " seated=" + seatedAt);
			LogUtils.getLogger().info("GUARD_ABILITY_QA SUMMARY passes={} failures={}",
					passes, failures);
			done = true;
		}
	}
}
