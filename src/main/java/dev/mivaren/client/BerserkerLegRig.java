/*
 * Builds and draws an armor overlay for both legs, split into four jointed segments per leg so
 * that each piece follows a blended gait pose. The constructor bakes eight model parts from the
 * shared JSON design and records each side's liner tile. Each cube is assigned to a segment by its
 * name and its parent group. When rendering, the vanilla leg pose is blended with the gait frame
 * and then adjusted for battle stance. The liner and the four segments are then drawn at the
 * resulting joints, all using one armor texture.
 */
package dev.mivaren.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;

import java.util.HashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class BerserkerLegRig {
	private static BerserkerLegRig instance;
	/**
	 * Indexed as [side][segment]. Side 0 is right and 1 is left; segments 0 to 3 are thigh, knee,
	 * shin and boot, which matches the order used in render.
	 */
	private final ModelPart[][] parts = new ModelPart[2][4];
	/**
	 * An entry stays 0 if the design has no liner cube for that side.
	 */
	private final int[] linerTiles = new int[2];
	private final RenderType material = RenderType.m_110431_(MivaRen.id("textures/models/armor/berserker_full_layer_1.png"));

	private BerserkerLegRig() {
		for (var side = 0; side < 2; side++)
			for (var segment = 0; segment < 4; segment++)
				parts[side][segment] = bake(side == 1, segment);
		for (var value : BerserkerArmorModel.design().getAsJsonArray("cubes")) {
			var cube = value.getAsJsonObject();
			var name = cube.get("name").getAsString();
			if (name.equals("right_leg_liner"))
				linerTiles[0] = cube.get("tile").getAsInt();
			if (name.equals("left_leg_liner"))
				linerTiles[1] = cube.get("tile").getAsInt();
		}
	}

	/**
	 * The rig is created lazily on the first call, so the design is parsed into parts only once.
	 */
	public static BerserkerLegRig get() {
		if (instance == null) instance = new BerserkerLegRig();
		return instance;
	}

	private static float coord(JsonObject json, String key, int index) {
		return json.getAsJsonArray(key).get(index).getAsFloat();
	}

	private static ModelPart bake(boolean left, int segment) {
		var data = BerserkerArmorModel.design();
		var mesh = new MeshDefinition();
		var side = left ? "left" : "right";
		// The root is shifted up by this offset so that cubes authored in whole-leg coordinates
		// end up relative to the segment's own pivot. The thigh uses 0, the knee and shin use 6.2,
		// and the boot uses 12.6.
		var offset = segment == 0 ? 0.0F : segment == 3 ? 12.6F : 6.2F;
		var root = mesh.m_171576_().m_171599_("authored", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -offset, 0.0F));
		var groups = new HashMap<String, PartDefinition>();
		// The shell and boot names both resolve to the shifted root, so cubes under either group
		// get no extra group pose.
		groups.put(side + "_leg_shell", root);
		groups.put(side + "_boot", root);
		// Nested authored groups are attached only to the thigh segment;
		// each segment then draws only the cubes assigned to its joint.
		if (segment == 0)
		for (var value : data.getAsJsonArray("groups")) {
			var group = value.getAsJsonObject();
			var parent = groups.get(group.get("parent").getAsString());
			// A group whose parent is not yet registered is skipped, so parents must appear before
			// their children in the array. Repeated names keep the first entry.
			if (parent != null && !groups.containsKey(group.get("name").getAsString())) {
				// Converts the authored degrees to radians.
				var rad = 0.017453292F;
				groups.put(group.get("name").getAsString(), parent.m_171599_(group.get("name").getAsString(), CubeListBuilder.m_171558_(), PartPose.m_171423_(
					coord(group, "pos", 0), coord(group, "pos", 1), coord(group, "pos", 2),
					coord(group, "rotation", 0) * rad, coord(group, "rotation", 1) * rad, coord(group, "rotation", 2) * rad)));
			}
		}
		for (var value : data.getAsJsonArray("cubes")) {
			var cube = value.getAsJsonObject();
			var name = cube.get("name").getAsString();
			var parentName = cube.get("parent").getAsString();
			var parent = groups.get(parentName);
			// Cubes under unregistered groups are dropped. This covers the other side's groups
			// and, for segments 1 to 3, every nested group.
			if (parent == null) continue;
			var y1 = coord(cube, "pos", 1);
			var y2 = y1 + coord(cube, "size", 1);
			if (name.equals(side + "_leg_liner") || name.equals(side + "_boot_liner")) continue;
			// The tests run in order. For example, a cube named "right_sole" under right_boot
			// becomes 3 because the sole test runs before the boot-parent test.
			var joint = name.contains("_knee_") ? 1 : name.endsWith("_heel") || name.endsWith("_toe") || name.endsWith("_toe_upper") || name.endsWith("_sole") ? 3 : parentName.equals(side + "_boot") || name.endsWith("_calf_upper") ? 2 : 0;
			if (joint != segment) continue;
			// For example, tile 18 maps to u = 2·64+1 = 129 and v = 1·32+1 = 33.
			var tile = cube.get("tile").getAsInt();
			// Tiles are laid out 16 per row in 64x32 texel cells.
			parent.m_171599_(name, CubeListBuilder.m_171558_()
				.m_171514_(tile % 16 * 64 + 1, tile / 16 * 32 + 1)
				.m_171496_(coord(cube, "pos", 0), y1, coord(cube, "pos", 2), coord(cube, "size", 0), y2 - y1, coord(cube, "size", 2), CubeDeformation.f_171458_, 0.5F, 0.5F),
				PartPose.f_171404_);
		}
		// The declared texture size of 2048×1024 is what scales these UVs.
		return LayerDefinition.m_171565_(mesh, 2048, 1024).m_171564_();
	}

	public void render(PoseStack stack, MultiBufferSource buffers, int light, HumanoidModel<?> ordinary, BerserkerGait.Frame frame, BerserkerBattlePose.State battle) {
		for (var i = 0; i < 2; i++) {
			var part = i == 1 ? ordinary.f_102814_ : ordinary.f_102813_;
			// Rebuilds the vanilla leg's Euler angles as a quaternion so it can be blended with
			// the gait target.
			var normal = new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
			var target = i == 1 ? frame.left() : frame.right();
			// The frame weight decides how far the gait target overrides the vanilla leg position
			// and rotation.
			var leg = BerserkerGait.blend(target, new Vec3(part.f_104200_, part.f_104201_, part.f_104202_), normal, frame.weight());
			leg = BerserkerBattlePose.leg(leg, i == 1, battle);
			// The liner is drawn first and uses the same material buffer as the segments.
			BerserkerLegLiner.render(stack, buffers.m_6299_(material), light, leg, linerTiles[i]);
			draw(stack, buffers, light, parts[i][0], leg.hip(), leg.thigh());
			// The knee segment is turned halfway between the thigh and shin orientations.
			draw(stack, buffers, light, parts[i][1], leg.knee(), new Quaternionf(leg.thigh()).slerp(leg.shin(), 0.5F));
			// The shin shares the knee pivot but uses the full shin rotation.
			draw(stack, buffers, light, parts[i][2], leg.knee(), leg.shin());
			draw(stack, buffers, light, parts[i][3], leg.ankle(), leg.boot());
		}
	}

	private void draw(PoseStack stack, MultiBufferSource buffers, int light, ModelPart model, Vec3 pos, Quaternionf rotation) {
		// Pushing and popping keeps each segment's translation and rotation from leaking into the
		// next one.
		stack.m_85836_();
		// Joint positions are in model pixels, so they are divided by 16 to get block units.
		stack.m_85837_(pos.f_82479_ / 16.0, pos.f_82480_ / 16.0, pos.f_82481_ / 16.0);
		stack.m_252781_(rotation);
		model.m_104301_(stack, buffers.m_6299_(material), light, OverlayTexture.f_118083_);
		stack.m_85849_();
	}
}
