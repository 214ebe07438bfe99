/*
 * Computes the pose of a thrown or recalled hammer over its flight ticks, converts it from model
 * space to world space, and tests its swept collision boxes against a caller-supplied predicate.
 * The static initializer reads the armor model JSON once to set the model-unit size and sole
 * height, which `world` and `worldBounds` depend on. `sample` eases the hammer from an offset
 * start onto `catchPose`. `anchored` bends that arc onto a moving receiver's hand. `clear`,
 * `clearAnchored` and `clearance` sample these poses and union consecutive boxes so no gap between
 * samples goes untested.
 */
package dev.mivaren.mechanic;

import com.google.gson.JsonParser;

import dev.mivaren.backport.MathCompat;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** JSON-derived thrown/recalled hammer path measured from its 0.9375-scale model. */
public final class HammerFlight {
    /**
     * The origin is in model units for `catchPose` and `sample`, and in world coordinates for
     * `anchored`.
     */
    public record Pose(Vec3 origin, Quaternionf rotation) {}

    /**
     * The flight runs from tick 14 to tick 28, a 14-tick window that `progress`, `arrivalVelocity`
     * and `clear` all divide by.
     */
    public static final int START_TICK = 14, CATCH_TICK = 28, SUMMON_TICKS = 46;
    public static final float WEAPON_SCALE = 0.9F;
    public static final Vec3 RIGHT_GRIP = new Vec3(0, -3, 0), REACH = new Vec3(-7.0, 5.7, -4.5);
    public static final Vec3 OFFSET = new Vec3(-20.0, -2.0, -224.0);
    /**
     * Boxes are in model units, centred on the grip, and are scaled by `WEAPON_SCALE` before being
     * rotated into a pose.
     */
    private static final AABB HEAD = new AABB(-8.5, -26.0, -5.0, 8.5, -15.5, 5.0);
    private static final AABB SHAFT = new AABB(-1.5, -18.6, -1.5, 1.5, 7.8, 1.5);
    // Tick at which the hammer's rotation starts blending toward the receiver's hand.
    public static final int GUIDE_TICK = START_TICK + 8;
    private static final double MODEL_UNIT, SOLE_Y;

