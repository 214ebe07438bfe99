// Stand-in for the host class net.minecraft.world.entity.projectile.Arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private int color = -1;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** Shot by the shooter from its eyes; remembers the arrow item it was made from (the weapon is not used). */
    public Arrow(Level level, LivingEntity shooter, ItemStack pickup, ItemStack weapon) {
        this(EntityType.ARROW, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
        m_36878_(pickup);
    }

    /** Takes the arrow item it was made from; plain arrows carry no potion colour. */
    public void m_36878_(ItemStack stack) {
        setPickupItem(stack);
        // The item's potion is ignored; the game takes the colour from it.
        color = -1;
    }

    public int m_36889_() {
        return color;
    }
}
