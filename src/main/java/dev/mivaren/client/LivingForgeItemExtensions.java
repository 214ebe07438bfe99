/*
 * Supplies the Living Forge armor model through the ArmorExtensions hooks. getHumanoidArmorModel
 * picks one of two cached models: the inner one for the LEGS slot and the outer one for every
 * other slot. It copies the caller's original model into that model with copyProperties, limits
 * the visible parts to the slot, and runs the animation setup with a partial tick of zero.
 * setupModelAnimations later reruns the same setup with the frame's real partial tick. Both cached
 * models are shared by all calls on one instance, so each call reconfigures the model before
 * returning it.
 */
package dev.mivaren.client;

import dev.mivaren.backport.client.ArmorExtensions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class LivingForgeItemExtensions implements ArmorExtensions {
	private LivingForgeArmorModel outerModel;
	private LivingForgeArmorModel innerModel;
	private final AnimationSetup animationSetup;

	public LivingForgeItemExtensions() {
		this(LivingForgeItemExtensions::configureAnimation);
	}

	/**
	 * Package-private so another AnimationSetup can be supplied in place of configureAnimation;
	 * the public constructor delegates here with configureAnimation.
	 */
	LivingForgeItemExtensions(AnimationSetup animationSetup) {
		this.animationSetup = animationSetup;
	}

	private static void configureAnimation(LivingForgeArmorModel model, LivingEntity entity,
			float partialTick) {
		LivingForgeVisualState state = LivingForgeVisualState.from(entity);
		// Adding partialTick to the f_19797_ counter lets time advance smoothly between ticks; for
		// example, 40 and 0.25 give 40.25, and the same value feeds both configureState and
		// forEntity.
		float time = entity.f_19797_ + partialTick;
		model.configureState(state, time, LivingForgeAnimations.forEntity(entity, state, time));
	}

	@Override
	public HumanoidModel<?> getHumanoidArmorModel(
			LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
		LivingForgeArmorModel model = model(slot == EquipmentSlot.LEGS);
		copyProperties(original, model);
		model.setVisibleFor(slot);
		// A partial tick of zero is only a first pass; setupModelAnimations repeats the setup with
		// the frame's partial tick.
		animationSetup.configure(model, entity, 0F);
		return model;
	}

	@Override
	public Model getGenericArmorModel(
			LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
		return getHumanoidArmorModel(entity, stack, slot, original);
	}

	@Override
	public void setupModelAnimations(
			LivingEntity entity,
			ItemStack stack,
			EquipmentSlot slot,
			Model model,
			float limbSwing,
			float limbSwingAmount,
			float partialTick,
			float ageInTicks,
			float netHeadYaw,
			float headPitch) {
		// Models that are not LivingForgeArmorModel are left untouched.
		if (model instanceof LivingForgeArmorModel forgeModel)
			animationSetup.configure(forgeModel, entity, partialTick);
	}

	/**
	 * inner is true only for LEGS. Each layer is baked at most once per instance, on first
	 * request, from INNER_LAYER or OUTER_LAYER, and is reused after that.
	 */
	private LivingForgeArmorModel model(boolean inner) {
		if (inner) {
			if (innerModel == null)
				innerModel = new LivingForgeArmorModel(Minecraft.m_91087_()
						.m_167973_()
						.m_171103_(LivingForgeArmorModel.INNER_LAYER));
			return innerModel;
		}
		if (outerModel == null)
			outerModel = new LivingForgeArmorModel(Minecraft.m_91087_()
					.m_167973_()
					.m_171103_(LivingForgeArmorModel.OUTER_LAYER));
		return outerModel;
	}

	/**
	 * The raw cast lets the wildcard-typed source accept any HumanoidModel as the m_102872_
	 * argument.
	 */
	private static void copyProperties(HumanoidModel<?> source, HumanoidModel<?> target) {
		((HumanoidModel) source).m_102872_(target);
	}

	@FunctionalInterface
	interface AnimationSetup {
		void configure(LivingForgeArmorModel model, LivingEntity entity, float partialTick);
	}
}
