// Stand-in for the host class net.minecraft.world.entity.ai.navigation.GroundPathNavigation.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Flags are only stored; the game's path search uses them.
 */
public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canWalkOverFences;
    private boolean canFloat;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void m_26477_(boolean value) {
        canOpenDoors = value;
    }

    public void m_148214_(boolean value) {
        canWalkOverFences = value;
    }

    public void m_7008_(boolean value) {
        canFloat = value;
    }
}
