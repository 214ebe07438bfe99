/*
 * Registers the client side of the royal guard on the mod event bus: the model layer built by
 * RoyalGuardModel.layer, one renderer type for two entity types, and an extra sword model that
 * must be registered so it is baked and can be looked up later.
 */
package dev.mexer.ivorytyrant.client;

import dev.mivaren.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
      modid = "mivaren",
      value = Dist.CLIENT,
      bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RoyalGuardClient {
   @SubscribeEvent
   public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
      event.registerLayerDefinition(RoyalGuardModel.LAYER, RoyalGuardModel::layer);
   }

   @SubscribeEvent
   public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
      // The display entity and the guard entity share the same renderer constructor.
      event.registerEntityRenderer(ModEntities.ROYAL_GUARD_DISPLAY.get(), RoyalGuardRenderer::new);
      event.registerEntityRenderer(ModEntities.ROYAL_GUARD.get(), RoyalGuardRenderer::new);
   }

   @SubscribeEvent
   public static void models(ModelEvent.RegisterAdditional event) {
      event.register(RoyalGuardRenderer.SWORD_MODEL);
   }
}
