/*
 * Runs the Berserker action on the server as a per-player phase machine, kept in a static map
 * keyed by UUID. toggle and action change phase or buffer input. The per-tick handler advances
 * elapsed ticks, counts down active time and cooldown, runs hit sweeps inside attack windows and
 * moves between phases; every phase start increments serial and broadcasts a snapshot. Cooldown is
 * mirrored into the player's persistent data so it outlives removal of the map entry and player
 * cloning. While a phase is nonzero, the event handlers cancel attacks, interactions and block
 * breaking.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.BerserkerConfig;
import dev.mivaren.item.BerserkerArmorItem;
import dev.mivaren.network.BerserkerImpactPayload;
import dev.mivaren.network.BerserkerStatePayload;
import dev.mivaren.registry.ModSounds;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-authoritative timing, damage and broadcast state for the Berserker action. */
@Mod.EventBusSubscriber(modid = "mivaren")
public final class BerserkerCombat {
    /**
     * Persistent-data key holding remaining cooldown ticks; it is written every processed tick and
     * on finish.
     */
    private static final String SAVED = "BerserkerRecovery";
    /**
     * Entries are created lazily by state() and dropped by remove() or on server stop; occupied()
     * reads without creating.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private BerserkerCombat() {}

    private static boolean equipped(Player player) { return BerserkerArmorItem.hasFullSet(player); }

    private static State state(ServerPlayer player) {
        // A new entry is seeded from the saved cooldown, clamped to at least 0, so a state rebuilt
        // after logout, dimension change or clone keeps its remaining cooldown.
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            var state = new State();
            state.cooldown = Math.max(0, player.getPersistentData().m_128451_(SAVED));
            return state;
        });
    }

    /**
     * Packs entity id, phase, elapsed ticks, source, serial, active time, cooldown and stored view
     * angles; this is used both for broadcasts and for single observers.
     */
    public static BerserkerStatePayload snapshot(ServerPlayer player) {
        var state = state(player);
        return new BerserkerStatePayload(player.m_19879_(), state.phase, state.elapsed, state.source,
            state.serial, state.active, state.cooldown, state.yaw, state.pitch);
    }

