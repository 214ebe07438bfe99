/*
 * Reads and updates a player's Graviton armor: four slot checks decide whether the full set is
 * worn, and the chestplate stack stores the core's charge and cooldown as item data. addCharge
 * fills the charge, consumeCore empties it and starts the cooldown, and tickCooldown counts that
 * cooldown down by one per call.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.component.ItemData;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.registry.ModDataComponents;
import dev.mivaren.registry.ModItems;
import dev.mivaren.registry.ModParticles;
import dev.mivaren.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Small typed accessor for Graviton armor and the packed core state stored on the chestplate. */
public final class GravitonSet {
	public static final int MAX_CHARGE = GravitonBalance.CORE_MAX_CHARGE;
	public static final int ABILITY_COOLDOWN_TICKS = GravitonBalance.CORE_COOLDOWN_TICKS;

	private GravitonSet() {
	}

	public static boolean hasHelmet(Player player) {
		return player.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.GRAVITON_HELMET.get());
	}

	public static boolean hasChestplate(Player player) {
		return player.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.GRAVITON_CHESTPLATE.get());
	}

	public static boolean hasLeggings(Player player) {
		return player.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.GRAVITON_LEGGINGS.get());
	}

	public static boolean hasBoots(Player player) {
		return player.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.GRAVITON_BOOTS.get());
	}

	public static boolean hasFullSet(Player player) {
		return hasHelmet(player) && hasChestplate(player) && hasLeggings(player) && hasBoots(player);
	}

	public static ItemStack core(Player player) {
		return player.m_6844_(EquipmentSlot.CHEST);
	}

	/**
	 * Returns 0 when the chest slot holds no Graviton chestplate; stored values outside 0-100 are
	 * clamped when read.
	 */
	public static int charge(Player player) {
		ItemStack core = core(player);
		return core.m_150930_(ModItems.GRAVITON_CHESTPLATE.get())
				? Mth.m_14045_(ItemData.getOrDefault(core, ModDataComponents.GRAVITY_CHARGE.get(), 0), 0, MAX_CHARGE)
				: 0;
	}

	public static int cooldown(Player player) {
		ItemStack core = core(player);
		return core.m_150930_(ModItems.GRAVITON_CHESTPLATE.get())
				? Math.max(0, ItemData.getOrDefault(core, ModDataComponents.GRAVITY_COOLDOWN.get(), 0))
				: 0;
	}

	public static void addCharge(Player player, int amount) {
		// Non-positive amounts, a missing chestplate and client-side calls change nothing, so
		// charge is only written on the server.
		if (amount <= 0 || !hasChestplate(player) || player.m_9236_().f_46443_) {
			return;
		}
		ItemStack core = core(player);
		int before = charge(player);
		int after = Mth.m_14045_(before + amount, 0, MAX_CHARGE);
		// Skipping unchanged values means a full core is not rewritten on every call.
		if (after == before) {
			return;
		}
		ItemData.set(core, ModDataComponents.GRAVITY_CHARGE.get(), after);
		// The ready sound and particles play only on the call that first reaches 100, for example
		// going from 99 to 100, not while the core stays full.
		if (before < MAX_CHARGE && after == MAX_CHARGE && player.m_9236_() instanceof ServerLevel level) {
			level.m_5594_(null, player.m_20183_(), ModSounds.CORE_READY.get(), SoundSource.PLAYERS, 0.55F, 1.0F);
			level.m_8767_(ModParticles.GRAVITY_RIFT.get(), player.m_20185_(),
					player.m_20186_() + player.m_20206_() * 0.58D,
					player.m_20189_(), 7, 0.18D, 0.24D, 0.18D, 0.015D);
		}
	}

	public static void consumeCore(Player player) {
		ItemStack core = core(player);
		ItemData.set(core, ModDataComponents.GRAVITY_CHARGE.get(), 0);
		// The cooldown length comes from the configuration rather than from
		// ABILITY_COOLDOWN_TICKS.
		ItemData.set(core, ModDataComponents.GRAVITY_COOLDOWN.get(), AegisConfig.gravitonCooldownTicks());
	}

	public static void tickCooldown(Player player) {
		if (!hasChestplate(player)) {
			return;
		}
		ItemStack core = core(player);
		int cooldown = cooldown(player);
		// Counts down by one per call and stops at 0.
		if (cooldown > 0) {
			ItemData.set(core, ModDataComponents.GRAVITY_COOLDOWN.get(), cooldown - 1);
		}
	}
}
