/*
 * Enlarges the render of humanoid-model entities wearing a full berserker set. It opens an extra
 * pose stack entry in the lowest-priority pre-render handler and closes it in the highest-priority
 * post-render handler. After each humanoid render, it also puts back any parts
 * BerserkerLocomotion.remember saved.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.item.BerserkerArmorItem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps the armor scale independent from neutral player height. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BerserkerRenderEvents {
    private static final Map<LivingEntity, PoseStack> SCALED =
            new IdentityHashMap<>();

    private BerserkerRenderEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getRenderer().m_7200_() instanceof HumanoidModel<?>)
                || !BerserkerArmorItem.hasFullSet(event.getEntity())) return;
        PoseStack pose = event.getPoseStack();
        // putIfAbsent keeps one entry per entity, so a second pre event before the post leaves the
        // stack alone.
        if (SCALED.putIfAbsent(event.getEntity(), pose) != null) return;
        float normalHeight = event.getEntity() instanceof Player ? 0.9375F : 1F;
        // For players this is 36.8 / (34.68 × 0.9375) ≈ 1.132; for other entities it is 36.8 /
        // 34.68 ≈ 1.061.
        float scale = 36.8F / (34.68F * normalHeight);
        pose.m_85836_();
        pose.m_85841_(scale, scale, scale);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        // Only entities scaled in before are closed, which keeps the stack balanced.
        PoseStack pose = SCALED.remove(event.getEntity());
        if (pose != null) pose.m_85849_();
        // Puts back the parts BerserkerVisuals.pose overwrote in setupAnim, once the model is drawn.
        if (event.getRenderer().m_7200_() instanceof HumanoidModel<?> model) BerserkerLocomotion.restore(model);
    }
}
