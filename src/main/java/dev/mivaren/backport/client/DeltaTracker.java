/*
 * Holds one partial-tick value for GUI renderers. Both delta getters read the same live value from
 * Minecraft.m_91087_().
 */
package dev.mivaren.backport.client;

import net.minecraft.client.Minecraft;

public record DeltaTracker(float partial) {
    public float getGameTimeDeltaPartialTick(boolean ignored) {
        return partial;
    }

    public float getGameTimeDeltaTicks() {
        return Minecraft.m_91087_().m_91297_();
    }

    public float getRealtimeDeltaTicks() {
        return getGameTimeDeltaTicks();
    }
}
