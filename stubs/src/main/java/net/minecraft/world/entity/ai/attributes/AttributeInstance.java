// Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeInstance.
package net.minecraft.world.entity.ai.attributes;


public class AttributeInstance {
}
