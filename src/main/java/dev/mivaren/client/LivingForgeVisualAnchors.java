/*
 * Records world-space points on an entity's body and head bones so that other code can place
 * effects there. capture maps pose-stack coordinates to world coordinates through onBone and
 * point, then stores one Snapshot per entity. current returns that Snapshot only while it is at
 * most 2 ticks old and the entity has not moved far. Snapshot.back and Snapshot.head then shift
 * the stored points by the entity's movement since capture.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class LivingForgeVisualAnchors {
	/**
	 * The WeakHashMap keys let an entity's snapshot be dropped once nothing else references the
	 * entity; storing a new snapshot replaces the old one.
	 */
	private static final Map<LivingEntity, Snapshot> SNAPSHOTS = new WeakHashMap<>();

	private LivingForgeVisualAnchors() {
	}

	static void capture(LivingEntity entity, PoseStack poses, LivingForgeArmorModel model) {
		Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
		Matrix4f matrix = poses.m_85850_().m_252922_();
		// scale is the length of the transformed X unit vector. Nothing is stored when scale falls
		// outside 0.2 to 2.5, or when m_82557_ between the pose origin and the entity position
		// exceeds 16.
		float scale = matrix.transformDirection(new Vector3f(1F, 0F, 0F)).length();
		Vec3 origin = point(matrix, camera, 0F, 0F, 0F);
		if (scale < .2F || scale > 2.5F || origin.m_82557_(entity.m_20182_()) > 16)
			return;
		// Offsets are in model units, which onBone divides by 16. Each right/left pair differs
		// only in the sign of X.
		SNAPSHOTS.put(entity,
				new Snapshot(entity.f_19797_,
						entity.m_20182_(),
						onBone(poses, model.f_102810_, camera, -2.65F, -0.36F, 4.46F),
						onBone(poses, model.f_102810_, camera, 2.65F, -0.36F, 4.46F),
						onBone(poses, model.f_102808_, camera, -4.82F, -4.28F, 0.65F),
						onBone(poses, model.f_102808_, camera, 4.82F, -4.28F, 0.65F)));
	}

	static Snapshot current(LivingEntity entity) {
		Snapshot result = SNAPSHOTS.get(entity);
		// A snapshot counts only if its tick is not ahead of the entity and at most 2 behind; one
		// stored at tick 100 stays valid through tick 102. Otherwise the result is null, and
		// callers must handle that.
		if (result == null || entity.f_19797_ < result.tick || entity.f_19797_ - result.tick > 2 || entity.m_20182_().m_82557_(result.entityPosition) > 16)
			return null;
		return result;
	}

	static Vec3 onBone(PoseStack poses, ModelPart bone, Vec3 camera, float x, float y, float z) {
		// The push, and the pop in finally, keep the bone transform out of the caller's pose stack
		// even if an exception is thrown.
		poses.m_85836_();
		try {
			bone.m_104299_(poses);
			return point(poses.m_85850_().m_252922_(), camera, x / 16F, y / 16F, z / 16F);
		} finally {
			poses.m_85849_();
		}
	}

	private static Vec3 point(Matrix4f pose, Vec3 camera, float x, float y, float z) {
		// The 1.20.1 entity pose carries the view, XP(xRot) then YP(yRot + 180); the camera's rotation
		// turned a half turn about Y undoes it, back to world axes.
		Vector3f point = pose.transformPosition(new Vector3f(x, y, z))
				.rotate(new Quaternionf(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_()).rotateY((float) Math.PI));
		// The rotated offset is added to the camera position to give a world coordinate.
		return camera.m_82520_(point.x, point.y, point.z);
	}

	record Snapshot(int tick, Vec3 entityPosition, Vec3 rightBack, Vec3 leftBack, Vec3 rightHead, Vec3 leftHead) {
		Vec3 back(LivingEntity entity, int side) {
			// Adds the entity's displacement since capture. A negative side selects the right
			// point; zero or a positive side selects the left.
			return (side < 0 ? rightBack : leftBack).m_82549_(entity.m_20182_().m_82546_(entityPosition));
		}

		Vec3 head(LivingEntity entity, int side) {
			return (side < 0 ? rightHead : leftHead).m_82549_(entity.m_20182_().m_82546_(entityPosition));
		}
	}
}
