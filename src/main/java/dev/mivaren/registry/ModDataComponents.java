/*
 * Registers eleven integer data component types under the mod id through one shared deferred
 * register. Each goes through integer(), which makes the value part of the item's saved data
 * through Codec.INT and also sends it to clients as a variable-length int. The holder fields are
 * what other code uses to get and set these values on a stack.
 */
package dev.mivaren.registry;

import com.mojang.serialization.Codec;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.component.DataComponentType;
import dev.mivaren.backport.network.ByteBufCodecs;
import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredRegister;

/**
 * Integer components kept on the Graviton and Living Forge chestplates. Values are unbounded; the
 * set logic clamps what it reads.
 */
public final class ModDataComponents {
    /**
     * This field must be declared above the holders. Static initialisers run in source order and
     * each holder registers through it while the class loads, so if it were placed below them it
     * would still be null at that point.
     */
    public static final DeferredRegister.DataComponents REGISTRY =
            DeferredRegister.createDataComponents(DataComponentType.KEY, MivaRen.MOD_ID);

    /**
     * The string given to integer() is the key the component is registered under in the mod's
     * namespace.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> GRAVITY_CHARGE = integer("gravity_charge");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> GRAVITY_COOLDOWN = integer("gravity_cooldown");
    /** 1 while hovering, 0 otherwise. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> GRAVITY_HOVER_ACTIVE = integer("gravity_hover_active");
    /**
     * The forge values share the same integer codec as the gravity ones; the only difference
     * between these components is the registered key.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FORGE_CHARGE = integer("forge_charge");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FORGE_COOLDOWN = integer("forge_cooldown");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FORGE_EMPOWERED_HITS = integer("forge_empowered_hits");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FORGE_ACTIVE_TICKS = integer("forge_active_ticks");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FORGE_MODE = integer("forge_mode");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FORGE_PRESSURE = integer("forge_pressure");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FORGE_FRACTURE_TICKS = integer("forge_fracture_ticks");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FORGE_RECOVERY_REDUCED = integer("forge_recovery_reduced");

    private ModDataComponents() {}

    /**
     * Every component here is built the same way, so adding a new one needs only a new holder line
     * that calls this method.
     */
    private static DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> integer(String name) {
        // VAR_INT writes small non-negative numbers in fewer bytes. A negative value still encodes
        // correctly, but it takes the full five bytes.
        return REGISTRY.registerComponentType(name, builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    }
}
