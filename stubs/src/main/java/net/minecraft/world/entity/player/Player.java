// Stand-in for the host class net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    protected int attackStrengthTicker;
    /** Every message shown to this player, in order: "[action bar] text" or "[chat] text". */
    public final List<String> messages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yaw, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        if (profile != null && profile.getId() != null) setUUID(profile.getId());
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, 0.0F);
        f_20885_ = f_20883_ = yaw;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
                .add(Attributes.f_22283_).add(Attributes.f_22286_);
    }

    @Override
    protected AttributeSupplier defaultAttributes() {
        return createAttributes().m_22265_();
    }

    /** Standing 0.6 x 1.8, crouching 1.5 high, swimming / gliding / spinning 0.6 high, sleeping 0.2 square. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F);
            case SLEEPING, DYING -> EntityDimensions.scalable(0.2F, 0.2F);
            default -> EntityDimensions.scalable(0.6F, 1.8F);
        };
    }

    @Override
    protected float eyeHeight(Pose pose, float height) {
        return switch (pose) {
            case CROUCHING -> 1.27F;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case SLEEPING -> 0.2F;
            default -> 1.62F;
        };
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public Abilities getAbilities() {
        return m_150110_();
    }

    public Inventory m_150109_() {
        inventory.syncFieldAliases();
        return inventory;
    }

    public Inventory getInventory() {
        return m_150109_();
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public FoodData getFoodData() {
        return m_36324_();
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public void m_36163_(HumanoidArm arm) {
        mainArm = arm;
    }

    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_ && !m_9236_().f_46443_) foodData.addExhaustion(exhaustion);
    }

    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_;
    }

    /** No teams exist in the stand-in, so any player may harm another. */
    public boolean m_7099_(Player other) {
        return true;
    }

    @Override
    public HumanoidArm m_5737_() {
        return mainArm;
    }

    @Override
    public float m_6113_() {
        return (float) m_21133_(Attributes.f_22279_);
    }

    /** Flying players move faster through the air, sprinting ones a little faster. */
    @Override
    protected float getFlyingSpeed() {
        if (abilities.f_35935_ && !m_20159_()) return m_20142_() ? 0.1F : 0.05F;
        return m_20142_() ? 0.026F : 0.02F;
    }

    @Override
    protected boolean emitsMovement() {
        return !abilities.f_35935_ && (!m_20096_() || !m_6144_());
    }

    /** A player's own footstep (its sound source is PLAYERS). */
    @Override
    protected void playStepSound(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.playStepSound(pos, state);
    }

    /** A shield-disabling attacker makes the player lower the shield. */
    @Override
    protected void blockUsingShield(LivingEntity attacker) {
        super.blockUsingShield(attacker);
        if (attacker.canDisableShield()) m_5810_();
    }

    @Override
    protected net.minecraft.sounds.SoundSource soundSource() {
        return SoundSource.PLAYERS;
    }

    // ---- attack ----
    private float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0);
    }

    public float m_36403_(float partial) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay()));
    }

    private void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** Melee hit (unless Forge's attack event is canceled): attack damage scaled by the charge, player-attack damage source, knockback along the facing. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this))) return;
        if (!target.m_6097_()) return;
        float scale = m_36403_(0.5F);
        // Damage here is only the attack attribute times the charge factor; unlike the game's
        // Player, no critical-hit multiplier, sweep attack or enchantment bonus is applied.
        float damage = (float) m_21133_(Attributes.f_22281_) * (0.2F + scale * scale * 0.8F);
        resetAttackStrengthTicker();
        if (damage <= 0.0F) return;
        if (target.m_6469_(m_269291_().m_269075_(this), damage)) {
            if (target instanceof LivingEntity living && m_20142_()) {
                double yaw = Math.toRadians(m_146908_());
                living.m_147240_(0.5, Math.sin(yaw), -Math.cos(yaw));
                m_6858_(false);
            }
            m_21335_(target);
            m_36399_(0.1F);
        }
    }

    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        Vec3 look = m_20154_();
        item.m_20334_(look.f_82479_ * 0.3, look.f_82480_ * 0.3 + 0.1, look.f_82481_ * 0.3);
        m_9236_().m_7967_(item);
        return item;
    }

    // ---- messages ----
    public void m_5661_(Component message, boolean actionBar) {
        messages.add((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    /**
     * This stub records the text in messages, whereas the game's base Player leaves this method
     * empty and only its client and server subclasses show anything.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }

    // ---- tick ----
    @Override
    protected void aiStep() {
        if (abilities.f_35935_ && !m_20159_()) {
            f_19789_ = 0.0F;
            Vec3 motion = m_20184_();
            double vertical = (f_20899_ ? 0.15 : 0.0) - (m_6144_() ? 0.15 : 0.0);
            m_20334_(motion.f_82479_, vertical != 0.0 ? vertical : motion.f_82480_ * 0.6, motion.f_82481_);
            boolean noGravity = m_20068_();
            m_20242_(true);
            super.aiStep();
            m_20242_(noGravity);
            return;
        }
        super.aiStep();
    }

    @Override
    public void m_8119_() {
        inventory.syncFieldAliases();
        super.m_8119_();
        attackStrengthTicker++;
        cooldowns.tick();
        if (m_20096_()) abilities.f_35935_ = abilities.f_35935_ && abilities.f_35936_;
        if (!m_21224_() && !m_5803_() && !m_21255_()) {
            if (m_6069_()) setPose(Pose.SWIMMING);
            else if (m_6144_() && !abilities.f_35935_) setPose(Pose.CROUCHING);
            else setPose(Pose.STANDING);
        }
        inventory.syncFieldAliases();
    }

    @Override
    public String toString() {
        return "Player[" + (profile == null ? "?" : profile.getName()) + ", id=" + m_19879_() + ", "
                + String.format("%.2f, %.2f, %.2f", m_20185_(), m_20186_(), m_20189_()) + "]";
    }
}
