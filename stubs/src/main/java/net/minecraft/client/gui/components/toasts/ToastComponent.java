// Stand-in for the host class net.minecraft.client.gui.components.toasts.ToastComponent.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    // Toasts waiting or showing, as readable lines.
    public final List<String> toasts = new ArrayList<>();

    public void clear() {
        this.toasts.clear();
    }
}
