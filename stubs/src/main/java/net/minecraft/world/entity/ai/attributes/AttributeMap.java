// Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeMap.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    void put(Attribute attribute, double base) {
        instances.put(attribute, new AttributeInstance(attribute, base));
    }

    public AttributeInstance getInstance(Attribute attribute) {
        return instances.get(attribute);
    }

    public Collection<AttributeInstance> all() {
        return instances.values();
    }

    @Override
    public String toString() {
        return instances.values().toString();
    }
}
