// Stand-in for the host class net.minecraft.world.entity.animal.IronGolem.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;

public class IronGolem extends PathfinderMob implements NeutralMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    // The golem's own attribute set: 100 health, walking at 0.25, no knockback, attack damage 15.
    @Override
    protected AttributeSupplier defaultAttributes() {
        return m_21552_().m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22278_, 1.0).m_22268_(Attributes.f_22281_, 15.0).m_22265_();
    }
}
