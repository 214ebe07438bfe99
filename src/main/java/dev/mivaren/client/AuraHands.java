/*
 * Replaces first-person hand rendering while the aura visual is shown, and hides the hands
 * entirely when PrimeIdleClient asks for it. The arms are drawn with the chest armour model,
 * cached against the current model set. Attack and active effects are then layered on in the same
 * pushed pose, and arm events are cancelled under the same two conditions.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class AuraHands {
	/**
	 * modelSet remembers which model set built hands, so a different set forces a rebuild.
	 */
	private static Object modelSet; private static AuraArmorModel hands;
	private AuraHands() {}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void hand(RenderHandEvent e) {
		Minecraft mc = Minecraft.m_91087_();
		// Hiding takes precedence and cancels every hand pass before the aura checks run.
		if (PrimeIdleClient.hidingItems(mc.f_91074_)) {
			e.setCanceled(true);
			return;
		}
		if (!AuraCombatClient.visual(mc.f_91074_)) return;
		// Both hand passes are cancelled, but drawing happens only on the main-hand pass, and only
		// when the first value compared is the local player, so the arms are not drawn twice.
		e.setCanceled(true); if (mc.m_91288_() != mc.f_91074_ || e.getHand() != InteractionHand.MAIN_HAND) return;
		// Nothing is drawn when neither arm has any lift.
		if (AuraCombatClient.handLift(mc.f_91074_, e.getPartialTick(), false) <= 0 && AuraCombatClient.handLift(mc.f_91074_, e.getPartialTick(), true) <= 0) return;
		if (modelSet != mc.m_167973_()) {modelSet = mc.m_167973_(); hands = null;}
		if (hands == null) hands = new AuraArmorModel(mc.m_167973_().m_171103_(AuraArmorModel.CHEST));
		float amount = AuraCombatClient.pose(mc.f_91074_, e.getPartialTick(), true).amount(); PoseStack ps = e.getPoseStack();
		ps.m_85836_();   //在相机空间放置双手，强度越低位置越靠下
		try {
			// Amount 1 places the hands at y -0.08, and amount 0 places them at y -0.53. The
			// negative x and y scale flips the model into view orientation.
			ps.m_85837_(0, -0.08 - (1 - amount) * 0.45, -0.86); ps.m_85841_(-0.82f, -0.82f, 0.82f);
			// The effects are drawn inside the same push so that they share the hand transform.
			// The finally block pops the pose even if rendering throws.
			hands.firstPerson(ps, e.getMultiBufferSource().m_6299_(RenderType.m_110431_(MivaRen.id("textures/models/armor/aura_armor.png"))),
					e.getPackedLight(), mc.f_91074_, e.getPartialTick());
			AuraAttackEffects.hand(hands, ps, e.getMultiBufferSource(), mc.f_91074_, e.getPartialTick(), true);
			AuraActiveEffects.hands(hands, ps, e.getMultiBufferSource(), mc.f_91074_, e.getPartialTick(), true);
		} finally {ps.m_85849_();}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void arm(RenderArmEvent e) {LocalPlayer p = Minecraft.m_91087_().f_91074_; if (AuraCombatClient.visual(p) || PrimeIdleClient.hidingItems(p)) e.setCanceled(true);}
}
