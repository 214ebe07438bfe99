/*
 * Runs the Faceless Broadcaster set ability on the server: a player wearing the full set toggles a
 * timed broadcast that knocks back nearby enemies and, while it runs, puts stun, slow or weaken
 * controls on enemies held in the player's gaze long enough. Per-player State sits in STATES by
 * UUID, with its cooldown mirrored into persistent data so it outlives the in-memory State;
 * per-target Control entries sit in a WeakHashMap. serverTick advances a player's State and
 * tickEffects advances the controls in a level. syncItems copies State onto the player's armor
 * stacks, and the public getters read those stacks back for entities that are not ServerPlayer.
 */
package dev.mivaren.steamworks;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.component.DataComponentType;
import dev.mivaren.backport.component.ItemData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.joml.Vector3f;

public final class FacelessBroadcasterSystem {
    /**
     * Entity-type tag that isBoss checks alongside the Forge bosses tag and the dragon and wither
     * classes; bosses are weakened instead of stunned and are exempt from knockback.
     */
    public static final TagKey<EntityType<?>> BOSSES =
            TagKey.m_203882_(Registries.f_256939_, MivaRen.id("faceless_broadcaster_bosses"));
    /**
     * Persistent-data key that lets state() restore a cooldown when a State is rebuilt, for
     * example after remove discarded it.
     */
    private static final String SAVED_COOLDOWN = "FacelessBroadcasterCooldown";
    /**
     * Minimum dot product between the look vector and the unit vector toward a target's box
     * centre; acos(0.94) is about 20 degrees off the look line.
     */
    private static final double GAZE_DOT_MIN = 0.94d;
    /**
     * Keyed by UUID rather than entity; only remove and clearAll drop entries.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Weak keys let targets that are no longer referenced fall out on their own; entries outlive
     * their ticks so they can hold immunity until tickControl drops them.
     */
    private static final Map<LivingEntity, Control> CONTROLS = new WeakHashMap<>();
    private static final ResourceLocation SLOW_ID = MivaRen.id("faceless_broadcaster_signal_slow");
    /**
     * Dust colour and size shared by the gaze markers and the activation ring.
     */
    private static final DustParticleOptions SIGNAL = new DustParticleOptions(new Vector3f(0.88f, 0.22f, 0.30f), 0.55f);
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private FacelessBroadcasterSystem() {
    }

