// Stand-in for the host class net.minecraft.client.resources.model.ModelManager.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

// Baked models by location, made on first request as flat item plates named after the location.
public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new ConcurrentHashMap<>();
    private final BakedModel missing = SimpleBakedModel.cube(new ResourceLocation("minecraft", "missingno"));

    /**
     * Never the missing model, unlike the game for unknown locations.
     */
    public BakedModel m_119422_(ModelResourceLocation location) {
        return models.computeIfAbsent(location, key -> SimpleBakedModel.plate(
                new ResourceLocation(key.m_135827_(), "item/" + key.m_135815_())));
    }

    public BakedModel getMissingModel() { return missing; }
}
