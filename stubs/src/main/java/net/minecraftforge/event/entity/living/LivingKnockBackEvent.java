// Stand-in for the host class net.minecraftforge.event.entity.living.LivingKnockBackEvent.
package net.minecraftforge.event.entity.living;


public class LivingKnockBackEvent extends LivingEvent {
}
