/*
 * Draws the ivory armor pieces on a living entity, plus the eye and glow overlays tied to the
 * laser state. The render override stores the partial tick, then calls draw once per armor slot,
 * interleaving the helmet's eyes and glow after the helmet and the chest glow after the chest.
 * Each helper returns early unless the entity's slot passes m_150930_ for the ivory item. When the
 * parent model is a HumanoidModel, the helper copies its pose into the piece model with m_102872_,
 * adjusts it with JudgePose.apply, and renders with the shared texture ids from IvoryTexture.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.client.RenderCompat;
import dev.mexer.ivorytyrant.IvoryTyrantMod;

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

public final class IvoryArmorLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * One model per layer location, each built in ClientEvents.add from its own baked part. eyes,
     * helmetGlow and chestGlow are drawn only by their helpers.
     */
    private final IvoryTyrantModel helmet;
    private final IvoryTyrantModel chest;
    private final IvoryTyrantModel legs;
    private final IvoryTyrantModel boots;
    private final IvoryTyrantModel eyes;
    private final IvoryTyrantModel helmetGlow;
    private final IvoryTyrantModel chestGlow;

    public IvoryArmorLayer(RenderLayerParent<T, M> parent, IvoryTyrantModel helmet, IvoryTyrantModel chest,
            IvoryTyrantModel legs, IvoryTyrantModel boots, IvoryTyrantModel eyes, IvoryTyrantModel helmetGlow,
            IvoryTyrantModel chestGlow) {
        super(parent);
        this.helmet = helmet;
        this.chest = chest;
        this.legs = legs;
        this.boots = boots;
        this.eyes = eyes;
        this.helmetGlow = helmetGlow;
        this.chestGlow = chestGlow;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, T entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The helpers read posePartial rather than taking the partial tick as a parameter, so it
        // must be stored before the first draw call.
        posePartial = partialTick;
        draw(poseStack, buffer, light, entity, helmet, EquipmentSlot.HEAD, IvoryTyrantMod.HELMET.get());
        drawEyes(poseStack, buffer, entity);
        drawHelmetGlow(poseStack, buffer, entity);
        draw(poseStack, buffer, light, entity, chest, EquipmentSlot.CHEST, IvoryTyrantMod.CHEST.get());
        drawChestGlow(poseStack, buffer, entity);
        draw(poseStack, buffer, light, entity, legs, EquipmentSlot.LEGS, IvoryTyrantMod.LEGS.get());
        draw(poseStack, buffer, light, entity, boots, EquipmentSlot.FEET, IvoryTyrantMod.BOOTS.get());
    }

    private float posePartial;

    /**
     * The parent pose is copied only when the parent is a HumanoidModel; otherwise JudgePose.apply
     * works on whatever pose the model already has.
     */
    private void draw(PoseStack poseStack, MultiBufferSource buffer, int light, T entity, IvoryTyrantModel model, EquipmentSlot slot, Item item) {
        if (!entity.m_6844_(slot).m_150930_(item)) return;
        if (this.m_117386_() instanceof HumanoidModel parent) parent.m_102872_(model);
        JudgePose.apply(model, entity, posePartial);
        // The head, body and both leg flags (named as in ClientEvents.ModelVisibility) are forced
        // true on every draw, whatever they held before. The two arm flags are forced true only
        // for the chest piece.
        model.f_102808_.f_104207_ = true; model.f_102810_.f_104207_ = true;
        model.f_102813_.f_104207_ = true; model.f_102814_.f_104207_ = true;
        if (slot == EquipmentSlot.CHEST) { model.f_102811_.f_104207_ = true; model.f_102812_.f_104207_ = true; }
        model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110458_(IvoryTexture.ID)), light, OverlayTexture.f_118083_, 1,1,1,1);
    }

    private void drawEyes(PoseStack poseStack, MultiBufferSource buffer, T entity) {
        if (!entity.m_6844_(EquipmentSlot.HEAD).m_150930_(IvoryTyrantMod.HELMET.get())) return;
        if (this.m_117386_() instanceof HumanoidModel parent) {
            parent.m_102872_(eyes); JudgePose.apply(eyes, entity, posePartial);
            eyes.f_102808_.f_104207_ = true;
            // Eye placement is handed to ClientLaserState before the intensity check, so it is
            // captured on every frame the helmet is drawn with a humanoid parent, even while the
            // eyes are dark.
            ClientLaserState.captureRenderedEyes(entity.m_19879_(), poseStack, eyes.f_102808_);
        }
        float light = ClientLaserState.eyeIntensity(entity.m_19879_(), posePartial);
        if (light <= 0.001F) return;
        // Brightness scales from 72% to 100% with focus. For example, light 1 with focus 0 gives
        // round(183.6) = 184, and light 0.5 with focus 0.5 gives round(109.65) = 110. The same
        // channel fills red, green and blue, so the tint is grey at full alpha.
        int channel = Math.round(255F * light * (0.72F + 0.28F * ClientLaserState.focusIntensity(entity.m_19879_(), posePartial)));
        int color = 0xFF000000 | (channel << 16) | (channel << 8) | channel;
        eyes.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110488_(IvoryTexture.EYES_ID)), 0xF00000, OverlayTexture.f_118083_,
                RenderCompat.red(color), RenderCompat.green(color), RenderCompat.blue(color),
                RenderCompat.alpha(color));
    }

    private void drawHelmetGlow(PoseStack poseStack, MultiBufferSource buffer, T entity) {
        // The helmet glow appears only while the laser is active for this entity id and the head
        // holds the ivory helmet; the royal helmet never gets it.
        if (!ClientLaserState.isActive(entity.m_19879_())
                || !entity.m_6844_(EquipmentSlot.HEAD).m_150930_(IvoryTyrantMod.HELMET.get())) return;
        if (this.m_117386_() instanceof HumanoidModel parent) parent.m_102872_(helmetGlow);
        JudgePose.apply(helmetGlow, entity, posePartial);
        helmetGlow.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110488_(IvoryTexture.EYES_ID)), 0xF00000,
                OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
    }

    private void drawChestGlow(PoseStack poseStack, MultiBufferSource buffer, T entity) {
        if (!ClientLaserState.isActive(entity.m_19879_())
                || !entity.m_6844_(EquipmentSlot.CHEST).m_150930_(IvoryTyrantMod.CHEST.get())) return;
        if (this.m_117386_() instanceof HumanoidModel parent) {
            parent.m_102872_(chestGlow);
        }
        JudgePose.apply(chestGlow, entity, posePartial);
        // Only the two arm flags are forced here; the glow model's other flags keep their current
        // values.
        chestGlow.f_102811_.f_104207_ = true;
        chestGlow.f_102812_.f_104207_ = true;
        chestGlow.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110488_(IvoryTexture.EYES_ID)), 0xF00000,
                OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
    }
}
