/*
 * Draws a throne model, after the entities stage, at each throne frame from ClientDominionState
 * that lies within 64 blocks of the camera and inside the view frustum. The model is built lazily
 * and kept with the identity of the object from m_167973_; it is rebuilt when that object changes
 * or after invalidateModel(). Each throne is drawn in camera-relative space, turned by its frame
 * yaw and faded by the frame alpha.
 */
package dev.mexer.ivorytyrant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the thrones in the world after entities are rendered. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoyalThroneScene {
    /**
     * Static cache shared by all render calls; modelSet records the object the model was built
     * from.
     */
    private static RoyalThroneModel model;
    private static Object modelSet;

    /** Drops the cached model so it is rebuilt on the next render. */
    public static void invalidateModel() { model = null; modelSet = null; }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Compared by identity, so any new object from m_167973_ forces a rebuild.
        if (model == null || modelSet != mc.m_167973_()) {
            modelSet = mc.m_167973_();
            model = new RoyalThroneModel(mc.m_167973_().m_171103_(ClientEvents.ROYAL_THRONE));
        }
        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        for (ClientDominionState.ThroneFrame frame : ClientDominionState.thrones(partial)) {
            Vec3 at = frame.anchor();
            // Compares squared distances, which avoids a square root: 64 blocks squared is 4096.
            if (at.m_82557_(camera) > 64.0 * 64.0) continue;
            // Culls against a box 2 blocks wide and 2.5 blocks tall around the anchor.
            if (!event.getFrustum().m_113029_(new AABB(at.m_82520_(-1.0, 0.0, -1.0), at.m_82520_(1.0, 2.5, 1.0)))) continue;
            stack.m_85836_();
            // Translates by the offset from the camera, because the pose stack is camera-relative
            // at this stage.
            stack.m_85837_(at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_, at.f_82481_ - camera.f_82481_);
            stack.m_252781_(Axis.f_252436_.m_252977_(180.0F - frame.yaw()));
            // Mirrors x and y and scales by 0.9375; the following translate of -1.501 is applied
            // in this scaled, flipped space.
            stack.m_85841_(-0.9375F, -0.9375F, 0.9375F);
            stack.m_252880_(0.0F, -1.501F, 0.0F);
            // Light is sampled one block above the anchor.
            model.render(stack, buffers,
                    LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(at.m_82520_(0.0, 1.0, 0.0))),
                    frame.alpha(), 0.0F);
            // Pops the pushed pose, keeping the stack balanced for the next throne and for later
            // renderers.
            stack.m_85849_();
        }
    }
}
