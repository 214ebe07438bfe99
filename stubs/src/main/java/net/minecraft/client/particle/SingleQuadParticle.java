// Stand-in for the host class net.minecraft.client.particle.SingleQuadParticle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class SingleQuadParticle extends Particle {
    protected float f_107663_;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1F * (this.f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.f_107663_ = 0.1F * (this.f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }

    // A camera-facing quad, rolled by the interpolated roll, sized by quadSize.
    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.m_90583_();
        // Unlike the game, this stub has no getQuadSize(partialTick) to override: the corners
        // below always use the raw quad size, so the size cannot change between ticks.
        float x = (float) (Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_) - cam.f_82479_);
        float y = (float) (Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_) - cam.f_82480_);
        float z = (float) (Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_) - cam.f_82481_);
        Quaternionf rotation = new Quaternionf(camera.m_253121_());
        if (this.f_107231_ != 0.0F) rotation.rotateZ(Mth.m_14179_(partialTick, this.f_107204_, this.f_107231_));
        float[][] corners = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
        float[][] uv = {{m_5952_(), m_5950_()}, {m_5952_(), m_5951_()}, {m_5970_(), m_5951_()}, {m_5970_(), m_5950_()}};
        int light = m_6355_(partialTick);
        for (int i = 0; i < 4; i++) {
            Vector3f v = new Vector3f(corners[i][0], corners[i][1], 0.0F).rotate(rotation).mul(this.f_107663_).add(x, y, z);
            buffer.m_5483_(v.x(), v.y(), v.z()).m_7421_(uv[i][0], uv[i][1])
                    .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
        }
    }

    @Override
    public Particle m_6569_(float scale) {
        // Only the quad size changes here, whereas the game's scale also resizes the particle's
        // bounding box.
        this.f_107663_ *= scale;
        return this;
    }

    protected abstract float m_5970_();

    protected abstract float m_5952_();

    protected abstract float m_5951_();

    protected abstract float m_5950_();
}
