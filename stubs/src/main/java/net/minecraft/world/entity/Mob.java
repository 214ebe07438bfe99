// Stand-in for the host class net.minecraft.world.entity.Mob.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Unlike the game's Mob, whose server AI step also runs goal and target selectors, this stub's
 * step only ticks the navigation and then the move control, both made in the constructor.
 */
public class Mob extends LivingEntity {
    protected MoveControl f_21342_;
    protected PathNavigation f_21344_;
    private LivingEntity target;
    private boolean noAi;
    /**
     * These three fields are only stored in this stub and read nowhere. In the game they stop
     * despawning, allow item pickup and weight path costs.
     */
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.f_21344_ = m_6037_(level);
        m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).add(Attributes.f_22282_);
    }

    /** Used when no attribute set was registered for the type: mob attributes, walking at 0.25, attack damage 2. */
    @Override
    protected AttributeSupplier defaultAttributes() {
        return m_21552_().m_22268_(Attributes.f_22279_, 0.25).add(Attributes.f_22281_).m_22265_();
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    protected void m_8099_() {}

    public int m_6056_() {
        return 3;
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public PathNavigation getNavigation() {
        return m_21573_();
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public LivingEntity getTarget() {
        return m_5448_();
    }

    /** Forge's change-target event may swap or keep the target. */
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public boolean m_21525_() {
        return noAi;
    }

    public void setNoAi(boolean value) {
        noAi = value;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public void m_21553_(boolean value) {
        canPickUpLoot = value;
    }

    public void m_21441_(BlockPathTypes type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    @Override
    protected double movementAcceleration() {
        return m_6113_();
    }

    /** Navigation then move control, unless the mob has no AI. */
    protected void serverAiStep() {
        f_21344_.tick();
        f_21342_.m_8126_();
    }

    @Override
    protected void aiStep() {
        if (!m_9236_().f_46443_ && !noAi) serverAiStep();
        if (noAi) {
            m_21564_(0F);
            m_21570_(0F);
        }
        super.aiStep();
    }

    public boolean m_6573_(Player player) {
        return !m_20147_();
    }

    /** Hostile mobs vanish on peaceful; the stand-in never removes mobs for difficulty. */
    protected boolean m_6125_() {
        return false;
    }

    /** Melee hit with the mob's attack damage and knockback along its facing. */
    public boolean doHurtTarget(Entity target) {
        AttributeInstance damage = m_21051_(Attributes.f_22281_);
        float amount = damage == null ? 0.0F : (float) damage.m_22135_();
        boolean hurt = target.m_6469_(m_269291_().mobAttack(this), amount);
        if (hurt) m_21335_(target);
        return hurt;
    }
}
