// Stand-in for the host class com.mojang.blaze3d.vertex.BufferUploader.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    // Draws are recorded by mode and format under "immediate/<mode>/<format>".
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        DrawRecord.add("immediate/" + buffer.mode().name().toLowerCase() + "/" + buffer.format(), buffer.vertexCount());
    }
}
