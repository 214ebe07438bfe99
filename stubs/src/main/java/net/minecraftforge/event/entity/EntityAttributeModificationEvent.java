// Stand-in for the host class net.minecraftforge.event.entity.EntityAttributeModificationEvent.
package net.minecraftforge.event.entity;

import net.minecraftforge.eventbus.api.Event;
public class EntityAttributeModificationEvent extends Event {
}
