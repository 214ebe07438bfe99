/*
 * Drives the exoskeleton set's pressure mechanic through three integer data components that are
 * mirrored onto every worn piece. Pressure builds from ground movement and combat only while
 * neither overdrive nor overheat runs. At 100, tryActivate spends it on a timed overdrive. Its
 * last redlineDuration ticks add redline modifiers, and expiry or a manual stop starts overheat,
 * during which pressure is held at 0. serverTick runs per player per tick to record position,
 * brake falls, refresh transient attribute modifiers and count the timers down. clientTick mirrors
 * the fall braking on client-side velocity.
 */
package com.raltaro.livingforge;

import dev.mivaren.config.AegisConfig;
import dev.mivaren.registry.ModSounds;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MechanicalPressure {
    private static final int MAX_PRESSURE = 100;

    /**
     * Last server position per player UUID, overwritten in each serverTick and used to measure
     * horizontal movement since the previous tick.
     */
    private static final Map<UUID, Vec3> LAST_SERVER_POSITIONS = new HashMap<>();
    /**
     * ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), so this gives +25% movement
     * speed during overdrive.
     */
    private static final AttributeModifier OVERDRIVE_MOVEMENT = new AttributeModifier(LivingForgeMod.id("overdrive_movement_speed"),
        0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier OVERDRIVE_ATTACK_SPEED = new AttributeModifier(LivingForgeMod.id("overdrive_attack_speed"),
        0.20D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * Applied on top of the overdrive modifiers, not instead of them. For movement the two
     * multiply: 1.25 × ~1.1 ≈ 1.375.
     */
    private static final AttributeModifier REDLINE_MOVEMENT = new AttributeModifier(LivingForgeMod.id("redline_movement_speed"),
        0.09999999999999998D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier REDLINE_ATTACK_SPEED = new AttributeModifier(LivingForgeMod.id("redline_attack_speed"),
        0.09999999999999998D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * A flat addition to knockback resistance, active only during redline.
     */
    private static final AttributeModifier REDLINE_KNOCKBACK = new AttributeModifier(LivingForgeMod.id("redline_knockback_resistance"),
        0.30D, AttributeModifier.Operation.ADD_VALUE);
    /**
     * −15% movement while overheating, applied only when overdrive is off.
     */
    private static final AttributeModifier OVERHEAT_MOVEMENT = new AttributeModifier(LivingForgeMod.id("overheat_movement_speed"),
        -0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * Used three ways: to inflate the search box, as the sphere cutoff for vent targets, and as
     * the radius of the emergency particle ring.
     */
    private static final double EMERGENCY_VENT_RADIUS = 4.0D;

    private MechanicalPressure() {
    }

    /**
     * Every one of the four armor slots must hold this item class. Any missing piece makes all
     * shared getters return 0.
     */
    public static boolean hasFullSet(LivingEntity entity) {
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (!(entity.getItemBySlot(slot).getItem() instanceof MechanicalExoskeletonArmorItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-stack reading that returns 0 for any other item and clamps stored values into 0–100.
     */
    public static int getPressure(ItemStack stack) {
        if (!(stack.getItem() instanceof MechanicalExoskeletonArmorItem)) {
            return 0;
        }
        return Mth.clamp(stack.getOrDefault(LivingForgeMod.MECHANICAL_PRESSURE.get(), 0), 0, MAX_PRESSURE);
    }

    public static int getPressure(LivingEntity entity) {
        return getShared(entity, LivingForgeMod.MECHANICAL_PRESSURE.get(), MAX_PRESSURE);
    }

    public static int getOverdriveTicks(LivingEntity entity) {
        return getShared(entity, LivingForgeMod.OVERDRIVE_TICKS.get(), LivingForgeMod.overdriveDuration());
    }

    public static int getOverheatTicks(LivingEntity entity) {
        return getShared(entity, LivingForgeMod.OVERHEAT_TICKS.get(), LivingForgeMod.overheatDuration());
    }

    public static boolean isRedline(LivingEntity entity) {
        return isRedlineTicks(getOverdriveTicks(entity));
    }

    /**
     * Overdrive counts down, so redline is its final redlineDuration ticks. Zero ticks is never
     * redline.
     */
    public static boolean isRedlineTicks(int overdriveTicks) {
        return overdriveTicks > 0 && overdriveTicks <= LivingForgeMod.redlineDuration();
    }

    /**
     * Outside overdrive the reduction is 0. Inside it, the two fractions come from config
     * depending on the redline window.
     */
    public static float damageReduction(LivingEntity entity) {
        int overdrive = getOverdriveTicks(entity);
        if (overdrive <= 0) {
            return 0.0F;
        }
        return isRedlineTicks(overdrive)
            ? AegisConfig.exoskeletonRedlineDamageReduction()
            : AegisConfig.exoskeletonDamageReduction();
    }

    /**
     * Gains are ignored without the full set, for non-positive amounts, and while overdrive or
     * overheat is active. The total caps at 100.
     */
    public static void addPressure(ServerPlayer player, int amount) {
        if (!hasFullSet(player) || amount <= 0 || getOverdriveTicks(player) > 0 || getOverheatTicks(player) > 0) {
            return;
        }
        setPressure(player, Math.min(MAX_PRESSURE, getPressure(player) + amount));
    }

    /**
     * The gain is base + ceil(damage × 0.8), clamped. Example: dealing 6 damage gives 7 + 5 = 12,
     * while taking 20 gives 5 + 16 = 21, capped to 14.
     */
    public static void addFromCombat(ServerPlayer player, float damage, boolean outgoing) {
        if (damage <= 0.0F) {
            return;
        }
        int base = outgoing ? 7 : 5;
        int maximum = outgoing ? 18 : 14;
        addPressure(player, Mth.clamp(base + Mth.ceil(damage * 0.80F), base, maximum));
    }

    public static void serverTick(ServerPlayer player) {
        Vec3 position = player.position();
        // The position is stored before the full-set check, so tracking continues while the set is
        // off and the next movement delta stays one tick long.
        Vec3 previous = LAST_SERVER_POSITIONS.put(player.getUUID(), position);
        if (!hasFullSet(player)) {
            // Removes any leftover bonuses once a piece is taken off.
            updateAttributeModifiers(player, false, false, false);
            return;
        }
        handleSteamBrakeServer(player);

        int overdrive = getOverdriveTicks(player);
        int overheat = getOverheatTicks(player);
        // Modifiers are computed from the pre-decrement state. Overheat slowing applies only when
        // overdrive is not running.
        updateAttributeModifiers(player, overdrive > 0, isRedlineTicks(overdrive),
            overdrive <= 0 && overheat > 0);

        if (overdrive > 0) {
            int newTicks = overdrive - 1;
            setOverdriveTicks(player, newTicks);
            // Natural expiry starts a full-length overheat and fires the damaging emergency vent.
            // The second update is needed because the one above still reflected overdrive.
            if (newTicks == 0) {
                setPressure(player, 0);
                setOverheatTicks(player, LivingForgeMod.overheatDuration());
                updateAttributeModifiers(player, false, false, true);
                emergencyVent(player);
                player.displayClientMessage(Component.translatable("message.mivaren.mechanical_overheat"), true);
            } else if (isRedlineTicks(newTicks) != isRedlineTicks(overdrive)) {
                updateAttributeModifiers(player, true, true, false);
                player.displayClientMessage(Component.translatable("message.mivaren.mechanical_redline"), true);
            }
            // Returning here stops walking from adding pressure while overdrive runs.
            return;
        }

        if (overheat > 0) {
            int newTicks = overheat - 1;
            setOverheatTicks(player, newTicks);
            // Pressure is forced to 0 on every overheat tick, so nothing built up survives
            // cooling.
            setPressure(player, 0);
            if (newTicks == 0) {
                updateAttributeModifiers(player, false, false, false);
                player.displayClientMessage(Component.translatable("message.mivaren.mechanical_cooled"), true);
            }
            return;
        }

        if (previous != null && player.onGround() && !player.isPassenger()) {
            double dx = position.x - previous.x;
            double dz = position.z - previous.z;
            double horizontalDistanceSqr = dx * dx + dz * dz;
            // The squared distance must exceed 0.0004 (0.02 blocks) and stay under 1 block, and a
            // gain comes only every 5th tick. Sprinting adds 2, so filling 100 takes 50 gains, or
            // 250 ticks.
            if (horizontalDistanceSqr > 0.0004D && horizontalDistanceSqr < 1.0D && player.tickCount % 5 == 0) {
                addPressure(player, player.isSprinting() ? 2 : 1);
            }
        }
    }

    /**
     * One action serves several roles: it cancels a running overdrive, otherwise reports remaining
     * overheat, otherwise reports missing pressure, and only at exactly 100 activates.
     */
    public static void tryActivate(ServerPlayer player) {
        int overdrive = getOverdriveTicks(player);
        if (overdrive > 0) {
            stopEarly(player, overdrive);
            return;
        }
        int overheat = getOverheatTicks(player);
        if (overheat > 0) {
            player.displayClientMessage(Component.translatable(
                "message.mivaren.mechanical_overheated", seconds(overheat)), true);
            return;
        }
        int pressure = getPressure(player);
        if (pressure < MAX_PRESSURE) {
            player.displayClientMessage(Component.translatable("message.mivaren.mechanical_not_ready",
                pressure, MAX_PRESSURE), true);
            return;
        }
        setPressure(player, 0);
        setOverdriveTicks(player, LivingForgeMod.overdriveDuration());
        updateAttributeModifiers(player, true, false, false);
        player.level().playSound(null, player, LivingForgeMod.OVERDRIVE_ACTIVATE_SOUND.get(),
            SoundSource.PLAYERS, 1.0F, 1.0F);
        player.displayClientMessage(Component.translatable("message.mivaren.mechanical_activated"), true);
    }

    /**
     * Client-side half of the steam brake. It changes only velocity, while fall distance and
     * particles are handled on the server.
     */
    public static void clientTick(Player player) {
        if (!hasFullSet(player)) {
            return;
        }
        Vec3 velocity = player.getDeltaMovement();
        if (!shouldSteamBrake(player, velocity)) {
            return;
        }
        // Downward speed is cut by 22% but never exceeds 0.26 per tick. Example: −1.0 becomes
        // −0.26, and −0.2 becomes −0.156.
        double fallingY = Math.max(velocity.y * 0.78D, -0.26D);
        player.setDeltaMovement(velocity.x, fallingY, velocity.z);
    }

    private static void handleSteamBrakeServer(ServerPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        if (!shouldSteamBrake(player, velocity)) {
            return;
        }
        // Caps accumulated fall distance at 2.5 every braking tick, however far the player has
        // dropped.
        player.fallDistance = Math.min(player.fallDistance, 2.5F);
        if (player.tickCount % 3 == 0 && player.level() instanceof ServerLevel level) {
            Vec3 forward = Vec3.directionFromRotation(0.0F, player.getYRot());
            // This vector is perpendicular to facing in the horizontal plane. The two puffs sit
            // 0.09 blocks to either side, every third tick.
            Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
            for (double lateral : new double[]{-1.0D, 1.0D}) {
                Vec3 foot = player.position().add(side.scale(lateral * 0.09D));
                level.sendParticles(ParticleTypes.CLOUD, foot.x, foot.y + 0.10D, foot.z, 4,
                    0.035D, 0.012D, 0.035D, 0.012D);
                level.sendParticles(ParticleTypes.POOF, foot.x, foot.y + 0.04D, foot.z, 2,
                    0.04D, 0.012D, 0.04D, 0.008D);
            }
        }
    }

    /**
     * Braking needs overdrive plus a real fall: airborne, not riding, gliding or in a fluid, with
     * at least 1.5 blocks fallen and falling faster than 0.12 per tick. Both sides call this, so
     * the client decides from its own copy of the components.
     */
    private static boolean shouldSteamBrake(Player player, Vec3 velocity) {
        return getOverdriveTicks(player) > 0 && !player.onGround() && !player.isPassenger()
            && !player.isFallFlying() && !player.isInWater() && !player.isInLava()
            && player.fallDistance >= 1.5F && velocity.y < -0.12D;
    }

    private static void stopEarly(ServerPlayer player, int remainingTicks) {
        int duration = LivingForgeMod.overdriveDuration();
        int minimumCooling = LivingForgeMod.minimumManualCoolingDuration();
        int maximumCooling = LivingForgeMod.overheatDuration();
        int used = duration - remainingTicks;
        float fraction = Mth.clamp((float) used / duration, 0.0F, 1.0F);
        // Cooling scales linearly with how much of overdrive was used. Example: with duration 200,
        // minimum 60, maximum 300 and 50 ticks left, used is 150, the fraction is 0.75 and cooling
        // is 60 + 180 = 240.
        int cooling = minimumCooling + Math.round(fraction * (maximumCooling - minimumCooling));
        setOverdriveTicks(player, 0);
        setPressure(player, 0);
        setOverheatTicks(player, cooling);
        updateAttributeModifiers(player, false, false, true);
        ventEffects(player, false);
        player.displayClientMessage(Component.translatable("message.mivaren.mechanical_vented",
            seconds(cooling)), true);
    }

    private static void emergencyVent(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 playerCenter = player.position().add(0.0D, player.getBbHeight() * 0.48D, 0.0D);
        // The box query is a coarse prefilter. The real cutoff below is a sphere between
        // chest-height centres.
        AABB scanArea = player.getBoundingBox().inflate(EMERGENCY_VENT_RADIUS);
        double maximumDistanceSqr = EMERGENCY_VENT_RADIUS * EMERGENCY_VENT_RADIUS;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, scanArea,
                target -> isVentTarget(player, target))) {
            Vec3 target = entity.position().add(0.0D, entity.getBbHeight() * 0.45D, 0.0D);
            if (target.distanceToSqr(playerCenter) > maximumDistanceSqr) {
                continue;
            }
            // Every valid target is damaged, but bosses skip the knockback below.
            entity.hurt(level.damageSources().playerAttack(player), AegisConfig.exoskeletonVentDamage());
            if (!isBoss(entity)) {
                Vec3 direction = entity.position().subtract(player.position());
                direction = new Vec3(direction.x, 0.0D, direction.z);
                // An entity standing on the player's exact position has no horizontal direction,
                // so the player's facing is used instead.
                if (direction.lengthSqr() < 0.0001D) {
                    direction = Vec3.directionFromRotation(0.0F, player.getYRot());
                }
                direction = direction.normalize();
                entity.push(direction.x * 1.15D, 0.24D, direction.z * 1.15D);
                // Flags the entity so its changed velocity is sent to clients.
                entity.hurtMarked = true;
            }
        }
        ventEffects(player, true);
    }

    private static boolean isVentTarget(ServerPlayer player, LivingEntity entity) {
        if (entity == player || entity.isDeadOrDying() || entity.isSpectator()) {
            return false;
        }
        if (entity instanceof Player other) {
            // Players are hit only when the player-versus-player rules allow it. Other living
            // entities must be monsters that are not allied to the player.
            return player.canHarmPlayer(other);
        }
        return entity instanceof Enemy && !entity.isAlliedTo(player);
    }

    private static boolean isBoss(LivingEntity entity) {
        return entity.getType() == EntityType.ENDER_DRAGON
            || entity.getType() == EntityType.WITHER
            || entity.getMaxHealth() >= 100.0F;
    }

    private static void ventEffects(ServerPlayer player, boolean emergency) {
        ServerLevel level = player.serverLevel();
        double y = player.getY() + player.getBbHeight() * 0.52D;
        int points = emergency ? 24 : 12;
        double radius = emergency ? EMERGENCY_VENT_RADIUS : 1.35D;
        for (int i = 0; i < points; i++) {
            double angle = 2.0F * Mth.PI * i / points;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Points spiral outward from 30% of the radius toward its edge, and vertical offsets
            // cycle through −0.1, 0 and +0.1. The emergency ring adds sparks on even indices,
            // which makes 12 of them.
            double distance = radius * (0.30D + 0.70D * i / (double) points);
            level.sendParticles(ParticleTypes.CLOUD,
                player.getX() + cos * distance,
                y + (i % 3 - 1) * 0.10D,
                player.getZ() + sin * distance,
                emergency ? 2 : 1, 0.04D, 0.025D, 0.04D, emergency ? 0.085D : 0.045D);
            if (emergency && (i & 1) == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    player.getX() + cos * distance,
                    y,
                    player.getZ() + sin * distance,
                    1, 0.025D, 0.025D, 0.025D, 0.035D);
            }
        }
        level.playSound(null, player.blockPosition(), ModSounds.JUGGERNAUT_VENT.get(), SoundSource.PLAYERS,
            emergency ? 1.15F : 0.78F, emergency ? 0.68F : 0.92F);
    }

    /**
     * Each flag toggles its modifiers independently, so repeated calls with the same state change
     * nothing.
     */
    private static void updateAttributeModifiers(ServerPlayer player, boolean normalOverdrive,
        boolean redline, boolean overheat) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance knockbackResistance = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        setTransientModifier(movement, OVERDRIVE_MOVEMENT, normalOverdrive);
        setTransientModifier(attackSpeed, OVERDRIVE_ATTACK_SPEED, normalOverdrive);
        setTransientModifier(movement, REDLINE_MOVEMENT, redline);
        setTransientModifier(attackSpeed, REDLINE_ATTACK_SPEED, redline);
        setTransientModifier(knockbackResistance, REDLINE_KNOCKBACK, redline);
        setTransientModifier(movement, OVERHEAT_MOVEMENT, overheat);
    }

    private static void setTransientModifier(AttributeInstance attribute, AttributeModifier modifier, boolean enabled) {
        if (attribute == null) {
            return;
        }
        if (enabled) {
            // The id check prevents adding the same modifier twice. Transient modifiers are not
            // saved with player data.
            if (!attribute.hasModifier(modifier.id())) {
                attribute.addTransientModifier(modifier);
            }
        } else {
            attribute.removeModifier(modifier.id());
        }
    }

    /**
     * Writes go only to exoskeleton pieces, and values are clamped to 0–100 first.
     */
    public static void setPressure(LivingEntity entity, int pressure) {
        setShared(entity, LivingForgeMod.MECHANICAL_PRESSURE.get(), Mth.clamp(pressure, 0, MAX_PRESSURE));
    }

    private static void setOverdriveTicks(LivingEntity entity, int ticks) {
        setShared(entity, LivingForgeMod.OVERDRIVE_TICKS.get(),
            Mth.clamp(ticks, 0, LivingForgeMod.overdriveDuration()));
    }

    private static void setOverheatTicks(LivingEntity entity, int ticks) {
        setShared(entity, LivingForgeMod.OVERHEAT_TICKS.get(),
            Mth.clamp(ticks, 0, LivingForgeMod.overheatDuration()));
    }

    private static int getShared(LivingEntity entity, DataComponentType<Integer> component, int cap) {
        if (!hasFullSet(entity)) {
            return 0;
        }
        int value = cap;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            // Taking the minimum across all four pieces means one out-of-sync piece pulls the
            // result down. Example: three pieces at 80 and a fresh one at 0 read as 0.
            value = Math.min(value, entity.getItemBySlot(slot).getOrDefault(component, 0));
        }
        return Mth.clamp(value, 0, cap);
    }

    private static void setShared(LivingEntity entity, DataComponentType<Integer> component, int value) {
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Every exoskeleton piece worn receives the value, even without a full set.
            if (stack.getItem() instanceof MechanicalExoskeletonArmorItem) {
                stack.set(component, value);
            }
        }
    }

    private static String seconds(int ticks) {
        // Ticks are divided by 20 per second, with one decimal and a Locale.ROOT dot separator.
        // Example: 130 ticks gives "6.5".
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0F);
    }
}
