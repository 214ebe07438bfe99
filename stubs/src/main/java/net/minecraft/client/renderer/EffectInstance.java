// Stand-in for the host class net.minecraft.client.renderer.EffectInstance.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.LinkedHashMap;
import java.util.Map;

// A post-pass program keeping its uniforms by name.
public class EffectInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    public Uniform m_108952_(String name) {
        // Creates any unknown uniform; the game returns null.
        return uniforms.computeIfAbsent(name, key -> new Uniform(key, 16));
    }

    @Override public String toString() { return name + uniforms.values(); }
}
