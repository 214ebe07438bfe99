// Stand-in for the host class net.minecraft.client.renderer.entity.LivingEntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

// Sets the model up from the entity (body yaw, head look, limb swing) and draws it, then its layers.
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return m_115326_(layer);
    }

    @Override public M m_7200_() {
        return f_115290_;
    }

    public M getModel() {
        return m_7200_();
    }

    @Override public void m_7392_(T entity, float yaw, float partialTick, PoseStack poses, MultiBufferSource buffers,
            int light) {
        render(entity, yaw, partialTick, poses, buffers, light);
    }

    public void render(T entity, float yaw, float partialTick, PoseStack poses, MultiBufferSource buffers, int light) {
        // Forge's hooks around the draw: a canceled Pre skips the entity.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.client.event.RenderLivingEvent.Pre<>(entity, this, partialTick, poses))) return;
        poses.m_85836_();
        float bodyYaw = lerp(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = lerp(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        float headPitch = lerp(partialTick, entity.f_19860_, entity.m_146909_());
        float ageInTicks = entity.f_19797_ + partialTick;
        m_7523_(entity, poses, ageInTicks, bodyYaw, partialTick);
        poses.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, poses, partialTick);
        poses.m_252880_(0.0F, -1.501F, 0.0F);
        float limbSpeed = Math.min(entity.f_267362_.m_267711_(partialTick), 1.0F);
        // Limb swing is not scaled for babies, unlike Minecraft, which triples it.
        float limbSwing = entity.f_267362_.m_267590_(partialTick);
        f_115290_.m_6839_(entity, limbSwing, limbSpeed, partialTick);
        f_115290_.setupAnim(entity, limbSwing, limbSpeed, ageInTicks, netHeadYaw, headPitch);
        // An invisible body is skipped outright; Minecraft still draws it see-through when the
        // local player can see it.
        if (!entity.m_20145_()) {
            RenderType type = f_115290_.m_103119_(m_5478_(entity));
            f_115290_.m_7695_(poses, buffers.m_6299_(type), light, m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(poses, buffers, light, entity, limbSwing, limbSpeed, partialTick, ageInTicks, netHeadYaw, headPitch);
            }
        }
        poses.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poses, buffers, light);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.client.event.RenderLivingEvent.Post<>(entity, this, partialTick, poses));
    }

    // Turns the model to face the body yaw.
    protected void m_7523_(T entity, PoseStack poses, float ageInTicks, float bodyYaw, float partialTick) {
        // The model is only turned by body yaw; Minecraft also tips it over on death and handles
        // sleeping and spin attacks.
        poses.m_252781_(new Quaternionf().rotationY((180.0F - bodyYaw) * (float) Math.PI / 180.0F));
    }

    protected void m_7546_(T entity, PoseStack poses, float partialTick) {
    }

    // Red tint while hurt, no white flash.
    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        // Only the hurt timer is checked; Minecraft also tints red while the entity is dying.
        return OverlayTexture.m_118093_((int) (whiteOverlay * 15.0F), entity.f_20916_ > 0 ? 3 : 10);
    }

    private static float lerp(float delta, float from, float to) {
        return from + delta * (to - from);
    }
}
