/*
 * Applies beam damage and reports it only when the damage lands. hurt stores a Receipt in a
 * thread-local and calls the target's m_6469_, and damageApplied marks that receipt when a
 * post-damage event for the same target and source arrives during the call. On confirmation it
 * grants the stage advancement and sends a BeamImpact packet carrying the contact point, its
 * offset from the target and the face normal.
 */
package dev.mexer.ivorytyrant;

import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.JudgeFlamethrowerAdvancements;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren")
public final class JudgeBeamHits {
    private static final ThreadLocal<Receipt> PENDING = new ThreadLocal<>();

    private JudgeBeamHits() {
    }

    public static void hurt(ServerPlayer player, LivingEntity target, float damage, int stage, Vec3 rayHit) {
        var source = player.m_284548_().m_269111_().m_269075_(player);
        var origin = player.m_146892_();
        var surface = JudgeBeamSurface.entity(target.m_20191_(), origin,
                origin.m_82549_(player.m_20154_().m_82490_(IvoryAbilities.laserRange())), rayHit);
        var offset = surface.point().m_82546_(target.m_20182_());
        var receipt = new Receipt(target, source);
        // Saving and then restoring the previous receipt lets a nested hurt on the same thread
        // finish without dropping the outer one.
        var previous = PENDING.get();
        PENDING.set(receipt);
        try {
            target.m_6469_(source, damage);
        } finally {
            if (previous == null) {
                PENDING.remove();
            } else {
                PENDING.set(previous);
            }
        }
        // If no matching event reported health or absorption damage, no advancement or packet
        // follows.
        if (!receipt.confirmed) {
            return;
        }
        JudgeFlamethrowerAdvancements.judgeHit(player, stage);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new IvoryNetwork.BeamImpact(
                player.m_9236_().m_46472_().m_135782_(), player.m_19879_(),
                target.m_19879_(), stage, player.m_9236_().m_46467_(), surface.point(),
                offset, surface.normal()));
    }

    @SubscribeEvent
    public static void damageApplied(LivingDamageEvent.Post event) {
        var r = PENDING.get();
        // The source is compared by identity, so only the exact DamageSource built in hurt
        // matches; the |= keeps a confirmation if several events arrive.
        if (r != null && r.target == event.getEntity() && r.source == event.getSource()) {
            r.confirmed |= JudgeBeamSurface.confirmed(
                    event.getNewDamage(), event.getReduction(DamageContainer.Reduction.ABSORPTION));
        }
    }

    private static final class Receipt {
        final LivingEntity target;
        final DamageSource source;
        boolean confirmed;

        Receipt(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
        }
    }
}
