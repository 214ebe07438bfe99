// Stand-in for the host class net.minecraft.world.level.pathfinder.Node.
package net.minecraft.world.level.pathfinder;


// One block cell of a path and what kind of cell the path finder found it to be.
public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;
    public BlockPathTypes f_77282_ = BlockPathTypes.BLOCKED;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }

    @Override
    public String toString() {
        return "Node{" + f_77271_ + ", " + f_77272_ + ", " + f_77273_ + " " + f_77282_ + "}";
    }
}
