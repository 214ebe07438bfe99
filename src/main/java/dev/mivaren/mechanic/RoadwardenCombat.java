/*
 * Runs a server-side shield stance for players wearing a full set of RoadwardenArmorItem. toggle
 * raises or lowers it, tick advances every per-player timer each player tick, action starts bash
 * or counter strikes, and incoming blocks or parries frontal hits while draining resolve.
 * Per-player timers live in a State held in STATES by UUID, and the cooldown is mirrored into
 * persistent data so a recreated State resumes it. STAGGER holds game-time deadlines for entities
 * hit by bashes, counters or parries. Changes reach the player and its trackers as
 * RoadwardenStatePayload snapshots, and cleanup drops state on logout, dimension change and
 * cloning.
 */
package dev.mivaren.mechanic;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.PlayerTickEvent;
import dev.mivaren.backport.event.ServerTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.RoadwardenConfig;
import dev.mivaren.item.RoadwardenArmorItem;
import dev.mivaren.network.RoadwardenStatePayload;
import dev.mivaren.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class RoadwardenCombat {
    /**
     * Ticks the stance takes to come up: draw counts up to this in tick, and blocking, actions and
     * attacks are refused until it is reached. Reaching it opens a parry window of PARRY_TICKS.
     */
    public static final int DRAW_TICKS = 8;
    /**
     * Also the length of a bash action and the base of the counter action. A bash hits when
     * actionTicks falls to 7 (12 - 5), and a counter hits at 9 (12 - 3) out of its 16 ticks.
     */
    public static final int PARRY_TICKS = 12;
    /**
     * Values of State.action, where 0 means no action. BROKEN is set only by lower when resolve
     * runs out, and it lasts 14 ticks.
     */
    public static final int BASH = 1;
    public static final int COUNTER = 2;
    public static final int BROKEN = 3;

    /**
     * Each blocked hit sets impactTicks to IMPACT_TICKS. impactKind records the kind of hit, and a
     * parry outranks a projectile, which outranks melee.
     */
    public static final int IMPACT_TICKS = 8;
    public static final int IMPACT_MELEE = 1;
    public static final int IMPACT_PROJECTILE = 2;
    public static final int IMPACT_PARRY = 3;

    /**
     * Resolve ranges from 0 to 100. A bash needs at least 25 and spends it, and a parry restores
     * 15, capped at 100. Example: resolve 30 allows one bash, leaving 5, and a parry then raises
     * it to 20.
     */
    public static final float BASH_RESOLVE_COST = 25F;
    public static final float PARRY_RESOLVE_RESTORE = 15F;

    /**
     * Id of the movement modifier that tick adds once while the stance is active and removes
     * whenever it is not.
     */
    private static final ResourceLocation SPEED = MivaRen.id("roadwarden_march");
    /**
     * Persistent-data key holding the remaining cooldown ticks. It is written every tick and on
     * lowering, and it is read when a State is first created.
     */
    private static final String COOLDOWN = "RoadwardenCooldown";
    /**
     * Only server players get entries, created lazily by state(). cleanup removes an entry, and
     * stop clears the map.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    // Game time until which a staggered entity cannot deal direct damage.
    private static final Map<UUID, Long> STAGGER = new HashMap<>();

    private RoadwardenCombat() {
    }

    /**
     * Returns true at the first stack from m_6168_ holding a RoadwardenArmorItem. tick uses it to
     * skip players with nothing to track, and track uses it to decide whether to send a snapshot.
     */
    public static boolean hasAnyPiece(LivingEntity player) {
        for (ItemStack item : player.m_6168_()) {
            if (item.m_41720_() instanceof RoadwardenArmorItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * All four armor slots must hold a RoadwardenArmorItem, and a single miss returns false. A
     * full set is required to raise the stance, act and block, and losing it lowers the stance in
     * tick.
     */
    public static boolean hasFullSet(LivingEntity player) {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!(player.m_6844_(slot).m_41720_() instanceof RoadwardenArmorItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the State on first use and seeds its cooldown from persistent data, clamped to at
     * least 0. The other fields start at the State defaults, such as resolve 100.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            State state = new State();
            state.cooldown = Math.max(0, player.getPersistentData().m_128451_(COOLDOWN));
            return state;
        });
    }

    /**
     * Calls state(), so it creates an entry if none exists. counterCue, bashCooldown, sequence,
     * weapon, counterDamage and lastBlockedAt are not sent.
     */
    public static RoadwardenStatePayload snapshot(ServerPlayer player) {
        State s = state(player);
        return new RoadwardenStatePayload(player.m_19879_(), s.draw, s.active, s.remaining,
                s.cooldown, s.resolve, s.parry, s.counter, s.action, s.actionTicks, s.exposed,
                s.impactTicks, s.impactSide, s.impactKind);
    }

    private static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player));
    }

    /**
     * While the stance is active this lowers it, which starts the cooldown. Otherwise the checks
     * run in order: full set, then cooldown, then the five player conditions, and only the last
     * fails without a message.
     */
    public static void toggle(ServerPlayer player) {
        State s = state(player);
        if (s.active) {
            lower(player, s, false);
            sync(player);
            return;
        }
        if (!hasFullSet(player)) {
            message(player, "full_set");
            return;
        }
        // After lowering, draw still counts down one tick at a time, so raising again waits for
        // draw to reach 0 as well as for the cooldown.
        if (s.cooldown > 0 || s.draw > 0) {
            message(player, "cooldown");
            return;
        }
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_21255_()
                || player.m_6069_()) {
            return;
        }
        // draw is 0 here because of the check above. tick counts it up to DRAW_TICKS, and
        // remaining starts to fall only after that.
        s.active = true;
        s.resolve = 100F;
        s.remaining = RoadwardenConfig.duration();
        s.parry = 0;
        s.action = 0;
        s.actionTicks = 0;
        s.counter = 0;
        s.counterCue = 0;
        s.exposed = 0;
        s.impactTicks = 0;
        s.impactKind = 0;
        player.m_5810_();
        player.m_6858_(false);
        sound(player, ModSounds.ROADWARDEN_SHIELD_DRAW.get(), 0.72F, 1.0F);
        sync(player);
    }

    /**
     * Sends the translation key message.mivaren.roadwarden.<key> with the flag set to true.
     */
    private static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_("message.mivaren.roadwarden." + key), true);
    }

    /**
     * Returns early when the stance is already down, so the cooldown is never restarted twice.
     * Every window is cleared, and the config cooldown is stored both in State and in persistent
     * data.
     */
    private static void lower(ServerPlayer player, State s, boolean broken) {
        if (!s.active) {
            return;
        }
        s.active = false;
        s.remaining = 0;
        s.parry = 0;
        s.counter = 0;
        s.counterCue = 0;
        s.exposed = 0;
        // tick decrements actionTicks even while the stance is inactive, but it only strikes while
        // active, so BROKEN simply runs its 14 ticks.
        s.action = broken ? BROKEN : 0;
        s.actionTicks = broken ? 14 : 0;
        s.cooldown = RoadwardenConfig.cooldown();
        player.getPersistentData().m_128405_(COOLDOWN, s.cooldown);
        if (broken) {
            sound(player, SoundEvents.f_12347_, 0.8F, 0.8F);
            message(player, "broken");
        } else {
            sound(player, ModSounds.ROADWARDEN_SHIELD_LOWER.get(), 0.58F, 1.0F);
        }
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tick(player);
        }
    }

    /**
     * A player with no armor piece, no State and no stored cooldown is skipped without creating a
     * State. Otherwise every timer below drops by one per tick and stops at 0.
     */
    public static void tick(ServerPlayer player) {
        if (!hasAnyPiece(player) && !STATES.containsKey(player.m_20148_())
                && player.getPersistentData().m_128451_(COOLDOWN) <= 0) {
            return;
        }
        State s = state(player);
        if (s.cooldown > 0) {
            s.cooldown--;
        }
        if (s.parry > 0) {
            s.parry--;
        }
        if (s.counter > 0) {
            s.counter--;
        }
        // A parry sets counterCue to 3. The pre-decrement runs only while counterCue is positive,
        // and the cue sound plays on the tick it reaches 0, if the stance is still up and the
        // counter window is still open.
        if (s.counterCue > 0 && --s.counterCue == 0 && s.active && s.counter > 0) {
            sound(player, SoundEvents.f_11677_, 0.42F, 1.4F);
        }
        if (s.exposed > 0) {
            s.exposed--;
        }
        if (s.impactTicks > 0) {
            s.impactTicks--;
        }
        if (s.bashCooldown > 0) {
            s.bashCooldown--;
        }
        // Because the decrement comes before the checks, a bash (12 ticks) strikes 5 ticks after
        // it starts, and a counter (16 ticks) strikes 7 ticks after. Neither strikes if the stance
        // dropped or the set was broken in between.
        if (s.actionTicks > 0) {
            s.actionTicks--;
            if (s.active && hasFullSet(player) && player.m_6084_()) {
                if (s.action == BASH && s.actionTicks == PARRY_TICKS - 5) {
                    sound(player, ModSounds.ROADWARDEN_BASH.get(), 0.72F, 1.0F);
                    hit(player, s, false);
                }
                if (s.action == COUNTER && s.actionTicks == PARRY_TICKS - 3) {
                    hit(player, s, true);
                }
            }
            if (s.actionTicks == 0) {
                // A counter that ends with the stance up and resolve left grants a 6-tick parry
                // window, so a hit right after the counter can be parried.
                if (s.active && s.action == COUNTER && s.resolve > 0F) {
                    s.parry = 6;
                }
                s.action = 0;
            }
        }
        if (s.active && (!hasFullSet(player) || !player.m_6084_() || player.m_5833_()
                || player.m_20159_() || player.m_21255_() || player.m_6069_())) {
            lower(player, s, false);
        }
        // On the tick draw reaches DRAW_TICKS, the parry window opens and a sync goes out at once
        // instead of waiting for the periodic sync. The stance duration counts down only once the
        // draw is complete.
        if (s.active) {
            player.m_6858_(false);
            player.m_5810_();
            if (s.draw < DRAW_TICKS) {
                if (++s.draw == DRAW_TICKS) {
                    s.parry = PARRY_TICKS;
                    sound(player, SoundEvents.f_12346_, 0.23F, 1.35F);
                    sync(player);
                }
            } else if (--s.remaining <= 0) {
                lower(player, s, false);
            }
        } else if (s.draw > 0) {
            s.draw--;
        }
        AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
        if (movement != null) {
            // The modifier multiplies the total movement value by 0.8 (-0.20 MULTIPLY_TOTAL). The
            // has() check keeps it from being added twice.
            if (s.active && !AttributesCompat.has(movement, SPEED)) {
                movement.m_22118_(AttributesCompat.modifier(SPEED, -0.20D, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            if (!s.active) {
                movement.m_22120_(AttributesCompat.uuid(SPEED));
            }
        }
        // The cooldown is written every tick, so persistent data stays current for state() seeding
        // and for cloning.
        player.getPersistentData().m_128405_(COOLDOWN, s.cooldown);
        // Syncs when f_19797_ is a multiple of 2 while drawing or active, and when it is a
        // multiple of 10 otherwise.
        if (player.f_19797_ % (s.draw > 0 || s.active ? 2 : 10) == 0) {
            sync(player);
        }
    }

    /**
     * The sequence is stored even when the action is refused later. A repeat of the same press is
     * therefore dropped, as judged by GravitonBalance.isNewPressSequence.
     */
    public static void action(ServerPlayer player, boolean counter, int sequence) {
        State s = state(player);
        if (!GravitonBalance.isNewPressSequence(sequence, s.sequence)) {
            return;
        }
        s.sequence = sequence;
        if (!s.active || s.draw < DRAW_TICKS || s.actionTicks > 0 || !hasFullSet(player) || !player.m_6084_()) {
            return;
        }
        // A counter needs the window that a parry opened, and it uses that window up. For 16 ticks
        // the player is exposed, which disables frontal blocking. The held stack is copied so hit
        // can require the same weapon.
        if (counter) {
            if (s.counter <= 0) {
                return;
            }
            s.counter = 0;
            s.counterCue = 0;
            s.parry = 0;
            s.action = COUNTER;
            s.actionTicks = PARRY_TICKS + 4;
            s.exposed = PARRY_TICKS + 4;
            s.weapon = player.m_21205_().m_41777_();
            if (player.m_20096_()) {
                var look = player.m_20154_();
                player.m_5997_(look.f_82479_ * 0.16D, 0D, look.f_82481_ * 0.16D);
                player.f_19864_ = true;
            }
        } else {
            // bashCooldown of 24 outlasts the 12-tick bash, so at least 24 ticks pass between
            // bashes, and each bash costs 25 resolve.
            if (s.resolve < BASH_RESOLVE_COST || s.bashCooldown > 0) {
                return;
            }
            s.resolve -= BASH_RESOLVE_COST;
            s.parry = 0;
            s.action = BASH;
            s.actionTicks = PARRY_TICKS;
            s.bashCooldown = 24;
            s.exposed = PARRY_TICKS;
        }
        if (counter) {
            sound(player, SoundEvents.f_12317_, 0.45F, 0.75F);
        }
        sync(player);
    }

    /**
     * Casts a ray from the eye along the look vector for reach blocks. Each candidate box is grown
     * by 0.18 and counts if the eye is inside it (distance 0) or the ray clips it. The nearest
     * squared distance wins, and null is returned when nothing qualifies.
     */
    private static LivingEntity target(ServerPlayer player, double reach) {
        var eye = player.m_146892_();
        var end = eye.m_82549_(player.m_20154_().m_82490_(reach));
        LivingEntity best = null;
        double distance = reach * reach;
        for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(reach), candidate -> candidate != player
                        && candidate.m_6084_() && !candidate.m_5833_() && !player.m_7307_(candidate)
                        && player.m_142582_(candidate))) {
            if (entity instanceof Player other && !player.m_7099_(other)) {
                continue;
            }
            var box = entity.m_20191_().m_82400_(0.18D);
            var hit = box.m_82371_(eye, end);
            if (!box.m_82390_(eye) && hit.isEmpty()) {
                continue;
            }
            double hitDistance = box.m_82390_(eye) ? 0D : eye.m_82557_(hit.get());
            if (hitDistance < distance) {
                distance = hitDistance;
                best = entity;
            }
        }
        return best;
    }

    // Target must be within reach (plus part of its width) and inside a narrow cone ahead.
    static boolean bashSector(double deltaX, double deltaZ, double lookX, double lookZ,
            double reach, double targetWidth) {
        // Example: with reach 2.7 and width 0.6, the limit is 2.7 + 0.3 = 3.0. At dx 2, dz 1 and a
        // look of (1, 0), horizontal is 2.236 and the cosine is 0.894, so the target counts. The
        // threshold of 0.86 allows about 31 degrees either side, assuming a unit look vector.
        double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        if (horizontal > reach + Math.min(0.65D, targetWidth * 0.5D)) {
            return false;
        }
        // A target almost straight below or above counts as inside, which avoids dividing by a
        // near-zero distance.
        return horizontal < 1.0E-3D || (deltaX * lookX + deltaZ * lookZ) / horizontal >= 0.86D;
    }

    /**
     * Flattens the look vector and falls back to a yaw-only vector when looking nearly straight up
     * or down. Entities are skipped if their box top is below m_20186_ + 0.2 or their bottom is
     * above m_20188_ + 0.8. The nearest in horizontal distance wins.
     */
    private static LivingEntity bashTarget(ServerPlayer player, double reach) {
        var look = player.m_20154_();
        var flatLook = new Vec3(look.f_82479_, 0D, look.f_82481_);
        if (flatLook.m_82556_() < 1.0E-3D) {
            flatLook = Vec3.m_82498_(0F, player.m_146908_());
        }
        var direction = flatLook.m_82541_();
        LivingEntity best = null;
        double distance = Double.MAX_VALUE;
        for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(reach + 1.0D), candidate -> candidate != player
                        && candidate.m_6084_() && !candidate.m_5833_() && !player.m_7307_(candidate)
                        && player.m_142582_(candidate))) {
            if ((entity instanceof Player other && !player.m_7099_(other))
                    || entity.m_20191_().f_82292_ < player.m_20186_() + 0.2D
                    || entity.m_20191_().f_82289_ > player.m_20188_() + 0.8D) {
                continue;
            }
            double dx = entity.m_20185_() - player.m_20185_();
            double dz = entity.m_20189_() - player.m_20189_();
            if (!bashSector(dx, dz, direction.f_82479_, direction.f_82481_, reach, entity.m_20205_())) {
                continue;
            }
            double hitDistance = dx * dx + dz * dz;
            if (hitDistance < distance) {
                distance = hitDistance;
                best = entity;
            }
        }
        return best;
    }

    private static void hit(ServerPlayer player, State s, boolean counter) {
        // A counter reaches 3.2 blocks along the exact look ray, and a bash reaches 2.7 blocks
        // within the flat cone.
        LivingEntity target = counter ? target(player, 3.2D) : bashTarget(player, 2.7D);
        if (target == null) {
            return;
        }
        boolean damaged;
        if (counter) {
            // A counter with a different stack in hand than the one captured in action does
            // nothing.
            if (!ItemStack.m_150942_(s.weapon, player.m_21205_())) {
                return;
            }
            // m_5706_ returns nothing to check, so success is measured by the drop in the sum of
            // the two health values. counterDamage lets incoming add the counter bonus and keeps
            // attack from cancelling, and finally clears it even if the call throws.
            float before = target.m_21223_() + target.m_6103_();
            s.counterDamage = true;
            try {
                player.m_5706_(target);
            } finally {
                s.counterDamage = false;
            }
            damaged = target.m_21223_() + target.m_6103_() < before;
        } else {
            damaged = target.m_6469_(player.m_269291_().m_269075_(player), RoadwardenConfig.bashDamage());
        }
        if (!damaged) {
            return;
        }
        var look = player.m_20154_();
        // Knockback strength is 0.5 for a counter and 1.05 for a bash, passed the negated look x
        // and z. The stagger lasts 10 ticks for a counter and 14 for a bash.
        target.m_147240_(counter ? 0.5D : 1.05D, -look.f_82479_, -look.f_82481_);
        stagger(target, counter ? 10 : 14);
        if (counter) {
            sound(player, SoundEvents.f_12346_, 0.8F, 0.7F);
        }
        strikeSparks(player, target);
    }

    private static boolean large(LivingEntity entity) {
        return entity instanceof EnderDragon || entity instanceof WitherBoss
                || entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || entity.m_20206_() > 3.0F || entity.m_20205_() > 2.0F;
    }

    /**
     * Players are never staggered. Large entities only have horizontal velocity scaled to 60%.
     * Other entities get a deadline, which overwrites any earlier one even if later, plus an
     * amplifier-4 effect for the same ticks and a stopped path if they are a Mob.
     */
    private static void stagger(LivingEntity target, int ticks) {
        if (target instanceof Player) {
            return;
        }
        if (large(target)) {
            target.m_20256_(target.m_20184_().m_82542_(0.6D, 1D, 0.6D));
            return;
        }
        STAGGER.put(target.m_20148_(), target.m_9236_().m_46467_() + ticks);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 4, false, false, true));
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Sources with any of the four tags, or with no direct entity, are never frontal. Otherwise
     * the horizontal cosine between the look and the direction to the attacker must be at least
     * 0.5, which is within 60 degrees. Example: an attacker at (3, 0, 1) with a look of (1, 0, 0)
     * gives 3 / 3.162 = 0.95, which counts. An attacker in the same column gives length 0 and
     * returns false.
     */
    public static boolean frontal(Player player, DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_276146_) || source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_269533_(DamageTypeTags.f_268745_) || source.m_269533_(DamageTypeTags.f_268549_)) {
            return false;
        }
        Entity direct = source.m_7640_();
        if (direct == null) {
            return false;
        }
        var attackerPosition = direct.m_20182_();
        var toward = attackerPosition.m_82546_(player.m_20182_());
        var look = player.m_20154_();
        double length = Math.sqrt(toward.m_165925_() * look.m_165925_());
        return length > 1.0E-6D
                && (toward.f_82479_ * look.f_82479_ + toward.f_82481_ * look.f_82481_) / length >= 0.5D;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // A stagger only cancels damage when the causing entity is also the direct entity, so a
        // staggered shooter's projectiles still land. An expired entry is removed here as well as
        // in prune.
        Entity attackerEntity = event.getSource().m_7639_();
        if (attackerEntity != null && attackerEntity == event.getSource().m_7640_()) {
            Long until = STAGGER.get(attackerEntity.m_20148_());
            if (until != null && until > attackerEntity.m_9236_().m_46467_()) {
                event.setCanceled(true);
                return;
            }
            STAGGER.remove(attackerEntity.m_20148_());
        }
        if (attackerEntity instanceof ServerPlayer attacker) {
            State attackerState = STATES.get(attacker.m_20148_());
            if (attackerState != null && attackerState.counterDamage
                    && event.getSource().m_7640_() == attacker) {
                // Example: with a multiplier of 1.5, 6 damage becomes 14. The armor reduction is
                // then scaled by (1 - pierce).
                event.setAmount(event.getAmount() * RoadwardenConfig.counterMultiplier() + 5F);
                event.addReductionModifier(DamageContainer.Reduction.ARMOR,
                        (container, reduction) -> reduction
                                * (1F - RoadwardenConfig.pierce()));
            }
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State s = STATES.get(player.m_20148_());
        // Reset on every incoming hit, so knockback is only reduced for a hit that was actually
        // blocked this tick.
        if (s != null) {
            s.lastBlockedAt = Long.MIN_VALUE;
        }
        if (s == null || !s.active || s.draw < DRAW_TICKS || s.exposed > 0
                || !hasFullSet(player) || !frontal(player, event.getSource())) {
            return;
        }
        // Zero or negative amounts pass through without costing resolve or counting as a block.
        if (event.getAmount() <= 0F) {
            return;
        }
        s.lastBlockedAt = player.m_9236_().m_46467_();
        boolean projectile = event.getSource().m_269533_(DamageTypeTags.f_268524_);
        s.impactTicks = IMPACT_TICKS;
        s.impactSide = impactSide(player, event.getSource());
        s.impactKind = s.parry > 0 ? IMPACT_PARRY : (projectile ? IMPACT_PROJECTILE : IMPACT_MELEE);
        // A parry cancels the damage entirely and opens a 40-tick counter window. It also staggers
        // a living attacker within 4 blocks (squared distance below 16) for 12 ticks.
        if (s.parry > 0) {
            s.parry = 0;
            s.counter = PARRY_TICKS + 28;
            s.counterCue = 3;
            s.resolve = Math.min(100F, s.resolve + PARRY_RESOLVE_RESTORE);
            event.setCanceled(true);
            RoadwardenAdvancements.award(player, "parry");
            if (attackerEntity instanceof LivingEntity attacker
                    && player.m_20280_(attacker) < 16D) {
                stagger(attacker, 12);
            }
            sound(player, ModSounds.ROADWARDEN_PARRY.get(), 0.82F, 1.0F);
            if (projectile) {
                sound(player, SoundEvents.f_11686_, 0.42F, 1.4F);
            }
        } else {
            // Example: amount 10, drain 2, reduction 0.8 and resolve 10 give cost 20 and ratio
            // 0.5, so 10 becomes 10 x 0.6 = 6, resolve falls to 0 and the stance breaks. With
            // enough resolve the ratio is 1, and the same hit becomes 2.
            float cost = Math.max(4F, event.getAmount() * RoadwardenConfig.drain());
            float ratio = Math.min(1F, s.resolve / cost);
            event.setAmount(event.getAmount() * (1F - RoadwardenConfig.reduction() * ratio));
            s.resolve = Math.max(0F, s.resolve - cost);
            if (projectile) {
                sound(player, SoundEvents.f_12346_, 0.38F, 1.25F);
                sound(player, SoundEvents.f_11686_, 0.48F, 1.35F);
            } else {
                sound(player, SoundEvents.f_12346_, 0.72F, 0.72F);
            }
            if (s.resolve <= 0F) {
                lower(player, s, true);
            }
        }
        shieldSparks(player, s, event.getSource(), projectile);
        sync(player);
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State s = STATES.get(player.m_20148_());
            if (s != null && s.lastBlockedAt == player.m_9236_().m_46467_()) {
                event.setStrength(event.getStrength() * 0.05F);
            }
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State s = STATES.get(player.m_20148_());
            if (s != null && s.active && !s.counterDamage) {
                if (s.actionTicks > 0 || s.draw < DRAW_TICKS) {
                    event.setCanceled(true);
                } else {
                    s.parry = 0;
                    s.exposed = 8;
                    sync(player);
                }
            }
        }
    }

    @SubscribeEvent
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (intercept(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (intercept(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (intercept(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void useEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (intercept(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    private static boolean intercept(Player player) {
        // containsKey runs first, so intercept never creates a State through state().
        return player instanceof ServerPlayer sp && STATES.containsKey(sp.m_20148_()) && state(sp).active;
    }

    private static void sound(ServerPlayer player, SoundEvent sound,
            float volume, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Returns how far to the side the direct attacker is, from -1 to 1. The offset is projected
     * onto the perpendicular of the flat look and divided by the horizontal distance, which is at
     * least 0.1. Example: forward (1, 0, 0) gives side (0, 0, 1), and an attacker at (2, 0, 2)
     * gives 2 / 2.828 = 0.71.
     */
    private static float impactSide(ServerPlayer player, DamageSource source) {
        Entity direct = source.m_7640_();
        if (direct == null) {
            return 0F;
        }
        var look = player.m_20154_();
        var forward = new Vec3(look.f_82479_, 0D, look.f_82481_).m_82541_();
        var side = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
        var direction = direct.m_20182_().m_82546_(player.m_20182_());
        return (float) Mth.m_14008_(direction.m_82526_(side) / Math.max(0.1D, Math.sqrt(direction.m_165925_())), -1D, 1D);
    }

    /**
     * Places the sparks 0.62 ahead of the eye, shifted sideways by -0.43 + 0.16 x impactSide. They
     * sit 0.43 down, plus a vertical offset from the attacker's mid-height, scaled by 0.24 and
     * clamped to -0.2..0.16. A projectile hit spawns 4 particles and other hits spawn 8.
     */
    private static void shieldSparks(ServerPlayer player, State s, DamageSource source, boolean projectile) {
        var look = player.m_20154_();
        var forward = new Vec3(look.f_82479_, 0D, look.f_82481_).m_82541_();
        var side = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
        var source2 = source.m_7640_();
        double vertical = source2 == null ? 0D
                : Mth.m_14008_((source2.m_20186_() + source2.m_20206_() * 0.5D - player.m_20188_()) * 0.24D, -0.2D, 0.16D);
        Vec3 point = player.m_146892_()
                .m_82549_(forward.m_82490_(0.62D))
                .m_82549_(side.m_82490_(-0.43D + s.impactSide * 0.16D))
                .m_82520_(0D, -0.43D + vertical, 0D);
        player.m_284548_().m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                projectile ? 4 : 8, 0.11D, 0.12D, 0.11D, 0.035D);
    }

    private static void strikeSparks(ServerPlayer player, LivingEntity target) {
        // Sparks appear at 62% of the target's height.
        Vec3 point = target.m_20182_()
                .m_82520_(0D, target.m_20206_() * 0.62D, 0D);
        player.m_284548_().m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                7, 0.16D, 0.16D, 0.16D, 0.08D);
    }

    /**
     * Lowering first writes the cooldown to persistent data before the State is discarded. draw
     * and action are zeroed so the synced state shows nothing in progress. The modifier is removed
     * even when no State existed.
     */
    public static void cleanup(ServerPlayer player) {
        State s = STATES.get(player.m_20148_());
        if (s != null) {
            lower(player, s, false);
            s.draw = 0;
            s.action = 0;
            s.actionTicks = 0;
            sync(player);
        }
        AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
        if (movement != null) {
            movement.m_22120_(AttributesCompat.uuid(SPEED));
        }
        STATES.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(player);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Cleaning up the old player first makes an active stance write its cooldown, so the copy
        // below carries it to the new entity.
        if (event.getOriginal() instanceof ServerPlayer old) {
            cleanup(old);
        }
        event.getEntity().getPersistentData().m_128405_(COOLDOWN,
                event.getOriginal().getPersistentData().m_128451_(COOLDOWN));
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // Sent only when the target wears a piece. snapshot may create a State for the target.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target && hasAnyPiece(target)) {
            PacketDistributor.sendToPlayer(observer, snapshot(target));
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        STATES.clear();
        STAGGER.clear();
    }

    @SubscribeEvent
    public static void prune(ServerTickEvent.Post event) {
        // Uses the game time of the level from m_129783_ to drop expired stagger deadlines.
        long now = event.getServer().m_129783_().m_46467_();
        STAGGER.values().removeIf(until -> until <= now);
    }

    private static final class State {
        boolean active;
        /**
         * True only during the m_5706_ call in hit.
         */
        boolean counterDamage;
        int draw;
        int remaining;
        int cooldown;
        int parry;
        /**
         * Counter window, opened by a parry. action accepts a counter only while it is positive.
         */
        int counter;
        int counterCue;
        int action;
        int actionTicks;
        /**
         * While positive, incoming skips blocking entirely, so hits land at full strength.
         */
        int exposed;
        int bashCooldown;
        int impactTicks;
        int impactKind;
        float impactSide;
        /**
         * Last press sequence seen by action, null until the first press.
         */
        Integer sequence;
        float resolve = 100F;
        /**
         * Game time of the last blocked hit, read by knockback.
         */
        long lastBlockedAt = Long.MIN_VALUE;
        /**
         * Copy of the held stack taken when a counter starts, compared in hit.
         */
        ItemStack weapon = ItemStack.f_41583_;
    }
}
