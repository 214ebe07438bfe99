/*
 * Bends aura armor models toward the attack motion from AuraCombatClient.pose, blended by the pose
 * weight. apply first resets the armor child parts. For a player with non-zero weight it then
 * adds, outside first-person, a torso turn and chin tilt, and finally positions each arm.
 * Rotations are combined as quaternions and written back to parts as ZYX Euler angles through
 * angles.
 */
package dev.mivaren.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AuraPose {
	/**
	 * When first is true the torso, head and shoulder anchor are left alone, and arm aim and yaw
	 * are zero.
	 */
	public static void apply(AuraArmorModel model, LivingEntity wearer, float partial, boolean first) {
		reset(model.f_102811_, "right");
		reset(model.f_102812_, "left");
		if (!(wearer instanceof Player player)) return;

		AuraMotion.Pose pose = AuraCombatClient.pose(player, partial, first);
		float weight = pose.amount();
		if (weight <= 0F) return;
		// Stays identity in first-person; otherwise it becomes the rotation from the body's old
		// orientation to its new one.
		Quaternionf chestTurn = new Quaternionf();
		if (!first) {
			// Apply the weighted torso turn on top of the body's current rotation.
			Quaternionf before = new Quaternionf().rotationZYX(
				model.f_102810_.f_104205_, model.f_102810_.f_104204_, model.f_102810_.f_104203_);
			Quaternionf after = new Quaternionf(before).mul(new Quaternionf().rotationZYX(
				pose.torsoRoll() * weight, pose.torsoYaw() * weight, pose.torsoPitch() * weight));
			// after times the inverse of before, which the conjugate gives for these unit
			// quaternions; applying it carries the arms along with the torso.
			chestTurn.set(after).mul(new Quaternionf(before).conjugate());
			angles(model.f_102810_, after);
			// Tilt the head and keep the hat in sync with it.
			model.f_102808_.f_104203_ += pose.chin() * weight;
			model.f_102809_.m_104315_(model.f_102808_);
		}
		// The sign gives the x shift direction: -1 for the right arm, +1 for the left.
		arm(model.f_102811_, "right", -1, pose.right(), weight, player, partial, first, chestTurn, model.f_102810_);
		arm(model.f_102812_, "left", 1, pose.left(), weight, player, partial, first, chestTurn, model.f_102810_);
	}

	private static void reset(ModelPart arm, String side) {
		// Only arms that carry armor children are reset.
		if (!arm.m_233562_(side + "_armor")) return;
		ModelPart armor = arm.m_171324_(side + "_armor");
		armor.m_233569_();
		armor.m_171324_(side + "_elbow").m_233569_();
		armor.m_171324_(side + "_elbow").m_171324_(side + "_hand").m_233569_();
		armor.m_171324_(side + "_pauldron").m_233569_();
	}

	private static void arm(ModelPart root, String side, int sign, AuraMotion.Arm pose, float w,
		Player player, float partial, boolean first, Quaternionf chestTurn, ModelPart body) {
		if (!root.m_233562_(side + "_armor")) return;
		ModelPart armor = root.m_171324_(side + "_armor");
		ModelPart elbow = armor.m_171324_(side + "_elbow");
		ModelPart hand = elbow.m_171324_(side + "_hand");
		// Clamped head pitch and head-to-body yaw, applied in proportion to the attack weight.
		float aim = first ? 0 : Mth.m_14036_(player.m_5686_(partial) * 0.017453292F, -.8F, .8F) * .55F;
		// Wrapped head-minus-body yaw in radians, clamped to ±.7 and scaled by .65. Example: 20°
		// gives .349, then .227.
		float yaw = first ? 0 : Mth.m_14036_(Mth.m_14177_(Mth.m_14179_(partial, player.f_20886_, player.f_20885_)
			- Mth.m_14179_(partial, player.f_20884_, player.f_20883_)) * 0.017453292F, -.7F, .7F) * .65F;
		float action = AuraCombatClient.attackWeight(player, partial);
		// Both aim and yaw scale with the attack weight, and the arm pose's own rotation is
		// applied after them.
		var target = new Quaternionf().rotationYXZ(yaw * action, aim * action, 0)
			.mul(new Quaternionf().rotationZYX(pose.roll(), pose.yaw(), pose.pitch()));
		var original = new Quaternionf().rotationZYX(root.f_104205_, root.f_104204_, root.f_104203_);
		// The part's current rotation is slerped toward the target by w, then turned with the
		// chest; slerp modifies original in place.
		angles(root, new Quaternionf(chestTurn).mul(original.slerp(target, w)));
		// The root moves sign × w while the armor child sits at sign × (1 − w). For the left arm
		// at w = .5, the root gains .5 and the armor is at .5.
		root.f_104200_ += sign * w;
		armor.f_104200_ = sign * (1F - w);
		if (!first) {
			// Move the shoulder anchor around the body along with the chest turn.
			var anchor = new Vector3f(root.f_104200_ - body.f_104200_, root.f_104201_ - body.f_104201_,
				root.f_104202_ - body.f_104202_).rotate(chestTurn);
			// The root is rotated around the body pivot, keeping its offset from the body and only
			// turning it.
			root.m_104227_(body.f_104200_ + anchor.x, body.f_104201_ + anchor.y, body.f_104202_ + anchor.z);
		}
		// Slerping from identity means that at w = 0 the elbow and hand get zero angles.
		angles(elbow, new Quaternionf().slerp(new Quaternionf().rotationYXZ(pose.elbowYaw(), pose.elbow(), 0), w));
		angles(hand, new Quaternionf().slerp(new Quaternionf().rotationZYX(pose.twist(), 0, pose.wrist()), w));
		// Tilt the pauldron against the arm's pitch.
		ModelPart cap = armor.m_171324_(side + "_pauldron");
		// Example: pitch −1.2 at w = 1 gives a cap tilt of .36.
		cap.f_104203_ = -pose.pitch() * .30F * w;
	}

	/**
	 * getEulerAnglesZYX matches the rotationZYX order used to read parts, so x, y and z go back to
	 * the fields read as the x, y and z angles.
	 */
	private static void angles(ModelPart part, Quaternionf q) {
		var euler = q.getEulerAnglesZYX(new Vector3f());
		part.m_171327_(euler.x, euler.y, euler.z);
	}

	private AuraPose() {}
}
