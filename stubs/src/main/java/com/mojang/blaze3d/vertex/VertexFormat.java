// Stand-in for the host class com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }

    /**
     * Only QUADS exists here, whereas the real Mode enum also has line, triangle and strip modes.
     */
    public enum Mode {
        QUADS;
    }
}
