/*
 * Draws the Royal armor pieces on an entity, one model per slot. For each slot holding the
 * matching Royal item, draw() hands the piece's model to the parent's m_102872_ when the parent is
 * a HumanoidModel, hides every part and shows only that slot's parts. It then applies the throne,
 * summon and cape poses from ClientDominionState and renders with a fixed texture.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mexer.ivorytyrant.IvoryTyrantMod;
import dev.mexer.ivorytyrant.RoyalAbilities;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public final class RoyalArmorLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * Separate models per slot, so showing the body for both chest and legs never leaks visibility
     * between pieces.
     */
    private final RoyalArmorModel helmet;
    private final RoyalArmorModel chest;
    private final RoyalArmorModel legs;
    private final RoyalArmorModel boots;

    public RoyalArmorLayer(RenderLayerParent<T, M> parent, RoyalArmorModel helmet, RoyalArmorModel chest,
                           RoyalArmorModel legs, RoyalArmorModel boots) {
        super(parent);
        this.helmet = helmet;
        this.chest = chest;
        this.legs = legs;
        this.boots = boots;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                        float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Each slot is checked and drawn on its own, so any mix of pieces renders.
        draw(pose, buffers, light, entity, helmet, EquipmentSlot.HEAD, IvoryTyrantMod.ROYAL_HELMET.get(), partialTicks);
        draw(pose, buffers, light, entity, chest, EquipmentSlot.CHEST, IvoryTyrantMod.ROYAL_CHEST.get(), partialTicks);
        draw(pose, buffers, light, entity, legs, EquipmentSlot.LEGS, IvoryTyrantMod.ROYAL_LEGS.get(), partialTicks);
        draw(pose, buffers, light, entity, boots, EquipmentSlot.FEET, IvoryTyrantMod.ROYAL_BOOTS.get(), partialTicks);
    }

    private void draw(PoseStack pose, MultiBufferSource buffers, int light, T entity, RoyalArmorModel model,
                      EquipmentSlot slot, Item item, float partialTicks) {
        // Slots not holding the exact Royal item are skipped before any model state is touched.
        if (!entity.m_6844_(slot).m_150930_(item)) {
            return;
        }
        if (m_117386_() instanceof HumanoidModel parent) {
            parent.m_102872_(model);
        }
        // Hides all parts first so only the slot's own parts are shown below.
        model.m_8009_(false);
        if (slot == EquipmentSlot.HEAD) {
            model.f_102808_.f_104207_ = true;
            model.f_102809_.f_104207_ = true;
        } else if (slot == EquipmentSlot.CHEST) {
            model.f_102810_.f_104207_ = true;
            model.f_102811_.f_104207_ = true;
            model.f_102812_.f_104207_ = true;
        } else if (slot == EquipmentSlot.LEGS) {
            model.f_102810_.f_104207_ = true;
            model.f_102813_.f_104207_ = true;
            model.f_102814_.f_104207_ = true;
        } else if (slot == EquipmentSlot.FEET) {
            model.f_102813_.f_104207_ = true;
            model.f_102814_.f_104207_ = true;
        }
        ClientDominionState.ThroneFrame throne = ClientDominionState.throneFrame(entity.m_19879_(), partialTicks);
        // Throne progress is always passed, but its weight only counts with the full Royal set; a
        // partial set gets weight 0.
        float weight = RoyalAbilities.hasFullSet(entity) ? throne.weight() : 0F;
        model.applyThronePose(throne.progress(), weight);
        model.applySummonPose(ClientDominionState.summonPose(entity, partialTicks));
        model.animateCape(entity, partialTicks, throne.progress(), weight);
        // Drawn untinted with full colour and alpha and the default overlay.
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(RoyalArmorModel.TEXTURE)), light,
                OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
    }
}
