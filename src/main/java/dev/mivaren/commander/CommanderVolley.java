/*
 * Picks a volley target by tracing RANGE blocks along the player's view, steers a group of
 * CommanderEchoEntity rifles toward it over the lock phase, then fires them all once at FIRE_TICK.
 * select builds the instance and stores the hit as a fraction of the target's bounding box, so
 * tick can rebuild the aim point as the target moves. tick must be called with a rising age, and
 * the target, point and resolved fields carry state between calls. Shots that hit the same entity
 * are pooled into one damage call, and the player gets a hit or miss message.
 */
package dev.mivaren.commander;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.WorldCompat;
import dev.mivaren.registry.ModDamageTypes;
import dev.mexer.ivorytyrant.RoyalGuardEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CommanderVolley {

    /**
     * Length of every trace, and the farthest a locked target may be from the player before tick
     * drops it (compared squared, so 1024).
     */
    public static final double RANGE = 32.0;
    /**
     * Damage each hitting rifle adds; fire multiplies it by the number of rifles that hit the same
     * entity, so three hits become one 72-point hit.
     */
    public static final float DAMAGE_PER_RIFLE = 24.0F;
    /**
     * Last age at which tick updates the aim; with updates only on even ages from 0, this gives
     * ten steps: 0, 2, ..., 18.
     */
    public static final int LOCK_TICK = 18;
    public static final int FIRE_TICK = 22;

    public record Aim(float yaw, float pitch) {}

    /**
     * Result of trace: the end or hit point, the nearest living entity hit or null, and surface,
     * which is -1 on an entity hit, the Block.m_49956_ value of the struck block state on a block
     * hit, and 0 otherwise.
     */
    record Trace(Vec3 point, LivingEntity entity, int surface) {
        Trace(Vec3 point, LivingEntity entity) {
            this(point, entity, 0);
        }
    }

    /**
     * UUID of the locked entity; once it is set to null, tick makes no more aim updates.
     */
    private UUID target;
    /**
     * Position of the aim point inside the target's box, each axis from 0 to 1; zero when nothing
     * was selected.
     */
    private final Vec3 fraction;
    /**
     * Refreshed only on a tick where at least one rifle could track, so it keeps the last good aim
     * point.
     */
    private Vec3 point;
    /**
     * Set just before firing so fire runs at most once.
     */
    private boolean resolved;

    private CommanderVolley(UUID target, Vec3 point, Vec3 fraction) {
        this.target = target;
        this.point = point;
        this.fraction = fraction;
    }

    /**
     * On an eligible entity hit, the point is pulled 15% toward the box centre, so an edge hit at
     * x 0 on a box centred at 0.5 becomes 0.075. It is then stored per axis as (point - min) /
     * size, clamped to 0..1; a point 0.15 into a 0.6-wide box gives 0.25. Without an eligible hit,
     * the volley has no target and aims where the trace ended.
     */
    public static CommanderVolley select(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(RANGE));
        Trace trace = trace(player, eye, end);
        if (trace.entity() != null && eligible(player, trace.entity())) {
            AABB box = trace.entity().m_20191_();
            Vec3 point = trace.point().m_165921_(box.m_82399_(), 0.15);
            Vec3 ratio = new Vec3(
                    MathCompat.clamp((point.f_82479_ - box.f_82288_) / box.m_82362_(), 0.0, 1.0),
                    MathCompat.clamp((point.f_82480_ - box.f_82289_) / box.m_82376_(), 0.0, 1.0),
                    MathCompat.clamp((point.f_82481_ - box.f_82290_) / box.m_82385_(), 0.0, 1.0));
            return new CommanderVolley(trace.entity().m_20148_(), point, ratio);
        }
        return new CommanderVolley(null, trace.point(), Vec3.f_82478_);
    }

    public Aim solution(CommanderEchoEntity rifle) {
        return solution(rifle, this.point);
    }

    /**
     * A removed rifle never fires; otherwise it is checked from its position, its visual yaw at
     * partial tick 0 and its carry mode.
     */
    public boolean canFire(ServerPlayer player, CommanderEchoEntity rifle, Aim aim) {
        return !rifle.m_213877_() && canFire(
                player, rifle.m_20182_(), rifle.visualYaw(0.0F), rifle.compactCarry(), aim);
    }

    /**
     * Rejects a null aim or one the figure cannot take at FIRE_TICK, then finds the breech in that
     * pose. The line-of-sight test ends 0.035 short of the aim point along the shot line, so a
     * surface lying exactly at the aim point does not count as blocking.
     */
    private boolean canFire(ServerPlayer player, Vec3 feet, float baseYaw, boolean compact, Aim aim) {
        if (aim == null || !CommanderFigureData.fitsCommand(
                player, feet, baseYaw, aim.yaw(), compact, FIRE_TICK, aim.pitch())) {
            return false;
        }
        CommanderRig.Bone rifle = CommanderRig.pose(compact, 22.0F, FIRE_TICK, aim.pitch()).get("rifle");
        Vec3 chamber = CommanderRig.world(rifle.point(CommanderRig.socket("breech")), feet, aim.yaw());
        Vec3 muzzle = this.point.m_82546_(this.point.m_82546_(chamber).m_82541_().m_82490_(0.035));
        return safeOrigin(player, feet, chamber) && clear(player, chamber, muzzle);
    }

    /**
     * An origin must be in a loaded chunk, must not touch block collision within 0.012, and must
     * be reachable in an unblocked line from 1.4 above the feet, so a breech pushed into a wall is
     * refused.
     */
    static boolean safeOrigin(ServerPlayer player, Vec3 feet, Vec3 chamber) {
        return loaded(player, chamber, chamber)
                && WorldCompat.noBlockCollision(
                        player.m_9236_(), null, new AABB(chamber, chamber).m_82400_(0.012))
                && clear(player, feet.m_82520_(0.0, 1.4, 0.0), chamber);
    }

    static Aim solution(CommanderEchoEntity rifle, Vec3 target) {
        return solution(rifle, target, FIRE_TICK);
    }

    static Aim solution(CommanderEchoEntity rifle, Vec3 target, int shotTick) {
        return solution(rifle.m_20182_(), rifle.m_146908_(), rifle.compactCarry(), target, shotTick);
    }

    /**
     * Starts from 1.45 above the feet and computes yaw as atan2(-dx, dz) and pitch as minus the
     * elevation angle. It then moves the origin to the breech of the pose for that yaw and pitch,
     * and repeats. Returns null if the target is within 0.2 blocks, an angle is not finite, or
     * pitch exceeds 30 degrees either way; a target 3 up and 4 across gives pitch -36.9 and fails.
     */
    private static Aim solution(
            Vec3 feet, float startYaw, boolean compact, Vec3 target, int shotTick) {
        Vec3 eye = feet.m_82520_(0.0, 1.45, 0.0);
        float yaw = startYaw;
        float pitch = 0.0F;
        // Re-aim a few times from the breech position produced by the previous guess.
        for (int i = 0; i < 6; i++) {
            Vec3 muzzle = target.m_82546_(eye);
            if (muzzle.m_82556_() < 0.04) return null;
            yaw = (float) Math.toDegrees(Math.atan2(-muzzle.f_82479_, muzzle.f_82481_));
            pitch = (float) -Math.toDegrees(Math.atan2(
                    muzzle.f_82480_,
                    muzzle.m_165924_()));
            if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 30.0F) return null;
            eye = CommanderRig.world(
                    CommanderRig.pose(compact, shotTick, shotTick, pitch)
                            .get("rifle").point(CommanderRig.socket("breech")),
                    feet, yaw);
        }
        return new Aim(yaw, pitch);
    }

    /**
     * From FIRE_TICK on, it fires once and then does nothing. Before that, only even ages from 0
     * to LOCK_TICK with a live target move the rifles.
     */
    public void tick(ServerPlayer player, List<CommanderEchoEntity> rifles, long age) {
        if (this.resolved) return;
        if (age >= FIRE_TICK) {
            this.resolved = true;
            fire(player, rifles);
            return;
        }
        if (age < 0 || age > LOCK_TICK || age % 2 != 0 || this.target == null) return;

        // Drops the target if it is not found in the level, is not living, is no longer eligible,
        // or is beyond RANGE.
        Entity entity = player.m_284548_().m_8791_(this.target);
        if (!(entity instanceof LivingEntity target)
                || !eligible(player, target) || target.m_20280_(player) > RANGE * RANGE) {
            this.target = null;
            return;
        }
        // Rebuilds the aim point from the stored fraction so it follows the target's current box.
        AABB box = target.m_20191_();
        Vec3 point = new Vec3(
                box.f_82288_ + this.fraction.f_82479_ * box.m_82362_(),
                box.f_82289_ + this.fraction.f_82480_ * box.m_82376_(),
                box.f_82290_ + this.fraction.f_82481_ * box.m_82385_());
        boolean tracking = false;
        for (CommanderEchoEntity rifle : rifles) {
            if (rifle.m_213877_()) continue;
            Aim aim = solution(rifle, point);
            if (aim == null) continue;
            // Each update turns a rifle at most 4 degrees in yaw, using the wrapped difference,
            // and at most 3 in pitch; from yaw 170 toward -170 the difference wraps to 20 and the
            // rifle moves to 174.
            float yaw = rifle.commandYaw()
                    + Mth.m_14036_(Mth.m_14177_(aim.yaw() - rifle.commandYaw()), -4.0F, 4.0F);
            float pitch = rifle.commandPitch()
                    + Mth.m_14036_(aim.pitch() - rifle.commandPitch(), -3.0F, 3.0F);
            // A rifle takes the new angles only if its breech, posed as at FIRE_TICK, has a clear
            // line to the point and the figure fits the pose both now and at FIRE_TICK; other
            // rifles keep their old angles.
            if (!clear(player, CommanderRig.socketWorld(rifle, FIRE_TICK, yaw, pitch, "breech"), point)
                    || !CommanderFigureData.fitsPose(player, rifle, age, yaw, pitch)
                    || !CommanderFigureData.fitsPose(player, rifle, FIRE_TICK, yaw, pitch)) continue;
            rifle.aim(yaw, pitch);
            tracking = true;
        }
        // If no rifle could track, the target is dropped and the rifles keep their last aim.
        if (tracking) this.point = point;
        else this.target = null;
    }

    /**
     * The first rifle to hit and its breech supply the damage source; count is the number of
     * rifles that hit.
     */
    private record Impact(CommanderEchoEntity rifle, Vec3 origin, int count) {}

    /**
     * Each rifle that is not removed, fits its FIRE_TICK pose and has a safe origin shoots along
     * its breech-to-muzzle line; effects play for every such shot, hit or miss.
     */
    private void fire(ServerPlayer player, List<CommanderEchoEntity> rifles) {
        LinkedHashMap<LivingEntity, Impact> impacts = new LinkedHashMap<>();
        for (CommanderEchoEntity rifle : rifles) {
            if (rifle.m_213877_()
                    || !CommanderFigureData.fitsPose(player, rifle, FIRE_TICK, rifle.commandYaw(), rifle.commandPitch())) continue;
            Vec3 breech = CommanderRig.socketWorld(
                    rifle, FIRE_TICK, rifle.commandYaw(), rifle.commandPitch(), "breech");
            Vec3 muzzle = CommanderRig.socketWorld(
                    rifle, FIRE_TICK, rifle.commandYaw(), rifle.commandPitch(), "muzzle");
            if (!safeOrigin(player, rifle.m_20182_(), breech)) continue;
            Vec3 direction = muzzle.m_82546_(breech).m_82541_();
            Trace trace = trace(player, breech, breech.m_82549_(direction.m_82490_(RANGE)));
            CommanderEffects.shot(rifle, breech, muzzle, trace, true);
            if (trace.entity() == null || !eligible(player, trace.entity())) continue;
            // Hits are grouped per entity in first-hit order, so each target takes one damage call
            // for all its rifles instead of several calls in one tick.
            Impact current = impacts.get(trace.entity());
            impacts.put(trace.entity(), current == null
                    ? new Impact(rifle, breech, 1)
                    : new Impact(current.rifle(), current.origin(), current.count() + 1));
        }
        // wounds counts rifles, not targets: two rifles on one target that takes damage add 2.
        int wounds = 0;
        for (Map.Entry<LivingEntity, Impact> impact : impacts.entrySet()) {
            LivingEntity target = impact.getKey();
            Impact hit = impact.getValue();
            if (damage(
                    player, target, hit.rifle(), hit.origin(), DAMAGE_PER_RIFLE * hit.count())) {
                wounds += hit.count();
                MarshalAdvancements.focusedHit(player, target);
            }
        }
        player.m_5661_(Component.m_237110_(wounds > 0
                ? "message.mivaren.commander.volley_hit"
                : "message.mivaren.commander.volley_miss", wounds), true);
    }

    /**
     * The source uses the COMMANDER_VOLLEY damage type, with the rifle as direct entity, the
     * player as cause and origin as position. Success needs the hurt call to return true and
     * health plus absorption to actually fall, so a hit that is accepted but reduced to nothing
     * counts as a miss.
     */
    static boolean damage(
            ServerPlayer player, LivingEntity target, CommanderEchoEntity rifle, Vec3 origin, float amount) {
        DamageSource source = new DamageSource(
                player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(ModDamageTypes.COMMANDER_VOLLEY), rifle, player, origin);
        float before = target.m_21223_() + target.m_6103_();
        if (target.m_6469_(source, amount)
                && target.m_21223_() + target.m_6103_() < before) {
            player.m_21335_(target);
            return true;
        }
        return false;
    }

    /**
     * Excludes the player itself, dead, spectating or unattackable entities, armor stands and
     * allies in either direction. Players are spared if creative, if the server disallows PvP, or
     * if this player may not harm them. Royal guards owned by this player are spared, and so are
     * guards whose online owner is an ally or cannot be harmed; an offline owner leaves the guard
     * targetable. Pets of this player, and pets whose loaded owner is allied or is an unharmable
     * player, are spared too.
     */
    public static boolean eligible(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.m_6084_() || target.m_5833_()
                || !target.m_6097_() || target instanceof ArmorStand
                || player.m_7307_(target) || target.m_7307_(player)) return false;
        if (target instanceof Player other && (other.m_7500_()
                || !player.f_8924_.m_129799_() || !player.m_7099_(other))) return false;
        if (target instanceof RoyalGuardEntity guard) {
            Optional<UUID> guardOwner = guard.ownerId();
            if (guardOwner.isPresent()) {
                UUID id = guardOwner.get();
                ServerPlayer owner = player.f_8924_.m_6846_().m_11259_(id);
                if (id.equals(player.m_20148_()) || owner != null
                        && (player.m_7307_(owner)
                        || !player.f_8924_.m_129799_() || !player.m_7099_(owner))) return false;
            }
        }
        if (target instanceof OwnableEntity pet) {
            if (player.m_20148_().equals(pet.m_21805_())) return false;
            LivingEntity owner = pet.m_269323_();
            if (owner != null && (player.m_7307_(owner)
                    || owner.m_7307_(player) || owner instanceof Player ownerPlayer
                    && (!player.f_8924_.m_129799_() || !player.m_7099_(ownerPlayer)))) return false;
        }
        return true;
    }

    /**
     * Returns a trace at start with no entity when start is unloaded or inside a block. Otherwise
     * it clips against block collision shapes, ignoring fluids, then keeps the nearest living
     * entity hit before the block.
     */
    static Trace trace(ServerPlayer player, Vec3 start, Vec3 end) {
        if (!loaded(player, start, start) || !WorldCompat.noBlockCollision(
                player.m_9236_(), null, new AABB(start, start).m_82400_(0.001))) {
            return new Trace(start, null);
        }
        // Shorten the ray to the part that stays inside loaded chunks.
        if (!loaded(player, start, end)) {
            Vec3 requested = end;
            end = start;
            // Samples about one point per block, so a 32-block ray gives 32 samples; end becomes
            // the last sample whose whole span from start is loaded.
            int steps = (int) Math.ceil(start.m_82554_(requested));
            for (int i = 1; i <= steps; i++) {
                Vec3 candidate = start.m_165921_(requested, i / (double) steps);
                if (!loaded(player, start, candidate)) break;
                end = candidate;
            }
        }
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        LivingEntity closest = null;
        Vec3 point = end;
        double distance = start.m_82557_(end);
        for (LivingEntity candidate : player.m_9236_().m_6443_(
                LivingEntity.class, new AABB(start, end).m_82400_(0.1),
                entity -> entity != player && entity.m_6084_()
                        && !entity.m_5833_() && entity.m_6087_())) {
            // Boxes are grown by 0.025, and a start already inside one counts as a hit at distance
            // 0. A candidate must be closer by more than 1e-8, so in a tie the earlier one stays,
            // and an entity exactly at the block hit loses to the block.
            AABB box = candidate.m_20191_().m_82400_(0.025);
            Optional<Vec3> hit = box.m_82390_(start) ? Optional.of(start) : box.m_82371_(start, end);
            if (hit.isEmpty()) continue;
            double hitDistance = start.m_82557_(hit.get());
            if (hitDistance < distance - 1.0E-8) {
                closest = candidate;
                point = hit.get();
                distance = hitDistance;
            }
        }
        int surface = closest != null ? -1
                : block.m_6662_() == HitResult.Type.BLOCK
                        ? Block.m_49956_(player.m_9236_().m_8055_(block.m_82425_()))
                        : 0;
        return new Trace(point, closest, surface);
    }

    /**
     * Checks every chunk column covering the XZ rectangle between the two points and ignores
     * height; x from 15.9 to 16.1 spans chunks 0 and 1.
     */
    private static boolean loaded(ServerPlayer player, Vec3 start, Vec3 end) {
        BlockPos min = BlockPos.m_274561_(
                Math.min(start.f_82479_, end.f_82479_), 0.0,
                Math.min(start.f_82481_, end.f_82481_));
        BlockPos max = BlockPos.m_274561_(
                Math.max(start.f_82479_, end.f_82479_), 0.0,
                Math.max(start.f_82481_, end.f_82481_));
        for (int x = min.m_123341_() >> 4; x <= max.m_123341_() >> 4; x++)
            for (int z = min.m_123343_() >> 4; z <= max.m_123343_() >> 4; z++) {
                if (!player.m_284548_().m_7232_(x, z)) return false;
            }
        return true;
    }

    /**
     * Fluids never block; an unloaded span counts as blocked.
     */
    static boolean clear(ServerPlayer player, Vec3 start, Vec3 end) {
        return loaded(player, start, end)
                && player.m_9236_().m_45547_(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_()
                        == HitResult.Type.MISS;
    }
}
