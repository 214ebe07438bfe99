/*
 * Detects the first press of a primary and a secondary button: press reports true only on the
 * first press since release and only when allowed, and a press while disallowed still latches, so
 * holding through a disallowed period never fires later.
 */
package dev.mivaren.client;

final class TitanInputLatch {
    private final boolean[] down = new boolean[2];

    boolean press(boolean primary, boolean allowed) {
        int slot = primary ? 0 : 1;
        boolean first = !down[slot];
        down[slot] = true;
        return first && allowed;
    }

    void release(boolean primary) {
        down[primary ? 0 : 1] = false;
    }

    /**
     * Buttons not held are released, and held buttons are latched while input is disallowed.
     */
    void synchronize(boolean primaryDown, boolean secondaryDown, boolean allowed) {
        if (!primaryDown) release(true);
        else if (!allowed) down[0] = true;
        if (!secondaryDown) release(false);
        else if (!allowed) down[1] = true;
    }

    void clear() {
        release(true);
        release(false);
    }
}
