// Stand-in for the host class net.minecraft.server.ServerAdvancementManager.
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

// Advancements read from the classpath data files /data/<ns>/advancements/<path>.json: their
// criteria and requirements (every criterion is its own group when no requirements are given).
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<Advancement>> loaded = new ConcurrentHashMap<>();

    public Advancement m_136041_(ResourceLocation id) {
        // Loads on first request and caches misses too, while vanilla reads every advancement at
        // data reload and only looks it up here.
        return loaded.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    public Advancement getAdvancement(ResourceLocation id) {
        return m_136041_(id);
    }

    private static Optional<Advancement> load(ResourceLocation id) {
        String file = "/data/" + id.m_135827_() + "/advancements/" + id.m_135815_() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getResourceAsStream(file)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<List<String>> requirements = new ArrayList<>();
            if (json.has("requirements")) {
                for (JsonElement group : json.getAsJsonArray("requirements")) {
                    List<String> names = new ArrayList<>();
                    for (JsonElement name : (JsonArray) group) names.add(name.getAsString());
                    requirements.add(names);
                }
            } else if (json.has("criteria")) {
                for (String name : json.getAsJsonObject("criteria").keySet()) requirements.add(List.of(name));
            }
            // Keeps just the id and requirements, dropping the parent, display, rewards and
            // criterion triggers that vanilla builds.
            return Optional.of(new Advancement(id, requirements));
        } catch (Exception e) {
            throw new IllegalStateException("Bad advancement file " + file, e);
        }
    }
}
