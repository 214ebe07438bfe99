// Stand-in for the host class net.minecraft.world.entity.ai.attributes.Attribute.
package net.minecraft.world.entity.ai.attributes;


public class Attribute {
}
