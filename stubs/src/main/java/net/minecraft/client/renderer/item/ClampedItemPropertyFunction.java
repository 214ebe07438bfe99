// Stand-in for the host class net.minecraft.client.renderer.item.ClampedItemPropertyFunction.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ClampedItemPropertyFunction {
    /**
     * Minecraft's default call clamps this result to 0..1; this stub has no clamping method.
     */
    float m_142187_(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);
}
