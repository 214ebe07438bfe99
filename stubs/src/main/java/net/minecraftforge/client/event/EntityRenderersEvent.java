// Stand-in for the host class net.minecraftforge.client.event.EntityRenderersEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class EntityRenderersEvent extends Event {
    public static class AddLayers extends EntityRenderersEvent {
    }
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
    }
    public static class RegisterRenderers extends EntityRenderersEvent {
    }
}
