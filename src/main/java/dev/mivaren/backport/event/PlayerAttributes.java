/*
 * Adds an attribute default to an entity type at startup.
 */
package dev.mivaren.backport.event;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PlayerAttributes {
    @SubscribeEvent
    public static void attributes(EntityAttributeModificationEvent event) {
        // Adds Attributes.f_22288_ to EntityType.f_20532_ with base value 0.42 during the mod-bus
        // attribute modification event.
        event.add(EntityType.f_20532_, Attributes.f_22288_, 0.42D);
    }
}
