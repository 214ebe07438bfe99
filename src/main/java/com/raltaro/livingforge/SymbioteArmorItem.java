/*
 * Armor item for the Symbiote set that adds a set tooltip, gives the player an item from its
 * m_7836_ hook off the client side, and supplies client rendering hooks. The client extension
 * builds its two models lazily. It feeds them adaptation, assault ticks and a guard state read
 * through SymbioteSet, and the same state drives the per-layer tint and pulse speed.
 */
package com.raltaro.livingforge;

import com.raltaro.livingforge.client.model.SymbioteArmorModel;

import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.client.ArmorExtensions;
import dev.mivaren.item.ArmorSetTooltips;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class SymbioteArmorItem extends ArmorItem1201 {
    public SymbioteArmorItem(Supplier<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
        super(material, type, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        // Appended after the inherited lines, so the set text follows the base tooltip.
        ArmorSetTooltips.add(tooltip, "symbiote", ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        super.m_7836_(stack, level, player);
        // Runs only when level.f_46443_ is false. If m_36054_ reports failure, the same stack is
        // passed to m_36176_ instead.
        if (!level.f_46443_) {
            ItemStack emptyBucket = new ItemStack(Items.f_42446_);
            if (!player.m_150109_().m_36054_(emptyBucket)) player.m_36176_(emptyBucket, false);
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new ArmorExtensions() {
            private SymbioteArmorModel<LivingEntity> outerModel;
            private SymbioteArmorModel<LivingEntity> innerModel;

            // Caches one model per layer in this extension instance: LEGS uses INNER_LAYER and
            // every other slot OUTER_LAYER, each built on first request and reused afterward.
            private SymbioteArmorModel<LivingEntity> modelFor(EquipmentSlot slot) {
                if (slot == EquipmentSlot.LEGS) {
                    if (innerModel == null) innerModel = new SymbioteArmorModel<>(Minecraft.m_91087_().m_167973_().m_171103_(SymbioteArmorModel.INNER_LAYER));
                    return innerModel;
                }
                if (outerModel == null) outerModel = new SymbioteArmorModel<>(Minecraft.m_91087_().m_167973_().m_171103_(SymbioteArmorModel.OUTER_LAYER));
                return outerModel;
            }

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                return modelFor(slot);
            }

            @Override
            public void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot, Model model,
                                             float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                                             float netHeadYaw, float headPitch) {
                if (model instanceof SymbioteArmorModel<?> symbioteModel) {
                    // Guard state is 2 while the flash count is above 0, else 1 if guard is ready,
                    // else 0, so a flash takes priority even when guard is also ready.
                    int guardState = SymbioteSet.guardFlash(entity) > 0 ? 2 : SymbioteSet.guardReady(entity) ? 1 : 0;
                    symbioteModel.animateSymbiote(entity, ageInTicks, limbSwingAmount, SymbioteSet.adaptation(entity),
                            SymbioteSet.assaultTicks(entity), guardState, slot, partialTick);
                }
            }

            @Override
            public int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIndex, int fallbackColor) {
                // Layer 0 turns the emissive pass off and returns opaque white; every later index
                // turns it on before returning its color, so the flag reflects the layer most
                // recently asked for.
                if (layerIndex == 0) {
                    SymbioteArmorModel.setEmissivePass(false);
                    return 0xFFFFFFFF;
                }
                // Pulse speed follows the same priority as guardState: 0.5 during a flash, 0.32
                // when ready, 0.18 otherwise. The m_19879_ term adds a per-entity phase offset.
                float pulseRate = SymbioteSet.guardFlash(entity) > 0 ? 0.5F : SymbioteSet.guardReady(entity) ? 0.32F : 0.18F;
                float pulse = 0.5F + 0.5F * Mth.m_14031_((entity.f_19797_ + entity.m_19879_() * 3) * pulseRate);
                if (layerIndex == 1) {
                    SymbioteArmorModel.setEmissivePass(true);
                    return switch (SymbioteSet.adaptation(entity)) {
                        case 2 -> 0xFFFF9BE2;
                        case 3 -> 0xFFFF355D;
                        case 4 -> 0xFFFF6A20;
                        case 5 -> 0xFFC85CFF;
                        // Adaptation 0, 1 or any unlisted value gets channels scaled by pulse and
                        // packed with full alpha; at pulse 0 this gives RGB 193, 71, 124, at 0.5
                        // it gives 204, 81, 136, and at 1 it gives 215, 91, 148.
                        default -> {
                            int red = 193 + (int) (22.0F * pulse);
                            int green = 71 + (int) (20.0F * pulse);
                            int blue = 124 + (int) (24.0F * pulse);
                            yield 0xFF000000 | (red << 16) | (green << 8) | blue;
                        }
                    };
                }
                // Index 2 and above get one fixed color regardless of adaptation or guard state.
                SymbioteArmorModel.setEmissivePass(true);
                return 0xFFD8CFCF;
            }
        });
    }
}
