// Stand-in for the host class net.minecraft.world.entity.projectile.Projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Projectile extends Entity {
    private Entity owner;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    public Entity m_19749_() {
        return owner;
    }

    /**
     * Checks only the target itself; the game's check also looks at the owner.
     */
    protected boolean m_5603_(Entity target) {
        return target.m_6084_() && !target.m_5833_() && target.m_6087_() && target != this;
    }

    /** Aims along (x, y, z) at the given speed, spread by the inaccuracy, and faces the flight. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        double spread = 0.0075 * inaccuracy;
        dir = dir.m_82520_((f_19796_.m_188500_() - f_19796_.m_188500_()) * spread, (f_19796_.m_188500_() - f_19796_.m_188500_()) * spread,
                (f_19796_.m_188500_() - f_19796_.m_188500_()) * spread).m_82490_(velocity);
        m_20256_(dir);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        m_146922_((float) (Math.atan2(dir.f_82479_, dir.f_82481_) * 180.0 / Math.PI));
        m_146926_((float) (Math.atan2(dir.f_82480_, horizontal) * 180.0 / Math.PI));
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        m_6686_(x, y, z, velocity, inaccuracy);
    }

    protected void m_6532_(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) hit);
        else if (hit.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) hit);
    }

    protected void m_5790_(EntityHitResult hit) {}

    protected void m_8060_(BlockHitResult hit) {}

    /**
     * One flight step: the first entity or block on the way from here to here + motion is hit (server
     * only), otherwise the projectile moves on; then drag and gravity change the motion.
     */
    protected void flightStep(double gravity, double drag) {
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = null;
        if (!m_9236_().f_46443_) {
            HitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 end = block.m_6662_() != HitResult.Type.MISS ? block.m_82450_() : to;
            EntityHitResult entity = ProjectileUtil.m_150175_(m_9236_(), this, from, end, new AABB(from, end).m_82400_(1.0),
                    this::m_5603_, 0.3F);
            hit = entity != null ? entity : block.m_6662_() != HitResult.Type.MISS ? block : null;
        }
        if (hit != null) {
            m_6532_(hit);
            if (m_213877_()) return;
        } else {
            m_146884_(to);
        }
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        if (horizontal > 1.0E-7 || Math.abs(motion.f_82480_) > 1.0E-7) {
            m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * 180.0 / Math.PI));
            m_146926_((float) (Math.atan2(motion.f_82480_, horizontal) * 180.0 / Math.PI));
        }
        // The same drag applies in water, unlike the game's arrows and thrown items, which slow
        // more there.
        m_20334_(motion.f_82479_ * drag, motion.f_82480_ * drag - (m_20068_() ? 0.0 : gravity), motion.f_82481_ * drag);
    }

    /**
     * Saves no owner, unlike the game, which stores the owner's UUID.
     */
    @Override
    public void m_7380_(CompoundTag tag) {}

    @Override
    public void m_7378_(CompoundTag tag) {}
}
