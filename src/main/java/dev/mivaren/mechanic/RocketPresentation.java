/*
 * Sends visual and audio effect cues for the launcher to nearby players. handlingKind() maps a
 * handling phase and elapsed tick to a cue kind, and handling() sends that cue through contact().
 * launch() works out the muzzle point and a point behind it. Every send gets a new event number
 * from a shared counter.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.RocketEffectPayload;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Handling and launch effect cues sent to nearby players. */
public final class RocketPresentation {
	private static final AtomicLong EVENTS = new AtomicLong();

	public static int handlingKind(int phase, int elapsed) {
		// Exact tick matches only: phase 4 at 16 gives kind 3; any other phase or tick gives -1,
		// meaning no cue.
		if (phase == 1) return elapsed == 10 ? 2 : elapsed == 41 ? 5 : -1;
		if (phase == 3) return elapsed == 34 ? 5 : -1;
		if (phase != 4) return -1;
		return switch (elapsed) { case 12 -> 2; case 16 -> 3; case 28 -> 4; case 37 -> 5; default -> -1; };
	}

	public static void handling(ServerPlayer player, int phase, int elapsed) {
		int kind = handlingKind(phase, elapsed);
		if (kind < 0) return;
		contact(player, kind, phase);
	}

	public static void contact(ServerPlayer player, int kind, int phase) {
		// Cue point is 0.4 below the eye, sent within 24 blocks.
		Vec3 point = player.m_146892_().m_82520_(0D, -0.4D, 0D);
		send(player.m_284548_(), player.m_19879_(), kind, phase, point, player.m_20154_(), point, 0, 24);
	}

	public static void launch(ServerPlayer player, RocketAim.Solution aim, Vec3 contact) {
		// The rear point sits 1.25 behind the mouth, scaled by the player's scale value.
		Vec3 back = aim.mouth().m_82546_(aim.forward().m_82490_(1.25D * player.m_6134_()));
		Vec3 point = contact == null ? aim.mouth() : contact.m_82546_(aim.forward().m_82490_(0.03D));
		// If the start point is more than 4 blocks from the rear point (16 squared), the rear
		// point moves to 2 behind the start point.
		if (point.m_82557_(back) > 16D) back = point.m_82546_(aim.forward().m_82490_(2D));
		send(player.m_284548_(), player.m_19879_(), 0, 4, point, aim.forward(), back, 0, 64);
	}

	public static void send(ServerLevel level, int owner, int kind, int phase, Vec3 point, Vec3 normal, Vec3 back, int surface, int range) {
		// The event number rises with each send across all players, so each payload carries a
		// distinct id.
		var payload = new RocketEffectPayload(level.m_46472_().m_135782_(), EVENTS.incrementAndGet(),
			level.m_46467_(), owner, kind, phase, point, normal, back, surface);
		PacketDistributor.sendToPlayersNear(level, null, point.f_82479_, point.f_82480_, point.f_82481_, range, payload);
	}

	private RocketPresentation() {}
}
