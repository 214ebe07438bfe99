/*
 * Defines the Steamworks armor piece, which adds the set's gold tooltip lines and, on the client,
 * supplies the model, animation and tint used to draw it. The rendering hooks read each stack's
 * own pressure, overdrive and overheat values, so a piece shows what it stores itself rather than
 * the set's shared minimum. Each extension instance builds two models lazily: the inner one for
 * leggings and the outer one for every other slot.
 */
package dev.mivaren.steamworks;

import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.client.ArmorExtensions;
import dev.mivaren.backport.component.ItemData;
import dev.mivaren.item.ArmorSetTooltips;
import dev.mivaren.steamworks.client.model.SteamworksArmorModel;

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

public final class SteamworksArmorItem extends ArmorItem1201 {
   public SteamworksArmorItem(Supplier<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
      super(material, type, properties);
   }

   public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
      super.m_7373_(stack, level, tooltip, flag);
      ArmorSetTooltips.add(tooltip, "steamworks", ChatFormatting.GOLD);
   }

   public void initializeClient(Consumer<IClientItemExtensions> consumer) {
      consumer.accept(new ArmorExtensions() {
         // Cached per extension object and created on first request from the layer definitions
         // that SteamworksArmorModel names.
         private SteamworksArmorModel<LivingEntity> outerModel;
         private SteamworksArmorModel<LivingEntity> innerModel;

         private SteamworksArmorModel<LivingEntity> modelFor(EquipmentSlot slot) {
            if (slot == EquipmentSlot.LEGS) {
               if (this.innerModel == null) {
                  this.innerModel = new SteamworksArmorModel(Minecraft.m_91087_().m_167973_().m_171103_(SteamworksArmorModel.INNER_LAYER));
               }

               return this.innerModel;
            } else {
               if (this.outerModel == null) {
                  this.outerModel = new SteamworksArmorModel(Minecraft.m_91087_().m_167973_().m_171103_(SteamworksArmorModel.OUTER_LAYER));
               }

               return this.outerModel;
            }
         }

         public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
            return this.modelFor(slot);
         }

         public void setupModelAnimations(LivingEntity entity, ItemStack stack, EquipmentSlot slot, Model model, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (model instanceof SteamworksArmorModel steamModel) {
               // The last argument folds four entity checks into one flag, and the three counters
               // come straight from this stack.
               steamModel.animateMechanics(ItemData.getOrDefault(stack, SteamworksArmorMod.PRESSURE.get(), 0), ItemData.getOrDefault(stack, SteamworksArmorMod.OVERDRIVE_TICKS.get(), 0), ItemData.getOrDefault(stack, SteamworksArmorMod.OVERHEAT_TICKS.get(), 0), ageInTicks, limbSwing, limbSwingAmount, entity.m_20096_() && !entity.m_20159_() && !entity.m_6069_() && !entity.m_21255_());
            }
         }

         public int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIndex, int originalColor) {
            // Layer 0 is drawn with -1 and never emissive; every later layer takes both its tint
            // and its emissive state from the stack's counters.
            if (layerIndex == 0) {
               SteamworksArmorModel.setEmissivePass(false);
               return -1;
            } else {
               int pressure = ItemData.getOrDefault(stack, SteamworksArmorMod.PRESSURE.get(), 0);
               int overdrive = ItemData.getOrDefault(stack, SteamworksArmorMod.OVERDRIVE_TICKS.get(), 0);
               int overheat = ItemData.getOrDefault(stack, SteamworksArmorMod.OVERHEAT_TICKS.get(), 0);
               boolean active = pressure > 0 || overdrive > 0 || overheat > 0;
               SteamworksArmorModel.setEmissivePass(active);
               if (!active) {
                  // With nothing stored the tint is 0 and the emissive pass stays off.
                  return 0;
               } else {
                  // The pulse runs faster in overdrive: f_19797_ is scaled by 0.58 instead of 0.2
                  // before going into m_14031_.
                  float pulse = 0.5F + 0.5F * Mth.m_14031_((float)entity.f_19797_ * (overdrive > 0 ? 0.58F : 0.2F));
                  int red;
                  int green;
                  if (overheat > 0) {
                     // -65536 fills the alpha and red bytes, so overheat gives a red tint whose
                     // green follows the pulse from 45 to 85, with blue fixed at 8.
                     green = 45 + (int)(40.0F * pulse);
                     return -65536 | green << 8 | 8;
                  } else {
                     // Overdrive uses full strength, otherwise strength is the pressure fraction:
                     // at half pressure and pulse 0 this gives red 39, green 137, blue 196, and at
                     // full strength red 56, green 210, blue 255.
                     float strength = overdrive > 0 ? 1.0F : (float)pressure / SteamworksArmorMod.MAX_PRESSURE;
                     red = Mth.m_14045_((int)(22.0F + 34.0F * strength + 18.0F * pulse), 0, 255);
                     green = Mth.m_14045_((int)(64.0F + 146.0F * strength + 28.0F * pulse), 0, 255);
                     int blue = Mth.m_14045_((int)(138.0F + 117.0F * strength), 0, 255);
                     // -16777216 supplies the full alpha byte; the clamps keep each channel within
                     // one byte before it is shifted into place.
                     return -16777216 | red << 16 | green << 8 | blue;
                  }
               }
            }
         }
      });
   }
}
