/*
 * Registers client-side hooks for the TARAN armour on the mod event bus. At setup it routes
 * incoming network state to ClientState and registers item render extensions for the four armour
 * pieces. It also defines three model layers, clears cached extension and model data on every
 * resource reload, and adds a glow layer to humanoid living renderers. The single EXTENSIONS
 * instance ties these together: it is registered for the items and emptied on reload so it gets
 * rebuilt.
 */
package dev.mivaren.taran.client;

import dev.mivaren.backport.client.RegisterClientExtensionsEvent;
import dev.mivaren.backport.client.RegisterGuiLayersEvent;
import dev.mivaren.taran.TaranArmor;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.network.TaranNetwork;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    /**
     * Reuses the armour-ability key mapping from the shared client events class instead of
     * creating a second binding.
     */
    public static final KeyMapping CHARGE = dev.mivaren.client.ClientModEvents.ACTIVATE_ARMOR_ABILITY;
    /**
     * A single instance is shared by all four armour items and by the reload listener, so clearing
     * it affects every piece at once.
     */
    private static final TaranExtensions EXTENSIONS = new TaranExtensions();

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Runs on the main thread after setup, so state packets that arrive afterwards are handed
        // to ClientState.accept.
        event.enqueueWork(() -> TaranNetwork.receiver = ClientState::accept);
        // Builds its own extensions event and passes it straight to extensions, since that method
        // carries no subscribe annotation.
        event.enqueueWork(() -> extensions(new RegisterClientExtensionsEvent()));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The first flag is set only for INNER and the second only for GLOW; OUTER uses neither.
        event.registerLayerDefinition(TaranModel.OUTER, () -> TaranModel.create(false, false));
        event.registerLayerDefinition(TaranModel.INNER, () -> TaranModel.create(true, false));
        event.registerLayerDefinition(TaranModel.GLOW, () -> TaranModel.create(false, true));
    }

    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(EXTENSIONS, TaranItems.HELMET.get(), TaranItems.CHEST.get(),
                TaranItems.LEGS.get(), TaranItems.BOOTS.get());
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The cast picks the functional interface for the lambda; on each resource reload, cached
        // extension and model data are dropped.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            EXTENSIONS.clear();
            ClientGameEvents.clearModels();
        });
    }

    public static void hud(RegisterGuiLayersEvent event) {
        // Drawn above every other GUI layer under the id "charge".
        event.registerAboveAll(TaranArmor.id("charge"), TaranHud::render);
    }

    @SubscribeEvent
    public static void glow(EntityRenderersEvent.AddLayers event) {
        // Tracks renderer instances by identity so each one gets the glow layer only once.
        Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
        // Player skin renderers come first, then the per-entity-type renderers below.
        for (String skin : event.getSkins()) {
            var renderer = event.getSkin(skin);
            // The set's add returns false for a renderer already seen, so one reached through both
            // loops gets only one glow layer.
            if (renderer instanceof LivingEntityRenderer living
                    && living.getModel() instanceof HumanoidModel<?>
                    && registered.add(renderer)) {
                living.addLayer(new TaranGlow<>(living, event.getEntityModels()));
            }
        }
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            var renderer = event.getRenderer(type);
            if (renderer instanceof LivingEntityRenderer living
                    && living.getModel() instanceof HumanoidModel<?>
                    && registered.add(renderer)) {
                living.addLayer(new TaranGlow<>(living, event.getEntityModels()));
            }
        }
    }
}
