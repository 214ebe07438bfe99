// Stand-in for the host class net.minecraft.world.level.block.CampfireBlock.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;

public class CampfireBlock extends Block {
    /**
     * LIT is the only property here; the game's campfire also has facing, signal_fire and
     * waterlogged.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    private final int litLight;

    CampfireBlock(String id, int litLight) {
        super(id, SoundType.WOOD, 0x8f7748, List.of(new AABB(0, 0, 0, 1, 7 / 16.0, 1)), 0, null, Map.of(LIT, true));
        this.litLight = litLight;
    }

    @Override
    public int lightEmission(BlockState state) {
        return state.getValue(LIT) ? litLight : 0;
    }
}
