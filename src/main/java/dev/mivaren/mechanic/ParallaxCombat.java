/*
 * Runs a timed combat ability on the server for players wearing a full set: toggle opens a
 * 240-tick window with 4 intercepts, and the window's end starts a 400-tick cooldown. Each
 * player's State lives in a static map keyed by UUID and is created on first use. Its cooldown is
 * also written to the player's persistent data under SAVED_COOLDOWN, so it carries across logout
 * and respawn. The tick handler counts down, ends the window and fires queued arrow rebounds. The
 * damage handler cancels qualifying hits and sends the damage, or a delayed arrow, back at the
 * attacker, while strike lands a hit on a client-named target beyond normal reach.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.mixin.ArrowItemAccess;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.entity.ParallaxReflectedArrow;
import dev.mivaren.network.ParallaxFracturePayload;
import dev.mivaren.network.ParallaxImpulsePayload;
import dev.mivaren.network.ParallaxReflectionEffectPayload;
import dev.mivaren.network.ParallaxStatePayload;
import dev.mivaren.network.ParallaxStrikeEffectPayload;
import dev.mivaren.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class ParallaxCombat {
    /**
     * Length of one window in ticks; at 20 ticks per second, 240 gives 12 seconds.
     */
    public static final int ACTIVE_TICKS = 240;
    /**
     * Charged by end whether the window runs out or is closed early, so a toggle-off still costs
     * the full 20 seconds.
     */
    public static final int COOLDOWN_TICKS = 400;
    /**
     * Hits a window can cancel; spending the last one awards the "interception" advancement.
     */
    public static final int INTERCEPTS = 4;
    /**
     * tick decrements before testing, so a rebound queued with 2 spawns on the second run of tick
     * after the hit.
     */
    public static final int REFLECTION_ARROW_DELAY = 2;
    /**
     * Types in this tag never take reflected damage (see isAbsorbOnlyBoss), but their hits are
     * still cancelled and still cost an intercept.
     */
    public static final TagKey<EntityType<?>> ABSORB_ONLY_BOSSES = TagKey.m_203882_(Registries.f_256939_,
            MivaRen.id("parallax_absorb_only_bosses"));
    /**
     * intercept ignores both reflection types, so two players with active windows can't bounce the
     * same damage back and forth forever.
     */
    public static final ResourceKey<DamageType> REFLECTION_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            MivaRen.id("parallax_reflection"));
    public static final ResourceKey<DamageType> PVP_REFLECTION_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            MivaRen.id("parallax_reflection_pvp"));
    /**
     * Search distance for strike targets.
     */
    public static final double STRIKE_REACH = 9.0;
    /**
     * strike rejects targets whose squared distance is at most 3.4 × 3.4 = 11.56, leaving closer
     * targets to the normal attack.
     */
    public static final double VANILLA_REACH_MARGIN = 3.4;
    private static final String SAVED_COOLDOWN = "ParallaxCooldown";
    /**
     * Entries are removed by remove and wiped on server stop; tick only adds one for players who
     * wear the set or have a saved cooldown.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Pale and dark dust pairs; the larger pair is used by pulse, the smaller pair by
     * reflectionPulse.
     */
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(
            new Vector3f(0.88F, 0.91F, 0.94F), 0.72F);
    private static final DustParticleOptions DARK_DUST = new DustParticleOptions(
            new Vector3f(0.1F, 0.11F, 0.14F), 0.68F);
    private static final DustParticleOptions REFLECTION_LIGHT = new DustParticleOptions(new Vector3f(0.88F,
            0.91F, 0.94F), 0.34F);
    private static final DustParticleOptions REFLECTION_DARK = new DustParticleOptions(new Vector3f(0.1F,
            0.11F, 0.14F), 0.30F);

    private ParallaxCombat() {
    }

    /**
     * The saved cooldown is read only when the entry is created and is clamped at 0, so a negative
     * stored value starts ready.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            State state = new State();
            state.cooldown = Math.max(0, player.getPersistentData().m_128451_(SAVED_COOLDOWN));
            return state;
        });
    }

    /**
     * The broadcast goes through snapshot, which fetches the entry from STATES itself.
     */
    private static void sync(ServerPlayer player, State state) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player));
    }

    /**
     * Packs entity id, remaining window ticks, cooldown and intercepts; calling it creates a State
     * if none exists yet.
     */
    public static ParallaxStatePayload snapshot(ServerPlayer player) {
        State state = state(player);
        return new ParallaxStatePayload(player.m_19879_(), state.active, state.cooldown, state.intercepts);
    }

    /**
     * Arrows still waiting in the rebound queue.
     */
    static int pendingRebounds(ServerPlayer player) {
        return state(player).rebounds.size();
    }

    /**
     * Checks run in order: full set, then an open window (which is closed early and starts
     * cooldown), then cooldown, then the m_6084_ and m_5833_ tests.
     */
    public static void toggle(ServerPlayer player) {
        if (!ParallaxVisualState.hasFullSet(player))
            return;
        State state = state(player);
        if (state.active > 0) {
            end(player, state);
            return;
        }
        if (state.cooldown > 0) {
            // Cooldown is shown in whole seconds rounded up: 21 ticks gives (21+19)/20 = 2, 20
            // ticks gives 1.
            player.m_5661_(Component.m_237110_("message.mivaren.parallax.cooldown",
                    (state.cooldown + 19) / 20), true);
            return;
        }
        if (!player.m_6084_() || player.m_5833_())
            return;

        state.active = ACTIVE_TICKS;
        state.intercepts = INTERCEPTS;
        // Game time never reaches Long.MIN_VALUE, so the first hit of a new window is never
        // mistaken for a second hit in the same tick.
        state.lastInterceptTick = Long.MIN_VALUE;
        ParallaxAdvancements.award(player, "deployment");
        sync(player, state);
        // Duration ACTIVE_TICKS here; end sends 0 to clear it.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ParallaxFracturePayload(player.m_19879_(), ACTIVE_TICKS));
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11859_,
                SoundSource.PLAYERS, 0.72F, 1.45F);

        Vec3 look = player.m_20154_();
        // (z, 0, -x) is the horizontal perpendicular to the look vector; a look of (0, 0, 1) gives
        // right = (1, 0, 0).
        Vec3 right = new Vec3(look.f_82481_, 0.0, -look.f_82479_).m_82541_();
        Vec3 center = player.m_146892_().m_82520_(0.0, -0.48, 0.0);
        // Two pulses 0.88 to either side, at a point 0.48 below m_146892_.
        pulse(player, center.m_82549_(right.m_82490_(0.88)), false);
        pulse(player, center.m_82549_(right.m_82490_(-0.88)), false);
    }

    /**
     * Zeroes the window and intercepts and saves the full cooldown at once rather than waiting for
     * the next tick.
     */
    private static void end(ServerPlayer player, State state) {
        state.active = 0;
        state.intercepts = 0;
        state.cooldown = COOLDOWN_TICKS;
        player.getPersistentData().m_128405_(SAVED_COOLDOWN, state.cooldown);
        sync(player, state);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ParallaxFracturePayload(player.m_19879_(), 0));
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_144242_,
                SoundSource.PLAYERS, 0.48F, 0.85F);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player)
            tick(player);
    }

    /**
     * The early return keeps players who have never used the set out of STATES; anyone with a
     * saved cooldown is still processed so it keeps counting down.
     */
    public static void tick(ServerPlayer player) {
        if (!ParallaxVisualState.hasFullSet(player) && !STATES.containsKey(player.m_20148_()) &&
                player.getPersistentData().m_128451_(SAVED_COOLDOWN) == 0)
            return;
        State state = state(player);
        // Cooldown counts down before the window check, so a cooldown set by end this tick first
        // drops on the next tick, giving the full 400.
        if (state.cooldown > 0)
            state.cooldown--;
        if (state.active > 0) {
            // Losing the set or failing m_6084_ or m_5833_ closes the window at once, with the
            // same cooldown as expiry.
            if (!ParallaxVisualState.hasFullSet(player) || !player.m_6084_() || player.m_5833_()) {
                end(player, state);
            } else if (--state.active == 0) {
                end(player, state);
            }
        }
        if (!state.rebounds.isEmpty()) {
            // Walking backwards lets remove(i) run without shifting entries not yet visited;
            // rebounds keep firing after the window has closed.
            for (int i = state.rebounds.size() - 1; i >= 0; i--) {
                PendingRebound rebound = state.rebounds.get(i);
                if (--rebound.delay <= 0) {
                    emitRebound(player, rebound);
                    state.rebounds.remove(i);
                }
            }
        }
        // Saved every tick so remove and clonePlayer always find the latest count.
        player.getPersistentData().m_128405_(SAVED_COOLDOWN, state.cooldown);
        // Periodic sync every 5 ticks, and only while the window or the cooldown is running.
        if (player.f_19797_ % 5 == 0 && (state.active > 0 || state.cooldown > 0))
            sync(player, state);
    }

    public static void strike(ServerPlayer player, int targetId, int sequence) {
        State state = state(player);
        // The sequence is stored before the other checks, so a press rejected below still uses up
        // its sequence number.
        if (!GravitonBalance.isNewPressSequence(sequence, state.lastStrikeSequence))
            return;
        state.lastStrikeSequence = sequence;
        // Requires an open window, the full set and a value of at least 0.9 from m_36403_(0.5F).
        if (state.active <= 0 || !ParallaxVisualState.hasFullSet(player) || player.m_5833_()
                || !player.m_6084_() || player.m_36403_(0.5F) < 0.9F)
            return;

        // The target is found again on the server and must match the client's targetId; any
        // mismatch, or a target within 3.4 blocks, ends the call.
        LivingEntity target = findTarget(player, STRIKE_REACH);
        if (target == null || target.m_19879_() != targetId ||
                player.m_20280_(target) <= VANILLA_REACH_MARGIN * VANILLA_REACH_MARGIN)
            return;

        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 look = player.m_20154_();
        Vec3 right = new Vec3(look.f_82481_, 0.0, -look.f_82479_).m_82541_();
        // Entrance point: 1.18 ahead, 0.46 to the right and 0.35 below m_146892_.
        Vec3 entrance = player.m_146892_().m_82549_(look.m_82490_(1.18))
                .m_82549_(right.m_82490_(0.46)).m_82520_(0.0, -0.35, 0.0);
        Vec3 towardTarget = targetCenter.m_82546_(player.m_146892_()).m_82541_();
        // Exit backs off from the target centre toward the player by width × 0.78, clamped to
        // 0.34..0.68, then shifts right by width × 0.5 + 0.75; for width 0.6 that gives 0.468 back
        // and 1.05 right.
        Vec3 exit = targetCenter.m_82546_(towardTarget.m_82490_(
                Math.min(0.68, Math.max(0.34, target.m_20205_() * 0.78))))
                .m_82549_(right.m_82490_(target.m_20205_() * 0.5 + 0.75));
        ItemStack weapon = player.m_21205_().m_255036_(1);

        player.m_5706_(target);
        ParallaxAdvancements.award(player, "strike");
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        // With sendImpulse false, pulse emits 11 pale and 10 dark particles and sends no impulse
        // payload.
        pulse(player, entrance, false, false);
        pulse(player, exit, false, false);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ParallaxStrikeEffectPayload(player.m_19879_(), entrance.f_82479_,
                        entrance.f_82480_, entrance.f_82481_, exit.f_82479_, exit.f_82480_,
                        exit.f_82481_, weapon));
        player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_144052_,
                SoundSource.PLAYERS, 0.75F, 0.75F);
    }

    /**
     * Casts a segment of length reach from m_146892_ along the look vector and returns the living
     * entity it meets first, or null.
     */
    public static LivingEntity findTarget(Player player, double reach) {
        Vec3 from = player.m_146892_();
        Vec3 to = from.m_82549_(player.m_20154_().m_82490_(reach));
        LivingEntity best = null;
        double bestDistance = reach * reach;
        for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(reach),
                candidate -> candidate != player && candidate.m_6084_() &&
                        !candidate.m_5833_() && !player.m_7307_(candidate) &&
                        player.m_142582_(candidate))) {
            // Players are skipped unless m_7099_ allows them.
            if (entity instanceof Player other && !player.m_7099_(other))
                continue;
            // Boxes are grown by 0.24 so near misses still count.
            AABB box = entity.m_20191_().m_82400_(0.24);
            Optional<Vec3> clipped = box.m_82371_(from, to);
            if (!box.m_82390_(from) && clipped.isEmpty())
                continue;
            // A segment starting inside the box counts as distance 0; otherwise the squared
            // distance to the entry point is compared with the squared best, which starts at
            // reach².
            double distance = box.m_82390_(from) ? 0.0 : from.m_82557_(clipped.get());
            if (distance < bestDistance) {
                best = entity;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * HIGH priority runs this before normal-priority handlers of the same event; cancelled,
     * non-finite or non-positive amounts are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void intercept(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) ||
                !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F)
            return;
        // Uses get rather than state so damage never creates an entry. The last-tick check lets
        // only one hit per game tick be intercepted; later hits that tick pass through.
        State state = STATES.get(player.m_20148_());
        if (state == null || state.active <= 0 || state.intercepts <= 0 ||
                !ParallaxVisualState.hasFullSet(player) ||
                state.lastInterceptTick == player.m_9236_().m_46467_())
            return;
        DamageSource source = event.getSource();
        // Reflection damage of either kind and three vanilla tags are never intercepted.
        if (source.m_276093_(REFLECTION_DAMAGE) ||
                source.m_276093_(PVP_REFLECTION_DAMAGE) ||
                source.m_269533_(DamageTypeTags.f_268738_) ||
                source.m_269533_(DamageTypeTags.f_268745_) ||
                source.m_269533_(DamageTypeTags.f_268549_))
            return;
        Entity direct = source.m_7640_();
        if (direct == null || direct.m_213877_())
            return;
        // A hit counts as a projectile only if the source has the tag and the direct entity is a
        // Projectile. It counts as melee if a living direct attacker, other than the player, is
        // within √20.25 = 4.5 blocks.
        boolean projectile = source.m_269533_(DamageTypeTags.f_268524_) && direct instanceof Projectile;
        boolean melee = direct instanceof LivingEntity living && living.m_6084_() && direct != player &&
                player.m_20280_(direct) <= 20.25;
        if (!projectile && !melee)
            return;
        // Cancelled before any reflection work, so the hit is absorbed even when no attacker
        // qualifies.
        event.setCanceled(true);
        state.lastInterceptTick = player.m_9236_().m_46467_();
        state.intercepts--;
        if (state.intercepts == 0)
            ParallaxAdvancements.award(player, "interception");
        float reflectedDamage = event.getAmount();
        // For projectiles the causing entity is used, falling back to the projectile's m_19749_
        // when that is null.
        Entity origin = projectile ? source.m_7639_() : direct;
        if (origin == null && direct instanceof Projectile shot)
            origin = shot.m_19749_();
        LivingEntity attacker = origin instanceof LivingEntity originLiving &&
                canReflectTo(player, originLiving) ? originLiving : null;
        // Horizontal direction toward the source. When its squared length is under 1e-3, it falls
        // back to the reversed projectile motion, then the player's look, then +Z.
        Vec3 incoming = (attacker == null ? direct.m_20182_() : attacker.m_20182_())
                .m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (incoming.m_82556_() < 1.0E-3 && direct instanceof Projectile incomingShot)
            incoming = incomingShot.m_20184_().m_82490_(-1.0).m_82542_(1.0, 0.0, 1.0);
        if (incoming.m_82556_() < 1.0E-3)
            incoming = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (incoming.m_82556_() < 1.0E-3)
            incoming = new Vec3(0.0, 0.0, 1.0);
        // Opening point: 1.08 toward the source and 0.42 below m_146892_.
        Vec3 opening = player.m_146892_().m_82549_(incoming.m_82541_().m_82490_(1.08))
                .m_82520_(0.0, -0.42, 0.0);
        Vec3 exit = attacker == null ? opening : reflectionExit(player, attacker);
        // An attacker's held item is shown only for melee reflections.
        ItemStack weapon = projectile || attacker == null ? ItemStack.f_41583_ :
                attacker.m_21205_().m_255036_(1);
        reflectionPulse(player, opening, 4);
        if (attacker != null) reflectionPulse(player, exit, 6);
        ParallaxReflectionEffectPayload effect = new ParallaxReflectionEffectPayload(
                player.m_19879_(), attacker == null ? -1 : attacker.m_19879_(), opening.f_82479_,
                opening.f_82480_, opening.f_82481_, exit.f_82479_, exit.f_82480_, exit.f_82481_,
                weapon);
        // The effect goes to the player, the attacker and anyone in the same level within 48
        // blocks (squared 2304) of the opening, or of the exit when there is an attacker.
        for (ServerPlayer viewer : player.f_8924_.m_6846_().m_11314_())
            if (viewer.m_9236_() == player.m_9236_() &&
                    (viewer == player || viewer == attacker ||
                            viewer.m_20238_(opening) < 48.0 * 48.0 ||
                            attacker != null && viewer.m_20238_(exit) < 48.0 * 48.0))
                PacketDistributor.sendToPlayer(viewer, effect);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.86F, 0.57F);

        if (projectile) {
            // Pickup is disallowed before the projectile is handled, so the arrow can't be
            // collected.
            if (direct instanceof AbstractArrow arrow) arrow.f_36705_ =
                    AbstractArrow.Pickup.DISALLOWED;
            if (attacker != null) {
                if (direct instanceof AbstractArrow reboundArrow) {
                    int glowing = 0;
                    // A spectral arrow's "Duration" is read from its saved data so the returning
                    // arrow can carry it; other arrows use 0.
                    if (reboundArrow instanceof SpectralArrow) {
                        CompoundTag arrowData = new CompoundTag();
                        reboundArrow.m_20240_(arrowData);
                        glowing = arrowData.m_128451_("Duration");
                    }
                    // Arrows are not damaged directly; they are queued to fly back after
                    // REFLECTION_ARROW_DELAY ticks from the exit point, carrying the full damage
                    // and a one-item arrow stack.
                    state.rebounds.add(new PendingRebound(attacker.m_20148_(), reflectedDamage,
                            ((ArrowItemAccess) reboundArrow).aegis$pickup().m_255036_(1),
                            glowing, exit, REFLECTION_ARROW_DELAY));
                } else {
                    // Non-arrow projectiles deal their damage to the attacker at once.
                    attacker.m_6469_(reflectionSource(player, player, attacker), reflectedDamage);
                }
            }
            // m_146870_ is called on the projectile in every projectile case, whether or not an
            // attacker qualified.
            direct.m_146870_();
        } else if (attacker != null) {
            attacker.m_6469_(reflectionSource(player, player, attacker), reflectedDamage);
        }
        sync(player, state);
    }


    /**
     * The target is found again by UUID and checked once more with canReflectTo, since it may have
     * changed during the delay; if it no longer qualifies, the rebound is dropped.
     */
    private static void emitRebound(ServerPlayer player, PendingRebound rebound) {
        Entity entity = player.m_284548_().m_8791_(rebound.target);
        if (!(entity instanceof LivingEntity attacker) || !canReflectTo(player, attacker)) return;
        ParallaxReflectedArrow returning = ModEntities.PARALLAX_REFLECTED_ARROW.get()
                .m_20615_(player.m_284548_());
        if (returning == null) return;
        Vec3 start = rebound.exit;
        // If a block lies between the stored exit and the attacker's centre, a fresh exit is taken
        // from reflectionExit.
        if (player.m_284548_().m_45547_(new ClipContext(start,
                attacker.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) {
            start = reflectionExit(player, attacker);
        }
        Vec3 direction = attacker.m_20191_().m_82399_().m_82546_(start).m_82541_();
        returning.m_5602_(player);
        returning.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        returning.configure(rebound.damage, rebound.arrowItem, rebound.spectralDuration);
        // Aimed straight at the attacker's box centre with 1.30 and 0.0, after setting the player
        // through m_5602_.
        returning.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.30F, 0.0F);
        player.m_284548_().m_7967_(returning);
        player.m_284548_().m_5594_(null, attacker.m_20183_(), SoundEvents.f_144052_,
                SoundSource.PLAYERS, 0.74F, 1.25F);
    }

    /** Whether reflected damage may be sent back to the given attacker. */
    public static boolean canReflectTo(ServerPlayer player, LivingEntity attacker) {
        // Refused for the player itself, for attackers that fail m_6084_ or pass m_5833_, for
        // attackers in another level, for alliance in either direction, and for absorb-only
        // bosses.
        if (attacker == player || !attacker.m_6084_() || attacker.m_5833_() ||
                attacker.m_9236_() != player.m_9236_() || player.m_7307_(attacker) ||
                attacker.m_7307_(player) || isAbsorbOnlyBoss(attacker)) return false;
        if (attacker instanceof Player other) return player.m_7099_(other);
        // A tamed animal with an owner qualifies only if the owner is not the player and not
        // allied, and a player owner must pass m_7099_ just as an attacking player would.
        if (attacker instanceof TamableAnimal pet && pet.m_269323_() != null) {
            LivingEntity owner = pet.m_269323_();
            return owner != player && !player.m_7307_(owner) &&
                    (!(owner instanceof Player ownerPlayer) || player.m_7099_(ownerPlayer));
        }
        return true;
    }

    /**
     * Ender dragon, wither, the forge bosses tag, or this mod's tag; adding a type to
     * ABSORB_ONLY_BOSSES exempts it from reflection.
     */
    public static boolean isAbsorbOnlyBoss(LivingEntity attacker) {
        return attacker instanceof EnderDragon || attacker instanceof WitherBoss ||
                attacker.m_6095_().m_204039_(Tags.EntityTypes.BOSSES) ||
                attacker.m_6095_().m_204039_(ABSORB_ONLY_BOSSES);
    }

    /**
     * Players get the PVP damage type and all other targets get the plain one; the player is
     * passed as the causing entity.
     */
    public static DamageSource reflectionSource(ServerPlayer player, Entity direct,
            LivingEntity target) {
        return new DamageSource(player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(target instanceof Player ? PVP_REFLECTION_DAMAGE :
                        REFLECTION_DAMAGE), direct, player);
    }

    /**
     * Tries points at half the attacker's width plus 0.65 around its centre (0.95 for width 0.6).
     * The first point whose ray from the centre hits no block is used, otherwise the centre
     * itself.
     */
    private static Vec3 reflectionExit(ServerPlayer player, LivingEntity attacker) {
        Vec3 towardPlayer = player.m_20182_().m_82546_(attacker.m_20182_())
                .m_82542_(1.0, 0.0, 1.0);
        if (towardPlayer.m_82556_() < 1.0E-3) towardPlayer = new Vec3(0.0, 0.0, 1.0);
        towardPlayer = towardPlayer.m_82541_();
        // Horizontal perpendicular to the attacker-to-player direction; the order tried is flank
        // skewed 0.30 toward the player, the opposite flank, toward the player, then away.
        Vec3 flank = new Vec3(towardPlayer.f_82481_, 0.0, -towardPlayer.f_82479_);
        Vec3 center = attacker.m_20191_().m_82399_();
        double radius = attacker.m_20205_() * 0.5 + 0.65;
        for (Vec3 direction : new Vec3[] {
                flank.m_82549_(towardPlayer.m_82490_(0.30)).m_82541_(), flank.m_82490_(-1.0),
                towardPlayer, towardPlayer.m_82490_(-1.0)
        }) {
            Vec3 exit = center.m_82549_(direction.m_82490_(radius));
            if (player.m_284548_().m_45547_(new ClipContext(center, exit,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                    .m_6662_() == HitResult.Type.MISS) return exit;
        }
        return center;
    }

    private static void reflectionPulse(ServerPlayer player, Vec3 point, int count) {
        player.m_284548_().m_8767_(REFLECTION_LIGHT, point.f_82479_, point.f_82480_,
                point.f_82481_, count, 0.08, 0.14, 0.08, 0.006);
        player.m_284548_().m_8767_(REFLECTION_DARK, point.f_82479_, point.f_82480_,
                point.f_82481_, count, 0.08, 0.14, 0.08, 0.004);
    }

    private static void pulse(ServerPlayer player, Vec3 point, boolean rebound) {
        pulse(player, point, rebound, true);
    }

    /**
     * Particle counts: 7 each with an impulse for a rebound, 5 each with a plain impulse, and 11
     * and 10 without one.
     */
    private static void pulse(ServerPlayer player, Vec3 point, boolean rebound,
            boolean sendImpulse) {
        ServerLevel level = player.m_284548_();
        level.m_8767_(WHITE_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                sendImpulse ? rebound ? 7 : 5 : 11, 0.11, 0.23, 0.11, 0.009);
        level.m_8767_(DARK_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                sendImpulse ? rebound ? 7 : 5 : 10, 0.16, 0.26, 0.16, 0.006);
        if (sendImpulse) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new ParallaxImpulsePayload(point.f_82479_, point.f_82480_, point.f_82481_, rebound));
        }
    }

    /**
     * Dropping an entry with an open window charges the full cooldown, so leaving mid-window does
     * not skip it. Queued rebounds are dropped with the entry.
     */
    public static void remove(ServerPlayer player) {
        State state = STATES.remove(player.m_20148_());
        if (state != null && state.active > 0) {
            state.cooldown = COOLDOWN_TICKS;
            player.getPersistentData().m_128405_(SAVED_COOLDOWN, state.cooldown);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            remove(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = STATES.get(player.m_20148_());
            if (state != null && state.active > 0)
                end(player, state);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // The original's entry is removed before its saved cooldown is copied, so dying mid-window
        // carries the full 400 ticks to the new player entity.
        if (event.getOriginal() instanceof ServerPlayer previous)
            remove(previous);
        event.getEntity().getPersistentData().m_128405_(SAVED_COOLDOWN,
                event.getOriginal().getPersistentData().m_128451_(SAVED_COOLDOWN));
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer &&
                event.getTarget() instanceof ServerPlayer target) {
            State state = STATES.get(target.m_20148_());
            if (state != null) {
                PacketDistributor.sendToPlayer(observer, snapshot(target));
                if (state.active > 0)
                    PacketDistributor.sendToPlayer(observer,
                            new ParallaxFracturePayload(target.m_19879_(), state.active));
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_())
            remove(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The map is static, so it is cleared here to keep one server session's entries out of the
        // next in the same process.
        STATES.clear();
    }

    /**
     * active and cooldown count ticks left; lastStrikeSequence stays null until the first strike;
     * lastInterceptTick holds the game time of the last cancelled hit.
     */
    private static final class State {
        int active;
        int cooldown;
        int intercepts;
        Integer lastStrikeSequence;
        long lastInterceptTick;
        final ArrayList<PendingRebound> rebounds = new ArrayList<>();
    }

    /**
     * Holds the attacker by UUID so the entity is looked up only when the arrow spawns. delay is
     * the one mutable field and counts down in tick.
     */
    private static final class PendingRebound {
        final UUID target;
        final float damage;
        final ItemStack arrowItem;
        final int spectralDuration;
        final Vec3 exit;
        int delay;

        PendingRebound(UUID target, float damage, ItemStack arrowItem, int spectralDuration,
                Vec3 exit, int delay) {
            this.target = target;
            this.damage = damage;
            this.arrowItem = arrowItem;
            this.spectralDuration = spectralDuration;
            this.exit = exit;
            this.delay = delay;
        }
    }
}
