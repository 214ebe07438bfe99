/*
 * Supplies the armor model for Taran pieces: each request copies the original model's pose into
 * one of two cached models and tells it which slot is drawn. Leggings use the inner layer and
 * every other slot uses the outer one. The same instance is shared across entities, so a caller
 * must finish with it before the next request. clear() makes the next request bake again from the
 * current model set.
 */
package dev.mivaren.taran.client;

import dev.mivaren.backport.client.ArmorExtensions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Caches the outer and inner armor models; clear() drops them so they are baked again on next use. */
public final class TaranExtensions implements ArmorExtensions {
	private TaranModel outer, inner;

	public void clear() { outer = null; inner = null; }

	/**
	 * Bakes each layer lazily on first use and then returns the cached instance.
	 */
	private TaranModel model(boolean leggings) {
		if (leggings) {
			if (inner == null)
				inner = new TaranModel(Minecraft.m_91087_().m_167973_().m_171103_(TaranModel.INNER));
			return inner;
		}
		if (outer == null)
			outer = new TaranModel(Minecraft.m_91087_().m_167973_().m_171103_(TaranModel.OUTER));
		return outer;
	}

	@Override
	public HumanoidModel<?> getHumanoidArmorModel(LivingEntity e, ItemStack s, EquipmentSlot slot, HumanoidModel<?> original) {
		var m = model(slot == EquipmentSlot.LEGS);
		TaranModel.copy(original, m);
		m.slot(slot);
		return m;
	}

	@Override
	public Model getGenericArmorModel(LivingEntity e, ItemStack s, EquipmentSlot slot, HumanoidModel<?> original) {
		// Uses the same humanoid path, so both hooks return the identical cached model.
		return getHumanoidArmorModel(e, s, slot, original);
	}

	@Override
	public void setupModelAnimations(LivingEntity e, ItemStack s, EquipmentSlot slot, Model m, float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
		// Only TaranModel instances are posed; any other model passed in is left untouched.
		if (m instanceof TaranModel model) model.pose(e, partialTick);
	}
}
