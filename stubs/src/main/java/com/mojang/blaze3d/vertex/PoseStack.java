// Stand-in for the host class com.mojang.blaze3d.vertex.PoseStack.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose top = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void pushPose() { m_85836_(); }

    public void m_85849_() {
        if (stack.size() <= 1) throw new IllegalStateException("PoseStack underflow");
        stack.removeLast();
    }

    public void popPose() { m_85849_(); }

    public Pose m_85850_() { return stack.getLast(); }

    public Pose last() { return m_85850_(); }

    public void m_252880_(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }

    public void translate(double x, double y, double z) { m_85837_(x, y, z); }

    public void translate(float x, float y, float z) { m_252880_(x, y, z); }

    public void m_85841_(float x, float y, float z) {
        Pose top = stack.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) top.normal.scale(-1);
            return;
        }
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        float cube = (float) Math.cbrt(ix * iy * iz);
        top.normal.scale(cube * ix, cube * iy, cube * iz);
    }

    public void scale(float x, float y, float z) { m_85841_(x, y, z); }

    public void m_252781_(Quaternionf rotation) {
        Pose top = stack.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void mulPose(Quaternionf rotation) { m_252781_(rotation); }

    public void m_252931_(Matrix4f matrix) {
        Pose top = stack.getLast();
        // This stub also multiplies the normal matrix by the inverse transpose, whereas the public
        // class's matrix form multiplies only the pose and leaves the normal as it was.
        top.pose.mul(matrix);
        top.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public void mulPose(Matrix4f matrix) { m_252931_(matrix); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { return pose; }

        public Matrix4f pose() { return pose; }

        public Matrix3f m_252943_() { return normal; }

        public Matrix3f normal() { return normal; }
    }
}
