package dev.mivaren.mechanic;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Resting pose of the carried hammer. */
public final class HammerCarryPose {
	/** Main-hand carry coordinate. */
	public static final Vec3 RIGHT = new Vec3(-3.4D, 3.5D, -5.8D);
	public static final float ROLL = -47.0F;
	public static final float PITCH = 0.0F;

	private HammerCarryPose() {}

	/** Packed position and rotation values identifying this pose. */
	public static float[] key() {
		// Order is x, y, z, roll, pitch; readers rely on these positions.
		return new float[] {
				(float) RIGHT.f_82479_, (float) RIGHT.f_82480_, (float) RIGHT.f_82481_,
				ROLL, PITCH
		};
	}

	/** Pose whose rotated, 0.9-scaled right-hand grip lands on {@link #RIGHT}. */
	public static HammerFlight.Pose pose() {
		Quaternionf rotation = rotation();
		// Subtracts the rotated, scaled grip offset so the grip, not the origin, lands on RIGHT.
		Vec3 grip = RIGHT.m_82546_(HammerFlight.rotate(rotation,
				HammerFlight.RIGHT_GRIP.m_82490_(0.9F)));
		return new HammerFlight.Pose(grip, rotation);
	}

	public static Quaternionf rotation() { return new Quaternionf().rotationZ((float) Math.toRadians(ROLL)); }
}
