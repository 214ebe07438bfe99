/*
 * Wraps a registry id and a factory as a Supplier that calls the factory on the first get and then
 * returns the cached result.
 */
package dev.mivaren.backport.registry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<T> factory;
    private T cached;
    public DeferredHolder(ResourceLocation id, Supplier<T> factory) { this.id = id; this.factory = factory; }
    /**
     * A null result is not cached, so the factory runs again on the next call.
     */
    @Override public T get() { if (cached == null) cached = factory.get(); return cached; }
    public T value() { return get(); }
    public ResourceLocation getId() { return id; }
}
