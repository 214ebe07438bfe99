/*
 * Runs a server-side charge ability that moves each player through WINDUP, DASH and RECOVERY,
 * keeping per-player state in ACTIVE under the player's UUID. activate checks a request and stores
 * a new Charge, and the server tick event then advances every entry through tickPlayer. Each dash
 * tick measures the player's real movement since previous, sweeps the path ahead with
 * firstContact, adds the forward progress to distance and turns it into power, and ends the dash
 * on an entity hit, a block or a miss. State changes go out through sync, and event handlers scale
 * damage, cancel knockback and drop entries on logout, dimension change, clone and server stop.
 */
package dev.mivaren.taran.combat;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.taran.TaranConfig;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.network.TaranNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class TaranCharge {
    /**
     * Phase codes kept in Charge.phase; IDLE is also what callers see when a player has no entry
     * in ACTIVE.
     */
    public static final int IDLE = 0;
    public static final int WINDUP = 1;
    public static final int DASH = 2;
    public static final int RECOVERY = 3;
    /**
     * Outcome codes kept in Charge.outcome; NONE and IDLE share the value 0 but are read from
     * different fields.
     */
    public static final int NONE = 0;
    public static final int ENTITY_HIT = 1;
    public static final int BLOCKED = 2;
    public static final int MISS = 3;
    public static final int INTERRUPTED = 4;
    /**
     * Compared against Charge.ticks, which is reset to 0 at each phase change, so each limit
     * counts ticks within its own phase.
     */
    public static final int WINDUP_TICKS = 10;
    public static final int DASH_TICKS = 12;
    /**
     * Persistent-data keys: NEXT_USE holds the now() time at which the ability is available again,
     * LAST_REQUEST the time of the last request.
     */
    private static final String NEXT_USE = "taranarmor.next_use";
    private static final String LAST_REQUEST = "taranarmor.last_request";
    /**
     * Entries are added only by activate and removed when recovery finishes, on interrupt, logout,
     * clone and server stop.
     */
    private static final Map<UUID, Charge> ACTIVE = new HashMap<>();

    private static long now(final ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    public static int cooldown(final ServerPlayer player) {
        // Remaining ticks until NEXT_USE, clamped to 0..2400; for example NEXT_USE 1000 at time
        // 940 gives 60, and a time past NEXT_USE gives 0.
        return (int) Mth.m_14036_(player.getPersistentData().m_128454_(NEXT_USE) - now(player), 0.0F, 2400.0F);
    }

    /**
     * phase, outcome and power return the idle defaults when the player has no charge.
     */
    public static int phase(final Player player) {
        final Charge charge = ACTIVE.get(player.m_20148_());
        return charge == null ? IDLE : charge.phase;
    }

    public static int outcome(final Player player) {
        final Charge charge = ACTIVE.get(player.m_20148_());
        return charge == null ? NONE : charge.outcome;
    }

    public static float power(final Player player) {
        final Charge charge = ACTIVE.get(player.m_20148_());
        return charge == null ? 0.0F : charge.power;
    }

    public static float power(final double distance, final double fullDistance) {
        return ChargeMath.power(distance, fullDistance);
    }

    public static void activate(final ServerPlayer player) {
        final long current = now(player);
        final var persistent = player.getPersistentData();
        // Ignore repeated requests arriving within a few ticks of each other
        if (persistent.m_128441_(LAST_REQUEST)
                && current - persistent.m_128454_(LAST_REQUEST) < 5L) {
            return;
        }
        // Stamped before any other check, so a rejected request still opens the 5-tick window:
        // requests at 100 and 104 mean the second is ignored, while one at 105 is handled.
        persistent.m_128356_(LAST_REQUEST, current);
        // An entry in any phase, including RECOVERY, blocks a new charge.
        if (ACTIVE.containsKey(player.m_20148_()) || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        if (!TaranItems.fullSet(player)) {
            message(player, "fullset");
            return;
        }
        if (cooldown(player) > 0) {
            // Rounds up to whole seconds at 20 ticks each: 21 ticks give 40 / 20 = 2, 20 ticks
            // give 1.
            message(player, "cooldown", (cooldown(player) + 19) / 20);
            return;
        }
        if (!canCharge(player)) {
            message(player, "ground");
            return;
        }
        if (player.m_6117_()) {
            message(player, "hands");
            return;
        }
        final Charge charge = new Charge(player);
        ACTIVE.put(player.m_20148_(), charge);
        // The cooldown starts at activation, so a charge that is interrupted later still uses it
        // up.
        persistent.m_128356_(NEXT_USE, current + TaranConfig.cooldownTicks());
        sound(player, SoundEvents.f_12311_, 0.75F, 0.70F);
        sync(player, charge);
    }

    private static void message(final ServerPlayer player, final String key, final Object... args) {
        player.m_5661_(Component.m_237110_("message.taranarmor." + key, args), true);
    }

    public static boolean canCharge(final Player player) {
        return supported(player) && !player.m_20159_() && !player.m_20072_()
                && !player.m_20077_() && !player.m_21255_() && !player.m_150110_().f_35935_
                && !player.m_5803_();
    }

    private static boolean supported(final Player player) {
        final AABB box = player.m_20191_();
        // Thin slab just below the feet to detect ground support
        final AABB sensor = new AABB(box.f_82288_ + .01D, box.f_82289_ - .08D, box.f_82290_ + .01D,
                box.f_82291_ - .01D, box.f_82289_, box.f_82293_ - .01D);
        return player.m_20096_() || player.m_9236_().m_186434_(player, sensor).iterator().hasNext();
    }

    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event) {
        for (final ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            tickPlayer(player);
        }
    }

    public static void tickPlayer(final ServerPlayer player) {
        final Charge charge = ACTIVE.get(player.m_20148_());
        if (charge == null) {
            // Players wearing the full set but not charging get an IDLE state every 10 ticks,
            // which carries the current cooldown to them and their trackers.
            if (player.f_19797_ % 10 == 0 && TaranItems.fullSet(player)) {
                sync(player, null);
            }
            return;
        }
        // Any of these ends the charge at once through interrupt, with no recovery phase.
        if (!player.m_6084_() || player.m_5833_() || !TaranItems.fullSet(player) || player.m_20159_()
                || player.m_150110_().f_35935_ || player.m_21255_()
                || player.m_20072_() || player.m_20077_()) {
            interrupt(player);
            return;
        }

        // Counted before the phase logic, so the first windup tick is 1, the sounds play on ticks
        // 4 and 8 and the dash starts on tick 10.
        charge.ticks++;
        if (Boolean.getBoolean("taranarmor.trace")) {
            LogUtils.getLogger().info(
                    "TARAN_STEP phase={} outcome={} tick={} pos={} ground={} velocity={} distance={} power={}",
                    charge.phase, charge.outcome, charge.ticks, player.m_20182_(), player.m_20096_(), player.m_20184_(),
                    charge.distance, charge.power);
        }
        if (charge.phase == WINDUP) {
            if (charge.ticks == 4) {
                sound(player, SoundEvents.f_12312_, 0.45F, 1.0F);
            }
            if (charge.ticks == 8) {
                sound(player, SoundEvents.f_12011_, 0.50F, 0.70F);
            }
            // Losing support during windup goes to RECOVERY with INTERRUPTED, unlike interrupt,
            // which removes the entry outright.
            if (!supported(player)) {
                recover(player, charge, INTERRUPTED);
            } else if (charge.ticks >= WINDUP_TICKS) {
                // The dash direction is taken from the view at this moment and previous is reset,
                // so the first dash tick measures movement from here; drive then applies velocity
                // on this same tick.
                charge.phase = DASH;
                charge.ticks = 0;
                charge.previous = player.m_20182_();
                charge.direction = horizontal(player.m_146908_());
                sound(player, SoundEvents.f_11874_, 0.60F, 0.60F);
                drive(player, charge);
            }
        } else if (charge.phase == DASH) {
            final Vec3 actualDelta = player.m_20182_().m_82546_(charge.previous);
            final Vec3 horizontalDelta = new Vec3(actualDelta.f_82479_, 0.0D, actualDelta.f_82481_);
            // Movement far beyond the dash speed or backwards means the dash was disturbed
            final double maximumMovementSquared = Math.max(2.50D, TaranConfig.speed() * 2.50D);
            if (actualDelta.m_82556_() > maximumMovementSquared * maximumMovementSquared
                    || horizontalDelta.m_82526_(charge.direction) < -0.30D) {
                interrupt(player);
                return;
            }
            // The sweep runs from last tick's position to 0.4 past the current one, catching
            // contacts passed between ticks and just ahead.
            final Contact contact = firstContact(player, charge.previous,
                    player.m_20182_().m_82549_(charge.direction.m_82490_(.40D)));
            // Only forward movement counts, not sideways drift; a contact caps it, so moving 1.2
            // forward with the contact 0.7 ahead adds 0.7.
            double horizontalProgress = Math.max(0.0D, horizontalDelta.m_82526_(charge.direction));
            if (contact != null) {
                final Vec3 toContact = contact.point().m_82546_(charge.previous);
                final double contactProgress = Math.max(0.0D,
                        new Vec3(toContact.f_82479_, 0.0D, toContact.f_82481_).m_82526_(charge.direction));
                horizontalProgress = Math.min(horizontalProgress, contactProgress);
            }
            charge.distance += horizontalProgress;
            charge.power = power(charge.distance, TaranConfig.fullPowerDistance());
            // Entity contact is checked first; firstContact already returned whichever of block or
            // entity came earlier along the path.
            if (contact != null && contact.entity() != null) {
                impact(player, contact.entity(), charge.power, charge.direction);
                recover(player, charge, ENTITY_HIT);
            } else if (contact != null && contact.blocked()) {
                recover(player, charge, BLOCKED);
            } else if (charge.ticks >= DASH_TICKS || charge.distance >= 13.0D || !supported(player)) {
                recover(player, charge, MISS);
            } else {
                // Allow a small amount of steering towards the player's view each tick
                final float desired = (float) (Math.atan2(-charge.direction.f_82479_, charge.direction.f_82481_)
                        * 180.0D / Math.PI);
                final float turn = Mth.m_14036_(Mth.m_14177_(player.m_146908_() - desired), -3.0F, 3.0F);
                charge.direction = horizontal(desired + turn);
                drive(player, charge);
            }
            // Updated after every branch, so the next dash tick measures only that tick's
            // movement.
            charge.previous = player.m_20182_();
        } else if (charge.ticks >= recoveryTicks(charge.outcome)) {
            ACTIVE.remove(player.m_20148_());
            sync(player, null);
            return;
        }
        // Every other path sends the updated charge each tick.
        sync(player, charge);
    }

    /**
     * ENTITY_HIT, and NONE if it ever reached here, use the hit duration.
     */
    private static int recoveryTicks(final int outcome) {
        if (outcome == BLOCKED) {
            return TaranConfig.blockedRecoveryTicks();
        }
        if (outcome == INTERRUPTED || outcome == MISS) {
            return TaranConfig.missRecoveryTicks();
        }
        return TaranConfig.hitRecoveryTicks();
    }

    @SubscribeEvent
    public static void reduceIncomingDamage(final LivingDamageEvent.Pre event) {
        // Ignores damage to anyone without the full set, non-positive damage and sources carrying
        // the tag. Multipliers come from AegisConfig per phase; IDLE and RECOVERY keep full
        // damage.
        if (!(event.getEntity() instanceof final ServerPlayer player) || !TaranItems.fullSet(player)
                || event.getNewDamage() <= 0.0F || event.getSource().m_269533_(DamageTypeTags.f_268490_)) {
            return;
        }
        final int phase = phase(player);
        final float multiplier = phase == WINDUP ? AegisConfig.taranWindupDamageMultiplier()
                : phase == DASH ? AegisConfig.taranDashDamageMultiplier() : 1.0F;
        event.setNewDamage(event.getNewDamage() * multiplier);
    }

    @SubscribeEvent
    public static void lockKnockback(final LivingKnockBackEvent event) {
        // Knockback is cancelled only in the phases TaranDefense.locksKnockback accepts, WINDUP
        // and DASH.
        if (event.getEntity() instanceof final ServerPlayer player
                && TaranItems.fullSet(player) && TaranDefense.locksKnockback(phase(player))) {
            event.setCanceled(true);
        }
    }

    /**
     * Ends the dash as BLOCKED when the block the player would enter fails either level check or
     * the collision-adjusted velocity is nearly zero (below .025); otherwise sets that velocity.
     */
    private static void drive(final ServerPlayer player, final Charge charge) {
        final Vec3 velocity = charge.direction.m_82490_(TaranConfig.speed());
        final Vec3 safeVelocity = safeMotion(player, velocity);
        final BlockPos nextBlock = BlockPos.m_274446_(player.m_20182_().m_82549_(safeVelocity));
        if (!player.m_284548_().m_46805_(nextBlock)
                || !player.m_9236_().m_6857_().m_61937_(nextBlock)
                || safeVelocity.m_165925_() < .025D) {
            recover(player, charge, BLOCKED);
            return;
        }
        // Vertical speed is held at -0.08 or lower so the dash keeps pressing downward.
        motion(player, new Vec3(safeVelocity.f_82479_,
                Math.min(-.08D, player.m_20184_().f_82480_), safeVelocity.f_82481_));
        // Two vent points 1.1 up and 0.4 behind, offset 0.22 to each side along direction turned a
        // quarter turn.
        final Vec3 ventBase = player.m_20182_().m_82520_(0.0D, 1.10D, 0.0D)
                .m_82546_(charge.direction.m_82490_(.40D));
        final Vec3 side = new Vec3(charge.direction.f_82481_, 0.0D, -charge.direction.f_82479_).m_82490_(.22D);
        for (final int direction : new int[] { -1, 1 }) {
            final Vec3 point = ventBase.m_82549_(side.m_82490_(direction));
            player.m_284548_().m_8767_(ParticleTypes.f_175834_, point.f_82479_, point.f_82480_, point.f_82481_, 1,
                    .015D, .015D, .015D, .015D);
            player.m_284548_().m_8767_(ParticleTypes.f_123762_, point.f_82479_, point.f_82480_, point.f_82481_, 1,
                    .03D, .03D, .03D, .01D);
        }
    }

    public static Vec3 safeMotion(final Player player, final Vec3 desired) {
        // drive treats a near-zero result from this collision adjustment as blocked.
        return Entity.m_198894_(player, desired, player.m_20191_(),
                player.m_9236_(), List.of());
    }

    public static Contact firstContact(final ServerPlayer attacker, final Vec3 from, final Vec3 to) {
        // Returns null when the sweep is longer than 2.5 (6.25 squared) or has no length. The ray
        // runs at half the attacker's height; a block hit becomes the first candidate, and a
        // living entity replaces the current nearest only when it is earlier along the path by
        // more than 1e-6, so ties go to the block.
        if (to.m_82557_(from) > 6.25D) {
            return null;
        }
        final Vec3 start = from.m_82520_(0.0D, attacker.m_20206_() * .50D, 0.0D);
        final Vec3 end = to.m_82520_(0.0D, attacker.m_20206_() * .50D, 0.0D);
        final Vec3 segment = end.m_82546_(start);
        if (segment.m_82556_() < 1.0E-8D) {
            return null;
        }

        final BlockHitResult block = attacker.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
        Contact nearest = block.m_6662_() == HitResult.Type.MISS ? null
                : new Contact(null, parameter(start, segment, block.m_82450_()), block.m_82450_(), true);

        // The attacker's box moved to from, stretched along the sweep and slightly inflated,
        // bounds which entities are tested.
        final AABB searchBox = attacker.m_20191_().m_82383_(from.m_82546_(attacker.m_20182_()))
                .m_82369_(to.m_82546_(from)).m_82377_(.45D, .05D, .45D);
        for (final LivingEntity candidate : attacker.m_9236_().m_6443_(LivingEntity.class, searchBox,
                target -> canHit(attacker, target))) {
            // Targets are widened by .35 horizontally and by .35 of the attacker's height
            // vertically, making contact more forgiving.
            final AABB area = candidate.m_20191_()
                    .m_82377_(.35D, attacker.m_20206_() * .35D, .35D);
            // A start already inside the widened box counts as contact at parameter 0.
            final Optional<Vec3> point = area.m_82390_(start) ? Optional.of(start) : area.m_82371_(start, end);
            if (point.isEmpty() || !attacker.m_142582_(candidate)) {
                continue;
            }
            final double candidateParameter = parameter(start, segment, point.get());
            if (nearest == null || candidateParameter + 1.0E-6D < nearest.parameter()) {
                nearest = new Contact(candidate, candidateParameter, point.get(), false);
            }
        }
        return nearest;
    }

    private static double parameter(final Vec3 start, final Vec3 segment, final Vec3 point) {
        // Projects the point onto the segment as a fraction clamped to 0..1: start at the origin,
        // segment (2,0,0) and point (1.5,1,0) give 3 / 4 = 0.75.
        return MathCompat.clamp(point.m_82546_(start).m_82526_(segment) / segment.m_82556_(), 0.0D, 1.0D);
    }

    public static LivingEntity firstTarget(final ServerPlayer attacker, final Vec3 from, final Vec3 to) {
        final Contact contact = firstContact(attacker, from, to);
        return contact == null ? null : contact.entity();
    }

    public static boolean canHit(final ServerPlayer attacker, final LivingEntity target) {
        // Excludes the attacker, targets failing the first two checks, armor stands, either side's
        // m_7307_ relation and tamed animals.
        if (target == attacker || !target.m_6084_() || target.m_5833_() || target instanceof ArmorStand
                || attacker.m_7307_(target) || target.m_7307_(attacker)
                || target instanceof TamableAnimal tamed && tamed.m_21824_()) {
            return false;
        }
        // Any remaining non-player can be hit; a player also needs to fail m_7500_ and pass the
        // server flag and the attacker's m_7099_ check.
        return !(target instanceof Player other) || !other.m_7500_()
                && attacker.f_8924_.m_129799_() && attacker.m_7099_(other);
    }

    public static void impact(final ServerPlayer owner, final LivingEntity primary) {
        // Hits with zero power, pushing along the owner's current facing.
        impact(owner, primary, 0.0F, horizontal(owner.m_146908_()));
    }

    public static void impact(final ServerPlayer owner, final LivingEntity primary, final float power,
            final Vec3 direction) {
        if (!canHit(owner, primary)) {
            return;
        }
        // The primary target is pushed away from the owner's position.
        hit(owner, primary, (float) TaranConfig.primaryDamage(power),
                TaranConfig.primaryKnockback(power), owner.m_20182_());
        // Secondary targets must lie within a cone in front of the primary target
        final double cone = Math.cos(Math.toRadians(50.0D));
        for (final LivingEntity other : owner.m_9236_().m_6443_(LivingEntity.class,
                primary.m_20191_().m_82377_(2.5D, 1.2D, 2.5D),
                target -> target != primary && canHit(owner, target))) {
            final Vec3 offset = other.m_20182_().m_82546_(primary.m_20182_());
            final Vec3 flat = new Vec3(offset.f_82479_, 0.0D, offset.f_82481_);
            if (flat.m_82556_() > 6.25D || Math.abs(offset.f_82480_) > 2.0D || flat.m_82556_() < 1.0E-5D
                    || flat.m_82541_().m_82526_(direction) < cone || !owner.m_142582_(other)) {
                continue;
            }
            hit(owner, other, (float) TaranConfig.secondaryDamage(power),
                    TaranConfig.secondaryKnockback(power), primary.m_20182_());
        }
        // Power 0.5 gives 10 + 4 = 14 particles, power 1 gives 18.
        final int particles = 10 + Math.round(power * 8.0F);
        owner.m_284548_().m_8767_(ParticleTypes.f_123759_, primary.m_20185_(), primary.m_20186_() + .80D,
                primary.m_20189_(), particles, .40D, .30D, .40D, .06D);
        // Power 1 gives volume 0.80 and pitch 0.97.
        sound(owner, SoundEvents.f_11668_, 0.65F + power * 0.15F, 1.15F - power * 0.18F);
        // Each of the four worn armor pieces takes 1 durability per impact, however many targets
        // are hit.
        for (final EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            owner.m_6844_(slot).m_41622_(1, owner, wearer -> wearer.m_21166_(slot));
        }
    }

    private static void hit(final ServerPlayer owner, final LivingEntity target, final float damage,
            final double knockback, final Vec3 source) {
        // Knockback is applied only when the damage call returns true; a target sitting on the
        // source point is pushed along the owner's facing.
        if (target.m_6469_(owner.m_269291_().m_269075_(owner), damage)) {
            var away = target.m_20182_().m_82546_(source);
            if (away.m_165925_() < 1.0E-3D) {
                away = horizontal(owner.m_146908_());
            }
            target.m_147240_(knockback, -away.f_82479_, -away.f_82481_);
            target.f_19864_ = true;
        }
    }

    private static void recover(final ServerPlayer player, final Charge charge, final int outcome) {
        // Only the first outcome counts; later calls during RECOVERY do nothing.
        if (charge.phase == RECOVERY) {
            return;
        }
        charge.phase = RECOVERY;
        charge.ticks = 0;
        charge.outcome = outcome;
        // Stops horizontal motion and keeps only downward vertical speed.
        motion(player, new Vec3(0.0D, Math.min(0.0D, player.m_20184_().f_82480_), 0.0D));
        if (outcome == BLOCKED) {
            sound(player, SoundEvents.f_12346_, 0.70F, 0.75F);
        } else {
            sound(player, SoundEvents.f_12312_, 0.55F,
                    outcome == ENTITY_HIT ? 0.65F : 0.95F);
        }
        if (outcome == ENTITY_HIT || outcome == BLOCKED) {
            final Vec3 forward = charge.direction;
            final Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            // Hits vent 4 particles per side and blocks 2; MISS and INTERRUPTED vent none.
            final int count = outcome == ENTITY_HIT ? 4 : 2;
            for (final int sign : new int[] { -1, 1 }) {
                final Vec3 vent = player.m_20182_().m_82520_(0.0D, 1.12D, 0.0D)
                        .m_82549_(forward.m_82490_(.55D)).m_82549_(side.m_82490_(sign * .43D));
                player.m_284548_().m_8767_(ParticleTypes.f_123796_, vent.f_82479_, vent.f_82480_, vent.f_82481_,
                        count, .07D, .04D, .07D, .015D);
            }
        }
    }

    public static void cancel(final ServerPlayer player) {
        interrupt(player);
    }

    private static void interrupt(final ServerPlayer player) {
        // The entry is removed at once; the removed charge is set to IDLE and INTERRUPTED only so
        // this one last sync reports that outcome.
        final Charge removed = ACTIVE.remove(player.m_20148_());
        if (removed != null) {
            removed.phase = IDLE;
            removed.ticks = 0;
            removed.outcome = INTERRUPTED;
            // Horizontal motion stops and vertical speed is kept as it is.
            motion(player, new Vec3(0.0D, player.m_20184_().f_82480_, 0.0D));
            sync(player, removed);
        }
    }

    private static void motion(final ServerPlayer player, final Vec3 motion) {
        player.m_20256_(motion);
        // Besides setting velocity, sends a motion packet over the player's connection when one
        // exists.
        if (player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        }
    }

    private static void sound(final ServerPlayer player, final SoundEvent sound, final float volume,
            final float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static void sync(final ServerPlayer player, final Charge charge) {
        // Velocity is sent only during DASH; every other state sends zero.
        final Vec3 velocity = charge != null && charge.phase == DASH
                ? player.m_20184_() : Vec3.f_82478_;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new TaranNetwork.State(
                player.m_19879_(), charge == null ? IDLE : charge.phase,
                charge == null ? NONE : charge.outcome, charge == null ? 0 : charge.ticks,
                cooldown(player), TaranConfig.cooldownTicks(),
                charge == null ? 0.0F : charge.power, (float) velocity.f_82479_, (float) velocity.f_82481_));
    }

    public static Vec3 horizontal(final float yaw) {
        // A unit vector on the horizontal plane: yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(Math.toRadians(yaw)), 0.0D, Math.cos(Math.toRadians(yaw)));
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the entry without sending any state.
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof final ServerPlayer player) {
            interrupt(player);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(final PlayerEvent.Clone event) {
        ACTIVE.remove(event.getEntity().m_20148_());
        // Copies NEXT_USE from the old player so respawning keeps the remaining cooldown.
        event.getEntity().getPersistentData().m_128356_(NEXT_USE,
                event.getOriginal().getPersistentData().m_128454_(NEXT_USE));
    }

    @SubscribeEvent
    public static void shutdown(final ServerStoppedEvent event) {
        ACTIVE.clear();
    }

    /**
     * Per-player mutable charge state, starting in WINDUP with previous and direction taken from
     * the player when created; distance sums forward progress and power is derived from it.
     */
    public static final class Charge {
        public int phase = WINDUP;
        public int ticks;
        public int outcome = NONE;
        public Vec3 previous;
        public Vec3 direction;
        public double distance;
        public float power;

        Charge(final Player player) {
            this.previous = player.m_20182_();
            this.direction = horizontal(player.m_146908_());
        }
    }

    /**
     * parameter is the 0..1 fraction along the swept segment; block hits carry a null entity and
     * blocked true.
     */
    public record Contact(LivingEntity entity, double parameter, Vec3 point, boolean blocked) { }

    private TaranCharge() { }
}
