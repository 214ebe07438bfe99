/*
 * Tracks aura combat state for each entity from server payloads, ages it on each client tick and
 * answers render and input queries from it. accept stores or updates an Entry keyed by entity id,
 * and tick ages every entry and drives its animation clock until the clock finishes. The other
 * methods read those entries for poses, hands, effects and timers. STATES and the shared INPUT
 * latch are cleared whenever the client level object changes. Attack key presses pass through the
 * latch and are sent as numbered attack payloads only while the ability is active and no startup
 * or recovery remains.
 */
package dev.mivaren.client;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.AuraProgress;
import dev.mivaren.network.AuraAttackPayload;
import dev.mivaren.network.AuraCombatPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class AuraCombatClient {
	/**
	 * STATES maps entity id to its latest state. INPUT is shared by the payload handler, the tick
	 * and the three input handlers, so they all see the same press state.
	 */
	private static final Map<Integer, Entry> STATES = new HashMap<>(); private static final TitanInputLatch INPUT = new TitanInputLatch();
	/**
	 * level holds the identity of the last client level seen. sequence numbers the attack requests
	 * sent to the server.
	 */
	private static Object level; private static int sequence;
	private static final class Entry {
		/**
		 * age counts client ticks since the last payload for this entity, and accept resets it to
		 * 0.
		 */
		AuraCombatPayload data; int age;
		final AuraAnimationClock visual = new AuraAnimationClock();
		Entry(AuraCombatPayload p) {
			accept(p);
		}
		void accept(AuraCombatPayload p) {
			data = p; age = 0; visual.accept(p.remaining(), p.attackAge(), p.attackSerial(), p.variant());
		}
	}
	private AuraCombatClient() {
	}

	/**
	 * Compares by identity, so any new level object drops all entries and the latch, and entity
	 * ids from an old level are never matched against new entities.
	 */
	private static void check() {
		Object current = Minecraft.m_91087_().f_91073_;
		if (level != current) {
			level = current; STATES.clear(); INPUT.clear();
		}
	}

	public static void accept(AuraCombatPayload p) {
		check();
		// Ending payloads never create an entry; they only update an existing one so its clock can
		// play out, and the sound handler is still told.
		if (p.remaining() <= 0) {
			Entry old = STATES.get(p.entityId());
			if (old != null)
				old.accept(p);
			AuraAbilitySounds.state(p);
			return;
		}
		// Any other payload outside these ranges is dropped whole, with no entry change and no
		// sound.
		if (p.remaining() > 200 || p.startup() < 0 || p.startup() > 8 || p.attackAge() < -1 || p.attackAge() > 16 || p.variant() < 0 || p.variant() > 2)
			return;
		Entry old = STATES.get(p.entityId());
		// A start counts as initial when there was no entry or the previous one had already ended.
		// Only then is the latch resynced to the current state of both key mappings, with firing
		// disabled.
		boolean initial = old == null || old.data.remaining() <= 0;
		if (old == null)
			STATES.put(p.entityId(), new Entry(p));
		else
			old.accept(p);
		AuraAbilitySounds.state(p);
		Minecraft mc = Minecraft.m_91087_();
		if (initial && mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.entityId())
			INPUT.synchronize(mc.f_91066_.f_92096_.m_90857_(), mc.f_91066_.f_92095_.m_90857_(), false);
	}

	public static boolean active(Player p) {
		check();
		Entry e = p == null ? null : STATES.get(p.m_19879_());
		// State expires locally after 40 ticks without a payload or once age reaches the server's
		// remaining count. For example, remaining 12 goes inactive at age 12 even if no ending
		// payload arrives.
		return e != null && e.age < 40 && e.data.remaining() > e.age && p.m_6084_() && !p.m_5833_() && !p.m_20159_()
				&& !p.m_5803_() && AuraProgress.hasFullSet(p);
	}

	public static float remaining(Player p, float partial) {
		if (!active(p))
			return 0; Entry e = STATES.get(p.m_19879_()); return Math.max(0, e.data.remaining() - e.age - partial);
	}

	public static int startup(Player p) {
		if (!active(p))
			return 0; Entry e = STATES.get(p.m_19879_());
		// Startup 5 gives 3 at age 2, but at age 7 gives max(1, -2) = 1. It holds at 1 rather than
		// reaching 0 until a payload reports startup 0, so attacks stay gated until then.
		return e.data.startup() == 0 ? 0 : Math.max(1, e.data.startup() - e.age);
	}

	public static int recovery(Player p) {
		if (!active(p))
			return 0; Entry e = STATES.get(p.m_19879_());
		// attackAge 10 at age 3 gives 16 - 10 - 3 = 3. attackAge -1 and 16 both give 0, so no
		// recovery blocks input.
		return e.data.attackAge() >= 0 && e.data.attackAge() < 16 ? Math.max(1, 16 - e.data.attackAge() - e.age) : 0;
	}

	public static boolean visual(Player p) {
		check(); Entry e = p == null ? null : STATES.get(p.m_19879_());
		// After the state goes inactive, the visual continues only while the clock is unfinished
		// and the two player flags are false, which lets the animation fade out.
		return e != null && p.m_6084_() && !p.m_5833_() && AuraProgress.hasFullSet(p) && (active(p) || !e.visual.finished() && !p.f_20911_ && !p.m_6117_())
				&& !p.m_20159_() && !p.m_5803_();
	}

	public static AuraMotion.Pose pose(Player p, float partial, boolean first) {
		check();
		Entry e = p == null ? null : STATES.get(p.m_19879_());
		if (e == null || !visual(p))
			return AuraMotion.sample(20, -1, 0, 0, 0, 0, 0, 0, first);
		float amount = e.visual.amount(partial);
		if (!first && (p.m_6069_() || p.m_21255_() || p.m_6147_()))
			amount = 0;
		return AuraMotion.sample(e.visual.elapsed(partial), e.visual.attack(partial), e.visual.variant(), amount, p.f_19797_ + partial, p.f_267362_.m_267590_(partial), p.f_267362_.m_267711_(partial), e.visual.air(
				partial), first);
	}

	public static float attackWeight(Player p, float partial) {
		Entry e = STATES.get(p.m_19879_()); float t = e == null ? -1 : e.visual.attack(partial);
		// Outside [0, 16) the weight is 0. Inside, the rise uses t/2 and the fade uses (t - 5)/11,
		// whose argument reaches 1 exactly at t = 16.
		return t < 0 || t >= 16 ? 0 : AuraMotion.ease(t / 2) * (1 - AuraMotion.ease((t - 5) / 11));
	}

	/**
	 * The hand and aura getters are gated by visual, so they keep returning values during the
	 * fade-out. The effect getters below are gated by active and stop as soon as the ability ends.
	 */
	static float handAttackAge(Player p, float partial) {
		return visual(p) ? STATES.get(p.m_19879_()).visual.attack(partial) : -1;
	}

	static int handVariant(Player p) {
		return visual(p) ? STATES.get(p.m_19879_()).visual.variant() : 0;
	}

	static float handLift(Player p, float partial, boolean left) {
		if (!visual(p))
			return 0; AuraAnimationClock clock = STATES.get(p.m_19879_()).visual;
		return AuraMotion.handLift(clock.attack(partial), clock.variant(), left) * clock.amount(partial);
	}
	static float effectAge(Player p, float partial) {
		return active(p) ? STATES.get(p.m_19879_()).visual.attack(partial) : -1;
	}
	static int effectVariant(Player p) {
		return active(p) ? STATES.get(p.m_19879_()).visual.variant() : 0;
	}
	static float auraAge(Player p, float partial) {
		return visual(p) ? STATES.get(p.m_19879_()).visual.elapsed(partial) : -1;
	}
	static float auraAmount(Player p, float partial) {
		return visual(p) ? STATES.get(p.m_19879_()).visual.amount(partial) : 0;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		check(); Minecraft mc = Minecraft.m_91087_();
		if (mc.m_91104_()) return;
		// Each entry ages by one tick. An entity not found in the level is kept until age 40,
		// while a found entity that is not a living player with the full set is dropped at once.
		STATES.entrySet().removeIf(item -> {Entry e = item.getValue(); e.age++; Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(item.getKey());
			if (entity == null) return e.age >= 40; if (!(entity instanceof Player p) || !p.m_6084_() || !AuraProgress.hasFullSet(p)) return true;
			// leave is called on every tick once the state has expired. The clock then keeps
			// ticking with the airborne flag, and the entry is removed only when the clock reports
			// finished.
			if (e.age >= 40 || e.age >= e.data.remaining()) e.visual.leave(); e.visual.tick(!p.m_20096_() && !p.m_20069_() && !p.m_6147_()); return e.visual.finished();});
		// Both key mappings are fed to the latch on every tick, and firing is enabled only while
		// active and both client conditions hold.
		boolean active = active(mc.f_91074_); INPUT.synchronize(mc.f_91066_.f_92096_.m_90857_(), mc.f_91066_.f_92095_.m_90857_(), active && mc.f_91080_ == null && mc.m_91302_());
		if (active) {mc.f_91074_.m_5810_(); if (mc.f_91072_ != null) mc.f_91072_.m_105276_();}
		AuraAbilitySounds.tick();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.m_91087_();
		if (!active(mc.f_91074_))
			return;
		if (event.isAttack()) {
			// A press yields true only when the gate passes. The sequence is pre-incremented, so
			// the first request carries 1.
			boolean pressed = INPUT.press(true, mc.f_91080_ == null && mc.m_91302_() && startup(mc.f_91074_) == 0 && recovery(mc.f_91074_) == 0);
			if (pressed) PacketDistributor.sendToServer(new AuraAttackPayload(++sequence));
		}
		// While active, every interaction trigger, not only attacks, is cancelled with no hand
		// swing. Highest priority with receiveCanceled lets this run even after other listeners
		// cancel the event.
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void releaseMouse(InputEvent.MouseButton.Pre event) {
		// Releasing the mouse button bound to the first mapping passed to synchronize frees the
		// latch. releaseKey below does the same for a keyboard binding.
		if (event.getAction() == GLFW.GLFW_RELEASE && Minecraft.m_91087_().f_91066_.f_92096_.m_90830_(event.getButton()))
			INPUT.release(true);
	}

	@SubscribeEvent
	public static void releaseKey(InputEvent.Key event) {
		if (event.getAction() == GLFW.GLFW_RELEASE && Minecraft.m_91087_().f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode()))
			INPUT.release(true);
	}
}
