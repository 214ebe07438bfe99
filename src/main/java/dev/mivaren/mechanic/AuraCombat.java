/*
 * Runs a timed aura mode for each player on the server, keyed by player UUID in shared static
 * maps. toggle spends full progress and opens a Session, tick advances it once per level time and
 * ends it when active fails, and attack opens a swing that tick resolves CONTACT ticks later
 * through strike. strike picks one aimed primary target and up to SPLASH_LIMIT nearby secondary
 * targets, damages them, and sends an effect payload. State snapshots go to the wearer and its
 * trackers on each change and every fourth tick.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.AuraCombatPayload;
import dev.mivaren.network.AuraEffectPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server authority for the aura: Aura Pressure only. */
@Mod.EventBusSubscriber(modid = "mivaren")
public final class AuraCombat {
    public static final int DURATION = 200, STARTUP = 8, CONTACT = 4, ATTACK_PERIOD = 16, SPLASH_LIMIT = 3;
    public static final double REACH = 5.0, AIM_MARGIN = 0.18, SPLASH_RADIUS = 1.6;
    public static final float DAMAGE = 24.0f, SECONDARY = 0.3f;
    private static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.m_135785_(
            Registries.f_268580_, MivaRen.id("aura_pressure"));
    /**
     * One Session per player UUID; an entry is removed by cancel, disconnect or clear, not when
     * its time runs out, so tick removes it on the first tick that active fails.
     */
    private static final Map<UUID, Session> STATES = new HashMap<>();
    /**
     * Last accepted press sequence per player, kept across sessions so a repeated packet is never
     * replayed as a new swing.
     */
    private static final Map<UUID, Integer> SEQUENCES = new HashMap<>();
    /**
     * Shared by all players and only increased, so the first effect payload carries 1; clear does
     * not reset it.
     */
    private static long effectSequence;

    private AuraCombat() {}

    private static boolean valid(ServerPlayer p) {
        return AuraProgress.ready(p) && !p.m_20159_() && !p.m_5803_();
    }

    /**
     * A session also ends when the wearer changes dimension or fails valid, not only when the time
     * reaches end.
     */
    public static boolean active(ServerPlayer p) {
        Session s = STATES.get(p.m_20148_());
        return s != null && valid(p) && s.dimension.equals(p.m_9236_().m_46472_())
                && p.m_9236_().m_46467_() < s.end;
    }

    public static int remaining(ServerPlayer p) {
        Session s = STATES.get(p.m_20148_());
        // For example, with end 300 and time 250 this returns 50; an inactive session reports 0.
        return active(p) ? (int) Math.max(0L, s.end - p.m_9236_().m_46467_()) : 0;
    }

    public static AuraCombatPayload snapshot(ServerPlayer p) {
        Session s = STATES.get(p.m_20148_());
        long now = p.m_9236_().m_46467_();
        // An inactive player gets zeros with -1 in the attack slot, which matches the no-attack
        // value of a live session.
        if (!active(p)) return new AuraCombatPayload(p.m_19879_(), 0, 0, -1, 0, 0);
        // The startup field counts down, so with started 100 and time 103 it is 5, and the attack
        // field is the age of the current swing capped at ATTACK_PERIOD.
        return new AuraCombatPayload(p.m_19879_(), remaining(p),
                (int) Math.max(0L, s.started + STARTUP - now),
                s.attackStarted < 0L ? -1 : (int) Math.min(ATTACK_PERIOD, now - s.attackStarted),
                s.serial, s.variant);
    }

    public static void toggle(ServerPlayer p) {
        // An existing entry is removed even if it has already expired, so a toggle on a stale
        // session only clears it and does not start a new one.
        if (STATES.containsKey(p.m_20148_())) {
            cancel(p);
            AuraProgress.syncNow(p);
            return;
        }
        if (!valid(p)) return;
        // Progress is spent only after valid passes, so a refused start costs nothing.
        if (!AuraProgress.consumeFull(p)) {
            p.m_5661_(Component.m_237115_("message.mivaren.aura.need_full"), true);
            return;
        }
        p.m_5810_();
        long now = p.m_9236_().m_46467_();
        STATES.put(p.m_20148_(), new Session(p, now));
        send(p);
        AuraProgress.syncNow(p);
    }

    public static void attack(ServerPlayer p, int sequence) {
        Integer previous = SEQUENCES.get(p.m_20148_());
        if (!GravitonBalance.isNewPressSequence(sequence, previous)) return;
        // The sequence is stored before the active check, so presses made while inactive are still
        // used up.
        SEQUENCES.put(p.m_20148_(), sequence);
        if (!active(p)) return;
        Session s = STATES.get(p.m_20148_());
        long now = p.m_9236_().m_46467_();
        // With started 100 and end 300, swings are accepted from time 108 onward, at most one per
        // 16 ticks, and none from 296 because their contact tick would reach end.
        if (now < s.started + STARTUP || now < s.nextAttack || now + CONTACT >= s.end) return;
        s.attackStarted = now;
        s.nextAttack = now + ATTACK_PERIOD;
        s.resolved = false;
        s.recoverySent = false;
        // Variants cycle 0, 1, 2 by serial, so the fourth swing reuses variant 0.
        s.variant = s.serial % 3;
        s.serial++;
        s.attackOrigin = p.m_20182_();
        send(p);
    }

