package dev.mexer.ivorytyrant;

import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Ground navigation with stall detection and uncached path rebuilding. */
final class RoyalGuardNavigation extends GroundPathNavigation {
    private Vec3 progressPosition;
    private long progressAt;

    RoyalGuardNavigation(final RoyalGuardEntity guard, final Level level) {
        super(guard, level);
    }

    @Override
    public boolean m_264193_(final BlockPathTypes type) {
        // Water borders and powder snow are excluded even where the base navigation would accept
        // them.
        return type != BlockPathTypes.WATER_BORDER && type != BlockPathTypes.DANGER_POWDER_SNOW
                && super.m_264193_(type);
    }

    /** Ensures the first check only establishes a baseline. */
    void resetProgress() { this.progressPosition = null; }

    /** Stuck detector: no meaningful displacement for one second. */
    boolean motionStalled() {
        final long now = this.f_26495_.m_46467_();
        // Movement over 0.2 blocks (squared 0.04) resets the baseline; smaller drift counts as
        // standing still.
        if (this.progressPosition == null || this.f_26494_.m_20182_().m_82557_(this.progressPosition) > 0.04D) {
            this.progressPosition = this.f_26494_.m_20182_();
            this.progressAt = now;
        }
        // 20 ticks without such movement reports a stall.
        return now - this.progressAt >= 20L;
    }

    /** Computes a path with the current one hidden, so it is not reused. */
    Path freshPath(final Vec3 target) {
        final Path previous = this.f_26496_;
        // Clearing the current path keeps the path builder from reusing it; finally restores it
        // even if building throws.
        this.f_26496_ = null;
        try {
            return this.m_26524_(target.f_82479_, target.f_82480_, target.f_82481_, 0);
        } finally {
            this.f_26496_ = previous;
        }
    }
}
