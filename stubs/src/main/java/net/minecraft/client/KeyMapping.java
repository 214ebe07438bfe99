// Stand-in for the host class net.minecraft.client.KeyMapping.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    // Every mapping by name, in creation order; the launcher looks mappings up here for press/release.
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    public String getName() {
        return this.name;
    }

    public InputConstants.Key getKey() {
        return this.key;
    }

    public boolean m_90857_() {
        return this.down;
    }

    public boolean isDown() {
        return m_90857_();
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    // True once per pending click.
    public boolean m_90859_() {
        if (this.clickCount == 0) return false;
        this.clickCount--;
        return true;
    }

    public boolean consumeClick() {
        return m_90859_();
    }

    public void click() {
        this.clickCount++;
    }

    public boolean m_90830_(int button) {
        return this.key.m_84868_() == InputConstants.Type.MOUSE && this.key.m_84873_() == button;
    }

    public boolean m_90832_(int keysym, int scancode) {
        // The scancode is ignored here, whereas Minecraft's KeyMapping matches a scancode-bound
        // key by scancode when the keysym is unknown.
        return this.key.m_84868_() == InputConstants.Type.KEYSYM && this.key.m_84873_() == keysym;
    }

    public net.minecraftforge.client.settings.KeyModifier getKeyModifier() {
        // Always NONE in this stub; Forge's KeyMapping returns the modifier the mapping was
        // created or rebound with.
        return net.minecraftforge.client.settings.KeyModifier.NONE;
    }

    public Component m_90863_() {
        return Component.m_237115_(this.key.getName());
    }

    // Counts a click on every mapping bound to the key.
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : mappingsFor(key)) mapping.click();
    }

    public static void click(InputConstants.Key key) {
        m_90835_(key);
    }

    public static List<KeyMapping> mappingsFor(InputConstants.Key key) {
        List<KeyMapping> found = new ArrayList<>();
        for (KeyMapping mapping : ALL.values()) if (mapping.key == key) found.add(mapping);
        return found;
    }

    @Override
    public String toString() {
        return this.name + " [" + this.category + "] = " + this.key;
    }
}
