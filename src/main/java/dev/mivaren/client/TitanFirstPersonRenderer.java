/*
 * Replaces the first-person hand with one arm of the Titan model while the Titan phase is active.
 * visible() gates both handlers. renderHand cancels the vanilla hand, then poses the shared model
 * from the smoothed deployment, the jump pose and the grip frame, and draws the arm and combat
 * effects inside one pose stack entry. hideVanillaArm cancels the separate arm event under the
 * same gate. The model is created on the first drawn frame and reused after that.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanFirstPersonRenderer {
    private static final RenderType SOLID = RenderType.m_110458_(MivaRen.id(
            "textures/models/armor/titan_normal_layer_1.png"));
    private static TitanPowerModel model;

    private TitanFirstPersonRenderer() { }

    /**
     * True only when a player is present, the camera check on the options passes, and the Titan
     * phase is above 0.01 for this partial tick.
     */
    private static boolean visible(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && minecraft.f_91066_.m_92176_().m_90612_()
                && TitanPowerClient.phase(minecraft.f_91074_, partialTick) > 0.01F;
    }

    /**
     * Lowest priority with receiveCanceled lets this run after other handlers, even when one of
     * them has already cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void renderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!visible(event.getPartialTick())) return;
        // The cancel comes before the deployment threshold below, so between phase 0.01 and a
        // smoothed value of 0.015 neither hand is drawn.
        event.setCanceled(true);
        if (minecraft.f_91074_ == null) return;

        // Equality of the two comparisons selects the right side: main hand with a right main arm,
        // or off hand with a left main arm.
        boolean right = (event.getHand() == InteractionHand.MAIN_HAND) == (minecraft.f_91074_.m_5737_() == HumanoidArm.RIGHT);
        float partial = event.getPartialTick();
        float deployment = smooth(TitanPowerClient.phase(minecraft.f_91074_, partial));
        if (deployment <= 0.015F) return;
        if (model == null) model = new TitanPowerModel();

        TitanJumpAnimation.Pose jump = TitanJumpAnimation.sample(minecraft.f_91074_, partial);
        TitanGripMotion.Frame grip = TitanGripAnimation.sample(minecraft.f_91074_, partial);
        PoseStack poses = event.getPoseStack();
        poses.m_85836_();
        // Landing alone at 1 lowers the arm by 0.115 and adds 0.035 on z; ascent lifts it
        // slightly.
        float jumpDrop = 0.055F * jump.takeoff() + 0.115F * jump.landing()
                - 0.025F * jump.ascent() + 0.035F * jump.descent();
        // Deployment blends from y -0.94, z -0.48 at 0 to y -0.52, z -0.66 at 1; x mirrors the arm
        // by side.
        poses.m_85837_(right ? 0.40 : -0.40,
                Mth.m_14179_(deployment, -0.94F, -0.52F) + jumpDrop,
                Mth.m_14179_(deployment, -0.48F, -0.66F)
                        + 0.035F * jump.landing());
        float scale = Mth.m_14179_(deployment, 0.40F, 0.60F);
        // The negative y scale flips the model's vertical axis; scale grows from 0.40 to 0.60 with
        // deployment.
        poses.m_85841_(scale, -scale, scale);
        // Only the left arm receives a view grip target, computed from the pose matrix after the
        // translate and scale above.
        TitanViewGrip.Target viewGrip = right ? null
                : TitanViewGrip.target(minecraft.f_91074_, partial, grip, poses.m_85850_().m_252922_());
        model.poseFirstPerson(ClientGameEvents.titanWalkPosition(minecraft.f_91074_, partial),
                minecraft.f_91074_.f_267362_.m_267711_(partial),
                minecraft.f_91074_.f_19797_ + partial,
                ClientTitanState.action(minecraft.f_91074_.m_19879_()),
                ClientTitanState.actionProgress(minecraft.f_91074_.m_19879_(), partial),
                ClientTitanState.holding(minecraft.f_91074_.m_19879_()), jump, grip, viewGrip);
        model.renderFirstPersonArm(poses, event.getMultiBufferSource().m_6299_(SOLID),
                event.getPackedLight(), OverlayTexture.f_118083_, right);
        TitanCombatEffects.sample(model, poses, event.getMultiBufferSource(),
                minecraft.f_91074_, true, right ? 1 : 0, partial);
        // Closes the entry opened before the translate, so later renderers see the stack as it
        // was.
        poses.m_85849_();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hideVanillaArm(RenderArmEvent event) {
        if (visible(Minecraft.m_91087_().m_91296_())) event.setCanceled(true);
    }

    /**
     * Smoothstep on a clamped input: 0.25 gives 0.15625, and 0.5 stays 0.5.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }
}
