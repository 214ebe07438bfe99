/*
 * Keeps each player's rocket magazine in a UUID-keyed cache, filled lazily from the player's
 * persistent data and written back after changes. tick advances the magazine every player tick and
 * records an assembly entry whenever rounds rise; the carry snapshot reads that entry. Entries are
 * dropped on logout, clone and server stop.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.item.RocketArmorItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class RocketAmmo {
    private static final String KEY = "aegis_rocket_ammo";
    private static final Map<UUID, RocketMagazine> STATES = new HashMap<>();
    private record Assembly(long started, boolean loaded) {}
    private static final Map<UUID, Assembly> ASSEMBLIES = new HashMap<>();

    public static int assemblyTicks(ServerPlayer p) {
        var a = ASSEMBLIES.get(p.m_20148_());
        if (a == null) return 0;
        // Counts down from 12 once a round is added. If started is 100 and now is 105, the result
        // is 7; after 12 ticks it stays 0 until the next round.
        return MathCompat.clamp(12L - (p.m_9236_().m_46467_() - a.started), 0, 12);
    }

    public static boolean assemblyLoaded(ServerPlayer p) {
        var a = ASSEMBLIES.get(p.m_20148_());
        return a != null && a.loaded;
    }

    public static RocketMagazine get(ServerPlayer p) {
        return STATES.computeIfAbsent(p.m_20148_(), id -> {
            CompoundTag d = p.getPersistentData();
            if (!d.m_128441_(KEY)) return new RocketMagazine();
            CompoundTag t = d.m_128469_(KEY);
            // A magazine restored from saved data always starts with its third flag false.
            return new RocketMagazine(t.m_128451_("rounds"), t.m_128471_("loaded"), false,
                    t.m_128451_("refill"));
        });
    }

    public static void save(ServerPlayer p) {
        RocketMagazine m = STATES.get(p.m_20148_());
        if (m == null) return;
        CompoundTag t = new CompoundTag();
        t.m_128405_("rounds", m.rounds());
        t.m_128379_("loaded", m.loaded());
        t.m_128405_("refill", m.refill());
        p.getPersistentData().m_128365_(KEY, t);
    }

    public static void tick(ServerPlayer p) {
        // A player without the full set, dead or spectating gets no magazine tick, save or sync.
        if (!RocketArmorItem.hasFullSet(p) || !p.m_6084_() || p.m_5833_()) return;
        RocketMagazine m = get(p);
        int before = m.rounds();
        // Refilling is allowed only while the carry state does not own the hands and the launcher
        // cooldown has run out.
        boolean changed = m.tick(true, !RocketCarry.ownsHands(p) && RocketCombat.cooldown(p) == 0,
                RocketCarry.returning(p));
        if (m.rounds() > before)
            ASSEMBLIES.put(p.m_20148_(), new Assembly(p.m_9236_().m_46467_(), before == 0 && m.loaded()));
        save(p);
        // Besides syncing on change, a full sync goes out every 20 ticks.
        if (changed || p.f_19797_ % 20 == 0) RocketCarry.sync(p);
    }

    public static void cancel(ServerPlayer p) {
        get(p).cancel();
        save(p);
    }

    public static void logout(ServerPlayer p) {
        // Cancels before the cache entry is dropped, so the cancelled state is what gets saved.
        cancel(p);
        STATES.remove(p.m_20148_());
        ASSEMBLIES.remove(p.m_20148_());
    }

    public static void clone(ServerPlayer old, ServerPlayer next) {
        cancel(old);
        // The new player loads from this tag on its first get, because old's cache entry is
        // removed.
        next.getPersistentData().m_128365_(KEY, old.getPersistentData().m_128469_(KEY).m_6426_());
        STATES.remove(old.m_20148_());
    }

    public static void clear() {
        STATES.clear();
        ASSEMBLIES.clear();
    }

    private RocketAmmo() {
    }
}
