/*
 * Client-only mod-bus subscriber keyed to MivaRen.MOD_ID that wires the symbiote visuals into
 * render setup. It registers the outer and inner symbiote armor layer definitions and binds the
 * symbiote tendril entity type to SymbioteTendrilRenderer. Both handlers are static and are
 * reached through the class annotation, and the private constructor means no instance is ever
 * made.
 */
package com.raltaro.livingforge.client;

import com.raltaro.livingforge.LivingForgeMod;
import com.raltaro.livingforge.client.model.SymbioteArmorModel;

import dev.mivaren.MivaRen;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = MivaRen.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LivingForgeClient {
    private LivingForgeClient() {
    }

    @SubscribeEvent
    public static void registerModelLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SymbioteArmorModel.OUTER_LAYER, SymbioteArmorModel::createOuterLayer);
        event.registerLayerDefinition(SymbioteArmorModel.INNER_LAYER, SymbioteArmorModel::createInnerLayer);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(LivingForgeMod.SYMBIOTE_TENDRIL.get(), SymbioteTendrilRenderer::new);
    }
}
