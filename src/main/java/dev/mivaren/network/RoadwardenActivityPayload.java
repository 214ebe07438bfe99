/*
 * Sends only a busy flag for roadwarden activity, encoded as one boolean.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;

public record RoadwardenActivityPayload(boolean busy) implements CustomPacketPayload {
	public static final Type<RoadwardenActivityPayload> TYPE = new Type<>(MivaRen.id("roadwarden_activity"));
	/**
	 * Has the same shape as PrimeIdleActivityPayload but is registered under its own
	 * roadwarden_activity id, so the two are distinct payload types.
	 */
	public static final StreamCodec<FriendlyByteBuf, RoadwardenActivityPayload> STREAM_CODEC = StreamCodec.of((b, p) -> b.writeBoolean(p.busy), b -> new RoadwardenActivityPayload(b.readBoolean()));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
