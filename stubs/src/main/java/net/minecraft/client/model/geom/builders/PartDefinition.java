// Stand-in for the host class net.minecraft.client.model.geom.builders.PartDefinition.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose pose;
    /**
     * Insertion-ordered in this stub; the game uses a hash map, so child order need not follow
     * insertion.
     */
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    public PartDefinition m_171597_(String name) {
        PartDefinition child = children.get(name);
        // The game returns null here instead of throwing.
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    // Bakes this definition and its children into a part at its pose; that pose is also its initial pose.
    ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        for (Map.Entry<String, PartDefinition> child : children.entrySet()) {
            baked.put(child.getKey(), child.getValue().bake(texWidth, texHeight));
        }
        ModelPart part = new ModelPart(cubes.bake(texWidth, texHeight), baked);
        part.m_233560_(pose);
        part.m_171322_(pose);
        return part;
    }
}
