// Stand-in for the host class net.minecraft.world.entity.OwnableEntity.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();

    /** The owner, looked up by UUID among the players in the entity's level. */
    default LivingEntity m_269323_() {
        UUID id = m_21805_();
        if (id == null || !(this instanceof Entity self)) return null;
        for (var player : self.m_9236_().m_6907_())
            if (id.equals(player.m_20148_())) return player;
        return null;
    }
}
