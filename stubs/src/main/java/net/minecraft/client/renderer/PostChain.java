// Stand-in for the host class net.minecraft.client.renderer.PostChain.
package net.minecraft.client.renderer;


public class PostChain {
}
