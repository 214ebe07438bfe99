/*
 * Runs the server side of the flamethrower armor. Per-player State records, keyed by UUID, wrap a
 * FlamethrowerMotion.State and are created lazily with the cooldown read back from persistent
 * data. toggle and input feed that state machine from client requests. Each player tick advances
 * it, spawns jets at the FlamethrowerGeometry nozzle while firing, moves each jet with block ray
 * casts, damages hostile entities it touches, and keeps the attribute modifier, saved cooldown and
 * client snapshot current. The incoming-damage handler scales frontal hits once the shield is
 * fully raised and marks sources taken while firing, so the post-damage handler can award an
 * advancement.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.item.FlamethrowerArmorItem;
import dev.mivaren.network.FlamethrowerJetPayload;
import dev.mivaren.network.FlamethrowerStatePayload;
import dev.mivaren.registry.ModItems;
import dev.mivaren.registry.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-authoritative flamethrower. Geometry and motion live in the pure classes; this layer owns
 * cooldown persistence, ray-cast projectile contacts, damage, buff lifecycle and networking.
 */
@Mod.EventBusSubscriber(modid = "mivaren")
public final class FlamethrowerCombat {
    /**
     * Entries appear only through state() and vanish through cleanup or server stop, so ownsHands
     * treats a missing entry as not busy.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Maps a damage source reduced while firing to the shielded player's UUID. Weak keys let a
     * source that never reaches shieldApplied drop out once nothing else refers to it.
     */
    private static final Map<DamageSource, UUID> SHIELDED_FIRE = new WeakHashMap<>();
        /**
         * Replaced through setClientBusy; the default rejects every player, so the non-server
         * branch of ownsHands stays false until a predicate is installed.
         */
        private static Predicate<Player> clientBusy = player -> false;

    public static void setClientBusy(Predicate<Player> check) { clientBusy = check; }

