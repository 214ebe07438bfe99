/*
 * Runs a charge, release and recovery cycle for a four-piece armor set, keeping all of its state
 * as data components on the chest stack. Damage taken goes through absorbHit, which raises the
 * charge toward MAX_CHARGE. At full charge, activateEmpoweredHits grants a fixed number of boosted
 * melee hits, and amplifyMeleeDamage uses them up one at a time. The last hit releases an area
 * wave. Either that last hit or the active timer in tick puts the core into recovery, which blocks
 * charging. After each change, updateAttributes rebuilds the attack speed, knockback and armor
 * modifiers from the stored state.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.component.ItemData;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.entity.ForgeVisualEntity;
import dev.mivaren.registry.ModDataComponents;
import dev.mivaren.registry.ModEntities;
import dev.mivaren.registry.ModItems;
import dev.mivaren.registry.ModSounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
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

public final class LivingForgeSet {
    public static final int MAX_CHARGE = 100;
    public static final int EMPOWERED_HITS = 10;
    public static final int ACTIVE_DURATION_TICKS = 20 * 20;
    public static final int ACTIVE_VISUAL_TICK_CAP = ACTIVE_DURATION_TICKS;
    public static final int RECOVERY_TICKS = 16 * 20;

    public static final float OPENING_DAMAGE_MULTIPLIER = 1.30F;
    public static final float BUILDUP_DAMAGE_MULTIPLIER = 1.40F;
    public static final float PEAK_DAMAGE_MULTIPLIER = 1.50F;
    public static final float FINISHER_DAMAGE_MULTIPLIER = 2.0F;
    public static final float FINISHER_WAVE_DAMAGE = 12.0F;
    public static final double FINISHER_WAVE_RADIUS = 4.0D;

    public static final double EMPOWERED_ATTACK_SPEED_BONUS = 0.20D;
    public static final double EMPOWERED_KNOCKBACK_RESISTANCE = 0.25D;
    public static final double RECOVERY_ARMOR_PENALTY = -6.0D;

    /**
     * updateModifier finds and removes modifiers through AttributesCompat.uuid of these ids, so
     * each id must stay the same for a modifier that is already applied to be found again.
     */
    private static final ResourceLocation ATTACK_SPEED_MODIFIER =
            MivaRen.id("living_forge_empowered_attack_speed");
    private static final ResourceLocation ARMOR_PENALTY_MODIFIER =
            MivaRen.id("living_forge_cracked_armor");
    private static final ResourceLocation KNOCKBACK_RESISTANCE_MODIFIER =
            MivaRen.id("living_forge_empowered_knockback_resistance");

    private LivingForgeSet() {
    }

    public static boolean hasHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.LIVING_FORGE_HELMET.get());
    }

    public static boolean hasChestplate(Player player) {
        return player.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get());
    }

    public static boolean hasLeggings(Player player) {
        return player.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.LIVING_FORGE_LEGGINGS.get());
    }

    public static boolean hasBoots(Player player) {
        return player.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.LIVING_FORGE_BOOTS.get());
    }

    public static boolean hasFullSet(Player player) {
        return hasHelmet(player) && hasChestplate(player) && hasLeggings(player) && hasBoots(player);
    }

    /**
     * Returns whatever is in the chest slot, possibly another item or an empty stack, so each
     * reader checks the item type before trusting the components.
     */
    public static ItemStack core(Player player) {
        return player.m_6844_(EquipmentSlot.CHEST);
    }

    public static int charge(Player player) {
        ItemStack core = core(player);
        if (!core.m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get())) {
            return 0;
        }
        // A missing component reads as 0, and stored values are clamped to 0..100 on read.
        return Mth.m_14045_(ItemData.getOrDefault(core, ModDataComponents.FORGE_CHARGE.get(), 0), 0, MAX_CHARGE);
    }

    public static int cooldown(Player player) {
        ItemStack core = core(player);
        return core.m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get())
                ? Math.max(0, ItemData.getOrDefault(core, ModDataComponents.FORGE_COOLDOWN.get(), 0))
                : 0;
    }

    public static int empoweredHits(Player player) {
        ItemStack core = core(player);
        return core.m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get())
                ? Mth.m_14045_(ItemData.getOrDefault(core, ModDataComponents.FORGE_EMPOWERED_HITS.get(), 0), 0, EMPOWERED_HITS)
                : 0;
    }

    /**
     * The upper clamp is the configurable active duration, not ACTIVE_DURATION_TICKS.
     */
    public static int activeTicks(Player player) {
        ItemStack core = core(player);
        return core.m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get())
                ? Mth.m_14045_(ItemData.getOrDefault(core, ModDataComponents.FORGE_ACTIVE_TICKS.get(), 0), 0, activeDurationTicks())
                : 0;
    }

    public static boolean isCooling(Player player) {
        return cooldown(player) > 0;
    }

    /**
     * Needs the full set, so taking off a piece hides the remaining hits from amplifyMeleeDamage
     * and updateAttributes while the stored count stays.
     */
    public static boolean hasEmpoweredHits(Player player) {
        return hasFullSet(player) && empoweredHits(player) > 0;
    }

    public static void absorbHit(Player player, float receivedDamage) {
        // Charge is refused while hits are still loaded or recovery is running, so one cycle can't
        // overlap the next.
        if (receivedDamage <= 0.0F
                || player.m_9236_().f_46443_
                || !hasFullSet(player)
                || hasEmpoweredHits(player)
                || isCooling(player)) {
            return;
        }

        ItemStack core = core(player);
        int before = charge(player);
        // Gain is round(7 + damage * 2.1), kept within 8..24. For example, 1.0 damage gives 9, 0.2
        // gives 7.42 which rounds to 7 and is raised to 8, and 10 gives 28 which is capped at 24,
        // so reaching 100 from empty takes at least five hits.
        int gained = Mth.m_14045_(Math.round(7.0F + receivedDamage * 2.1F), 8, 24);
        int after = Mth.m_14045_(before + gained, 0, MAX_CHARGE);
        // Already at full charge: nothing is written and no sound plays.
        if (after == before) {
            return;
        }

        ItemData.set(core, ModDataComponents.FORGE_CHARGE.get(), after);
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Pitch rises with heat, from about 0.78 at low charge to 1.20 at full charge.
            float heat = after / (float) MAX_CHARGE;
            serverLevel.m_5594_(null, player.m_20183_(), ModSounds.FORGE_ABSORB.get(),
                    SoundSource.PLAYERS, 0.28F, 0.78F + heat * 0.42F);
            // The ready sound plays only on the hit that crosses into full charge, not on later
            // hits.
            if (before < MAX_CHARGE && after == MAX_CHARGE) {
                serverLevel.m_5594_(null, player.m_20183_(), ModSounds.FORGE_READY.get(),
                        SoundSource.PLAYERS, 0.72F, 0.96F);
            }
        }
    }

    public static void activateEmpoweredHits(ServerPlayer player) {
        if (!hasFullSet(player) || charge(player) < MAX_CHARGE || isCooling(player) || empoweredHits(player) > 0) {
            return;
        }

        ItemStack core = core(player);
        ItemData.set(core, ModDataComponents.FORGE_EMPOWERED_HITS.get(), EMPOWERED_HITS);
        ItemData.set(core, ModDataComponents.FORGE_CHARGE.get(), MAX_CHARGE);
        // The timer starts at 1, and tick counts it up until it reaches activeDurationTicks().
        ItemData.set(core, ModDataComponents.FORGE_ACTIVE_TICKS.get(), 1);
        clearPrototypeState(core);
        updateAttributes(player);
        player.m_284548_().m_5594_(null, player.m_20183_(), ModSounds.FORGE_RELEASE.get(),
                SoundSource.PLAYERS, 0.92F, 0.82F);
    }

    public static void amplifyMeleeDamage(LivingDamageEvent.Pre event) {
        // Both entity accessors of the damage source must be this player, and the hits must
        // already be loaded. The multiplier is applied before the hit is used up.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player
                || event.getNewDamage() <= 0.0F
                || !hasEmpoweredHits(player)) {
            return;
        }

        // This turns the remaining count into a 1-based hit index: 10 remaining gives hit 1, and 1
        // remaining gives hit 10, the finisher.
        int hitNumber = EMPOWERED_HITS - empoweredHits(player) + 1;
        event.setNewDamage(event.getNewDamage() * damageMultiplier(hitNumber));
        consumeEmpoweredHit(player, event.getEntity(), hitNumber);
    }

    public static void tick(Player player) {
        if (!player.m_9236_().f_46443_ && hasChestplate(player)) {
            ItemStack core = core(player);
            // Recovery counts down by one per call until it reaches 0, which lets absorbHit charge
            // again.
            int remainingRecovery = cooldown(player);
            if (remainingRecovery > 0) {
                ItemData.set(core, ModDataComponents.FORGE_COOLDOWN.get(), remainingRecovery - 1);
            }

            int activeTicks = Math.max(0, ItemData.getOrDefault(core, ModDataComponents.FORGE_ACTIVE_TICKS.get(), 0));
            if (empoweredHits(player) > 0) {
                // When the timer runs out, the core goes into recovery without the finisher wave,
                // which only consumeEmpoweredHit can trigger.
                if (activeTicks >= activeDurationTicks()) {
                    finishEmpoweredState(player);
                } else {
                    ItemData.set(core, ModDataComponents.FORGE_ACTIVE_TICKS.get(), activeTicks + 1);
                }
            } else if (activeTicks != 0) {
                ItemData.set(core, ModDataComponents.FORGE_ACTIVE_TICKS.get(), 0);
            }

            clearPrototypeState(core);
        }

        // This runs even without the chestplate, so removing it drops every modifier: both
        // conditions become false, the desired value is 0, and the modifier is removed.
        if (!player.m_9236_().f_46443_) {
            updateAttributes(player);
        }
    }

    /**
     * Stage 4 covers both the empowered and the recovery phases. Otherwise charge maps in steps of
     * 25: 1–25 gives 1, 26–50 gives 2, 51–75 gives 3 and 76–100 gives 4. For example, a charge of
     * 26 gives 1 + 25/25 = 2.
     */
    public static int visualStage(Player player) {
        if (empoweredHits(player) > 0 || cooldown(player) > 0) {
            return 4;
        }

        int heat = charge(player);
        if (heat <= 0) {
            return 0;
        }
        return Mth.m_14045_(1 + ((heat - 1) / 25), 1, 4);
    }

    public static float glowStrength(Player player) {
        int hits = empoweredHits(player);
        // While empowered, the glow fades with hits used: 10 hits give 1.0 and 1 hit gives 0.12 +
        // 0.088 = 0.208.
        if (hits > 0) {
            float remaining = hits / (float) EMPOWERED_HITS;
            return 0.12F + remaining * 0.88F;
        }

        if (cooldown(player) > 0) {
            return 0.0F;
        }

        // Charge up to 20% gives no glow, and above that a 1.35 power curve applies. For example,
        // 60 charge gives 0.5^1.35, about 0.39, and 100 gives 1.0.
        float heat = charge(player) / (float) MAX_CHARGE;
        return (float) Math.pow(Mth.m_14036_((heat - 0.20F) / 0.80F, 0.0F, 1.0F), 1.35D);
    }

    /**
     * Hits 1–3 use the opening multiplier, 4–7 buildup, 8–9 peak and 10 or more the finisher. All
     * values come from config; the thresholds are literals, not derived from EMPOWERED_HITS.
     */
    private static float damageMultiplier(int hitNumber) {
        if (hitNumber >= 10) {
            return AegisConfig.forgeFinisherMultiplier();
        }
        if (hitNumber >= 8) {
            return AegisConfig.forgePeakMultiplier();
        }
        if (hitNumber >= 4) {
            return AegisConfig.forgeBuildupMultiplier();
        }
        return AegisConfig.forgeOpeningMultiplier();
    }

    private static void consumeEmpoweredHit(ServerPlayer player, LivingEntity primaryTarget, int hitNumber) {
        ItemStack core = core(player);
        int before = empoweredHits(player);
        int after = Math.max(0, before - 1);
        ItemData.set(core, ModDataComponents.FORGE_EMPOWERED_HITS.get(), after);
        // Charge drains with the hits, at 100/10 = 10 per hit, so 7 hits left shows 70 charge.
        ItemData.set(core, ModDataComponents.FORGE_CHARGE.get(), after * (MAX_CHARGE / EMPOWERED_HITS));

        if (after == 0) {
            // The state is reset and recovery started before the wave, so damage the wave deals
            // can't use a hit.
            finishEmpoweredState(player);
            if (hitNumber >= EMPOWERED_HITS) {
                releaseFinisherWave(player, primaryTarget);
            }
        } else {
            // The hit sound drops in pitch as hits are used: 9 left gives 1.046, and 1 left gives
            // 0.774.
            float spent = 1.0F - (after / (float) EMPOWERED_HITS);
            player.m_284548_().m_5594_(null, player.m_20183_(), ModSounds.FORGE_WAVE_HIT.get(),
                    SoundSource.PLAYERS, 0.38F, 1.08F - spent * 0.34F);
        }

        updateAttributes(player);
    }

    private static void finishEmpoweredState(Player player) {
        ItemStack core = core(player);
        ItemData.set(core, ModDataComponents.FORGE_EMPOWERED_HITS.get(), 0);
        ItemData.set(core, ModDataComponents.FORGE_CHARGE.get(), 0);
        ItemData.set(core, ModDataComponents.FORGE_ACTIVE_TICKS.get(), 0);
        // Recovery length comes from config, and until tick counts it down absorbHit refuses all
        // charge.
        ItemData.set(core, ModDataComponents.FORGE_COOLDOWN.get(), recoveryTicks());
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_5594_(null, player.m_20183_(), ModSounds.FORGE_ABSORB.get(),
                    SoundSource.PLAYERS, 0.68F, 0.48F);
        }
        updateAttributes(player);
    }

    private static void releaseFinisherWave(ServerPlayer player, LivingEntity primaryTarget) {
        ServerLevel level = player.m_284548_();
        Vec3 center = primaryTarget.m_20182_().m_82520_(0.0D, 0.08D, 0.0D);
        double waveRadius = AegisConfig.forgeWaveRadius();
        // The box only pre-filters candidates. The real test is a sphere: each target's point at
        // 45% of its height must lie within the radius of the center point just above the primary
        // target.
        AABB area = primaryTarget.m_20191_().m_82400_(waveRadius);
        double radiusSqr = waveRadius * waveRadius;

        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> isFinisherTarget(player, primaryTarget, candidate))) {
            Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.45D, 0.0D);
            if (targetCenter.m_82557_(center) <= radiusSqr) {
                // The primary target is left out of the wave by isFinisherTarget, since it has
                // already taken the amplified hit.
                target.m_6469_(level.m_269111_().m_269075_(player), AegisConfig.forgeWaveDamage());
            }
        }

        spawnVisual(level, 4, null, player,
                primaryTarget.m_20182_().m_82520_(0.0D, primaryTarget.m_20206_() * 0.52D, 0.0D), 16, 0);
        // The last argument passes the radius in hundredths, so a 4.0 radius is sent as 400.
        spawnVisual(level, 1, null, player, center, 20,
                (int) Math.round(waveRadius * 100.0D));
        level.m_5594_(null, primaryTarget.m_20183_(), ModSounds.FORGE_FINISHER.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static boolean isFinisherTarget(ServerPlayer player, LivingEntity primaryTarget, LivingEntity target) {
        // Excludes the attacker, the primary target and any entity that fails either of the two
        // state checks.
        if (target == player || target == primaryTarget || target.m_21224_() || target.m_5833_()) {
            return false;
        }
        // Other players count only when the attacker's check against them passes. Non-players must
        // implement Enemy and must not pass the relation check with the attacker.
        if (target instanceof Player otherPlayer) {
            return player.m_7099_(otherPlayer);
        }
        return target instanceof Enemy && !target.m_7307_(player);
    }

    private static void spawnVisual(
            ServerLevel level,
            int effect,
            LivingEntity target,
            ServerPlayer source,
            Vec3 position,
            int duration,
            int value
    ) {
        ForgeVisualEntity visual = ModEntities.FORGE_VISUAL.get().m_20615_(level);
        // If creation fails, nothing is spawned and the rest of the finisher still runs.
        if (visual == null) {
            return;
        }
        visual.configure(effect, target, source, position, duration, value);
        level.m_7967_(visual);
    }

    /**
     * Each component is written only when it is non-zero, so calling this every tick leaves
     * unchanged stacks unwritten.
     */
    private static void clearPrototypeState(ItemStack core) {
        if (ItemData.getOrDefault(core, ModDataComponents.FORGE_MODE.get(), 0) != 0) {
            ItemData.set(core, ModDataComponents.FORGE_MODE.get(), 0);
        }
        if (ItemData.getOrDefault(core, ModDataComponents.FORGE_PRESSURE.get(), 0) != 0) {
            ItemData.set(core, ModDataComponents.FORGE_PRESSURE.get(), 0);
        }
        if (ItemData.getOrDefault(core, ModDataComponents.FORGE_FRACTURE_TICKS.get(), 0) != 0) {
            ItemData.set(core, ModDataComponents.FORGE_FRACTURE_TICKS.get(), 0);
        }
        if (ItemData.getOrDefault(core, ModDataComponents.FORGE_RECOVERY_REDUCED.get(), 0) != 0) {
            ItemData.set(core, ModDataComponents.FORGE_RECOVERY_REDUCED.get(), 0);
        }
    }

    private static void updateAttributes(Player player) {
        updateModifier(
                player.m_21051_(Attributes.f_22283_),
                ATTACK_SPEED_MODIFIER,
                hasEmpoweredHits(player) ? EMPOWERED_ATTACK_SPEED_BONUS : 0.0D,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        );
        updateModifier(
                player.m_21051_(Attributes.f_22278_),
                KNOCKBACK_RESISTANCE_MODIFIER,
                hasEmpoweredHits(player) ? EMPOWERED_KNOCKBACK_RESISTANCE : 0.0D,
                AttributeModifier.Operation.ADDITION
        );
        updateModifier(
                player.m_21051_(Attributes.f_22284_),
                ARMOR_PENALTY_MODIFIER,
                hasFullSet(player) && isCooling(player) ? AegisConfig.forgeRecoveryArmorPenalty() : 0.0D,
                AttributeModifier.Operation.ADDITION
        );
    }

    public static int activeDurationTicks() {
        return AegisConfig.forgeActiveTicks();
    }

    public static int recoveryTicks() {
        return AegisConfig.forgeCooldownTicks();
    }

    public static double recoveryArmorPenalty() {
        return AegisConfig.forgeRecoveryArmorPenalty();
    }

    /**
     * Does nothing if the attribute is missing or the current amount is already within 0.0001 of
     * the desired one. Otherwise it removes the old modifier and adds a new one only when the
     * desired value is non-zero, so passing 0 just strips the modifier.
     */
    private static void updateModifier(
            AttributeInstance attribute,
            ResourceLocation id,
            double desired,
            AttributeModifier.Operation operation
    ) {
        if (attribute == null) {
            return;
        }

        AttributeModifier current = attribute.m_22111_(AttributesCompat.uuid(id));
        if (current != null && Math.abs(current.m_22218_() - desired) < 0.0001D) {
            return;
        }
        if (current != null) {
            attribute.m_22120_(AttributesCompat.uuid(id));
        }
        if (Math.abs(desired) > 0.0001D) {
            attribute.m_22118_(AttributesCompat.modifier(id, desired, operation));
        }
    }
}
