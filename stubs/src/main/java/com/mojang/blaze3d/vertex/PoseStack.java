// Stand-in for the host class com.mojang.blaze3d.vertex.PoseStack.
package com.mojang.blaze3d.vertex;


public class PoseStack {
    public static class Pose {
    }
}
