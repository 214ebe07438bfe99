// Stand-in for the host class net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;

public class Block implements ItemLike {
    protected static final List<AABB> FULL = List.of(new AABB(0, 0, 0, 1, 1, 1));
    protected static final List<AABB> NONE = List.of();

    private final ResourceLocation id;
    private final SoundType soundType;
    private final MapColor mapColor;
    private final List<AABB> shape;
    private final int light;
    private final FluidState fluid;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    // A block with its id, sound, map colour, block-local collision boxes, light emission,
    // fluid (null for none) and the default values of its state properties.
    protected Block(String id, SoundType soundType, int mapColor, List<AABB> shape, int light, String fluid,
            Map<Property<?>, Comparable<?>> defaults) {
        this.id = new ResourceLocation("minecraft", id);
        this.soundType = soundType;
        this.mapColor = new MapColor(mapColor);
        this.shape = shape;
        this.light = light;
        this.fluid = new FluidState(fluid);
        this.defaultState = stateFor(new LinkedHashMap<>(defaults));
    }

    Block(String id, SoundType soundType, int mapColor, List<AABB> shape) {
        this(id, soundType, mapColor, shape, 0, null, Map.of());
    }

    // The one state of this block with exactly these property values.
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return states.computeIfAbsent(key, k -> new BlockState(this, k));
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public BlockState defaultBlockState() {
        return m_49966_();
    }

    public static int m_49956_(BlockState state) {
        return state == null ? 0 : state.id();
    }

    public static BlockState m_49803_(int id) {
        BlockState state = BlockState.byId(id);
        return state == null ? Blocks.AIR.m_49966_() : state;
    }

    // The blocks here have no item form.
    @Override
    public Item m_5456_() {
        // Unlike the game, where a block gives its own registered item.
        return Items.AIR;
    }

    public ResourceLocation id() {
        return id;
    }

    // Block-local collision boxes of a state of this block; subclasses shape them by property.
    public List<AABB> collisionBoxes(BlockState state) {
        return shape;
    }

    public int lightEmission(BlockState state) {
        // Same light for every state here; in the game each state can give off its own.
        return light;
    }

    public SoundType soundType() {
        return soundType;
    }

    public MapColor mapColor() {
        return mapColor;
    }

    public FluidState fluid() {
        return fluid;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
