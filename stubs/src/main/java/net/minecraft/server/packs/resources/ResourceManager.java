// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface ResourceManager extends ResourceProvider {
    // The client's resources: /assets/<namespace>/<path> on the classpath.
    ResourceManager CLASSPATH_ASSETS = location -> {
        String file = "/assets/" + location.m_135827_() + "/" + location.m_135815_();
        InputStream in = ResourceManager.class.getResourceAsStream(file);
        if (in == null) throw new FileNotFoundException(file);
        return in;
    };
}
