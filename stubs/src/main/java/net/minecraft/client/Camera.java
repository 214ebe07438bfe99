// Stand-in for the host class net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f left = new Vector3f();
    private Entity entity;
    private boolean detached;

    public Camera() {
        setRotation(0.0F, 0.0F);
    }

    // Places the camera at the entity's eye, or 4 blocks behind (in front when mirrored) when detached,
    // without pulling in where blocks are in the way.
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.m_5675_(partialTick), entity.m_5686_(partialTick));
        // The game interpolates the entity's previous and current position and adds an eye height
        // that it eases over ticks, whereas this stub takes the entity's eye position as given.
        setPosition(entity.m_20299_(partialTick));
        if (detached) {
            if (mirrored) setRotation(this.yRot + 180.0F, -this.xRot);
            this.position = this.position.m_82520_(-this.forwards.x() * 4.0D, -this.forwards.y() * 4.0D, -this.forwards.z() * 4.0D);
        }
    }

    // The rotation turns the camera's frame (forwards +Z, left +X) into the world.
    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        this.forwards.set(0.0F, 0.0F, 1.0F).rotate(this.rotation);
        this.up.set(0.0F, 1.0F, 0.0F).rotate(this.rotation);
        this.left.set(1.0F, 0.0F, 0.0F).rotate(this.rotation);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    protected void m_90584_(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    public Vec3 m_90583_() {
        return this.position;
    }

    public Vec3 getPosition() {
        return m_90583_();
    }

    public float m_90589_() {
        return this.xRot;
    }

    public float m_90590_() {
        return this.yRot;
    }

    public Quaternionf m_253121_() {
        return this.rotation;
    }

    public Vector3f m_253058_() {
        return this.forwards;
    }

    public Vector3f getLookVector() {
        return m_253058_();
    }

    public Vector3f m_253028_() {
        return this.up;
    }

    public Vector3f getUpVector() {
        return m_253028_();
    }

    public Vector3f m_252775_() {
        return this.left;
    }

    public Vector3f getLeftVector() {
        return m_252775_();
    }

    // The corners of the near clipping plane (0.05 ahead), as offsets from the camera position, from the
    // vertical field of view in the options and the main target's aspect ratio.
    public NearPlane m_167684_() {
        Minecraft minecraft = Minecraft.m_91087_();
        // This stub takes the aspect ratio from the main render target, whereas the game takes it
        // from the window size and scales by the float 0.05F rather than an exact double.
        double aspect = (double) minecraft.m_91385_().f_83915_ / minecraft.m_91385_().f_83916_;
        double halfHeight = Math.tan(Math.toRadians(minecraft.f_91066_.m_231837_().m_231551_()) / 2.0D) * 0.05D;
        double halfWidth = halfHeight * aspect;
        Vec3 forward = new Vec3(this.forwards).m_82490_(0.05D);
        Vec3 left = new Vec3(this.left).m_82490_(halfWidth);
        Vec3 up = new Vec3(this.up).m_82490_(halfHeight);
        return new NearPlane(forward, left, up);
    }

    public static class NearPlane {
        private final Vec3 forward;
        private final Vec3 left;
        private final Vec3 up;

        NearPlane(Vec3 forward, Vec3 left, Vec3 up) {
            this.forward = forward;
            this.left = left;
            this.up = up;
        }

        public Vec3 m_167694_() {
            return this.forward.m_82549_(this.up).m_82549_(this.left);
        }

        public Vec3 m_167698_() {
            return this.forward.m_82549_(this.up).m_82546_(this.left);
        }

        public Vec3 m_167699_() {
            return this.forward.m_82546_(this.up).m_82549_(this.left);
        }

        public Vec3 m_167700_() {
            return this.forward.m_82546_(this.up).m_82546_(this.left);
        }
    }

    public Entity m_90592_() {
        return this.entity;
    }

    public boolean m_90594_() {
        return this.detached;
    }
}
