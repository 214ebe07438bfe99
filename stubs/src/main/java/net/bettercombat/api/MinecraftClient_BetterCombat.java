// Stand-in for the host class net.bettercombat.api.MinecraftClient_BetterCombat.
package net.bettercombat.api;


public interface MinecraftClient_BetterCombat {
}
