/*
 * Draws extra geometry over a humanoid entity according to the Berserker pieces it wears. The leg
 * rig is drawn when ClientBerserkerState reports the entity active and BerserkerArmorItem reports
 * a full set. With the chestplate in the chest slot, either the animated BerserkerRig or a static
 * sword mesh is anchored to the body part. With the helmet worn, animated flame quads and drifting
 * embers are anchored to the head part. Flames and embers share the FIRE render type and one
 * vertex consumer, and they pick atlas cells from BerserkerFlameAnimation using the entity's tick
 * count plus partialTick and its id.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;
import dev.mivaren.item.BerserkerArmorItem;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class BerserkerFlameLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    /**
     * Render type built from the flame atlas texture, shared by both flame quads and every ember
     * quad.
     */
    private static final RenderType FIRE = RenderType.m_234338_(
            MivaRen.id("textures/effect/berserker_flame.png"));

    public BerserkerFlameLayer(
            RenderLayerParent<T, M> parent
    ) {
        super(parent);
    }


    @Override
    public void m_6494_(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float age,
            float yaw,
            float pitch
    ) {
        // When entity.m_20145_() is true, nothing from this layer is drawn: no leg rig, no sword
        // and no flames.
        if (entity.m_20145_()) {
            return;
        }
        // The leg rig needs both the active state and the full set, but the chest and head checks
        // below are independent of it, so a chestplate alone still gets its sword mesh.
        if (
            ClientBerserkerState.active(entity)
                    && BerserkerArmorItem.hasFullSet(entity)
        ) {
            // Both locomotion inputs, the frame and the battle value, are sampled at partialTick
            // so they match the interpolated render.
            BerserkerLegRig.get().render(
                    pose,
                    buffers,
                    light,
                    m_117386_(),
                    BerserkerLocomotion.frame(
                            entity,
                            partialTick
                    ),
                    BerserkerLocomotion.battle(
                            entity,
                            partialTick
                    )
            );
        }
        if (
            entity.m_6844_(EquipmentSlot.CHEST)
                    .m_150930_(ModItems.BERSERKER_CHESTPLATE.get())
        ) {
            pose.m_85836_();
            // f_102810_ of the parent model positions the chest attachment, so the sword or rig
            // follows that part's pose.
            m_117386_().f_102810_.m_104299_(pose);
            if (
                ClientBerserkerState.active(entity)
            ) {
                // s is looked up by entity id once active() has passed; phase and source come from
                // it, while elapsed time and pitch are computed separately with partialTick.
                final var s = ClientBerserkerState.get(entity.m_19879_());
                BerserkerRig.get().render(
                        pose,
                        buffers,
                        light,
                        s.phase(),
                        ClientBerserkerState.elapsed(
                                entity.m_19879_(),
                                partialTick
                        ),
                        s.source(),
                        ClientBerserkerState.pitch(
                                entity,
                                partialTick
                        ),
                        false,
                        BerserkerLocomotion.sample(
                                entity,
                                partialTick,
                                false
                        ),
                        entity,
                        partialTick
                );
            } else {
                // An inactive wearer still shows the sword, drawn with no phase or locomotion
                // input.
                BerserkerSwordMesh.render(
                        pose,
                        buffers,
                        light
                );
            }
            pose.m_85849_();
        }
        // Everything below needs the helmet; without it the method ends here.
        if (
            !entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.BERSERKER_HELMET.get())
        ) {
            return;
        }

        // Atlas: 16 frames across, two fire rows plus an ember row.
        pose.m_85836_();
        // The flames anchor to the f_102808_ part and are scaled by 0.9, so every sixteenth-based
        // offset below shrinks by that factor too.
        m_117386_().f_102808_.m_104299_(pose);
        pose.m_85841_(0.9F, 0.9F, 0.9F);
        // time is in fractional ticks; together with the entity id it drives the frame choice and
        // the ember phases.
        final float time = entity.f_19797_ + partialTick;
        final int frame = BerserkerFlameAnimation.frame(
                time,
                entity.m_19879_()
        );
        final VertexConsumer vertices = buffers.m_6299_(FIRE);

        pose.m_85836_();
        // The main flame is offset in model units, turned 12 degrees, then shifted by mainX(0) and
        // mainY(1), which are converted from sixteenths.
        pose.m_252880_(
                0.113125F,
                -0.28F,
                -0.295F
        );
        pose.m_252781_(Axis.f_252436_.m_252977_(12.0F));
        pose.m_252880_(
                BerserkerFlameAnimation.mainX(0.0F) / 16.0F,
                BerserkerFlameAnimation.mainY(1.0F) / 16.0F,
                0.0F
        );
        // The main flame uses atlas row 0 and measures 4.15 by 4.35 sixteenths, about 0.259 by
        // 0.272 model units before the 0.9 scale.
        flame(
                pose,
                vertices,
                frame,
                0,
                4.15F,
                4.35F
        );
        pose.m_85849_();

        pose.m_85836_();
        pose.m_252880_(
                0.250625F,
                -0.324375F,
                -0.32437497F
        );
        pose.m_252781_(Axis.f_252436_.m_252977_(65.0F));
        // The side flame uses row 1 and runs five frames ahead of the main one, wrapping at 16:
        // frame 13 gives (13 + 5) % 16 = 2.
        flame(
                pose,
                vertices,
                (frame + 5) % 16,
                1,
                2.2F,
                2.65F
        );
        pose.m_85849_();

        // Three embers are drawn, each with its own phase from emberPhase; one whose alpha is zero
        // or less is skipped entirely.
        for (int i = 0; i < 3; i++) {
            final float local = BerserkerFlameAnimation.emberPhase(
                    time,
                    entity.m_19879_(),
                    i
            );
            final int alpha =
                    BerserkerFlameAnimation.emberAlpha(local);
            if (alpha <= 0) {
                continue;
            }
            // Each later ember starts further right, higher and further back, then rises and
            // drifts with local: ember 1 at local 0.5 sits at x = (4.36 + 0.25 + 0.25) / 16 =
            // 0.30375 and y = (-6.59 - 0.32 - 1.3) / 16 = -0.513125.
            pose.m_85836_();
            // Negative Y moves the embers upward as their phase advances.
            pose.m_252880_(
                    (4.3599997F
                            + i * 0.25F
                            + local * 0.5F
                    ) / 16.0F,
                    (-6.59F - i * 0.32F - local * 2.6F) / 16.0F,
                    (-5.1899996F + i * 0.24F) / 16.0F
            );
            // Odd-indexed embers are larger: 0.16 / 16 = 0.01 for embers 0 and 2, and 0.21 / 16 =
            // 0.013125 for ember 1.
            final float size = (0.16F + 0.05F * (i % 2)) / 16.0F;
            ember(pose, vertices, size, alpha);
            // The same quad is emitted again after a 90-degree turn about Axis.f_252436_, forming
            // a crossed pair on one base point.
            pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            ember(pose, vertices, size, alpha);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * Emits one quad with its lower-left corner at the pose origin, extending w to the right and h
     * upward (negative Y), mapped to cell (frame, row) of a 16-column, 3-row atlas. The UVs stay
     * inside 0..1 only for frame 0..15 and row 0..2.
     */
    private static void flame(
            PoseStack poses,
            VertexConsumer v,
            int frame,
            int row,
            float width,
            float height
    ) {
        final PoseStack.Pose p = poses.m_85850_();
        final float w = width / 16.0F;
        final float h = height / 16.0F;
        // Inset the UVs slightly so sampling does not bleed into neighbouring frames.
        final float inset = 0.002F;
        // Example for frame 3, row 1: u runs from 3.002 / 16 = 0.187625 to 3.998 / 16 = 0.249875,
        // and v runs from 1.002 / 3 = 0.334 to 1.998 / 3 = 0.666.
        final float u0 = (frame + inset) / 16.0F;
        final float u1 = (frame + 1 - inset) / 16.0F;
        final float v0 = (row + inset) / 3.0F;
        final float v1 = (row + 1 - inset) / 3.0F;
        // Model Y points down, so the lower edge takes v1 and the upper edge v0.
        vertex(v, p, 0.0F, 0.0F, u0, v1, 255);
        vertex(v, p, w, 0.0F, u1, v1, 255);
        vertex(v, p, w, -h, u1, v0, 255);
        vertex(v, p, 0.0F, -h, u0, v0, 255);
    }

    /**
     * The quad is centred horizontally on the pose origin and rises by size. All four corners
     * share one UV, so the whole quad takes a single texture sample at t = 11.25 / 16 = 0.703125,
     * inside the third row, which starts at v = 2/3.
     */
    private static void ember(
            PoseStack poses,
            VertexConsumer v,
            float size,
            int alpha
    ) {
        final PoseStack.Pose p = poses.m_85850_();
        final float u = 112.0F / 16_384.0F;
        final float t = 11.25F / 16.0F;
        vertex(
                v,
                p,
                -size / 2.0F,
                0.0F,
                u,
                t,
                alpha
        );
        vertex(
                v,
                p,
                size / 2.0F,
                0.0F,
                u,
                t,
                alpha
        );
        vertex(
                v,
                p,
                size / 2.0F,
                -size,
                u,
                t,
                alpha
        );
        vertex(
                v,
                p,
                -size / 2.0F,
                -size,
                u,
                t,
                alpha
        );
    }

    /**
     * Writes one vertex with colour channels 255 and the given alpha, the fixed light value
     * 15728880, the overlay constant, and a fixed normal (0, 0, -1) passed through p.m_252943_().
     * Flames always pass alpha 255, while embers pass the value from emberAlpha.
     */
    private static void vertex(
            VertexConsumer v,
            PoseStack.Pose p,
            float x,
            float y,
            float u,
            float t,
            int alpha
    ) {
        v.m_252986_(p.m_252922_(), x, y, 0.0F)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, t)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(p.m_252943_(), 0.0F, 0.0F, -1.0F)
                .m_5752_();
    }
}
