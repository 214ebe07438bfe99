/*
 * Runs a scripted, tick-counted test of the charge ability on the integrated server while the
 * taranarmor.preview system property is true. start() arms the counters, and tick() then runs on
 * every client post-tick, doing each step at one exact tick number. First it builds a platform,
 * equips the player and spawns an iron golem ahead; later it presses the charge key, takes
 * screenshots, judges the dash on the server and writes a JSON report. After that it resets the
 * player and captures first-person hand shots. World work is queued with execute() so it runs on
 * the server thread, which reads target and peakPower written from the client side.
 */
package dev.mivaren.taran.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.taran.combat.TaranCharge;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives a real client/server charge and dash against an iron golem target with AI enabled.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class LiveChargeQa {
	/**
	 * Set by start() and cleared once ticks reaches 175; tick() does nothing while it is false.
	 */
	private static boolean active;
	/**
	 * Counts client ticks since start(). Every step compares against an exact value, so each step
	 * runs once per run.
	 */
	private static int ticks;
	/**
	 * Spawned by the tick-1 server task and read again in the tick-85 and tick-95 tasks, which
	 * relies on the earlier task having run first.
	 */
	private static IronGolem target;
	/**
	 * Highest charge power sampled from client state, so the report keeps the maximum even after
	 * the synced value changes.
	 */
	private static float peakPower;
	/**
	 * Last nonzero outcome seen in client state; 0 means none was observed.
	 */
	private static int observedOutcome;

	/**
	 * Resets the run's counters; target is left as is and replaced when the next run reaches tick
	 * 1.
	 */
	public static void start() {
		active = true;
		ticks = 0;
		peakPower = 0;
		observedOutcome = 0;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post e) {
		if (!Boolean.getBoolean("taranarmor.preview") || !active) return;
		var mc = Minecraft.m_91087_();
		// Without a player the tick is not counted, so the schedule only starts once a player
		// exists.
		if (mc.f_91074_ == null) return;
		ticks++;
		if (ticks == 1) {
			// Drops cached client state so values from an earlier run cannot leak into peakPower
			// or observedOutcome.
			ClientState.clear();
			mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
			mc.m_91092_().execute(() -> {
				var server = mc.m_91092_();
				var level = server.m_129783_();
				level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
				level.m_8615_(6000);
				// Fills y 79 for x -5..5 and z -5..20, 11 by 26 blocks, so the player at z 0.5 and
				// the golem at z 7.5 both stand on it and the path along +z stays floored.
				for (var x = -5; x <= 5; x++) {
					for (var z = -5; z <= 20; z++) {
						level.m_7731_(new BlockPos(x, 79, z), Blocks.f_50069_.m_49966_(), 3);
					}
				}
				var p = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
				p.m_143403_(GameType.SURVIVAL);
				p.m_8999_(level, .5, 80, .5, 0, 0);
				p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
				target = EntityType.f_20460_.m_20615_(level);
				target.m_6034_(.5, 80, 7.5);
				level.m_7967_(target);
			});
		}
		// Samples from tick 2 onward, after the setup task has been queued.
		if (ticks > 1) {
			var clientState = ClientState.get(mc.f_91074_.m_19879_());
			if (clientState != null) {
				peakPower = Math.max(peakPower, clientState.power());
				if (clientState.outcome() != 0) observedOutcome = clientState.outcome();
			}
		}
		// Simulates one press of the charge key.
		if (ticks == 35) KeyMapping.m_90835_(ClientModEvents.CHARGE.getKey());
		// Three screenshots during the charge, each file named with its tick and with whether
		// Punchy is loaded.
		if (ticks == 43 || ticks == 49 || ticks == 65) {
			Screenshot.m_92295_(mc.f_91069_, "aegis-1.21.97-taran-" + variant() + "-charge-" + ticks + ".png",
					mc.m_91385_(), c -> LogUtils.getLogger().info("TARAN_QA: {}", c.getString()));
		}
		if (ticks == 85) {
			mc.m_91092_().execute(() -> {
				var p = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
				// Success needs the golem hurt below 100 health with AI still on, the charge back
				// in phase 0 with cooldown running, and the player moved forward to z between 3.5
				// and 14. For example, z 6.2 passes, but staying at the start, z 0.5, fails.
				var success = target.m_21223_() < 100 && !target.m_21525_()
						&& TaranCharge.phase(p) == 0 && TaranCharge.cooldown(p) > 0
						&& p.m_20189_() > 3.5 && p.m_20189_() < 14;
				var result = "{\"success\":" + success + ",\"targetHealth\":" + target.m_21223_()
						+ ",\"playerZ\":" + p.m_20189_() + ",\"phase\":" + TaranCharge.phase(p)
						+ ",\"cooldown\":" + TaranCharge.cooldown(p)
						+ ",\"peakPower\":" + peakPower + ",\"observedOutcome\":" + observedOutcome
						+ ",\"aiEnabled\":" + !target.m_21525_() + "}";
				LogUtils.getLogger().info("TARAN_LIVE_QA {}", result);
				try {
					Files.writeString(mc.f_91069_.toPath().resolve("taran-live-qa.json"), result);
				} catch (IOException ex) {
					// Rethrown unchecked, so a failed write surfaces in the queued server task
					// instead of being ignored.
					throw new RuntimeException(ex);
				}
			});
		}
		if (ticks == 95) {
			// Resets for the hand shots: cancels the charge, removes the golem, restores health,
			// clears velocity and fall state, drops the taranarmor.next_use key and teleports back
			// to the start.
			mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
			mc.m_91092_().execute(() -> {
				var p = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
				TaranCharge.cancel(p);
				target.m_146870_();
				p.m_21153_(20);
				p.m_143403_(GameType.CREATIVE);
				p.f_19789_ = 0;
				p.m_20334_(0, 0, 0);
				p.getPersistentData().m_128473_("taranarmor.next_use");
				p.m_8999_(p.m_284548_(), .5, 80, .5, 0, 0);
			});
		}
		// Second press of the charge key, this time in first person.
		if (ticks == 120) KeyMapping.m_90835_(ClientModEvents.CHARGE.getKey());
		if (ticks == 124) {
			// Each FOV, arm or hand change happens a tick or more before its screenshot in the
			// switch below, so a frame is drawn with it: 124 goes to 125, 131 to 132, 138 to 139,
			// 144 to 146 and 149 to 160.
			mc.f_91066_.m_231837_().m_231514_(70);
			mc.f_91074_.m_36163_(HumanoidArm.RIGHT);
		}
		if (ticks == 131) mc.f_91066_.m_231837_().m_231514_(90);
		if (ticks == 138) {
			mc.f_91066_.m_231837_().m_231514_(110);
			mc.f_91074_.m_36163_(HumanoidArm.LEFT);
		}
		if (ticks == 144) mc.m_91092_().execute(() -> mc.m_91092_().m_6846_()
				.m_11259_(mc.f_91074_.m_20148_()).m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_));
		if (ticks == 149) mc.m_91092_().execute(() -> mc.m_91092_().m_6846_()
				.m_11259_(mc.f_91074_.m_20148_()).m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_)));
		var handShot = switch (ticks) {
			case 125 -> "aegis-1.21.97-taran-" + variant() + "-first-person-fov70-right.png";
			case 132 -> "aegis-1.21.97-taran-" + variant() + "-first-person-fov90-right.png";
			case 139 -> "aegis-1.21.97-taran-" + variant() + "-first-person-fov110-left.png";
			case 146 -> "aegis-1.21.97-taran-" + variant() + "-first-person-empty-left.png";
			case 160 -> "aegis-1.21.97-taran-" + variant() + "-first-person-item-restored.png";
			default -> null;
		};
		if (handShot != null) {
			Screenshot.m_92295_(mc.f_91069_, handShot, mc.m_91385_(),
					c -> LogUtils.getLogger().info("TARAN_QA: {}", c.getString()));
		}
		// Ends the run and puts FOV back to 70; any tick past 175 also lands here.
		if (ticks >= 175) {
			active = false;
			mc.f_91066_.m_231837_().m_231514_(70);
			mc.m_91395_();
		}
	}

	/**
	 * Used only to label screenshot files.
	 */
	private static String variant() {
		return ModList.get().isLoaded("punchy") ? "punchy" : "vanilla";
	}
}
