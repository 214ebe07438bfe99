// Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeSupplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /** A copy with one attribute added or changed (used by attribute modification events). */
    public AttributeSupplier with(Attribute attribute, double value) {
        AttributeSupplier copy = new AttributeSupplier(values);
        copy.values.put(attribute, value);
        return copy;
    }

    public AttributeMap createMap() {
        AttributeMap map = new AttributeMap();
        values.forEach(map::put);
        return map;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder add(Attribute attribute) {
            values.put(attribute, attribute.getDefaultValue());
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        /**
         * Builders here stay usable after building, since the supplier copies the map. The game's
         * builder refuses changes once built.
         */
        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(values);
        }
    }
}
