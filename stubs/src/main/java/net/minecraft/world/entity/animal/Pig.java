// Stand-in for the host class net.minecraft.world.entity.animal.Pig.
package net.minecraft.world.entity.animal;


public class Pig extends Animal {
}
