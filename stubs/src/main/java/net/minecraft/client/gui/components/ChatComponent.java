// Stand-in for the host class net.minecraft.client.gui.components.ChatComponent.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    // Chat lines shown, oldest first.
    public final List<Component> messages = new ArrayList<>();
    private final List<String> sentHistory = new ArrayList<>();

    public void clearMessages(boolean clearSentHistory) {
        this.messages.clear();
        if (clearSentHistory) this.sentHistory.clear();
    }
}
