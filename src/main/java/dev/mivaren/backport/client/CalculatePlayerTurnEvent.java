/*
 * Forge event carrying a mouse sensitivity that listeners may read and overwrite. Its getter
 * returns the last value stored.
 */
package dev.mivaren.backport.client;

import net.minecraftforge.eventbus.api.Event;

public final class CalculatePlayerTurnEvent extends Event {
    private double sensitivity;

    public CalculatePlayerTurnEvent(double sensitivity) {
        this.sensitivity = sensitivity;
    }

    public double getMouseSensitivity() {
        return sensitivity;
    }

    public void setMouseSensitivity(double sensitivity) {
        this.sensitivity = sensitivity;
    }
}
