/*
 * Feeds server-side game events into the mod's armor-set mechanics. Per-tick work comes from
 * player and level tick events. Damage passes through a fixed chain of set modifiers and is
 * written back once. Knockback and falls both soften the hit and add Graviton charge. Lifecycle
 * events keep per-player state in step: login, clone and tracking are handed to JuggernautCombat
 * and TitanCombat, while logout, dimension change and shutdown drop state, with saving done before
 * clearing.
 */
package dev.mivaren.event;

import com.raltaro.livingforge.SymbioteSet;

import dev.mivaren.backport.event.LevelTickEvent;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.mechanic.GravitonSet;
import dev.mivaren.mechanic.GravityHoverManager;
import dev.mivaren.mechanic.GravityWellManager;
import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.mechanic.LivingForgeSet;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.network.ModNetwork;
import dev.mivaren.registry.ModParticles;
import dev.mivaren.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class ArmorGameEvents {
    private ArmorGameEvents() {}

    /**
     * Returns at once when f_46443_ is set on the player's m_9236_() level, so cooldowns, set
     * ticks and charge only advance where it is false.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) {
            return;
        }
        GravitonSet.tickCooldown(player);
        if (player instanceof ServerPlayer serverPlayer) {
            GravityHoverManager.tick(serverPlayer);
            JuggernautCombat.tick(serverPlayer);
            TitanCombat.tick(serverPlayer);
            SymbioteSet.serverTick(serverPlayer);
        }
        LivingForgeSet.tick(player);
        // One point is added whenever f_19797_ is a multiple of the configured interval; with an
        // interval of 20, a full-set wearer gains a point on ticks 0, 20, 40 and so on.
        if (GravitonSet.hasFullSet(player) && player.f_19797_ % AegisConfig.gravitonRechargeIntervalTicks() == 0) {
            GravitonSet.addCharge(player, 1);
        }
        // At a charge of exactly 100, one mote spawns every 12 ticks and circles the player: the
        // phase grows 0.11 radians per tick, so successive motes sit 1.32 radians apart.
        if (GravitonSet.hasFullSet(player) && GravitonSet.charge(player) == 100
                && player.f_19797_ % 12 == 0 && player.m_9236_() instanceof ServerLevel level) {
            double phase = player.f_19797_ * 0.11D;
            double radius = player.m_20205_() * 0.8D + 0.32D;
            level.m_8767_(ModParticles.GRAVITY_MOTE.get(), player.m_20185_() + Math.cos(phase) * radius,
                    player.m_20186_() + player.m_20206_() * 0.58D, player.m_20189_() + Math.sin(phase) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TitanCombat.tryPoweredJump(player);
        }
    }

    /**
     * LivingForge and Symbiote act on the event itself, and only then is the new damage read. This
     * order carries any change they made into the rest of the chain, so the final setNewDamage
     * does not overwrite it. The gravity well, Juggernaut and Titan steps each receive the
     * previous result, and only server players get the last two.
     */
    @SubscribeEvent
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        LivingForgeSet.amplifyMeleeDamage(event);
        SymbioteSet.handleIncomingDamage(event);
        float damage = GravityWellManager.modifyIncomingDamage(event.getEntity(), event.getSource(), event.getNewDamage());
        if (event.getEntity() instanceof ServerPlayer player) {
            damage = JuggernautCombat.modifyIncomingDamage(player, event.getSource(), damage);
            damage = TitanCombat.modifyIncomingDamage(player, event.getSource(), damage);
        }
        event.setNewDamage(damage);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (JuggernautCombat.shouldCancelMinigunKnockback(event.getEntity())) {
            event.setInvulnerabilityTicks(0);
        }
    }

    @SubscribeEvent
    public static void onPlayerDamaged(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof Player player && !player.m_9236_().f_46443_ && event.getNewDamage() > 0.0F) {
            LivingForgeSet.absorbHit(player, event.getNewDamage());
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (JuggernautCombat.shouldCancelMinigunKnockback(event.getEntity()) || TitanCombat.shouldCancelVanillaPunchKnockback(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof Player player && !player.m_9236_().f_46443_ && GravitonSet.hasLeggings(player)) {
            // Graviton leggings cut strength to 45% and turn the original strength into charge of
            // at least 2: a strength of 0.4 becomes 0.18 and adds round(6.4) = 6, while 0.05
            // rounds to 1 and is raised to 2.
            event.setStrength(event.getOriginalStrength() * 0.45F);
            GravitonSet.addCharge(player, Math.max(2, Math.round(event.getOriginalStrength() * 16.0F)));
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        event.setDistance(GravityWellManager.adjustFallDistance(event.getEntity(), event.getDistance()));
        if (event.getEntity() instanceof ServerPlayer player) {
            event.setDamageMultiplier(event.getDamageMultiplier() * TitanCombat.fallDamageMultiplier(player));
        }
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || !GravitonSet.hasBoots(player) || event.getDistance() <= 3.0F) {
            return;
        }
        // Graviton boots scale damage to 72% and turn distance beyond 3 into charge clamped to
        // 3..20: a 10-block fall gives round(9.8) = 10, a 4-block fall gives 1 raised to 3, and a
        // 20-block fall gives 24 capped at 20.
        event.setDamageMultiplier(event.getDamageMultiplier() * 0.72F);
        GravitonSet.addCharge(player, Math.min(20, Math.max(3, Math.round((event.getDistance() - 3.0F) * 1.4F))));
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), ModSounds.IMPACT_CAPTURE.get(), SoundSource.PLAYERS, 0.62F, 0.92F);
            // Twelve motes form a ring 30 degrees apart and drift outward at 0.025. The radius
            // grows with distance, reaching 0.73 at 10 blocks.
            for (int index = 0; index < 12; index++) {
                double angle = Math.PI * 2.0D * index / 12.0D;
                double radius = 0.55D + event.getDistance() * 0.018D;
                level.m_8767_(ModParticles.GRAVITY_MOTE.get(),
                        player.m_20185_() + Math.cos(angle) * radius, player.m_20186_() + 0.08D,
                        player.m_20189_() + Math.sin(angle) * radius,
                        1, Math.cos(angle) * 0.025D, 0.012D, Math.sin(angle) * 0.025D, 0.0D);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            GravityWellManager.tick(serverLevel);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        JuggernautCombat.saveAll(event.getServer().m_6846_().m_11314_());
        TitanCombat.saveAll(event.getServer().m_6846_().m_11314_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GravityWellManager.clear();
        GravityHoverManager.clear();
        ModNetwork.clearInputState();
        JuggernautCombat.clear();
        TitanCombat.clear();
        SymbioteSet.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GravityWellManager.removeOwner(player);
            GravityHoverManager.remove(player);
            ModNetwork.clearInputState(player);
            JuggernautCombat.onLogout(player);
            TitanCombat.onLogout(player);
            SymbioteSet.remove(player);
        }
    }

    /**
     * At LOWEST priority this runs after other handlers. Because it does not receive cancelled
     * events, it only sees travel that no earlier handler cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDimensionTravel(EntityTravelToDimensionEvent event) {
        TitanCombat.onBeforeDimensionTravel(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            JuggernautCombat.onLogin(player);
            TitanCombat.onLogin(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer oldPlayer && event.getEntity() instanceof ServerPlayer newPlayer) {
            JuggernautCombat.onClone(oldPlayer, newPlayer);
            TitanCombat.onClone(oldPlayer, newPlayer);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GravityWellManager.removeOwner(player);
            GravityHoverManager.remove(player);
            JuggernautCombat.onDimensionChange(player);
            TitanCombat.onDimensionChange(player);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target) {
            JuggernautCombat.onStartTracking(observer, target);
            TitanCombat.onStartTracking(observer, target);
        }
    }
}
