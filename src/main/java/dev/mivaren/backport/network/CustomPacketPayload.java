package dev.mivaren.backport.network;

import net.minecraft.resources.ResourceLocation;

/**
 * A packet of the mod's own protocol, identified by its registered type id.
 */
public interface CustomPacketPayload {
    /**
     * Each payload returns its registered type, whose id selects the codec on the wire.
     */
    Type<? extends CustomPacketPayload> type();

    /**
     * Ids must be unique across the channel; register rejects duplicates.
     */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) { }
}
