// Stand-in for the host class net.minecraft.world.entity.projectile.SpectralArrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Hits give no glowing effect, unlike the game's spectral arrow.
 */
public class SpectralArrow extends AbstractArrow {
    private int duration = 200;

    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Duration", duration);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Duration")) duration = tag.m_128451_("Duration");
    }
}
