// Stand-in for the host class net.minecraft.world.level.block.StairBlock.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;

public class StairBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    StairBlock(String id, SoundType sound, int color) {
        super(id, sound, color, FULL, 0, null, Map.of(FACING, Direction.NORTH));
    }

    // A bottom half plus the upper half on the facing side.
    @Override
    public List<AABB> collisionBoxes(BlockState state) {
        // This is always a bottom, straight stair; the game's stairs also have half, shape and
        // waterlogged properties.
        AABB bottom = new AABB(0, 0, 0, 1, 0.5, 1);
        AABB top = switch (state.getValue(FACING)) {
            case NORTH -> new AABB(0, 0.5, 0, 1, 1, 0.5);
            case SOUTH -> new AABB(0, 0.5, 0.5, 1, 1, 1);
            case WEST -> new AABB(0, 0.5, 0, 0.5, 1, 1);
            default -> new AABB(0.5, 0.5, 0, 1, 1, 1);
        };
        return List.of(bottom, top);
    }
}
