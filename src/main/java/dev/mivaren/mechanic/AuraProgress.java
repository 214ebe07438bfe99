/*
 * Keeps an aura charge meter from 0 to MAX in each player's persistent data. The meter fills while
 * the player wears all four aura armor pieces, from damaging and killing eligible hostile mobs and
 * from awardIdle, and consumeFull spends it. A Pre/Post damage pair records each eligible hit in
 * HITS and turns the health actually lost into capped charge. It also leaves a Credit that endTick
 * later uses to pay kills and count streaks. Per-player Session objects buffer gains, streak and
 * sync timing until sync sends them in an AuraStatePayload, and the login, logout, equipment,
 * dimension and clone handlers clear or carry this state.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.network.AuraStatePayload;
import dev.mivaren.registry.ModItems;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class AuraProgress {
    public static final float MAX = 100f;
    public static final float PER_DAMAGE = .25f;
    public static final float PER_KILL = 8f;
    public static final float MAX_DAMAGE_PER_TARGET = 60f;
    public static final int STREAK_WINDOW_TICKS = 100, MAX_STREAK = 9999;
    private static final String CHARGE = "aegis_aura_charge_v1", CLAIMED = "aegis_aura_claimed_damage_v1", KILLED = "aegis_aura_kill_claimed_v1";
    /**
     * Sessions are created lazily by computeIfAbsent and dropped by reset, logout, dimension
     * change and clone, so a missing entry just means a fresh one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Weak keys let entries go with their entities; a Hit only matters within the tick it was
     * taken, and endTick prunes older ones.
     */
    private static final Map<LivingEntity, Hit> HITS = new WeakHashMap<>();
    /**
     * Names the last player whose eligible hit drained health from the entity, kept for
     * STREAK_WINDOW_TICKS.
     */
    private static final Map<LivingEntity, Credit> CREDITS = new WeakHashMap<>();
    // Deaths are evaluated at the end of the server tick so that cancelled or undone deaths are skipped.
    private static final Map<UUID, LivingDeathEvent> DEATHS = new LinkedHashMap<>();
    private AuraProgress() {}

    public static boolean hasFullSet(LivingEntity entity) {
        return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.AURA_HELMET.get()) && entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.AURA_CHESTPLATE.get())
                && entity.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.AURA_LEGGINGS.get()) && entity.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.AURA_BOOTS.get());
    }

    /**
     * A non-finite stored value reads as 0 and others are clamped, so a tag holding 150 reads as
     * 100.
     */
    public static float charge(Player player) { float v = player.getPersistentData().m_128457_(CHARGE); return Float.isFinite(v) ? MathCompat.clamp(v, 0f, MAX) : 0f; }
    /**
     * Reports zero once more than STREAK_WINDOW_TICKS have passed since the last kill, even before
     * playerTick clears it: lastKill 1000 read at tick 1101 gives 0.
     */
    public static int streak(ServerPlayer player) { var s = SESSIONS.get(player.m_20148_()); return ready(player) && s != null && player.m_9236_().m_46467_()-s.lastKill <= STREAK_WINDOW_TICKS ? s.streak : 0; }
    /**
     * Excludes FakePlayer instances, players that are m_5833_ or not m_6084_, and anyone missing a
     * piece of the set.
     */
    static boolean ready(ServerPlayer player) { return !(player instanceof FakePlayer) && player.m_6084_() && !player.m_5833_() && hasFullSet(player); }

    /**
     * Succeeds only at a full meter; it also zeroes pending deltas so the next sync does not
     * report gains earned before the spend.
     */
    static boolean consumeFull(ServerPlayer player) {
        if (!ready(player) || charge(player)<MAX) return false;
        player.getPersistentData().m_128350_(CHARGE,0);
        var s=SESSIONS.computeIfAbsent(player.m_20148_(),x->new Session()); s.kills=s.damage=0; return true;
    }

    static void syncNow(ServerPlayer player) { if (ready(player)) sync(player,SESSIONS.computeIfAbsent(player.m_20148_(),x->new Session())); }
    /**
     * Adds one point per call and nothing while AuraCombat is active; reaching MAX fires the
     * charged advancement.
     */
    static void awardIdle(ServerPlayer player) { if (!ready(player) || AuraCombat.active(player)) return; float old=charge(player), next=Math.min(MAX,old+1); if (next<=old) return; player.getPersistentData().m_128350_(CHARGE,next); if (next>=MAX) PrimeAdvancements.charged(player); syncNow(player); }

    /**
     * Requires a non-Animal, non-Player Mob that is not m_20147_, not allied either way through
     * m_7307_, and not owned, which is an Enemy, in the MONSTER category, or targeting this
     * player.
     */
    public static boolean eligible(ServerPlayer player, LivingEntity target) {
        return target instanceof Mob && !(target instanceof Animal || target instanceof Player || target.m_20147_() || player.m_7307_(target) || target.m_7307_(player)) && !(target instanceof OwnableEntity owned && owned.m_21805_()!=null)
                && (target instanceof Enemy || target.m_6095_().m_20674_()==MobCategory.MONSTER || ((Mob) target).m_5448_()==player);
    }

    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void beforeDamage(LivingDamageEvent.Pre event) { LivingEntity target=event.getEntity(); if (target.m_9236_().f_46443_) return; HITS.remove(target); if (event.getSource().m_7639_() instanceof ServerPlayer player && ready(player) && target.m_6084_() && eligible(player,target)) HITS.put(target,new Hit(player.m_20148_(),event.getSource(),target.m_21223_(),target.m_9236_().m_46467_(),!AuraCombat.active(player))); }
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void afterDamage(LivingDamageEvent.Post event) {
        // The Post event must carry the same DamageSource instance in the same tick; otherwise the
        // Hit belongs to some other damage.
        LivingEntity target=event.getEntity(); if (target.m_9236_().f_46443_) return; Hit hit=HITS.remove(target); if (hit==null || hit.source!=event.getSource() || hit.tick!=target.m_9236_().m_46467_()) return;
        var player=target.m_20194_().m_6846_().m_11259_(hit.player); if (player==null || !ready(player) || !eligible(player,target)) return;
        // Counts the smaller of the reported damage and the real health drop, so 12 damage to a
        // mob at 5 health counts 5.
        float lost=Math.min(event.getNewDamage(),Math.max(0,hit.health-target.m_21223_())); if (!Float.isFinite(lost) || lost<=0) return;
        // The Credit is stored before the budget check, so a kill still pays after damage charge
        // on this target is used up; a non-finite claimed total counts as the full cap.
        CREDITS.put(target,new Credit(player.m_20148_(),target.m_9236_().m_46467_(),hit.earning)); CompoundTag data=target.getPersistentData(); float used=data.m_128457_(CLAIMED); if (!Float.isFinite(used)) used=MAX_DAMAGE_PER_TARGET;
        // The budget is the smaller of 60 and the target's m_21233_: with 40 there, 30 claimed and
        // 15 lost, 10 is credited, 40 stored and 2.5 charge awarded.
        float budget=Math.min(MAX_DAMAGE_PER_TARGET,target.m_21233_()), credited=Math.min(lost,Math.max(0,budget-Math.max(0,used))); data.m_128350_(CLAIMED,Math.min(MAX_DAMAGE_PER_TARGET,used+credited)); if (hit.earning) award(player,credited*PER_DAMAGE,false);
    }

    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) { if (!event.getEntity().m_9236_().f_46443_ && !event.isCanceled()) DEATHS.putIfAbsent(event.getEntity().m_20148_(),event); }

    @SubscribeEvent
    public static void endTick(ServerTickEvent.Post event) {
        for (LivingDeathEvent death : DEATHS.values()) {
            // Skips deaths cancelled after being queued or whose entity still has health.
            LivingEntity target=death.getEntity(); if (death.isCanceled() || target.m_21223_()>0) continue;
            // A dead player loses charge and session instead of giving kill credit.
            if (target instanceof ServerPlayer dead) { reset(dead); continue; }
            ServerPlayer player=death.getSource().m_7639_() instanceof ServerPlayer direct ? direct : null; Credit c=CREDITS.get(target);
            // Without a direct player killer, the kill goes to the credited player when they are
            // the entity's m_21232_ and the credit is inside the window.
            if (player==null && c!=null && target.m_9236_().m_46467_()-c.tick<=STREAK_WINDOW_TICKS && target.m_21232_() instanceof ServerPlayer last && last.m_20148_().equals(c.player)) player=last;
            // The KILLED tag makes each entity pay kill credit at most once.
            if (player==null || !ready(player) || player.m_9236_()!=target.m_9236_() || !eligible(player,target) || c==null || !c.player.equals(player.m_20148_()) || target.m_9236_().m_46467_()-c.tick>STREAK_WINDOW_TICKS || target.getPersistentData().m_128471_(KILLED)) continue;
            // With lastKill starting at -101, a first kill at tick 0 starts the streak at 1; a
            // kill at most 100 ticks after the previous one adds 1. streakSerial changes on every
            // kill so equal streak values sent in a row stay distinguishable.
            target.getPersistentData().m_128379_(KILLED,true); if (c.earning) award(player,PER_KILL,true); var s=SESSIONS.computeIfAbsent(player.m_20148_(),x->new Session()); long tick=player.m_9236_().m_46467_(); s.streak=Math.min(MAX_STREAK,tick-s.lastKill<=STREAK_WINDOW_TICKS?s.streak+1:1); s.lastKill=tick; s.streakSerial++; s.streakDirty=true; PrimeAdvancements.streak(player,s.streak);
        }
        // Drops hits from earlier ticks, credits past the window, and entries whose entity is
        // m_213877_.
        DEATHS.clear(); HITS.entrySet().removeIf(e->e.getKey().m_213877_() || e.getKey().m_9236_().m_46467_()>e.getValue().tick); CREDITS.entrySet().removeIf(e->e.getKey().m_213877_() || e.getKey().m_9236_().m_46467_()-e.getValue().tick>STREAK_WINDOW_TICKS);
    }

    /**
     * Caps the gain at what fits below MAX, so 8 kill points at 98 charge adds 2, which is also
     * what goes into the pending kills total.
     */
    private static void award(ServerPlayer player, float amount, boolean kill) { if (amount<=0 || !Float.isFinite(amount) || AuraCombat.active(player)) return; float old=charge(player); amount=Math.min(amount,MAX-old); if (amount<=0) return; player.getPersistentData().m_128350_(CHARGE,old+amount); if (old+amount>=MAX) PrimeAdvancements.charged(player); var s=SESSIONS.computeIfAbsent(player.m_20148_(),x->new Session()); if (kill) s.kills+=amount; else s.damage+=amount; }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        // AuraCombat.tick runs before the readiness check; a player who stops being ready loses
        // charge and session through reset.
        if (!(event.getEntity() instanceof ServerPlayer player)) return; AuraCombat.tick(player); if (!ready(player)) { reset(player); return; }
        Session s=SESSIONS.computeIfAbsent(player.m_20148_(),x->new Session()); long tick=player.m_9236_().m_46467_(); if (s.streak>0 && tick-s.lastKill>STREAK_WINDOW_TICKS) { s.streak=0; s.streakDirty=true; }
        // Sends on the first tick, after a streak change, once nextSync passes with gains pending
        // or combat active, at full charge with gains pending, and every 40th f_19797_ tick.
        if (!s.sent || s.streakDirty || tick>=s.nextSync && (s.damage+s.kills>0 || AuraCombat.active(player)) || charge(player)>=MAX && s.damage+s.kills>0 || player.f_19797_%40==0) sync(player,s);
    }

    /**
     * During combat the meter shows MAX*remaining/200, so 100 remaining shows 50; pending deltas
     * are cleared after sending and a timed send waits at least 4 ticks.
     */
    private static void sync(ServerPlayer player, Session s) { float meter=AuraCombat.active(player)?MAX*AuraCombat.remaining(player)/200f:charge(player); PacketDistributor.sendToPlayer(player,new AuraStatePayload(player.m_19879_(),true,meter,s.damage,s.kills,s.streak,s.streakSerial)); s.kills=s.damage=0; s.streakDirty=false; s.sent=true; s.nextSync=player.m_9236_().m_46467_()+4; }
    /**
     * The inactive payload goes out only when there was charge or a session to clear and f_8906_
     * is set.
     */
    private static void reset(ServerPlayer player) { AuraCombat.cancel(player); boolean had=charge(player)>0; Session s=SESSIONS.remove(player.m_20148_()); player.getPersistentData().m_128473_(CHARGE); if ((s!=null || had) && player.f_8906_!=null) PacketDistributor.sendToPlayer(player,new AuraStatePayload(player.m_19879_(),false,0,0,0,0,0)); }
    @SubscribeEvent public static void equipment(LivingEquipmentChangeEvent event) { if (event.getEntity() instanceof ServerPlayer player && !hasFullSet(player)) reset(player); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { AuraCombat.disconnect(player); if (ready(player)) sync(player,SESSIONS.computeIfAbsent(player.m_20148_(),x->new Session())); else reset(player); } }
    /**
     * A ready player keeps stored charge across logout; only the in-memory session is dropped.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) { AuraCombat.disconnect(player); if (!ready(player)) reset(player); SESSIONS.remove(player.m_20148_()); } }
    /**
     * Cancels combat and starts a fresh session, then syncs at once.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player && ready(player)) { AuraCombat.cancel(player); SESSIONS.remove(player.m_20148_()); sync(player,SESSIONS.computeIfAbsent(player.m_20148_(),x->new Session())); } }
    /**
     * The new entity's charge tag is removed first; charge is copied over only when the clone is
     * not from a death and the original wore the full set.
     */
    @SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer p) AuraCombat.disconnect(p); SESSIONS.remove(event.getOriginal().m_20148_()); event.getEntity().getPersistentData().m_128473_(CHARGE); if (!event.isWasDeath() && hasFullSet(event.getOriginal())) event.getEntity().getPersistentData().m_128350_(CHARGE,charge(event.getOriginal())); }
    /**
     * The static maps live beyond one server run, so they are emptied on stop.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { SESSIONS.clear(); HITS.clear(); CREDITS.clear(); DEATHS.clear(); AuraCombat.clear(); }
    /**
     * Holds gains not yet sent, the next timed sync tick, and streak state; lastKill starts just
     * outside the window so no early kill extends a streak.
     */
    private static final class Session { float damage,kills; long nextSync,lastKill=-STREAK_WINDOW_TICKS-1; int streak,streakSerial; boolean sent,streakDirty; }
    /**
     * earning records whether charge could be earned when the hit landed and is carried into the
     * Credit for the kill.
     */
    private record Hit(UUID player, DamageSource source, float health, long tick, boolean earning) {}
    private record Credit(UUID player, long tick, boolean earning) {}
}
