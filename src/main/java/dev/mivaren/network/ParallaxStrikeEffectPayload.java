/*
 * Uses the same layout as the reflection effect payload minus the defender id: one attacker id,
 * entrance and exit coordinates as six doubles, and the weapon stack. It is registered under
 * parallax_strike_effect.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.Buffers;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public record ParallaxStrikeEffectPayload(int attackerId, double entranceX, double entranceY, double entranceZ, double exitX, double exitY, double exitZ, ItemStack weapon) implements CustomPacketPayload {
    public static final Type<ParallaxStrikeEffectPayload> TYPE = new Type<>(MivaRen.id("parallax_strike_effect"));
    public static final StreamCodec<FriendlyByteBuf, ParallaxStrikeEffectPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.m_130130_(payload.attackerId);
        buffer.writeDouble(payload.entranceX); buffer.writeDouble(payload.entranceY); buffer.writeDouble(payload.entranceZ);
        buffer.writeDouble(payload.exitX); buffer.writeDouble(payload.exitY); buffer.writeDouble(payload.exitZ);
        Buffers.ITEM_STACK.encode(buffer, payload.weapon);
    }, buffer -> new ParallaxStrikeEffectPayload(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), Buffers.ITEM_STACK.decode(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
