// Stand-in for the host class net.minecraft.client.renderer.entity.player.PlayerRenderer.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

// A player model (wide or slim arms) with armor and held-item layers, textured by the player's skin.
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(LayerDefinition.m_171565_(
                PlayerModel.m_170825_(new CubeDeformation(0.0F), slim), 64, 64).m_171564_(), slim), 0.5F);
        // Minecraft's player renderer also adds arrow, cape, custom head, elytra, parrot and other
        // layers; this stub adds only the armor and held-item layers.
        m_115326_(new HumanoidArmorLayer<>(this, armorModel(0.5F), armorModel(1.0F)));
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    private static HumanoidModel<AbstractClientPlayer> armorModel(float grow) {
        return new HumanoidModel<>(LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(grow), 0.0F),
                64, 32).m_171564_());
    }

    // Forge's hooks around the player: Pre (canceling it skips the player), then the model and layers, then Post.
    @Override public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack poses,
            MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, poses, buffers, light))) return;
        // Minecraft first sets the model's part visibility and arm poses from the player before
        // this call; this stub renders the model without that step.
        super.m_7392_(player, yaw, partialTick, poses, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, poses, buffers, light));
    }

    @Override public ResourceLocation m_5478_(AbstractClientPlayer player) {
        PlayerSkin skin = player.getSkin();
        return skin == null || skin.texture() == null ? DEFAULT_SKIN : skin.texture();
    }

    // The first-person right arm and sleeve, in the pose they have at rest.
    public void m_117770_(PoseStack poses, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        model.f_102608_ = 0.0F;
        // Minecraft also clears crouching and swim amount before posing the first-person hand;
        // this stub does not reset them.
        model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        model.f_102811_.f_104203_ = 0.0F;
        model.f_103375_.f_104203_ = 0.0F;
        RenderType type = RenderType.m_110458_(m_5478_(player));
        model.f_102811_.m_104301_(poses, buffers.m_6299_(type), light, OverlayTexture.f_118083_);
        model.f_103375_.m_104301_(poses, buffers.m_6299_(RenderType.m_110473_(m_5478_(player))), light, OverlayTexture.f_118083_);
    }
}
