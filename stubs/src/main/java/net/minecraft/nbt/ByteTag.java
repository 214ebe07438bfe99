// Stand-in for the host class net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        // New on every call; Minecraft caches one tag per value.
        return new ByteTag(value);
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
