// Stand-in for the host class net.minecraftforge.event.entity.EntityTravelToDimensionEvent.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted before an entity changes dimension; canceling it keeps the entity where it is. */
@Cancelable
public class EntityTravelToDimensionEvent extends EntityEvent {
    public EntityTravelToDimensionEvent(Entity entity) {
        super(entity);
    }
}
