// Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeModifier.
package net.minecraft.world.entity.ai.attributes;


public class AttributeModifier {
    public enum Operation {
        ADDITION, MULTIPLY_TOTAL;
    }
}
