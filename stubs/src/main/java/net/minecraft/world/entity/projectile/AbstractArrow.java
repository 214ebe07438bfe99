// Stand-in for the host class net.minecraft.world.entity.projectile.AbstractArrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class AbstractArrow extends Projectile {
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;
    }

    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private byte pierceLevel;
    private boolean inGround;
    private ItemStack pickupItem = ItemStack.f_41583_;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double damage) {
        baseDamage = damage;
    }

    public void m_36762_(boolean crit) {
        critArrow = crit;
    }

    public byte m_36796_() {
        return pierceLevel;
    }

    protected void setPickupItem(ItemStack stack) {
        pickupItem = stack.m_41777_();
    }

    protected ItemStack getPickupItem() {
        return pickupItem.m_41777_();
    }

    protected void m_7761_(LivingEntity target) {}

    /** Hits for base damage times speed (rounded up), as a thrown projectile of its owner, then is gone. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        // The crit flag adds no bonus and pierce is ignored, and the arrow is always removed,
        // where the game can bounce an arrow whose hit deals no damage.
        int damage = (int) Math.ceil(Math.max(0.0, m_20184_().m_82553_() * baseDamage));
        if (hit.m_82443_().m_6469_(m_269291_().m_269390_(this, m_19749_()), damage) && hit.m_82443_() instanceof LivingEntity living)
            m_7761_(living);
        m_146870_();
    }

    /** Sticks in the block: stops moving. */
    @Override
    protected void m_8060_(BlockHitResult hit) {
        inGround = true;
        m_146884_(hit.m_82450_());
        m_20256_(Vec3.f_82478_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!inGround) flightStep(0.05, 0.99);
    }

    /**
     * Base damage and the pickup rule are not saved, unlike the game.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128379_("crit", critArrow);
        tag.m_128379_("inGround", inGround);
        tag.putByte("PierceLevel", pierceLevel);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        critArrow = tag.m_128471_("crit");
        inGround = tag.m_128471_("inGround");
        pierceLevel = tag.m_128445_("PierceLevel");
    }
}
