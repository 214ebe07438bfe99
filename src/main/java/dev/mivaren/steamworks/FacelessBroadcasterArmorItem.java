/*
 * Defines the Faceless Broadcaster armor item: it adds the set's tooltip lines and, on the client,
 * supplies a custom armor model and drives its animation. Legs use a model built from INNER_LAYER
 * and every other slot one built from OUTER_LAYER; each is built lazily on first request and
 * reused by that extensions object. Animation reads flash and active values from
 * FacelessBroadcasterSystem, which takes them from data stored on the worn stacks. The tint hook
 * sets the model's emissive flag from the layer index before returning -1.
 */
package dev.mivaren.steamworks;

import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.client.ArmorExtensions;
import dev.mivaren.item.ArmorSetTooltips;
import dev.mivaren.steamworks.client.model.FacelessBroadcasterArmorModel;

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
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class FacelessBroadcasterArmorItem extends ArmorItem1201 {
    public FacelessBroadcasterArmorItem(final Supplier<ArmorMaterial> material, final ArmorItem.Type type, final Item.Properties properties) {
        super(material, type, properties);
    }

    @Override
    public void m_7373_(final ItemStack stack, final Level level, final List<Component> tooltip, final TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Runs after the superclass call, so the set lines follow whatever the superclass added;
        // "faceless_broadcaster" is the key handed to ArmorSetTooltips and DARK_AQUA its colour.
        ArmorSetTooltips.add(tooltip, "faceless_broadcaster", ChatFormatting.DARK_AQUA);
    }

    @Override
    public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new ArmorExtensions() {
            // Both models stay null until first requested, so the Minecraft instance and its model
            // set are only queried once rendering asks for a model.
            private FacelessBroadcasterArmorModel<LivingEntity> outerModel;
            private FacelessBroadcasterArmorModel<LivingEntity> innerModel;

            // Only LEGS gets innerModel; HEAD, CHEST, FEET and any other slot share the single
            // outerModel.
            private FacelessBroadcasterArmorModel<LivingEntity> modelFor(final EquipmentSlot slot) {
                if (slot == EquipmentSlot.LEGS) {
                    if (this.innerModel == null) {
                        this.innerModel = new FacelessBroadcasterArmorModel<>(Minecraft.m_91087_().m_167973_().m_171103_(FacelessBroadcasterArmorModel.INNER_LAYER));
                    }
                    return this.innerModel;
                }
                if (this.outerModel == null) {
                    this.outerModel = new FacelessBroadcasterArmorModel<>(Minecraft.m_91087_().m_167973_().m_171103_(FacelessBroadcasterArmorModel.OUTER_LAYER));
                }
                return this.outerModel;
            }

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(final LivingEntity entity, final ItemStack stack, final EquipmentSlot slot, final HumanoidModel<?> original) {
                // The original model is ignored, so every slot of this armor renders with one of
                // the two cached broadcaster models.
                return this.modelFor(slot);
            }

            @Override
            public void setupModelAnimations(final LivingEntity entity, final ItemStack stack, final EquipmentSlot slot, final Model model,
                                             final float limbSwing, final float limbSwingAmount, final float partialTick, final float ageInTicks,
                                             final float netHeadYaw, final float headPitch) {
                // Any other Model passed in is left untouched.
                if (model instanceof FacelessBroadcasterArmorModel<?> broadcaster) {
                    final int flashTicks = FacelessBroadcasterSystem.getFlashTicks(entity);
                    // getFlashTicks returns at most 8, and the ratio goes to Mth.m_14036_ with 0
                    // and 1: 3 flash ticks gives 0.5, while 6 to 8 ticks give 1.0 or more before
                    // that call.
                    final float extension = Mth.m_14036_(flashTicks / 6.0f, 0.0f, 1.0f);
                    // Blends limb swing with the velocity term from m_20184_().m_165924_():
                    // limbSwingAmount 0.5 and a value of 0.2 give 0.4 + 0.5 = 0.9, passed with 0
                    // and 1.35.
                    final float motion = Mth.m_14036_(limbSwingAmount * 0.8f + (float) entity.m_20184_().m_165924_() * 2.5f, 0.0f, 1.35f);
                    // The fourth argument is true whenever the entity's f_20916_ field is
                    // positive.
                    broadcaster.animateBroadcaster(entity, ageInTicks, motion, entity.f_20916_ > 0, FacelessBroadcasterSystem.isActive(entity), extension);
                }
            }

            @Override
            public int getArmorLayerTintColor(final ItemStack stack, final LivingEntity entity, final ArmorMaterial.Layer layer,
                                              final int layerIndex, final int fallbackColor) {
                // Every layer after the first is rendered as the emissive pass; no tint is applied.
                FacelessBroadcasterArmorModel.setEmissivePass(layerIndex > 0);
                return -1;
            }
        });
    }
}
