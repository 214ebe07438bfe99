/*
 * Builds effect cue payloads for commander figures and sends each one to players within 48 blocks
 * of the figure. Formation cues use kind 0 when figures appear and kind 1 when they disappear,
 * shots use kind 2 and bolt cues use kind 3. Every cue carries a fresh id from the shared counter,
 * plus the figure's current yaw, pitch, clamped command age, fire tick, carry mode and spawn fade.
 * After emitting its cue, shot calls scheduleBolt on the figure.
 */
package dev.mivaren.commander;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.CommanderEffectPayload;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class CommanderEffects {
    /**
     * Shared by all figures and levels, so cue ids rise by one per emitted cue. The first cue gets
     * id 1.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private CommanderEffects() {}

    public static void formation(List<CommanderEchoEntity> figures, boolean appear) {
        for (int i = 0; i < figures.size(); i++) {
            CommanderEchoEntity e = figures.get(i);
            // When appearing, figures for which m_213877_() is true are skipped, while
            // disappearing emits for every figure. grouped is false only for index size/2, which
            // is index 1 of three figures.
            if (!appear || !e.m_213877_()) emit(e, appear ? 0 : 1, e.m_20182_(), e.m_20182_(), i != figures.size() / 2, 0);
        }
    }

    static void shot(CommanderEchoEntity e, Vec3 breech, Vec3 muzzle, CommanderVolley.Trace hit, boolean grouped) {
        // Compares squared distances from the breech. If the hit point lies closer to the breech
        // than the muzzle does, the trace starts at the hit point and has zero length, rather than
        // running backwards from the muzzle.
        Vec3 start = breech.m_82557_(hit.point()) < breech.m_82557_(muzzle) ? hit.point() : muzzle;
        emit(e, 2, start, hit.point(), grouped, hit.surface());
        e.scheduleBolt();
    }

    static void bolt(CommanderEchoEntity e) {
        Vec3 point = CommanderRig.socketWorld(e, e.commandAge(0F), e.visualYaw(0F), e.commandPitch(), "breech");
        // grouped holds only for fire tick 22, the tick CommanderMotion.fireTick gives a primary
        // figure.
        emit(e, 3, point, point, e.fireTick() == 22, 0);
    }

    private static void emit(CommanderEchoEntity e, int kind, Vec3 start, Vec3 end, boolean grouped, int surface) {
        // Cues are sent only from a ServerLevel; on any other level the call does nothing.
        if (!(e.m_9236_() instanceof ServerLevel level)) return;
        // Age is clamped to -1..48. The last argument fades in over spawn age: spawnAge 5 gives
        // smooth(.5) = .5.
        var cue = new CommanderEffectPayload(level.m_46472_().m_135782_(), IDS.incrementAndGet(), level.m_46467_(), kind, e.m_19879_(), start, end, e.visualYaw(0F), e.commandPitch(),
                MathCompat.clamp(e.commandAge(0F), -1F, (float) CommanderMotion.DURATION), e.fireTick(), e.compactCarry(), grouped, surface, CommanderMotion.smooth(e.spawnAge(0F) / 10F));
        PacketDistributor.sendToPlayersNear(level, null, e.m_20185_(), e.m_20186_(), e.m_20189_(), 48, cue);
    }
}
