/*
 * Runs a campfire rest for players in the full RoadwardenCombat set. After enough calm ticks, the
 * tick handler looks for a clear spot ahead with campSpot(), seats the player, heals in small
 * steps and sends RoadwardenRestPayload to the player and their trackers. Ending a rest while
 * still equipped and passing m_6084_ grants a timed damage bonus, which focusDamage applies to
 * outgoing hits. Entries in STATES are created only by activity(). Movement, busy input, damage,
 * attacks, interaction events and nearby hostile mobs all end a rest through cancel().
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.RoadwardenConfig;
import dev.mivaren.network.RoadwardenRestPayload;
import dev.mivaren.network.RoadwardenStatePayload;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class RoadwardenRest {
    /**
     * Ticks needed for progress to rise from 0 to full. The same value is the seated tick at which
     * the advancement is given and the retry gap when no camp spot is found.
     */
    public static final int TRANSITION = 40;

    private static final Map<UUID, State> STATES = new HashMap<>();

    private RoadwardenRest() {}

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), uuid -> new State(player));
    }

    /**
     * Refreshes heartbeat on every call. Busy input ends a running rest and blocks a new one for
     * 12 ticks through busyUntil.
     */
    public static void activity(ServerPlayer player, boolean busy) {
        if (!RoadwardenCombat.hasFullSet(player)) {
            cancel(player);
            return;
        }

        State state = state(player);
        state.heartbeat = player.f_19797_;
        if (busy) {
            state.busyUntil = player.f_19797_ + 12;
            cancel(player);
        }
    }

    /**
     * idle is reset even when no rest is running, so any interruption restarts the delay.
     */
    public static void cancel(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        if (state == null) return;

        state.idle = 0;
        if (state.resting) {
            state.resting = false;
            // Only an equipped player who passes m_6084_ turns the rest into a focus bonus;
            // otherwise any earlier bonus is wiped.
            if (RoadwardenCombat.hasFullSet(player) && player.m_6084_()) finishRest(player, state);
            else {
                state.bonusTicks = 0;
                state.bonusDamage = 0.0F;
            }
            sync(player, state);
        }
    }

    public static boolean resting(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.resting;
    }

    public static int progress(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state == null ? 0 : state.progress;
    }

    private static RoadwardenRestPayload packet(ServerPlayer player, State state) {
        return new RoadwardenRestPayload(
                player.m_19879_(), state.resting, state.progress, state.yaw,
                state.fire.f_82479_, state.fire.f_82480_, state.fire.f_82481_
        );
    }

    private static void sync(ServerPlayer player, State state) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, packet(player, state));
    }

    /**
     * The bonus scales linearly from restFocusStartBonus at 1 seated second to restFocusFullBonus
     * at restFocusMaxSeconds. It lasts as many seconds as were sat, capped at that maximum.
     * Example with start 0.1, full 0.3 and max 10: 100 seated ticks give 5 s and a bonus of 0.1 +
     * 0.2*4/9 ≈ 0.189, shown as 18.9 and lasting 100 ticks.
     */
    private static void finishRest(ServerPlayer player, State state) {
        int seconds = Math.min(state.seatedTicks / 20, RoadwardenConfig.restFocusMaxSeconds());
        // With under one seated second, the existing bonus is left as it was.
        if (seconds <= 0) return;
        int fullSeconds = RoadwardenConfig.restFocusMaxSeconds();
        float lower = RoadwardenConfig.restFocusStartBonus();
        float upper = RoadwardenConfig.restFocusFullBonus();
        state.bonusTicks = seconds * 20;
        // The fullSeconds <= 1 branch avoids dividing by zero and grants the full bonus.
        state.bonusDamage = lower + (upper - lower) * (fullSeconds <= 1 ? 1.0F : (seconds - 1.0F) / (fullSeconds - 1.0F));

        // Locale.ROOT keeps the decimal separator fixed whatever the server's locale.
        String percent = String.format(Locale.ROOT, "%.1f", state.bonusDamage * 100.0F);
        player.m_5661_(
                Component.m_237110_("message.mivaren.roadwarden.rest_focus", percent, seconds),
                true
        );
    }

    static int focusTicks(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state == null ? 0 : state.bonusTicks;
    }

    static float focusBonus(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state == null ? 0.0F : state.bonusDamage;
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tick(player);
    }

    public static void tick(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        if (state == null) return;
        boolean equipped = RoadwardenCombat.hasFullSet(player);
        // The bonus counts down on every tick, whether or not the player is resting.
        if (state.bonusTicks > 0) state.bonusTicks--;
        if (!equipped) {
            state.bonusTicks = 0;
            state.bonusDamage = 0.0F;
        }

        // Position changes always count as movement. Rotation counts only before a rest starts, so
        // a seated player may look around.
        boolean moved = state.position.m_82557_(player.m_20182_()) > 4.0E-6
                || (!state.resting && (Math.abs(Mth.m_14177_(player.m_146908_() - state.yawLast)) > 0.05
                || Math.abs(player.m_146909_() - state.pitch) > 0.05));
        state.position = player.m_20182_();
        state.yawLast = player.m_146908_();
        state.pitch = player.m_146909_();
        RoadwardenStatePayload combat = RoadwardenCombat.snapshot(player);
        // The heartbeat must be at most 30 ticks old, so activity() has to keep being called.
        // busyUntil holds off resting for 12 ticks after busy input.
        boolean unavailable = !equipped || !RoadwardenConfig.restEnabled() || !player.m_6084_()
                || player.m_5833_() || !player.m_20096_() || player.m_20072_()
                || player.m_20159_() || player.m_5803_() || player.m_21255_() || player.m_6047_()
                || player.m_20142_() || player.m_6117_() || player.f_20911_ || player.f_20916_ > 0
                || combat.active() || combat.draw() > 0
                || player.f_19797_ - state.heartbeat > 30 || player.f_19797_ < state.busyUntil;
        // Evaluated only when f_19797_ is a multiple of 10 and false otherwise. Any mob inside the
        // player's box grown by 6 that passes all three predicate checks ends the rest.
        boolean danger = player.f_19797_ % 10 == 0 && !player.m_9236_().m_6443_(Mob.class,
                player.m_20191_().m_82400_(6.0), mob -> mob.m_6084_() && mob.m_5448_() == player
                        && mob.m_142582_(player)).isEmpty();

        if (moved || unavailable || danger) cancel(player);
        else {
            // idle counts only at progress 0, so an earlier rest must finish lowering before the
            // delay starts again (8 ticks from 40 at 5 per tick).
            if (!state.resting && state.progress == 0 && ++state.idle >= RoadwardenConfig.restDelayTicks()) {
                Vec3 fire = campSpot(player);
                if (fire != null) {
                    state.resting = true;
                    state.fire = fire;
                    // Kept so later camp checks use the facing at the start, not where the player
                    // looks now.
                    state.campYaw = player.m_146908_();
                    state.seatedTicks = 0;
                    state.healedHealth = 0.0F;
                    // Derived from the horizontal offset between player and fire; it is sent in
                    // the payload together with the fire position.
                    state.yaw = (float) (Mth.m_14136_(player.m_20185_() - fire.f_82479_, fire.f_82481_ - player.m_20189_())
                            * 57.2957763671875);
                    sync(player, state);
                } else state.idle = Math.max(0, RoadwardenConfig.restDelayTicks() - TRANSITION);
            }
        }

        int before = state.progress;
        state.progress = Mth.m_14045_(state.progress + (state.resting ? 1 : -5), 0, TRANSITION);
        if (state.resting) {
            // Stops short of Integer.MAX_VALUE so a very long rest can't overflow into negative
            // values.
            if (state.seatedTicks < Integer.MAX_VALUE - 1) state.seatedTicks++;
            // 40 seated ticks matches the full rise of progress.
            if (state.seatedTicks == TRANSITION) RoadwardenAdvancements.award(player, "rest");
            // Heals on each multiple of restHealIntervalTicks of seated time, but only while
            // healedHealth is below restHealCapHealth and m_36324_().m_38702_() is at least 10.
            if (state.seatedTicks % RoadwardenConfig.restHealIntervalTicks() == 0
                    && state.healedHealth < RoadwardenConfig.restHealCapHealth()
                    && player.m_36324_().m_38702_() >= 10) {
                // Each step is at most 1, at most what remains of the cap, and at most m_21233_
                // minus m_21223_. Example: cap 6, already healed 5.5, gap 3 gives 0.5.
                float healing = Math.min(
                        1.0F,
                        Math.min(RoadwardenConfig.restHealCapHealth() - state.healedHealth,
                                player.m_21233_() - player.m_21223_())
                );
                if (healing > 0.0F) {
                    player.m_5634_(healing);
                    player.m_36399_(1.5F);
                    state.healedHealth += healing;
                }
            }
        }

        // Every 10 ticks the spot is rechecked with the stored campYaw, and the rest ends if the
        // spot no longer passes.
        if (state.resting && player.f_19797_ % 10 == 0 && campSpot(player, state.campYaw) == null) cancel(player);
        // Progress changes are sent on every fourth tick and always on reaching 0, so the end of
        // the lowering is not missed. A resting player is also resent every 40 ticks.
        if (before != state.progress && (state.progress == 0 || player.f_19797_ % 4 == 0)) sync(player, state);
        if (state.resting && player.f_19797_ % 40 == 0) sync(player, state);
        if (!equipped && state.progress == 0) STATES.remove(player.m_20148_());
    }

    public static Vec3 campSpot(ServerPlayer player) {
        return campSpot(player, player.m_146908_());
    }

    /**
     * Returns the fire position (block centre at ground height) or null. The candidate lies 1.6
     * along forward and 0.25 along right, a horizontal perpendicular of forward. Its block must
     * pass m_46805_ and m_60795_.
     */
    private static Vec3 campSpot(ServerPlayer player, float facing) {
        Vec3 forward = Vec3.m_82498_(0.0F, facing);
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 proposed = player.m_20182_().m_82549_(forward.m_82490_(1.6)).m_82549_(right.m_82490_(0.25));
        BlockPos fireBlock = BlockPos.m_274446_(proposed);
        if (!player.m_9236_().m_46805_(fireBlock) || !player.m_9236_().m_8055_(fireBlock).m_60795_()) return null;

        Vec3 at = new Vec3(fireBlock.m_123341_() + 0.5, player.m_20186_(), fireBlock.m_123343_() + 0.5);
        // A cast from 0.4 above to 0.6 below must hit a collider within 0.15 of the player's
        // height, so the fire sits on the player's level.
        BlockHitResult ground = player.m_9236_().m_45547_(new ClipContext(
                at.m_82520_(0.0, 0.4, 0.0), at.m_82520_(0.0, -0.6, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        ));
        if (ground.m_6662_() != HitResult.Type.BLOCK
                || Math.abs(ground.m_82450_().f_82480_ - player.m_20186_()) > 0.15) return null;
        at = new Vec3(at.f_82479_, ground.m_82450_().f_82480_, at.f_82481_);
        AABB campfire = new AABB(
                at.f_82479_ - 0.49, at.f_82480_ + 0.02, at.f_82481_ - 0.49,
                at.f_82479_ + 0.49, at.f_82480_ + 0.95, at.f_82481_ + 0.49
        );
        // The 0.98-wide box, from 0.02 to 0.95 above the ground, must pass m_45756_ and fail
        // m_46855_.
        if (!player.m_9236_().m_45756_(player, campfire)
                || player.m_9236_().m_46855_(campfire)) return null;
        // Each of the four corners, 0.45 out, is probed from 0.10 above to 0.15 below and must hit
        // within 0.08 of the ground height, so the fire stands on an even surface.
        for (double dx : new double[]{-0.45, 0.45}) {
            for (double dz : new double[]{-0.45, 0.45}) {
                Vec3 corner = at.m_82520_(dx, 0.0, dz);
                BlockHitResult support = player.m_9236_().m_45547_(new ClipContext(
                        corner.m_82520_(0.0, 0.10, 0.0), corner.m_82520_(0.0, -0.15, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
                ));
                if (support.m_6662_() != HitResult.Type.BLOCK
                        || Math.abs(support.m_82450_().f_82480_ - at.f_82480_) > 0.08) return null;
            }
        }
        // The cast from m_146892_ to 0.45 above the spot must hit no block.
        BlockHitResult flame = player.m_9236_().m_45547_(new ClipContext(
                player.m_146892_(), at.m_82520_(0.0, 0.45, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        ));
        return flame.m_6662_() == HitResult.Type.MISS ? at : null;
    }

    @SubscribeEvent
    public static void hurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    /**
     * Runs at lowest priority so the multiplier applies to damage already changed by other
     * handlers. Example: 8 damage with a bonus of 0.2 becomes 9.6. Zero damage, self-damage and
     * unequipped attackers are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void focusDamage(LivingDamageEvent.Pre event) {
        if (event.getNewDamage() <= 0.0F || !(event.getSource().m_7639_() instanceof ServerPlayer attacker)
                || event.getEntity() == attacker || !RoadwardenCombat.hasFullSet(attacker)) return;
        State state = STATES.get(attacker.m_20148_());
        if (state != null && state.bonusTicks > 0) {
            event.setNewDamage(event.getNewDamage() * (1.0F + state.bonusDamage));
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void mine(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    private static void remove(ServerPlayer player) {
        // The entry is removed before the sync, with progress and resting forced off so viewers
        // clear the pose. Any focus bonus is lost.
        State state = STATES.remove(player.m_20148_());
        if (state != null) {
            state.progress = 0;
            state.resting = false;
            sync(player, state);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) remove(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) remove(player);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer player) remove(player);
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer player) {
            State state = STATES.get(player.m_20148_());
            // Nothing is sent for a player with no entry.
            if (state != null) PacketDistributor.sendToPlayer(viewer, packet(player, state));
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        STATES.clear();
    }

    /**
     * heartbeat starts at the creation value of f_19797_, and busyUntil starts at 0.
     */
    private static final class State {
        int idle;
        int progress;
        int heartbeat;
        int busyUntil;
        int seatedTicks;
        int bonusTicks;
        boolean resting;
        float healedHealth;
        float bonusDamage;
        Vec3 position;
        Vec3 fire = Vec3.f_82478_;
        float yaw;
        float campYaw;
        float yawLast;
        float pitch;

        State(ServerPlayer player) {
            position = player.m_20182_();
            yaw = yawLast = player.m_146908_();
            pitch = player.m_146909_();
            heartbeat = player.f_19797_;
        }
    }
}
