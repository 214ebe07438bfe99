/*
 * Reads the rifleman model JSON once when the class loads and turns its clearance box lists into
 * immutable AABB lists, with one list per command animation frame. Placement and command code use
 * it to test whether a figure's boxes fit in the world. To do this, each box is rotated by a yaw,
 * scaled by render_scale/16 and hung from a feet position. The box must then pass the level's
 * m_6857_().m_61935_ check, lie only on m_46805_ positions and avoid block collisions. Static
 * fields initialise in declaration order, so DESIGN must come before SCALE and before the tables
 * that read it.
 */
package dev.mivaren.commander;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.WorldCompat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Loads the regiment model and validates world clearance for its poses. */
public final class CommanderFigureData {
    /**
     * A missing resource or a parse failure throws from the static initialiser, so the class then
     * fails to initialise.
     */
    public static final JsonObject DESIGN = load();
    public static final float SCALE = DESIGN.get("render_scale").getAsFloat();
    /**
     * Each entry under clearance_boxes.ready or .compact is a pair of corner triples
     * [[x,y,z],[x,y,z]] in model units.
     */
    private static final List<AABB> READY = boxes(false);
    private static final List<AABB> COMPACT = boxes(true);
    /**
     * Maps keys built by CommanderMotion.key, such as "ready_22", to frames indexed by command
     * age. Each frame holds a list of boxes.
     */
    private static final Map<String, List<List<AABB>>> MOTION = motion();

    private CommanderFigureData() {}

    private static JsonObject load() {
        // The catch wraps both the null-stream exception and any parse error, so callers only ever
        // see IllegalStateException.
        try (InputStream stream = CommanderFigureData.class.getResourceAsStream("/assets/mivaren/models/armor/commander_rifleman.json")) {
            if (stream == null) throw new IllegalStateException("Missing regiment model");
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception exception) { throw new IllegalStateException("Cannot load regiment model", exception); }
    }

    private static List<AABB> boxes(boolean compact) {
        List<AABB> result = new ArrayList<>();
        for (JsonElement entry : DESIGN.getAsJsonObject("clearance_boxes").getAsJsonArray(compact ? "compact" : "ready")) {
            JsonArray a = entry.getAsJsonArray().get(0).getAsJsonArray(), b = entry.getAsJsonArray().get(1).getAsJsonArray();
            result.add(new AABB(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(),
                    b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble()));
        }
        return List.copyOf(result);
    }

    /**
     * Rotates the four horizontal corners of the model box about the vertical axis and keeps their
     * extremes, so the result is the axis-aligned box that encloses the rotated one. Vertically,
     * model y is flipped: world minY is feet.y - maxY*scale and world maxY is feet.y - minY*scale.
     */
    public static AABB worldBounds(AABB local, Vec3 feet, float yaw) {
        double angle = Math.toRadians(yaw), c = Math.cos(angle), s = Math.sin(angle);
        double scale = SCALE / 16.0F, x0 = Double.POSITIVE_INFINITY, z0 = x0, x1 = Double.NEGATIVE_INFINITY, z1 = x1;
        for (double x : new double[]{local.f_82288_, local.f_82291_}) for (double z : new double[]{local.f_82290_, local.f_82293_}) {
            // Worked case: at yaw 0, c=1 and s=0, giving wx = x*scale and wz = -z*scale. At yaw
            // 90, c≈0 and s=1, giving wx = z*scale and wz = x*scale.
            double wx = (c * x + s * z) * scale, wz = (s * x - c * z) * scale;
            x0 = Math.min(x0, wx); x1 = Math.max(x1, wx); z0 = Math.min(z0, wz); z1 = Math.max(z1, wz);
        }
        return new AABB(feet.f_82479_ + x0, feet.f_82480_ - local.f_82292_ * scale, feet.f_82481_ + z0,
                feet.f_82479_ + x1, feet.f_82480_ - local.f_82289_ * scale, feet.f_82481_ + z1);
    }

    /**
     * The outer key is the motion key, the middle list holds frames in age order, and the inner
     * list holds that frame's boxes.
     */
    private static Map<String, List<List<AABB>>> motion() {
        Map<String, List<List<AABB>>> result = new HashMap<>();
        for (var entry : DESIGN.getAsJsonObject("command_clearance").entrySet()) {
            List<List<AABB>> frames = new ArrayList<>();
            for (JsonElement frame : entry.getValue().getAsJsonArray()) {
                List<AABB> bounds = new ArrayList<>();
                for (JsonElement box : frame.getAsJsonArray()) {
                    JsonArray a = box.getAsJsonArray().get(0).getAsJsonArray(), b = box.getAsJsonArray().get(1).getAsJsonArray();
                    bounds.add(new AABB(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(),
                            b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble()));
                }
                frames.add(List.copyOf(bounds));
            }
            result.put(entry.getKey(), List.copyOf(frames));
        }
        return Map.copyOf(result);
    }

