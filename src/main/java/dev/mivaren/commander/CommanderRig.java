/*
 * Builds the commander figure's pose each tick and maps points on the rifle into the world. At
 * class load it reads the design's command frames into an immutable table of bone positions and
 * rotations, with degrees turned into radians. pose() blends two neighbouring frames, tilts the
 * rifle, torso and head by the clamped pitch, and then solves each arm so that it reaches a rifle
 * grip. world() moves any model-space point into world space using the feet position, the yaw and
 * the figure scale. socketWorld() and bounds() both build on pose() and world().
 */
package dev.mivaren.commander;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mivaren.backport.MathCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Poses the commander figure from the design's command frames and places rifle sockets in the world.
 */
public final class CommanderRig {
  public static final float MAX_PITCH = 30.0F;
  private static final Vec3 HIP = new Vec3(0D, -13D, 0D);

  /**
   * A posed bone: pos is its pivot in model units and rotation holds radian angles about x, y and
   * z, applied in Z-Y-X order by matrix(). point() maps a bone-local point into model space.
   */
  public record Bone(Vec3 pos, Vec3 rotation) {
    public Matrix3d matrix() {
      return new Matrix3d().rotationZYX(rotation.z, rotation.y, rotation.x);
    }

    public Vec3 point(Vec3 local) {
      return pos.add(transform(matrix(), local));
    }
  }

  /**
   * Maps each command-frame name to its frame list, and each frame maps a bone name to its Bone;
   * pose() reads frame indices 0 to 48, so each motion it uses needs at least 49 frames.
   */
  private static final Map<String, List<Map<String, Bone>>> MOTIONS = load();

  private CommanderRig() {
  }

  private static Vec3 vec(JsonArray a) {
    return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
  }

  private static Map<String, List<Map<String, Bone>>> load() {
    var result = new HashMap<String, List<Map<String, Bone>>>();
    for (var entry : CommanderFigureData.DESIGN.getAsJsonObject("command_frames").entrySet()) {
      var frames = new ArrayList<Map<String, Bone>>();
      for (var frame : entry.getValue().getAsJsonArray()) {
        var bones = new LinkedHashMap<String, Bone>();
        for (var b : frame.getAsJsonObject().entrySet()) {
          var o = b.getValue().getAsJsonObject();
          bones.put(b.getKey(), new Bone(vec(o.getAsJsonArray("pos")),
              vec(o.getAsJsonArray("rotation")).scale(Math.PI / 180D)));
        }
        frames.add(Map.copyOf(bones));
      }
      result.put(entry.getKey(), List.copyOf(frames));
    }
    return Map.copyOf(result);
  }

  public static Vec3 transform(Matrix3d m, Vec3 v) {
    var r = m.transform(new Vector3d(v.x, v.y, v.z));
    return new Vec3(r.x, r.y, r.z);
  }

  /**
   * Inverts rotationZYX and returns (x, y, z) angles. When cos(y) is near zero, at a y angle of
   * about ±90°, x and z cannot be told apart, so z is fixed at 0 and x absorbs the whole turn.
   */
  private static Vec3 angles(Matrix3d m) {
    double y = Math.asin(MathCompat.clamp(-m.m02(), -1D, 1D));
    return Math.abs(Math.cos(y)) > 1.0e-7D ? new Vec3(Math.atan2(m.m12(), m.m22()), y,
        Math.atan2(m.m01(), m.m00())) : new Vec3(Math.atan2(-m.m21(), m.m11()), y, 0D);
  }

  /**
   * Gives the x and z angles that point a bone's local +Y axis along v, with no twist about y. z
   * comes from atan2(-x, y) and x from asin of the normalized z.
   */
  private static Vec3 direction(Vec3 v) {
    v = v.normalize();
    return new Vec3(Math.asin(MathCompat.clamp(v.z, -1D, 1D)), 0D, Math.atan2(-v.x, v.y));
  }

