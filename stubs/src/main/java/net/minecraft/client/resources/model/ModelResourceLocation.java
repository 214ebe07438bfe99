// Stand-in for the host class net.minecraft.client.resources.model.ModelResourceLocation.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

// A model location: an id plus a variant ("inventory" for item models).
public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation id, String variant) {
        super(id.m_135827_(), id.m_135815_());
        this.variant = variant;
    }

    @Override public boolean equals(Object other) {
        return other instanceof ModelResourceLocation location && super.equals(location) && variant.equals(location.variant);
    }

    @Override public int hashCode() { return 31 * super.hashCode() + variant.hashCode(); }

    @Override public String toString() { return super.toString() + "#" + variant; }
}
