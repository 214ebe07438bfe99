// Stand-in for the host class net.minecraftforge.client.settings.KeyModifier.
package net.minecraftforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public enum KeyModifier {
    /**
     * Forge also has CONTROL, SHIFT and ALT.
     */
    NONE;

    // A mapping with no modifier is named by its key alone.
    public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
        return defaultLogic.get();
    }
}
