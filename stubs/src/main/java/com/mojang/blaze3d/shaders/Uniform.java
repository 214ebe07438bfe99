// Stand-in for the host class com.mojang.blaze3d.shaders.Uniform.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;
import org.joml.Matrix4f;

// A shader uniform holding the floats last set on it.
public class Uniform {
    private final String name;
    private final float[] values;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new float[count];
    }

    public void m_5985_(float x) {
        this.values[0] = x;
    }

    public void m_7971_(float x, float y) {
        this.values[0] = x;
        this.values[1] = y;
    }

    public void m_5679_(Matrix4f matrix) {
        matrix.get(this.values);
    }

    @Override
    public String toString() {
        return this.name + Arrays.toString(this.values);
    }
}
