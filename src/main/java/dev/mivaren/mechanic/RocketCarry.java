/*
 * Runs a per-player state machine for drawing, holding, stowing and reloading the launcher. toggle
 * creates or flips a State, and each player tick advances elapsed and changes phase at fixed tick
 * marks. Phase changes call into RocketAmmo to pick up, seat or cancel a round, then send a
 * snapshot to the player and every tracking player. A player owns the hands exactly while a State
 * is stored, and clear removes it and cancels ammo work. RocketCombat reads ready and calls reload
 * after a shot.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.item.RocketArmorItem;
import dev.mivaren.network.RocketCarryPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class RocketCarry {
    public static final int IDLE = 0;
    public static final int DRAW = 1;
    public static final int HOLD = 2;
    public static final int STOW = 3;
    public static final int RELOAD = 4;
    public static final int RETURN = 5;
    public static final int FINISH = 6;
    public static final int DURATION = 48;
    public static final int RELOAD_DURATION = 50;

    /**
     * elapsed counts ticks within the current phase. exitFrom keeps the reload tick at which the
     * player cancelled, for the exit timeline. wanted is the player's latest choice, and every
     * phase end checks it.
     */
    private static final class State {
        int phase = DRAW;
        int elapsed;
        int exitFrom;
        boolean wanted = true;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    public static boolean exiting(int phase) {
        return phase == RETURN || phase == FINISH;
    }

    /**
     * True only in the RETURN exit phase; the magazine tick receives this value.
     */
    public static boolean returning(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        return s != null && s.phase == RETURN;
    }

    public static boolean eligible(LivingEntity p) {
        return p.m_6084_()
                && !p.m_5833_()
                && RocketArmorItem.hasFullSet(p)
                && !p.m_5803_()
                && !p.m_20159_()
                && !p.m_21255_()
                && !p.m_6069_();
    }

    public static boolean ownsHands(ServerPlayer p) {
        return STATES.containsKey(p.m_20148_());
    }

    /**
     * Firing needs the HOLD phase and the player still wanting the launcher out.
     */
    public static boolean ready(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        return s != null && s.phase == HOLD && s.wanted;
    }

    public static void changed(ServerPlayer p) {
        if (ownsHands(p)) {
            sync(p);
        }
    }

    public static void reload(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        // A reload starts only from HOLD, and only when the magazine needs one. elapsed restarts
        // at 0 so that pickup at 16 and seat at 37 count from this point.
        if (s != null && s.phase == HOLD && RocketAmmo.get(p).needsReload()) {
            s.phase = RELOAD;
            s.elapsed = 0;
            sync(p);
        }
    }

    public static void toggle(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        // An ineligible player loses any state, and the message appears only when the missing
        // armour set is the reason.
        if (!eligible(p)) {
            clear(p);
            if (!RocketArmorItem.hasFullSet(p))
                p.m_5661_(Component.m_237115_("message.mivaren.full_set_required"), true);
            return;
        }
        if (s == null) {
            p.m_5810_();
            // A new state starts in DRAW with wanted true.
            STATES.put(p.m_20148_(), new State());
        } else {
            // In DRAW or STOW only wanted flips, and the end of the phase picks the next phase
            // from it.
            s.wanted = !s.wanted;
            if (s.phase == HOLD) {
                s.phase = STOW;
                s.elapsed = 0;
            } else if (s.phase == RELOAD && !s.wanted) {
                // A reload cancelled at tick n starts an exit from n. RocketReloadExit uses n and
                // the round count to choose RETURN or FINISH.
                s.exitFrom = s.elapsed;
                s.elapsed = 0;
                s.phase = RocketReloadExit.returning(s.exitFrom, RocketAmmo.get(p).rounds()) ? RETURN : FINISH;
            }
        }
        // Control is ticked at once so that its aim state is current before the sync.
        RocketControl.tick(p);
        sync(p);
    }

    public static RocketCarryPayload snapshot(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        RocketMagazine m = RocketAmmo.get(p);
        return new RocketCarryPayload(p.m_19879_(), p.m_20148_(), s == null ? IDLE : s.phase,
                s == null ? 0 : s.elapsed, RocketCombat.cooldown(p), m.rounds(), m.loaded(), m.carried(),
                m.refill(), RocketControl.aiming(p), RocketControl.ticks(p), RocketControl.shoulder(p),
                RocketControl.blend(p), RocketAmmo.assemblyTicks(p), RocketAmmo.assemblyLoaded(p),
                s == null ? 0 : s.exitFrom);
    }

    public static void sync(ServerPlayer p) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, snapshot(p));
    }

    public static void clear(ServerPlayer p) {
        RocketControl.clear(p);
        // Control is always cleared, but ammo is cancelled and a sync sent only if a state
        // existed, so clearing an idle player sends nothing.
        if (STATES.remove(p.m_20148_()) != null) {
            RocketAmmo.cancel(p);
            sync(p);
        }
    }

    public static void tick(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        if (s == null) return;
        if (!eligible(p)) {
            clear(p);
            return;
        }
        p.m_5810_();
        s.elapsed++;
        // Exit phases follow their own timeline. before and after are the exit times for the
        // previous and current tick, and a mark fires when that span crosses it.
        if (exiting(s.phase)) {
            boolean returning = s.phase == RETURN;
            float before = RocketReloadExit.time(s.exitFrom, s.elapsed - 1, returning);
            float after = RocketReloadExit.time(s.exitFrom, s.elapsed, returning);
            RocketMagazine magazine = RocketAmmo.get(p);
            // A return that passes back below 16 undoes the pickup by cancelling the magazine.
            if (returning && before >= 16.0F && after < 16.0F) {
                magazine.cancel();
                RocketAmmo.save(p);
                RocketPresentation.contact(p, 5, s.phase);
                sync(p);
            }
            // A finishing exit still picks up at 16 and seats at 37, and plays contact cues at 12,
            // 16, 28 and 37.
            if (!returning) {
                if (RocketReloadExit.crossed(before, after, 16.0F)) {
                    magazine.pickup();
                    RocketAmmo.save(p);
                    sync(p);
                }
                if (RocketReloadExit.crossed(before, after, 37.0F)) {
                    magazine.seat();
                    RocketAmmo.save(p);
                    sync(p);
                }
                for (int mark : new int[] {12, 16, 28, 37})
                    if (RocketReloadExit.crossed(before, after, mark))
                        RocketPresentation.contact(p, RocketPresentation.handlingKind(RELOAD, mark),
                                s.phase);
            }
            // Exits sync every 5 ticks, twice as often as the other phases.
            if (s.elapsed >= RocketReloadExit.duration(s.exitFrom, returning)) {
                s.phase = s.wanted ? HOLD : STOW;
                s.elapsed = 0;
                s.exitFrom = 0;
                sync(p);
            } else if (s.elapsed % 5 == 0) {
                sync(p);
            }
            return;
        }
        // A held launcher that needs rounds starts reloading at once.
        if (s.phase == HOLD && s.wanted && RocketAmmo.get(p).needsReload()) {
            reload(p);
            return;
        }
        if (s.phase == RELOAD) {
            if (s.elapsed == 16) {
                // If pickup fails, the reload drops straight back to HOLD and this tick gets no
                // handling presentation.
                if (!RocketAmmo.get(p).pickup()) {
                    s.phase = HOLD;
                    s.elapsed = 0;
                    sync(p);
                    return;
                }
                RocketAmmo.save(p);
                sync(p);
            }
            if (s.elapsed == 37) {
                RocketAmmo.get(p).seat();
                RocketAmmo.save(p);
                sync(p);
            }
        }
        RocketPresentation.handling(p, s.phase, s.elapsed);
        // Example: a draw with wanted true reaches HOLD at tick 48 and grants the deployed
        // advancement. If it was toggled off during the draw, it goes to STOW and is cleared 48
        // ticks later.
        if (s.phase == DRAW && s.elapsed >= DURATION) {
            s.phase = s.wanted ? HOLD : STOW;
            s.elapsed = 0;
            if (s.phase == HOLD) DemolisherAdvancements.deployed(p);
            sync(p);
        } else if (s.phase == RELOAD && s.elapsed >= RELOAD_DURATION) {
            s.phase = s.wanted ? HOLD : STOW;
            s.elapsed = 0;
            sync(p);
        } else if (s.phase == STOW && s.elapsed >= DURATION) {
            // A STOW that the player toggled back on returns to DRAW.
            if (!s.wanted) {
                clear(p);
            } else {
                s.phase = DRAW;
                s.elapsed = 0;
                sync(p);
            }
        } else if (s.elapsed % 10 == 0) {
            sync(p);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Each server tick runs ammo, then carry, then control for the player.
            RocketAmmo.tick(p);
            tick(p);
            RocketControl.tick(p);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer observer
                && e.getTarget() instanceof ServerPlayer p
                && (ownsHands(p) || RocketArmorItem.hasFullSet(p))) {
            PacketDistributor.sendToPlayer(observer, snapshot(p));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            clear(p);
            RocketAmmo.logout(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            clear(p);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (e.getOriginal() instanceof ServerPlayer p && e.getEntity() instanceof ServerPlayer next) {
            // The old player's carry state is cleared before its ammo data is carried over to the
            // new player.
            clear(p);
            RocketAmmo.clone(p, next);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Empties every per-player map on server stop, so no state carries into the next run.
        STATES.clear();
        RocketAmmo.clear();
        RocketControl.clear();
    }

    private RocketCarry() {
    }
}
