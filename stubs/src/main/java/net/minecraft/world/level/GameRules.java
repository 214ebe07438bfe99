// Stand-in for the host class net.minecraft.world.level.GameRules.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = new Key<>("naturalRegeneration", true);
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = new Key<>("announceAdvancements", true);
    public static final Key<BooleanValue> f_46134_ = RULE_DOMOBSPAWNING;

    private final Map<Key<?>, Value<?>> values = new HashMap<>();

    public GameRules() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) values.computeIfAbsent(key, k -> k.create());
    }

    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return getRule(key);
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @SuppressWarnings("unchecked")
        T create() {
            // Every key builds a boolean value here; Minecraft keys carry a type that builds
            // theirs, integer rules included.
            return (T) new BooleanValue(defaultValue);
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            // The server is ignored; Minecraft's set also runs the rule's change callback with it.
            this.value = value;
        }

        public void m_46246_(boolean value, MinecraftServer server) {
            set(value, server);
        }

        @Override
        public String toString() {
            return Boolean.toString(value);
        }
    }
}
