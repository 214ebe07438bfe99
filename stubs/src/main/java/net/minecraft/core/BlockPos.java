// Stand-in for the host class net.minecraft.core.BlockPos.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    // The block holding the point (coordinates floored).
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(double x, double y, double z) {
        return m_274561_(x, y, z);
    }

    public static BlockPos m_274446_(Vec3 v) {
        return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public static BlockPos containing(Vec3 v) {
        return m_274446_(v);
    }

    // Every position in the box spanned by the two corners, both included: x fastest, then y, then z,
    // as one reused MutableBlockPos (as 1.20.1's betweenClosed does).
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.m_123341_(), b.m_123341_()), x1 = Math.max(a.m_123341_(), b.m_123341_());
        int y0 = Math.min(a.m_123342_(), b.m_123342_()), y1 = Math.max(a.m_123342_(), b.m_123342_());
        int z0 = Math.min(a.m_123343_(), b.m_123343_()), z1 = Math.max(a.m_123343_(), b.m_123343_());
        int w = x1 - x0 + 1, h = y1 - y0 + 1, count = w * h * (z1 - z0 + 1);
        return () -> new Iterator<BlockPos>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int index;

            public boolean hasNext() {
                return index < count;
            }

            public BlockPos next() {
                if (index >= count) throw new NoSuchElementException();
                int i = index++;
                return cursor.m_122178_(x0 + i % w, y0 + i / w % h, z0 + i / w / h);
            }
        };
    }

    public BlockPos offset(int dx, int dy, int dz) {
        // Always a new BlockPos here, even for a zero offset, and so also from relative with
        // distance 0 and from above(0); Minecraft's offset and relative return this same position
        // in that case.
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos relative(Direction direction, int distance) {
        Vec3i n = direction.m_122436_();
        return offset(n.m_123341_() * distance, n.m_123342_() * distance, n.m_123343_() * distance);
    }

    public BlockPos above(int distance) {
        return offset(0, distance, 0);
    }

    public BlockPos m_7494_() {
        return offset(0, 1, 0);
    }

    public BlockPos above() {
        return m_7494_();
    }

    // An immutable position is its own copy.
    public BlockPos m_7949_() {
        return this;
    }

    // A position that can be moved; m_7949_ gives an immutable copy.
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }
}
