// Stand-in for the host class net.minecraft.world.entity.ai.attributes.Attributes.
package net.minecraft.world.entity.ai.attributes;


public class Attributes {
}
