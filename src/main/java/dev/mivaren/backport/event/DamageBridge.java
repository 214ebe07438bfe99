/*
 * Links vanilla damage handling to the container-based events through a per-thread stack of
 * frames, each pairing an entity with its DamageContainer. Callers must push before the hooks and
 * pop after, even on failure, or later lookups see a stale frame. Within a frame, pre must run
 * before post, and post fires at most once. Nested damage gets its own frame, and hooks for any
 * entity other than the top frame's pass values through unchanged.
 */
package dev.mivaren.backport.event;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;

public final class DamageBridge {
    private record Frame(LivingEntity entity, DamageContainer container) {}
    /**
     * Per thread, so damage processed on different threads never shares frames.
     */
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    public static DamageContainer push(LivingEntity entity, DamageSource source, float amount) {
        DamageContainer container = new DamageContainer(source, amount);
        FRAMES.get().push(new Frame(entity, container));
        return container;
    }

    /**
     * Throws if nothing was pushed. Clearing the ThreadLocal when empty drops the deque, and
     * withInitial recreates it on next use.
     */
    public static void pop() {
        Deque<Frame> frames = FRAMES.get();
        frames.pop();
        if (frames.isEmpty()) FRAMES.remove();
    }

    /**
     * Checks only the top frame, by identity, so an outer entity is invisible while a nested frame
     * is active.
     */
    public static DamageContainer current(LivingEntity entity) {
        Frame frame = FRAMES.get().peek();
        return frame == null || frame.entity != entity ? null : frame.container;
    }

    /**
     * Snapshots m_21223_ and m_6103_ before damage so post can measure what actually changed.
     * Returns the amount after Pre listeners run, or the input unchanged with no frame.
     */
    public static float pre(LivingEntity entity, DamageSource source, float amount) {
        DamageContainer container = current(entity);
        if (container == null) return amount;
        container.pre = true;
        container.beforeHealth = entity.m_21223_();
        container.beforeAbsorption = entity.m_6103_();
        container.setNewDamage(amount);
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, container));
        return container.getNewDamage();
    }

    public static float armor(LivingEntity entity, float before, float after) {
        DamageContainer container = current(entity);
        return container == null ? after : container.applyReduction(DamageContainer.Reduction.ARMOR, before, after);
    }

    /**
     * Example: absorption 4→1 records ABSORPTION 3; m_21223_ 20→14 gives new damage 6. Max(0)
     * keeps gains from going negative.
     */
    public static void post(LivingEntity entity) {
        DamageContainer container = current(entity);
        if (container == null || !container.pre || container.post) return;
        container.post = true;
        container.setReduction(DamageContainer.Reduction.ABSORPTION,
                Math.max(0f, container.beforeAbsorption - entity.m_6103_()));
        container.setNewDamage(Math.max(0f, container.beforeHealth - entity.m_21223_()));
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, container));
    }
}
