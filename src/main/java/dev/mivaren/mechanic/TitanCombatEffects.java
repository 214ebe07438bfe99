/*
 * Turns Titan melee results into visual-effect packets for nearby clients. Strikes on entities
 * come in through contact and strikes on terrain through surface. Both normalise their directions,
 * pick an effect kind and hand off to emit. emit stamps the next value of a shared sequence
 * counter and sends the payload to players within 40 blocks of the effect point. strikeDirection
 * derives the swing direction from the head direction.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.TitanEffectPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class TitanCombatEffects {
    private static long sequence;

    private TitanCombatEffects() {}

    /** Effect kinds: 0 hit, 1 blocked, 2 miss; 3 is a surface impact and 4 a hit while grabbing. */
    static byte outcome(boolean hit, boolean blocked) {
        return hit ? (byte) 0 : blocked
                ? (byte) 1
                : (byte) 2;
    }

    /**
     * PUNCH_LEFT adds a horizontal perpendicular scaled by 0.45, and PUNCH_RIGHT subtracts 0.40
     * from y, before normalising; head (0,0,1) gives about (-0.41,0,0.91) and (0,-0.37,0.93).
     * Other actions keep the head direction.
     */
    static Vec3 strikeDirection(TitanCombat.Action action, Vec3 headDirection) {
        return action == TitanCombat.Action.PUNCH_LEFT
                ? headDirection
                        .m_82520_(-headDirection.f_82481_ * 0.45, 0.0, headDirection.f_82479_ * 0.45)
                        .m_82541_()
                : action == TitanCombat.Action.PUNCH_RIGHT ? headDirection.m_82520_(0.0, -0.40, 0.0).m_82541_()
                : headDirection;
    }

    static void contact(ServerPlayer pilot, TitanCombat.Action action, Vec3 point, Vec3 rayDirection,
            boolean hit, boolean blocked, boolean grabbed) {
        Vec3 incoming = direction(rayDirection, new Vec3(0.0, 0.0, 1.0));
        // A hit while grabbing replaces the plain hit kind. A blocked strike places its effect
        // 0.32 back along the incoming ray, toward the attacker.
        byte outcome = hit && grabbed ? (byte) 4 : outcome(hit, blocked);
        Vec3 effect = outcome == 1
                ? point.m_82546_(incoming.m_82490_(0.32))
                : point;
        emit(pilot, action, effect, incoming.m_82490_(-1.0), incoming, outcome, 0);
    }

    static void surface(ServerPlayer pilot, TitanCombat.Action action, Vec3 point, Vec3 normal,
            Vec3 rayDirection) {
        normal = direction(normal, new Vec3(0.0, 1.0, 0.0));
        // The sampled block lies 0.02 behind the surface along the normal, so a point exactly on a
        // face resolves to the struck block. Unloaded, air or collision-less blocks emit nothing.
        BlockPos support = BlockPos.m_274446_(point.m_82546_(normal.m_82490_(0.02)));
        ServerLevel level = pilot.m_284548_();
        if (!level.m_46805_(support)) return;
        BlockState supportState = level.m_8055_(support);
        if (supportState.m_60795_() || supportState.m_60812_(level, support).m_83281_()) return;

        int blockState = Block.m_49956_(supportState);
        emit(pilot, action, point, normal, direction(rayDirection, normal.m_82490_(-1.0)),
                (byte) 3, blockState);
    }

    private static Vec3 direction(Vec3 value, Vec3 fallback) {
        return value.m_82556_() < 1.0E-8 ? fallback : value.m_82541_();
    }

    private static void emit(ServerPlayer pilot, TitanCombat.Action action, Vec3 point, Vec3 normal,
            Vec3 rayDirection, byte outcome, int sourceBlockState) {
        TitanEffectPayload payload = new TitanEffectPayload(pilot.m_9236_().m_46472_().m_135782_(),
                ++sequence, pilot.m_19879_(), outcome, action.networkId(), point, normal, rayDirection,
                sourceBlockState);
        PacketDistributor.sendToPlayersNear(pilot.m_284548_(), null, point.f_82479_, point.f_82480_, point.f_82481_,
                40.0, payload);
    }
}
