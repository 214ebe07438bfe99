/*
 * Armor item for the mechanical exoskeleton set. It adds a pressure readout to the tooltip and, on
 * the client, supplies custom models whose animation and per-layer tint come from three integer
 * data components on the stack: pressure, overdrive ticks and overheat ticks. The legs slot uses
 * the inner model and all other slots use the outer model. Both models are baked on first request
 * and then reused. Tinting also drives a static emissive flag on the model class, cleared for
 * layer 0 and set on later layers only while some stored state is non-zero.
 */
package com.raltaro.livingforge;

import com.raltaro.livingforge.client.model.MechanicalExoskeletonArmorModel;

import dev.mivaren.item.ArmorSetTooltips;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class MechanicalExoskeletonArmorItem extends ArmorItem {
    public MechanicalExoskeletonArmorItem(Holder<net.minecraft.world.item.ArmorMaterial> material, Type type, Properties properties) {
        super(material, type, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Reads this one stack's raw pressure (0 when absent) and shows it against a fixed 100.
        // Unlike MechanicalPressure.getPressure it is not clamped and does not require the full
        // set.
        ArmorSetTooltips.add(tooltip, "mechanical", ChatFormatting.AQUA,
                Component.translatable("tooltip.mivaren.set.mechanical.state",
                        stack.getOrDefault(LivingForgeMod.MECHANICAL_PRESSURE.get(), 0), 100));
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Cached per extensions instance and null until first requested. inner() and outer()
            // fill them lazily, so baking waits until a model is actually needed.
            private MechanicalExoskeletonArmorModel<LivingEntity> innerModel;
            private MechanicalExoskeletonArmorModel<LivingEntity> outerModel;

            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // LEGS gets the inner layer. HEAD, CHEST and FEET all share the single outer model
                // instance.
                return slot == EquipmentSlot.LEGS ? inner() : outer();
            }

            public void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot, net.minecraft.client.model.Model model,
                    float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                // Other model types pass through untouched. The three state values feed the
                // model's own animation, with 0 as the default when a component is absent.
                if (model instanceof MechanicalExoskeletonArmorModel<?> mechanical) {
                    mechanical.animateMechanics(stack.getOrDefault(LivingForgeMod.MECHANICAL_PRESSURE.get(), 0),
                            stack.getOrDefault(LivingForgeMod.OVERDRIVE_TICKS.get(), 0),
                            stack.getOrDefault(LivingForgeMod.OVERHEAT_TICKS.get(), 0), ageInTicks);
                }
            }

            public int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIndex, int tintColor) {
                // Layer 0 is the base layer. It is drawn opaque white, so it is effectively
                // untinted, and the static emissive flag is cleared so a value left by an earlier
                // glowing call is not reused here.
                if (layerIndex == 0) {
                    MechanicalExoskeletonArmorModel.setEmissivePass(false);
                    return 0xFFFFFFFF;
                }
                int pressure = stack.getOrDefault(LivingForgeMod.MECHANICAL_PRESSURE.get(), 0);
                int overdrive = stack.getOrDefault(LivingForgeMod.OVERDRIVE_TICKS.get(), 0);
                int overheat = stack.getOrDefault(LivingForgeMod.OVERHEAT_TICKS.get(), 0);
                // With no pressure, overdrive or overheat, the flag is cleared and a fully
                // transparent colour (alpha 0) is returned for this layer.
                boolean storedLight = pressure > 0 || overdrive > 0 || overheat > 0;
                MechanicalExoskeletonArmorModel.setEmissivePass(storedLight);
                if (!storedLight) {
                    return 0x00000000;
                }
                // The throb value swings between 0 and 1 following a sine of the entity's tick
                // count. Overdrive pulses faster, at 0.62 radians per tick, than the idle 0.22.
                float throb = 0.5F + 0.5F * Mth.sin(entity.tickCount * (overdrive > 0 ? 0.62F : 0.22F));
                // Overheat wins over every other state: red runs 210–255, green 55–100 and blue is
                // fixed at 8. For example, at throb 0.5 the colour is red 232, green 77.
                if (overheat > 0) {
                    int red = 210 + (int) (45.0F * throb);
                    int green = 55 + (int) (45.0F * throb);
                    return 0xFF000000 | red << 16 | green << 8 | 8;
                }
                if (MechanicalPressure.isRedlineTicks(overdrive)) {
                    // fadeProgress goes from 0 when redline starts to 1 as overdrive reaches 0,
                    // pushing green and blue down toward a deeper red. Math.max(1, …) guards
                    // against a zero duration. Example: duration 100 with 50 ticks left gives 0.5,
                    // so blue = 42 − 12 = 30.
                    float fadeProgress = Mth.clamp((float) (LivingForgeMod.redlineDuration() - overdrive) / Math.max(1, LivingForgeMod.redlineDuration()), 0.0F, 1.0F);
                    int red = 238 + (int) (17.0F * throb);
                    int green = Mth.clamp((int) (116.0F - fadeProgress * 58.0F + throb * 26.0F), 0, 255);
                    int blue = Mth.clamp((int) (42.0F - fadeProgress * 24.0F), 0, 255);
                    return 0xFF000000 | red << 16 | green << 8 | blue;
                }
                // Ordinary overdrive shows full saturation, and otherwise the colour scales with
                // pressure out of 100. Example: pressure 50 gives 0.5, so green = 172, blue = 190,
                // and red ranges 37–46 with throb.
                float stored = overdrive > 0 ? 1.0F : pressure / 100.0F;
                int red = Mth.clamp((int) (18.0F + 38.0F * stored + throb * 18.0F * stored), 0, 255);
                int green = Mth.clamp((int) (105.0F + 135.0F * stored), 0, 255);
                int blue = Mth.clamp((int) (125.0F + 130.0F * stored), 0, 255);
                return 0xFF000000 | red << 16 | green << 8 | blue;
            }

            private MechanicalExoskeletonArmorModel<LivingEntity> inner() {
                // Baking goes through the Minecraft client instance, so this path only works where
                // the client exists.
                if (innerModel == null) {
                    innerModel = new MechanicalExoskeletonArmorModel<>(Minecraft.getInstance().getEntityModels()
                            .bakeLayer(MechanicalExoskeletonArmorModel.INNER_LAYER));
                }
                return innerModel;
            }

            private MechanicalExoskeletonArmorModel<LivingEntity> outer() {
                if (outerModel == null) {
                    outerModel = new MechanicalExoskeletonArmorModel<>(Minecraft.getInstance().getEntityModels()
                            .bakeLayer(MechanicalExoskeletonArmorModel.OUTER_LAYER));
                }
                return outerModel;
            }
        });
    }
}
