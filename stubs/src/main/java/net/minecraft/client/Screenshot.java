// Stand-in for the host class net.minecraft.client.Screenshot.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    // Screenshots asked for, as "name WxH"; nothing is drawn, so no file is written.
    public static final List<String> TAKEN = new ArrayList<>();

    /**
     * Ignores gameDirectory, where Minecraft saves the screenshot image.
     */
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> callback) {
        TAKEN.add(name + " " + target.f_83915_ + "x" + target.f_83916_);
        callback.accept(Component.m_237113_("Screenshot " + name + " recorded (no image in the stand-in)"));
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> callback) {
        m_92295_(gameDirectory, name, target, callback);
    }
}
