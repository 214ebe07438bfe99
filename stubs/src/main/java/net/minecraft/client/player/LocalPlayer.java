// Stand-in for the host class net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;


public class LocalPlayer extends AbstractClientPlayer {
}
