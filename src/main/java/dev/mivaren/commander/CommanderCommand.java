/*
 * Runs a per-player commander session on the server: a toggle spawns a formation of echo entities,
 * later key presses issue primary or spread volley orders through them, and cancelling removes
 * them and starts a recovery cooldown. Sessions, toggle timestamps and last press sequences sit in
 * static maps keyed by player UUID, so every entry point looks its state up there and the
 * server-stopped handler clears all three. Each player tick re-checks the session, prunes echoes
 * every 5 ticks, advances the running volley and fires a queued order once its delay has passed.
 * Recovery is stored as an absolute end tick in the player's persistent data, so it survives
 * relogging and respawn cloning. State changes push a CommanderStatePayload snapshot to the player
 * and to those tracking them.
 */
package dev.mivaren.commander;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.item.CommanderArmorItem;
import dev.mivaren.mechanic.GravitonBalance;
import dev.mivaren.network.CommanderStatePayload;
import dev.mivaren.registry.ModEntities;
import dev.mivaren.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class CommanderCommand {

    /**
     * Session length in ticks; with DURATION 300, a session started at tick 1000 stops being
     * active when the clock reaches 1300, because active requires end to be greater than now.
     */
    public static final int PREVIEW_DURATION = CommanderBalance.DURATION;

    /**
     * Delay before the first order after deploying; beginOrder also sets nextOrder this far ahead
     * before validating, so a rejected order can be retried 10 ticks later.
     */
    public static final int ORDER_INTERVAL = CommanderBalance.FAILED_ORDER;
    /**
     * Persistent-data key holding the absolute tick at which recovery ends, measured on the
     * clock() time rather than the player's current level.
     */
    private static final String RECOVERY_KEY = "aegis_commander_recovery_until";
    /**
     * Persistent-data flag set while a session exists; login reads it to detect a session that
     * ended without cancel running.
     */
    private static final String ACTIVE_KEY = "aegis_commander_active";
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Server tick of each player's last accepted toggle attempt, used for the 6-tick debounce in
     * toggle.
     */
    private static final Map<UUID, Long> TOGGLES = new HashMap<>();
    /**
     * Last press sequence accepted per player, passed to GravitonBalance.isNewPressSequence to
     * decide whether an incoming press is new.
     */
    private static final Map<UUID, Integer> SEQUENCES = new HashMap<>();
    /**
     * Formation id counter; each replace takes the next value, so echoes from an earlier formation
     * stop matching ownsEcho and remove themselves.
     */
    private static long nextFormation;

    private CommanderCommand() {}

    /**
     * Requires each of the four armor slots to hold its matching commander item; a null player
     * gives false.
     */
    public static boolean hasFullSet(Player p) {
        return p != null
                && p.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.COMMANDER_HELMET.get())
                && p.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.COMMANDER_CHESTPLATE.get())
                && p.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.COMMANDER_LEGGINGS.get())
                && p.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.COMMANDER_BOOTS.get());
    }

    /**
     * Returns true as soon as any armor slot holds a CommanderArmorItem; unlike hasFullSet it has
     * no null guard.
     */
    public static boolean hasAnyPiece(Player p) {
        for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET }) if (p.m_6844_(slot).m_41720_() instanceof CommanderArmorItem) return true;
        return false;
    }

    /**
     * Adds the player-state conditions tested by the m_ calls to the full-set check; toggle
     * reports a failure of this part as the ground message, and active repeats it each tick so any
     * change ends the session.
     */
    public static boolean eligible(Player p) {
        return hasFullSet(p) && p.m_6084_() && !p.m_5833_() && !p.m_20159_()
                && !p.m_5803_() && !p.m_21255_() && !p.m_20072_() && !p.m_20077_();
    }

    /**
     * A session is active only while all of these hold: the player is eligible, is still in the
     * session's level, the end tick lies ahead, presentMask has at least one bit, and the player
     * is within LEASH of the origin. Distance is compared squared, so with LEASH 12 a squared
     * distance of 144 passes and 144.01 fails.
     */
    public static boolean active(ServerPlayer p) {
        var s = SESSIONS.get(p.m_20148_());
        return s != null && eligible(p) && s.level == p.m_9236_()
                && s.end > p.m_9236_().m_46467_() && presentMask(s) != 0
                && p.m_20182_().m_82557_(s.origin) <= CommanderBalance.LEASH * CommanderBalance.LEASH;
    }

    private static long clock(ServerPlayer p) {
        return p.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Returns the remaining recovery ticks, deleting the key once the end has passed; a missing
     * key reads as end 0 and also returns 0.
     */
    public static int recovery(ServerPlayer p) {
        var data = p.getPersistentData();
        long now = clock(p), end = data.m_128454_(RECOVERY_KEY);
        if (end <= now) {
            data.m_128473_(RECOVERY_KEY);
            return 0;
        }
        // Caps an end lying more than RECOVERY ticks ahead and writes it back: at now 500 a stored
        // end of 900 becomes 700 and 200 is returned.
        if (end > now + CommanderBalance.RECOVERY) data.m_128356_(RECOVERY_KEY,
                end = now + CommanderBalance.RECOVERY);
        return (int) (end - now);
    }

    /**
     * Takes the larger of the requested ticks and what remains, so a new cooldown never shortens a
     * running one; with 150 remaining and a request of 60, the end is set 150 ticks ahead.
     */
    private static void recover(ServerPlayer p, int ticks) {
        p.getPersistentData().m_128356_(
                RECOVERY_KEY, clock(p) + Math.max(ticks, recovery(p)));
    }

    /**
     * Builds the payload from the live session when active, otherwise from an idle form that
     * passes recovery(p), the player's own position and yaw, and zero for every mask. The active
     * form reads s.echoes.get(0) safely because active requires a nonzero presentMask, so the list
     * has at least one element; the order delay is clamped to 0..48 ticks.
     */
    public static CommanderStatePayload snapshot(ServerPlayer p) {
        var s = SESSIONS.get(p.m_20148_());
        long now = p.m_9236_().m_46467_();
        return active(p) ? new CommanderStatePayload(
                p.m_19879_(), (int) (s.end - now),
                s.compact, s.revision, s.commandStart, s.primary,
                0, MathCompat.clamp(s.nextOrder - now, 0, 48), s.queued,
                s.origin,
                s.echoes.get(0).m_146908_(),
                p.m_9236_().m_46472_().m_135782_(), now,
                presentMask(s),
                readyMask(p, s), s.orderMask & presentMask(s))
                : new CommanderStatePayload(p.m_19879_(), 0, false, 0, -1,
                        true, recovery(p),
                        0, 0,
                        p.m_20182_(), p.m_146908_(),
                        p.m_9236_().m_46472_().m_135782_(), now,
                        0, 0, 0);
    }

    /**
     * Bit i is set for each echo at index i whose m_213877_ is false; if only the echoes at
     * indices 0 and 2 qualify, the mask is 0b101, which is 5. Indices stay stable because echoes
     * is only ever replaced as a whole list.
     */
    private static int presentMask(Session s) {
        int mask = 0;
        for (int i = 0; i < s.echoes.size(); i++) if (!s.echoes.get(i).m_213877_())
            mask |= 1 << i;
        return mask;
    }

    /**
     * During the first 48 ticks of a running order the ready mask is the ordered echoes that are
     * still present; otherwise a freshly selected CommanderVolley decides which present echoes
     * could fire now. Non-finite player rotation yields 0 so no aim is computed from it.
     */
    private static int readyMask(ServerPlayer p, Session s) {
        if (s.commandStart >= 0 && s.level.m_46467_() - s.commandStart < 48)
            return s.orderMask & presentMask(s);
        if (!Float.isFinite(p.m_146908_()) || !Float.isFinite(p.m_146909_())) return 0;
        var volley = CommanderVolley.select(p);
        int mask = 0;
        for (int i = 0; i < s.echoes.size(); i++) {
            var e = s.echoes.get(i);
            if (!e.m_213877_() && volley.canFire(p, e, volley.solution(e))) mask |= 1 << i;
        }
        return mask;
    }

    /**
     * A toggle while a session exists cancels it without the debounce; otherwise the checks run as
     * debounce, full set, eligibility, recovery, then placement and spawning. The timestamp is
     * stored before the later checks, so even a rejected attempt blocks the next 5 ticks, while
     * the -100 default lets a player's first attempt through.
     */
    public static void toggle(ServerPlayer p) {
        if (SESSIONS.containsKey(p.m_20148_())) {
            cancel(p);
            return;
        }
        long now = p.f_8924_.m_129921_();
        if (now - TOGGLES.getOrDefault(p.m_20148_(), -100L) < 6) return;
        TOGGLES.put(p.m_20148_(), now);
        if (!hasFullSet(p)) {
            message(p, "full_set");
            return;
        }
        if (!eligible(p)) {
            message(p, "ground");
            return;
        }
        if (recovery(p) > 0) {
            // Converts ticks to whole seconds rounding up at 20 ticks per second, so 21 ticks
            // shows 2.
            p.m_5661_(Component.m_237110_("message.mivaren.commander.recovery",
                    (recovery(p) + 19) / 20), true);
            send(p);
            return;
        }
        var formation = CommanderPlacement.find(p);
        if (formation.isEmpty()) {
            message(p, "no_space");
            return;
        }
        // The session enters SESSIONS only after replace succeeds, so a failed spawn leaves
        // neither an entry nor the ACTIVE_KEY flag.
        var s = new Session(p);
        if (!replace(p, s, formation.get())) {
            message(p, "no_space");
            return;
        }
        SESSIONS.put(p.m_20148_(), s);
        MarshalAdvancements.deployed(p);
        p.getPersistentData().m_128379_(ACTIVE_KEY, true);
        CommanderEffects.formation(s.echoes, true);
        p.m_5810_();
        send(p);
        message(p, "enabled");
    }

    /**
     * The sequence is stored before the active check, so it advances even when the press is then
     * ignored. With an order already queued nothing changes; while the delay runs, the press is
     * queued only under the window below and dropped otherwise.
     */
    public static void order(ServerPlayer p, int sequence, boolean primary) {
        if (!GravitonBalance.isNewPressSequence(sequence, SEQUENCES.get(p.m_20148_()))) return;
        SEQUENCES.put(p.m_20148_(), sequence);
        if (!active(p)) return;
        var s = SESSIONS.get(p.m_20148_());
        long now = s.level.m_46467_();
        if (s.queued != 0) return;
        if (now < s.nextOrder) {
            // Queue one follow-up order when pressed shortly before the current one allows it.
            if (s.commandStart >= 0 && now - s.commandStart < 48
                    && s.nextOrder - now <= CommanderBalance.QUEUE_WINDOW
                    && s.end - s.nextOrder >= 48) {
                // 1 queues a primary order and 2 a spread; e.g. after an order at tick 100 the
                // next is allowed at 148, so a press at 140 or later queues if at least 48 session
                // ticks remain after 148.
                s.queued = primary ? 1 : 2;
                send(p);
            }
            return;
        }
        // send runs in finally so the client gets a fresh snapshot whether beginOrder returns
        // early, succeeds or throws.
        try {
            beginOrder(p, s, primary);
        } finally {
            send(p);
        }
    }

    /**
     * nextOrder is first set FAILED_ORDER ticks ahead, so every early return leaves a 10-tick
     * retry delay, and success raises it to 48. Orders need at least 48 session ticks left.
     * Primary orders aim each present echo with CommanderVolley and drop those canFire rejects;
     * spread orders take per-index solutions, and a null spread selection fails the whole order.
     */
    private static void beginOrder(ServerPlayer p, Session s, boolean primary) {
        long now = s.level.m_46467_();
        s.nextOrder = now + CommanderBalance.FAILED_ORDER;
        if (s.end - now < 48) {
            message(p, "ending");
            return;
        }
        if (!Float.isFinite(p.m_146908_()) || !Float.isFinite(p.m_146909_())) return;
        var volley = primary ? CommanderVolley.select(p) : null;
        var spread = primary ? null : CommanderSpreadVolley.select(p, s.echoes);
        if (!primary && spread == null) {
            message(p, "motion_blocked");
            return;
        }
        // aims holds one entry per echo index, null where an echo will not fire, so aims.get(i)
        // matches s.echoes.get(i) in the command loop.
        var aims = new ArrayList<CommanderVolley.Aim>();
        var firing = new ArrayList<CommanderEchoEntity>();
        int mask = 0;
        for (int i = 0; i < s.echoes.size(); i++) {
            var echo = s.echoes.get(i);
            var aim = echo.m_213877_() ? null
                    : (primary ? volley.solution(echo) : spread.solution(i));
            if (aim != null && primary && !volley.canFire(p, echo, aim)) aim = null;
            aims.add(aim);
            if (aim != null) {
                firing.add(echo);
                mask |= 1 << i;
            }
        }
        // When no echo has an aim, only nextOrder has changed, so the previous order's mask,
        // volley and start tick stay in place.
        if (mask == 0) {
            message(p, "motion_blocked");
            return;
        }
        // Session fields change only once at least one echo can fire; revision increases with each
        // accepted order and each new formation.
        s.commandStart = now;
        s.primary = primary;
        s.revision++;
        s.nextOrder = now + 48;
        s.used = true;
        s.volley = volley;
        s.spread = spread;
        // volleyRifles fixes the firing echoes chosen here, and tick passes this list to the
        // volley for the rest of the order.
        s.volleyRifles = List.copyOf(firing);
        s.orderMask = mask;
        // Each firing echo receives a fire tick derived from the order type and its index, with
        // its own yaw and pitch.
        for (int i = 0; i < s.echoes.size(); i++) if (aims.get(i) != null) {
            s.echoes.get(i).command(now,
                CommanderMotion.fireTick(primary, i),
                aims.get(i).yaw(), aims.get(i).pitch());
        }
    }

    /**
     * Spawns one echo per formation position under a fresh id; if creating or adding any echo
     * fails, every echo created so far goes through m_146870_ and false returns with the session
     * unchanged. Only after all spawn are the old echoes passed to m_146870_ and the list, id,
     * compact flag and origin replaced, so the session never holds a partial formation.
     */
    private static boolean replace(ServerPlayer p, Session s, CommanderPlacement.Formation f) {
        long id = ++nextFormation;
        var created = new ArrayList<CommanderEchoEntity>(3);
        for (Vec3 pos : f.positions()) {
            var echo = ModEntities.COMMANDER_ECHO.get().m_20615_(s.level);
            if (echo == null) {
                created.forEach(Entity::m_146870_);
                return false;
            }
            echo.configure(p.m_20148_(), id, pos, f.yaw(), f.compact());
            if (!s.level.m_7967_(echo)) {
                echo.m_146870_();
                created.forEach(Entity::m_146870_);
                return false;
            }
            created.add(echo);
        }
        s.echoes.forEach(Entity::m_146870_);
        s.echoes = List.copyOf(created);
        s.formation = id;
        s.compact = f.compact();
        s.revision++;
        s.origin = p.m_20182_();
        return true;
    }

    /**
     * Called from each echo's server tick: the echo stays only while its owner has a session with
     * the same formation id, that session's list contains it, it is in the session's level and the
     * end tick has not been reached. Any mismatch makes the echo remove itself, which clears
     * echoes from replaced or cancelled sessions.
     */
    public static boolean ownsEcho(UUID owner, long id,
            CommanderEchoEntity echo) {
        Session s = SESSIONS.get(owner);
        return s != null && s.formation == id && s.echoes.contains(echo)
                && s.level == echo.m_9236_() && s.level.m_46467_() < s.end;
    }

    /**
     * Positions of echoes whose m_213877_ is false, or an empty list when the player has no
     * session.
     */
    public static java.util.List<Vec3> positions(ServerPlayer p) {
        var s = SESSIONS.get(p.m_20148_());
        return s == null ? java.util.List.of()
                : s.echoes.stream().filter(e -> !e.m_213877_())
                        .map(Entity::m_20182_).toList();
    }

    /**
     * The session is removed first, so a repeated cancel or one with no session does nothing.
     * Recovery is UNUSED_RECOVERY (60) only when no order was issued and the session had not yet
     * expired, otherwise RECOVERY (200); effects play only for echoes still present, then every
     * echo goes through m_146870_.
     */
    public static void cancel(ServerPlayer p) {
        var s = SESSIONS.remove(p.m_20148_());
        if (s != null) {
            p.getPersistentData().m_128473_(ACTIVE_KEY);
            recover(p, !s.used && s.level.m_46467_() < s.end
                    ? CommanderBalance.UNUSED_RECOVERY
                    : CommanderBalance.RECOVERY);
            CommanderEffects.formation(s.echoes.stream()
                    .filter(e -> !e.m_213877_()).toList(), false);
            s.echoes.forEach(Entity::m_146870_);
            send(p);
        }
    }

    public static void disconnect(ServerPlayer p) {
        cancel(p);
        TOGGLES.remove(p.m_20148_());
        SEQUENCES.remove(p.m_20148_());
    }

    /**
     * With no session, a full-set wearer gets the idle snapshot every 10 ticks, which carries the
     * current recovery ticks.
     */
    public static void tick(ServerPlayer p) {
        var s = SESSIONS.get(p.m_20148_());
        if (s == null) {
            if (p.m_9236_().m_46467_() % 10 == 0 && hasFullSet(p)
                    && p.f_8906_ != null) {
                PacketDistributor.sendToPlayer(p, snapshot(p));
            }
            return;
        }
        // Failing any active condition ends the session through cancel, covering expiry, leaving
        // the leash radius, changing level and losing eligibility.
        if (!active(p)) {
            cancel(p);
            return;
        }
        p.m_5810_();
        long now = s.level.m_46467_();
        // Every 5 ticks, echoes whose position no longer passes CommanderPlacement.valid or that
        // no longer fit the command frame are removed; if none remain, the session is cancelled
        // and the blocked message shown.
        if (now % 5 == 0) {
            var removed = new java.util.ArrayList<CommanderEchoEntity>();
            for (var e : s.echoes) {
                if (!e.m_213877_() && (!CommanderPlacement.valid(p, e.m_20182_(), false)
                        || !CommanderFigureData.fitsCommandFrame(p, e)))
                    removed.add(e);
            }
            if (!removed.isEmpty()) {
                CommanderEffects.formation(removed, false);
                removed.forEach(Entity::m_146870_);
            }
            if (presentMask(s) == 0) {
                cancel(p);
                message(p, "blocked");
                return;
            }
            if (!removed.isEmpty()) send(p);
        }
        // The order age is now minus commandStart; volley and spread are not reset when an order
        // finishes, so the last order's handler keeps receiving ticks until the next accepted
        // order replaces it.
        if (s.volley != null) s.volley.tick(p, s.volleyRifles, now - s.commandStart);
        if (s.spread != null) s.spread.tick(p, now - s.commandStart);
        // A queued order runs on the first tick at or after nextOrder; queued is cleared first so
        // a rejected order is not retried.
        if (s.queued != 0 && now >= s.nextOrder) {
            boolean primary = s.queued == 1;
            s.queued = 0;
            try {
                beginOrder(p, s, primary);
            } finally { send(p); }
        }
        if (now % 10 == 0) send(p);
    }

    private static void message(ServerPlayer p, String key) {
        p.m_5661_(Component.m_237115_("message.mivaren.commander." + key),
                true);
    }

    /**
     * Sends to the player and everyone tracking them, only when f_8906_ is set.
     */
    private static void send(ServerPlayer p) {
        if (p.f_8906_ != null)
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, snapshot(p));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer p) tick(p);
    }

    /**
     * Breaking the full set cancels at once instead of waiting for the next tick's active check.
     */
    @SubscribeEvent
    public static void equipment(LivingEquipmentChangeEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && !hasFullSet(p)) cancel(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) cancel(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) disconnect(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // A session flagged as active without a live one was interrupted and costs full recovery.
            var data = p.getPersistentData();
            boolean interrupted = data.m_128471_(ACTIVE_KEY)
                    && !SESSIONS.containsKey(p.m_20148_());
            // interrupted is read before disconnect, because disconnect could remove a session and
            // the flag this test reads.
            disconnect(p);
            if (interrupted) {
                data.m_128473_(ACTIVE_KEY);
                recover(p, CommanderBalance.RECOVERY);
            }
            send(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            cancel(p);
            send(p);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone e) {
        if (e.getOriginal() instanceof ServerPlayer p) {
            // Cancelling the original can itself set recovery on it, so the value carried to the
            // new instance includes that cancel's cooldown.
            disconnect(p);
            // Carry the remaining recovery over to the new player instance.
            if (e.getEntity() instanceof ServerPlayer next && recovery(p) > 0)
                recover(next, recovery(p));
        }
    }

    /**
     * A player who starts tracking an active commander gets its snapshot immediately rather than
     * at the next 10-tick sync.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer observer
                && e.getTarget() instanceof ServerPlayer p && active(p)) {
            PacketDistributor.sendToPlayer(observer, snapshot(p));
        }
    }

    /**
     * Removes every echo and empties the static maps, since they would otherwise outlive the
     * stopped server.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        SESSIONS.values().forEach(s -> s.echoes.forEach(Entity::m_146870_));
        SESSIONS.clear();
        TOGGLES.clear();
        SEQUENCES.clear();
    }

    /**
     * Mutable per-player state: level and end are fixed at creation, replace changes echoes,
     * formation, compact and origin, and beginOrder and tick change the order fields.
     */
    private static final class Session {

        final ServerLevel level;
        final long end;
        Vec3 origin;
        List<CommanderEchoEntity> echoes = List.of();
        // Echoes that were able to fire when the current volley began.
        List<CommanderEchoEntity> volleyRifles = List.of();
        long formation;
        /**
         * commandStart stays -1 until the first accepted order, so the 48-tick checks in order and
         * readyMask see no running order.
         */
        long nextOrder, commandStart = -1;
        boolean primary = true;
        boolean compact;
        boolean used;
        /**
         * 0 means nothing queued, 1 a primary order and 2 a spread order.
         */
        int queued;
        /**
         * Bit i is set for each echo index that received an aim in the current order.
         */
        int orderMask;
        CommanderVolley volley;
        CommanderSpreadVolley spread;
        int revision;

        Session(ServerPlayer p) {
            level = p.m_284548_();
            origin = p.m_20182_();
            end = level.m_46467_() + CommanderCommand.PREVIEW_DURATION;
            nextOrder = level.m_46467_() + CommanderCommand.ORDER_INTERVAL;
        }
    }
}
