// Stand-in for the host class net.minecraft.client.tutorial.TutorialSteps.
package net.minecraft.client.tutorial;


public enum TutorialSteps {
    /**
     * Only NONE is declared here; Minecraft lists every tutorial step.
     */
    NONE;
}
