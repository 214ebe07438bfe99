// Stand-in for the host class com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;


public class VertexFormat {
    public enum Mode {
        QUADS;
    }
}
