package dev.mivaren.backport.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/**
 * Handler context for payloads: the sender or receiving player, depending
 * on the packet's direction, and work enqueueing, which runs the work
 * immediately since handlers already run on the game thread.
 */
public interface IPayloadContext {
    /**
     * The sender for packets sent to the server, and the local client player for packets sent to a
     * client.
     */
    Player player();

    /**
     * Runs the work synchronously and returns an already completed future.
     */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
