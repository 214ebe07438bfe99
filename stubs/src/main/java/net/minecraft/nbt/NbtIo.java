// Stand-in for the host class net.minecraft.nbt.NbtIo.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

// Binary NBT: a root compound is written as type 10, empty name, payload.
public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        // An end tag gives null here; Minecraft's NbtIo throws because the root is not a compound.
        if (type == 0) return null;
        if (type != 10) throw new IOException("Root tag must be a compound, was " + type);
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0);
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        return switch (type) {
            case 1 -> ByteTag.valueOf(in.readByte());
            case 3 -> IntTag.valueOf(in.readInt());
            case 4 -> LongTag.valueOf(in.readLong());
            case 5 -> FloatTag.valueOf(in.readFloat());
            case 6 -> DoubleTag.valueOf(in.readDouble());
            case 8 -> StringTag.valueOf(in.readUTF());
            case 10 -> {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String name = in.readUTF();
                    c.m_128365_(name, readPayload(t, in, depth + 1));
                }
                yield c;
            }
            // Short, array and list tags throw here, though Minecraft reads them.
            default -> throw new IOException("Unsupported NBT tag type " + type);
        };
    }
}
