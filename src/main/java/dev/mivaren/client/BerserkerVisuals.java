/*
 * Client-side glue for the Berserker mode. While the mode is active, attack and use triggers are
 * cancelled locally and turned into numbered action packets for the server. A latch per key makes
 * a held key send only once, until tick() sees it released. The same client state drives the
 * third-person body pose in pose(), replaces the first-person hands with BerserkerRig, and feeds
 * the compact HUD status and progress bar for a player wearing the full set.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mivaren.backport.client.DeltaTracker;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.config.BerserkerConfig;
import dev.mivaren.item.BerserkerArmorItem;
import dev.mivaren.mechanic.BerserkerMotion;
import dev.mivaren.network.BerserkerActionPayload;
import dev.mivaren.network.BerserkerStatePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BerserkerVisuals {
    /**
     * Each latch is set when its attack (primary) or use (secondary) payload is sent and cleared
     * by tick(), so repeated trigger events during one hold send nothing more.
     */
    private static boolean primary;
    private static boolean secondary;
    /**
     * One counter is shared by both payload kinds and incremented before sending, so the first
     * packet carries 1.
     */
    private static int sequence;

    private BerserkerVisuals() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A latch is also cleared whenever there is no player, so no latch stays set without one.
        if (!minecraft.f_91066_.f_92096_.m_90857_() || minecraft.f_91074_ == null) {
            primary = false;
        }
        if (!minecraft.f_91066_.f_92095_.m_90857_() || minecraft.f_91074_ == null) {
            secondary = false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // While f_91080_ is set or the mode is inactive, the event passes on to normal handling
        // untouched.
        if (minecraft.f_91080_ != null || !ClientBerserkerState.active(minecraft.f_91074_)) {
            return;
        }
        // The boolean in the payload marks a use (true) versus an attack (false).
        if (event.isAttack() && !primary) {
            PacketDistributor.sendToServer(new BerserkerActionPayload(false, ++sequence));
            primary = true;
        }
        if (event.isUseItem() && !secondary) {
            PacketDistributor.sendToServer(new BerserkerActionPayload(true, ++sequence));
            secondary = true;
        }
        // Every trigger is cancelled with no swing while the mode is active, including repeats
        // that send nothing.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /**
     * BerserkerLocomotion.remember runs before BerserkerBodyAnchor and BerserkerLocomotion.body
     * adjust the model, so it sees the model before this frame's changes.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity entity, float partialTick) {
        if (!ClientBerserkerState.active(entity)) {
            return;
        }
        BerserkerLocomotion.remember(model);
        BerserkerStatePayload state = ClientBerserkerState.get(entity.m_19879_());
        float elapsed = ClientBerserkerState.elapsed(entity.m_19879_(), partialTick);
        // Interpolates the body yaw along the shorter arc. A previous value of 170 and a current
        // value of -170 give a wrapped difference of 20, so at partialTick 0.5 the yaw is 180
        // rather than 0.
        float yaw = entity.f_20884_ + Mth.m_14177_(entity.f_20883_ - entity.f_20884_) * partialTick;
        // The view yaw relative to the body, wrapped to -180..180 and converted to radians for the
        // combat anchor.
        float currentYaw = Mth.m_14177_(ClientBerserkerState.yaw(entity, partialTick) - yaw);
        float radians = currentYaw * ((float) Math.PI / 180F);
        BerserkerBodyAnchor.combat(model, state.phase(), elapsed, state.source(), radians);
        BerserkerLocomotion.body(model, entity, partialTick);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (!ClientBerserkerState.active(player)) {
            return;
        }
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND || player.m_20145_()) {
            return;
        }

        BerserkerStatePayload state = ClientBerserkerState.get(player.m_19879_());
        PoseStack pose = event.getPoseStack();
        float elapsed = ClientBerserkerState.elapsed(player.m_19879_(), event.getPartialTick());
        float hideInstant = 0.0F;
        // hideInstant slides the rig right by up to 1.5 units. In phase 1 it is 1 minus
        // smooth((elapsed-10)/10), so elapsed 15 feeds 0.5; in phase 6 it is smooth(elapsed/10),
        // so elapsed 5 also feeds 0.5.
        if (state.phase() == 1) {
            hideInstant = 1.0F - BerserkerMotion.smooth((elapsed - 10.0F) / 10.0F);
        } else if (state.phase() == 6) {
            hideInstant = BerserkerMotion.smooth(elapsed / 10.0F);
        }

        pose.m_85836_();
        pose.m_85837_(0.36 + 1.5 * hideInstant, -0.18, -0.92);
        pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        pose.m_85841_(0.90F, 0.90F, 0.90F);
        // radians is fixed at 0 and firstPerson is true, and the carry pose is sampled for first
        // person as well.
        BerserkerRig.get().render(pose, event.getMultiBufferSource(), event.getPackedLight(),
                state.phase(), elapsed, state.source(), 0.0F, true,
                BerserkerLocomotion.sample(player, event.getPartialTick(), true), player, event.getPartialTick());
        pose.m_85849_();
    }

    public static void hud(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // The HUD is also hidden while f_92062_ is set or m_5833_ returns true.
        if (player == null || minecraft.f_91066_.f_92062_ || player.m_5833_() || !BerserkerArmorItem.hasFullSet(player)) {
            return;
        }
        BerserkerStatePayload state = ClientBerserkerState.get(player.m_19879_());
        // A player with no received state counts as phase 0.
        int phase = state == null ? 0 : state.phase();
        int cooldown = ClientBerserkerState.remaining(player.m_19879_(), true);
        int active = ClientBerserkerState.remaining(player.m_19879_(), false);
        // Phases 1 and 6 get their own labels. Any other non-zero phase is "active", and phase 0
        // is "cooldown" or "ready" depending on the remaining cooldown.
        String status = switch (phase) {
            case 1 -> "draw";
            case 6 -> "sheathe";
            default -> phase != 0
                    ? "active"
                    : cooldown > 0 ? "cooldown" : "ready";
        };
        // (ticks+19)/20 rounds remaining ticks up to whole seconds: 21 shows 2, 20 shows 1 and 0
        // shows 0. During a phase, the bar shows the remaining active time over the configured
        // duration. Otherwise it fills as the cooldown runs out: 50 of 200 ticks left gives 0.75.
        // Math.max(1, …) keeps a zero config from dividing by zero.
        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("hud.mivaren.berserker.title"),
                Component.m_237110_("hud.mivaren.berserker." + status,
                        (cooldown + 19) / 20, (active + 19) / 20),
                phase == 0 ? null
                        : Component.m_237115_("hud.mivaren.berserker.controls"),
                phase == 0 ? null
                        : Component.m_237115_("hud.mivaren.berserker.end"),
                phase != 0
                        ? active / (float) Math.max(1, BerserkerConfig.duration())
                        : cooldown > 0 ? 1.0F - cooldown / (float) Math.max(1, BerserkerConfig.cooldown()) : 1.0F,
                0xFFC1A8C8);
    }

}
