// Stand-in for the host class net.minecraft.client.model.geom.PartPose.
package net.minecraft.client.model.geom;

// Position in pixels and rotation in radians of a part relative to its parent.
public class PartPose {
    public static final PartPose f_171404_ = new PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    public final float f_171405_;
    public final float f_171406_;
    public final float f_171407_;
    public final float f_171408_;
    public final float f_171409_;
    public final float f_171410_;

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.f_171405_ = x;
        this.f_171406_ = y;
        this.f_171407_ = z;
        this.f_171408_ = xRot;
        this.f_171409_ = yRot;
        this.f_171410_ = zRot;
    }

    public static PartPose m_171419_(float x, float y, float z) {
        return new PartPose(x, y, z, 0.0F, 0.0F, 0.0F);
    }

    public static PartPose m_171430_(float xRot, float yRot, float zRot) {
        return new PartPose(0.0F, 0.0F, 0.0F, xRot, yRot, zRot);
    }

    public static PartPose m_171423_(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }

    @Override public String toString() {
        return "PartPose[" + f_171405_ + ", " + f_171406_ + ", " + f_171407_ + " / " + f_171408_ + ", " + f_171409_ + ", " + f_171410_ + "]";
    }
}
