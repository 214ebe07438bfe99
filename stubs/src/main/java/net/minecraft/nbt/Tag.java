// Stand-in for the host class net.minecraft.nbt.Tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_COMPOUND = 10;

    // NBT type id: 1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 10 compound.
    byte getId();

    Tag m_6426_();

    // Writes the payload (no type id, no name) in the binary NBT layout.
    void write(DataOutput out) throws IOException;
}
