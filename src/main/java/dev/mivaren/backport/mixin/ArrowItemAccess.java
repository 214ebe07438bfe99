/*
 * Lets code outside AbstractArrow call its getPickupItem method through a Mixin invoker.
 */
package dev.mivaren.backport.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractArrow.class)
public interface ArrowItemAccess {
    @Invoker("getPickupItem")
    ItemStack aegis$pickup();
}
