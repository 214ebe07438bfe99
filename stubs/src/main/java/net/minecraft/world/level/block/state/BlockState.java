// Stand-in for the host class net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private static final List<BlockState> BY_ID = new ArrayList<>();

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final int id;

    // Made only by Block.stateFor, so each block/value combination exists once and == compares.
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
        synchronized (BY_ID) {
            // Ids here follow the order in which states are first made, including those made later
            // through setValue; the game numbers every state of every registered block up front,
            // so ids differ.
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    public static BlockState byId(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
        }
    }

    public int id() {
        return id;
    }

    public Block block() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean is(Block other) {
        return m_60713_(other);
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return tag.contains(block.id());
    }

    public boolean m_60795_() {
        return block == Blocks.AIR;
    }

    public boolean isAir() {
        return m_60795_();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " on " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " on " + block);
        if (!property.allows(value)) throw new IllegalArgumentException(value + " is not a value of " + property);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateFor(next);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // The level and position are ignored here; the game passes them on to the block's own
        // shape method.
        return new VoxelShape(block.collisionBoxes(this));
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_60812_(level, pos);
    }

    public FluidState m_60819_() {
        return block.fluid();
    }

    public SoundType m_60827_() {
        return block.soundType();
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return block.mapColor();
    }

    // A stable per-position seed (used for position-dependent variation).
    public long m_60726_(BlockPos pos) {
        // This hash is not the game's position seed, so it gives other values than the game does
        // for the same position.
        long h = pos.m_123341_() * 73856093L ^ pos.m_123342_() * 19349663L ^ pos.m_123343_() * 83492791L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return h;
    }

    @Override
    public String toString() {
        return values.isEmpty() ? block.id().toString() : block.id() + values.toString();
    }
}
