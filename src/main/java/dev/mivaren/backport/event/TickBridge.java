/*
 * Converts Forge's phase-based tick events into the Pre/Post event classes and reposts them on the
 * same Forge bus. Because the reposted events are different classes, these handlers are not
 * triggered again by their own output.
 */
package dev.mivaren.backport.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class TickBridge {
    @SubscribeEvent
    public static void player(TickEvent.PlayerTickEvent event) {
        // START maps to Pre; any other phase maps to Post.
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
                ? new PlayerTickEvent.Pre(event.player)
                : new PlayerTickEvent.Post(event.player));
    }

    @SubscribeEvent
    public static void level(TickEvent.LevelTickEvent event) {
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
                ? new LevelTickEvent.Pre(event.level)
                : new LevelTickEvent.Post(event.level));
    }

    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent event) {
        // Uses the server from ServerLifecycleHooks rather than any field of the incoming event.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
                ? new ServerTickEvent.Pre(server)
                : new ServerTickEvent.Post(server));
    }
}
