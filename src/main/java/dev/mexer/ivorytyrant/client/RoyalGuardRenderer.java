/*
 * Draws the royal guard, fades it when it blocks a first-person camera, and swaps in manifestation
 * materials while a manifestation frame is active. The render method works out occlusion and the
 * frame, then stores the frame, an inverse root matrix and the unwrapped buffer source in instance
 * fields. It then runs the superclass render with a wrapped buffer source. The glow and equipment
 * layers read those fields during that same call. A finally block resets the fields, so the layers
 * only see meaningful values inside one render call.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;
import dev.mexer.ivorytyrant.RoyalGuardAttackPose;
import dev.mexer.ivorytyrant.RoyalGuardDisplay;
import dev.mexer.ivorytyrant.RoyalGuardEntity;
import dev.mexer.ivorytyrant.RoyalGuardManifestation;

import net.minecraft.client.model.ShieldModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;

/**
 * Renders the royal guard with its manifestation effects, first-person occlusion fade,
 * and the sword and shield it carries.
 */
public final class RoyalGuardRenderer<T extends net.minecraft.world.entity.LivingEntity>
        extends LivingEntityRenderer<T, RoyalGuardModel<T>> {

    /**
     * The equipment layer fetches this baked model from the model manager and hands it straight to
     * the item renderer. The sword therefore always draws with this model, whatever the stack's
     * own model would be.
     */
    public static final ModelResourceLocation SWORD_MODEL = new ModelResourceLocation(
            MivaRen.id("royal_guard_sword"), "inventory");

    /**
     * Used in two ways: with a render type built by RenderType.m_110470_ when fading or
     * manifesting, otherwise with the shield model's own render type.
     */
    private static final net.minecraft.resources.ResourceLocation SHIELD_TEXTURE =
            MivaRen.id("textures/entity/royal_guard_shield.png");

    /**
     * Layers receive the faded buffer source, but the equipment and glow need the original
     * one. Retain it only while the layer stack of a single render call runs.
     */
    private MultiBufferSource equipmentBuffers;

    public RoyalGuardRenderer(final EntityRendererProvider.Context ctx) {
        // The 0.43 is the shadow radius passed to the superclass.
        super(ctx, new RoyalGuardModel<>(ctx.m_174023_(RoyalGuardModel.LAYER)), 0.43F);
        // The glow layer is added before the equipment layer, so the body glow pass is drawn
        // before the sword and shield.
        this.m_115326_(new ManifestationGlow<>(this));
        this.m_115326_(new Equipment<>(this, ctx));
    }

    @Override
    public void m_7392_(final T entity, final float yaw, final float partialTick, final PoseStack poseStack,
                        final MultiBufferSource bufferSource, final int packedLight) {
        // Shadow strength follows the manifestation fade.
        this.f_114478_ = entity instanceof RoyalGuardEntity guard ? guard.manifestationAlpha(partialTick) : 1f;
        // A reserved guard draws nothing and zeroes the shadow, overriding the manifestation alpha
        // set just above.
        if (entity instanceof RoyalGuardEntity guard && guard.isReserved()) {
            this.f_114478_ = 0f;
            return;
        }
        final float occlusion = entity instanceof RoyalGuardEntity guard
                ? RoyalGuardVisibility.alpha(guard, partialTick) : 1f;
        // A nearly fully occluded guard is skipped, but the shadow keeps its manifestation
        // strength.
        if (occlusion < 0.015f) {
            return;
        }
        // Entities that are not RoyalGuardEntity get SOLID, so every manifestation branch below
        // stays off for them.
        manifestation = entity instanceof RoyalGuardEntity guard ? guard.manifestationFrame(partialTick)
                : RoyalGuardManifestation.SOLID;
        // Once an exiting frame reaches dismiss 1, nothing is drawn and the shadow is hidden.
        if (manifestation.exiting() && manifestation.dismiss() >= 1f) {
            this.f_114478_ = 0f;
            return;
        }
        // The inverse is taken from the pose at the entity origin, before the push and lift below
        // and before the superclass adds its own transforms. It is passed with the frame to every
        // material and glow wrapper in this render call.
        manifestationRoot = manifestation.active()
                ? new Matrix4f(poseStack.m_85850_().m_252922_()).invert() : null;
        if (manifestation.active()) {
            // The seal goes to the unwrapped buffer source, ahead of the body.
            RoyalGuardManifestationRender.seal(poseStack, bufferSource, manifestation, occlusion, yaw);
        }
        // Both wrappers ignore the requested render type and always take a buffer of
        // RenderType.m_110470_ on the entity texture. An active manifestation takes precedence
        // over the occlusion tint; for example, occlusion 0.5 without manifestation scales each
        // vertex alpha by 0.5. At 0.999 or above the source passes through untouched.
        final MultiBufferSource faded = manifestation.active()
                ? type -> RoyalGuardManifestationRender.material(
                        bufferSource.m_6299_(RenderType.m_110470_(m_5478_(entity))),
                        manifestation, manifestationRoot, occlusion)
                : occlusion < 0.999f
                        ? type -> RoyalGuardVisibility.tint(
                                bufferSource.m_6299_(RenderType.m_110470_(m_5478_(entity))), occlusion)
                        : bufferSource;
        // Layers receive the faded source through the superclass, so they read this field to reach
        // the original.
        equipmentBuffers = bufferSource;
        // Head opacity drops linearly as occlusion falls from 1 to 0.4 and stays at 0.25 below
        // that. Example: occlusion 0.7 gives 1 - 0.75 * (0.3 / 0.6) = 0.625.
        this.f_115290_.localHeadOpacity = 1f - 0.75f * Mth.m_14036_((1f - occlusion) / 0.6f, 0f, 1f);
        // The push pairs with the pop in finally, so the lift translation cannot leak into later
        // renders.
        poseStack.m_85836_();
        if (entity instanceof RoyalGuardEntity guard) {
            poseStack.m_252880_(0f, guard.manifestationLift(partialTick), 0f);
        }
        try {
            super.m_7392_(entity, yaw, partialTick, poseStack, faded, packedLight);
        } finally {
            // Everything the layers read is reset even if the superclass render throws, so the
            // next entity rendered starts from SOLID with no stored buffer.
            poseStack.m_85849_();
            equipmentBuffers = null;
            this.f_115290_.localHeadOpacity = 1f;
            manifestation = RoyalGuardManifestation.SOLID;
            manifestationRoot = null;
        }
    }

    /**
     * Redraws the whole body model a second time into a glow buffer, only while the renderer's
     * frame is active and entity.m_20145_() is false.
     */
    private static final class ManifestationGlow<T extends net.minecraft.world.entity.LivingEntity>
            extends RenderLayer<T, RoyalGuardModel<T>> {
        private final RoyalGuardRenderer<T> renderer;

        ManifestationGlow(RoyalGuardRenderer<T> renderer) {
            super(renderer);
            this.renderer = renderer;
        }

        @Override
        public void m_6494_(final PoseStack poseStack, final MultiBufferSource bufferSource,
                           final int packedLight, final T entity, final float limbSwing,
                           final float limbSwingAmount, final float partialTick,
                           final float ageInTicks, final float netHeadYaw, final float headPitch) {
            if (!renderer.manifestation.active() || entity.m_20145_()) {
                return;
            }
            final float alpha = entity instanceof RoyalGuardEntity guard
                    ? RoyalGuardVisibility.alpha(guard, partialTick) : 1f;
            // This uses the renderer's stored original source, because the layer's own parameter
            // is the faded source, which would force the entity-texture type. It therefore relies
            // on being called from inside the renderer's render call.
            final var buffer = RoyalGuardManifestationRender.glow(renderer.equipmentBuffers, renderer.manifestation,
                    renderer.manifestationRoot, alpha);
            this.m_117386_().m_7695_(poseStack, buffer, packedLight,
                    OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        }
    }

    private static final class Equipment<T extends net.minecraft.world.entity.LivingEntity>
            extends RenderLayer<T, RoyalGuardModel<T>> {
        private final EntityRendererProvider.Context context;
        private final ShieldModel shield;
        /**
         * A fixed stack whose model is always overridden by SWORD_MODEL when drawn.
         */
        private final ItemStack swordStack = new ItemStack(Items.f_42383_);
        private final RoyalGuardRenderer<T> renderer;

        Equipment(RoyalGuardRenderer<T> renderer, EntityRendererProvider.Context context) {
            super(renderer);
            this.context = context;
            this.renderer = renderer;
            this.shield = new ShieldModel(context.m_174023_(ModelLayers.f_171179_));
        }

        @Override
        public void m_6494_(final PoseStack poseStack, final MultiBufferSource bufferSource,
                           final int packedLight, final T entity, final float limbSwing,
                           final float limbSwingAmount, final float partialTick,
                           final float ageInTicks, final float netHeadYaw,
                           final float headPitch) {
            // Display entities can hide the sword and shield; the m_20145_ check matches the glow
            // layer.
            if ((entity instanceof RoyalGuardDisplay display && !display.showEquipment())
                    || entity.m_20145_()) {
                return;
            }
            final float compact = entity instanceof RoyalGuardEntity guard ? guard.compactAmount(partialTick) : 0f;
            final float block = entity instanceof RoyalGuardEntity guard ? guard.blockAmount(partialTick) : 0f;
            final float occlusion = entity instanceof RoyalGuardEntity guard ? RoyalGuardVisibility.alpha(guard, partialTick) : 1f;
            final float alpha = occlusion;
            // Falls back to the layer's own source when called outside the renderer's render call,
            // where the field is null.
            final MultiBufferSource bufferBase = renderer.equipmentBuffers != null ? renderer.equipmentBuffers : bufferSource;
            // The same precedence as the body wrapper, but every buffer is taken on the
            // TextureAtlas.f_118259_ atlas, as the item renderer draws the sword from it.
            final MultiBufferSource armBuffers = renderer.manifestation.active()
                    ? type -> RoyalGuardManifestationRender.material(bufferBase.m_6299_(
                            RenderType.m_110473_(TextureAtlas.f_118259_)), renderer.manifestation,
                            renderer.manifestationRoot, alpha)
                    : alpha < 0.999f
                            ? type -> RoyalGuardVisibility.tint(bufferBase.m_6299_(
                                    RenderType.m_110473_(TextureAtlas.f_118259_)), alpha)
                            : bufferBase;

            poseStack.m_85836_();
            this.m_117386_().m_6002_(HumanoidArm.RIGHT, poseStack);
            // The sword is placed at the right arm transform, then offset, rotated by the attack
            // pose, scaled to 0.85 and shifted again. The order of these steps decides where the
            // pivot lies.
            poseStack.m_252880_(0F, 9.45F / 16F, 0F);
            poseStack.m_252781_(RoyalGuardAttackPose.weaponRotation());
            poseStack.m_85841_(0.85F, 0.85F, 0.85F);
            poseStack.m_252880_(0.25F, 0.25F, 0F);
            this.context.m_174025_().m_115143_(this.swordStack, ItemDisplayContext.NONE,
                    false, poseStack, armBuffers, packedLight, OverlayTexture.f_118083_,
                    this.context.m_266367_().m_119422_(RoyalGuardRenderer.SWORD_MODEL));
            if (renderer.manifestation.active()) {
                // A second draw of the same sword into the item glow buffer, layered over the
                // material pass.
                MultiBufferSource glowBuffers = type -> RoyalGuardManifestationRender.itemGlow(
                        bufferBase, renderer.manifestation, renderer.manifestationRoot, alpha);
                this.context.m_174025_().m_115143_(this.swordStack, ItemDisplayContext.NONE,
                        false, poseStack, glowBuffers, packedLight, OverlayTexture.f_118083_,
                        this.context.m_266367_().m_119422_(RoyalGuardRenderer.SWORD_MODEL));
            }
            poseStack.m_85849_();

            poseStack.m_85836_();
            this.m_117386_().m_6002_(HumanoidArm.LEFT, poseStack);
            poseStack.m_252880_(0F, 9.45F / 16F, 0F);
            // Compact swings the shield up to -90° about one axis and blocking cancels that while
            // tilting up to 42° about the other. Example: compact 1 and block 0.5 give -45° and
            // 21°.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-90f * compact * (1f - block)));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(42f * block));
            poseStack.m_252880_(0F, 0F, -0.125F);
            // The shield fades further than the body as occlusion drops, down to 0.55 times alpha.
            // Example: occlusion 0.4 gives 0.4 * (1 - 0.45) = 0.22.
            final float shieldAlpha = alpha * (1f - 0.45f * Mth.m_14036_((1f - occlusion) / 0.6f, 0f, 1f));
            // Fading or manifesting needs the m_110470_ type; otherwise the shield model's own
            // type is used.
            VertexConsumer baseShield = bufferBase.m_6299_(
                    renderer.manifestation.active() || shieldAlpha < 0.999f
                            ? RenderType.m_110470_(SHIELD_TEXTURE)
                            : this.shield.m_103119_(SHIELD_TEXTURE));
            // Without manifestation the shield is always tinted. At alpha 1 the tint keeps each
            // vertex alpha as it was.
            final VertexConsumer shieldBuffer = renderer.manifestation.active()
                    ? RoyalGuardManifestationRender.material(baseShield, renderer.manifestation,
                            renderer.manifestationRoot, shieldAlpha)
                    : RoyalGuardVisibility.tint(baseShield, shieldAlpha);
            this.shield.m_7695_(poseStack, shieldBuffer, packedLight,
                    OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            if (renderer.manifestation.active()) {
                this.shield.m_7695_(poseStack, RoyalGuardManifestationRender.glow(bufferBase,
                        renderer.manifestation, renderer.manifestationRoot, shieldAlpha), packedLight,
                        OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            }
            poseStack.m_85849_();
        }
    }

    /**
     * These fields are set and cleared by the render method and read by both layers during that
     * call. manifestationRoot is null whenever the frame is inactive.
     */
    private RoyalGuardManifestation.Frame manifestation = RoyalGuardManifestation.SOLID;
    private org.joml.Matrix4f manifestationRoot;

    @Override
    public net.minecraft.resources.ResourceLocation m_5478_(final T entity) {
        return RoyalGuardModel.TEXTURE;
    }

    @Override
    protected void m_7546_(final T entity, final PoseStack poseStack, final float partialTick) {
        // The 0.9375 scale applies to the whole model, including both equipment layers.
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
    }

    // Only the body yaw is applied; no death or sleep rotations.
    @Override
    protected void m_7523_(final T entity, final PoseStack poseStack,
                                  final float bob, final float yBodyRot, final float partialTick) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yBodyRot));
    }

    @Override
    protected boolean m_6512_(final T entity) {
        // The name-tag decision rests only on entity.m_20151_().
        return entity.m_20151_();
    }
}
