// Stand-in for the host class net.minecraft.client.renderer.PostChain.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DrawRecord;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

// Reads the chain's passes (program, in and out targets) from its JSON on the class path; each
// process records one full-screen quad per pass. The resource manager is not modelled.
public class PostChain implements AutoCloseable {
    private final ResourceLocation location;
    private final List<PostPass> passes = new ArrayList<>();
    private int width;
    private int height;
    private boolean closed;

    public PostChain(TextureManager textures, Object resourceManager, RenderTarget screenTarget, ResourceLocation location)
            throws IOException {
        this.location = location;
        String path = "/assets/" + location.m_135827_() + "/" + location.m_135815_();
        try (InputStream in = PostChain.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("Missing post chain " + location);
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("passes")) {
                for (JsonElement element : json.getAsJsonArray("passes")) {
                    JsonObject pass = element.getAsJsonObject();
                    PostPass post = new PostPass(pass.get("name").getAsString(), pass.get("intarget").getAsString(),
                            pass.get("outtarget").getAsString());
                    if (pass.has("uniforms")) {
                        for (JsonElement uniform : pass.getAsJsonArray("uniforms")) {
                            JsonObject u = uniform.getAsJsonObject();
                            // Only the first value of each uniform is kept, unlike the game, which
                            // sets every listed value.
                            if (u.has("values") && u.getAsJsonArray("values").size() > 0) {
                                post.m_110074_().m_108952_(u.get("name").getAsString())
                                        .m_5985_(u.getAsJsonArray("values").get(0).getAsFloat());
                            }
                        }
                    }
                    passes.add(post);
                }
            }
        } catch (RuntimeException malformed) {
            throw new IOException("Malformed post chain " + location, malformed);
        }
    }

    /**
     * This only stores the size, whereas the game also resizes the chain's targets and each pass's
     * projection.
     */
    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_110023_(float partialTick) {
        // The game does not check for a closed chain here; it runs each pass's program on the GPU
        // instead of only counting vertices.
        if (closed) throw new IllegalStateException("Post chain " + location + " is closed");
        for (PostPass pass : passes) DrawRecord.add("post/" + location + "/" + pass.program, 4);
    }

    @Override public void close() {
        closed = true;
    }

    @Override public String toString() { return location + " " + width + "x" + height + " " + passes; }
}
