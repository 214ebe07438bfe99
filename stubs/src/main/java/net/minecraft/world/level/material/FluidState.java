// Stand-in for the host class net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

public class FluidState {
    private final String fluid;

    // fluid is the fluid's id (e.g. "minecraft:water"), or null for no fluid.
    public FluidState(String fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() {
        return fluid == null;
    }

    @Override
    public String toString() {
        return fluid == null ? "empty" : fluid;
    }
}
