/*
 * Carries two entity ids, an entrance point and an exit point as separate x, y, z doubles, and a
 * weapon item stack for a reflection effect. STREAM_CODEC writes the ids with m_130130_, then the
 * six doubles, then the stack through Buffers.ITEM_STACK. Its decoder reads them back in that same
 * order.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.Buffers;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public record ParallaxReflectionEffectPayload(int defenderId, int attackerId, double entranceX, double entranceY, double entranceZ, double exitX, double exitY, double exitZ, ItemStack weapon) implements CustomPacketPayload {
    public static final Type<ParallaxReflectionEffectPayload> TYPE = new Type<>(MivaRen.id("parallax_reflection_effect"));
    public static final StreamCodec<FriendlyByteBuf, ParallaxReflectionEffectPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.m_130130_(payload.defenderId); buffer.m_130130_(payload.attackerId);
        buffer.writeDouble(payload.entranceX); buffer.writeDouble(payload.entranceY); buffer.writeDouble(payload.entranceZ);
        buffer.writeDouble(payload.exitX); buffer.writeDouble(payload.exitY); buffer.writeDouble(payload.exitZ);
        Buffers.ITEM_STACK.encode(buffer, payload.weapon);
    }, buffer -> new ParallaxReflectionEffectPayload(buffer.m_130242_(), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), Buffers.ITEM_STACK.decode(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
