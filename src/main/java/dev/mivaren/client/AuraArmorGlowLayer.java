/*
 * Renders a second, full-bright pass of the Aura Armor helmet using the eye render type built from
 * the armor texture. Each frame it skips entities that fail the first check or do not wear an
 * AuraArmorItem on the head. It then passes its own model to the parent model's m_102872_,
 * prepares it for the head slot with the partial tick, and draws it.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.item.AuraArmorItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** Draws the glowing eye layer over an Aura Armor helmet at full brightness. */
public final class AuraArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    /**
     * One render type is shared by every instance of the layer.
     */
    private static final RenderType EYES = RenderType.m_110488_(MivaRen.id("textures/models/armor/aura_armor.png"));
    private final AuraArmorModel model;

    public AuraArmorGlowLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        // The model is baked once, from the EYES layer of the model set given at construction.
        model = new AuraArmorModel(models.m_171103_(AuraArmorModel.EYES));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float swing,
            float amount, float partial, float age, float yaw, float pitch) {
        if (entity.m_20145_() || !(entity.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof AuraArmorItem)) return;
        ((HumanoidModel) m_117386_()).m_102872_(model);
        // Preparing happens after the parent call and just before drawing, on the same shared
        // model.
        model.prepare(EquipmentSlot.HEAD, entity, partial);
        // The packed light 15728880 is the maximum block and sky light, and −1 has every bit set,
        // so each channel helper receives an all-ones colour.
        model.m_7695_(pose, buffers.m_6299_(EYES), 15728880, OverlayTexture.f_118083_,
                RenderCompat.red(-1), RenderCompat.green(-1), RenderCompat.blue(-1), RenderCompat.alpha(-1));
    }
}
