// Stand-in for the host class net.minecraft.world.level.block.DoorBlock.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = StairBlock.FACING;
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /**
     * There is no hinge or powered property here, unlike the game's door.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    private static final double T = 3 / 16.0;

    DoorBlock(String id) {
        super(id, SoundType.WOOD, 0x8f7748, FULL, 0, null, defaults());
    }

    private static Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> defaults() {
        Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> map = new LinkedHashMap<>();
        map.put(FACING, Direction.NORTH);
        map.put(OPEN, false);
        map.put(HALF, DoubleBlockHalf.LOWER);
        return map;
    }

    // A closed door is a thin panel on the side opposite its facing; an open one swings to the
    // side clockwise from there.
    @Override
    public List<AABB> collisionBoxes(BlockState state) {
        Direction side = state.getValue(FACING);
        // An open door here always swings clockwise; in the game the hinge side picks where it
        // swings.
        if (state.getValue(OPEN)) side = clockwise(side);
        return List.of(switch (side) {
            case NORTH -> new AABB(0, 0, 1 - T, 1, 1, 1);
            case SOUTH -> new AABB(0, 0, 0, 1, 1, T);
            case WEST -> new AABB(1 - T, 0, 0, 1, 1, 1);
            default -> new AABB(0, 0, 0, T, 1, 1);
        });
    }

    static Direction clockwise(Direction d) {
        return switch (d) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            case WEST -> Direction.NORTH;
            default -> d;
        };
    }
}
