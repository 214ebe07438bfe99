/*
 * Client render-event handlers that hide model parts of non-player mobs wearing covering armor.
 * before runs at the lowest priority on the Pre event. It saves seven part flags of the renderer's
 * HumanoidModel in a Snapshot keyed by renderer, then sets f_233556_ on the parts that the worn
 * slots cover. after runs at the highest priority on the Post event and restores those flags. A
 * renderer's model is shared by every mob it draws, so its flags must be restored before the next
 * mob renders.
 */
package dev.mivaren.client;

import dev.mivaren.registry.ModItems;
import dev.mivaren.steamworks.FacelessBroadcasterArmorItem;
import dev.mivaren.steamworks.SteamworksArmorItem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ParallaxMobVisibilityEvents {
	/**
	 * Identity keys compare renderers by reference, and each renderer holds at most one pending
	 * snapshot.
	 */
	private static final Map<LivingEntityRenderer<?, ?>, Snapshot> SAVED =
			new IdentityHashMap<>();

	private ParallaxMobVisibilityEvents() {
	}

	/**
	 * Hides the body parts of non-player humanoid mobs that are covered by
	 * Parallax, Berserker or Steamworks armor while the mob renders; the
	 * previous visibility is restored right after.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void before(RenderLivingEvent.Pre<?, ?> event) {
		if (event.getEntity() instanceof Player)
			return;

		// A leftover entry means an earlier Pre had no matching Post; restoring it first keeps
		// that mob's hidden parts from carrying over to this one.
		Snapshot dangling = SAVED.remove(event.getRenderer());
		if (dangling != null)
			dangling.restore();
		if (event.getRenderer().m_7200_() instanceof HumanoidModel<?> model) {
			boolean helmet =
					event.getEntity().m_6844_(EquipmentSlot.HEAD)
							.m_150930_(ModItems.PARALLAX_HELMET.get());
			boolean chest =
					event.getEntity().m_6844_(EquipmentSlot.CHEST)
							.m_150930_(ModItems.PARALLAX_CHESTPLATE.get());
			boolean legs =
					event.getEntity().m_6844_(EquipmentSlot.LEGS)
							.m_150930_(ModItems.PARALLAX_LEGGINGS.get());
			// Each slot counts as covered if it holds the Parallax or Berserker piece, or an item
			// that is a SteamworksArmorItem or FacelessBroadcasterArmorItem.
			helmet |= event.getEntity().m_6844_(EquipmentSlot.HEAD)
					.m_150930_(ModItems.BERSERKER_HELMET.get());
			helmet |= event.getEntity().m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof SteamworksArmorItem
					|| event.getEntity().m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof FacelessBroadcasterArmorItem;
			chest |= event.getEntity().m_6844_(EquipmentSlot.CHEST)
					.m_150930_(ModItems.BERSERKER_CHESTPLATE.get());
			chest |= event.getEntity().m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof SteamworksArmorItem
					|| event.getEntity().m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof FacelessBroadcasterArmorItem;
			legs |= event.getEntity().m_6844_(EquipmentSlot.LEGS)
					.m_150930_(ModItems.BERSERKER_LEGGINGS.get());
			legs |= event.getEntity().m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof SteamworksArmorItem
					|| event.getEntity().m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof FacelessBroadcasterArmorItem;
			if (!helmet && !chest && !legs)
				return;

			// The snapshot is taken before any flag changes, and only when some slot matched, so
			// unaffected mobs leave no entry.
			SAVED.put(event.getRenderer(), Snapshot.capture(model));
			// The helmet sets two parts, the chest three and the legs two; these seven are exactly
			// the flags that Snapshot saves and restores.
			if (helmet) {
				ModelPart head = model.f_102808_;
				model.f_102809_.f_233556_ = true;
				head.f_233556_ = true;
			}
			if (chest) {
				ModelPart body = model.f_102810_;
				ModelPart rightArm = model.f_102811_;
				model.f_102812_.f_233556_ = true;
				rightArm.f_233556_ = true;
				body.f_233556_ = true;
			}
			if (legs) {
				ModelPart rightLeg = model.f_102813_;
				model.f_102814_.f_233556_ = true;
				rightLeg.f_233556_ = true;
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void after(RenderLivingEvent.Post<?, ?> event) {
		// Removing the entry leaves nothing for the next Pre. The entry is null when before
		// returned early for a player, a non-humanoid model or a mob with no matching armor.
		Snapshot snapshot = SAVED.remove(event.getRenderer());
		if (snapshot != null)
			snapshot.restore();
	}

	/**
	 * Holds the model it was taken from, so restore needs no renderer lookup.
	 */
	private record Snapshot(
			HumanoidModel<?> model,
			boolean head,
			boolean hat,
			boolean body,
			boolean rightArm,
			boolean leftArm,
			boolean rightLeg,
			boolean leftLeg) {
		static Snapshot capture(HumanoidModel<?> model) {
			return new Snapshot(model,
					model.f_102808_.f_233556_,
					model.f_102809_.f_233556_,
					model.f_102810_.f_233556_,
					model.f_102811_.f_233556_,
					model.f_102812_.f_233556_,
					model.f_102813_.f_233556_,
					model.f_102814_.f_233556_);
		}

		/**
		 * Writes back all seven saved flags, including those that before left unchanged.
		 */
		void restore() {
			model.f_102808_.f_233556_ = head;
			model.f_102809_.f_233556_ = hat;
			model.f_102810_.f_233556_ = body;
			model.f_102811_.f_233556_ = rightArm;
			model.f_102812_.f_233556_ = leftArm;
			model.f_102813_.f_233556_ = rightLeg;
			model.f_102814_.f_233556_ = leftLeg;
		}
	}
}
