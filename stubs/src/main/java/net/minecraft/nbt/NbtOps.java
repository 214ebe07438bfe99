// Stand-in for the host class net.minecraft.nbt.NbtOps.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error("Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        // Uses intValue; DynamicOps uses byteValue, so 256 differs.
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber().intValue() != 0) : DataResult.error("Not a boolean: " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
