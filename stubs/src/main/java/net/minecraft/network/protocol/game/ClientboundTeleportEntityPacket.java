// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    public final int entityId;
    public final Vec3 position;
    public final float yRot;
    public final float xRot;
    public final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.entityId = entity.m_19879_();
        this.position = new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        // Keeps both rotations as floats, while vanilla packs each into one byte of 1/256 turns.
        this.yRot = entity.m_146908_();
        this.xRot = entity.m_146909_();
        this.onGround = entity.m_20096_();
    }

    @Override
    public String toString() {
        return "TeleportEntity[entity=" + entityId + ", pos=" + position + ", yRot=" + yRot + ", xRot=" + xRot + ", onGround=" + onGround + "]";
    }
}
