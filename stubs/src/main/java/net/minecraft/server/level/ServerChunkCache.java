// Stand-in for the host class net.minecraft.server.level.ServerChunkCache.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

// Records the packets broadcast to the players tracking an entity.
public class ServerChunkCache {
    public final List<String> broadcasts = new ArrayList<>();

    public void m_8445_(Entity entity, Packet<?> packet) {
        broadcasts.add(packet.getClass().getSimpleName() + " for entity " + entity.m_19879_());
    }
}
