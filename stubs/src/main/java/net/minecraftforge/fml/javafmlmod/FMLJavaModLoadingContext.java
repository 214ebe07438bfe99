// Stand-in for the host class net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private static IEventBus modEventBus;

    private FMLJavaModLoadingContext() {
    }

    /** Called by the launcher before it constructs the mod. */
    public static void setModEventBus(IEventBus bus) {
        modEventBus = bus;
    }

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        // Throws when the bus is unset; Forge instead returns the bus of the mod container
        // currently loading.
        if (modEventBus == null) throw new IllegalStateException("No mod event bus set; the loader must call setModEventBus first");
        return modEventBus;
    }
}
