// Stand-in for the host class net.minecraft.advancements.Advancement.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<List<String>> requirements;

    // requirements: groups of criterion names; every group needs one of its criteria done.
    public Advancement(ResourceLocation id, List<List<String>> requirements) {
        this.id = id;
        this.requirements = List.copyOf(requirements);
    }

    public List<List<String>> requirements() {
        return requirements;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
