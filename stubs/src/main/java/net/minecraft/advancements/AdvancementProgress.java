// Stand-in for the host class net.minecraft.advancements.AdvancementProgress.
package net.minecraft.advancements;


public class AdvancementProgress {
}
