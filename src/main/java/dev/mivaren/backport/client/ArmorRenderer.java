/*
 * Draws the ArmorItem1201 worn in one slot on a humanoid model, one pass per layer of the item's
 * material. It shows just that slot's parts and resolves the item's client extensions. If those
 * extensions implement ArmorExtensions, they can animate the model and tint or skip each layer.
 * Every layer that is kept renders with its own texture. A false result means nothing was drawn.
 */
package dev.mivaren.backport.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.ArmorItem1201;
import dev.mivaren.backport.ArmorMaterial;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ArmorRenderer {
    /** Hides every part, then shows those of the armor slot; false for a slot that is not armor. */
    public static boolean showSlot(HumanoidModel<?> model, EquipmentSlot slot) {
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    public static boolean render(PoseStack pose, MultiBufferSource buffer, LivingEntity entity, EquipmentSlot slot,
                                 int packedLight, HumanoidModel model, HumanoidModel parent) {
        ItemStack stack = entity.m_6844_(slot);
        // Stops when the slot holds no ArmorItem1201, or holds one whose m_40402_() slot differs
        // from the slot asked for.
        if (!(stack.m_41720_() instanceof ArmorItem1201 armor) || armor.m_40402_() != slot) return false;

        // Copies the parent's pose first, then shows only this slot's parts, so only they get drawn.
        parent.m_102872_(model);
        // Slots other than HEAD, CHEST, LEGS and FEET stop here. This happens after the pose copy
        // but before any drawing.
        if (!showSlot(model, slot)) return false;

        IClientItemExtensions extensions = IClientItemExtensions.of(stack);
        // Forge returns the lazy wrapper, which does not implement ArmorExtensions, so the
        // registered extensions are fetched from the map directly. Without this step the animation
        // and tint hooks below would never be found. Items with nothing registered keep the
        // wrapper.
        if (extensions instanceof LazyItemExtensions) {
            extensions = LazyItemExtensions.EXTENSIONS.getOrDefault(armor, extensions);
        }
        Model armorModel = extensions.getGenericArmorModel(entity, stack, slot, model);
        float partialTick = Minecraft.m_91087_().m_91296_();
        ArmorExtensions aegisExtensions = extensions instanceof ArmorExtensions ? (ArmorExtensions) extensions : null;
        if (aegisExtensions != null) {
            // Head angles are part f_102808_'s two rotations converted from radians to degrees,
            // e.g. 1.5707964 becomes 90. Age is the tick count plus partialTick.
            aegisExtensions.setupModelAnimations(entity, stack, slot, armorModel,
                    entity.f_267362_.m_267590_(partialTick), entity.f_267362_.m_267711_(partialTick), partialTick,
                    entity.f_19797_ + partialTick, model.f_102808_.f_104204_ * 180.0F / 3.1415927F,
                    model.f_102808_.f_104203_ * 180.0F / 3.1415927F);
        }

        // Counts every layer, drawn or skipped, so layerIndex always equals the layer's position
        // in the list.
        int layerIndex = 0;
        for (ArmorMaterial.Layer layer : armor.getMaterial().layers()) {
            // Without ArmorExtensions the color is -1 (0xFFFFFFFF), which is opaque white, so the
            // texture draws untinted.
            int color = aegisExtensions == null ? -1 : aegisExtensions.getArmorLayerTintColor(stack, entity, layer, layerIndex, -1);
            // The unsigned shift isolates the alpha byte. A hook returning alpha 0, such as
            // 0x00FF0000, skips the layer entirely.
            if ((color >>> 24) != 0) {
                ResourceLocation texture = armor.getArmorTexture(stack, entity, slot, layer, slot == EquipmentSlot.LEGS);
                VertexConsumer consumer = ItemRenderer.m_115184_(buffer, RenderType.m_110431_(texture), false, stack.m_41790_());
                // Only the first layer uses the entity's packedLight; later layers always get
                // 0x00F000F0.
                armorModel.m_7695_(pose, consumer, layerIndex == 0 ? packedLight : 0x00F000F0,
                        OverlayTexture.f_118083_, RenderCompat.red(color), RenderCompat.green(color), RenderCompat.blue(color), RenderCompat.alpha(color));
            }
            layerIndex++;
        }
        if (aegisExtensions != null) {
            aegisExtensions.getArmorLayerTintColor(stack, entity, armor.getMaterial().layers().get(0), 0, -1);
        }
        return true;
    }
}
