// Stand-in for the host class net.minecraft.world.entity.TamableAnimal.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Ownership here is a plain UUID field, while the game keeps it in synced entity data.
 */
public class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    public UUID m_21805_() {
        return ownerUUID;
    }

    public boolean m_21824_() {
        return ownerUUID != null;
    }

    public void setOwnerUUID(UUID owner) {
        ownerUUID = owner;
    }

    public boolean m_21830_(LivingEntity entity) {
        return entity != null && entity.m_20148_().equals(ownerUUID);
    }

    @Override
    public boolean m_7307_(Entity other) {
        if (ownerUUID != null) {
            if (other.m_20148_().equals(ownerUUID)) return true;
            if (other instanceof TamableAnimal pet && ownerUUID.equals(pet.m_21805_())) return true;
        }
        return super.m_7307_(other);
    }
}
