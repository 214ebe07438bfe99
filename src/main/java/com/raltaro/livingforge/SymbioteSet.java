/*
 * Runs the symbiote armour set: an adaptive defence, a one-shot guard that reflects a hit, and a
 * timed tendril assault. Each counter (adaptation, assault ticks, assault cooldown, guard
 * cooldown, guard flash) is stored as an integer component on the chest piece, read through get,
 * which clamps it, and written through set, which never goes below zero. serverTick counts these
 * values down each tick and fires strikes on a fixed schedule, while handleIncomingDamage changes
 * incoming damage. The only state held outside the item is the static per-player map of hit counts
 * for the current assault and the reflecting flag.
 */
package com.raltaro.livingforge;

import dev.mivaren.backport.component.DataComponentType;
import dev.mivaren.backport.component.ItemData;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.mechanic.SymbioteDamage;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SymbioteSet {
    public static final int ADAPT_NONE = 0;
    public static final int ADAPT_MELEE = 1;
    public static final int ADAPT_PROJECTILE = 2;
    public static final int ADAPT_EXPLOSION = 3;
    public static final int ADAPT_FIRE = 4;
    public static final int ADAPT_ARCANE = 5;
    public static final float ADAPTIVE_REDUCTION = 0.15F;
    public static final float LOW_HEALTH_RATIO = 0.30F;
    public static final int GUARD_COOLDOWN_TICKS = 280;
    public static final int GUARD_FLASH_TICKS = 12;
    public static final int ASSAULT_STRIKES = 8;
    public static final int FIRST_STRIKE_TICK = 4;
    public static final int STRIKE_INTERVAL = 11;
    public static final int ASSAULT_DURATION_TICKS = 86;
    public static final int ASSAULT_COOLDOWN_TICKS = 400;
    public static final double ASSAULT_RANGE = 14.0D;
    public static final float ASSAULT_BASE_DAMAGE = 6.0F;
    public static final float ASSAULT_MAX_DAMAGE = 8.0F;
    public static final float EXECUTE_HEALTH_RATIO = 0.25F;
    public static final float EXECUTE_DAMAGE_MULTIPLIER = 1.5F;

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };
    /**
     * Hit counts for the current assault, keyed by player UUID. tryActivate replaces an entry, and
     * it is dropped when the assault ends or is cancelled, or by remove and clear.
     */
    private static final Map<UUID, AssaultState> ASSAULTS = new HashMap<>();
    /**
     * True only while reflectHit applies its return damage; handleIncomingDamage then ignores any
     * damage event raised inside that call, so two wearers cannot reflect a hit back and forth
     * without end.
     */
    private static boolean reflecting;

    private SymbioteSet() {
    }

    /**
     * Returns true only if all four armour slots hold a SymbioteArmorItem.
     */
    public static boolean hasFullSet(LivingEntity entity) {
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (!(entity.m_6844_(slot).m_41720_() instanceof SymbioteArmorItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The chest piece carries every symbiote counter, so all reads and writes go through this
     * stack.
     */
    public static ItemStack core(LivingEntity entity) {
        return entity.m_6844_(EquipmentSlot.CHEST);
    }

    /**
     * get clamps the stored value to the range 0 to ADAPT_ARCANE, so a stored 9 reads as 5 and a
     * non-symbiote chest reads as 0 (ADAPT_NONE).
     */
    public static int adaptation(LivingEntity entity) {
        return get(core(entity), LivingForgeMod.SYMBIOTE_ADAPTATION.get(),
                ADAPT_ARCANE);
    }

    public static int assaultTicks(LivingEntity entity) {
        return get(core(entity), LivingForgeMod.SYMBIOTE_ASSAULT_TICKS.get(),
                assaultDurationTicks());
    }

    public static int cooldown(LivingEntity entity) {
        return get(core(entity), LivingForgeMod.SYMBIOTE_COOLDOWN_TICKS.get(),
                assaultCooldownTicks());
    }

    public static int guardCooldown(LivingEntity entity) {
        return get(core(entity), LivingForgeMod.SYMBIOTE_GUARD_COOLDOWN.get(),
                guardCooldownTicks());
    }

    public static int guardFlash(LivingEntity entity) {
        return get(core(entity), LivingForgeMod.SYMBIOTE_GUARD_FLASH.get(),
                GUARD_FLASH_TICKS);
    }

    /**
     * The guard is ready only when the full set is worn, health is at or below the configured
     * fraction of max health, and the guard cooldown has reached zero.
     */
    public static boolean guardReady(LivingEntity entity) {
        return hasFullSet(entity)
                && entity.m_21223_() <= entity.m_21233_()
                        * AegisConfig.symbioteGuardHealthRatio()
                && guardCooldown(entity) <= 0;
    }

    public static boolean isAssaultActive(LivingEntity entity) {
        return hasFullSet(entity) && assaultTicks(entity) > 0;
    }

    /**
     * Checks run in order: full set, then assault already running, then cooldown. Each failure
     * shows its own action-bar message and returns. If all pass, the assault ticks are set to the
     * full configured duration and a fresh hit-count state replaces any old one.
     */
    public static void tryActivate(ServerPlayer player) {
        if (!hasFullSet(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.mivaren.symbiote_full_set_required"), true);
            return;
        }
        int active = assaultTicks(player);
        if (active > 0) {
            player.m_5661_(Component.m_237115_(
                    "message.mivaren.symbiote_assault_active"), true);
            return;
        }
        int cooldown = cooldown(player);
        if (cooldown > 0) {
            // The cooldown is shown in seconds, e.g. 250 ticks becomes "12.5".
            player.m_5661_(Component.m_237110_(
                    "message.mivaren.symbiote_cooldown", seconds(cooldown)),
                    true);
            return;
        }
        set(player, LivingForgeMod.SYMBIOTE_ASSAULT_TICKS.get(),
                assaultDurationTicks());
        ASSAULTS.put(player.m_20148_(), new AssaultState());
        player.m_284548_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_215740_, SoundSource.PLAYERS, 1.0F, 0.62F);
        player.m_5661_(Component.m_237115_(
                "message.mivaren.symbiote_assault_started"), true);
    }

    /**
     * Skips events raised during a reflection, events for non-players or wearers without the full
     * set, and events with no positive damage.
     */
    public static void handleIncomingDamage(LivingDamageEvent.Pre event) {
        if (reflecting || !(event.getEntity() instanceof ServerPlayer player)
                || !hasFullSet(player) || event.getNewDamage() <= 0.0F) {
            return;
        }
        int incomingType = classify(event);
        // The comparison uses the adaptation from before this hit, which is then replaced. A
        // repeat of the same damage type is reduced, but the first hit of a new type is not.
        // classify never returns ADAPT_NONE, so the first hit after equipping is never reduced.
        boolean alreadyAdapted = adaptation(player) == incomingType;
        set(player, LivingForgeMod.SYMBIOTE_ADAPTATION.get(), incomingType);
        float damage = event.getNewDamage();
        if (alreadyAdapted) {
            // With a reduction of 0.15, a 10-damage hit becomes 8.5.
            damage *= 1.0F - AegisConfig.symbioteAdaptiveReduction();
        }

        var source = event.getSource().m_7639_();
        var direct = event.getSource().m_7640_();
        // The guard triggers only for hits that have a causing entity or come from a projectile,
        // so sourceless damage never uses up the guard.
        if (guardReady(player)
                && (source != null || direct instanceof Projectile)) {
            event.setNewDamage(0.0F);
            set(player, LivingForgeMod.SYMBIOTE_GUARD_COOLDOWN.get(),
                    guardCooldownTicks());
            set(player, LivingForgeMod.SYMBIOTE_GUARD_FLASH.get(),
                    GUARD_FLASH_TICKS);
            // The reflected amount is based on the already-reduced damage, even though the wearer
            // takes none of it.
            reflectHit(player, source, direct, damage);
            return;
        }
        event.setNewDamage(damage);
    }

    /**
     * Runs once per server tick. The guard timers always count down, even without the full set, as
     * long as the chest piece is symbiote armour.
     */
    public static void serverTick(ServerPlayer player) {
        ItemStack core = core(player);
        if (!(core.m_41720_() instanceof SymbioteArmorItem)) {
            return;
        }
        decrement(core, LivingForgeMod.SYMBIOTE_GUARD_COOLDOWN.get());
        decrement(core, LivingForgeMod.SYMBIOTE_GUARD_FLASH.get());
        int active = assaultTicks(player);
        // Taking off any piece mid-assault cancels it at once and starts the full assault
        // cooldown. Without the full set and with no assault running, only the cooldown keeps
        // counting down.
        if (!hasFullSet(player)) {
            if (active > 0) {
                ItemData.set(core, LivingForgeMod.SYMBIOTE_ASSAULT_TICKS.get(), 0);
                ItemData.set(core, LivingForgeMod.SYMBIOTE_COOLDOWN_TICKS.get(),
                        assaultCooldownTicks());
                ASSAULTS.remove(player.m_20148_());
            } else {
                decrement(core, LivingForgeMod.SYMBIOTE_COOLDOWN_TICKS.get());
            }
            return;
        }
        if (active > 0) {
            // elapsed counts up from 0 as the assault ticks run down. For example, with a duration
            // of 86, a first strike at 4 and an interval of 11, strikes fall at elapsed 4, 15, 26
            // and so on up to 81, giving indices 0 to 7.
            int elapsed = assaultDurationTicks() - active;
            if (elapsed >= FIRST_STRIKE_TICK
                    && (elapsed - FIRST_STRIKE_TICK)
                            % strikeIntervalTicks() == 0) {
                int strike = (elapsed - FIRST_STRIKE_TICK) / strikeIntervalTicks();
                // Caps the count at ASSAULT_STRIKES even if the configured duration leaves room
                // for more interval points.
                if (strike < ASSAULT_STRIKES) {
                    // computeIfAbsent creates a fresh state if the map entry was removed or
                    // cleared while ticks remained on the item.
                    strike(player, strike, ASSAULTS.computeIfAbsent(
                            player.m_20148_(), ignored -> new AssaultState()));
                }
            }
            int next = active - 1;
            ItemData.set(core, LivingForgeMod.SYMBIOTE_ASSAULT_TICKS.get(), next);
            // The cooldown starts on the tick the assault counter reaches zero, so cooldown and
            // assault never run at the same time.
            if (next == 0) {
                ItemData.set(core, LivingForgeMod.SYMBIOTE_COOLDOWN_TICKS.get(),
                        assaultCooldownTicks());
                ASSAULTS.remove(player.m_20148_());
                player.m_284548_().m_5594_(null, player.m_20183_(),
                        SoundEvents.f_215734_, SoundSource.PLAYERS, 0.55F,
                        0.72F);
            }
        } else {
            decrement(core, LivingForgeMod.SYMBIOTE_COOLDOWN_TICKS.get());
        }
    }

    public static String adaptationKey(int adaptation) {
        return switch (adaptation) {
            case ADAPT_MELEE -> "melee";
            case ADAPT_PROJECTILE -> "projectile";
            case ADAPT_EXPLOSION -> "explosion";
            case ADAPT_FIRE -> "fire";
            case ADAPT_ARCANE -> "arcane";
            default -> "none";
        };
    }

    /**
     * Drops only the in-memory hit counts; the counters on the item are not touched.
     */
    public static void remove(ServerPlayer player) {
        ASSAULTS.remove(player.m_20148_());
    }

    public static void clear() {
        ASSAULTS.clear();
        reflecting = false;
    }

    /**
     * Performs one strike. It finds visible opponents in a box centred on the owner's mid-height,
     * twice the configured range wide on both horizontal axes and one range tall, picks a target,
     * then spawns a tendril, deals damage, applies knockback and plays a sound.
     */
    private static void strike(ServerPlayer owner, int strikeIndex,
            AssaultState state) {
        List<LivingEntity> targets = owner.m_284548_().m_6443_(
                LivingEntity.class,
                AABB.m_165882_(owner.m_20182_().m_82520_(0.0D, owner.m_20206_()
                        * 0.5D, 0.0D),
                        AegisConfig.symbioteAssaultRange() * 2.0D,
                        AegisConfig.symbioteAssaultRange(),
                        AegisConfig.symbioteAssaultRange() * 2.0D),
                candidate -> isOpponent(owner, candidate)
                        && owner.m_142582_(candidate));
        if (targets.isEmpty()) {
            return;
        }
        // An opponent returned by preferredTarget wins. Otherwise the sort puts the lowest health
        // fraction first, with ties broken by squared distance to the owner. Max health is floored
        // at 1 so the division never divides by zero.
        LivingEntity target = preferredTarget(owner, targets);
        if (target == null) {
            targets.sort(Comparator
                    .comparingDouble((LivingEntity candidate) -> candidate
                            .m_21223_() / Math.max(1.0F,
                                    candidate.m_21233_()))
                    .thenComparingDouble(owner::m_20280_));
            target = targets.get(0);
        }

        int previousHits = state.hitsByTarget
                .getOrDefault(target.m_20148_(), 0);
        // Damage grows by one per earlier hit on the same target during this assault. With base 6
        // and max 8, the first three hits do 6, 7 and 8, and every later hit does 8.
        float damage = Math.min(AegisConfig.symbioteMaxDamage(),
                AegisConfig.symbioteBaseDamage() + previousHits);
        // Only the final strike can execute, and only against a non-boss at or below the execute
        // health fraction. With a multiplier of 1.5, an 8-damage hit becomes 12.
        boolean execute = strikeIndex == ASSAULT_STRIKES - 1
                && !isBoss(target)
                && target.m_21223_() <= target.m_21233_()
                        * AegisConfig.symbioteExecuteHealthRatio();
        if (execute) {
            damage *= AegisConfig.symbioteExecuteMultiplier();
        }

        // Cycles through tendril variants 0 to 3 with the strike index. The variant also raises
        // the sound pitch by 0.055 per step.
        int tentacle = strikeIndex & 3;
        SymbioteTendrilEntity.spawn(owner, target, tentacle);
        boolean damaged = SymbioteDamage.hit(owner, target, damage);
        if (damaged) {
            // Counts only hits that landed, so blocked or failed hits do not raise later damage.
            state.hitsByTarget.put(target.m_20148_(), previousHits + 1);
            if (!isBoss(target)) {
                Vec3 away = target.m_20182_().m_82546_(owner.m_20182_());
                // Skips knockback when the target sits almost exactly on the owner, since a
                // near-zero vector has no usable direction to normalise.
                if (away.m_82556_() > 1.0E-3D) {
                    away = away.m_82541_();
                    target.m_20256_(target.m_20184_().m_82520_(
                            away.f_82479_ * 0.24D, 0.12D, away.f_82481_ * 0.24D));
                    target.f_19812_ = true;
                    target.f_19864_ = true;
                }
            }
        }
        owner.m_284548_().m_5594_(null, target.m_20183_(),
                SoundEvents.f_12384_, SoundSource.PLAYERS,
                execute ? 1.05F : 0.82F, execute ? 0.42F
                        : 0.52F + tentacle * 0.055F);
    }

    /**
     * Returns the entity from owner.m_21214_() only if it is among the valid targets found.
     * Otherwise it returns null and strike falls back to sorting.
     */
    private static LivingEntity preferredTarget(ServerPlayer owner,
            List<LivingEntity> targets) {
        var preferred = owner.m_21214_();
        if (preferred == null) {
            return null;
        }
        for (LivingEntity target : targets) {
            if (target == preferred) {
                return target;
            }
        }
        return null;
    }

    /**
     * Excludes the owner, dead or excluded entities and allies. Accepts monsters, players the
     * owner can attack, and mobs currently targeting the owner.
     */
    private static boolean isOpponent(ServerPlayer owner,
            LivingEntity target) {
        return target != owner
                && target.m_6084_()
                && !target.m_5833_()
                && !owner.m_7307_(target)
                && (target instanceof Enemy
                        || target instanceof Player other
                                && owner.m_7099_(other)
                        || target instanceof Mob mob && mob.m_5448_() == owner);
    }

    /**
     * Bosses are two specific entity types, or any entity with at least 100 max health. They are
     * never executed or knocked back.
     */
    private static boolean isBoss(LivingEntity target) {
        return target.m_6095_() == EntityType.f_20565_
                || target.m_6095_() == EntityType.f_20496_
                || target.m_21233_() >= 100.0F;
    }

    /**
     * Tags are tested in a fixed order, so a source carrying several tags takes the first match.
     * Anything untagged counts as melee.
     */
    private static int classify(LivingDamageEvent.Pre event) {
        if (event.getSource().m_269533_(DamageTypeTags.f_268415_)) {
            return ADAPT_EXPLOSION;
        }
        if (event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
            return ADAPT_PROJECTILE;
        }
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            return ADAPT_FIRE;
        }
        if (event.getSource().m_269533_(DamageTypeTags.f_268490_)) {
            return ADAPT_ARCANE;
        }
        return ADAPT_MELEE;
    }

    private static void reflectHit(ServerPlayer defender, Entity source,
            Entity direct, float damage) {
        ServerLevel level = defender.m_284548_();
        // A guarded projectile is discarded whether or not a living attacker exists to reflect to.
        if (direct instanceof Projectile projectile) {
            projectile.m_146870_();
        }
        if (source instanceof LivingEntity attacker && attacker != defender
                && attacker.m_6084_()) {
            reflecting = true;
            try {
                // Returns 60% of the damage, clamped to the range 2 to 8: 5 returns 3, 20 returns
                // 8, and 2 returns 2 instead of 1.2.
                attacker.m_6469_(level.m_269111_().m_269075_(defender),
                        Mth.m_14036_(damage * 0.60F, 2.0F, 8.0F));
            } finally {
                reflecting = false;
            }
            // Pushes the attacker with strength 0.72, using the horizontal offset from attacker to
            // defender.
            attacker.m_147240_(0.72D, defender.m_20185_() - attacker.m_20185_(),
                    defender.m_20189_() - attacker.m_20189_());
        }
        level.m_5594_(null, defender.m_20183_(),
                SoundEvents.f_215774_, SoundSource.PLAYERS, 0.92F, 0.76F);
    }

    /**
     * Returns 0 for any stack that is not symbiote armour, and otherwise clamps the stored value
     * to the range 0 to maximum. A missing value reads as 0.
     */
    private static int get(ItemStack stack,
            DataComponentType<Integer> component, int maximum) {
        if (!(stack.m_41720_() instanceof SymbioteArmorItem)) {
            return 0;
        }
        return Mth.m_14045_(ItemData.getOrDefault(stack, component, 0), 0, maximum);
    }

    private static void set(LivingEntity entity,
            DataComponentType<Integer> component, int value) {
        ItemStack stack = core(entity);
        if (stack.m_41720_() instanceof SymbioteArmorItem) {
            ItemData.set(stack, component, Math.max(0, value));
        }
    }

    private static void decrement(ItemStack stack,
            DataComponentType<Integer> component) {
        // Negative stored values are treated as 0 and left as they are instead of being
        // decremented.
        int value = Math.max(0, ItemData.getOrDefault(stack, component, 0));
        if (value > 0) {
            ItemData.set(stack, component, value - 1);
        }
    }

    private static String seconds(int ticks) {
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0F);
    }

    /**
     * Hit counts per target UUID for a single assault, so the damage ramp starts over with each
     * activation.
     */
    private static final class AssaultState {
        private final Map<UUID, Integer> hitsByTarget = new HashMap<>();
    }

    public static int guardCooldownTicks() {
        return AegisConfig.symbioteGuardCooldownTicks();
    }

    public static int assaultDurationTicks() {
        return AegisConfig.symbioteAssaultTicks();
    }

    public static int assaultCooldownTicks() {
        return AegisConfig.symbioteAssaultCooldownTicks();
    }

    /**
     * The interval is worked out by the config from the strike count and the first-strike tick.
     */
    public static int strikeIntervalTicks() {
        return AegisConfig.symbioteStrikeIntervalTicks(
                ASSAULT_STRIKES, FIRST_STRIKE_TICK);
    }
}
