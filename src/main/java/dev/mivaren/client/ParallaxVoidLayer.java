/*
 * Render layer that, when the entity wears the Parallax chestplate, feeds a separate
 * ParallaxArmorModel through the parent model and applyVisualPose, then draws two stacked quads in
 * the space of its rift_core part. The first quad goes into the render type from
 * RenderType.m_173239_, and the second, textured with parallax_space.png, sits slightly further
 * along -z. The pose stack is pushed before walking from the body part to rift_core and popped
 * after both quads, so later layers get the transform they had before.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

/** Draws the void aperture on the chestplate's rift core. */
public final class ParallaxVoidLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final RenderType SPACE = RenderType.m_110473_(
            MivaRen.id("textures/models/armor/parallax_space.png"));
    /**
     * Built once per layer from the OUTER_LAYER bake and kept apart from the parent, so posing it
     * here leaves the parent model as it was.
     */
    private final ParallaxArmorModel poseModel;

    public ParallaxVoidLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        this.poseModel = new ParallaxArmorModel(modelSet.m_171103_(ParallaxArmorModel.OUTER_LAYER));
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void m_6494_(PoseStack poses, MultiBufferSource buffers, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Skipped unless the chest slot holds the Parallax chestplate, and also whenever m_20145_
        // returns true.
        if (!entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.PARALLAX_CHESTPLATE.get()) || entity.m_20145_()) {
            return;
        }
        // The raw type lets m_102872_ accept poseModel whatever M is, which is why the unchecked
        // and raw warnings are suppressed on this method.
        HumanoidModel parent = (HumanoidModel) this.m_117386_();
        parent.m_102872_(poseModel);
        // Runs after m_102872_, so for any value both calls write, applyVisualPose supplies the
        // one that is drawn.
        poseModel.applyVisualPose(entity, partialTick);
        poses.m_85836_();
        // Body transform first and then rift_core's own, so the quad coordinates below are in
        // rift_core's local space.
        poseModel.f_102810_.m_104299_(poses);
        poseModel.f_102810_.m_171324_("rift_core").m_104299_(poses);
        Matrix4f m = poses.m_85850_().m_252922_();

        // Portal backdrop first, then the space texture on a slightly offset plane.
        VertexConsumer void_ = buffers.m_6299_(RenderType.m_173239_());
        // Both quads cover x -1.49 to 1.49 and y 0.63 to 8.05 in sixteenths; the space plane at
        // -3.015 lies 0.015/16, about 0.00094, further along -z than the backdrop.
        quad(void_, m, -1.49F, 1.49F, 0.63F, 8.05F, -3.00F);
        VertexConsumer space = buffers.m_6299_(SPACE);
        texturedQuad(space, m, -1.49F, 1.49F, 0.63F, 8.05F, -3.015F);
        poses.m_85849_();
    }

    private static void quad(VertexConsumer out, Matrix4f m, float x1, float x2, float y1, float y2, float z) {
        // Coordinates arrive in sixteenths and are divided here, so x 1.49 becomes 0.093125;
        // corners go x1y1, x1y2, x2y2, x2y1, the same order texturedQuad uses.
        float s = 1.0F / 16.0F;
        out.m_252986_(m, x1 * s, y1 * s, z * s).m_5752_();
        out.m_252986_(m, x1 * s, y2 * s, z * s).m_5752_();
        out.m_252986_(m, x2 * s, y2 * s, z * s).m_5752_();
        out.m_252986_(m, x2 * s, y1 * s, z * s).m_5752_();
    }

    private static void texturedQuad(VertexConsumer out, Matrix4f m, float x1, float x2,
            float y1, float y2, float z) {
        float s = 1.0F / 16.0F;
        // UV spans 0 to 1 across the quad, with u following x and v following y, so the whole
        // texture is stretched once over the face.
        texturedVertex(out, m, x1 * s, y1 * s, z * s, 0.0F, 0.0F);
        texturedVertex(out, m, x1 * s, y2 * s, z * s, 0.0F, 1.0F);
        texturedVertex(out, m, x2 * s, y2 * s, z * s, 1.0F, 1.0F);
        texturedVertex(out, m, x2 * s, y1 * s, z * s, 1.0F, 0.0F);
    }

    private static void texturedVertex(VertexConsumer out, Matrix4f m, float x, float y,
            float z, float u, float v) {
        // Each vertex gets opaque white colour, the overlay value OverlayTexture.f_118083_, the
        // fixed packed light 15728880 and a normal of (0, 0, -1).
        out.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_5601_(0.0F, 0.0F, -1.0F).m_5752_();
    }
}
