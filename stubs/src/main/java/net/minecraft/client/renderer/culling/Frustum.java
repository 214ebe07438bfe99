// Stand-in for the host class net.minecraft.client.renderer.culling.Frustum.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

// The view volume of projection x model-view, tested against world boxes relative to the camera position.
public class Frustum {
    private final FrustumIntersection intersection;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    public void m_113002_(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean m_113029_(AABB box) {
        return intersection.testAab((float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
                (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