    /**
     * Dispatches on runtime type: a ServerPlayer uses its server State, while any other player
     * counts only when its level's f_46443_ flag is set and clientBusy accepts it.
     */
    public static boolean ownsHands(Player player) {
        if (player instanceof ServerPlayer sp) return ownsHands(sp);
        return player.m_9236_().f_46443_ && clientBusy.test(player);
    }
    /**
     * tick and cleanup both pass this through AttributesCompat.uuid, so they add and remove the
     * same modifier.
     */
    public static final ResourceLocation SPEED = MivaRen.id("flamethrower_speed");
    /**
     * Resolved against the registry on every flame hit to build the damage source.
     */
    private static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            MivaRen.id("flamethrower"));
    /**
     * Persistent-data key for the remaining cooldown in ticks. tick writes it on each processed
     * tick, and state() reads it when a State is recreated, so the cooldown outlives logout and
     * respawn.
     */
    private static final String SAVED = "AegisFlamethrowerCooldown";

    /**
     * lastInput and lastPrimaryHit start at -100 so the input timeout and primary-hit interval
     * treat them as long past. hits maps entity ids to the clock of their last damage, and
     * sequence/sequenced filter input packets.
     */
    private static final class State {
        final FlamethrowerMotion.State motion = new FlamethrowerMotion.State();
        final List<Jet> jets = new ArrayList<>();
        final Map<Integer, Integer> hits = new HashMap<>();
        int clock;
        int lastInput = -100;
        int lastPrimaryHit = -100;
        int sequence;
        boolean sequenced;
    }

    /**
     * One flame packet moving in a straight line. Its age grows the hit radius and ends it at
     * PACKET_LIFE.
     */
    private static final class Jet {
        Vec3 position;
        final Vec3 velocity;
        int age;
        Jet(Vec3 position, Vec3 velocity) { this.position = position; this.velocity = velocity; }
    }

    /**
     * True only when all four armor slots hold the matching pieces; a null entity yields false.
     */
    public static boolean hasFullSet(LivingEntity p) {
        return p != null && p.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.FLAMETHROWER_HELMET.get())
                && p.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.FLAMETHROWER_CHESTPLATE.get())
                && p.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.FLAMETHROWER_LEGGINGS.get())
                && p.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.FLAMETHROWER_BOOTS.get());
    }

    /**
     * Unlike hasFullSet, this needs a non-null entity. It matches any slot passing the m_254934_
     * filter that holds a FlamethrowerArmorItem.
     */
    public static boolean hasAnyPiece(LivingEntity p) {
        return Arrays.stream(EquipmentSlot.values()).filter(EquipmentSlot::m_254934_)
                .anyMatch(slot -> p.m_6844_(slot).m_41720_() instanceof FlamethrowerArmorItem);
    }

    private static State state(ServerPlayer p) {
        // A new State takes the saved cooldown, clamped at zero.
        return STATES.computeIfAbsent(p.m_20148_(), id -> {
            State state = new State();
            state.motion.cooldown = Math.max(0, p.getPersistentData().m_128451_(SAVED));
            return state;
        });
    }

    /** True only while this server really owns raising/holding the weapon (not ordinary cooldown). */
    public static boolean ownsHands(ServerPlayer p) {
        // Uses get rather than state() so a query never creates an entry.
        State state = STATES.get(p.m_20148_());
        return state != null && state.motion.busy();
    }

    public static FlamethrowerStatePayload snapshot(ServerPlayer p) {
        // Goes through state(), so it creates an entry when none exists.
        FlamethrowerMotion.State m = state(p).motion;
        return new FlamethrowerStatePayload(p.m_19879_(), m.active, m.firing, m.draw, m.shield, m.fuel, m.window, m.cooldown);
    }

    private static void sync(ServerPlayer p) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, snapshot(p));
    }

    private static void sound(ServerPlayer p, SoundEvent event, float volume, float pitch) {
        p.m_284548_().m_5594_(null, p.m_20183_(), event, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * When busy, this stands down; otherwise it activates only after the full-set, allowed and
     * cooldown checks. Each refusal returns before sync, since nothing changed.
     */
    public static void toggle(ServerPlayer p) {
        State s = state(p);
        FlamethrowerMotion.State m = s.motion;
        if (m.busy()) {
            m.end();
            sound(p, ModSounds.FLAMETHROWER_STOP.get(), 0.45f, 1f);
        } else if (!hasFullSet(p)) {
            p.m_5661_(Component.m_237115_("message.mivaren.flamethrower.full_set"), true);
            return;
        } else if (!allowed(p)) {
            return;
        } else if (!m.activate()) {
            // Cooldown is in ticks; adding 19 before dividing by 20 rounds up to whole seconds, so
            // 21 ticks shows 2 and 20 shows 1.
            p.m_5661_(Component.m_237110_("message.mivaren.flamethrower.cooldown", (m.cooldown + 19) / 20), true);
            return;
        } else {
            // lastInput -100 makes tick clear input until a packet arrives. Clearing sequenced
            // lets the first packet after activation through whatever its number.
            s.lastInput = -100;
            s.sequenced = false;
            p.m_5810_();
            p.m_6858_(false);
            sound(p, ModSounds.FLAMETHROWER_DEPLOY.get(), 0.55f, 1f);
        }
        sync(p);
    }

    /**
     * Ignored unless the weapon is active with the full set worn. After the first packet, only
     * numbers that GravitonBalance.isNewPressSequence accepts against the stored one are taken.
     */
    public static void input(ServerPlayer p, boolean held, int sequence) {
        State state = STATES.get(p.m_20148_());
        if (state == null || !state.motion.active || !hasFullSet(p)) return;
        if (state.sequenced && !GravitonBalance.isNewPressSequence(sequence, state.sequence)) return;
        state.sequenced = true;
        state.sequence = sequence;
        // tick compares this stamp with INPUT_TIMEOUT, so a held input that stops being refreshed
        // lapses.
        state.lastInput = state.clock;
        state.motion.input = held;
    }

    /**
     * toggle refuses activation and tick ends a busy weapon when any of these player checks fails.
     */
    private static boolean allowed(ServerPlayer p) {
        return p.m_6084_() && !p.m_5833_() && !p.m_5803_() && !p.m_20159_()
                && !p.m_21255_() && !p.m_6069_() && !p.m_5842_();
    }

    @SubscribeEvent
    public static void tickEvent(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer p) tick(p);
    }

    /**
     * Returns early for players with no State, no armor piece and no saved cooldown, so no entry
     * is created for them.
     */
    public static void tick(ServerPlayer p) {
        if (!STATES.containsKey(p.m_20148_()) && !hasAnyPiece(p)
                && p.getPersistentData().m_128451_(SAVED) <= 0) return;
        State s = state(p);
        FlamethrowerMotion.State m = s.motion;
        s.clock++;
        // Losing a piece or failing allowed ends the weapon and zeroes draw and shield at once
        // instead of letting them ramp down.
        if (m.busy() && (!hasFullSet(p) || !allowed(p))) {
            m.end();
            m.draw = 0;
            m.shield = 0;
        }
        // Example: input stamped at clock 100 is cleared from clock 113 on, since 113 - 100
        // exceeds 12.
        if (s.clock - s.lastInput > FlamethrowerMotion.INPUT_TIMEOUT) m.input = false;
        // Captured before m.tick() so the transitions below can play sounds and force one last
        // sync after stopping.
        int previousShield = m.shield;
        boolean previousFiring = m.firing;
        boolean previousActive = m.active;
        m.tick();
        if (m.busy()) { p.m_5810_(); p.m_6858_(false); }
        if (m.firing && !previousFiring) sound(p, ModSounds.FLAMETHROWER_IGNITE.get(), 0.48f, 1f);
        if (!m.firing && previousFiring) sound(p, ModSounds.FLAMETHROWER_STOP.get(), 0.30f, 1.10f);
        if (m.shield == FlamethrowerMotion.SHIELD_TICKS && previousShield < m.shield) sound(p, ModSounds.FLAMETHROWER_SHIELD.get(), 0.35f, 1f);
        // emit runs before advance, so a jet spawned this tick also moves and can hit in the same
        // tick.
        if (m.firing) emit(p, s);
        advance(p, s);
        AttributeInstance speed = p.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            // Example: with MULTIPLY_TOTAL, an amount of -0.5 multiplies the attribute by 1 - 0.5
            // = 0.5 while firing.
            double wanted = m.firing ? -FlamethrowerMotion.FIRING_SLOWDOWN : 0;
            AttributeModifier old = speed.m_22111_(AttributesCompat.uuid(SPEED));
            // A modifier with a different amount is removed first; when wanted is 0, removal is
            // all that happens.
            if (old != null && old.m_22218_() != wanted) speed.m_22120_(AttributesCompat.uuid(SPEED));
            if (wanted != 0 && !AttributesCompat.has(speed, SPEED)) speed.m_22118_(AttributesCompat.modifier(SPEED, wanted, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        p.getPersistentData().m_128405_(SAVED, m.cooldown);
        // Syncs every tick while busy and on the tick after stopping, otherwise every 10 ticks.
        if (m.busy() || previousActive || previousFiring || s.clock % 10 == 0) sync(p);
        // Records older than 40 ticks are dropped; at that age they are far past HIT_INTERVAL and
        // no longer block hits.
        s.hits.entrySet().removeIf(entry -> s.clock - entry.getValue() > 40);
    }

    /**
     * Blocks are tested by collision shape, and any fluid also stops the ray.
     */
    private static BlockHitResult clip(ServerPlayer p, Vec3 from, Vec3 to) {
        return p.m_284548_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
    }

    private static void emit(ServerPlayer p, State s) {
        Vec3 nozzle = FlamethrowerGeometry.nozzle(p), eye = p.m_146892_();
        // No jet when a block lies between the eye and the nozzle.
        if (clip(p, eye, nozzle).m_6662_() != HitResult.Type.MISS) return;
        // Aims at whatever the look ray hits within RANGE + 2, or at its end point, so jets from
        // the offset nozzle converge on the aim point.
        Vec3 target = clip(p, eye, eye.m_82549_(p.m_20154_().m_82490_(FlamethrowerMotion.RANGE + 2.0))).m_82450_();
        Vec3 direction = target.m_82546_(nozzle);
        // Skips targets closer than 0.2 to the nozzle (squared length under 0.04) or lying against
        // the look direction.
        if (direction.m_82556_() < 0.04 || direction.m_82526_(p.m_20154_()) <= 0) return;
        Vec3 velocity = direction.m_82541_().m_82490_(FlamethrowerMotion.FLAME_SPEED);
        s.jets.add(new Jet(nozzle, velocity));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new FlamethrowerJetPayload(p.m_19879_(), nozzle, velocity));
    }

    private static boolean hostileTo(ServerPlayer p, LivingEntity entity) {
        if (entity == p || !entity.m_6084_() || entity.m_5833_() || p.m_7307_(entity)) return false;
        if (entity instanceof Player other && (!p.f_8924_.m_129799_() || !p.m_7099_(other))) return false;
        if (entity instanceof TamableAnimal pet && p.m_20148_().equals(pet.m_21805_())) return false;
        return true;
    }

    /**
     * Moves each jet one step and gathers touched entities into contacts. Keying by id means an
     * entity touched by several jets is damaged at most once per tick.
     */
    private static void advance(ServerPlayer p, State s) {
        Map<Integer, LivingEntity> contacts = new HashMap<>();
        Iterator<Jet> it = s.jets.iterator();
        while (it.hasNext()) {
            Jet flame = it.next();
            Vec3 before = flame.position, after = before.m_82549_(flame.velocity);
            BlockHitResult block = clip(p, before, after);
            boolean blocked = block.m_6662_() != HitResult.Type.MISS;
            // A blocked jet is cut short at the hit point, still tested for contacts on that
            // segment, and removed afterwards.
            if (blocked) after = block.m_82450_();
            // Example: age 0 gives 0.12, and age 8 gives 0.12 + 8 * 0.065 = 0.64.
            double radius = FlamethrowerMotion.radius(flame.age);
            for (LivingEntity entity : p.m_284548_().m_6443_(LivingEntity.class,
                    new AABB(before, after).m_82400_(radius), target -> hostileTo(p, target))) {
                // Unknown ids default to -100, so a first contact always passes this interval
                // check.
                if (s.clock - s.hits.getOrDefault(entity.m_19879_(), -100) < FlamethrowerMotion.HIT_INTERVAL) continue;
                // The AABB query only narrows the search. A contact needs the start point inside
                // the inflated box or the segment crossing it.
                if (!entity.m_20191_().m_82400_(radius).m_82390_(before)
                        && entity.m_20191_().m_82400_(radius).m_82371_(before, after).isEmpty()) continue;
                // The point of the entity box nearest the segment start; a block between them
                // hides the entity.
                Vec3 surface = new Vec3(MthClamp(before.f_82479_, entity.m_20191_().f_82288_, entity.m_20191_().f_82291_),
                        MthClamp(before.f_82480_, entity.m_20191_().f_82289_, entity.m_20191_().f_82292_),
                        MthClamp(before.f_82481_, entity.m_20191_().f_82290_, entity.m_20191_().f_82293_));
                if (clip(p, before, surface).m_6662_() != HitResult.Type.MISS) continue;
                contacts.put(entity.m_19879_(), entity);
            }
            flame.position = after;
            // With PACKET_LIFE 8 and FLAME_SPEED 0.8, an unblocked jet moves 8 times, covering
            // 6.4, equal to RANGE.
            if (blocked || ++flame.age >= FlamethrowerMotion.PACKET_LIFE) it.remove();
        }
        List<LivingEntity> targets = new ArrayList<>(contacts.values());
        // Nearest first, with entity id breaking ties, so the primary hit goes to the closest
        // target.
        targets.sort(Comparator.comparingDouble(p::m_20280_).thenComparingInt(Entity::m_19879_));
        for (LivingEntity target : targets) {
            // Only the first successful hit per HIT_INTERVAL window, across all targets, deals
            // HIT_DAMAGE (15); later ones in that window deal SECONDARY_DAMAGE (4.5).
            boolean primary = s.clock - s.lastPrimaryHit >= FlamethrowerMotion.HIT_INTERVAL;
            float damage = primary ? FlamethrowerMotion.HIT_DAMAGE : FlamethrowerMotion.SECONDARY_DAMAGE;
            DamageSource source = new DamageSource(p.m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_).m_246971_(DAMAGE), p);
            float beforeHealth = target.m_21223_(), beforeShield = target.m_6103_();
            // A refused hit records nothing and leaves the primary window unused.
            if (!target.m_6469_(source, damage)) continue;
            if (primary) s.lastPrimaryHit = s.clock;
            s.hits.put(target.m_19879_(), s.clock);
            // Counts for the advancement only if health or the value read into beforeShield
            // actually dropped.
            if (target.m_21223_() < beforeHealth || target.m_6103_() < beforeShield) JudgeFlamethrowerAdvancements.flameHit(p);
            if (!target.m_5825_() && !target.m_21023_(MobEffects.f_19607_)) target.m_20254_(2);
        }
    }

    private static double MthClamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Removes the source from SHIELDED_FIRE first, so a reused source object carries no earlier
     * mark.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void shield(LivingIncomingDamageEvent event) {
        SHIELDED_FIRE.remove(event.getSource());
        if (!(event.getEntity() instanceof ServerPlayer p) || !hasFullSet(p)) return;
        State s = STATES.get(p.m_20148_());
        // Counts only with the shield fully raised (shield == SHIELD_TICKS) on an active weapon.
        if (s == null || !s.motion.active || s.motion.shield < FlamethrowerMotion.SHIELD_TICKS) return;
        DamageSource source = event.getSource();
        if (source.m_269533_(DamageTypeTags.f_276146_) || source.m_269533_(DamageTypeTags.f_268415_)) return;
        Entity direct = source.m_7640_();
        if (!(direct instanceof LivingEntity) && !(direct instanceof Projectile)) return;
        // A moving projectile's reversed velocity points back toward its origin. A near-still
        // projectile or a living attacker uses attacker position minus player position.
        Vec3 incoming = direct instanceof Projectile projectile
                ? (projectile.m_20184_().m_82556_() > 0.001 ? projectile.m_20184_().m_82490_(-1) : direct.m_20182_().m_82546_(p.m_20182_()))
                : direct.m_20182_().m_82546_(p.m_20182_());
        // Built from head yaw with zero pitch; frontal compares only x and z anyway.
        Vec3 facing = Vec3.m_82498_(0, p.m_6080_());
        if (!FlamethrowerGeometry.frontal(facing, incoming)) return;
        float before = event.getAmount();
        event.setAmount(event.getAmount() * FlamethrowerMotion.FRONT_REDUCTION);
        // Marked only when firing and the reduction left some damage, so shieldApplied can award
        // shieldedFire.
        if (s.motion.firing && before > event.getAmount() && event.getAmount() > 0) SHIELDED_FIRE.put(source, p.m_20148_());
        if (s.clock % 3 == 0) sound(p, SoundEvents.f_12346_, 0.35f, 0.8f);
    }

    @SubscribeEvent
    public static void shieldApplied(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.m_20148_().equals(SHIELDED_FIRE.get(event.getSource()))) return;
        SHIELDED_FIRE.remove(event.getSource());
        // The advancement needs damage that landed or was taken by absorption.
        if (event.getNewDamage() > 0 || event.getReduction(DamageContainer.Reduction.ABSORPTION) > 0) JudgeFlamethrowerAdvancements.shieldedFire(p);
    }

    /**
     * Ends the weapon, which starts the cooldown if it was active, and saves that cooldown. The
     * modifier is removed even when no State existed.
     */
    private static void cleanup(ServerPlayer p) {
        State s = STATES.remove(p.m_20148_());
        if (s != null) {
            s.motion.end();
            p.getPersistentData().m_128405_(SAVED, s.motion.cooldown);
        }
        AttributeInstance a = p.m_21051_(Attributes.f_22279_);
        if (a != null) a.m_22120_(AttributesCompat.uuid(SPEED));
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer p) cleanup(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // sync calls snapshot, which recreates the State from the cooldown just saved.
        if (event.getEntity() instanceof ServerPlayer p) { cleanup(p); sync(p); }
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer p) cleanup(p);
        // Copies the saved cooldown to the new entity, so respawning keeps it.
        event.getEntity().getPersistentData().m_128405_(SAVED, event.getOriginal().getPersistentData().m_128451_(SAVED));
    }
    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // Sent only when the target wears a piece; snapshot creates the target's State if it had
        // none.
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target
                && hasAnyPiece(target)) PacketDistributor.sendToPlayer(observer, snapshot(target));
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.clear(); SHIELDED_FIRE.clear(); }

    private FlamethrowerCombat() {}
}
