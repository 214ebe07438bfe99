// Stand-in for the host class net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
public class AbstractClientPlayer extends Player {
}
