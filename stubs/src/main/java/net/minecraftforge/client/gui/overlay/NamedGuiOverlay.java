// Stand-in for the host class net.minecraftforge.client.gui.overlay.NamedGuiOverlay.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** A registered overlay with its id. */
public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
