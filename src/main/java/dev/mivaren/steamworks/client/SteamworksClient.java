/*
 * Client-side wiring for the armor. The mod-bus half registers the outer and inner model layers of
 * both armor models. The Forge-bus GameEvents half runs once after each client tick: it updates
 * the Overdrive and Faceless Broadcaster sound trackers, and then, when a level is loaded and
 * m_91104_ is false, it advances PressureSystem for the local player and spawns steam or smoke at
 * the back of every player wearing the full set.
 */
package dev.mivaren.steamworks.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.steamworks.PressureSystem;
import dev.mivaren.steamworks.client.model.FacelessBroadcasterArmorModel;
import dev.mivaren.steamworks.client.model.SteamworksArmorModel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only subscriber on the mod bus, where layer registration events arrive.
 */
@Mod.EventBusSubscriber(modid = "mivaren", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class SteamworksClient {
    private SteamworksClient() {}

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each layer id is paired with the factory that builds its mesh.
        event.registerLayerDefinition(SteamworksArmorModel.OUTER_LAYER,
                SteamworksArmorModel::createOuterLayer);
        event.registerLayerDefinition(SteamworksArmorModel.INNER_LAYER,
                SteamworksArmorModel::createInnerLayer);
        event.registerLayerDefinition(FacelessBroadcasterArmorModel.OUTER_LAYER,
                FacelessBroadcasterArmorModel::createOuterLayer);
        event.registerLayerDefinition(FacelessBroadcasterArmorModel.INNER_LAYER,
                FacelessBroadcasterArmorModel::createInnerLayer);
    }

    /**
     * Client-only subscriber on the Forge bus, where the per-tick game events arrive.
     */
    @Mod.EventBusSubscriber(modid = "mivaren", bus = Mod.EventBusSubscriber.Bus.FORGE,
            value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {}

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.m_91087_();
            // The sound trackers run before the level and m_91104_ check so they can still stop
            // their sounds after the world is left.
            OverdriveLoopSound.clientTick(minecraft);
            FacelessBroadcasterLoopSound.clientTick(minecraft);
            if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
            // PressureSystem.clientTick runs only for the local player; other players are only
            // read below.
            if (minecraft.f_91074_ != null) PressureSystem.clientTick(minecraft.f_91074_);
            // Emit particles for every player in the level, not only the local one.
            for (Player player : minecraft.f_91073_.m_6907_()) {
                if (!PressureSystem.hasFullSet(player)) continue;
                // Adding the entity id to f_19797_ staggers players so they do not all emit on the
                // same tick. Overdrive takes precedence and gives steam every second tick;
                // otherwise smoke appears every fourth tick while slowdown lasts.
                if (PressureSystem.getOverdriveTicks(player) > 0 && (player.f_19797_ + player.m_19879_()) % 2 == 0) {
                    spawnStackSteam(player);
                } else if (PressureSystem.getSlowdownTicks(player) > 0
                        && (player.f_19797_ + player.m_19879_()) % 4 == 0) {
                    spawnOverheatSmoke(player);
                }
            }
        }

        private static void spawnStackSteam(Player player) {
            // Two stacks behind the player, placed from the body's yaw.
            Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
            // Turning forward a quarter turn in the horizontal plane, as (-z, 0, x), gives the
            // sideways axis.
            Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            // Both nozzles sit 0.2 behind the player's position and then 0.42 to each side.
            Vec3 back = player.m_20182_().m_82546_(forward.m_82490_(0.20D));
            // A player on the ground whose m_165925_ of motion is below 0.0015 counts as standing
            // and gets a faster-rising plume (0.18 instead of 0.11).
            boolean standing = player.m_20096_() && player.m_20184_().m_165925_() < 0.0015D;
            // Particles start 0.22 above the top of the player's m_20206_ height.
            double y = player.m_20186_() + player.m_20206_() + 0.22D;
            double rise = standing ? 0.18D : 0.11D;
            for (double side : new double[] {-1.0D, 1.0D}) {
                Vec3 nozzle = back.m_82549_(right.m_82490_(side * 0.42D));
                player.m_9236_().m_7106_(ParticleTypes.f_123796_,
                        nozzle.f_82479_, y, nozzle.f_82481_, 0.0D, rise, 0.0D);
            }
        }

        /**
         * Uses the same nozzle layout as spawnStackSteam, but sits slightly lower and rises slowly
         * at 0.055.
         */
        private static void spawnOverheatSmoke(Player player) {
            Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
            Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            Vec3 back = player.m_20182_().m_82546_(forward.m_82490_(0.20D));
            double y = player.m_20186_() + player.m_20206_() + 0.20D;
            for (double side : new double[] {-1.0D, 1.0D}) {
                Vec3 nozzle = back.m_82549_(right.m_82490_(side * 0.42D));
                // Each side drifts away from the body along the sideways axis, -0.012 on the left
                // and +0.012 on the right, so the two plumes spread apart.
                double outward = side * 0.012D;
                player.m_9236_().m_7106_(ParticleTypes.f_123796_,
                        nozzle.f_82479_, y, nozzle.f_82481_,
                        right.f_82479_ * outward, 0.055D, right.f_82481_ * outward);
            }
        }

    }
}
