/*
 * Sends a single busy flag as one boolean under the prime_idle_activity id, and nothing else.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

/** Prime busy status. */
public record PrimeIdleActivityPayload(boolean busy) implements CustomPacketPayload {
	public static final Type<PrimeIdleActivityPayload> TYPE = new Type<>(MivaRen.id("prime_idle_activity"));
	/**
	 * Uses writeBoolean and readBoolean, so the encoded body is one byte.
	 */
	public static final StreamCodec<FriendlyByteBuf, PrimeIdleActivityPayload> STREAM_CODEC = StreamCodec.of((b, p) -> b.writeBoolean(p.busy), b -> new PrimeIdleActivityPayload(b.readBoolean()));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
