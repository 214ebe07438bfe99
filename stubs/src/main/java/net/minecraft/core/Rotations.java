// Stand-in for the host class net.minecraft.core.Rotations.
package net.minecraft.core;


// Three angles in degrees (x, y, z), reduced modulo 360.
public class Rotations {
    private final float x;
    private final float y;
    private final float z;

    public Rotations(float x, float y, float z) {
        this.x = Float.isInfinite(x) || Float.isNaN(x) ? 0.0F : x % 360.0F;
        this.y = Float.isInfinite(y) || Float.isNaN(y) ? 0.0F : y % 360.0F;
        this.z = Float.isInfinite(z) || Float.isNaN(z) ? 0.0F : z % 360.0F;
    }

    public float m_123156_() {
        return x;
    }

    public float m_123157_() {
        return y;
    }

    public float m_123158_() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Rotations r && r.x == x && r.y == y && r.z == z;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "Rotations[" + x + ", " + y + ", " + z + "]";
    }
}
