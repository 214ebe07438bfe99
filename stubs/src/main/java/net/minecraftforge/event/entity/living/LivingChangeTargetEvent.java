// Stand-in for the host class net.minecraftforge.event.entity.living.LivingChangeTargetEvent.
package net.minecraftforge.event.entity.living;


public class LivingChangeTargetEvent extends LivingEvent {
}
