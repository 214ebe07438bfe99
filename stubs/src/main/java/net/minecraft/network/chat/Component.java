// Stand-in for the host class net.minecraft.network.chat.Component.
package net.minecraft.network.chat;


public interface Component {
    // Plain text: a literal's text, or a translatable's key (resolved if MutableComponent.language is set), then the appended parts.
    String getString();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
