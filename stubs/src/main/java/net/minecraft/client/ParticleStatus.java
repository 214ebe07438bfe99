// Stand-in for the host class net.minecraft.client.ParticleStatus.
package net.minecraft.client;


public enum ParticleStatus {
    ALL, DECREASED, MINIMAL;
}
