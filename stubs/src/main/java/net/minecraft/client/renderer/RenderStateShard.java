// Stand-in for the host class net.minecraft.client.renderer.RenderStateShard.
package net.minecraft.client.renderer;


public class RenderStateShard {
    public static class ShaderStateShard extends RenderStateShard {
    }
    public static class TextureStateShard extends RenderStateShard {
    }
}
