// Stand-in for the host class com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return this.type;
        }

        public int m_84873_() {
            return this.value;
        }

        // Name as in the language files, e.g. key.keyboard.71 or key.mouse.left.
        public String getName() {
            if (this.type == Type.MOUSE) {
                return switch (this.value) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (this.value + 1);
                };
            }
            if (this.value >= 65 && this.value <= 90) return "key.keyboard." + Character.toLowerCase((char) this.value);
            // Keys outside A to Z get their number here, while the game names many of them, such
            // as 32 as key.keyboard.space.
            return "key.keyboard." + this.value;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return this.keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }
}