  public static Vec3 socket(String name) {
    return vec(CommanderFigureData.DESIGN.getAsJsonObject("rifle_sockets").getAsJsonArray(name));
  }

  /**
   * Interpolates the command frames at the given age, tilts rifle, torso and head by pitch, and
   * solves both arms to the rifle grips.
   */
  public static Map<String, Bone> pose(boolean compact, float age, int fire, float pitch) {
    // age is clamped to 0..48 and i is capped at 47, so i + 1 never goes past frame 48. For
    // example, age 12.25 gives i = 12 and t = .25, while age 48 gives i = 47 and t = 1, which is
    // exactly the last frame.
    var frames = MOTIONS.get(CommanderMotion.key(compact, fire));
    age = Mth.clamp(age, 0F, 48F);
    int i = Math.min((int) age, 47);
    double t = age - i;
    var bones = new LinkedHashMap<String, Bone>();
    for (var entry : frames.get(i).entrySet()) {
      var a = entry.getValue();
      var b = frames.get(i + 1).get(entry.getKey());
      // Positions and Euler angles are blended component by component. Frame i + 1 must contain
      // every bone named in frame i.
      bones.put(entry.getKey(), new Bone(a.pos.lerp(b.pos, t), a.rotation.lerp(b.rotation, t)));
    }
    // Pitch is clamped to ±30° and turned into radians, then scaled by the motion's aim factor.
    // The rifle and head turn by the whole tilt, while the torso leans by 65% of it about the hip.
    double tilt = Mth.clamp(pitch, -MAX_PITCH, MAX_PITCH) * Mth.DEG_TO_RAD
        * CommanderMotion.aim(age);
    var gunTurn = new Matrix3d().rotationX(tilt);
    var lean = new Matrix3d().rotationX(tilt * .65D);
    var gun = bones.get("rifle");
    Vec3 butt = gun.point(socket("butt"));
    // shift is how far the rifle butt moves when the torso leans about the hip. Adding it keeps
    // the rifle, which has already turned about its own butt, carried along with the leaning body.
    Vec3 shift = HIP.add(transform(lean, butt.subtract(HIP))).subtract(butt);
    bones.put("rifle", new Bone(butt.add(transform(gunTurn, gun.pos.subtract(butt))).add(shift),
        angles(new Matrix3d(gunTurn).mul(gun.matrix()))));
    var torso = bones.get("tunic");
    bones.put("tunic", new Bone(HIP.add(transform(lean, torso.pos.subtract(HIP))),
        angles(new Matrix3d(lean).mul(torso.matrix()))));
    var head = bones.get("head");
    var headPivot = new Vec3(0D, -24D, 0D);
    // The head turns by the full tilt about its neck pivot. That pivot is then moved by the torso
    // lean about the hip, in the same way the rifle butt is moved by shift.
    bones.put("head", new Bone(headPivot.add(transform(gunTurn, head.pos.subtract(headPivot)))
        .add(HIP.add(transform(lean, headPivot.subtract(HIP))).subtract(headPivot)),
        angles(new Matrix3d(gunTurn).mul(head.matrix()))));
    for (String side : List.of("right", "left")) {
      int sign = side.equals("right") ? -1 : 1;
      var h = bones.get(side + "_hand");
      // The hand first turns with the rifle so that it picks up the rifle's rotation. Its position
      // is then replaced by the grip point on the posed rifle: the motion decides the right grip,
      // and the left grip is fixed on the rifle.
      var hand = new Bone(butt.add(transform(gunTurn, h.pos.subtract(butt))).add(shift),
          angles(new Matrix3d(gunTurn).mul(h.matrix())));
      hand = new Bone(bones.get("rifle").point(
          side.equals("right") ? CommanderMotion.rightGrip(age, fire) : new Vec3(6.35D, .12D, 0D)),
          hand.rotation());
      Vec3 wrist = hand.point(side.equals("right") ? new Vec3(-.9D, .9D, 1.0D)
          : new Vec3(.2D, .6D, 1.15D));
      Vec3 shoulder = HIP
          .add(transform(lean, bones.get(side + "_upper").pos.subtract(HIP)));
      // Points the arm from the leaned shoulder to the wrist. along is the distance from the
      // shoulder, along this axis, to the foot of the elbow's perpendicular.
      Vec3 v = wrist.subtract(shoulder);
      double d = v.length();
      Vec3 axis = v.normalize();
      // Two-bone arm by the law of cosines: squared upper arm 26.01, upper minus lower squared 2.0.
      double along = (1.999999999999993D + d * d) / (2D * d);
      // The pole hint is set in torso space, with its sideways part mirrored for each side.
      // Projecting it off the arm axis leaves only the direction in which the elbow bends.
      Vec3 pole = transform(bones.get("tunic").matrix(),
          new Vec3(sign * (compact ? .12D : .16D), 1D, .15D));
      pole = pole.subtract(axis.scale(pole.dot(axis))).normalize();
      // The elbow sits at sqrt(26.01 - along²) from the axis; for example, d = 5 gives along = 2.7
      // and an offset of about 4.33. The max(0, …) keeps an overstretched arm straight instead of
      // producing NaN.
      Vec3 elbow = shoulder.add(axis.scale(along)).add(pole.scale(Math.sqrt(Math.max(
          0D, 26.009999999999998D - along * along))));
      bones.put(side + "_upper", new Bone(shoulder, direction(elbow.subtract(shoulder))));
      bones.put(side + "_lower", new Bone(elbow, direction(wrist.subtract(elbow))));
      bones.put(side + "_hand", hand);
    }
    return bones;
  }

