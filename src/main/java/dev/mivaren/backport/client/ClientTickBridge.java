/*
 * Re-posts Forge's client tick and render tick events on the Forge event bus as this mod's own Pre
 * and Post event types. Client code can then listen for those types instead. Both handlers are
 * registered only on the client.
 */
package dev.mivaren.backport.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ClientTickBridge {
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // START becomes Pre and every other phase becomes Post. Render events also carry
        // renderTickTime.
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START ? new ClientTickEvent.Pre() : new ClientTickEvent.Post());
    }

    @SubscribeEvent
    public static void render(TickEvent.RenderTickEvent event) {
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START ? new RenderFrameEvent.Pre(event.renderTickTime) : new RenderFrameEvent.Post(event.renderTickTime));
    }
}