    static {
        // A missing resource or a malformed field fails class initialization with an
        // `IllegalStateException`.
        try (var stream = HammerFlight.class.getResourceAsStream("/assets/mivaren/models/armor/hammer_armor_full.json")) {
            var document = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8)).getAsJsonObject();
            var bounds = document.getAsJsonArray("bounds");
            var sole = bounds.get(1).getAsJsonArray();
            // The scale is 0.9375 times `player_visual_scale`, divided by 16 pixels per unit.
            // `SOLE_Y` is the y value of the second `bounds` entry.
            MODEL_UNIT = 0.9375 * document.get("player_visual_scale").getAsDouble() / 16.0;
            SOLE_Y = sole.get(1).getAsDouble();
        } catch (Exception e) {
            throw new IllegalStateException("Hammer flight model dimensions", e);
        }
    }

    private HammerFlight() {}

    public static Vec3 rotate(Quaternionf rotation, Vec3 point) {
        // The point passes through a float vector, so the result carries only float precision.
        var r = rotation.transform(new Vector3f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_));
        return new Vec3(r.x, r.y, r.z);
    }

    public static Pose catchPose(boolean outbound) {
        var rotation = new Quaternionf().rotationZ((float) Math.toRadians(outbound ? -32.0 : -20.0)).rotateX((float) Math.toRadians(8.0));
        // The origin is chosen so that the scaled grip point, once rotated, lands exactly on
        // `REACH`.
        var origin = REACH.m_82546_(rotate(rotation, RIGHT_GRIP.m_82490_(WEAPON_SCALE)));
        return new Pose(origin, rotation);
    }

    public static float progress(float age) {
        double x = MathCompat.clamp((age - START_TICK) / (double) (CATCH_TICK - START_TICK), 0.0, 1.0);
        // For example, age 21 gives x = 0.5 and 0.25 × (2.6 − 0.8) = 0.45. At x = 1 the curve
        // reaches 1 with slope 0.4 rather than 0, so the hammer still moves on arrival.
        return (float) (x >= 1 ? 1 : x * x * (2.6 - 1.6 * x));
    }

    public static Vec3 arrivalVelocity(float clearance) {
        // At t = 1, `sample`'s origin changes per tick by −OFFSET × room × 0.4 / 14, so this
        // velocity matches that arrival motion.
        return OFFSET.m_82490_(-0.4 * MathCompat.clamp(clearance, 0.0F, 1.0F) / (CATCH_TICK - START_TICK));
    }

    public static Pose sample(float age, float clearance, boolean outbound) {
        Pose caught = catchPose(outbound);
        float t = progress(age), room = MathCompat.clamp(clearance, 0.0F, 1.0F);
        // This smootherstep runs from 0 to 1 with zero slope at both ends. It unwinds the extra
        // −0.24 rad Y twist so that the final rotation equals the catch rotation.
        float spin = t * t * t * (t * (t * 6 - 15) + 10);
        // The start is the catch origin plus `OFFSET` scaled by clearance. At t = 1 the origin is
        // exactly the catch origin.
        var origin = caught.origin.m_82549_(OFFSET.m_82490_(room * (1 - t)));
        return new Pose(origin, new Quaternionf(caught.rotation).rotateY(-0.24F * (1 - spin)));
    }

    /** Converts a sampled model-space origin to world space for the player's current feet position and body yaw. */
    public static Vec3 world(Vec3 point, Vec3 feet, float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw), cos = Math.cos(yaw), sin = Math.sin(yaw);
        // Model y grows downward from the sole, so y is subtracted from `SOLE_Y`. x and z are
        // turned by body yaw.
        return feet.m_82520_((point.f_82479_ * cos + point.f_82481_ * sin) * MODEL_UNIT, (SOLE_Y - point.f_82480_) * MODEL_UNIT + 0.0009375, (point.f_82479_ * sin - point.f_82481_ * cos) * MODEL_UNIT);
    }

    public static float modelScale() { return (float) (MODEL_UNIT * 16); }

    /** Rotates the hammer model into the requested world orientation. */
    public static Quaternionf worldRotation(float bodyYaw) { return new Quaternionf().rotationY((float) -Math.toRadians(bodyYaw)).rotateX((float) Math.PI); }

    /** Smoothstep weight, from GUIDE_TICK to CATCH_TICK, for turning the hammer toward the receiver's hand orientation. */
    public static float guide(float age) {
        // `GUIDE_TICK` is 22, so the blend spans 6 ticks; age 25 gives t = 0.5 and a weight of
        // 0.5.
        float t = MathCompat.clamp((age - GUIDE_TICK) / (CATCH_TICK - GUIDE_TICK), 0.0F, 1.0F);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Blends the weapon's own arc into contact with the receiving player's hand anchor. */
    public static Pose anchored(float age, float clearance, Vec3 weaponFeet, float weaponYaw, Vec3 userFeet, float userYaw) {
        // Both poses use inbound angles. At full progress the free origin equals the held origin.
        Pose free = sample(age, clearance, false), held = catchPose(false);
        float guide = guide(age);
        Vec3 weaponAnchor = world(free.origin, weaponFeet, weaponYaw);
        Vec3 freeHand = world(held.origin, userFeet, userYaw), weaponHand = world(held.origin, weaponFeet, weaponYaw);

        // Shift the origin toward the receiver's hand as the flight progresses, and turn it toward the receiver's orientation.
        Vec3 origin = weaponAnchor.m_82549_(freeHand.m_82546_(weaponHand).m_82490_(progress(age)));
        var rotation = worldRotation(weaponYaw).mul(free.rotation, new Quaternionf());
        // `slerp` modifies `rotation` in place. `guide` sets how far it turns from the weapon-yaw
        // orientation toward the receiver-yaw orientation.
        return new Pose(origin, rotation.slerp(worldRotation(userYaw).mul(held.rotation, new Quaternionf()), guide));
    }

    /** Rejects a recall whose hand-following segments would fail the predicate; swept boxes keep fast turns continuous. */
    public static boolean clearAnchored(float from, float to, float clearance, Vec3 weaponFeet, float weaponYaw,
                                        Vec3 userFrom, float userYawFrom, Vec3 userTo, float userYawTo, Predicate<AABB> clear) {
        AABB lastHead = null, lastShaft = null;
        for (int i = 0; i <= 8; i++) {
            // There are nine samples, at p = 0, 1/8, …, 1, with the receiver's feet and yaw
            // interpolated by the same p.
            float p = i / 8f, yaw = userYawFrom + Mth.m_14177_(userYawTo - userYawFrom) * p;
            var pose = anchored(from + (to - from) * p, clearance, weaponFeet, weaponYaw, userFrom.m_165921_(userTo, p), yaw);
            AABB head = worldBounds(HEAD, pose), shaft = worldBounds(SHAFT, pose);
            // Each box is unioned with the previous sample's box to cover the motion between them.
            // Only the first sample is tested alone.
            if (!clear.test(lastHead == null ? head : head.m_82367_(lastHead)) || !clear.test(lastShaft == null ? shaft : shaft.m_82367_(lastShaft))) return false;
            lastHead = head;
            lastShaft = shaft;
        }
        return true;
    }

    private static AABB worldBounds(AABB local, Pose pose) {
        AABB box = null;
        for (int c = 0; c < 8; c++) {
            Vec3 p = new Vec3((c & 1) == 0 ? local.f_82288_ : local.f_82291_, (c & 2) == 0 ? local.f_82289_ : local.f_82292_, (c & 4) == 0 ? local.f_82290_ : local.f_82293_);
            // The pose is already in world space, so corners are scaled straight to blocks without
            // calling `world`.
            Vec3 v = pose.origin.m_82549_(rotate(pose.rotation, p.m_82490_(WEAPON_SCALE * MODEL_UNIT)));
            AABB one = new AABB(v, v);
            box = box == null ? one : box.m_82367_(one);
        }
        return box.m_82400_(0.065);
    }

    private static AABB bounds(AABB local, Pose pose, Vec3 feet, float bodyYaw) {
        AABB box = null;
        for (int c = 0; c < 8; c++) {
            Vec3 p = new Vec3((c & 1) == 0 ? local.f_82288_ : local.f_82291_, (c & 2) == 0 ? local.f_82289_ : local.f_82292_, (c & 4) == 0 ? local.f_82290_ : local.f_82293_);
            // The pose is in model space, so each corner goes through `world` for the given feet
            // and yaw.
            var point = world(pose.origin.m_82549_(rotate(pose.rotation, p.m_82490_(WEAPON_SCALE))), feet, bodyYaw);
            AABB one = new AABB(point, point);
            box = box == null ? one : box.m_82367_(one);
        }
        return box.m_82400_(0.055);
    }

    /** Rejects an outbound path if any start-to-finish box sweep fails the predicate. */
    public static boolean clear(float clearance, Vec3 feet, float bodyYaw, Predicate<AABB> free) {
        AABB lastHead = null, lastShaft = null;
        for (int i = 0; i <= 32; i++) {
            // There are 33 samples, 14/32 of a tick apart, covering the whole outbound window.
            float age = START_TICK + (CATCH_TICK - START_TICK) * i / 32F;
            Pose pose = sample(age, clearance, false);
            AABB head = bounds(HEAD, pose, feet, bodyYaw), shaft = bounds(SHAFT, pose, feet, bodyYaw);
            if (!free.test(lastHead == null ? head : head.m_82367_(lastHead)) || !free.test(lastShaft == null ? shaft : shaft.m_82367_(lastShaft))) return false;
            lastHead = head;
            lastShaft = shaft;
        }
        return true;
    }

    /** Returns the largest space, in steps of 1/20, whose outbound path is clear, or 0. */
    public static float clearance(Vec3 feet, float bodyYaw, Predicate<AABB> free) {
        // Clearance is tried from 1.0 down to 0.0 in steps of 0.05, and the first passing value is
        // returned. A result of 0 comes back both when clearance 0 passes and when no clearance
        // passes.
        for (int i = 20; i >= 0; i--) { float s = i / 20F; if (clear(s, feet, bodyYaw, free)) return s; }
        return 0;
    }
}
