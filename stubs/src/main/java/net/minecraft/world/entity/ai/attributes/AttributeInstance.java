// Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeInstance.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public void setBaseValue(double value) {
        baseValue = value;
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    public boolean m_22109_(AttributeModifier modifier) {
        return modifiers.containsKey(modifier.m_22209_());
    }

    /** Adds a modifier; one with the same UUID may not already be present. */
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.m_22209_()))
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.m_22209_(), modifier);
    }

    public void m_22120_(UUID id) {
        modifiers.remove(id);
    }

    /** Base, plus additions; times (1 + sum of base multipliers); times each (1 + total multiplier). */
    public double m_22135_() {
        return valueWith(0.0);
    }

    /** The value as if the base were raised by extraBase (worn armor pieces count as base armor). */
    public double valueWith(double extraBase) {
        double value = baseValue + extraBase;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
        return attribute.sanitizeValue(result);
    }

    @Override
    public String toString() {
        return attribute + "=" + m_22135_() + " (base " + baseValue + ", " + modifiers.size() + " modifiers)";
    }
}
