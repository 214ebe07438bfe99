/*
 * An armor-stand subclass serving as a fixed display figure. The constructor applies a set pose
 * and a fixed group of flags. A synced boolean, EQUIPMENT, defaults to true and is saved to and
 * restored from the entity tag. Loading re-runs the flag setup and, when needed, the default pose.
 * Several overrides return PASS or false without calling super, and a nested mod-bus subscriber
 * registers attributes for the entity type.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.registry.ModEntities;

import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class RoyalGuardDisplay extends ArmorStand {
    /**
     * Synced boolean key registered against this class; its default value is set in m_8097_.
     */
    private static final EntityDataAccessor<Boolean> EQUIPMENT = SynchedEntityData.m_135353_(
            RoyalGuardDisplay.class, EntityDataSerializers.f_135035_);

    public RoyalGuardDisplay(EntityType<? extends RoyalGuardDisplay> type, Level level) {
        super(type, level);
        defaultPose();
        displayFlags();
    }

    private void displayFlags() {
        m_20242_(true);
        f_19794_ = true;
        m_20331_(true);
        m_31675_(true);
        m_31678_(true);
    }

    private void defaultPose() {
        m_31597_(new Rotations(0.0F, 0.0F, 0.0F));
        m_31616_(new Rotations(0.0F, 0.0F, 0.0F));
        // Only this rotation and the next are non-zero: this one is (-65, 0, 0) and the next is
        // (-12, 0, -5); the other four stay at zero.
        m_31628_(new Rotations(-65.0F, 0.0F, 0.0F));
        m_31623_(new Rotations(-12.0F, 0.0F, -5.0F));
        m_31651_(new Rotations(0.0F, 0.0F, 0.0F));
        m_31639_(new Rotations(0.0F, 0.0F, 0.0F));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // New entities start with the flag true until setShowEquipment changes it.
        this.f_19804_.m_135372_(EQUIPMENT, true);
    }

    public boolean showEquipment() {
        return this.f_19804_.m_135370_(EQUIPMENT);
    }

    public void setShowEquipment(boolean value) {
        this.f_19804_.m_135381_(EQUIPMENT, value);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("ShowEquipment", showEquipment());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The default pose is applied only when the saved tag has no "Pose" key; otherwise the
        // pose loaded by super is kept.
        if (!tag.m_128441_("Pose")) {
            defaultPose();
        }
        // A missing key yields true, while a present key yields its stored value, so a saved false
        // stays false.
        setShowEquipment(!tag.m_128441_("ShowEquipment") || tag.m_128471_("ShowEquipment"));
        // Re-applied after super's load so that flag values read from the tag do not replace the
        // fixed ones.
        displayFlags();
    }

    /**
     * Returns PASS for every player, hit position and hand.
     */
    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false for every source and amount without calling super.
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    @Mod.EventBusSubscriber(modid = "mivaren", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class DisplayAttributesRegistration {
        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent event) {
            event.put(ModEntities.ROYAL_GUARD_DISPLAY.get(), LivingEntity.m_21183_()
                    .m_22265_());
        }
    }
}
