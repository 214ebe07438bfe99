// Stand-in for the host class net.minecraftforge.event.entity.EntityAttributeCreationEvent.
package net.minecraftforge.event.entity;

import net.minecraftforge.eventbus.api.Event;
public class EntityAttributeCreationEvent extends Event {
}
