// Stand-in for the host class net.minecraft.server.packs.resources.ResourceProvider.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    // Opens the resource; throws FileNotFoundException when there is none.
    InputStream m_215595_(ResourceLocation location) throws IOException;
}
