// Stand-in for the host class net.minecraft.world.phys.shapes.VoxelShape.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    // A shape made of boxes (block-local or world coordinates, as the maker chooses).
    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public List<AABB> m_83299_() {
        return boxes;
    }
}
