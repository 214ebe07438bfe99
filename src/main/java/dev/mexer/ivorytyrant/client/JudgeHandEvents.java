/*
 * Client-side Forge event handlers that change the local player's experience while the beam is in
 * use. They remove the beam's movement-speed slowdown from the FOV calculation, damp strafing and
 * backward input, block interaction keys, and hide first-person hands and arms. Beam state comes
 * from IvoryAbilities.isBeamActive and hand ownership from JudgeLocomotion.ownsHands; the handlers
 * keep no state of their own.
 */
package dev.mexer.ivorytyrant.client;

import dev.mivaren.backport.AttributesCompat;
import dev.mexer.ivorytyrant.IvoryAbilities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class JudgeHandEvents {
    private JudgeHandEvents() {}

    /** Takes the beam's movement-speed penalty back out of the FOV change, scaled by the FOV effect option. */
    @SubscribeEvent
    public static void fieldOfView(ComputeFovModifierEvent e) {
        Player p = e.getPlayer();
        AttributeInstance speed = p.m_21051_(Attributes.f_22279_);
        // A walking speed of zero or less returns early, which also keeps the division in ratio
        // from dividing by zero.
        if (speed == null || p.m_150110_().m_35947_() <= 0f) return;
        // The beam modifier is found by the UUID that AttributesCompat derives from its
        // ResourceLocation; without that modifier no correction is made.
        AttributeModifier slow = speed.m_22111_(AttributesCompat.uuid(
                new ResourceLocation("mivaren", "judgment_beam_movement_speed")));
        if (slow == null) return;

        // ratio is the current speed over the walking speed. Dividing ratio by (1 + amount)
        // restores the unslowed speed; e.g. modifier 1.0, ratio 0.5 and amount -0.5 give 1.0 × (1
        // + 1) / 1.5 ≈ 1.333. Only the difference from the original modifier, scaled, is added, so
        // changes made by other handlers are kept.
        double ratio = speed.m_22135_() / p.m_150110_().m_35947_();
        double corrected = e.getFovModifier() * (ratio / (1D + slow.m_22218_()) + 1D) / (ratio + 1D);
        double fovScale = Minecraft.m_91087_().f_91066_.m_231925_().m_231551_();
        e.setNewFovModifier(e.getNewFovModifier() + (float) ((corrected - e.getFovModifier()) * fovScale));
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent e) {
        Player p = e.getEntity();
        // In any of these movement states the input is left untouched.
        if (!IvoryAbilities.isBeamActive(p) || p.m_6069_() || p.m_21255_()
                || p.m_20159_() || p.m_6147_() || p.m_150110_().f_35935_) return;
        Input in = e.getInput();
        // Dampen strafing and backing up while the beam is firing.
        in.f_108566_ *= 0.4f;
        if (in.f_108567_ < 0f) in.f_108567_ *= 0.85f;
    }

    /** Blocks interaction key presses while the beam owns the hands. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        if (!JudgeLocomotion.ownsHands(Minecraft.m_91087_().f_91074_)) return;
        e.setSwingHand(false);
        e.setCanceled(true);
    }

    /** Hides the first-person hands while the beam owns them, whatever earlier handlers decided. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hand(RenderHandEvent e) {
        if (JudgeLocomotion.ownsHands(Minecraft.m_91087_().f_91074_)) e.setCanceled(true);
    }

    /**
     * Cancelled under the same rule as hand, at lowest priority and even when already cancelled,
     * so this handler decides last.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void arm(RenderArmEvent e) {
        if (JudgeLocomotion.ownsHands(Minecraft.m_91087_().f_91074_)) e.setCanceled(true);
    }
}
