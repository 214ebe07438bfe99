// Stand-in for the host class net.minecraftforge.event.entity.living.LivingEvent.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.event.entity.EntityEvent;
public class LivingEvent extends EntityEvent {
    public static class LivingJumpEvent extends LivingEvent {
    }
    public static class LivingTickEvent extends LivingEvent {
    }
}
