/*
 * Handles fire requests from a player. fire passes a chain of checks: ready and eligible carry
 * state, a rising sequence, the attempt throttle, the cooldown, a loaded magazine, loaded chunks
 * and launch clearance. It then spends a round, starts the 50-tick cooldown, and either detonates
 * on an immediate blocker or spawns the projectile. Per-player State holds the last sequence and
 * the next allowed attempt and shot times, and the event handlers keep that map in step.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.entity.RocketProjectile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class RocketCombat {
    private static final class State {
        long nextAttempt;
        long nextShot;
        int sequence = -1;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    public static int cooldown(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        // Remaining cooldown in ticks, clamped to 0..50, or 0 when no state exists.
        return s == null ? 0 : MathCompat.clamp(s.nextShot - p.m_9236_().m_46467_(), 0, RocketAim.COOLDOWN);
    }

    public static boolean fire(ServerPlayer p, int sequence) {
        if (sequence < 0 || !RocketCarry.ready(p) || !RocketCarry.eligible(p)) return false;
        State s = STATES.computeIfAbsent(p.m_20148_(), id -> new State());
        long now = p.m_9236_().m_46467_();
        // The sequence must strictly increase, so a replayed or older number is rejected. The new
        // number is stored even if a later check fails.
        if (sequence <= s.sequence) return false;
        s.sequence = sequence;
        if (now < s.nextAttempt || now < s.nextShot) return false;
        // The 4-tick throttle is set before the ammo and player checks, so failed attempts still
        // have to wait.
        s.nextAttempt = now + 4;
        if (p.m_5842_() || !RocketAmmo.get(p).loaded()) return false;
        RocketAim.Solution aim = RocketAim.solve(RocketAim.anchor(p.m_20182_(), p.m_146908_(), p.m_6047_(),
                p.m_6134_()), RocketControl.target(p), p.m_6134_(), p.m_146908_());
        // Both barrel segments, eye to bore and bore to nose, must lie in loaded chunks.
        if (!RocketTrace.loaded(p.m_9236_(), p.m_146892_(), aim.bore())
                || !RocketTrace.loaded(p.m_9236_(), aim.bore(), aim.nose())) return false;
        RocketTrace.LaunchClearance clearance = RocketTrace.launchClearance(p, p.m_146892_(), aim, 0.11);
        HitResult blocker = clearance.hit();
        // When the access path is blocked, the entity search is skipped and the clearance hit
        // stays the blocker. Otherwise a living entity between the bore and the block hit or nose
        // takes precedence.
        if (!clearance.accessBlocked()) {
            Vec3 blockEnd = blocker == null ? aim.nose() : blocker.m_82450_();
            EntityHitResult entity = ProjectileUtil.m_150175_(p.m_9236_(), p, aim.bore(), blockEnd,
                    new AABB(aim.bore(), blockEnd).m_82400_(0.5), e -> e != p
                            && e instanceof LivingEntity && e.m_6084_() && !e.m_5833_() && e.m_271807_(), 0.11F);
            if (entity != null) {
                blocker = entity;
            }
        }
        // Spread grows with control ticks divided by 6.
        Vec3 direction = RocketPrecision.scatter(aim.forward(), RocketControl.ticks(p) / 6.0F,
                p.m_217043_().m_188500_(), p.m_217043_().m_188500_());
        RocketProjectile rocket = new RocketProjectile(p,
                blocker == null ? aim.nose() : blocker.m_82450_(), direction);
        // The rocket is built before a round is spent, but nothing spawns if fire() fails.
        if (!RocketAmmo.get(p).fire()) return false;
        RocketAmmo.save(p);
        s.nextShot = now + RocketAim.COOLDOWN;
        RocketCarry.reload(p);
        RocketCarry.changed(p);
        p.m_5810_();
        RocketPresentation.launch(p, aim, blocker == null ? null : blocker.m_82450_());
        // With a blocker, the rocket impacts at once instead of flying.
        if (blocker != null) rocket.impact(blocker);
        else p.m_284548_().m_7967_(rocket);
        return true;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            State s = STATES.get(p.m_20148_());
            // Syncs exactly on the tick the cooldown ends, so clients see it reach zero.
            if (s != null && s.nextShot == p.m_9236_().m_46467_()) RocketCarry.changed(p);
        }
    }

    private static void clear(ServerPlayer p) {
        STATES.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // A clone clears only the original player's state.
        if (e.getOriginal() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        STATES.clear();
    }

    private RocketCombat() {
    }
}
