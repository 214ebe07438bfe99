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

    /** Takes the modifiers off the attributes (a stack leaving its equipment slot). */
    public void removeAttributeModifiers(Map<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = instances.get(attribute);
            if (instance != null) instance.m_22120_(modifier.m_22209_());
        });
    }

    /** Puts the modifiers on the attributes this map has, each replacing one with its id. */
    public void addTransientAttributeModifiers(Map<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = instances.get(attribute);
            if (instance == null) return;
            instance.m_22120_(modifier.m_22209_());
            instance.m_22118_(modifier);
        });
    }

    public Collection<AttributeInstance> all() {
        return instances.values();
    }

    @Override
    public String toString() {
        return instances.values().toString();
    }
}