    public static void tick(ServerPlayer p) {
        Session s = STATES.get(p.m_20148_());
        if (s == null) return;
        if (!active(p)) {
            cancel(p);
            AuraProgress.syncNow(p);
            return;
        }
        long now = p.m_9236_().m_46467_();
        // Guards against running a second time within the same level time.
        if (s.lastTick == now) return;
        s.lastTick = now;
        p.m_5810_();
        // Activation happens once, on the first tick at or past started + STARTUP, and pushes
        // nearby targets away.
        if (!s.activated && now >= s.started + STARTUP) {
            s.activated = true;
            repel(p);
            PrimeAdvancements.activated(p);
            send(p);
        }
        if (s.attackStarted >= 0L && !s.resolved && now >= s.attackStarted + CONTACT) {
            s.resolved = true;
            // The swing lands only if the player is within 3 blocks of where it began, since 9.0
            // is 3 squared; otherwise it resolves with no strike and no effect.
            if (p.m_20182_().m_82557_(s.attackOrigin) <= 9.0) strike(p);
        }
        // A swing begun at 120 resolves at 124 and sends its recovery snapshot at 136.
        if (s.attackStarted >= 0L && !s.recoverySent && now >= s.nextAttack) {
            s.recoverySent = true;
            send(p);
        }
        if (now % 4L == 0L) send(p);
    }

    public static void cancel(ServerPlayer p) {
        // Sends only when an entry was removed, and the snapshot then reports the inactive state.
        if (STATES.remove(p.m_20148_()) != null) send(p);
    }

    public static void disconnect(ServerPlayer p) {
        cancel(p);
        SEQUENCES.remove(p.m_20148_());
    }

    public static void clear() {
        STATES.clear();
        SEQUENCES.clear();
    }

