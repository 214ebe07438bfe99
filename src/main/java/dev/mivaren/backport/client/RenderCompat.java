/*
 * Small client rendering helpers: emitting an effect vertex, applying a matrix to a pose stack,
 * splitting and packing ARGB colors, copying a pose, starting a buffer, and setting a float
 * uniform in each pass of a post chain.
 */
package dev.mivaren.backport.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mivaren.backport.mixin.PostChainAccess;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RenderCompat {
    public static void effectVertex(VertexConsumer consumer, Matrix4f pose, Vec3 position, int rgb, int alpha, boolean translucent) {
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_);
        if (!translucent) consumer.m_7421_(0.5f, 0.5f);
        // Unpacks 0xRRGGBB, so 0x3366CC gives 51, 102, 204. Alpha is clamped, so 300 becomes 255
        // and -5 becomes 0.
        consumer.m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, Math.max(0, Math.min(255, alpha)));
        if (!translucent) consumer.m_85969_(0x00F000F0);
        consumer.m_5752_();
    }

    public static void transform(PoseStack stack, Matrix4f pose) {
        stack.m_252931_(pose);
        // Normals take the inverse transpose of the 3x3 part so they stay perpendicular under
        // uneven scaling.
        stack.m_85850_().m_252943_().mul(new Matrix3f(pose).invert().transpose());
    }

    public static float red(int color) {
        return ((color >> 16) & 255) / 255.0f;
    }

    public static float green(int color) {
        return ((color >> 8) & 255) / 255.0f;
    }

    public static float blue(int color) {
        return (color & 255) / 255.0f;
    }

    public static float alpha(int color) {
        // The unsigned shift makes -1 give 255, which is 1.0, rather than a negative value.
        return (color >>> 24) / 255.0f;
    }

    public static int pack(float red, float green, float blue, float alpha) {
        // Inverse of the getters within rounding, e.g. pack(1, 0, 0, 1) gives 0xFFFF0000.
        return (Math.round(alpha * 255.0f) << 24) | (Math.round(red * 255.0f) << 16) | (Math.round(green * 255.0f) << 8) | Math.round(blue * 255.0f);
    }

    public static PoseStack.Pose copy(PoseStack.Pose pose) {
        PoseStack stack = new PoseStack();
        // Copies the values into a fresh stack, so the result can change without affecting the
        // argument.
        stack.m_85850_().m_252922_().set(pose.m_252922_());
        stack.m_85850_().m_252943_().set(pose.m_252943_());
        return stack.m_85850_();
    }

    public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(mode, format);
        return builder;
    }

    public static void uniform(PostChain chain, String name, float value) {
        for (PostPass pass : ((PostChainAccess) chain).aegis$passes()) {
            Uniform uniform = pass.m_110074_().m_108952_(name);
            if (uniform != null) uniform.m_5985_(value);
        }
    }
}
