// Stand-in for the host class net.minecraft.world.entity.decoration.ArmorStand.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private Rotations headPose = new Rotations(0F, 0F, 0F);
    private Rotations bodyPose = new Rotations(0F, 0F, 0F);
    private Rotations leftArmPose = new Rotations(-10F, 0F, -10F);
    private Rotations rightArmPose = new Rotations(-15F, 0F, 10F);
    private Rotations leftLegPose = new Rotations(-1F, 0F, -1F);
    private Rotations rightLegPose = new Rotations(1F, 0F, 1F);
    private boolean showArms;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        m_6034_(x, y, z);
    }

    /**
     * Sets only the field, and so do the other pose setters; the game's armor stand also writes
     * each pose to its synced entity data.
     */
    public void m_31597_(Rotations pose) {
        headPose = pose;
    }

    public void setHeadPose(Rotations pose) {
        m_31597_(pose);
    }

    public void m_31616_(Rotations pose) {
        bodyPose = pose;
    }

    public void m_31628_(Rotations pose) {
        leftArmPose = pose;
    }

    public void setLeftArmPose(Rotations pose) {
        m_31628_(pose);
    }

    public void m_31623_(Rotations pose) {
        rightArmPose = pose;
    }

    public void setRightArmPose(Rotations pose) {
        m_31623_(pose);
    }

    public void m_31651_(Rotations pose) {
        leftLegPose = pose;
    }

    public void setLeftLegPose(Rotations pose) {
        m_31651_(pose);
    }

    public void m_31639_(Rotations pose) {
        rightLegPose = pose;
    }

    public void setRightLegPose(Rotations pose) {
        m_31639_(pose);
    }

    public Rotations m_31680_() {
        return headPose;
    }

    public Rotations m_31685_() {
        return bodyPose;
    }

    public Rotations m_31688_() {
        return leftArmPose;
    }

    public Rotations m_31689_() {
        return rightArmPose;
    }

    public Rotations m_31691_() {
        return leftLegPose;
    }

    public Rotations m_31694_() {
        return rightLegPose;
    }

    public void m_31675_(boolean value) {
        showArms = value;
    }

    public void m_31678_(boolean value) {
        noBasePlate = value;
    }

    /**
     * Saves only these two flags; the game's armor stand also saves its poses, armor, hand items
     * and other flags.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
    }

    /**
     * Poses are not read back, unlike the game, so a reloaded stand keeps the default pose.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        showArms = tag.m_128471_("ShowArms");
        noBasePlate = tag.m_128471_("NoBasePlate");
    }
}
