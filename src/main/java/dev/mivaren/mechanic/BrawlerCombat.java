/*
 * Runs a server-side drink-and-throw ability for players wearing all four Brawler armor pieces,
 * keeping one State per player UUID in a static map. activate starts a timed window and a
 * cooldown, then tick moves the state through DRAW, DRINK, HOLD and THROW. Drinking stacks a timed
 * speed boost, throwHeld releases the held bottle, and launch aims and spawns it. Up to three
 * bottles can chain within one window while charges remain. State is pushed to the player and
 * trackers through sync, the cooldown is mirrored into persistent data, and the event handlers
 * block other actions while a phase is running.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.entity.BrawlerBottleProjectile;
import dev.mivaren.network.BrawlerDrinkEffectPayload;
import dev.mivaren.network.BrawlerStatePayload;
import dev.mivaren.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class BrawlerCombat {
	/**
	 * Phase codes kept in State.phase and sent as plain ints inside BrawlerStatePayload.
	 */
	public static final int IDLE = 0; public static final int DRAW = 1; public static final int DRINK = 2; public static final int HOLD = 3; public static final int THROW = 4;
	public static final int DRAW_TICKS = 8;
	public static final int CHAIN_DRAW_TICKS = 2;
	public static final int DRINK_TICKS = 10;
	/**
	 * A throw lasts THROW_TICKS; the bottle leaves when phaseTicks counts down to
	 * THROW_RELEASE_REMAINING, on the fifth tick, and the next draw may start at
	 * THROW_CHAIN_REMAINING, on the eleventh tick.
	 */
	public static final int THROW_TICKS = 13;
	public static final int THROW_CHAIN_REMAINING = 2;
	public static final int THROW_RELEASE_REMAINING = 8;
	/**
	 * Key in the player's persistent data that mirrors the cooldown; it is rewritten every tick,
	 * on activation, on finish and on clone.
	 */
	private static final String SAVED_COOLDOWN = "BrawlerCooldown";
	private static final ResourceLocation SPEED_ID = MivaRen.id("brawler_drink_speed");
	/**
	 * Entries are created lazily by state() and dropped on logout, clone or server stop.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	private BrawlerCombat() {}

	public static boolean hasFullSet(LivingEntity wearer) {
		return wearer.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.BRAWLER_HELMET.get())
			&& wearer.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.BRAWLER_CHESTPLATE.get())
			&& wearer.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.BRAWLER_LEGGINGS.get())
			&& wearer.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.BRAWLER_BOOTS.get());
	}

	/**
	 * A single piece is enough to keep tick running and syncing, so a partly armored player still
	 * gets cooldown and boost updates.
	 */
	public static boolean hasAnyPiece(LivingEntity wearer) {
		return wearer.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.BRAWLER_HELMET.get())
			|| wearer.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.BRAWLER_CHESTPLATE.get())
			|| wearer.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.BRAWLER_LEGGINGS.get())
			|| wearer.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.BRAWLER_BOOTS.get());
	}

	/**
	 * On first use the state is rebuilt from the saved cooldown, clamped at zero; a player still
	 * cooling down starts with no charges, any other player with all three.
	 */
	private static State state(ServerPlayer player) { return STATES.computeIfAbsent(player.m_20148_(), ignored -> {
		State state = new State();
		state.cooldown = Math.max(0, player.getPersistentData().m_128451_(SAVED_COOLDOWN));
		state.available = state.cooldown > 0 ? 0 : 3;
		return state;
	}); }

	public static BrawlerStatePayload snapshot(ServerPlayer player) {
		State s = state(player);
		return new BrawlerStatePayload(player.m_19879_(), s.available, s.phase, s.phaseTicks, s.boostStacks, s.boostTicks, s.cooldown, s.activeTicks);
	}

	private static void sync(ServerPlayer player) { PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player)); }

	/**
	 * A press while a phase is running cancels it: during a throw whose bottle has already left,
	 * only the follow-up chain is suppressed, and in any other phase the sequence ends at once.
	 */
	public static void activate(ServerPlayer player) {
		if (!hasFullSet(player) || !player.m_6084_() || player.m_5833_()) return;
		State s = state(player);
		if (s.phase != IDLE) {
			if (s.phase == THROW && s.launched) s.cancelAfterThrow = true;
			else finish(player, s);
			return;
		}
		// Remaining cooldown is shown in whole seconds rounded up, e.g. 21 ticks gives (21 + 19) /
		// 20 = 2.
		if (s.cooldown > 0) { player.m_5661_(Component.m_237110_("message.mivaren.brawler.cooldown", (s.cooldown + 19) / 20), true); return; }
		// Starting needs all three charges, which only finish or the end of the cooldown restore.
		if (s.available != 3) return;
		player.m_5810_();
		// The cooldown starts at activation, not at the end of the sequence, and is saved at once
		// so a recreated state reads it back.
		s.cooldown = AegisConfig.brawlerBottleCooldownTicks();
		player.getPersistentData().m_128405_(SAVED_COOLDOWN, s.cooldown);
		s.activeTicks = AegisConfig.brawlerThrowWindowTicks();
		beginDraw(player, s, false);
	}

	/**
	 * Each draw spends one charge and follow-up draws use the shorter CHAIN_DRAW_TICKS; the pitch
	 * rises per bottle used, e.g. the first draw leaves available at 2, giving 0.72 + 1 * 0.08 =
	 * 0.80.
	 */
	private static void beginDraw(ServerPlayer player, State s, boolean followup) {
		s.available--;
		s.phase = DRAW; s.phaseTicks = followup ? CHAIN_DRAW_TICKS : DRAW_TICKS; s.launched = false; s.cancelAfterThrow = false;
		player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.38F, 0.72F + (3 - s.available) * 0.08F);
		sync(player);
	}

	/**
	 * The sequence is recorded before the phase check, so a press that arrives outside HOLD is
	 * still consumed.
	 */
	public static void throwHeld(ServerPlayer player, int sequence) {
		State s = state(player);
		if (!GravitonBalance.isNewPressSequence(sequence, s.lastThrowSequence)) return;
		s.lastThrowSequence = sequence;
		if (s.phase != HOLD || !hasFullSet(player) || !player.m_6084_() || player.m_5833_()) return;
		s.phase = THROW; s.phaseTicks = THROW_TICKS; s.launched = false; s.cancelAfterThrow = false;
		sync(player);
	}

	@SubscribeEvent public static void playerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) tick(player);
	}

	public static void tick(ServerPlayer player) {
		// Players with no armor piece, no state and no saved cooldown are skipped, so unrelated
		// players never get a map entry.
		if (!hasAnyPiece(player) && !STATES.containsKey(player.m_20148_()) && player.getPersistentData().m_128451_(SAVED_COOLDOWN) <= 0) return;
		State s = state(player);
		// Stacks are cleared only on the tick the boost timer reaches zero.
		if (s.boostTicks > 0 && --s.boostTicks == 0) s.boostStacks = 0;
		updateSpeed(player, s);
		// Charges come back at the end of the cooldown only while idle; if a phase is still
		// running, finish restores them instead.
		if (s.cooldown > 0 && --s.cooldown == 0 && s.phase == IDLE) {
			s.available = 3;
			sync(player);
			player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 0.35F, 0.9F);
		}
		// Losing a piece, dying or becoming a spectator ends any active phase.
		if (s.phase != IDLE && (!hasFullSet(player) || !player.m_6084_() || player.m_5833_())) interrupt(player, s);
		if (s.phase != IDLE && player.m_6117_()) player.m_5810_();
		// When the window expires the sequence ends, except mid-throw: the throw plays out, and
		// the chain check below then fails because activeTicks is zero.
		if (s.phase != IDLE && s.activeTicks > 0) if (--s.activeTicks == 0 && s.phase != THROW) finish(player, s);
		// DRAW runs for its full phaseTicks and then hands over to DRINK; the drink sound plays at
		// round(10 * 0.6666667) = 7 remaining ticks.
		if (s.phase == DRAW && --s.phaseTicks <= 0) { s.phase = DRINK; s.phaseTicks = DRINK_TICKS; sync(player); }
		else if (s.phase == DRINK) {
			if (s.phaseTicks == Math.round(DRINK_TICKS * 0.6666667F)) player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11911_, SoundSource.PLAYERS, 0.55F, 0.85F);
			// The boost is applied as DRINK ends, and HOLD then waits with no timer of its own for
			// throwHeld or for the window to run out.
			if (--s.phaseTicks <= 0) { drink(player, s); s.phase = HOLD; s.phaseTicks = 0; sync(player); }
		} else if (s.phase == THROW) {
			s.phaseTicks--;
			// The launched flag makes the release happen once, e.g. starting from 13 it fires on
			// the fifth tick, when phaseTicks reaches 8.
			if (s.phaseTicks == THROW_RELEASE_REMAINING && !s.launched) { s.launched = true; launch(player); sync(player); }
			// Chaining needs a charge left, an open window and no cancel request; otherwise the
			// throw runs down to zero and finishes.
			if (s.phaseTicks == THROW_CHAIN_REMAINING && !s.cancelAfterThrow && s.available > 0 && s.activeTicks > 0) beginDraw(player, s, true);
			else if (s.phaseTicks <= 0) finish(player, s);
		}
		player.getPersistentData().m_128405_(SAVED_COOLDOWN, s.cooldown);
		// Sync more often while an animation phase is running
		if ((player.f_19797_ % (s.phase == IDLE ? 10 : 2) == 0) && (hasAnyPiece(player) || s.boostTicks > 0 || s.cooldown > 0)) sync(player);
	}

	/**
	 * Stacks from an expired boost are discarded, then each drink adds a stack up to three and
	 * extends the timer, capped at three stacks' worth; with 100 ticks per stack and 70 left, a
	 * second drink gives max(170, 200) = 200 ticks.
	 */
	private static void drink(ServerPlayer player, State s) {
		if (s.boostTicks <= 0) s.boostStacks = 0;
		s.boostStacks = Math.min(3, s.boostStacks + 1);
		int each = AegisConfig.brawlerDrinkTicksPerStack();
		s.boostTicks = Math.min(each * 3, Math.max(s.boostTicks + each, each * s.boostStacks));
		updateSpeed(player, s);
		BrawlerAdvancements.award(player, "toast");
		PacketDistributor.sendToPlayer(player, new BrawlerDrinkEffectPayload(player.m_19879_()));
		player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11769_, SoundSource.PLAYERS, 0.5F, 1.05F + (s.boostStacks * 0.07F));
	}

	/**
	 * Keeps a single MULTIPLY_TOTAL movement modifier in step with the boost: an equal amount is
	 * left alone, a different one is removed and re-added, and none is added when the wanted bonus
	 * is zero. The bonus is capped at 0.15 whatever the per-stack setting.
	 */
	private static void updateSpeed(ServerPlayer player, State s) {
		AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
		if (movement == null) return;
		double desired = s.boostTicks > 0 ? Math.min(0.15D, s.boostStacks * AegisConfig.brawlerDrinkSpeedPerStack()) : 0.0D;
		AttributeModifier current = movement.m_22111_(AttributesCompat.uuid(SPEED_ID));
		if (current != null && Math.abs(current.m_22218_() - desired) > 0.00001D) movement.m_22120_(AttributesCompat.uuid(SPEED_ID));
		else if (current != null) return;
		if (desired > 0.00001D) movement.m_22118_(AttributesCompat.modifier(SPEED_ID, desired, AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	/**
	 * Aims at the first damageable living entity, else at the first block, else at the point 32
	 * blocks along the look. Block distance is squared, so a miss uses 32 * 32 = 1024 as the
	 * entity search limit.
	 */
	private static void launch(ServerPlayer player) {
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_().m_82541_();
		Vec3 end = eye.m_82549_(look.m_82490_(32.0D));
		BlockHitResult block = player.m_284548_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		double blockDistance = block.m_6662_() == HitResult.Type.MISS ? 1024.0D : eye.m_82557_(block.m_82450_());
		AABB search = player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0D);
		EntityHitResult entity = ProjectileUtil.m_37287_(player, eye, end, search, candidate -> candidate instanceof LivingEntity living && candidate.m_6087_() && canDamage(player, living), blockDistance);
		Vec3 target = entity != null ? entity.m_82450_() : block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
		// A horizontal vector at right angles to the look, falling back to +X when the look is
		// almost straight up or down.
		Vec3 horizontalRight = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
		if (horizontalRight.m_82556_() < 0.01D) horizontalRight = new Vec3(1.0D, 0.0D, 0.0D);
		horizontalRight = horizontalRight.m_82541_();
		// The hand point sits 0.34 right, 0.22 down and 0.30 forward of the eye; if a block lies
		// between eye and hand, the bottle spawns at the eye instead.
		Vec3 hand = eye.m_82549_(horizontalRight.m_82490_(0.34D)).m_82520_(0.0D, -0.22D, 0.0D).m_82549_(look.m_82490_(0.30D));
		BlockHitResult handObstruction = player.m_284548_().m_45547_(new ClipContext(eye, hand, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		Vec3 origin = handObstruction.m_6662_() == HitResult.Type.MISS ? hand : eye;
		BrawlerBottleProjectile bottle = new BrawlerBottleProjectile(player.m_284548_(), player);
		bottle.m_146884_(origin);
		bottle.setReleaseRotation(BrawlerBottleKinematics.releaseRotation(player.f_20883_, player.m_146909_()));
		double distance = origin.m_82554_(target);
		// Flight time assumes the launch speed of 2.25 per tick, e.g. 9 blocks gives 4 ticks and a
		// lift of 0.009 * 16 = 0.144 before normalising.
		double flightTicks = distance / 2.25D;
		// Aim above the target to compensate for the bottle's drop over the flight time
		Vec3 direction = target.m_82546_(origin).m_82520_(0.0D, 0.009D * flightTicks * flightTicks, 0.0D).m_82541_();
		bottle.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 2.25F, 0.0F);
		player.m_284548_().m_7967_(bottle);
		player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.8F, 0.65F);
	}

	/**
	 * Rejects the owner itself, dead targets and any target the owner's m_7307_ check accepts; a
	 * player target must also pass owner.m_7099_.
	 */
	public static boolean canDamage(Player owner, LivingEntity target) {
		return target != owner && target.m_6084_() && !owner.m_7307_(target) && (!(target instanceof Player other) || owner.m_7099_(other));
	}

	private static void interrupt(ServerPlayer player, State s) { if (s.phase == IDLE) return; finish(player, s); }
	/**
	 * Restores charges only when the cooldown is already over; otherwise they stay at zero until
	 * tick brings them back.
	 */
	private static void finish(ServerPlayer player, State s) {
		s.phase = IDLE; s.phaseTicks = 0; s.activeTicks = 0; s.launched = false; s.cancelAfterThrow = false;
		s.available = s.cooldown > 0 ? 0 : 3;
		player.getPersistentData().m_128405_(SAVED_COOLDOWN, s.cooldown);
		sync(player);
	}

	@SubscribeEvent public static void preventMelee(AttackEntityEvent event) { if (locksHeldItems(event.getEntity())) event.setCanceled(true); }
	/**
	 * Reads the map without creating entries, so client-side players and players with no state are
	 * never locked.
	 */
	static boolean locksHeldItems(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) return false;
		State s = STATES.get(serverPlayer.m_20148_());
		return s != null && s.phase != IDLE;
	}
	@SubscribeEvent public static void preventItemUse(PlayerInteractEvent.RightClickItem event) { if (locksHeldItems(event.getEntity())) event.setCanceled(true); }
	@SubscribeEvent public static void preventBlockUse(PlayerInteractEvent.RightClickBlock event) { if (locksHeldItems(event.getEntity())) event.setCanceled(true); }
	@SubscribeEvent public static void preventEntityUse(PlayerInteractEvent.EntityInteract event) { if (locksHeldItems(event.getEntity())) event.setCanceled(true); }
	@SubscribeEvent public static void preventEntityUseAt(PlayerInteractEvent.EntityInteractSpecific event) { if (locksHeldItems(event.getEntity())) event.setCanceled(true); }
	@SubscribeEvent public static void preventMining(PlayerInteractEvent.LeftClickBlock event) { if (locksHeldItems(event.getEntity())) event.setCanceled(true); }
	@SubscribeEvent public static void preventBreaking(BlockEvent.BreakEvent event) { if (locksHeldItems(event.getPlayer())) event.setCanceled(true); }
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) remove(player); }
	@SubscribeEvent public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		State s = STATES.get(player.m_20148_());
		if (s != null && s.phase != IDLE) interrupt(player, s);
	}
	/**
	 * The old entity's state is dropped and its saved cooldown copied to the new entity, so
	 * state() rebuilds from it.
	 */
	@SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayer previous) remove(previous);
		event.getEntity().getPersistentData().m_128405_(SAVED_COOLDOWN, event.getOriginal().getPersistentData().m_128451_(SAVED_COOLDOWN));
	}
	/**
	 * Gives a new observer the target's current state at once, instead of waiting for the periodic
	 * sync.
	 */
	@SubscribeEvent public static void track(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target && (hasAnyPiece(target) || STATES.containsKey(target.m_20148_()))) PacketDistributor.sendToPlayer(observer, snapshot(target));
	}
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.clear(); }
	/**
	 * Ends any active phase, strips the speed modifier and drops the entry, so a later state()
	 * call rebuilds from the saved cooldown.
	 */
	private static void remove(ServerPlayer player) {
		State s = STATES.get(player.m_20148_());
		if (s != null && s.phase != IDLE) finish(player, s);
		AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
		if (movement != null) movement.m_22120_(AttributesCompat.uuid(SPEED_ID));
		STATES.remove(player.m_20148_());
	}

	private static final class State {
		/**
		 * available counts charges from 0 to 3; lastThrowSequence stays null until the first throw
		 * press.
		 */
		int available = 3; int phase; int phaseTicks; int boostStacks; int boostTicks; int cooldown; int activeTicks; Integer lastThrowSequence; boolean launched; boolean cancelAfterThrow;
	}
}
