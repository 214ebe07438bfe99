/*
 * Reads and writes typed values on an ItemStack by storing each one, codec-encoded, as an entry in
 * a nested compound named after the key id. Reads never throw; writes throw if encoding fails.
 */
package dev.mivaren.backport.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** ItemStack component facade; values are stored under the "AegisComponents" compound tag. */
public final class ItemData {
    /**
     * Returns fallback at any missing layer: no root tag, no AegisComponents compound, or no entry
     * for this id. It also returns fallback when the codec fails to parse the stored tag.
     */
    public static <T> T getOrDefault(ItemStack stack, DataComponentType<T> key, T fallback) {
        CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128425_("AegisComponents", 10)) return fallback;
        CompoundTag data = root.m_128469_("AegisComponents");
        if (!data.m_128441_(key.id())) return fallback;
        return key.codec().parse(NbtOps.f_128958_, data.m_128423_(key.id())).result().orElse(fallback);
    }

    /**
     * Null means absent or unreadable, so callers cannot tell a stored null-like value from no
     * value.
     */
    public static <T> T get(ItemStack stack, DataComponentType<T> key) {
        return getOrDefault(stack, key, null);
    }

    /**
     * A null value deletes the entry instead of encoding it. An encode error throws
     * IllegalArgumentException naming the id.
     */
    public static <T> void set(ItemStack stack, DataComponentType<T> key, T value) {
        CompoundTag tag = stack.m_41784_();
        CompoundTag data = tag.m_128469_("AegisComponents");
        if (value == null) data.m_128473_(key.id());
        else data.m_128365_(key.id(), key.codec().encodeStart(NbtOps.f_128958_, value).result()
                .orElseThrow(() -> new IllegalArgumentException("Invalid " + key.id())));
        // Putting data back under the key makes the edit land in the tag whether or not data was
        // already attached there.
        tag.m_128365_("AegisComponents", data);
    }

    public static <T> void remove(ItemStack stack, DataComponentType<T> key) {
        set(stack, key, null);
    }
}
