// Stand-in for the host class net.minecraft.client.renderer.ShaderInstance.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

// A named shader program that keeps its uniforms and samplers by name; nothing is compiled.
// The resource provider is kept as given (the resource side is not modelled here).
public class ShaderInstance {
    private final ResourceLocation name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();

    public ShaderInstance(Object resourceProvider, ResourceLocation name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    public Uniform m_173348_(String name) {
        // An unknown name makes a new uniform here; the game returns null.
        return uniforms.computeIfAbsent(name, key -> new Uniform(key, 16));
    }

    public void m_173350_(String name, Object texture) {
        samplers.put(name, texture);
    }

    @Override public String toString() { return "shader[" + name + ", " + format + "]"; }
}
