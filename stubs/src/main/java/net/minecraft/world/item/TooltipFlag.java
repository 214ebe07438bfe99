// Stand-in for the host class net.minecraft.world.item.TooltipFlag.
package net.minecraft.world.item;


/**
 * Has no NORMAL or ADVANCED instances, unlike the game's interface.
 */
public interface TooltipFlag {
    boolean m_7050_();
}
