/*
 * Routes Forge game-bus events into PressureSystem and FacelessBroadcasterSystem. Damage passes
 * through three stages: incoming damage is cancelled or scaled by broadcaster effects, pre-damage
 * is cut during overdrive, and post-damage feeds pressure and breaks broadcaster control. Player
 * and level ticks drive both systems. Logout, death, dimension change and server shutdown clear
 * per-player state, and clone carries the broadcaster cooldown to the new player entity.
 */
package dev.mivaren.steamworks;

import dev.mivaren.backport.event.LevelTickEvent;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.PlayerTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = SteamworksArmorMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SteamworksEvents {
	private SteamworksEvents() {
	}

	/**
	 * LOWEST priority lets other listeners adjust the amount first, so the weakened reduction
	 * applies to their final value.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void controlDamage(LivingIncomingDamageEvent event) {
		if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;

		// Stunned attackers cannot land direct hits; weakened ones deal reduced damage
		if (event.getSource().m_7640_() == attacker && FacelessBroadcasterSystem.isStunned(attacker)) {
			event.setCanceled(true);
		} else if (FacelessBroadcasterSystem.isWeakened(attacker)) {
			event.setAmount(event.getAmount() * (1.0F - SteamworksArmorMod.FACELESS_BROADCASTER_BOSS_DAMAGE_REDUCTION));
		}
	}

	@SubscribeEvent
	public static void breakStun(LivingDamageEvent.Post event) {
		// Zero-damage hits, for example ones fully absorbed, leave stuns in place.
		if (event.getNewDamage() > 0.0F) {
			FacelessBroadcasterSystem.interruptOnDamage(event.getEntity());
		}
	}

	@SubscribeEvent
	public static void tickControls(LevelTickEvent.Post event) {
		// Effects tick only on server levels; client level ticks are ignored.
		if (event.getLevel() instanceof ServerLevel level) {
			FacelessBroadcasterSystem.tickEffects(level);
		}
	}

	@SubscribeEvent
	public static void reduceOverdriveDamage(LivingDamageEvent.Pre event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!PressureSystem.hasFullSet(player)) return;
		if (PressureSystem.getOverdriveTicks(player) <= 0) return;
		// Skipping non-positive damage avoids scaling a hit that already does nothing.
		if (event.getNewDamage() <= 0.0F) return;

		event.setNewDamage(event.getNewDamage() * (1.0F - SteamworksArmorMod.OVERDRIVE_DAMAGE_REDUCTION));
	}

	@SubscribeEvent
	public static void collectCombatPressure(LivingDamageEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > 0.0F) {
			// The victim gains pressure from the damage before reduction, while the attacker below
			// gains it from the damage actually dealt.
			PressureSystem.addFromCombat(player, event.getOriginalDamage(), false);
		}

		// Self-inflicted damage is excluded, so a player never earns attacker pressure by hurting
		// themselves.
		if (event.getSource().m_7639_() instanceof ServerPlayer attacker
				&& attacker != event.getEntity()
				&& event.getNewDamage() > 0.0F) {
			PressureSystem.addFromCombat(attacker, event.getNewDamage(), true);
		}
	}

	@SubscribeEvent
	public static void tickPlayer(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Pressure is ticked before the broadcaster each tick.
			PressureSystem.serverTick(player);
			FacelessBroadcasterSystem.serverTick(player);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			PressureSystem.remove(player);
			FacelessBroadcasterSystem.remove(player);
		}
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		// Runs for every dying entity, not only players, so a dead mob is removed from any
		// broadcaster's targets.
		FacelessBroadcasterSystem.clearTarget(event.getEntity());
		if (event.getEntity() instanceof ServerPlayer player) {
			PressureSystem.remove(player);
			FacelessBroadcasterSystem.remove(player);
		}
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayer previous) {
			// Only the broadcaster cooldown is copied; pressure state was already removed in
			// death.
			FacelessBroadcasterSystem.copyCooldown(previous, event.getEntity());
		}
	}

	@SubscribeEvent
	public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Only broadcaster state is dropped here; pressure state survives the dimension
			// change.
			FacelessBroadcasterSystem.remove(player);
		}
	}

	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		// Per-player cleanup runs while players are still listed; stopped then clears anything
		// left over.
		for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
			FacelessBroadcasterSystem.remove(player);
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		FacelessBroadcasterSystem.clearAll();
	}
}
