// Stand-in for the host class net.minecraft.world.level.block.LightBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    LightBlock(String id) {
        // There is no waterlogged property here, unlike the game's light block.
        super(id, SoundType.EMPTY, 0, NONE, 0, null, Map.of(LEVEL, 15));
    }

    @Override
    public int lightEmission(BlockState state) {
        return state.getValue(LEVEL);
    }
}
