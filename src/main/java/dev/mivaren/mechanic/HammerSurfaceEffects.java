/*
 * Collects the surface events of one hammer action and sends them to nearby players. Each instance
 * takes a unique action id from a global counter. ground, impact and obstruction produce at most
 * one contact event (kind 0), because the contact flag blocks any later one. advance adds a rock
 * event (kind 1) for each 0.6 of path travelled. emit checks the blocks, builds the payload with
 * its index in the action, stores it and passes it to the optional feedback. It then sends the
 * payload to players within 40 blocks.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.HammerSurfacePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HammerSurfaceEffects {
        /**
         * Shared counter across all instances, so action ids stay distinct even when actions are
         * created on different threads.
         */
        private static final AtomicLong ACTION = new AtomicLong();

    private final long action = ACTION.incrementAndGet();

    private final List<HammerSurfacePayload> events = new ArrayList<>();

    public record Rising(HammerSurfacePayload packet, int born) {}

    private final List<Rising> rising = new ArrayList<>();

        private int age;
        private final HammerFeedback feedback;

        private boolean contact;
    private double distance, nextRock = .6;

    public HammerSurfaceEffects() {
        this(null);
    }

    public HammerSurfaceEffects(HammerFeedback feedback) {
        this.feedback = feedback;
    }

        /**
         * Returns a copy so callers cannot change the stored events, while rising below hands out
         * the live list.
         */
        public List<HammerSurfacePayload> events() {
        return List.copyOf(events);
    }

        public List<Rising> rising() {
        return rising;
    }

        public void ground(ServerPlayer player, HammerStrikeGeometry.Head head, Vec3 direction) {
                if (contact) return;
                var point = HammerRidgePath.groundContact(player, head);
                if (point != null) impact(player, point, new Vec3(0, 1, 0), direction);
    }

        public void impact(ServerPlayer player, Vec3 point, Vec3 normal, Vec3 direction) {
                        if (contact) return;
                contact = true;
        emit(player, 0, point, normal, direction);
    }

        public void advance(ServerPlayer player, HammerRidgePath.Segment segment, Vec3 direction, int age) {
                // The distance walked builds up across calls by the m_165924_ length of each
                // segment.
                distance += segment.to().m_82546_(segment.from()).m_165924_();
        // The 1e-6 slack lets a distance that lands just short of a multiple of 0.6 through
        // rounding still count. Each call emits at most one rock: at 0.5 nothing happens, and at
        // 1.3 one rock is emitted and nextRock becomes 1.2, so a long segment catches up on later
        // calls.
        if (distance + 1.0E-6 < nextRock) return;
        nextRock += .6;
        this.age = age;
        emit(player, 1, segment.to(), new Vec3(0, 1, 0), direction);
    }

        private void emit(ServerPlayer player, int kind, Vec3 point, Vec3 normal, Vec3 direction) {
                // The block is sampled 0.02 inside the surface along the normal, and the outer
                // check 0.02 outside it.
                var contactPos = BlockPos.m_274446_(point.m_82546_(normal.m_82490_(.02)));
        var against = BlockPos.m_274446_(point.m_82549_(normal.m_82490_(.02)));
        // Stops at 32 events, or when the level rejects the inner position or the outer check
        // fails.
        if (events.size() >= 32 || !player.m_9236_().m_46805_(contactPos) || !player.m_9236_().m_6425_(against).m_76178_()) return;
        var state = player.m_9236_().m_8055_(contactPos);
        if (state.m_60795_() || state.m_60812_(player.m_9236_(), contactPos).m_83281_()) return;
        // Only rock events get a rubble layout, seeded from the action id and the event index, so
        // the same action and index always give the same seed.
        var pieces = kind == 1
                ? HammerRubbleLayout.place(player.m_9236_(), player, point, direction, HammerRubbleLayout.seed(action, events.size()))
                : List.<HammerRubbleLayout.Placed>of();
        // The index is the list size before add, so indices within one action run 0, 1, 2 in emit
        // order.
        var packet = new HammerSurfacePayload(player.m_9236_().m_46472_().m_135782_(), action, events.size(),
                kind, point, normal, direction, Block.m_49956_(state), pieces);
        events.add(packet);
        if (kind == 1) rising.add(new Rising(packet, age));
        if (feedback != null) feedback.surface(player, packet, state);
        PacketDistributor.sendToPlayersNear(player.m_284548_(), null,
                point.f_82479_, point.f_82480_, point.f_82481_, 40.0, packet);
    }

        /**
         * Picks the box face nearest the head centre by comparing six per-axis distances; a tie
         * keeps the lower index. The centre is clamped 1e-4 inside the box and then snapped onto
         * that face. For example, a centre just past the box's max x gives face 1 with normal +x.
         */
        public void obstruction(ServerPlayer player, HammerStrikeGeometry.Head head, AABB box, Vec3 direction) {
                var center = head.center();
        double[] distances = {
                Math.abs(center.f_82479_ - box.f_82288_), Math.abs(center.f_82479_ - box.f_82291_),
                Math.abs(center.f_82480_ - box.f_82289_), Math.abs(center.f_82480_ - box.f_82292_),
                Math.abs(center.f_82481_ - box.f_82290_), Math.abs(center.f_82481_ - box.f_82293_)
        };
        int closest = 0;
        for (int i = 1; i < 6; i++) if (distances[i] < distances[closest]) closest = i;
        var normal = switch (closest) {
            case 0 -> new Vec3(-1, 0, 0); case 1 -> new Vec3(1, 0, 0);
            case 2 -> new Vec3(0, -1, 0); case 3 -> new Vec3(0, 1, 0);
            case 4 -> new Vec3(0, 0, -1); default -> new Vec3(0, 0, 1);
        };
        var contact = new Vec3(MathCompat.clamp(center.f_82479_, box.f_82288_ + 1.0E-4, box.f_82291_ - 1.0E-4),
                MathCompat.clamp(center.f_82480_, box.f_82289_ + 1.0E-4, box.f_82292_ - 1.0E-4),
                MathCompat.clamp(center.f_82481_, box.f_82290_ + 1.0E-4, box.f_82293_ - 1.0E-4));
        contact = switch (closest) {
            case 0 -> new Vec3(box.f_82288_, contact.f_82480_, contact.f_82481_);
            case 1 -> new Vec3(box.f_82291_, contact.f_82480_, contact.f_82481_);
            case 2 -> new Vec3(contact.f_82479_, box.f_82289_, contact.f_82481_);
            case 3 -> new Vec3(contact.f_82479_, box.f_82292_, contact.f_82481_);
            case 4 -> new Vec3(contact.f_82479_, contact.f_82480_, box.f_82290_);
            default -> new Vec3(contact.f_82479_, contact.f_82480_, box.f_82293_);
        };
        // On a top-face hit, a ground contact point within 0.025 of the box top replaces the
        // snapped point.
        if (closest == 3) {
            var ground = HammerRidgePath.groundContact(player, head);
            if (ground != null && Math.abs(ground.f_82480_ - box.f_82292_) < .025) contact = ground;
        }
        impact(player, contact, normal, direction);
    }
}
