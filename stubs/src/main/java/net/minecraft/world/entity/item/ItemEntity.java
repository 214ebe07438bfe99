// Stand-in for the host class net.minecraft.world.entity.item.ItemEntity.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack lying in the level. */
public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>m_20704_(null, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20712_("minecraft:item");
    private final ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(TYPE, level);
        this.stack = stack;
        m_6034_(x, y, z);
    }

    @Override
    protected boolean emitsMovement() {
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Air drag and gravity only; unlike the game, there is no ground friction, stack merging
        // or despawning.
        if (!m_20068_()) m_20334_(m_20184_().f_82479_ * 0.98, m_20184_().f_82480_ * 0.98 - 0.04, m_20184_().f_82481_ * 0.98);
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
    }
}
