// Stand-in for the host class net.minecraft.world.entity.ai.navigation.PathNavigation.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Plain navigation without a path search: a path is the straight line of block cells from the mob
 * to the target, each cell lifted onto the ground (one block up or a few down); it ends early at a
 * wall. A path is followed node by node through the mob's move control.
 */
public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    private float maxVisitedNodesMultiplier = 1.0F;
    private int lastProgressTick;
    private double lastProgressX, lastProgressZ;
    private boolean stuck;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public void m_26529_(float multiplier) {
        maxVisitedNodesMultiplier = multiplier;
    }

    public void m_26517_(double speed) {
        f_26497_ = speed;
    }

    private boolean solid(int x, int y, int z) {
        return !f_26495_.m_8055_(new BlockPos(x, y, z)).m_60795_();
    }

    /** The straight path to the target, or null when the target is beyond the mob's follow range. */
    public Path m_26524_(double x, double y, double z, int accuracy) {
        AttributeInstance follow = f_26494_.m_21051_(Attributes.f_22277_);
        double range = (follow == null ? 16.0 : follow.m_22135_()) * maxVisitedNodesMultiplier;
        double dxw = x - f_26494_.m_20185_(), dzw = z - f_26494_.m_20189_();
        if (dxw * dxw + dzw * dzw > range * range) return null;
        int sx = (int) Math.floor(f_26494_.m_20185_()), sy = (int) Math.floor(f_26494_.m_20186_() + 0.01),
                sz = (int) Math.floor(f_26494_.m_20189_());
        int tx = (int) Math.floor(x), ty = (int) Math.floor(y), tz = (int) Math.floor(z);
        int steps = Math.max(Math.abs(tx - sx), Math.abs(tz - sz));
        List<Node> nodes = new ArrayList<>();
        int cy = sy;
        for (int i = 0; i <= steps; i++) {
            int cx = steps == 0 ? sx : sx + Math.round((tx - sx) * (float) i / steps);
            int cz = steps == 0 ? sz : sz + Math.round((tz - sz) * (float) i / steps);
            int ny = cy;
            if (solid(cx, ny, cz) || solid(cx, ny + 1, cz)) {
                if (solid(cx, ny + 1, cz) || solid(cx, ny + 2, cz)) break;
                ny++;
            } else {
                while (ny > cy - 4 && !solid(cx, ny - 1, cz)) ny--;
            }
            Node node = new Node(cx, ny, cz);
            node.f_77282_ = solid(cx, ny - 1, cz) ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
            nodes.add(node);
            cy = ny;
        }
        if (nodes.isEmpty()) return null;
        Node last = nodes.get(nodes.size() - 1);
        boolean reached = Math.abs(last.f_77271_ - tx) <= accuracy && Math.abs(last.f_77273_ - tz) <= accuracy
                && Math.abs(last.f_77272_ - ty) <= Math.max(1, accuracy);
        return new Path(nodes, new BlockPos(tx, ty, tz), reached);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        f_26497_ = speed;
        stuck = false;
        lastProgressTick = f_26494_.f_19797_;
        lastProgressX = f_26494_.m_20185_();
        lastProgressZ = f_26494_.m_20189_();
        return true;
    }

    public Path m_26570_() {
        return f_26496_;
    }

    public Path getPath() {
        return m_26570_();
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public boolean isDone() {
        return m_26571_();
    }

    public void m_26573_() {
        f_26496_ = null;
    }

    public boolean m_26577_() {
        return stuck;
    }

    public boolean m_264193_(BlockPathTypes type) {
        return true;
    }

    /** Steps past reached nodes, steers at the next one; no progress over 100 ticks means stuck. */
    public void tick() {
        if (m_26571_()) return;
        Node node = f_26496_.m_77375_(f_26496_.m_77399_());
        double dx = node.f_77271_ + 0.5 - f_26494_.m_20185_(), dz = node.f_77273_ + 0.5 - f_26494_.m_20189_();
        double reach = Math.max(0.5, f_26494_.m_20205_() / 2.0);
        if (dx * dx + dz * dz < reach * reach) {
            f_26496_.m_77374_();
            if (m_26571_()) return;
            node = f_26496_.m_77375_(f_26496_.m_77399_());
        }
        f_26494_.m_21566_().m_6849_(node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5, f_26497_);
        if (f_26494_.f_19797_ - lastProgressTick >= 100) {
            double mx = f_26494_.m_20185_() - lastProgressX, mz = f_26494_.m_20189_() - lastProgressZ;
            stuck = mx * mx + mz * mz < 2.25;
            lastProgressTick = f_26494_.f_19797_;
            lastProgressX = f_26494_.m_20185_();
            lastProgressZ = f_26494_.m_20189_();
            if (stuck) m_26573_();
        }
    }
}
