/*
 * Reduces the Living Forge chestplate's item data to a visual state: a stage from 0 to 4, a glow
 * strength, and active and cooldown tick counts. from reads four values, each defaulting to 0, and
 * returns all zeros when the chest slot holds another item. of clamps the values and picks one
 * case: cooldown takes precedence over empowered hits, and empowered hits take precedence over
 * charge.
 */
package dev.mivaren.client;

import dev.mivaren.backport.component.ItemData;
import dev.mivaren.mechanic.LivingForgeSet;
import dev.mivaren.registry.ModDataComponents;
import dev.mivaren.registry.ModItems;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public record LivingForgeVisualState(
		int stage, float glowStrength, int activeTicks, int cooldownTicks) {
	public boolean active() {
		return activeTicks > 0;
	}

	public boolean cooling() {
		return cooldownTicks > 0;
	}

	public static LivingForgeVisualState from(LivingEntity entity) {
		ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
		if (!chest.m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get()))
			return of(0, 0, 0, 0);
		return of(ItemData.getOrDefault(chest, ModDataComponents.FORGE_CHARGE.get(), 0),
				ItemData.getOrDefault(chest, ModDataComponents.FORGE_EMPOWERED_HITS.get(), 0),
				ItemData.getOrDefault(chest, ModDataComponents.FORGE_ACTIVE_TICKS.get(), 0),
				ItemData.getOrDefault(chest, ModDataComponents.FORGE_COOLDOWN.get(), 0));
	}

	public static LivingForgeVisualState of(
			int charge, int empoweredHits, int ticks, int cooldown) {
		// Clamping first keeps every later formula in range: hits 0–10, charge 0–100, and cooldown
		// 0 up to recoveryTicks.
		empoweredHits = Mth.m_14045_(empoweredHits, 0, 10);
		charge = Mth.m_14045_(charge, 0, 100);
		cooldown =
				Mth.m_14045_(cooldown, 0, LivingForgeSet.recoveryTicks());
		// While cooling, the stage is pinned at 4 with no glow and no active ticks, whatever the
		// charge.
		if (cooldown > 0)
			return new LivingForgeVisualState(4, 0F, 0, cooldown);
		if (empoweredHits > 0) {
			// Glow runs from .12 up to 1.0 with the remaining hits; 5 hits give .5, so .12 + .44 =
			// .56. Active ticks are clamped to at least 1, so active() stays true even when ticks
			// is 0.
			float remaining = empoweredHits / 10F;
			int activeTicks = Mth.m_14045_(ticks, 1,
					LivingForgeSet.activeDurationTicks());
			return new LivingForgeVisualState(4, .12F + remaining * .88F, activeTicks, 0);
		}
		if (charge <= 0)
			return new LivingForgeVisualState(0, 0F, 0, 0);
		float heat = charge / 100F;
		// Charge of 20 or less gives no glow. Charge 60 gives heat .6, glowingHeat .5, and .5^1.35
		// ≈ .39. The stage is 1 for charge 1–25, 2 for 26–50, 3 for 51–75 and 4 for 76–100; 60
		// gives 1 + 59/25 = 3.
		float glowingHeat = Mth.m_14036_((heat - .2F) / .8F, 0F, 1F);
		int stage =
				Mth.m_14045_(
						1 + (charge - 1) / 25,
						1, 4);
		return new LivingForgeVisualState(stage, (float) Math.pow(glowingHeat, 1.35), 0, 0);
	}
}
