// Stand-in for the host class net.minecraftforge.client.event.RenderLivingEvent.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted before and after a living entity is drawn by its renderer. */
public class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
    private final T entity;
    private final LivingEntityRenderer<T, M> renderer;
    private final float partialTick;
    private final PoseStack poseStack;

    /**
     * Forge's event also carries the buffer source and packed light through getMultiBufferSource
     * and getPackedLight; this stub takes neither.
     */
    public RenderLivingEvent(T entity, LivingEntityRenderer<T, M> renderer, float partialTick, PoseStack poseStack) {
        this.entity = entity;
        this.renderer = renderer;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
    }

    public T getEntity() {
        return entity;
    }

    public LivingEntityRenderer<T, M> getRenderer() {
        return renderer;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** Canceling it skips drawing the entity. */
    @Cancelable
    public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Pre(T entity, LivingEntityRenderer<T, M> renderer, float partialTick, PoseStack poseStack) {
            super(entity, renderer, partialTick, poseStack);
        }
    }

    public static class Post<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Post(T entity, LivingEntityRenderer<T, M> renderer, float partialTick, PoseStack poseStack) {
            super(entity, renderer, partialTick, poseStack);
        }
    }
}
