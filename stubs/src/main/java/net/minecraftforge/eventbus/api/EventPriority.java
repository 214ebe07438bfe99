// Stand-in for the host class net.minecraftforge.eventbus.api.EventPriority.
package net.minecraftforge.eventbus.api;


public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST;
}
