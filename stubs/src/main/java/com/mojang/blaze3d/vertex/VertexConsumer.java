// Stand-in for the host class com.mojang.blaze3d.vertex.VertexConsumer.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_7122_(int u, int v);

    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    void m_7404_(int red, int green, int blue, int alpha);

    void m_141991_();

    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
            int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(nx, ny, nz);
        m_5752_();
    }

    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer m_193479_(int argb) {
        return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer m_86008_(int packedOverlay) {
        return m_7122_(packedOverlay & 65535, packedOverlay >> 16 & 65535);
    }

    default VertexConsumer m_85969_(int packedLight) {
        return m_7120_(packedLight & 65535, packedLight >> 16 & 65535);
    }

    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        Vector4f p = pose.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(p.x, p.y, p.z);
    }

    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        Vector3f n = normal.transform(new Vector3f(x, y, z));
        return m_5601_(n.x, n.y, n.z);
    }

    // Forge's bulk form: the quad's four vertices with the pose applied and the colour multiplied in.
    default void putBulkData(PoseStack.Pose pose, net.minecraft.client.renderer.block.model.BakedQuad quad, float red,
            float green, float blue, float alpha, int light, int overlay, boolean readExistingColor) {
        Vector4f p = new Vector4f();
        Vector3f n = new Vector3f();
        // The readExistingColor flag is ignored here, whereas Forge multiplies in the colour
        // stored in the quad when it is true; this stub reads position, uv and normal as floats
        // from each vertex array.
        for (float[] v : quad.vertices()) {
            pose.m_252922_().transform(v[0], v[1], v[2], 1.0F, p);
            pose.m_252943_().transform(v[5], v[6], v[7], n);
            m_5954_(p.x, p.y, p.z, red, green, blue, alpha, v[3], v[4], overlay, light, n.x, n.y, n.z);
        }
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return m_252986_(pose.m_252922_(), x, y, z);
    }

    default VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return m_6122_(red, green, blue, alpha);
    }

    default VertexConsumer setUv(float u, float v) {
        return m_7421_(u, v);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return m_86008_(packedOverlay);
    }

    default VertexConsumer setLight(int packedLight) {
        return m_85969_(packedLight);
    }

    // The one-call vertex form ends the vertex once its normal is given.
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        VertexConsumer out = m_252939_(pose.m_252943_(), x, y, z);
        m_5752_();
        return out;
    }
}
