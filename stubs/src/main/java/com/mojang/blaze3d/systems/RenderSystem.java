// Stand-in for the host class com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

// Keeps the render state that callers set and read back; nothing is drawn.
public class RenderSystem {
    public static boolean blend;
    public static int blendSrcRgb = 1, blendDstRgb = 0, blendSrcAlpha = 1, blendDstAlpha = 0;
    public static int blendEquation = 32774;
    public static boolean depthTest;
    public static boolean depthMask = true;
    public static boolean cull = true;
    public static boolean scissor;
    public static final int[] viewport = new int[4];
    private static ShaderInstance shader;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final PoseStack modelViewStack = new PoseStack();
    private static final Matrix4f textureMatrix = new Matrix4f();

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void blendFunc(int src, int dst) {
        blendFuncSeparate(src, dst, src, dst);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        blendSrcRgb = srcRgb;
        blendDstRgb = dstRgb;
        blendSrcAlpha = srcAlpha;
        blendDstAlpha = dstAlpha;
    }

    // SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ONE_MINUS_SRC_ALPHA.
    public static void defaultBlendFunc() {
        blendFuncSeparate(770, 771, 1, 771);
    }

    public static void blendEquation(int mode) {
        blendEquation = mode;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    /**
     * Only this class's flag is cleared and GlStateManager.scissorTest stays as it was, whereas
     * the game's disableScissor calls GlStateManager._disableScissorTest.
     */
    public static void disableScissor() {
        scissor = false;
    }

    public static void viewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    /**
     * Empty body in this stub, while the game's clear wipes the buffers named by the mask, so no
     * clear is recorded anywhere.
     */
    public static void clear(int mask, boolean onOsx) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    // The model-view matrix becomes the top of the model-view stack.
    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack.m_85850_().m_252922_());
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void resetTextureMatrix() {
        textureMatrix.identity();
    }

    // No graphics setting changes anything here, so the work simply runs.
    public static void runAsFancy(Runnable runnable) {
        runnable.run();
    }
}
