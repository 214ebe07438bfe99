// Stand-in for the host class net.bettercombat.api.MinecraftClient_BetterCombat.
package net.bettercombat.api;

/** Better Combat's attack state on the client (its mixin adds it to Minecraft). */
public interface MinecraftClient_BetterCombat {
    int getUpswingTicks();

    void cancelUpswing();
}
