/*
 * Keeps a table of hammer state per entity id, filled by accept from server payloads, and turns it
 * into client behaviour. Each client tick, tick advances every entry's timer and airborne blend
 * and drops entries that have not been refreshed recently. The render, camera, input and HUD
 * handlers read the table through ownsHands, frame, state and time. The table and both key latches
 * are cleared whenever the client level object changes, which is why check runs before lookups.
 * While the hammer owns the hands, interaction keys are cancelled and become numbered attack or
 * ridge requests to the server, one per key hold.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.item.HammerArmorItem;
import dev.mivaren.network.HammerAttackPayload;
import dev.mivaren.network.HammerRidgePayload;
import dev.mivaren.network.HammerStatePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side Hammer state: input capture, camera motion and first-person hand rendering. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class HammerClient {
	/**
	 * Entries are removed in tick once they go 200 ticks without a new payload.
	 */
	private static final Map<Integer, Entry> STATES = new HashMap<>();
	/**
	 * Compared by identity in check to detect a level change.
	 */
	private static Object level;
	/**
	 * Model set identity; when it changes, hand discards the cached arm model and clears the grip
	 * rig.
	 */
	private static Object models;
	private static HammerArmorModel hands;
	/**
	 * Allow one request per key hold: input sets them, and tick clears them once the key is no
	 * longer down or there is no local player.
	 */
	private static boolean attackDown;
	private static boolean useDown;
	/**
	 * One counter is shared by attack and ridge requests, so their numbers interleave and keep
	 * increasing.
	 */
	private static int attackSequence;

	/**
	 * Holds one entity's client view: time starts at the payload's elapsed value and advances one
	 * per tick, and age counts ticks since the last payload.
	 */
	private static final class Entry {
		HammerStatePayload data;
		int age;
		float time;
		float oldTime;
		HammerHoldMotion.Air air = new HammerHoldMotion.Air(0F, 0F);
		float oldAir;

		Entry(HammerStatePayload payload, Entry previous) {
			data = payload;
			time = oldTime = payload.elapsed();
			// The airborne blend carries over from the replaced entry, so a new payload does not
			// make the hold motion jump.
			if (previous != null) { air = previous.air; oldAir = previous.oldAir; }
		}
	}

	private static void check() {
		ClientLevel current = Minecraft.m_91087_().f_91073_;
		// A new level, or no level (null), discards all entries and latches.
		if (level != current) { level = current; STATES.clear(); useDown = false; attackDown = false; }
	}

	public static void accept(HammerStatePayload p) {
		check();
		Entry old = STATES.get(p.entityId());
		// With serial 5 stored, payload 4 is dropped, payload 5 refreshes the data and age but
		// keeps the running time, and payload 6 starts a new entry whose time restarts from its
		// elapsed value.
		if (old != null && p.serial() < old.data.serial()) return;
		if (old != null && old.data.serial() == p.serial()) { old.data = p; old.age = 0; }
		else STATES.put(p.entityId(), new Entry(p, old));
	}

	public static boolean ownsHands(LivingEntity p) {
		check();
		Entry e = p == null ? null : STATES.get(p.m_19879_());
		// Ownership needs an entry refreshed within 40 ticks and a non-zero phase, and p.m_6084_()
		// and HammerArmorItem.usesFullRig must both accept the entity.
		return e != null && e.age < 40 && e.data.phase() != 0 && p.m_6084_() && HammerArmorItem.usesFullRig(p);
	}

	public static HammerMotion.Frame frame(LivingEntity p, float partial, boolean first) {
		Entry e = STATES.get(p.m_19879_());
		// Time is interpolated between the last two tick values by the partial tick; with no
		// entry, sampling falls back to phase 0, time 0 and entry age 8.
		float t = e == null ? 0F : e.oldTime + (e.time - e.oldTime) * partial;
		int phase = e == null ? 0 : e.data.phase();
		int source = e == null ? 0 : e.data.source();
		HammerMotion.Frame f = HammerMotion.sample(phase, t, source,
				e == null ? 0F : e.data.space(), first, e == null ? 0 : e.data.variant(),
				e == null ? 0 : e.data.entryVariant(), e == null ? 8 : e.data.entryAge());
		float air = e == null ? 0F : e.oldAir + (e.air.value() - e.oldAir) * partial;
		// The time input is offset by entity id times 13, so entity 3 is shifted by 39 ticks
		// against entity 0.
		return HammerHoldMotion.apply(f, p.f_19797_ + partial + p.m_19879_() * 13,
				p.f_267362_.m_267590_(partial), p.f_267362_.m_267711_(partial), HammerHoldMotion.amount(phase, t, source),
				air);
	}

	static HammerStatePayload state(LivingEntity p) { check(); Entry e = STATES.get(p.m_19879_()); return e == null ? null : e.data; }

	static float time(LivingEntity p, float partial) {
		Entry e = STATES.get(p.m_19879_());
		return e == null ? 0F : e.oldTime + (e.time - e.oldTime) * partial;
	}

	/**
	 * True in phase 1 before time 28, where draw switches from flight to catch, or in phase 3
	 * while source is between 0 and 27; hand then draws the weapon through HammerWorldFlight.
	 */
	static boolean detached(LivingEntity p, float partial) {
		HammerStatePayload s = state(p);
		return s != null && ((s.phase() == 1 && time(p, partial) < 28F)
				|| (s.phase() == 3 && s.source() >= 0 && s.source() < 28));
	}

	@SubscribeEvent public static void tick(ClientTickEvent.Post event) {
		check();
		Minecraft mc = Minecraft.m_91087_();
		// A paused game freezes timers, ages and latches.
		if (mc.m_91104_()) return;
		if (!mc.f_91066_.f_92096_.m_90857_() || mc.f_91074_ == null) attackDown = false;
		if (!mc.f_91066_.f_92095_.m_90857_() || mc.f_91074_ == null) useDown = false;
		STATES.entrySet().removeIf(entry -> {
			Entry e = entry.getValue();
			// oldTime must be copied before time advances, or frame and time would have nothing to
			// interpolate from.
			e.oldTime = e.time;
			// Time is capped per phase: 46 for phase 1, 10 for 3, 24 for 4, 36 for 5 and 40
			// otherwise.
			e.time = Math.min(e.time + 1F, e.data.phase() == 1 ? 46F
					: e.data.phase() == 3 ? 10F : e.data.phase() == 4 ? 24F : e.data.phase() == 5 ? 36F : 40F);
			Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entry.getKey().intValue());
			e.oldAir = e.air.value();
			// With no level or an unknown id, entity is null, so airborne is false.
			boolean airborne = entity instanceof LivingEntity p && !p.m_20096_() && !p.m_20159_()
					&& !p.m_20069_() && !p.m_6147_();
			e.air = e.air.step(airborne);
			return ++e.age > 200;
		});
		if (ownsHands(mc.f_91074_)) {
			mc.f_91074_.m_5810_();
			if (mc.f_91072_ != null) mc.f_91072_.m_105276_();
		}
	}

	/** Swallows vanilla attack/use while the hammer owns the hands and sends one request per key hold to the server. */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void input(InputEvent.InteractionKeyMappingTriggered e) {
		Minecraft mc = Minecraft.m_91087_();
		// With a screen open, or without ownership, the vanilla key handling runs untouched.
		if (mc.f_91080_ != null || !ownsHands(mc.f_91074_)) return;
		if (e.isAttack() && !attackDown) { attackDown = true; PacketDistributor.sendToServer(new HammerAttackPayload(++attackSequence)); }
		if (e.isUseItem() && !useDown) { useDown = true; PacketDistributor.sendToServer(new HammerRidgePayload(++attackSequence)); }
		// Every trigger is cancelled while owned, including repeats during a hold, but only the
		// first one per hold sends a packet.
		e.setSwingHand(false);
		e.setCanceled(true);
	}

	/**
	 * Lowest priority with receiveCanceled, so this cancel applies after other handlers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void arm(RenderArmEvent e) { if (ownsHands(Minecraft.m_91087_().f_91074_)) e.setCanceled(true); }

	/** Adds hammer motion and impact shake to the camera; the shake is mirrored in the front-facing third-person view. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void catchCamera(ViewportEvent.ComputeCameraAngles e) {
		Minecraft mc = Minecraft.m_91087_();
		if (e.getCamera().m_90592_() != mc.f_91074_ || !ownsHands(mc.f_91074_)) return;
		CameraType type = mc.f_91066_.m_92176_();
		// Frame camera angles apply only when type.m_90612_() holds; impact shake applies in every
		// view.
		HammerMotion.CameraAngles motion = type.m_90612_()
				? frame(mc.f_91074_, (float) e.getPartialTick(), true).camera()
				: new HammerMotion.CameraAngles(0F, 0F);
		HammerImpactMotion.Sample impact = HammerImpactFeedback.camera((float) e.getPartialTick());
		float direction = type == CameraType.THIRD_PERSON_FRONT ? -1F : 1F;
		e.setPitch(e.getPitch() + motion.pitch() + impact.pitch() * direction);
		e.setRoll(e.getRoll() + motion.roll() + impact.roll() * direction);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void hand(RenderHandEvent e) {
		Minecraft mc = Minecraft.m_91087_();
		if (!ownsHands(mc.f_91074_)) return;
		e.setCanceled(true);
		// Both hands are cancelled, but the rig is drawn once, for the main hand, and only when
		// the camera entity is the local player.
		if (mc.m_91288_() != mc.f_91074_ || e.getHand() != InteractionHand.MAIN_HAND) return;
		if (models != mc.m_167973_()) {
			models = mc.m_167973_();
			hands = null;
			HammerGripRig.clear();
		}
		// The model is rebuilt lazily after a model-set change or on first use.
		if (hands == null) hands = new HammerArmorModel(mc.m_167973_().m_171103_(HammerArmorModel.FULL_CHEST));
		hands.slot(EquipmentSlot.CHEST);
		PoseStack ps = e.getPoseStack();
		// Pushed here and popped at the end, so the offset and scale never leak into later hand
		// rendering.
		ps.m_85836_();
		HammerMotion.Frame f = frame(mc.f_91074_, e.getPartialTick(), true);
		Vec3 offset = HammerFirstPersonMotion.VIEW_OFFSET;
		float scale = HammerFirstPersonMotion.VIEW_SCALE;
		// At amount 0 the rig sits .34 below VIEW_OFFSET; at amount 1 it sits exactly there.
		ps.m_85837_(offset.f_82479_, offset.f_82480_ - (1F - f.amount()) * .34, offset.f_82481_);
		// Negative X and Y mirror the model on those axes while scaling by VIEW_SCALE.
		ps.m_85841_(-scale, -scale, scale);
		boolean detached = detached(mc.f_91074_, e.getPartialTick());
		HammerGripRig.get().render(ps, e.getMultiBufferSource(), e.getPackedLight(), hands, f, true, !detached);
		if (detached) HammerWorldFlight.hand(e, f, ps);
		ps.m_85849_();
	}

	/** Draws the hammer status lines and the ridge cooldown progress. */
	public static void hud(GuiGraphics g, Minecraft mc, LivingEntity p) {
		boolean active = ownsHands(p);
		// e may be null, but only when ownsHands is false, and the phase branches below read e
		// only when active.
		Entry e = STATES.get(p.m_19879_());
		String state = !active ? "ready" : e.data.phase() == 1 ? "summoning"
				: e.data.phase() == 3 ? "recalling" : e.data.phase() == 4 ? "attacking" : e.data.phase() == 5 ? "ridge" : "held";
		// The cooldown counts down locally by subtracting age: ridgeCooldown 60 at age 20 leaves
		// 40 ticks, shown as 2.0 seconds.
		int cooldown = e == null ? 0 : Math.max(0, e.data.ridgeCooldown() - e.age);
		ArrayList<Component> lines = new ArrayList<>();
		lines.add(Component.m_237115_("hud.mivaren.hammer." + state));
		// When not owned, or during summon or recall, only a running cooldown is listed; otherwise
		// a ridge line follows (cooldown, ready in phase 2, or waiting), plus any queued action,
		// where 2 means ridge and other positive values mean slam.
		if (!active || e.data.phase() == 1 || e.data.phase() == 3) {
			if (cooldown > 0) lines.add(Component.m_237110_("hud.mivaren.hammer.ridge_cooldown",
					String.format(Locale.ROOT, "%.1f", cooldown / 20F)));
		} else {
			lines.add(cooldown > 0 ? Component.m_237110_("hud.mivaren.hammer.ridge_cooldown", String.format(Locale.ROOT, "%.1f", cooldown / 20F))
					: Component.m_237115_(e.data.phase() == 2 ? "hud.mivaren.hammer.ridge_ready"
							: "hud.mivaren.hammer.ridge_wait_hand"));
			if (e.data.queued() > 0) lines.add(Component.m_237115_(e.data.queued() == 2
					? "hud.mivaren.hammer.queued_ridge" : "hud.mivaren.hammer.queued_slam"));
		}
		lines.add(Component.m_237110_(e != null && e.data.recallPending() ? "hud.mivaren.hammer.recall_pending"
				: active ? "hud.mivaren.hammer.dismiss" : "hud.mivaren.hammer.summon", ClientModEvents.abilityKeyLabel()));
		// With 40 of 100 ticks left the bar reads 0.6; the total is floored at 1 to avoid dividing
		// by zero, and no cooldown gives a full bar.
		float progress = cooldown > 0 ? 1F - cooldown / (float) Math.max(1, e.data.ridgeCooldownTotal()) : 1F;
		CompactArmorHud.drawLines(g, mc.f_91062_, Component.m_237115_("hud.mivaren.hammer.title"), lines,
				progress, 0xFF64ADA9);
	}

	private HammerClient() {}
}
