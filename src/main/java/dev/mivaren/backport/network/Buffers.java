/*
 * Moves items and vectors through a FriendlyByteBuf. ITEM_STACK wraps the buffer's item write and
 * read methods as a StreamCodec, and read and write carry a Vec3 as three doubles.
 */
package dev.mivaren.backport.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class Buffers {
    public static final StreamCodec<FriendlyByteBuf, ItemStack> ITEM_STACK = StreamCodec.of(
        (buffer, stack) -> buffer.m_130055_(stack), FriendlyByteBuf::m_130267_);

    public static Vec3 read(FriendlyByteBuf buffer) {
        // The doubles are read in the order write emits them; if the two orders drift apart, the
        // axes get swapped.
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void write(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }
}
