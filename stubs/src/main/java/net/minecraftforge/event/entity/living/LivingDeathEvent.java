// Stand-in for the host class net.minecraftforge.event.entity.living.LivingDeathEvent.
package net.minecraftforge.event.entity.living;


public class LivingDeathEvent extends LivingEvent {
}
