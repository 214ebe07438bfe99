/*
 * Builds and poses a custom armor model from a JSON design read once when the class loads. layer
 * turns the design's groups and cubes into a mesh for one slot and one eye pass, adding knee,
 * elbow and hand joints so lower limb pieces can bend on their own. prepare shows only one slot's
 * parts each frame, applies the idle and aura poses and sways the tails. firstPerson draws the two
 * arms, and palm, effectForearm and effectPalm walk the same joint chain to get hand and forearm
 * transforms for effects.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AuraArmorModel extends HumanoidModel<LivingEntity> {
	public static final ModelLayerLocation HEAD = id("head");
	public static final ModelLayerLocation CHEST = id("chest");
	public static final ModelLayerLocation LEGS = id("legs");
	public static final ModelLayerLocation FEET = id("feet");
	public static final ModelLayerLocation EYES = id("eyes");
	/**
	 * Parsed when the class is first loaded; a missing or unreadable resource throws from load, so
	 * the class fails to initialize and no layer can be built.
	 */
	private static final JsonObject DESIGN = load();
	/**
	 * Both tails are null unless the baked body has a cuirass child; prepare checks only leftTail
	 * and assumes rightTail exists whenever it does.
	 */
	private final ModelPart leftTail;
	private final ModelPart rightTail;
	public AuraArmorModel(ModelPart root) {
		super(root); ModelPart chest = this.f_102810_.m_233562_("cuirass") ? this.f_102810_.m_171324_("cuirass") : null;
		this.leftTail = chest == null ? null : chest.m_171324_("left_tail"); this.rightTail = chest == null ? null : chest.m_171324_("right_tail");
	}
	private static ModelLayerLocation id(String path) { return new ModelLayerLocation(MivaRen.id("aura_armor"), path); }
	/**
	 * Maps the four armor slots to their layer locations; any other slot, such as a hand, throws.
	 */
	public static ModelLayerLocation id(EquipmentSlot slot) { return switch (slot) { case HEAD -> HEAD; case CHEST -> CHEST; case LEGS -> LEGS; case FEET -> FEET; default -> throw new IllegalArgumentException("Not armor: " + slot); }; }
	private static JsonObject load() { try (InputStream in = AuraArmorModel.class.getResourceAsStream("/assets/mivaren/models/armor/aura_armor.json")) { if (in == null) throw new IllegalStateException("Missing aura armor mesh"); return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(); } catch (Exception exception) { throw new IllegalStateException("Could not read aura armor", exception); } }
	private static float readFloat(JsonObject object, String key, int index) { return object.getAsJsonArray(key).get(index).getAsFloat(); }
	/**
	 * Builds one slot's mesh. With eyes true only cubes of eye material are kept, and with false
	 * all others, so a slot takes two calls for both passes. Parts are found by name in a map, so
	 * a group's parent must be a vanilla part, a knee or a group listed earlier in the design.
	 */
	public static LayerDefinition layer(String part, boolean eyes) {
		MeshDefinition mesh = new MeshDefinition(); Map<String, PartDefinition> parts = new LinkedHashMap<>();
		// Empty vanilla parts carry the standard humanoid pivots, arms at x ±5, y 2 and legs at x
		// ±1.9, y 12, so design positions are relative to those joints.
		for (String vanilla : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) { float x = vanilla.equals("right_arm") ? -5F : vanilla.equals("left_arm") ? 5F : vanilla.equals("right_leg") ? -1.9F : vanilla.equals("left_leg") ? 1.9F : 0F, y = vanilla.endsWith("arm") ? 2F : vanilla.endsWith("leg") ? 12F : 0F; parts.put(vanilla, mesh.m_171576_().m_171599_(vanilla, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, 0F))); }
		for (String side : new String[] {"right", "left"}) {
			// Knees sit 6 units below each leg pivot and exist only in the legs and feet layers.
			if (part.equals("legs") || part.equals("feet")) parts.put(side + "_idle_knee", parts.get(side + "_leg").m_171599_(side + "_idle_knee", CubeListBuilder.m_171558_(), PartPose.m_171419_(0F, 6F, 0F)));
		}
		// Only this slot's groups are added. Boots hang from the knee, so 6 comes off their y to
		// keep them in place: a boot at y 10 on the leg sits at y 4 under the knee. Design
		// rotations are degrees, turned into radians here.
		for (JsonElement element : DESIGN.getAsJsonArray("groups")) { JsonObject group = element.getAsJsonObject(); if (!group.get("slot").getAsString().equals(part)) continue; String id = group.get("name").getAsString(); boolean boot = id.equals("right_boot") || id.equals("left_boot"); String parent = boot ? id.replace("_boot", "_idle_knee") : group.get("parent").getAsString(); parts.put(group.get("name").getAsString(), parts.get(parent).m_171599_(group.get("name").getAsString(), CubeListBuilder.m_171558_(), PartPose.m_171423_(readFloat(group, "pos", 0), readFloat(group, "pos", 1) - (boot ? 6F : 0F), readFloat(group, "pos", 2), readFloat(group, "rotation", 0) * 0.017453292F, readFloat(group, "rotation", 1) * 0.017453292F, readFloat(group, "rotation", 2) * 0.017453292F))); }
		// Each arm armor group gets an elbow 4.5 below it and a hand 4.25 below the elbow, 8.75 in
		// all; sleeves, palm and the effect methods fetch these names.
		for (String side : new String[] {"right", "left"}) if (parts.containsKey(side + "_armor")) { PartDefinition elbow = parts.get(side + "_armor").m_171599_(side + "_elbow", CubeListBuilder.m_171558_(), PartPose.m_171419_(0F, 4.5F, 0F)); parts.put(side + "_elbow", elbow); parts.put(side + "_hand", elbow.m_171599_(side + "_hand", CubeListBuilder.m_171558_(), PartPose.m_171419_(0F, 4.25F, 0F))); }
		// Cube UVs are scaled by the inverse of pixels_per_unit; a pixels_per_unit of 2 gives a
		// texture scale of 0.5.
		float scale = 1F / DESIGN.get("pixels_per_unit").getAsFloat();
		// Cubes whose parent group wasn't built for this slot are skipped. A leg liner at y 2 with
		// height 8 splits into an upper half from 2 to 6.2 and a lower half from 5.8 to 10, drawn
		// from -0.2 under the knee, so the halves overlap by 0.4 at the joint. Other leg cubes
		// starting at y 4.6 or lower move to the knee with 6 off their y.
		for (JsonElement element : DESIGN.getAsJsonArray("cubes")) { JsonObject cube = element.getAsJsonObject(); PartDefinition parent = parts.get(cube.get("parent").getAsString()); if (parent == null) continue; boolean eye = "eye".equals(cube.get("material").getAsString()); if (eye != eyes) continue; String name = cube.get("name").getAsString(); float offset = 0F;
			// Cubes below the knee or elbow move to the jointed child part; liners are split in two there.
			if (cube.get("parent").getAsString().matches("(right|left)_leg_armor")) { String side = name.startsWith("right_") ? "right" : "left"; if (name.endsWith("_leg_liner")) { liner(parent, cube, side + "_leg_liner_upper", readFloat(cube, "pos", 1), 6.2F - readFloat(cube, "pos", 1), 0F, scale); liner(parts.get(side + "_idle_knee"), cube, side + "_leg_liner_lower", 5.8F, readFloat(cube, "pos", 1) + readFloat(cube, "size", 1) - 6F + 0.2F, 6F, scale); } else if (readFloat(cube, "pos", 1) >= 4.6F) { parent = parts.get(side + "_idle_knee"); offset = 6F; } }
			// The upper arm liner runs from the cube's top to 4.62; the lower one is a fixed 4.6
			// tall from 4.35, that is -0.15 under the elbow. Fists and knuckles go to the hand
			// with 8.75 off their y, and other cubes from y 4.3 down go to the elbow with 4.5 off.
			if (cube.get("parent").getAsString().matches("(right|left)_armor")) { String side = name.startsWith("right_") ? "right" : "left"; if (name.endsWith("_arm_liner")) { liner(parent, cube, name + "_upper", readFloat(cube, "pos", 1), 4.62F - readFloat(cube, "pos", 1), 0F, scale); liner(parts.get(side + "_elbow"), cube, name + "_lower", 4.35F, 4.6F, 4.5F, scale); } else if (name.endsWith("_fist") || name.endsWith("_knuckle")) { parent = parts.get(side + "_hand"); offset = 8.75F; } else if (readFloat(cube, "pos", 1) >= 4.3F) { parent = parts.get(side + "_elbow"); offset = 4.5F; } }
			// Liners were already added as split pieces above, and the whole liner is added here
			// too; sleeves (arms) and PrimeIdlePose (legs) pick which of them is shown.
			parent.m_171599_(cube.get("name").getAsString(), CubeListBuilder.m_171558_().m_171514_((int) readFloat(cube, "uv", 0), (int) readFloat(cube, "uv", 1)).m_171496_(readFloat(cube, "pos", 0), readFloat(cube, "pos", 1) - offset, readFloat(cube, "pos", 2), readFloat(cube, "size", 0), readFloat(cube, "size", 1), readFloat(cube, "size", 2), CubeDeformation.f_171458_, scale, scale), PartPose.f_171404_); }
		return LayerDefinition.m_171565_(mesh, (int) readFloat(DESIGN, "texture_size", 0), (int) readFloat(DESIGN, "texture_size", 1));
	}
	/**
	 * Adds one half of a split liner with the source cube's x, z, width, depth and UV but a new
	 * top and height; subtracting pivot moves the top into the new parent's space.
	 */
	private static void liner(PartDefinition parent, JsonObject cube, String name, float top, float height, float pivot, float scale) { parent.m_171599_(name, CubeListBuilder.m_171558_().m_171514_((int) readFloat(cube, "uv", 0), (int) readFloat(cube, "uv", 1)).m_171496_(readFloat(cube, "pos", 0), top - pivot, readFloat(cube, "pos", 2), readFloat(cube, "size", 0), height, readFloat(cube, "size", 2), CubeDeformation.f_171458_, scale, scale), PartPose.f_171404_); }
	/**
	 * Hides every part, then shows just the slot's own, so each slot can render alone. Poses run
	 * in order: legs reset, aura pose, then the idle pose while its phase is above zero; split
	 * sleeves are used when idling or when the combat pose amount is above zero. Tails are reset,
	 * then pitched 0.12 per unit of walk, capped at 1, plus a sine wobble, minus the body's pitch;
	 * at full walk with zero wobble and body pitch that is 0.12 rad.
	 */
	public void prepare(EquipmentSlot slot, LivingEntity entity, float partial) { this.m_8009_(false); ModelPart head = this.f_102808_, hat = this.f_102809_, body = this.f_102810_, leftArm = this.f_102812_, rightArm = this.f_102811_, leftLeg = this.f_102814_, rightLeg = this.f_102813_; rightLeg.f_233556_ = leftLeg.f_233556_ = rightArm.f_233556_ = leftArm.f_233556_ = body.f_233556_ = hat.f_233556_ = head.f_233556_ = false; switch (slot) { case HEAD -> this.f_102808_.f_104207_ = true; case CHEST -> { this.f_102810_.f_104207_ = this.f_102812_.f_104207_ = this.f_102811_.f_104207_ = true; } case LEGS -> { this.f_102810_.f_104207_ = this.f_102814_.f_104207_ = f_102813_.f_104207_ = true; } case FEET -> { this.f_102814_.f_104207_ = f_102813_.f_104207_ = true; } default -> { } } PrimeIdlePose.resetLegs(this); AuraPose.apply(this, entity, partial, false); float idle = entity instanceof Player player ? PrimeIdleClient.phase(player, partial) : 0F; if (idle > 0F && entity instanceof Player player) PrimeIdlePose.apply(this, player, partial, idle); sleeves(idle > 0F || entity instanceof Player player && AuraCombatClient.pose(player, partial, false).amount() > 0F); if (leftTail != null) { leftTail.m_233569_(); rightTail.m_233569_(); float walk = Math.min(1F, entity.f_267362_.m_267711_(partial)); float time = entity.f_19797_ + partial; float pitch = 0.12F * walk + 0.018F * walk * Mth.m_14031_(time * 0.12F) - body.f_104203_; leftTail.f_104203_ += pitch; rightTail.f_104203_ += pitch; float roll = 0.012F * walk * Mth.m_14031_(time * 0.1F); leftTail.f_104205_ += roll; rightTail.f_104205_ += roll; } }
	/**
	 * Shows either the whole liner or its two split halves, never both on one side; only the split
	 * lower half follows the elbow. Any arm armor part must hold all three liner children.
	 */
	private void sleeves(boolean useUpperSleeve) { for (String side : new String[] {"right", "left"}) { ModelPart arm = side.equals("right") ? f_102811_ : f_102812_; if (arm.m_233562_(side + "_armor")) { ModelPart sleeve = arm.m_171324_(side + "_armor"); sleeve.m_171324_(side + "_arm_liner").f_104207_ = !useUpperSleeve; sleeve.m_171324_(side + "_arm_liner_upper").f_104207_ = useUpperSleeve; sleeve.m_171324_(side + "_elbow").m_171324_(side + "_arm_liner_lower").f_104207_ = useUpperSleeve; } } }
	/**
	 * Each arm is placed at x ±8, y 7.5 plus the drop for its hand lift, z 5.5, and shown only
	 * while that lift is above zero. Split sleeves are forced and pauldrons hidden; right_armor
	 * and left_armor are fetched without a check, so the model must be baked from the chest layer.
	 */
	public void firstPerson(PoseStack pose, VertexConsumer buffer, int light, Player player, float partial) { this.f_102811_.m_233569_(); this.f_102812_.m_233569_(); this.f_102811_.f_104207_ = this.f_102812_.f_104207_ = true; this.f_102811_.f_233556_ = this.f_102812_.f_233556_ = false; this.f_102811_.f_104200_ = -8F; this.f_102812_.f_104200_ = 8F; float rightLift = AuraCombatClient.handLift(player, partial, false), leftLift = AuraCombatClient.handLift(player, partial, true); this.f_102811_.f_104201_ = 7.5F + AuraMotion.handDrop(rightLift); this.f_102812_.f_104201_ = 7.5F + AuraMotion.handDrop(leftLift); this.f_102811_.f_104202_ = this.f_102812_.f_104202_ = 5.5F; this.f_102811_.f_104207_ = rightLift > 0F; this.f_102812_.f_104207_ = leftLift > 0F; AuraPose.apply(this, player, partial, true); sleeves(true); this.f_102811_.m_171324_("right_armor").m_171324_("right_pauldron").f_104207_ = false; this.f_102812_.m_171324_("left_armor").m_171324_("left_pauldron").f_104207_ = false; this.f_102811_.m_104301_(pose, buffer, light, OverlayTexture.f_118083_); this.f_102812_.m_104301_(pose, buffer, light, OverlayTexture.f_118083_); }
	/**
	 * Applies shoulder, sleeve, elbow and hand transforms on a pushed entry and returns the palm
	 * point in the given pose's space; the pop leaves the caller's stack as it was.
	 */
	Vec3 palm(PoseStack pose, boolean left) { String prefix = left ? "left" : "right"; ModelPart arm = left ? f_102812_ : f_102811_; pose.m_85836_(); arm.m_104299_(pose); ModelPart sleeve = arm.m_171324_(prefix + "_armor"); sleeve.m_104299_(pose); ModelPart elbow = sleeve.m_171324_(prefix + "_elbow"); elbow.m_104299_(pose); elbow.m_171324_(prefix + "_hand").m_104299_(pose); Vector3f point = pose.m_85850_().m_252922_().transformPosition(0F, 0.0625F, -0.1625F, new Vector3f()); pose.m_85849_(); return new Vec3(point.x, point.y, point.z); }

	/**
	 * Same chain stopped at the elbow; the matrix is copied before the pop because the entry is
	 * discarded afterwards.
	 */
	Matrix4f effectForearm(PoseStack pose, boolean left) {
		String prefix = left ? "left" : "right"; ModelPart arm = left ? f_102812_ : f_102811_;
		pose.m_85836_(); arm.m_104299_(pose); ModelPart sleeve = arm.m_171324_(prefix + "_armor"); sleeve.m_104299_(pose); sleeve.m_171324_(prefix + "_elbow").m_104299_(pose);
		Matrix4f result = new Matrix4f(pose.m_85850_().m_252922_()); pose.m_85849_(); return result;
	}
	/**
	 * Like palm, but after the shoulder, elbow and hand transforms it undoes the rotation built
	 * from arm and applies the one built from earlier, so the result uses earlier's angles at each
	 * of those three joints. Shoulder angles use ZYX order and the elbow YXZ.
	 */
	Matrix4f effectPalm(PoseStack pose, boolean left, AuraMotion.Arm arm, AuraMotion.Arm earlier) {
		String prefix = left ? "left" : "right"; ModelPart shoulder = left ? f_102812_ : f_102811_; pose.m_85836_(); shoulder.m_104299_(pose); relative(pose, new Quaternionf().rotationZYX(arm.roll(), arm.yaw(), arm.pitch()), new Quaternionf().rotationZYX(earlier.roll(), earlier.yaw(), earlier.pitch())); ModelPart sleeve = shoulder.m_171324_(prefix + "_armor"); sleeve.m_104299_(pose); ModelPart elbow = sleeve.m_171324_(prefix + "_elbow"); elbow.m_104299_(pose);
		relative(pose, new Quaternionf().rotationYXZ(arm.elbowYaw(), arm.elbow(), 0F), new Quaternionf().rotationYXZ(earlier.elbowYaw(), earlier.elbow(), 0F));
		elbow.m_171324_(prefix + "_hand").m_104299_(pose); relative(pose, new Quaternionf().rotationZYX(arm.twist(), 0F, arm.wrist()), new Quaternionf().rotationZYX(earlier.twist(), 0F, earlier.wrist()));
		Matrix4f result = new Matrix4f(pose.m_85850_().m_252922_()); pose.m_85849_(); return result;
	}
	// Rotates from the current joint pose back to the earlier one.
	private static void relative(PoseStack pose, Quaternionf current, Quaternionf earlier) { pose.m_252781_(current.conjugate().mul(earlier)); }
}