    private static void send(ServerPlayer p) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, snapshot(p));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        // A player who starts tracking an active wearer gets the wearer's current state at once
        // instead of waiting for the next periodic send.
        if (e.getEntity() instanceof ServerPlayer observer && e.getTarget() instanceof ServerPlayer wearer && active(wearer))
            PacketDistributor.sendToPlayer(observer, snapshot(wearer));
    }

    private static boolean eligible(ServerPlayer p, LivingEntity target) {
        return target != p && target.m_6084_() && !target.m_213877_() && !target.m_5833_()
                && AuraProgress.eligible(p, target);
    }

    private static void repel(ServerPlayer p) {
        Vec3 origin = p.m_146892_();
        List<LivingEntity> near = p.m_284548_().m_6443_(LivingEntity.class,
                p.m_20191_().m_82400_(2.5), v -> eligible(p, v));
        // Nearest targets are pushed first, up to 12; skipped targets do not count toward that
        // limit.
        near.sort(Comparator.comparingDouble(v -> v.m_20280_(p)));
        int count = 0;
        for (LivingEntity target : near) {
            if (count >= 12) break;
            // Absorb-only bosses are never shoved.
            if (ParallaxCombat.isAbsorbOnlyBoss(target)) continue;
            Vec3 contact = TitanMeleeTargeting.nearest(target.m_20191_(), origin);
            // 6.25 is 2.5 squared, matching the 2.5 used to grow the search box, and a target
            // needs a clear line from the eye to its nearest point.
            if (contact.m_82557_(origin) > 6.25
                    || !TitanMeleeTargeting.clear(p, origin, contact)) continue;
            Vec3 delta = target.m_20182_().m_82546_(p.m_20182_());
            // A target at the player's exact position would give a zero push direction, so the
            // look vector is used instead.
            if (delta.m_165925_() < 1.0e-6) delta = p.m_20154_();
            // Knockback only; the push never deals damage.
            target.m_147240_(0.25, -delta.f_82479_, -delta.f_82481_);
            target.f_19864_ = true;
            count++;
        }
    }

    private record Target(LivingEntity owner, Entity hitbox, Vec3 contact,
            double distance, boolean direct) {}

    private static List<Entity> boxes(LivingEntity target) {
        // Multipart entities are aimed at part by part; any other entity is its own single box.
        if (target.isMultipartEntity() && target.getParts() != null) return Arrays.asList(target.getParts());
        return List.of(target);
    }

    private static Target aim(ServerPlayer p, LivingEntity target, Vec3 eye, Vec3 end) {
        Target best = null;
        for (Entity part : boxes(target)) {
            AABB box = part.m_20191_();
            // An eye inside the box counts as a direct hit; a ray that only meets the box grown by
            // AIM_MARGIN counts as indirect.
            Optional<Vec3> direct = box.m_82390_(eye) ? Optional.of(eye) : box.m_82371_(eye, end);
            Optional<Vec3> hit = direct.isPresent() ? direct : box.m_82400_(AIM_MARGIN).m_82371_(eye, end);
            if (hit.isEmpty()) continue;
            // The contact is snapped back onto the unexpanded box, so margin hits still land on
            // the real hitbox surface.
            Vec3 contact = TitanMeleeTargeting.nearest(box, hit.get());
            double distance = eye.m_82557_(contact);
            // 25.0 is REACH squared.
            if (distance > 25.0 || !TitanMeleeTargeting.clear(p, eye, contact)) continue;
            Target candidate = new Target(target, part, contact, distance, direct.isPresent());
            if (best == null || compare(candidate, best) < 0) best = candidate;
        }
        return best;
    }

    private static int compare(Target a, Target b) {
        // Direct hits sort before indirect ones, and among equals the nearer one wins.
        int direct = Boolean.compare(b.direct, a.direct);
        return direct != 0 ? direct : Double.compare(a.distance, b.distance);
    }

    private static void strike(ServerPlayer p) {
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(REACH));
        // Stops before building a box from non-finite coordinates.
        if (!Double.isFinite(end.f_82479_) || !Double.isFinite(end.f_82480_) || !Double.isFinite(end.f_82481_)) return;
        List<LivingEntity> candidates = p.m_284548_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(16.0), v -> eligible(p, v));
        Target primary = null;
        for (LivingEntity candidate : candidates) {
            Target hit = aim(p, candidate, eye, end);
            if (hit != null && (primary == null || compare(hit, primary) < 0)) primary = hit;
        }
        if (primary == null) {
            // With no target, the effect is still sent, ending where the ray meets a block
            // collider, or at end if it meets none.
            BlockHitResult clip = p.m_9236_().m_45547_(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            effects(p, eye, clip.m_82450_(), List.of());
            return;
        }
        DamageSource source = new DamageSource(p.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(DAMAGE_TYPE), p);
        List<AuraEffectPayload.Contact> contacts = new ArrayList<>();
        if (damage(p, primary, source, DAMAGE)) {
            contacts.add(new AuraEffectPayload.Contact(primary.contact, true));
        }
        // Each other entity contributes at most one secondary hitbox: the one closest to the primary contact.
        List<Target> splash = new ArrayList<>();
        for (LivingEntity candidate : candidates) {
            if (candidate == primary.owner) continue;
            Target best = null;
            for (Entity part : boxes(candidate)) {
                Vec3 contact = TitanMeleeTargeting.nearest(part.m_20191_(), primary.contact);
                double distance = contact.m_82557_(primary.contact);
                // A secondary contact must lie within SPLASH_RADIUS of the primary contact, within
                // reach, ahead of the eye along the look direction, and clear of blocks both from
                // the eye and from the primary contact.
                if (distance > SPLASH_RADIUS * SPLASH_RADIUS || eye.m_82557_(contact) > 25.0
                        || contact.m_82546_(eye).m_82526_(look) <= 0.0
                        || !TitanMeleeTargeting.clear(p, eye, contact)
                        || !TitanMeleeTargeting.clear(p, primary.contact, contact)) continue;
                if (best == null || distance < best.distance)
                    best = new Target(candidate, part, contact, distance, false);
            }
            if (best != null) splash.add(best);
        }
        // Ties in distance are broken by m_19879_, so the chosen targets do not depend on the
        // order of the search results.
        splash.sort(Comparator.comparingDouble(Target::distance)
                .thenComparingInt(t -> t.owner.m_19879_()));
        for (int i = 0; i < Math.min(SPLASH_LIMIT, splash.size()); i++) {
            Target target = splash.get(i);
            // Secondary hits deal 30 percent of DAMAGE, 7.2 with the current values, and only
            // those that take damage appear in the effect.
            if (damage(p, target, source, DAMAGE * SECONDARY))
                contacts.add(new AuraEffectPayload.Contact(target.contact, false));
        }
        effects(p, eye, primary.contact, contacts);
    }

    private static void effects(ServerPlayer p, Vec3 origin, Vec3 end,
            List<AuraEffectPayload.Contact> contacts) {
        Session s = STATES.get(p.m_20148_());
        // Sends nothing if the session has already been removed.
        if (s == null) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new AuraEffectPayload(
                p.m_9236_().m_46472_().m_135782_(), effectSequence += 1L, p.m_19879_(),
                s.variant, origin, end, contacts));
    }

    private static boolean damage(ServerPlayer p, Target target, DamageSource source, float amount) {
        // Damage goes to the hitbox, which may be a part, while m_21335_ is given the owning
        // entity.
        if (target.hitbox.m_6469_(source, amount)) {
            p.m_21335_(target.owner);
            return true;
        }
        return false;
    }

    private static final class Session {
        final long started;
        final long end;
        final ResourceKey<Level> dimension;
        long lastTick = -1L;
        /**
         * Holds -1 until the first swing, which snapshot reports as no attack; nextAttack starts
         * at 0, so only STARTUP limits the first swing.
         */
        long attackStarted = -1L;
        long nextAttack;
        int serial;
        int variant;
        boolean activated;
        boolean resolved;
        boolean recoverySent;
        Vec3 attackOrigin;
        Session(ServerPlayer p, long now) {
            started = now;
            end = now + DURATION;
            dimension = p.m_9236_().m_46472_();
        }
    }
}
