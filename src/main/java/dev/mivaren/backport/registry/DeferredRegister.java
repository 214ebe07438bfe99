/*
 * Builds lazy holders for registry entries. Each factory goes to a Forge deferred register when
 * one backs the registry; it is called directly when the registry key's own namespace is
 * aegis_backport. register returns a holder whose id is namespace:name and whose getter reads
 * either the Forge entry or the raw factory. register(IEventBus) is what hands Forge-backed
 * entries to Forge. Items wraps results as DeferredItem, and DataComponents builds component types
 * whose id string matches the holder's id.
 */
package dev.mivaren.backport.registry;

import dev.mivaren.backport.component.DataComponentType;

import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.IForgeRegistry;

public class DeferredRegister<T> {
    protected final String namespace;
    protected final net.minecraftforge.registries.DeferredRegister<T> delegate;

    /**
     * A null delegate is what register and register(IEventBus) test to choose the unbacked path.
     */
    protected DeferredRegister(ResourceKey<? extends Registry<T>> key, String ns) {
        this.namespace = ns;
        // Registries owned by the backport itself are not backed by Forge
        this.delegate = key.m_135782_().m_135827_().equals("aegis_backport") ? null
                : net.minecraftforge.registries.DeferredRegister.create(key, ns);
    }
    protected DeferredRegister(IForgeRegistry<T> registry, String ns) {
        this.namespace = ns;
        this.delegate = net.minecraftforge.registries.DeferredRegister.create(registry, ns);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String ns) { return new DeferredRegister<>(key, ns); }
    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String ns) { return new DeferredRegister<>(registry, ns); }
    public static Items createItems(String ns) { return new Items(ns); }

    public static DataComponents createDataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> key, String ns) {
        return new DataComponents(key, ns);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        // Unbacked entries call the factory directly, in practice once since DeferredHolder caches
        // it; backed entries read the value Forge registered under name.
        Supplier<I> getter = delegate == null ? (() -> (I) factory.get()) : delegate.register(name, factory)::get;
        return new DeferredHolder<>(new ResourceLocation(namespace, name), getter);
    }

    /**
     * Does nothing for unbacked registers, whose entries exist only through their holders.
     */
    public void register(IEventBus bus) { if (delegate != null) delegate.register(bus); }

    public static final class Items extends DeferredRegister<Item> {
        public Items(String ns) { super(Registries.f_256913_, ns); }
        @Override public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            // Goes straight to the Forge delegate; the item registry key is outside
            // aegis_backport, so the delegate is set.
            return new DeferredItem<>(new ResourceLocation(namespace, name), delegate.register(name, factory)::get);
        }
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, I> f, Item.Properties p) {
            // The same Properties instance is applied when the factory runs, not when registerItem
            // is called.
            return register(name, () -> f.apply(p));
        }
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, I> f) {
            // Each call gets its own default Properties.
            return registerItem(name, f, new Item.Properties());
        }
        public DeferredItem<Item> registerSimpleItem(String name, Item.Properties p) {
            return registerItem(name, Item::new, p);
        }
    }

    public static final class DataComponents extends DeferredRegister<DataComponentType<?>> {
        public DataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> key, String ns) { super(key, ns); }
        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(String name, UnaryOperator<DataComponentType.Builder<D>> f) {
            // The component id passed to build is "namespace:name", e.g. "mivaren:charge",
            // matching the holder's ResourceLocation.
            return register(name, () -> f.apply(new DataComponentType.Builder<D>()).build(namespace + ":" + name));
        }
    }
}
