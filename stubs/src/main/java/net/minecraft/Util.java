// Stand-in for the host class net.minecraft.Util.
package net.minecraft;

import java.util.function.Consumer;

public class Util {
    // Applies the initializer to the object and returns it.
    public static <T> T m_137469_(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }
}
