// Stand-in for the host class net.minecraft.world.level.pathfinder.Path.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// A list of nodes to walk, the index of the next one, and whether it reaches its target.
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public Node m_77375_(int index) {
        return nodes.get(index);
    }

    public int m_77398_() {
        return nodes.size();
    }

    public int getNodeCount() {
        return m_77398_();
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    public int getNextNodeIndex() {
        return m_77399_();
    }

    public void m_77374_() {
        nextNodeIndex++;
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public boolean m_77403_() {
        return reached;
    }

    public BlockPos m_77406_() {
        return target;
    }

    // Where the entity stands at the node: the middle of the cell's floor.
    public Vec3 m_77382_(Entity entity, int index) {
        Node node = nodes.get(index);
        return new Vec3(node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5);
    }
}
