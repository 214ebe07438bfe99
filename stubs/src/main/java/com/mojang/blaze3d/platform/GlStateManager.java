// Stand-in for the host class com.mojang.blaze3d.platform.GlStateManager.
package com.mojang.blaze3d.platform;

// Keeps the GL state that is set (bound framebuffers, scissor test); no GL is called.
public class GlStateManager {
    public static int readFramebuffer;
    public static int drawFramebuffer;
    public static boolean scissorTest;

    // 36008 read, 36009 draw, 36160 both.
    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == 36008 || target == 36160) readFramebuffer = framebuffer;
        if (target == 36009 || target == 36160) drawFramebuffer = framebuffer;
    }

    public static void _enableScissorTest() {
        scissorTest = true;
    }

    public static void _disableScissorTest() {
        scissorTest = false;
    }
}
