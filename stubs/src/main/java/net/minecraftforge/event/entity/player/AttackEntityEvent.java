// Stand-in for the host class net.minecraftforge.event.entity.player.AttackEntityEvent.
package net.minecraftforge.event.entity.player;


public class AttackEntityEvent extends PlayerEvent {
}