    /**
     * All three tests must pass, and they short-circuit: the m_6857_().m_61935_ check, then
     * m_46805_ for every block between the corners, then WorldCompat.noBlockCollision.
     */
    private static boolean clear(ServerPlayer p, AABB box) {
        ServerLevel level = p.m_284548_();
        if (!level.m_6857_().m_61935_(box)) return false;
        for (var pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
            if (!level.m_46805_(pos)) return false;
        return WorldCompat.noBlockCollision(level, null, box);
    }

    /**
     * Passes pitch 0, so only the precomputed per-frame boxes from MOTION are used.
     */
    public static boolean fitsCommand(ServerPlayer p, Vec3 feet, float initial, float target, boolean compact, int fire) {
        return fitsCommand(p, feet, initial, target, compact, fire, 0f);
    }

    /** Validates every command frame along the turn, using pitch-adjusted bounds when a pitch is given. */
    public static boolean fitsCommand(ServerPlayer p, Vec3 feet, float initial, float target, boolean compact, int fire, float pitch) {
        // Compact carry has no animation, so only the placement box at the feet is checked.
        if (compact) return clear(p, CommanderPlacement.bounds(feet));
        List<List<AABB>> frames = MOTION.get(CommanderMotion.key(compact, fire));
        for (int i = 0; i < frames.size(); i++) {
            // Yaw for frame i moves from initial towards target by m_14177_(target - initial)
            // scaled by turn(i). turn is 0 up to age 1 and reaches 1 at age 17, so frames 0 and 1
            // keep the initial yaw and frames from 17 onward use the full turn.
            float yaw = initial + Mth.m_14177_(target - initial) * CommanderMotion.turn(i);
            // A pitch smaller than .001 in magnitude uses the stored frame. Otherwise CommanderRig
            // builds pitch-adjusted boxes for that frame.
            List<AABB> bounds = Math.abs(pitch) < .001 ? frames.get(i) : CommanderRig.bounds(compact, i, fire, pitch);
            // Each box is grown by .025 on every side. A single blocked box in any frame fails the
            // whole command.
            for (AABB box : bounds) if (!clear(p, worldBounds(box, feet, yaw).m_82400_(.025))) return false;
        }
        return true;
    }

    /** Checks the entity's current command frame, or its resting pose outside the command. */
    public static boolean fitsCommandFrame(ServerPlayer p, CommanderEchoEntity e) {
        float age = e.commandAge(0F);
        // An age below 0 or at least 48 means no command is running, so the resting pose is
        // checked at the visual yaw.
        if (age < 0F || age >= CommanderMotion.DURATION) return fits(p, e.m_20182_(), e.visualYaw(0F), e.compactCarry());
        return fitsPose(p, e, age, e.commandYaw(), e.commandPitch());
    }

    /** Checks one candidate command pose. */
    public static boolean fitsPose(ServerPlayer p, CommanderEchoEntity e, float age, float yaw, float pitch) {
        if (e.compactCarry()) return clear(p, CommanderPlacement.bounds(e.m_20182_()));
        // The frame index is the age clamped to 0..48 and truncated, so age 12.7 reads frame 12.
        List<AABB> bounds = Math.abs(pitch) < .001
                ? MOTION.get(CommanderMotion.key(e.compactCarry(), e.fireTick())).get((int) MathCompat.clamp(age, 0F, (float) CommanderMotion.DURATION))
                : CommanderRig.bounds(e.compactCarry(), age, e.fireTick(), pitch);
        // Builds the target the same way fitsCommand does. The next line blends it from
        // turnFromYaw by turn(age), so this pose matches one frame of the full-turn check. The
        // margin here is .015 rather than .025.
        float target = e.commandYaw() + Mth.m_14177_(yaw - e.commandYaw());
        float visualYaw = e.turnFromYaw() + (target - e.turnFromYaw()) * CommanderMotion.turn(age);
        for (AABB box : bounds) if (!clear(p, worldBounds(box, e.m_20182_(), visualYaw).m_82400_(.015))) return false;
        return true;
    }

    /**
     * Resting-pose check that runs the same three tests as clear, inline, on each ready box grown
     * by .008.
     */
    public static boolean fits(ServerPlayer player, Vec3 feet, float yaw, boolean compact) {
        if (compact) return clear(player, CommanderPlacement.bounds(feet));
        ServerLevel level = player.m_284548_();
        for (AABB local : (compact ? COMPACT : READY)) {
            AABB box = worldBounds(local, feet, yaw).m_82400_(.008);
            if (!level.m_6857_().m_61935_(box)) return false;
            for (var pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
                if (!level.m_46805_(pos)) return false;
            if (!WorldCompat.noBlockCollision(level, null, box)) return false;
        }
        return true;
    }
}