    private static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player));
    }

    /**
     * Answers false for players without an entry, so it never allocates state while vetoing
     * events.
     */
    public static boolean occupied(Player player) {
        var state = STATES.get(player.m_20148_());
        return state != null && state.phase != 0;
    }

    public static void toggle(ServerPlayer player) {
        if (!equipped(player) || !player.m_6084_() || player.m_5833_()) return;
        var state = state(player);
        // Pressing during any phase only requests an ending, which tick() carries out once phase 2
        // allows it, and it drops buffered input.
        if (state.phase != 0) {
            state.ending = true;
            state.queued = 0;
            return;
        }
        if (state.cooldown > 0) {
            // Rounds ticks up to whole seconds, e.g. cooldown 21 gives (21+19)/20 = 2 and cooldown
            // 20 gives 1.
            int seconds = (state.cooldown + 19) / 20;
            player.m_5661_(Component.m_237110_(
                "message.mivaren.cooldown", seconds), true);
            return;
        }
        player.m_5810_();
        state.ending = false;
        state.active = 0;
        state.queued = 0;
        state.source = 2;
        start(player, state, 1);
        sound(player, SoundEvents.f_11745_, 0.65F, 0.75F);
    }

    /**
     * heavy selects attack type; sequence lets GravitonBalance reject presses it does not report
     * as new, so a repeated sequence value is ignored.
     */
    public static void action(ServerPlayer player, boolean heavy, int sequence) {
        if (!equipped(player) || !player.m_6084_() || player.m_5833_()) return;
        var state = state(player);
        if (!GravitonBalance.isNewPressSequence(sequence, state.lastSequence)) return;
        state.lastSequence = sequence;
        // No input is taken while idle, while ending has been requested, or during the closing
        // phase 6.
        if (state.ending || state.phase == 0
            || state.phase == 6) return;
        // In phase 2 with active time left, an attack starts at once; during deployment or an
        // attack, input is buffered instead.
        if (state.phase == 2 && state.active > 0) {
            beginAttack(player, state, heavy);
        } else if (BerserkerMotion.attack(state.phase) || state.phase == 1) {
            int remaining = BerserkerMotion.duration(state.phase, state.source) - state.elapsed;
            // Only the first press within the last 5 ticks is kept, as 2 for heavy or 1 for light,
            // e.g. duration 12 and elapsed 8 leave 4 remaining, so it is queued; at elapsed 6 the
            // press is dropped.
            if (remaining <= 5 && state.queued == 0) state.queued = heavy ? 2 : 1;
        }
    }

    private static void start(ServerPlayer player, State state, int phase) {
        state.phase = phase;
        state.elapsed = 0;
        // serial changes on every phase start, including a restart of the same phase, so receivers
        // can tell swings apart.
        state.serial++;
        state.yaw = player.m_146908_();
        state.pitch = player.m_146909_();
        sync(player);
    }

    private static void beginAttack(ServerPlayer player, State state, boolean heavy) {
        int source = state.source;
        // A chain resets after 15 idle ticks in phase 2: source falls back to 2, so the next light
        // attack opens with phase 3.
        if (state.phase == 2 && state.elapsed >= 15) source = 2;
        // Low three bits keep the previous phase and higher bits keep readiness, capped at 15,
        // e.g. source 3 after 7 ticks gives 3 | (7 << 3) = 59.
        state.source = source | (Math.min(state.elapsed, 15) << 3);
        state.hits.clear();
        state.primaryHit = false;
        state.blockContact = false;
        // Light attacks alternate: after phase 3 (source 3) the next is 4, after 4 it is 3 again;
        // heavy is always 5.
        start(player, state, heavy ? 5
            : source == 3 ? 4 : 3);
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tick(player);
    }

    public static void tick(ServerPlayer player) {
        // Players who are unequipped, have no entry and no saved cooldown are skipped, so no state
        // is created for them.
        if (!equipped(player) && !STATES.containsKey(player.m_20148_())
            && player.getPersistentData().m_128451_(SAVED) <= 0) return;
        var state = state(player);
        if (state.cooldown > 0) state.cooldown--;
        // Losing the set or failing either player check mid-action ends it as interrupted, which
        // imposes at least the configured cooldown.
        if (state.phase != 0
            && (!equipped(player) || !player.m_6084_() || player.m_5833_())) {
            finish(player, state, true);
        }
        if (state.phase != 0) player.m_5810_();
        // Active time does not drain during deployment; when it runs out an ending is forced.
        if (state.active > 0 && state.phase != 1) {
            state.active--;
            if (state.active == 0) { state.ending = true; state.queued = 0; }
        }
        if (state.phase != 0) {
            state.elapsed++;
            // View angles are refreshed every tick, so sweeps and world() follow the current
            // facing.
            state.yaw = player.m_146908_();
            state.pitch = player.m_146909_();
            if (state.phase == 1 && state.elapsed == 6)
                sound(player, SoundEvents.f_12012_, 0.6F, 0.7F);
            if (state.phase == 6 && state.elapsed == 15)
                sound(player, SoundEvents.f_12011_, 0.6F, 0.7F);
            // The swing sound plays 2 ticks after the active window opens, with pitch jittered in
            // [0.97, 1.03).
            if (BerserkerMotion.attack(state.phase)
                && state.elapsed == BerserkerMotion.activeStart(state.phase, state.source) + 2)
                sound(player, state.phase == 5
                    ? ModSounds.BERSERKER_HEAVY_SWING.get()
                    : ModSounds.BERSERKER_SWING.get(),
                    state.phase == 5 ? 0.7F : 0.64F,
                    0.97F + player.m_217043_().m_188501_() * 0.06F);
            // Sweeps run on every tick inside the inclusive window from activeStart to activeEnd.
            if (BerserkerMotion.attack(state.phase)
                && state.elapsed >= BerserkerMotion.activeStart(state.phase, state.source)
                && state.elapsed <= BerserkerMotion.activeEnd(state.phase, state.source)) sweep(player, state);

            // Deployment lasts 20 ticks and then grants the configured active time in phase 2.
            if (state.phase == 1 && state.elapsed >= 20) {
                state.active = BerserkerConfig.duration();
                state.source = 2;
                start(player, state, 2);
                awardMilestone(player, "deployment");
            } else if (BerserkerMotion.attack(state.phase)
                && state.elapsed >= BerserkerMotion.duration(state.phase, state.source)) {
                // After an attack, source records which attack just ended, which beginAttack uses
                // to pick the next light phase.
                state.source = state.phase;
                start(player, state, 2);
            } else if (state.phase == 6 && state.elapsed >= 18) {
                // Phase 6 ends normally after 18 ticks; the cooldown was already set when phase 6
                // began.
                finish(player, state, false);
            }
            // This runs in the same tick as a transition into phase 2, so queued input or a
            // pending ending takes effect without a one-tick gap.
            if (state.phase == 2) {
                if (state.ending) {
                    int readiness = Math.min(state.elapsed, 15);
                    // After a light attack (source 3 or 4), ending waits until 15 ticks in phase
                    // 2; after deployment or a heavy attack it is immediate.
                    if (state.source == 2
                        || state.source == 5
                        || state.elapsed >= 15) {
                        state.active = 0;
                        state.cooldown = BerserkerConfig.cooldown();
                        state.source = (state.source & 7) | (readiness << 3);
                        start(player, state, 6);
                    }
                } else if (state.queued != 0) {
                    // The queue is cleared before beginAttack so the input cannot fire twice.
                    int queued = state.queued; state.queued = 0; beginAttack(player, state, queued == 2);
                }
            }
        }
        player.getPersistentData().m_128405_(SAVED, state.cooldown);
        // Periodic resync runs every 2 ticks while in a phase and every 10 ticks otherwise.
        if (player.f_19797_ % (state.phase != 0 ? 2 : 10) == 0) sync(player);
    }

    /**
     * Maps a body-space point to world space: it is rotated about the vertical by the stored yaw,
     * scaled by blocks, and y is measured down from 26.4, so body y 0 lands about 26.4 × 0.0663 ≈
     * 1.75 blocks above the player position.
     */
    private static Vec3 world(ServerPlayer player, State state, Vec3 point, float time) {
        final double yaw = Math.toRadians(state.yaw);
        final double blocks = 0.06632064282894135;
        Vec3 body = BerserkerMotion.bodyPoint(point, state.phase, time, state.source,
            player.m_6047_() ? 0.5F : 0.0F);
        if (player.m_6047_()) body = body.m_82520_(0.0, 3.2, 0.0);
        return player.m_20182_().m_82520_(
            (body.f_82479_ * Math.cos(yaw) + body.f_82481_ * Math.sin(yaw)) * blocks,
            (26.4 - body.f_82480_) * blocks,
            (body.f_82479_ * Math.sin(yaw) - body.f_82481_ * Math.cos(yaw)) * blocks);
    }

    /**
     * Excludes the attacker, targets failing either liveness check, allied targets, players that
     * the attacker's player check rejects, and tamed animals whose owner check passes for the
     * attacker.
     */
    private static boolean eligible(ServerPlayer attacker, LivingEntity target) {
        return target != attacker && target.m_6084_() && !target.m_5833_()
            && !attacker.m_7307_(target)
            && !(target instanceof Player ally && !attacker.m_7099_(ally))
            && !(target instanceof TamableAnimal pet && pet.m_21830_(attacker));
    }

    /**
     * True when a collider ray that ignores fluids reaches the end point without striking a block.
     */
    private static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        return player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    private static void sweep(ServerPlayer player, State state) {
        // Candidates lie within 4 blocks of the player's box and have not been hit this swing.
        var targets = player.m_284548_().m_6443_(LivingEntity.class,
            player.m_20191_().m_82400_(4.0),
            target -> eligible(player, target) && !state.hits.contains(target.m_19879_()));
        // Nearest first, so the closest successful hit takes full damage and later ones take the
        // secondary scale.
        targets.sort(Comparator.comparingDouble(target -> target.m_20280_(player)));
        // Five samples cover the last tick in quarter steps, clamped to the window start, e.g.
        // activeStart 6 and elapsed 7 give times 6, 6.25, 6.5, 6.75 and 7.
        for (int sample = 0; sample < 5; sample++) {
            float time = Math.max(BerserkerMotion.activeStart(state.phase, state.source),
                state.elapsed - 1 + sample * 0.25F);
            var weapon = BerserkerMotion.weapon(state.phase, time, state.source, state.pitch);
            Vec3 start = world(player, state, weapon.point(new Vec3(0.0, 0.3, 0.15)), time);
            Vec3 end = world(player, state, weapon.point(new Vec3(0.0, 24.7, 0.15)), time);
            Vec3 direction = contactDirection(player, state, time);
            // Block contact is checked at most once per swing, from 2 ticks after the window
            // opens; beginAttack resets the flag.
            if (!state.blockContact && state.elapsed >= BerserkerMotion.activeStart(
                state.phase, state.source) + 2) {
                blockEffect(player, state, start, end, direction);
            }
            for (var target : targets) {
                if (state.hits.contains(target.m_19879_())) continue;
                var box = target.m_20191_().m_82400_(0.17);
                var hit = box.m_82371_(start, end);
                // A hit needs the blade segment to cross the box inflated by 0.17, or the segment
                // to start inside it.
                if (hit.isEmpty() && !box.m_82390_(start)) continue;
                Vec3 point = hit.orElse(start);
                // The contact point must be visible from both the eyes and the blade base, so
                // strikes do not pass through walls.
                if (!clear(player, player.m_146892_(), point)
                    || !clear(player, start, point)) continue;
                // The target is recorded before damage, so a refused hit is not retried in this
                // swing either.
                state.hits.add(target.m_19879_());
                float scale = state.primaryHit ? BerserkerConfig.secondary() : 1.0F;
                float damage = BerserkerConfig.damage(state.phase == 5) * scale;
                if (!target.m_6469_(player.m_269291_().m_269075_(player), damage)) continue;
                if (state.phase == 5 && target instanceof Enemy) awardMilestone(player, "strike");
                // Only the first accepted hit counts as the true impact and plays the hit sound;
                // later hits still send effects.
                boolean trueImpact = !state.primaryHit;
                state.primaryHit = true;
                var push = target.m_20182_().m_82546_(player.m_20182_());
                // Heavy knockback is 0.65 and light knockback 0.22, with its direction taken from
                // the horizontal offset between target and player.
                target.m_147240_(state.phase == 5 ? 0.65 : 0.22,
                    -push.f_82479_, -push.f_82481_);
                effect(player, new BerserkerImpactPayload(player.m_19879_(), state.serial,
                    target.m_19879_(), 0, state.phase == 5, trueImpact,
                    point, direction, Vec3.f_82478_, 0));
                if (trueImpact) {
                    player.m_284548_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                        (state.phase == 5 ? ModSounds.BERSERKER_HEAVY_HIT
                            : ModSounds.BERSERKER_HIT).get(), SoundSource.PLAYERS,
                        state.phase == 5 ? 0.72F : 0.65F,
                        0.97F + player.m_217043_().m_188501_() * 0.06F);
                }
            }
        }
    }

    /**
     * Estimates blade motion by differencing the point at body y 16 over ±0.05 ticks; when the
     * squared length is 1e-6 or less it uses the player's view vector.
     */
    private static Vec3 contactDirection(ServerPlayer player, State state, float time) {
        var before = BerserkerMotion.weapon(state.phase, time - 0.05F, state.source, state.pitch);
        var after = BerserkerMotion.weapon(state.phase, time + 0.05F, state.source, state.pitch);
        Vec3 motion = world(player, state, after.point(new Vec3(0.0, 16.0, 0.15)), time + 0.05F)
            .m_82546_(world(player, state, before.point(new Vec3(0.0, 16.0, 0.15)), time - 0.05F));
        return motion.m_82556_() > 1.0E-6 ? motion.m_82541_() : player.m_20154_();
    }

    /**
     * Sends the payload to players within 40 blocks of its point in the player's level.
     */
    private static void effect(ServerPlayer player, BerserkerImpactPayload payload) {
        PacketDistributor.sendToPlayersNear(player.m_284548_(), null,
            payload.point().f_82479_, payload.point().f_82480_, payload.point().f_82481_, 40.0, payload);
    }

    private static void blockEffect(ServerPlayer player, State state, Vec3 start, Vec3 end, Vec3 direction) {
        var hit = player.m_9236_().m_45547_(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;
        Vec3 point = hit.m_82450_();
        Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
        // The point is pushed 0.025 along the face normal so the effect sits outside the struck
        // block.
        Vec3 impact = point.m_82549_(normal.m_82490_(0.025));
        if (!clear(player, player.m_146892_(), impact)) return;
        var blockState = player.m_9236_().m_8055_(hit.m_82425_());
        // Blocks in this tag use payload kind 1 and the mod's block-hit sound; others use kind 2
        // and a sound from the block's sound type, played quieter.
        boolean shield = blockState.m_204336_(BlockTags.f_144282_);
        int tint = blockState.m_284242_(player.m_9236_(), hit.m_82425_()).f_283871_;
        state.blockContact = true;
        effect(player, new BerserkerImpactPayload(player.m_19879_(), state.serial,
            hit.m_82425_().hashCode(), shield ? 1 : 2, state.phase == 5,
            true, impact, direction, normal, tint));
        player.m_284548_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
            shield ? ModSounds.BERSERKER_BLOCK_HIT.get() : blockState.m_60827_().m_56778_(),
            SoundSource.PLAYERS, shield ? 0.36F : 0.24F,
            0.92F + player.m_217043_().m_188501_() * 0.12F);
    }

    private static void awardMilestone(ServerPlayer player, String path) {
        var server = player.m_20194_(); if (server == null) return;
        // Grants the criterion only if the advancement exists; a null server or a missing
        // advancement grants nothing.
        var advancement = server.m_129889_().m_136041_(MivaRen.id(
            "aegis/berserker/" + path));
        if (advancement != null) player.m_8960_().m_135988_(advancement, "performed");
    }

    private static void finish(ServerPlayer player, State state, boolean interrupted) {
        // Only interruptions raise cooldown, to at least the configured value; a normal finish
        // keeps what remains.
        if (interrupted && state.phase != 0)
            state.cooldown = Math.max(state.cooldown, BerserkerConfig.cooldown());
        state.phase = 0;
        state.elapsed = 0;
        state.active = 0;
        state.queued = 0;
        state.ending = false;
        state.serial++;
        player.getPersistentData().m_128405_(SAVED, state.cooldown);
        sync(player);
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.m_284548_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    @SubscribeEvent
    public static void attackEvent(AttackEntityEvent event) { if (occupied(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) { if (occupied(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock event) { if (occupied(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent
    public static void entity(PlayerInteractEvent.EntityInteract event) { if (occupied(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent
    public static void entityAt(PlayerInteractEvent.EntityInteractSpecific event) { if (occupied(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent
    public static void mine(PlayerInteractEvent.LeftClickBlock event) { if (occupied(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) { if (occupied(event.getPlayer())) event.setCanceled(true); }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A new observer of an equipped player gets a snapshot at once instead of waiting for
        // periodic sync.
        if (event.getEntity() instanceof ServerPlayer observer
            && event.getTarget() instanceof ServerPlayer target && equipped(target))
            PacketDistributor.sendToPlayer(observer, snapshot(target));
    }

    private static void remove(ServerPlayer player) {
        var state = STATES.get(player.m_20148_());
        // The player is finished as interrupted before the entry is dropped, so the penalty is
        // saved and clients see phase 0.
        if (state != null) finish(player, state, true);
        STATES.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) remove(player); }
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) remove(player); }
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // The original is removed first, so the value copied below already includes any
        // interruption penalty.
        if (event.getOriginal() instanceof ServerPlayer player) remove(player);
        event.getEntity().getPersistentData().m_128405_(SAVED,
            event.getOriginal().getPersistentData().m_128451_(SAVED));
    }
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Active players are interrupted while their data can still be saved.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) if (occupied(player)) remove(player);
    }
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { STATES.clear(); }

    private static final class State {
        /**
         * source starts at 2, the value a fresh action uses; active and cooldown are tick counts.
         */
        int phase, elapsed, source = 2, serial, active, cooldown, queued;
        /**
         * Null until the first accepted press and compared by GravitonBalance against the next
         * sequence.
         */
        Integer lastSequence;
        float yaw;
        float pitch;
        boolean ending, primaryHit, blockContact;
        /**
         * Entity ids already struck in the current swing; beginAttack clears it.
         */
        final Set<Integer> hits = new HashSet<>();
    }
}
