// Stand-in for the host class net.minecraft.world.entity.projectile.ThrowableItemProjectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ThrowableItemProjectile extends Projectile {
    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /** Starts at the thrower's eyes, owned by the thrower. */
    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner, Level level) {
        this(type, level);
        m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1, owner.m_20189_());
        f_19854_ = owner.m_20185_();
        f_19855_ = owner.m_20188_() - 0.1;
        f_19856_ = owner.m_20189_();
        m_5602_(owner);
    }

    /**
     * A fixed item here; in the game this method is abstract and each subclass names its own item.
     */
    protected Item m_7881_() {
        return Items.f_42590_;
    }

    protected float m_7139_() {
        return 0.03F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        flightStep(m_7139_(), 0.99);
    }

    @Override
    protected void m_8097_() {}

    /**
     * Saves no item, unlike the game.
     */
    @Override
    public void m_7380_(CompoundTag tag) {}

    @Override
    public void m_7378_(CompoundTag tag) {}
}
