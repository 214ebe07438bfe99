// Stand-in for the host class net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;

// Holds the main camera and light texture; the vanilla shaders are plain named instances.
public class GameRenderer {
    private static final ShaderInstance PARTICLE_SHADER = new ShaderInstance(null, new ResourceLocation("minecraft", "particle"), DefaultVertexFormat.f_85813_);
    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance(null, new ResourceLocation("minecraft", "position_color"), DefaultVertexFormat.f_85815_);

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera m_109153_() { return mainCamera; }

    public Camera getMainCamera() { return m_109153_(); }

    public LightTexture m_109154_() { return lightTexture; }

    /**
     * These getters always return fixed instances, whereas the game loads these shaders on
     * resource reload and returns null until then.
     */
    public static ShaderInstance m_172829_() { return PARTICLE_SHADER; }

    public static ShaderInstance m_172753_() { return POSITION_COLOR_SHADER; }
}