    /**
     * Returns false at the first of the four slots whose m_6844_ item is not this armor;
     * hasAnyPiece is the same loop with the opposite test.
     */
    public static boolean hasFullSet(final LivingEntity entity) {
        for (final EquipmentSlot slot : ARMOR_SLOTS) {
            if (!(entity.m_6844_(slot).m_41720_() instanceof FacelessBroadcasterArmorItem)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAnyPiece(final LivingEntity entity) {
        for (final EquipmentSlot slot : ARMOR_SLOTS) {
            if (entity.m_6844_(slot).m_41720_() instanceof FacelessBroadcasterArmorItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built lazily: the starting cooldown is the larger of the saved persistent value and the
     * highest cooldown on worn pieces, passed to Mth.m_14045_ with 0 and COOLDOWN_DURATION; all
     * other fields start at zero.
     */
    private static State state(final ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            final State state = new State();
            state.cooldown = Mth.m_14045_(Math.max(player.getPersistentData().m_128451_(SAVED_COOLDOWN),
                    itemTicks(player, SteamworksArmorMod.FACELESS_BROADCASTER_COOLDOWN_TICKS.get())), 0, SteamworksArmorMod.FACELESS_BROADCASTER_COOLDOWN_DURATION);
            return state;
        });
    }

    /**
     * Largest value of the component across worn pieces of this armor, 0 when none are worn or
     * none carry it; pieces holding 40 and 55 give 55.
     */
    private static int itemTicks(final LivingEntity entity,
                                 final DataComponentType<Integer> component) {
        int ticks = 0;
        for (final EquipmentSlot slot : ARMOR_SLOTS) {
            final ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41720_() instanceof FacelessBroadcasterArmorItem) {
                ticks = Math.max(ticks, ItemData.getOrDefault(stack, component, 0));
            }
        }
        return ticks;
    }

    /**
     * Server players read their live State; every other entity, including client-side players,
     * falls back to values syncItems wrote onto its worn stacks.
     */
    public static int getCooldown(final LivingEntity entity) {
        return entity instanceof ServerPlayer player ? state(player).cooldown
                : Mth.m_14045_(itemTicks(entity, SteamworksArmorMod.FACELESS_BROADCASTER_COOLDOWN_TICKS.get()), 0, SteamworksArmorMod.FACELESS_BROADCASTER_COOLDOWN_DURATION);
    }

    /**
     * The full-set test runs before either source is read, so taking off one piece reads as
     * inactive at once.
     */
    public static int getActiveTicks(final LivingEntity entity) {
        if (!hasFullSet(entity)) {
            return 0;
        }
        return entity instanceof ServerPlayer player ? state(player).active
                : Mth.m_14045_(itemTicks(entity, SteamworksArmorMod.FACELESS_BROADCASTER_ACTIVE_TICKS.get()), 0, SteamworksArmorMod.FACELESS_BROADCASTER_ACTIVE_DURATION);
    }

    public static boolean isActive(final LivingEntity entity) {
        return getActiveTicks(entity) > 0;
    }

    /**
     * Read from the stacks even for server players, with 8 as the upper argument to match the cap
     * serverTick puts on extension.
     */
    public static int getFlashTicks(final LivingEntity entity) {
        if (!hasFullSet(entity)) {
            return 0;
        }
        return Mth.m_14045_(itemTicks(entity, SteamworksArmorMod.FACELESS_BROADCASTER_FLASH_TICKS.get()), 0, 8);
    }

    /**
     * The early return skips players with no piece, no State and no saved cooldown, so unrelated
     * players never get a State. A running broadcast ends on death, spectating or loss of the full
     * set; otherwise extension grows toward 8, beat loops, targets are focused and the broadcast
     * ends when active reaches 0. When idle, cooldown and extension count down. Cooldown is saved
     * and stacks resynced on every tick that gets past the early return.
     */
    public static void serverTick(final ServerPlayer player) {
        if (!hasAnyPiece(player) && !STATES.containsKey(player.m_20148_())
                && player.getPersistentData().m_128451_(SAVED_COOLDOWN) == 0) {
            return;
        }
        final State state = state(player);
        if (state.active > 0) {
            if (!player.m_6084_() || player.m_5833_() || !hasFullSet(player)) {
                end(player, state);
            } else {
                state.extension = Math.min(8, state.extension + 1);
                state.beat = (state.beat + 1) % SteamworksArmorMod.FACELESS_BROADCASTER_BEAT_LOOP_TICKS;
                focusTargets(player, state);
                // Decrements before the test, so a broadcast of N ticks runs focusTargets N times
                // unless ended early; end then starts the full cooldown.
                if (--state.active == 0) {
                    end(player, state);
                }
            }
        } else {
            if (state.cooldown > 0) {
                state.cooldown--;
            }
            // Extension drops one per tick, so the visual retracts over up to 8 ticks.
            state.extension = Math.max(0, state.extension - 1);
        }
        player.getPersistentData().m_128405_(SAVED_COOLDOWN, state.cooldown);
        syncItems(player, state);
    }

    /**
     * Acts as a toggle: pressing during a broadcast ends it early and still starts the full
     * cooldown through end. The cooldown message rounds ticks up to seconds: 21 ticks gives (21 +
     * 19) / 20 = 2.
     */
    public static void tryActivate(final ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) {
            return;
        }
        if (!hasFullSet(player)) {
            player.m_5661_(Component.m_237115_("message.mivaren.faceless_broadcaster.full_set"), true);
            return;
        }
        final State state = state(player);
        if (state.active > 0) {
            end(player, state);
            syncItems(player, state);
            player.m_5661_(Component.m_237115_("message.mivaren.faceless_broadcaster.deactivated"), true);
            return;
        }
        if (state.cooldown > 0) {
            player.m_5661_(Component.m_237110_("message.mivaren.faceless_broadcaster.cooldown", (state.cooldown + 19) / 20), true);
            return;
        }
        // Resetting extension, beat and focus starts each broadcast with fresh animation and gaze
        // counts; syncItems runs before the knockback so worn stacks show the active state at
        // once.
        state.active = SteamworksArmorMod.FACELESS_BROADCASTER_ACTIVE_DURATION;
        state.extension = 0;
        state.beat = 0;
        state.focus.clear();
        syncItems(player, state);
        knockBackNearby(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), SteamworksArmorMod.FACELESS_BROADCASTER_SPEAKER_BEAT_SOUND.get(),
                SoundSource.PLAYERS, 0.55f, 1.0f);
        emitWave(player);
        SteamworksAdvancements.award(player, "faceless_broadcaster/broadcast");
        player.m_5661_(Component.m_237115_("message.mivaren.faceless_broadcaster.activated"), true);
    }

    /**
     * Finishes only running controls owned by this player; finishControl leaves each target with
     * immunity instead of removing its entry.
     */
    private static void end(final ServerPlayer player, final State state) {
        state.active = 0;
        state.cooldown = SteamworksArmorMod.FACELESS_BROADCASTER_COOLDOWN_DURATION;
        state.focus.clear();
        for (final Map.Entry<LivingEntity, Control> entry : CONTROLS.entrySet()) {
            if (entry.getValue().owner.equals(player.m_20148_()) && entry.getValue().ticks > 0) {
                finishControl(entry.getKey(), entry.getValue());
            }
        }
        player.getPersistentData().m_128405_(SAVED_COOLDOWN, state.cooldown);
    }

    public static boolean isBoss(final LivingEntity target) {
        return target instanceof EnderDragon || target instanceof WitherBoss
                || target.m_6095_().m_204039_(Tags.EntityTypes.BOSSES) || target.m_6095_().m_204039_(BOSSES);
    }

    /**
     * Rejects self, dead, spectating, other-level and allied targets (alliance tested both ways)
     * and owned pets. A player counts only if m_7500_ is false, the f_8924_.m_129799_() flag is
     * set and m_7099_ allows it; anything else counts if it is a boss, an Enemy, or a Mob whose
     * m_5448_ is this player.
     */
    private static boolean isEnemy(final ServerPlayer player, final LivingEntity target) {
        if (target == player || !target.m_6084_() || target.m_5833_() || target.m_9236_() != player.m_9236_()
                || player.m_7307_(target) || target.m_7307_(player)) {
            return false;
        }
        if (target instanceof OwnableEntity pet && pet.m_21805_() != null) {
            return false;
        }
        if (target instanceof Player other) {
            return !other.m_7500_() && player.f_8924_.m_129799_() && player.m_7099_(other);
        }
        return isBoss(target)
                || target instanceof Enemy
                || target instanceof Mob mob && mob.m_5448_() == player;
    }

    /**
     * Bosses and targets out of m_142582_ sight are skipped. Strength falls linearly with
     * away.m_165924_() over radius: 0.42 at the player, 0.37 at half the radius, 0.32 at the
     * radius or beyond.
     */
    private static void knockBackNearby(final ServerPlayer player) {
        final double radius = SteamworksArmorMod.FACELESS_BROADCASTER_WAVE_RADIUS;
        for (final LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius),
                entity -> isEnemy(player, entity) && !isBoss(entity) && entity.m_20280_(player) <= radius * radius)) {
            if (!player.m_142582_(target)) {
                continue;
            }
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
            // A target sitting on the player gives no direction, so one is built from the player's
            // m_146908_ angle instead.
            if (away.m_165925_() < 1.0e-6d) {
                away = Vec3.m_82498_(0.0f, player.m_146908_());
            }
            final double strength = 0.42d - (0.10d * Math.min(1.0d, away.m_165924_() / radius));
            target.m_147240_(strength, -away.f_82479_, -away.f_82481_);
            target.f_19864_ = true;
        }
    }

    /**
     * Each tick an enemy in range and sight, with no running control or immunity and within
     * GAZE_DOT_MIN of the look line, gains one focus tick; at FOCUS_TICKS it gets a control.
     * Candidates rank by how centred they are, then by distance, and are cut to MAX_TARGETS minus
     * this player's running controls. retainAll drops focus for anything that left the list, so
     * looking away resets progress.
     */
    private static void focusTargets(final ServerPlayer player, final State state) {
        int occupied = 0;
        for (final Control control : CONTROLS.values()) {
            if (control.ticks > 0 && control.owner.equals(player.m_20148_())) {
                occupied++;
            }
        }
        final Vec3 eye = player.m_146892_();
        final Vec3 look = player.m_20154_();
        final double radius = SteamworksArmorMod.FACELESS_BROADCASTER_GAZE_RANGE;
        final ArrayList<LivingEntity> candidates = new ArrayList<>(player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius), candidate -> {
                    final Control current = CONTROLS.get(candidate);
                    if (!isEnemy(player, candidate) || current != null
                            && (current.ticks > 0 || current.immunity > 0)
                            || candidate.m_20280_(player) > radius * radius
                            || !player.m_142582_(candidate)) {
                        return false;
                    }
                    final Vec3 toward = candidate.m_20191_().m_82399_().m_82546_(eye);
                    // Aims at the box centre from the eye; near-zero vectors are rejected before
                    // normalising.
                    return toward.m_82556_() > 1.0e-6d && look.m_82526_(toward.m_82541_()) >= GAZE_DOT_MIN;
                }));
        candidates.sort(Comparator
                .comparingDouble((LivingEntity candidate) -> -look.m_82526_(candidate.m_20191_().m_82399_()
                        .m_82546_(eye).m_82541_()))
                .thenComparingDouble(candidate -> candidate.m_20280_(player)));
        // MAX_TARGETS 3 with 1 running control leaves 2 places; the max keeps this at 0 if running
        // controls exceed the limit.
        final int available = Math.max(0, SteamworksArmorMod.FACELESS_BROADCASTER_MAX_TARGETS - occupied);
        if (candidates.size() > available) {
            candidates.subList(available, candidates.size()).clear();
        }
        state.focus.keySet().retainAll(candidates);
        for (final LivingEntity target : candidates) {
            final int ticks = state.focus.merge(target, 1, Integer::sum);
            if (ticks < SteamworksArmorMod.FACELESS_BROADCASTER_FOCUS_TICKS) {
                continue;
            }
            state.focus.remove(target);
            // Bosses get WEAKEN, players SLOW and everything else STUN, each with its own
            // duration.
            final Kind kind = isBoss(target) ? Kind.WEAKEN : target instanceof Player ? Kind.SLOW : Kind.STUN;
            final int duration = kind == Kind.WEAKEN ? SteamworksArmorMod.FACELESS_BROADCASTER_BOSS_WEAKEN_TICKS
                    : kind == Kind.SLOW ? SteamworksArmorMod.FACELESS_BROADCASTER_PLAYER_SLOW_TICKS
                    : SteamworksArmorMod.FACELESS_BROADCASTER_STUN_TICKS;
            // put replaces any earlier Control for the target; the candidate filter only admits
            // targets with no running control and no immunity.
            CONTROLS.put(target, new Control(player.m_20148_(), kind, duration));
            if (kind == Kind.STUN) {
                ((Mob) target).m_21573_().m_26573_();
                target.m_20334_(0.0d, target.m_20184_().f_82480_, 0.0d);
                SteamworksAdvancements.award(player, "faceless_broadcaster/gaze");
            } else if (kind == Kind.SLOW && target.m_21051_(Attributes.f_22279_) != null) {
                // The MULTIPLY_TOTAL modifier is stored under SLOW_ID; finishControl removes it by
                // the UUID derived from that same id.
                AttributesCompat.update(target.m_21051_(Attributes.f_22279_),
                        AttributesCompat.modifier(SLOW_ID, -SteamworksArmorMod.FACELESS_BROADCASTER_PLAYER_SLOWDOWN, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            signalParticles(target);
        }
    }

    /**
     * Returns false whenever the level's f_46443_ flag is set, without consulting CONTROLS.
     */
    public static boolean isStunned(final LivingEntity target) {
        if (target.m_9236_().f_46443_) {
            return false;
        }
        final Control control = CONTROLS.get(target);
        return control != null && control.ticks > 0 && control.kind == Kind.STUN;
    }

    public static boolean isWeakened(final LivingEntity target) {
        final Control control = CONTROLS.get(target);
        return control != null && control.ticks > 0 && control.kind == Kind.WEAKEN;
    }

    /**
     * Zero both for targets never controlled and for those whose entry tickControl has already
     * removed.
     */
    static int immunityTicks(final LivingEntity target) {
        final Control control = CONTROLS.get(target);
        return control == null ? 0 : control.immunity;
    }

    /**
     * Only stuns break on damage; slow and weaken run their full time. A broken stun still grants
     * immunity.
     */
    public static void interruptOnDamage(final LivingEntity target) {
        final Control control = CONTROLS.get(target);
        if (control != null && control.ticks > 0 && control.kind == Kind.STUN) {
            finishControl(target, control);
        }
    }

    public static void tickEffects(final ServerLevel level) {
        // Iterates a copy because tickControl removes entries during the loop.
        for (final LivingEntity target : new ArrayList<>(CONTROLS.keySet())) {
            if (target.m_9236_() == level) {
                tickControl(target);
            }
        }
    }

    /**
     * Dead or removed targets are finished and dropped. A running control counts down, re-zeroes
     * horizontal velocity for stuns and emits particles every 8 ticks; after that, immunity counts
     * down and the entry goes when it reaches 0, so immunity 2 is removed on the second call.
     */
    static void tickControl(final LivingEntity target) {
        final Control control = CONTROLS.get(target);
        if (control == null) {
            return;
        }
        if (!target.m_6084_() || target.m_213877_()) {
            finishControl(target, control);
            CONTROLS.remove(target);
            return;
        }
        if (control.ticks > 0) {
            if (control.kind == Kind.STUN) {
                target.m_20334_(0.0d, target.m_20184_().f_82480_, 0.0d);
            }
            if (--control.ticks == 0) {
                finishControl(target, control);
            } else if (control.ticks % 8 == 0) {
                signalParticles(target);
            }
        } else if (--control.immunity <= 0) {
            CONTROLS.remove(target);
        }
    }

    /**
     * Leaves the CONTROLS entry in place; callers that need it gone remove it themselves.
     */
    private static void finishControl(final LivingEntity target, final Control control) {
        if (control.kind == Kind.SLOW && target.m_21051_(Attributes.f_22279_) != null) {
            target.m_21051_(Attributes.f_22279_).m_22120_(AttributesCompat.uuid(SLOW_ID));
        }
        control.ticks = 0;
        control.immunity = SteamworksArmorMod.FACELESS_BROADCASTER_TARGET_IMMUNITY_TICKS;
    }

    /**
     * Removes before finishing, so the immunity set on the dropped Control no longer affects
     * focusTargets.
     */
    public static void clearTarget(final LivingEntity target) {
        final Control control = CONTROLS.remove(target);
        if (control != null) {
            finishControl(target, control);
        }
    }

    private static void signalParticles(final LivingEntity target) {
        if (target.m_9236_() instanceof ServerLevel level) {
            // Three particles around the upper body, at 0.78 of the height, spread sideways by 35%
            // of the width.
            level.m_8767_(SIGNAL, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.78d,
                    target.m_20189_(), 3, target.m_20205_() * 0.35d, 0.08d, target.m_20205_() * 0.35d, 0.0d);
        }
    }

    private static void emitWave(final ServerPlayer player) {
        // 24 particles spaced 15 degrees apart on a ring of radius 0.65; each passes its unit x
        // and z with count 0 and 0.28.
        for (int i = 0; i < 24; i++) {
            final double angle = i * Math.PI * 2.0d / 24.0d;
            final double x = Math.cos(angle);
            final double z = Math.sin(angle);
            player.m_284548_().m_8767_(SIGNAL, player.m_20185_() + x * 0.65d,
                    player.m_20186_() + 0.85d, player.m_20189_() + z * 0.65d,
                    0, x, 0.0d, z, 0.28d);
        }
    }

    /**
     * Ends a running broadcast first so its controls finish and cooldown is saved, resyncs the
     * stacks, then drops the State and clears any control held on the player as a target.
     */
    public static void remove(final ServerPlayer player) {
        final State state = STATES.get(player.m_20148_());
        if (state != null && state.active > 0) {
            end(player, state);
        }
        if (state != null) {
            syncItems(player, state);
        }
        STATES.remove(player.m_20148_());
        clearTarget(player);
    }

    /**
     * remove saves the cooldown into the old player's persistent data before the copy, so a
     * broadcast ended by the swap carries its full cooldown to the replacement.
     */
    public static void copyCooldown(final ServerPlayer previous, final Player replacement) {
        remove(previous);
        replacement.getPersistentData().m_128405_(SAVED_COOLDOWN, previous.getPersistentData().m_128451_(SAVED_COOLDOWN));
    }

    /**
     * Finishes every control so slow modifiers come off before both maps are emptied.
     */
    public static void clearAll() {
        for (final Map.Entry<LivingEntity, Control> entry : CONTROLS.entrySet()) {
            finishControl(entry.getKey(), entry.getValue());
        }
        CONTROLS.clear();
        STATES.clear();
    }

    /**
     * Scans every inventory slot, not only armor: unworn pieces receive the cooldown but zeroed
     * active, flash and beat values. Worn means the same stack object sits in one of the four
     * armor slots.
     */
    private static void syncItems(final ServerPlayer player, final State state) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            final ItemStack stack = player.m_150109_().m_8020_(i);
            if (!(stack.m_41720_() instanceof FacelessBroadcasterArmorItem)) {
                continue;
            }
            boolean worn = false;
            for (final EquipmentSlot slot : ARMOR_SLOTS) {
                if (player.m_6844_(slot) == stack) {
                    worn = true;
                }
            }
            setIfChanged(stack, SteamworksArmorMod.FACELESS_BROADCASTER_COOLDOWN_TICKS.get(), state.cooldown);
            setIfChanged(stack, SteamworksArmorMod.FACELESS_BROADCASTER_ACTIVE_TICKS.get(), worn ? state.active : 0);
            setIfChanged(stack, SteamworksArmorMod.FACELESS_BROADCASTER_ACTIVE.get(), worn && state.active > 0);
            setIfChanged(stack, SteamworksArmorMod.FACELESS_BROADCASTER_FLASH_TICKS.get(), worn ? state.extension : 0);
            setIfChanged(stack, SteamworksArmorMod.FACELESS_BROADCASTER_BEAT_TICKS.get(), worn ? state.beat : 0);
        }
    }

    /**
     * Writes only when the value differs from what the stack holds, so unchanged ticks leave the
     * stack alone.
     */
    private static <T> void setIfChanged(final ItemStack stack,
                                         final DataComponentType<T> component,
                                         final T value) {
        if (!value.equals(ItemData.get(stack, component))) {
            ItemData.set(stack, component, value);
        }
    }

    private enum Kind { STUN, SLOW, WEAKEN }

    /**
     * active is remaining broadcast ticks, cooldown ticks until reuse, extension animation
     * progress from 0 to 8, beat the position in the beat loop, and focus the gaze ticks per
     * candidate.
     */
    private static final class State {
        int active;
        int cooldown;
        int extension;
        int beat;
        final Map<LivingEntity, Integer> focus = new HashMap<>();
    }

    /**
     * ticks is remaining control time; immunity is the time after a control ends during which
     * focusTargets ignores the target.
     */
    private static final class Control {
        final UUID owner;
        final Kind kind;
        int ticks;
        int immunity;

        Control(final UUID owner, final Kind kind, final int ticks) {
            this.owner = owner;
            this.kind = kind;
            this.ticks = ticks;
        }
    }
}