  /**
   * Model y points down, so it is negated, and x and z are turned by yaw. One model unit equals
   * SCALE/16 blocks. At yaw 0 a local point (x, y, z) lands at feet + (x, -y, -z)·g.
   */
  public static Vec3 world(Vec3 local, Vec3 feet, float yaw) {
    double c = Math.cos(yaw * Mth.DEG_TO_RAD);
    double s = Math.sin(yaw * Mth.DEG_TO_RAD);
    double g = CommanderFigureData.SCALE / 16F;
    return feet.add((c * local.x + s * local.z) * g, -local.y * g, (s * local.x - c * local.z) * g);
  }

  public static Vec3 socketWorld(CommanderEchoEntity e, float age, float yaw, float pitch,
      String socket) {
    return world(pose(e.compactCarry(), age, e.fireTick(), pitch).get("rifle").point(socket(socket)),
        e.position(), yaw);
  }

  /**
   * Each rig_bounds entry names a bone and two opposite corners in that bone's local space. All
   * eight corners are posed, and their min and max give an axis-aligned box, so a rotated bone
   * gets a looser box.
   */
  public static List<AABB> bounds(boolean compact, float age, int fire, float pitch) {
    var pose = pose(compact, age, fire, pitch);
    var result = new ArrayList<AABB>();
    for (var entry : CommanderFigureData.DESIGN.getAsJsonObject("rig_bounds").entrySet()) {
      Vec3 a = vec(entry.getValue().getAsJsonArray().get(0).getAsJsonArray());
      Vec3 b = vec(entry.getValue().getAsJsonArray().get(1).getAsJsonArray());
      Vec3 lo = new Vec3(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
      Vec3 hi = lo.scale(-1D);
      for (double x : new double[] { a.x, b.x })
        for (double y : new double[] { a.y, b.y })
          for (double z : new double[] { a.z, b.z }) {
            Vec3 v = pose.get(entry.getKey()).point(new Vec3(x, y, z));
            lo = new Vec3(Math.min(lo.x, v.x), Math.min(lo.y, v.y), Math.min(lo.z, v.z));
            hi = new Vec3(Math.max(hi.x, v.x), Math.max(hi.y, v.y), Math.max(hi.z, v.z));
          }
      result.add(new AABB(lo, hi));
    }
    return result;
  }
}
