// Stand-in for the host class net.minecraftforge.client.event.RenderLivingEvent.
package net.minecraftforge.client.event;

import net.minecraft.client.model.EntityModel;
import net.minecraftforge.eventbus.api.Event;
import net.minecraft.world.entity.LivingEntity;
public class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
    public static class Post<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
    }
    public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
    }
}
