/*
 * Adapts Forge's overlay registration to renderers that take GuiGraphics and a DeltaTracker.
 */
package dev.mivaren.backport.client;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;

public record RegisterGuiLayersEvent(RegisterGuiOverlaysEvent delegate) {
    public void registerAbove(ResourceLocation below, ResourceLocation id, BiConsumer<GuiGraphics, DeltaTracker> renderer) {
        // Only id.m_135815_() becomes the overlay id, while below is passed whole. The adapter
        // drops the first argument, width and height, and wraps partial in a new DeltaTracker on
        // each call.
        delegate.registerAbove(below, id.m_135815_(), (ignored, graphics, partial, width, height) -> renderer.accept(graphics, new DeltaTracker(partial)));
    }

    public void registerBelowAll(ResourceLocation id, BiConsumer<GuiGraphics, DeltaTracker> renderer) {
        delegate.registerBelowAll(id.m_135815_(), (ignored, graphics, partial, width, height) -> renderer.accept(graphics, new DeltaTracker(partial)));
    }

    public void registerAboveAll(ResourceLocation id, BiConsumer<GuiGraphics, DeltaTracker> renderer) {
        delegate.registerAboveAll(id.m_135815_(), (ignored, graphics, partial, width, height) -> renderer.accept(graphics, new DeltaTracker(partial)));
    }
}
