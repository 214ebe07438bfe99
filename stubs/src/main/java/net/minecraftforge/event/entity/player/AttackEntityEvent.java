// Stand-in for the host class net.minecraftforge.event.entity.player.AttackEntityEvent.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted before a player's melee attack lands; canceling it stops the attack. */
@Cancelable
public class AttackEntityEvent extends PlayerEvent {
    public AttackEntityEvent(Player player) {
        super(player);
    }
}
