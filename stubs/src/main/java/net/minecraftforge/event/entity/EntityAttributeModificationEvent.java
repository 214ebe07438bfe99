// Stand-in for the host class net.minecraftforge.event.entity.EntityAttributeModificationEvent.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.List;

/** Mod-bus event: adds attributes (with a base value) to existing entity types. */
public class EntityAttributeModificationEvent extends Event {
    /** One attribute added to one entity type. */
    public record Addition(EntityType<? extends LivingEntity> type, Attribute attribute, double value) {
    }

    /** Every addition, in order; the launcher applies them to the entity types' attribute sets. */
    public final List<Addition> additions = new ArrayList<>();

    public EntityAttributeModificationEvent() {
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        additions.add(new Addition(entityType, attribute, value));
    }
}
