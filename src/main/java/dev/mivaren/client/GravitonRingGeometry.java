/*
 * Places and orients the segments of a ring lying in one of three planes. x, y and z give a
 * segment's position at an angle and radius, xRot, yRot and zRot give its rotation about the one
 * axis that is non-zero for that plane, and segmentLength gives the size of each segment.
 * radialDotLongAxis returns the dot product of the radial direction and the segment's long axis;
 * in each of the three planes this works out to zero apart from rounding, meaning the two are
 * perpendicular.
 */
package dev.mivaren.client;

public final class GravitonRingGeometry
{
    public static final int PLANE_XY = 0;
    public static final int PLANE_XZ = 1;
    public static final int PLANE_YZ = 2;

    private GravitonRingGeometry() {}

    public static float segmentLength(float radius, int segmentCount)
    {
        // Uses the tangent length scaled to 85%, which leaves gaps between segments: radius 1 with
        // 8 segments gives 2·tan(π/8)·0.85 ≈ 0.704.
        return (float)(2.0 * radius * Math.tan(Math.PI / segmentCount) * 0.85);
    }

    public static float x(int plane, float radius, float angle)
    {
        return plane == PLANE_YZ ? 0.0F : (float)Math.cos(angle) * radius;
    }

    public static float y(int plane, float radius, float angle)
    {
        return plane == PLANE_XZ ? 0.0F : (float)Math.sin(angle) * radius;
    }

    /**
     * XZ puts sin into z and YZ puts cos into z, so angle 0 starts at +x in XY and XZ but at +z in
     * YZ.
     */
    public static float z(int plane, float radius, float angle)
    {
        if (plane == PLANE_XY) return 0.0F;
        return plane == PLANE_XZ ? (float)Math.sin(angle) * radius : (float)Math.cos(angle) * radius;
    }

    public static float xRot(int plane, float angle)
    {
        return plane == PLANE_YZ ? -angle : 0.0F;
    }

    public static float yRot(int plane, float angle)
    {
        return plane == PLANE_XZ ? -angle - (float)(Math.PI / 2.0) : 0.0F;
    }

    public static float zRot(int plane, float angle)
    {
        return plane == PLANE_XY ? angle + (float)(Math.PI / 2.0) : 0.0F;
    }

    public static double radialDotLongAxis(int plane, double angle)
    {
        double rx;
        double ry;
        double rz;
        double lx;
        double ly;
        double lz;
        if (plane == PLANE_XY) {
            rx = Math.cos(angle); ry = Math.sin(angle); rz = 0.0;
            lx = -Math.sin(angle); ly = Math.cos(angle); lz = 0.0;
        } else if (plane == PLANE_XZ) {
            rx = Math.cos(angle); ry = 0.0; rz = Math.sin(angle);
            lx = -Math.sin(angle); ly = 0.0; lz = Math.cos(angle);
        } else if (plane == PLANE_YZ) {
            rx = 0.0; ry = Math.sin(angle); rz = Math.cos(angle);
            lx = 0.0; ly = Math.cos(angle); lz = -Math.sin(angle);
        } else {
            // Only this method validates plane; an unknown value throws here rather than falling
            // through.
            throw new IllegalArgumentException("Unknown gyro plane: " + plane);
        }
        return rx * lx + ry * ly + rz * lz;
    }
}
