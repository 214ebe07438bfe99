// Stand-in for the host class net.minecraftforge.client.event.RegisterShadersEvent.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Mod-bus event: the mod builds its shaders from the resource provider and gets each loaded shader back. */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;
    /** Every shader registered, in order. */
    public final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    /** Keeps the shader and hands it to onLoaded at once (the stand-in loads shaders as they are built). */
    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shaderInstance);
        onLoaded.accept(shaderInstance);
    }
}
