// Stand-in for the host class net.minecraft.client.sounds.SoundManager.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    // Every sound started, as a readable line, for the launcher to print.
    public final List<String> played = new ArrayList<>();
    // Sounds currently playing: tickable ones until they stop, one-shots until the next tick, looping ones until stopped.
    public final List<SoundInstance> active = new ArrayList<>();
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();

    public void m_120367_(SoundInstance sound) {
        this.played.add(String.valueOf(sound));
        if (!this.active.contains(sound)) this.active.add(sound);
    }

    public void m_120399_(SoundInstance sound) {
        this.active.remove(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return this.active.contains(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return m_120403_(sound);
    }

    // The sound event defined under this id in its namespace's assets/<namespace>/sounds.json, or null.
    public WeighedSoundEvents m_120384_(ResourceLocation location) {
        String namespace = location.m_135827_();
        // Minecraft reads every sounds.json during a resource reload; this stub reads one
        // namespace's file from the classpath on the first lookup, and only once, even when it is
        // missing.
        if (this.loadedNamespaces.add(namespace)) load(namespace);
        return this.registry.get(location);
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return m_120384_(location);
    }

    private void load(String namespace) {
        try (InputStream in = SoundManager.class.getResourceAsStream("/assets/" + namespace + "/sounds.json")) {
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                List<String> files = new ArrayList<>();
                JsonElement sounds = entry.getValue().getAsJsonObject().get("sounds");
                if (sounds != null) for (JsonElement sound : sounds.getAsJsonArray())
                    files.add(sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
                ResourceLocation id = new ResourceLocation(namespace, entry.getKey());
                this.registry.put(id, new WeighedSoundEvents(id, files));
            }
        } catch (Exception e) {
            // Minecraft logs a bad sounds.json and goes on loading; this stub throws instead.
            throw new IllegalStateException("Bad sounds.json in namespace " + namespace, e);
        }
    }

    // One client tick: tickable sounds tick, stopped and finished one-shot sounds leave.
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(this.active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) tickable.m_7788_();
                if (tickable.m_7801_()) this.active.remove(sound);
            } else if (!(sound instanceof AbstractSoundInstance s && s.isLooping())) {
                this.active.remove(sound);
            }
        }
    }
}
