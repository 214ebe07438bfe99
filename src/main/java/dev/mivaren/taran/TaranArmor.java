/*
 * Registers the armor material and item deferred registers on the given event bus, sets up network
 * payload handlers, and builds resource locations in the ID namespace, not MOD_ID.
 */
package dev.mivaren.taran;

import dev.mivaren.backport.network.RegisterPayloadHandlersEvent;
import dev.mivaren.taran.network.TaranNetwork;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public final class TaranArmor {
    public static final String MOD_ID = "mivaren";
    public static final String ID = "taranarmor";

    public static void register(IEventBus bus, ModLoadingContext container) {
        TaranItems.MATERIALS.register(bus); TaranItems.ITEMS.register(bus); TaranNetwork.register(new RegisterPayloadHandlersEvent());
    }
    public static ResourceLocation id(String path) { return new ResourceLocation(ID, path); }
    private TaranArmor() {}
}
