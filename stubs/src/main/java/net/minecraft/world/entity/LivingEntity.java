// Stand-in for the host class net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

public class LivingEntity extends Entity {
    public float f_20883_, f_20884_;
    public float f_20885_, f_20886_;
    public int f_20916_, f_20917_;
    public int f_20919_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    public float f_20920_, f_20921_;
    public float f_20900_, f_20901_, f_20902_;
    public boolean f_20899_;
    protected int f_20903_;
    protected double f_20904_, f_20905_, f_20906_, f_20907_, f_20908_;
    private double lerpX, lerpY, lerpZ; // readable names of the lerp target (accessor mixins); at run time f_20904_..f_20906_
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public final WalkAnimationState walkAnimation = f_267362_;

    // Readable names some callers use for the same fields; at run time they are the SRG fields (standin.mixin.FieldNames).
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO, attackAnim, oAttackAnim;
    public int hurtTime, hurtDuration;
    public boolean swinging, jumping;

    private final AttributeMap attributes;
    private float health;
    private float absorption;
    private float lastHurt;
    private boolean dead;
    private float speed;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private int ticksUsingItem;
    private boolean fallFlying;
    private boolean autoSpinAttack;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime;
    private Entity lastHurtMob;
    private Player lastHurtByPlayer;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier(type);
        this.attributes = (supplier != null ? supplier : defaultAttributes()).createMap();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
            lastEquipment.put(slot, ItemStack.f_41583_);
        }
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = 0F;
    }

    /** Attributes used when no supplier was registered for the entity type. */
    protected AttributeSupplier defaultAttributes() {
        return m_21183_().m_22265_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.builder().add(Attributes.f_22276_).add(Attributes.f_22278_)
                .add(Attributes.f_22279_).add(Attributes.f_22284_).add(Attributes.f_22285_);
    }

    // ---- attributes ----
    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.getInstance(attribute);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return m_21051_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.m_22135_();
    }

    public double getAttributeValue(Attribute attribute) {
        return m_21133_(attribute);
    }

    public float m_6113_() {
        return speed;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    public void m_21570_(float xxa) {
        f_20900_ = xxa;
    }

    public void m_21564_(float zza) {
        f_20902_ = zza;
    }

    // ---- health ----
    public float m_21223_() {
        return health;
    }

    public float getHealth() {
        return m_21223_();
    }

    public void m_21153_(float value) {
        health = Math.max(0F, Math.min(m_21233_(), value));
    }

    public void setHealth(float value) {
        m_21153_(value);
    }

    public float m_21233_() {
        AttributeInstance max = m_21051_(Attributes.f_22276_);
        // With no max-health attribute this stub answers 20; the game reads the attribute value,
        // which throws when the attribute is absent.
        return max == null ? 20F : (float) max.m_22135_();
    }

    public float getMaxHealth() {
        return m_21233_();
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_5634_(float amount) {
        // Heals without posting Forge's LivingHealEvent, which the game fires first and which can
        // cancel or change the amount.
        if (m_21223_() > 0F) m_21153_(m_21223_() + amount);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0F;
    }

    /** The armor attribute plus the defense of each armor piece worn in its own slot. */
    public int m_21230_() {
        // The game's armor value is just the floored armor attribute, with worn pieces counted
        // through their attribute modifiers; this stub adds each worn ArmorItem's defense itself.
        AttributeInstance armor = m_21051_(Attributes.f_22284_);
        double pieces = 0.0;
        for (ArmorItem piece : wornArmor()) pieces += piece.getDefense();
        // Modifiers (e.g. a negative armor modifier) act on the pieces' defense too, before the attribute's limits.
        return (int) Math.floor(armor == null ? pieces : armor.valueWith(pieces));
    }

    /** Each armor piece worn in its own slot. */
    private List<ArmorItem> wornArmor() {
        List<ArmorItem> pieces = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (m_6844_(slot).m_41720_() instanceof ArmorItem piece && piece.m_40402_() == slot) pieces.add(piece);
        }
        return pieces;
    }

    public int getArmorValue() {
        return m_21230_();
    }

    public float m_6134_() {
        // Always 1 here; the game returns 0.5 for babies.
        return 1.0F;
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return m_6844_(slot);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        m_8061_(slot, stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        m_21008_(hand, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack getOffhandItem() {
        return m_21206_();
    }

    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    /** Sent when a worn item breaks; the level hears about it as an entity event. */
    public void m_21166_(EquipmentSlot slot) {
        m_9236_().m_7605_(this, (byte) (47 + slot.ordinal()));
    }

    // ---- effects ----
    public boolean m_7301_(MobEffectInstance effect) {
        // Every effect is accepted here; the game refuses some, such as regeneration and poison on
        // undead mobs, and lets Forge decide through an event.
        return true;
    }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        // No Forge effect events are posted here, unlike the game, which posts one when an effect
        // is added.
        if (!m_7301_(effect)) return false;
        MobEffectInstance current = effects.get(effect.getEffect());
        if (current == null) {
            effects.put(effect.getEffect(), effect);
            return true;
        }
        return current.update(effect);
    }

    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect) {
        return m_7292_(effect);
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return effects.get(effect);
    }

    public boolean removeEffect(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    /** The effects in force (for printing a player's status). */
    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(effects.values());
    }

    private void tickEffects() {
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext();) {
            MobEffectInstance effect = it.next();
            if (effect.getEffect() == MobEffects.f_19605_ && f_19797_ % Math.max(1, 50 >> effect.getAmplifier()) == 0)
                m_5634_(1.0F);
            if (!effect.tick()) it.remove();
        }
    }

    /**
     * Once per tick in which any slot holds a different stack: the old stack's attribute modifiers for
     * that slot come off, the new one's go on, and Forge's equipment-change event is posted.
     */
    private void detectEquipmentChanges() {
        boolean changed = false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = equipment.get(slot);
            if (now != lastEquipment.get(slot)) {
                attributes.removeAttributeModifiers(lastEquipment.get(slot).getAttributeModifiers(slot));
                if (!now.m_41619_()) attributes.addTransientAttributeModifiers(now.getAttributeModifiers(slot));
                lastEquipment.put(slot, now);
                changed = true;
            }
        }
        if (changed) MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this));
    }

    // ---- item use ----
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public boolean isUsingItem() {
        return m_6117_();
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_() || stack.m_41720_().getUseDuration(stack) <= 0) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.m_41720_().getUseDuration(stack);
        ticksUsingItem = 0;
    }

    // The use key let go: the item's release action with the ticks left, then the use ends.
    public void releaseUsingItem() {
        if (!useItem.m_41619_()) useItem.m_41720_().releaseUsing(useItem, m_9236_(), this, useItemRemaining);
        m_5810_();
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
        ticksUsingItem = 0;
    }

    public void stopUsingItem() {
        m_5810_();
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public boolean isBlocking() {
        return m_6117_() && useItem.m_41720_() instanceof ShieldItem && ticksUsingItem >= 5;
    }

    /** True when a raised shield faces the damage's source position. */
    public boolean m_21275_(DamageSource source) {
        // Unlike the game, sources tagged to bypass shields and piercing arrows are not let
        // through here; only the raised shield and the direction count.
        if (!isBlocking()) return false;
        Vec3 from = source.m_7270_();
        if (from == null) return false;
        Vec3 view = m_20252_(1.0F);
        Vec3 to = m_20182_().m_82546_(from); // from the source to this: against the view when the source is in front
        Vec3 flat = new Vec3(to.f_82479_, 0, to.f_82481_).m_82541_();
        return flat.m_82526_(view) < 0.0;
    }

    public boolean isDamageSourceBlocked(DamageSource source) {
        return m_21275_(source);
    }

    /** A blocked attacker is pushed back from the shield. */
    protected void blockUsingShield(LivingEntity attacker) {
        attacker.m_147240_(0.5, attacker.m_20185_() - m_20185_(), attacker.m_20189_() - m_20189_());
    }

    /** An axe in the main hand disables a shield it hits. */
    public boolean canDisableShield() {
        // Only an iron axe disables a shield in this stub; in the game any axe does by default.
        return m_21205_().m_41720_() == net.minecraft.world.item.Items.IRON_AXE;
    }

    @Override
    public void m_6858_(boolean value) {
        setSprinting(value);
    }

    @Override
    public void setSprinting(boolean value) {
        super.m_6858_(value);
    }

    // ---- swing ----
    public void m_21011_(InteractionHand hand, boolean broadcast) {
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    public void swing(InteractionHand hand, boolean broadcast) {
        m_21011_(hand, broadcast);
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    // ---- flags ----
    public boolean m_21255_() {
        return fallFlying;
    }

    public boolean m_21209_() {
        return autoSpinAttack;
    }

    public boolean m_5803_() {
        return m_20089_() == Pose.SLEEPING;
    }

    public boolean m_6147_() {
        // Always false here; the game checks for ladders, vines and similar blocks at the entity's
        // position.
        return false;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_();
    }

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yaw) {
        f_20885_ = yaw;
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /** Client side of entity events: 2 hurt flash, 3 death, 29 shield block. */
    @Override
    public void m_7822_(byte event) {
        switch (event) {
            case 2 -> {
                f_20917_ = 10;
                f_20916_ = f_20917_;
            }
            case 3 -> {
                m_21153_(0F);
                setPose(Pose.DYING);
            }
            // Does nothing here; the game plays the shield block sound for event 29.
            case 29 -> {}
            default -> super.m_7822_(event);
        }
    }

    // ---- combat memory ----
    /** Whether mobs may pick this as a target. */
    public boolean m_142066_() {
        return !m_20147_() && m_6084_();
    }

    public boolean canBeSeenAsEnemy() {
        return m_142066_();
    }

    public Entity m_21214_() {
        return lastHurtMob;
    }

    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity ? target : null;
    }

    /** Who gets credit for a kill: the last player, else the last mob that hurt this. */
    public LivingEntity m_21232_() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    // ---- damage ----
    /**
     * Applies damage: ignored while removed, invulnerable, dead or on clients; a facing shield blocks
     * all of it; within the invulnerable window only the excess over the last hit counts; armor and
     * resistance reduce it, absorption takes it first, the rest comes off health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game under Forge, no LivingAttackEvent is posted before these checks, so
        // listeners cannot cancel a hit at this point.
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        boolean blocked = false;
        if (amount > 0F && isDamageSourceBlocked(source)) {
            ShieldBlockEvent shield = ForgeHooks.onShieldBlock(this, source, amount);
            if (!shield.isCanceled()) {
                amount -= shield.getBlockedDamage();
                blocked = amount <= 0F;
                amount = Math.max(0F, amount);
                m_9236_().m_7605_(this, (byte) 29);
                if (source.m_7640_() instanceof LivingEntity attacker) blockUsingShield(attacker);
            }
        }
        boolean fresh = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            actuallyHurt(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            lastHurtByMob = living;
            lastHurtByMobTime = f_19797_;
            if (attacker instanceof Player player) lastHurtByPlayer = player;
            if (living != this) living.m_21335_(this);
        }
        if (fresh) {
            if (!blocked) m_9236_().m_7605_(this, (byte) 2);
            f_19864_ = true;
            if (attacker != null) { // a hit the shield takes whole knocks back too
                double dx = attacker.m_20185_() - m_20185_(), dz = attacker.m_20189_() - m_20189_();
                if (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                m_147240_(0.4, dx, dz);
            }
        }
        if (m_21224_()) die(source);
        return !blocked;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        // The game posts Forge's LivingHurtEvent and LivingDamageEvent around these steps and
        // wears down worn armor; this stub does neither.
        if (amount <= 0F) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        amount -= absorbed;
        if (amount > 0F) m_21153_(m_21223_() - amount);
    }

    /** Armor points and toughness take a share of the damage. */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // The source is ignored here: in the game, damage tagged to bypass armor skips this
        // reduction.
        float armor = m_21230_();
        AttributeInstance toughnessAttr = m_21051_(Attributes.f_22285_);
        float toughness = toughnessAttr == null ? 0F : (float) toughnessAttr.m_22135_();
        for (ArmorItem piece : wornArmor()) toughness += piece.getToughness();
        float reduction = Math.min(20F, Math.max(armor / 5F, armor - amount / (2F + toughness / 4F)));
        return amount * (1F - reduction / 25F);
    }

    /** The resistance effect takes 20% per level. */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.f_19606_);
        // The game also skips this for sources that bypass effects and then applies protection
        // enchantments; this stub only applies resistance.
        return resistance == null ? amount : amount * Math.max(0F, 1F - (resistance.getAmplifier() + 1) * 0.2F);
    }

    protected void die(DamageSource source) {
        if (dead || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        setPose(Pose.DYING);
        m_9236_().m_7605_(this, (byte) 3);
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength();
        // In the game, armor's knockback resistance comes only through the attribute, by item
        // modifiers; this stub adds each worn piece's value on top.
        AttributeInstance resist = m_21051_(Attributes.f_22278_);
        double resistance = resist == null ? 0.0 : resist.m_22135_();
        // Worn armor pieces add their material's knockback resistance, as they add defense and toughness.
        for (ArmorItem piece : wornArmor()) resistance += piece.getKnockbackResistance();
        strength *= 1.0 - Math.min(1.0, resistance);
        if (strength <= 0.0) return;
        f_19812_ = true;
        double length = Math.sqrt(x * x + z * z);
        double kx = x / length * strength, kz = z / length * strength;
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ / 2.0 - kx, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - kz);
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        // Jump boost does not shorten the safe fall here; in the game each of its levels takes one
        // block off the distance before rounding up.
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    @Override
    protected void checkFallDamage() {
        float distance = f_19789_;
        super.checkFallDamage();
        if (!m_9236_().f_46443_ && distance > 3.0F) m_142535_(distance, 1.0F, m_269291_().m_268989_());
    }

    // ---- movement ----
    protected float getJumpPower() {
        // Fixed 0.42 here; the game scales it by the jump factor of the block underfoot, which
        // honey lowers.
        return 0.42F;
    }

    /** Mobs and players step up 0.6 blocks, as the game's living entities do. */
    @Override
    protected float maxUpStep() {
        return 0.6F;
    }

    /** Extra jump speed from the jump boost effect: 0.1 a level. */
    public float m_285755_() {
        MobEffectInstance jump = getEffect(MobEffects.f_19603_);
        return jump == null ? 0.0F : 0.1F * (jump.getAmplifier() + 1);
    }

    protected void jumpFromGround() {
        Vec3 motion = m_20184_();
        double up = getJumpPower() + m_285755_();
        m_20334_(motion.f_82479_, up, motion.f_82481_);
        if (m_20142_()) {
            double yaw = Math.toRadians(m_146908_());
            m_20334_(motion.f_82479_ - Math.sin(yaw) * 0.2, up, motion.f_82481_ + Math.cos(yaw) * 0.2);
        }
        f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /** Input acceleration along the facing, gravity, block collisions and air / ground drag. */
    protected void travel(Vec3 input) {
        // No water, lava, elytra or block friction here: the game scales ground acceleration by
        // the friction of the block below, while this stub uses the movement speed attribute as it
        // is.
        double accel = m_20096_() ? movementAcceleration() : getFlyingSpeed();
        double len = input.m_82556_();
        if (len > 1.0E-7) {
            Vec3 in = (len > 1.0 ? input.m_82541_() : input).m_82490_(accel);
            double yaw = Math.toRadians(m_146908_());
            double sin = Math.sin(yaw), cos = Math.cos(yaw);
            m_5997_(in.f_82479_ * cos - in.f_82481_ * sin, 0, in.f_82481_ * cos + in.f_82479_ * sin);
        }
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 motion = m_20184_();
        double gravity = m_20068_() ? 0.0 : 0.08;
        double drag = m_20096_() ? 0.546 : 0.91;
        m_20334_(motion.f_82479_ * drag, (motion.f_82480_ - gravity) * 0.98, motion.f_82481_ * drag);
    }

    /** Acceleration from input while in the air. */
    protected float getFlyingSpeed() {
        return 0.02F;
    }

    protected double movementAcceleration() {
        return m_21051_(Attributes.f_22279_) == null ? 0.1 : m_21133_(Attributes.f_22279_);
    }

    protected void aiStep() {
        if (f_20903_ > 0) {
            m_6034_(m_20185_() + (f_20904_ - m_20185_()) / f_20903_, m_20186_() + (f_20905_ - m_20186_()) / f_20903_,
                    m_20189_() + (f_20906_ - m_20189_()) / f_20903_);
            m_146922_(m_146908_() + (float) (wrapDegrees(f_20907_ - m_146908_()) / f_20903_));
            m_146926_(m_146909_() + (float) ((f_20908_ - m_146909_()) / f_20903_));
            f_20903_--;
            return;
        }
        if (m_9236_().f_46443_ && !isControlledLocally()) return;
        if (f_20899_ && m_20096_()) jumpFromGround();
        travel(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    /** Client copies of other players are moved by lerp only; the local player moves itself. */
    protected boolean isControlledLocally() {
        return false;
    }

    protected static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        f_20920_ = f_20921_;
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        if (!m_9236_().f_46443_) {
            tickEffects();
            detectEquipmentChanges();
        }
        if (m_6117_()) {
            ticksUsingItem++;
            if (--useItemRemaining <= 0) m_5810_();
        }
        if (f_20911_) {
            if (++f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = f_20911_ ? f_20913_ / 6.0F : 0.0F;
        if (m_21224_()) tickDeath();
        else {
            aiStep();
            m_6138_();
        }
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        f_267362_.update((float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0), 0.4F);
        float bodyTarget = m_146908_();
        f_20883_ += wrapDegrees(bodyTarget - f_20883_) * 0.3F;
        if (lastHurtByMob != null && f_19797_ - lastHurtByMobTime > 100) lastHurtByMob = null;
    }

    /** Pushes against every pushable entity this one overlaps. */
    protected void m_6138_() {
        for (Entity other : m_9236_().m_6443_(Entity.class, m_20191_(), e -> e != this && e.m_6094_()))
            m_7334_(other);
    }

    protected void tickDeath() {
        if (++f_20919_ >= 20 && !m_213877_() && !(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        f_20904_ = lerpX = x;
        f_20905_ = lerpY = y;
        f_20906_ = lerpZ = z;
        f_20907_ = yaw;
        f_20908_ = pitch;
        f_20903_ = steps;
    }

    /** How far the body is tipped into the swimming pose (0..1). */
    public float getSwimAmount(float partial) {
        // Just 0 or 1 here; the game eases the swim amount between ticks using partial.
        return m_6067_() ? 1.0F : 0.0F;
    }

    /** Client-side living flags: 1 using an item, 2 the off hand, 4 spin attack. */
    protected void setLivingEntityFlag(int flag, boolean value) {
        if (flag == 1 && !value) m_5810_();
        if (flag == 2) usedHand = value ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (flag == 4) autoSpinAttack = value;
    }

    // ---- saving ----
    @Override
    public void m_7380_(CompoundTag tag) {
        // Only health and absorption are saved here; the game writes many more keys, such as
        // effects, attributes and hurt time.
        tag.m_128350_("Health", m_21223_());
        tag.m_128350_("AbsorptionAmount", m_6103_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        if (tag.m_128441_("AbsorptionAmount")) absorption = Math.max(0F, tag.m_128457_("AbsorptionAmount"));
    }
}
