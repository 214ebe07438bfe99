/*
 * Per-entity flamethrower status snapshot made of an entity id, two flags and five integer
 * counters. The codec writes the id, active, firing, then draw, shield, fuel, window and cooldown,
 * and reads them into the constructor in exactly that order.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record FlamethrowerStatePayload(int entityId, boolean active, boolean firing, int draw, int shield, int fuel, int window, int cooldown) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<FlamethrowerStatePayload> TYPE = new CustomPacketPayload.Type<>(MivaRen.id("flamethrower_state"));
	/**
	 * No range check is made here or elsewhere in this record, so any value decoded for the
	 * counters lands in the record unchanged, negative numbers included.
	 */
	public static final StreamCodec<FriendlyByteBuf, FlamethrowerStatePayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> { buffer.m_130130_(value.entityId()); buffer.writeBoolean(value.active()); buffer.writeBoolean(value.firing()); buffer.m_130130_(value.draw()); buffer.m_130130_(value.shield()); buffer.m_130130_(value.fuel()); buffer.m_130130_(value.window()); buffer.m_130130_(value.cooldown()); }, buffer -> new FlamethrowerStatePayload(buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_()));
	@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
