// Stand-in for the host class net.bettercombat.api.event.Publisher.
package net.bettercombat.api.event;

import java.util.ArrayList;
import java.util.List;

/** A Better Combat event: listeners are kept in registration order for the publisher to call. */
public class Publisher<T> {
    public final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }
}
