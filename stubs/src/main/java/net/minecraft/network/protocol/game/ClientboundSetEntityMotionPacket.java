// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    public final int entityId;
    public final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.entityId = entity.m_19879_();
        // Keeps the motion unclamped, while vanilla clamps each axis to ±3.9 blocks per tick.
        this.motion = entity.m_20184_();
    }

    @Override
    public String toString() {
        return "SetEntityMotion[entity=" + entityId + ", motion=" + motion + "]";
    }
}
