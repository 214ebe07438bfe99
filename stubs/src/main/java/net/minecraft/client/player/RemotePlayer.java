// Stand-in for the host class net.minecraft.client.player.RemotePlayer.
package net.minecraft.client.player;


public class RemotePlayer extends AbstractClientPlayer {
}
