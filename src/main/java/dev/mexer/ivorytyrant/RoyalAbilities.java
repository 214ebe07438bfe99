/*
 * Tracks each player's royal authority meter and throne state on the server, and drives the
 * retinue ability from it. The state lives in a UUID-keyed map of RetinueData. tryActivate handles
 * a key press: it spends a full meter to start a timed guard session, or sends guard orders while
 * one runs. serverTick drains the meter while a session runs and recharges it otherwise, faster
 * once seated; it also runs tickThrone, where standing still in the full set leads to an enthroned
 * state. Authority is written to persistent NBT after each change, and snapshots go to the owner
 * every five ticks or to trackers on visible changes.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.AegisConfig;
import dev.mivaren.registry.ModSounds;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class RoyalAbilities {
    /**
     * Taken from RoyalBalance so that the drain and recharge helpers there work on the same scale.
     */
    public static final int MAX_AUTHORITY = RoyalBalance.MAX_AUTHORITY;
    public static final int THRONE_IDLE_TICKS = 300;
    public static final int THRONE_SEATING_TICKS = RoyalBalance.THRONE_SEATING_TICKS;
    /**
     * Compared with the squared horizontal movement since the last tick, so up to 0.01 blocks per
     * tick still counts as standing still.
     */
    private static final double STATIONARY_EPSILON_SQR = 1.0E-4;
    private static final double STATIONARY_VERTICAL_EPSILON = 0.02;
    private static final String AUTHORITY_TAG = "mivaren.royal_authority";
    /**
     * Runtime state per player UUID, created lazily by data() and emptied when the server stops.
     */
    private static final Map<UUID, RetinueData> RETINUES = new HashMap<>();
    private RoyalAbilities() {}

    @SubscribeEvent
    public static void serverStarting(ServerStartingEvent event) {
        AegisConfig.migrateRetinueDefault();
        AegisConfig.migrateBalanceDefaults();
    }

    /**
     * True only when the head, chest, legs and feet slots each hold the matching royal item;
     * serverTick rechecks this every tick for running sessions and for the throne.
     */
    public static boolean hasFullSet(LivingEntity entity) {
        return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(IvoryTyrantMod.ROYAL_HELMET.get())
            && entity.m_6844_(EquipmentSlot.CHEST).m_150930_(IvoryTyrantMod.ROYAL_CHEST.get())
            && entity.m_6844_(EquipmentSlot.LEGS).m_150930_(IvoryTyrantMod.ROYAL_LEGS.get())
            && entity.m_6844_(EquipmentSlot.FEET).m_150930_(IvoryTyrantMod.ROYAL_BOOTS.get());
    }

    public static boolean isActive(ServerPlayer player) {
        RetinueData d = RETINUES.get(player.m_20148_());
        return d != null && d.active;
    }

    /**
     * A press is first debounced; then it either ends or commands a running session, or starts a
     * new one if the meter is full; every rejection explains itself with an action-bar message.
     */
    public static void tryActivate(ServerPlayer player) {
        RetinueData d = data(player);
        long now = player.m_284548_().m_46467_();
        // Presses are debounced: after one accepted at tick 100, anything before tick 104 is
        // ignored, including presses that are then rejected.
        if (now < d.nextInput) return;
        d.nextInput = now + 4;
        // Player-state or armour failures only report and resync; they neither end a running
        // session nor spend authority.
        if (!player.m_6084_() || player.m_5833_() || !hasFullSet(player)) {
            player.m_5661_(Component.m_237115_("message.mivaren.royal_set_required"), true);
            syncOwner(player, d);
            return;
        }
        if (d.active) {
            // Pressing again with m_6144_ held, or after the timer has run out, ends the session
            // instead of issuing an order.
            if (player.m_6144_() || now >= d.endsAt) {
                finish(player);
                return;
            }
            if (RoyalGuardEscort.suspended(player)) {
                player.m_5661_(Component.m_237115_("message.mivaren.guards.suspended"), true);
                return;
            }
            var target = RoyalGuardAttack.aimedTarget(player);
            // With an attack already under way or no aimed target the press recalls the guards;
            // otherwise it orders an attack on the target.
            var result = RoyalGuardAttack.busy(player.m_20148_()) || target == null
                ? RoyalGuardAttack.recall(player) : RoyalGuardAttack.order(player, target);
            // Started, recalled and idle results stay silent; any other result is shown through a
            // key built from its lowercase enum name.
            if (result != RoyalGuardAttack.Result.STARTED && result != RoyalGuardAttack.Result.RECALLED && result != RoyalGuardAttack.Result.IDLE)
                player.m_5661_(Component.m_237115_("message.mivaren.guards." + result.name().toLowerCase(Locale.ROOT)), true);
            syncOwner(player, d);
            return;
        }
        // Only a completely full meter can start a session; the message shows the floored
        // percentage, e.g. 9000 of 12000 gives 75.
        if (d.authority < MAX_AUTHORITY) {
            player.m_5661_(Component.m_237110_("message.mivaren.authority_not_ready",
                Mth.m_14143_(d.authority * 100.0F / MAX_AUTHORITY)), true);
            syncOwner(player, d);
            return;
        }
        if (RoyalGuardEscort.suspended(player)) {
            player.m_5661_(Component.m_237115_("message.mivaren.guards.suspended"), true);
            return;
        }
        // Leaving the throne first stops the seated recharge state; tickThrone also refuses to
        // re-seat while active.
        leaveThrone(player, d, true);
        d.duration = AegisConfig.kingActiveTicks();
        d.rechargeRemainder = 0L;
        d.endsAt = now + d.duration;
        d.active = true;
        // While active, persist stores 0, so a session interrupted by logout or restart never
        // reloads as a full meter.
        persist(player, d);
        RoyalGuardEscort.startAbility(player);
        // If the escort could not open a session, finish runs as for a completed one, so the meter
        // drops to authorityAfterCompletion.
        if (!RoyalGuardEscort.hasAbilitySession(player)) { finish(player); return; }
        syncTracking(player, d);
    }

    /**
     * Callable whether or not a session runs; the authority reset and the tracker broadcast only
     * happen when one was active, while guards are always dismissed and the value persisted.
     */
    public static void finish(ServerPlayer player) {
        RetinueData d = data(player);
        boolean wasActive = d.active;
        d.active = false;
        if (wasActive) {
            d.authority = RoyalBalance.authorityAfterCompletion();
            d.rechargeRemainder = 0L;
        }
        d.endsAt = 0L;
        RoyalGuardEscort.dismiss(player.m_20148_());
        persist(player, d);
        if (wasActive) syncTracking(player, d);
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        int time = event.getServer().m_129921_();
        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            RetinueData d = data(p);
            if (d.active) {
                // A session ends as soon as the player, armour or escort session checks fail or
                // the end tick is reached; otherwise the meter mirrors the remaining time, e.g.
                // 300 of 600 ticks left gives 6000.
                if (!p.m_6084_() || p.m_5833_() || !hasFullSet(p) || !RoyalGuardEscort.hasAbilitySession(p)
                        || p.m_9236_().m_46467_() >= d.endsAt) finish(p);
                else d.authority = RoyalBalance.activeAuthority(remaining(p, d), d.duration);
            }
            else {
                // Fixed-point recharge: each tick adds MAX_AUTHORITY times the multiplier to the
                // carried remainder and divides by the configured full-recharge ticks, so an empty
                // meter fills in exactly that many ticks, or fewer by the multiplier when seated.
                // With 7000 ticks, the first tick gives g = 12000, +1 authority, remainder 5000;
                // the next gives g = 17000, +2, remainder 3000. The value must be positive for the
                // division.
                int x = AegisConfig.kingFullRechargeTicks();
                long g = d.rechargeRemainder +
                    (long) MAX_AUTHORITY * (d.isSeated() ? AegisConfig.kingThroneRechargeMultiplier() : 1);
                d.authority = (int) Math.min(MAX_AUTHORITY, d.authority + g / x);
                // The remainder is dropped once the meter is full so it cannot carry over into the
                // next session.
                d.rechargeRemainder = d.authority == MAX_AUTHORITY ? 0 : g % x;
            }
            tickThrone(p, d, time);
            persist(p, d);
            // The owner also gets a periodic snapshot every fifth tick, even when nothing changed.
            if (time % 5 == 0) syncOwner(p, d);
        }
    }

    private static void tickThrone(ServerPlayer player, RetinueData d, int time) {
        // The first tick after creation or a dimension change only records the position, so there
        // is no movement delta to compare yet.
        if (!d.positionInitialized) { d.capturePosition(player); return; }
        double dx = player.m_20185_() - d.lastX, dy = player.m_20186_() - d.lastY,
            dz = player.m_20189_() - d.lastZ, h = dx * dx + dz * dz;
        // Any action flag, an invalid state (including a running session) or measurable movement
        // makes the tick not still.
        boolean action = player.m_20142_() || player.m_6144_() || player.m_6117_() || player.f_20911_,
            valid = hasFullSet(player) && player.m_6084_() && !player.m_5833_() && !player.m_20159_()
            && !player.m_21255_() && player.m_20096_() && !player.m_20069_()
            && !player.m_20077_() && !d.active,
            still = valid && !action && h <= STATIONARY_EPSILON_SQR
            && Math.abs(dy) <= STATIONARY_VERTICAL_EPSILON;
        if (d.enthroned) {
            // While enthroned, a single non-still tick leaves the throne with sound and broadcast.
            if (!still) leaveThrone(player, d, true);
            else {
                d.throneTicks++;
                // The sound plays once at tick 22, shortly before seating completes at
                // THRONE_SEATING_TICKS.
                if (d.throneTicks == 22)
                    player.m_284548_().m_5594_(null, player.m_20183_(), ModSounds.HIGH_KING_EQUIP.get(),
                        SoundSource.PLAYERS, 0.23F, 0.78F);
                if (d.throneTicks >= THRONE_SEATING_TICKS) {
                    // Once seated, the effect lasts 51 ticks and is reapplied every 50, so it
                    // overlaps instead of lapsing; hunger rises by 1 every 40 server ticks while
                    // below 20.
                    if (d.throneTicks % 50 == 0)
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 51, 0, false, false, true));
                    if (time % 40 == 0 && player.m_36324_().m_38702_() < 20)
                        player.m_36324_().m_38707_(1, 0.25F);
                }
            }
        } else if (still) {
            // After THRONE_IDLE_TICKS consecutive still ticks the player is enthroned; idleTicks
            // is held at the threshold so snapshots show it complete.
            if (++d.idleTicks >= THRONE_IDLE_TICKS) {
                d.enthroned = true; d.throneTicks = 0; d.idleTicks = THRONE_IDLE_TICKS; syncTracking(player, d);
                player.m_284548_().m_5594_(null, player.m_20183_(), ModSounds.ROYAL_GUARD_SUMMON.get(),
                    SoundSource.PLAYERS, 0.24F, 0.82F);
            }
        } else d.idleTicks = 0;
        // The position is captured after every check, so each tick's movement is measured against
        // the previous tick only.
        d.capturePosition(player);
    }

    private static void leaveThrone(ServerPlayer player, RetinueData d, boolean play) {
        // When not enthroned this only resets the idle countdown. The play flag controls both the
        // broadcast and the dismiss sound.
        if (!d.enthroned) { d.idleTicks = 0; return; }
        d.enthroned = false; d.throneTicks = 0; d.idleTicks = 0;
        if (play) {
            syncTracking(player, d);
            player.m_284548_().m_5594_(null, player.m_20183_(), ModSounds.ROYAL_GUARD_DISMISS.get(),
                SoundSource.PLAYERS, 0.22F, 0.82F);
        }
    }

    private static RetinueData data(ServerPlayer player) {
        // New entries load authority from persistent NBT, clamped to 0..MAX_AUTHORITY; with no
        // stored tag the meter starts full.
        return RETINUES.computeIfAbsent(player.m_20148_(), id -> {
            CompoundTag t = player.getPersistentData();
            return new RetinueData(t.m_128441_(AUTHORITY_TAG)
                ? Mth.m_14045_(t.m_128451_(AUTHORITY_TAG), 0, MAX_AUTHORITY) : MAX_AUTHORITY);
        });
    }
    private static void persist(ServerPlayer player, RetinueData d) {
        player.getPersistentData().m_128405_(AUTHORITY_TAG, d.active ? 0 : d.authority);
    }
    private static int remaining(ServerPlayer player, RetinueData d) {
        // Remaining ticks are clamped at 0, so a session past its end tick reads 0 until
        // serverTick finishes it.
        return d.active ? (int) Math.max(0, d.endsAt - player.m_9236_().m_46467_()) : 0;
    }

    public static IvoryNetwork.AuthorityState snapshot(ServerPlayer player) {
        RetinueData d = data(player);
        int g = MAX_AUTHORITY * (d.isSeated() ? AegisConfig.kingThroneRechargeMultiplier() : 1);
        // n is the authority-times-ticks still owed; dividing it by the per-tick gain g, rounded
        // up, gives ticks to full. Example: authority 11990, 1200 full-recharge ticks, no
        // remainder and no throne give n = 12000 and g = 12000, so 1 tick.
        long n = Math.max(0, (long) (MAX_AUTHORITY - d.authority) *
            AegisConfig.kingFullRechargeTicks() - d.rechargeRemainder);
        return new IvoryNetwork.AuthorityState(player.m_19879_(), d.active, d.authority, remaining(player, d),
            d.duration, d.active ? 0 : (int) ((n + g - 1) / g), d.enthroned, d.idleTicks, d.throneTicks,
            RoyalGuardEscort.status(player, 1), RoyalGuardEscort.status(player, 0),
            RoyalGuardEscort.blockCooldown(player), RoyalGuardAttack.cooldownTicks(player),
            d.active && RoyalGuardEscort.suspended(player));
    }
    private static void syncOwner(ServerPlayer player, RetinueData d) { PacketDistributor.sendToPlayer(player, snapshot(player)); }
    private static void syncTracking(ServerPlayer player, RetinueData d) { PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player)); }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Stale guards and cached state are cleared, so the entry is rebuilt from NBT before it is
        // sent.
        if (event.getEntity() instanceof ServerPlayer p) {
            RoyalGuardEscort.dismiss(p.m_20148_());
            RETINUES.remove(p.m_20148_());
            syncOwner(p, data(p));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // finish persists first; the removed entry is then persisted again so the NBT matches
            // the final map state.
            finish(p);
            RetinueData d = RETINUES.remove(p.m_20148_());
            if (d != null) persist(p, d);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Dying ends any session, spending the meter, and leaves the throne with sound.
            finish(p);
            leaveThrone(p, data(p), true);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Authority moves to the new player entity: an active session counts as 0, and without a
        // cached entry the old entity's stored tag is read and clamped. The fresh entry starts
        // unseated with no recorded position.
        if (event.getOriginal() instanceof ServerPlayer old && event.getEntity() instanceof ServerPlayer fresh) {
            RetinueData d = RETINUES.remove(old.m_20148_());
            int authority = d != null ? d.active ? 0 : d.authority
                : Mth.m_14045_(old.getPersistentData().m_128451_(AUTHORITY_TAG), 0, MAX_AUTHORITY);
            RoyalGuardEscort.dismiss(old.m_20148_());
            fresh.getPersistentData().m_128405_(AUTHORITY_TAG, authority);
            RETINUES.put(fresh.m_20148_(), new RetinueData(authority));
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            finish(p);
            RetinueData d = data(p);
            // No dismiss sound here; resetting positionInitialized stops the first tick in the new
            // dimension from comparing coordinates across dimensions.
            leaveThrone(p, d, false);
            d.positionInitialized = false;
            syncTracking(p, d);
        }
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        // When p starts tracking another player o, p receives o's current state so it can show it
        // at once.
        if (event.getEntity() instanceof ServerPlayer p && event.getTarget() instanceof ServerPlayer o)
            PacketDistributor.sendToPlayer(p, snapshot(o));
    }

    @SubscribeEvent
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        // Incoming damage or attacking an entity breaks the throne.
        if (event.getEntity() instanceof ServerPlayer p) leaveThrone(p, data(p), true);
    }

    @SubscribeEvent
    public static void attackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) leaveThrone(p, data(p), true);
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Runtime state is dropped so a later server start in the same process reloads it from
        // NBT.
        RETINUES.clear();
    }

    /**
     * Mutable per-player state, touched by the server tick and event handlers above.
     */
    private static final class RetinueData {
        int authority;
        int duration;
        int idleTicks;
        int throneTicks;
        long endsAt;
        long nextInput;
        /**
         * Part of the recharge accumulator carried between ticks; always less than the configured
         * full-recharge ticks.
         */
        long rechargeRemainder;
        boolean active;
        boolean enthroned;
        boolean positionInitialized;
        double lastX;
        double lastY;
        double lastZ;
        RetinueData(int authority) { this.authority = authority; }
        void capturePosition(ServerPlayer player) {
            lastX = player.m_20185_(); lastY = player.m_20186_(); lastZ = player.m_20189_();
            positionInitialized = true;
        }
        boolean isSeated() { return RoyalBalance.hasThroneRechargeBoost(enthroned, throneTicks); }
    }
}
