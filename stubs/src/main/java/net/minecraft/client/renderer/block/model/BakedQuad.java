// Stand-in for the host class net.minecraft.client.renderer.block.model.BakedQuad.
package net.minecraft.client.renderer.block.model;


public class BakedQuad {
}
