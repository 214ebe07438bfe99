// Stand-in for the host class net.minecraftforge.client.event.InputEvent.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Client input events: raw keys and mouse buttons, and the attack/use key mappings firing. */
public class InputEvent extends Event {
    public InputEvent() {
    }

    /** A raw key press, repeat or release (GLFW key, scan code and action). */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;

        public Key(int key, int scanCode, int action) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getAction() {
            return action;
        }
    }

    /** A raw mouse button press or release (GLFW button and action). */
    public static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        public MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        public int getAction() {
            return action;
        }

        /** Posted before the game handles the button; canceling it stops the game from seeing it. */
        @Cancelable
        public static class Pre extends MouseButton {
            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }

    /** The attack or use key mapping fired; canceling it stops the action, setSwingHand controls the arm swing. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final KeyMapping keyMapping;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(KeyMapping keyMapping) {
            this.keyMapping = keyMapping;
        }

        public boolean isAttack() {
            return keyMapping == Minecraft.m_91087_().f_91066_.f_92096_;
        }

        public boolean isUseItem() {
            return keyMapping == Minecraft.m_91087_().f_91066_.f_92095_;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }

        public boolean shouldSwingHand() {
            return swingHand;
        }
    }
}
