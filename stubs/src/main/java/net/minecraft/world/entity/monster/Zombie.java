// Stand-in for the host class net.minecraft.world.entity.monster.Zombie.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) {
        this(EntityType.ZOMBIE, level);
    }

    private boolean baby;

    public void setBaby(boolean baby) {
        this.baby = baby;
        setSize(baby ? 0.3F : 0.6F, baby ? 0.975F : 1.95F);
    }
}
