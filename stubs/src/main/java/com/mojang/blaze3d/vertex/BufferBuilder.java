// Stand-in for the host class com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

// Records vertices between begin and end; nothing is uploaded anywhere.
public class BufferBuilder implements VertexConsumer {
    private final int capacity;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private boolean building;
    private int vertices;

    /**
     * The capacity is only stored here, whereas the real builder sizes its vertex buffer with it.
     */
    public BufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.mode = mode;
        this.format = format;
        this.building = true;
        this.vertices = 0;
    }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (vertices == 0) return null;
        return new RenderedBuffer(mode, format, vertices);
    }

    /**
     * These setters drop their arguments and return this, whereas the real builder writes each
     * element into its buffer; only m_5752_ does anything here, counting one vertex.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
    }
    @Override public void m_7404_(int red, int green, int blue, int alpha) { }
    @Override public void m_141991_() { }

    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertices;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertices) {
            this.mode = mode;
            this.format = format;
            this.vertices = vertices;
        }

        public VertexFormat.Mode mode() { return mode; }
        public VertexFormat format() { return format; }
        public int vertexCount() { return vertices; }
    }
}
