// Stand-in for the host class net.minecraft.world.entity.ai.navigation.PathNavigation.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Navigation with the game's kind of path search: A* over the block cells a mob can stand in, from
 * its cell toward the target within its follow range; an unreachable target gives the path to the
 * cell nearest to it. A path is followed node by node through the mob's move control.
 */
public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    private float maxVisitedNodesMultiplier = 1.0F;
    private int tick;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.f_82478_;
    private BlockPos timeoutCachedNode;
    private long timeoutTimer;
    private long lastTimeoutCheck;
    private double timeLimit;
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

    /**
     * The path to the target, or null when the target is beyond the mob's follow range. A step goes
     * to one of the eight neighbour cells, one block up or up to three down onto solid ground, and a
     * diagonal step only past two open sides; at most sixteen cells per block of range are visited.
     */
    public Path m_26524_(double x, double y, double z, int accuracy) {
        AttributeInstance follow = f_26494_.m_21051_(Attributes.f_22277_);
        double range = (follow == null ? 16.0 : follow.m_22135_()) * maxVisitedNodesMultiplier;
        double dxw = x - f_26494_.m_20185_(), dzw = z - f_26494_.m_20189_();
        if (dxw * dxw + dzw * dzw > range * range) return null;
        record Cell(int x, int y, int z) {}
        int tx = (int) Math.floor(x), ty = (int) Math.floor(y), tz = (int) Math.floor(z);
        Cell start = new Cell((int) Math.floor(f_26494_.m_20185_()), (int) Math.floor(f_26494_.m_20186_() + 0.01),
                (int) Math.floor(f_26494_.m_20189_()));
        Map<Cell, Cell> from = new HashMap<>();
        Map<Cell, Double> cost = new HashMap<>();
        Set<Cell> closed = new HashSet<>();
        PriorityQueue<Map.Entry<Cell, Double>> open = new PriorityQueue<>(Map.Entry.comparingByValue());
        cost.put(start, 0.0);
        open.add(Map.entry(start, 0.0));
        Cell best = start;
        double bestDistance = Double.MAX_VALUE;
        while (!open.isEmpty() && closed.size() < (int) (range * 16)) {
            Cell c = open.poll().getKey();
            if (!closed.add(c)) continue;
            double distance = Math.sqrt((c.x - tx) * (c.x - tx) + (c.y - ty) * (c.y - ty) + (c.z - tz) * (c.z - tz));
            if (distance < bestDistance) {
                best = c;
                bestDistance = distance;
            }
            if (Math.abs(c.x - tx) <= accuracy && Math.abs(c.z - tz) <= accuracy && Math.abs(c.y - ty) <= Math.max(1, accuracy)) break;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                int cx = c.x + dx, cz = c.z + dz, ny = c.y;
                if (dx != 0 && dz != 0 && (solid(c.x + dx, ny, c.z) || solid(c.x + dx, ny + 1, c.z)
                        || solid(c.x, ny, c.z + dz) || solid(c.x, ny + 1, c.z + dz))) continue;
                if (solid(cx, ny, cz) || solid(cx, ny + 1, cz)) {
                    if (solid(cx, ny + 1, cz) || solid(cx, ny + 2, cz) || solid(c.x, ny + 2, c.z)) continue;
                    ny++;
                } else {
                    while (ny > c.y - 3 && !solid(cx, ny - 1, cz)) ny--;
                }
                Cell next = new Cell(cx, ny, cz);
                double dxs = cx - start.x, dzs = cz - start.z;
                if (!solid(cx, ny - 1, cz) || closed.contains(next) || dxs * dxs + dzs * dzs > range * range) continue;
                double step = cost.get(c) + Math.sqrt(dx * dx + dz * dz + (ny - c.y) * (ny - c.y));
                if (step < cost.getOrDefault(next, Double.MAX_VALUE)) {
                    cost.put(next, step);
                    from.put(next, c);
                    open.add(Map.entry(next, step + Math.sqrt((cx - tx) * (cx - tx) + (ny - ty) * (ny - ty) + (cz - tz) * (cz - tz))));
                }
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (Cell c = best; c != null; c = from.get(c)) {
            Node node = new Node(c.x, c.y, c.z);
            // Only WALKABLE or OPEN are given here. The game also marks doors, water, fences and
            // danger cells, and weighs each by the mob's pathfinding malus.
            node.f_77282_ = solid(c.x, c.y - 1, c.z) ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
            nodes.add(0, node);
        }
        boolean reached = Math.abs(best.x - tx) <= accuracy && Math.abs(best.z - tz) <= accuracy
                && Math.abs(best.y - ty) <= Math.max(1, accuracy);
        resetStuckTimeout();
        return new Path(nodes, new BlockPos(tx, ty, tz), reached);
    }

    /**
     * Whether the mob, within two blocks of the next node, stands between it and the node after (the
     * node after nearer than the next one, or the next one under 0.71 away): then it heads on.
     */
    private boolean shouldTargetNextNodeInDirection(Vec3 position) {
        int next = f_26496_.m_77399_();
        if (next + 1 >= f_26496_.m_77398_()) return false;
        Node a = f_26496_.m_77375_(next), b = f_26496_.m_77375_(next + 1);
        Vec3 toNext = new Vec3(a.f_77271_ + 0.5, a.f_77272_, a.f_77273_ + 0.5).m_82546_(position);
        Vec3 toAfter = new Vec3(b.f_77271_ + 0.5, b.f_77272_, b.f_77273_ + 0.5).m_82546_(position);
        double next2 = toNext.m_82556_(), after2 = toAfter.m_82556_();
        if (next2 >= 4.0 || after2 >= next2 && next2 >= 0.5) return false;
        return toAfter.m_82541_().m_82526_(toNext.m_82541_()) < 0.0;
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) {
            f_26496_ = null;
            return false;
        }
        // Always takes the new path, so progress restarts at its first node. The game keeps its
        // current path when the new one has the same nodes.
        f_26496_ = path;
        f_26497_ = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = tempMobPos();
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

    /** The mob's feet with the height rounded to the block it stands on. */
    private Vec3 tempMobPos() {
        return new Vec3(f_26494_.m_20185_(), Math.floor(f_26494_.m_20186_() + 0.5), f_26494_.m_20189_());
    }

    /** A ground mob follows its path while it stands on the ground, swims or rides. */
    protected boolean canUpdatePath() {
        return f_26494_.m_20096_() || f_26494_.m_20069_() || f_26494_.m_20077_() || f_26494_.m_20159_();
    }

    private void resetStuckTimeout() {
        timeoutCachedNode = null;
        timeoutTimer = 0L;
        timeLimit = 0.0;
        stuck = false;
    }

    /**
     * Follows the path while the mob can (a falling mob only passes a node it drops onto from above)
     * and steers at the next node.
     */
    public void tick() {
        ++tick;
        // Unlike the game's navigation, this never recomputes a path after nearby blocks change.
        if (m_26571_()) return;
        if (canUpdatePath()) {
            followThePath();
        } else {
            Vec3 position = tempMobPos();
            Node node = f_26496_.m_77375_(f_26496_.m_77399_());
            if (position.f_82480_ > node.f_77272_ && !f_26494_.m_20096_() && Math.floor(position.f_82479_) == node.f_77271_
                    && Math.floor(position.f_82481_) == node.f_77273_) f_26496_.m_77374_();
        }
        if (m_26571_()) return;
        Node node = f_26496_.m_77375_(f_26496_.m_77399_());
        f_26494_.m_21566_().m_6849_(node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5, f_26497_);
    }

    /**
     * Steps past the next node once the mob stands within the waypoint distance of its centre on both
     * axes (half the mob's width, or 0.75 less half its width for mobs under 0.75 wide) and less than a block
     * above or below it, or, where the next node allows cutting the corner, once it has passed it
     * toward the node after.
     */
    private void followThePath() {
        Vec3 position = tempMobPos();
        float width = f_26494_.m_20205_();
        double waypoint = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        Node node = f_26496_.m_77375_(f_26496_.m_77399_());
        if (Math.abs(f_26494_.m_20185_() - (node.f_77271_ + 0.5)) < waypoint && Math.abs(f_26494_.m_20189_() - (node.f_77273_ + 0.5)) < waypoint
                && Math.abs(f_26494_.m_20186_() - node.f_77272_) < 1.0
                || canCutCorner(node.f_77282_) && shouldTargetNextNodeInDirection(position)) {
            f_26496_.m_77374_();
        }
        doStuckDetection(position);
    }

    private boolean canCutCorner(BlockPathTypes type) {
        return type != BlockPathTypes.DANGER_FIRE && type != BlockPathTypes.DANGER_OTHER && type != BlockPathTypes.WALKABLE_DOOR;
    }

    /**
     * Every 100 ticks: moved less than a quarter of what the mob's speed (squared when under 1)
     * covers in them means stuck, and the path is dropped. A node not reached within three
     * times the ticks its distance takes at the mob's speed also drops the path.
     */
    private void doStuckDetection(Vec3 position) {
        if (tick - lastStuckCheck > 100) {
            float speed = f_26494_.m_6113_() >= 1.0F ? f_26494_.m_6113_() : f_26494_.m_6113_() * f_26494_.m_6113_();
            float distance = speed * 100.0F * 0.25F;
            stuck = position.m_82557_(lastStuckCheckPos) < distance * distance;
            if (stuck) m_26573_();
            lastStuckCheck = tick;
            lastStuckCheckPos = position;
        }
        if (!m_26571_()) {
            Node node = f_26496_.m_77375_(f_26496_.m_77399_());
            BlockPos next = new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_);
            long now = f_26495_.m_46467_();
            if (next.equals(timeoutCachedNode)) {
                timeoutTimer += now - lastTimeoutCheck;
            } else {
                timeoutCachedNode = next;
                double distance = position.m_82554_(new Vec3(node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5));
                timeLimit = f_26494_.m_6113_() > 0.0F ? distance / f_26494_.m_6113_() * 20.0 : 0.0;
            }
            if (timeLimit > 0.0 && timeoutTimer > timeLimit * 3.0) {
                resetStuckTimeout();
                m_26573_();
            }
            lastTimeoutCheck = now;
        }
    }
}
