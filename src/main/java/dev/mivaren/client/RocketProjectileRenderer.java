/*
 * Draws a flying rocket as one round part taken from the chest armor layer. The part is aligned to
 * the rocket's motion and uses the armor texture. It is looked up and zeroed once in the
 * constructor, then reused for every rocket.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.entity.RocketProjectile;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RocketProjectileRenderer extends EntityRenderer<RocketProjectile> {
    private static final ResourceLocation TEXTURE = MivaRen.id("textures/models/armor/rocket_armor.png");
    private final ModelPart round;

    public RocketProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        round = RocketArmorModel.layer("chest").m_171564_().m_171324_("body").m_171324_("cuirass")
                .m_171324_("back_harness").m_171324_("ammo_inner_mount").m_171324_("ammo_inner_round");
        // These six values are set only here, so every rocket draws with them at zero and only the
        // pose transforms place the part.
        round.f_104205_ = 0.0F;
        round.f_104204_ = 0.0F;
        round.f_104203_ = 0.0F;
        round.f_104202_ = 0.0F;
        round.f_104201_ = 0.0F;
        round.f_104200_ = 0.0F;
    }

    @Override
    public void m_7392_(RocketProjectile rocket, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 d = rocket.m_20184_().m_82541_();
        // No orientation is taken from a vector under this threshold, so such rockets are skipped
        // for that frame.
        if (d.m_82556_() < 0.5) return;
        pose.m_85836_();
        // Turns the model's −Z axis onto d, so the round points along d.
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0.0F, 0.0F, -1.0F),
                new Vector3f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_)));
        // The negative Y scale flips the model vertically. The next shift works in scaled units:
        // 1.33203125·0.9375 ≈ 1.249, backward against d.
        pose.m_85841_(0.9375F, -0.9375F, 0.9375F);
        pose.m_85837_(0.0D, 0.0D, 1.33203125D);
        round.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(RocketProjectile rocket) {
        return TEXTURE;
    }
}
