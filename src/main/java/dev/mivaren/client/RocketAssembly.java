/*
 * Keyed by the round's parent name, the first call collects the design cubes under that parent,
 * keeping each one's z start and depth plus the overall z span. It caches them in PARTS for later
 * calls. Each call then resets every section and sets f_233555_ from RocketPrecision.section, or
 * to 1 at full progress.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mivaren.mechanic.RocketPrecision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/** Scales and shifts the sections of a rocket round from the design file by assembly progress. */
public final class RocketAssembly {
    private record Section(String name, float z, float length) {}
    private record Parts(List<Section> sections, float minimum, float maximum) {}
    private static final Map<String, Parts> PARTS = new HashMap<>();

    public static void apply(ModelPart round, String parent, float progress) {
        // A parent with no cubes caches an empty list, leaving the minimum at Float.MAX_VALUE.
        final Parts parts = PARTS.computeIfAbsent(parent, key -> {
            List<Section> list = new ArrayList<>();
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (JsonElement value : RocketArmorModel.DESIGN.getAsJsonArray("cubes")) {
                JsonObject cube = value.getAsJsonObject();
                if (!cube.get("parent").getAsString().equals(parent)) continue;
                float z = cube.getAsJsonArray("pos").get(2).getAsFloat();
                float length = cube.getAsJsonArray("size").get(2).getAsFloat();
                list.add(new Section(cube.get("name").getAsString(), z, length));
                min = Math.min(min, z); max = Math.max(max, z + length);
            }
            return new Parts(list, min, max);
        });
        for (Section section : parts.sections) {
            ModelPart part = round.m_171324_(section.name);
            part.m_233569_();
            // The z shift below is (z + length) times (1 - scale): with z 2, length 4 and scale
            // 0.5 it is 3, and at scale 1 it is 0.
            float scale = progress >= 1F ? 1F : RocketPrecision.section(progress, section.z,
                    section.length, parts.minimum, parts.maximum);
            // A scale at or below 0.0001 sets f_104207_ false.
            part.f_104207_ = scale > .0001F;
            part.f_233555_ = scale;
            // Shift the section along z while it is scaled down; no offset once fully assembled.
            part.f_104202_ = (section.z + section.length) * (1F - scale);
        }
    }

    private RocketAssembly() {}
}
