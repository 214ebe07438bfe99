/*
 * When Forge fires overlay registration on the mod bus, passes a fresh RegisterGuiLayersEvent
 * wrapper to each of two ClientModEvents registrars.
 */
package dev.mivaren.backport.client;

import dev.mivaren.client.ClientModEvents;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GuiRegistration {
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        ClientModEvents.registerGuiLayers(new RegisterGuiLayersEvent(event));
        dev.mivaren.taran.client.ClientModEvents.hud(new RegisterGuiLayersEvent(event));
    }
}
