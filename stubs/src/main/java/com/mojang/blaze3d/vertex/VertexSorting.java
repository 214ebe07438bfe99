// Stand-in for the host class com.mojang.blaze3d.vertex.VertexSorting.
package com.mojang.blaze3d.vertex;

public class VertexSorting {
    /**
     * This stub only holds a name, whereas the real sorting also orders quads, by distance from
     * the origin for this one.
     */
    public static final VertexSorting f_276450_ = new VertexSorting("distance_to_origin");

    private final String name;

    protected VertexSorting(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
