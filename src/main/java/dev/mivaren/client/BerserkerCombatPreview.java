/*
 * Runs a scripted single-player check of the berserker combat moves, then a key-pose screen,
 * saving screenshots at set ticks. tickWorld is driven once per client tick through the static
 * worldTicks counter. It arms the player, spawns a fixed-position target through server(), sends
 * attack payloads at set ticks and checks the target's health and the combat phase on the server
 * thread. recordWorld grabs timed frames in the same run and, at tick 282, tickWorld writes them
 * out as a concat list. At tick 335 the class opens itself as a screen, which draws two armoured
 * RemotePlayer actors in posed grids, captures them by age and stops the client after age 306.
 */
package dev.mivaren.client;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.BerserkerCombat;
import dev.mivaren.network.ActivateGravityPayload;
import dev.mivaren.network.BerserkerActionPayload;
import dev.mivaren.network.BerserkerStatePayload;
import dev.mivaren.registry.ModItems;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BerserkerCombatPreview extends Screen {
	/**
	 * Shared clock of the world script, read by worldCamera, recordWorld and the forward-walk
	 * Input; every scripted step keys off its exact value.
	 */
	private static int worldTicks;
	/**
	 * Set on the server thread at tick 15 and used by the later health checks, the wall setup and
	 * the cleanup at tick 282.
	 */
	private static UUID trainingTarget;
	/**
	 * Read once from the JVM system property; when true the run uses a husk, normal difficulty, no
	 * mob spawning and a stone wall instead of the forward walk.
	 */
	private static final boolean EFFECTS = Boolean.getBoolean("aegis.berserker.effects-preview");
	/**
	 * Only assigned when EFFECTS is on (tick 220), and only read under the same flag at tick 282.
	 */
	private static BlockPos contactWall;
	/**
	 * Lines of the concat list, in pairs of "file" and "duration", written to disk at tick 282.
	 */
	private static final List<String> recording = new ArrayList<>();
	/**
	 * System.nanoTime of the previous grab; 0 means nothing has been grabbed yet.
	 */
	private static long lastCapture;
	private static int recordedFrames;
	private static String lastFrame;

	// Third-person camera window of the scripted world run.
	static boolean worldCamera() {
		// With EFFECTS the window is ticks 150 to 221, matching the switch back to first person at
		// 222; otherwise it is 150 to 281.
		return worldTicks >= 150 && worldTicks < 282 && (!EFFECTS || worldTicks < 222);
	}

	// Grabs a frame at most every 20 ms and records its real duration for the ffconcat list.
	static void recordWorld() {
		Minecraft mc = Minecraft.getInstance();
		// Frames are taken only between ticks 20 and 280, and none while any screen is open.
		if (worldTicks < 20 || worldTicks > 280 || mc.screen != null) {
			return;
		}
		long now = System.nanoTime();
		if (lastCapture != 0L && now - lastCapture < 20_000_000L) {
			return;
		}
		// A frame's duration is only known once the next frame is due, so each grab writes the
		// entry for the previous one. For example, grabs 33 ms apart give "duration 0.033000".
		if (lastFrame != null) {
			recording.add("file 'screenshots/" + lastFrame + "'");
			recording.add("duration " + String.format(Locale.ROOT, "%.6f", (now - lastCapture) / 1_000_000_000D));
		}
		// Names run attack-frame-0000.png, attack-frame-0001.png and so on; recordedFrames ends as
		// the total count logged at tick 282.
		lastFrame = "attack-frame-" + String.format(Locale.ROOT, "%04d.png", recordedFrames++);
		lastCapture = now;
		Screenshot.grab(mc.gameDirectory, lastFrame, mc.getMainRenderTarget(), ignored -> {
		});
	}
	private int age;
	/**
	 * Starts at -1 so the first age in the motion window is captured; afterwards it holds the last
	 * captured age, which limits render to one capture per tick.
	 */
	private int capturedFrame = -1;
	private RemotePlayer wide;
	private RemotePlayer slim;

	public BerserkerCombatPreview() {
		super(Component.literal("Berserker combat rig QA"));
	}

	private static void capture(String name) {
		Minecraft mc = Minecraft.getInstance();
		// The grab callback logs the screenshot result message under the QA tag.
		Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> LogUtils.getLogger()
				.info("BERSERKER_COMBAT_QA: {}", message.getString()));
	}

	/**
	 * Runs the action later on the integrated server thread, on the server-side player found by
	 * the client player's UUID, so it needs a single-player server. Effects inside it are not
	 * visible in the same client tick.
	 */
	private static void server(Consumer<ServerPlayer> action) {
		Minecraft mc = Minecraft.getInstance();
		mc.getSingleplayerServer().execute(() -> action.accept(mc.getSingleplayerServer()
				.getPlayerList().getPlayer(mc.player.getUUID())));
	}

	static void tickWorld() {
		Minecraft mc = Minecraft.getInstance();
		worldTicks++;
		// Setup: face yaw 0 and pitch 0 on both sides so the target placed 1.65 blocks along +Z
		// stands directly ahead.
		if (worldTicks == 15) {
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.hideGui = false;
			mc.player.setYRot(0F);
			mc.player.setXRot(0F);
			server(player -> {
				player.setYRot(0F);
				player.setXRot(0F);
				player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
				player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
				if (EFFECTS) {
					player.serverLevel().getServer().setDifficulty(Difficulty.NORMAL, true);
					player.serverLevel().getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING)
							.set(false, player.server);
				}
				// The target gets no AI, no gravity, no armour and full knockback resistance, so
				// each hit lands at the same spot and damage equals health lost from 500.
				PathfinderMob target = EFFECTS ? EntityType.HUSK.create(player.serverLevel())
						: EntityType.VILLAGER.create(player.serverLevel());
				target.setNoAi(true);
				target.setNoGravity(true);
				target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500D);
				target.getAttribute(Attributes.ARMOR).setBaseValue(0D);
				target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1D);
				target.setHealth(500F);
				target.setPos(player.position().add(0D, 0D, 1.65D));
				player.serverLevel().addFreshEntity(target);
				trainingTarget = target.getUUID();
			});
			PacketDistributor.sendToServer(new ActivateGravityPayload(70001));
		}
		if (worldTicks == 43) {
			capture("berserker-combat-fp-ready.png");
		}
		if (worldTicks == 47) {
			PacketDistributor.sendToServer(new BerserkerActionPayload(false, 1));
		}
		if (worldTicks == 52) {
			capture("berserker-combat-fp-cut.png");
		}
		if (worldTicks == 60) {
			PacketDistributor.sendToServer(new BerserkerActionPayload(false, 2));
		}
		if (worldTicks == 70) {
			capture("berserker-combat-fp-return.png");
		}
		if (worldTicks == 77) {
			PacketDistributor.sendToServer(new BerserkerActionPayload(true, 3));
		}
		if (worldTicks == 87) {
			capture("berserker-combat-fp-cleave.png");
		}
		// 500 minus 70 from the three attacks sent at ticks 47, 60 and 77 leaves 430; any other
		// value beyond 0.01 fails the run.
		if (worldTicks == 141) {
			server(player -> {
				Entity target = player.serverLevel().getEntity(trainingTarget);
				if (!(target instanceof LivingEntity living) || Math.abs(living.getHealth() - 430F) > 0.01D) {
					throw new IllegalStateException("Three real attacks must deal 70 damage");
				}
				LogUtils.getLogger().info("BERSERKER_COMBAT_QA: training target health after three attacks = {}", living.getHealth());
			});
		}
		// Third-person front view with the GUI hidden for the world attacks; worldCamera reports
		// the same window.
		if (worldTicks == 150) {
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
			mc.options.hideGui = true;
		}
		if (worldTicks == 160) {
			PacketDistributor.sendToServer(new BerserkerActionPayload(true, 4));
		}
		if (worldTicks == 195) {
			PacketDistributor.sendToServer(new BerserkerActionPayload(false, 5));
		}
		// The heavy and light attacks at ticks 160 and 195 must take 50 more, 430 to 380. The
		// target is then moved 4 blocks along +X, out of the path of the next attack.
		if (worldTicks == 220) {
			server(player -> {
				Entity target = player.serverLevel().getEntity(trainingTarget);
				if (!(target instanceof LivingEntity living) || Math.abs(living.getHealth() - 380F) > 0.01D) {
					throw new IllegalStateException("World heavy and light attacks must actually land");
				}
				target.setPos(player.position().add(4D, 0D, 0D));
				if (EFFECTS) {
					// Builds a 3 wide, 3 high stone wall 1.5 blocks ahead (x -1 to 1, y 0 to 2);
					// tick 282 checks that every one of these nine blocks is still stone.
					contactWall = BlockPos.containing(player.position().add(0D, 0D, 1.5D));
					for (int x = -1; x <= 1; x++) {
						for (int y = 0; y < 3; y++) {
							player.serverLevel().setBlockAndUpdate(contactWall.offset(x, y, 0),
									Blocks.STONE.defaultBlockState());
						}
					}
				}
				LogUtils.getLogger().info("BERSERKER_COMBAT_QA: real third-person heavy and light confirmed; health = {}", living.getHealth());
			});
		}
		if (worldTicks == 222 && EFFECTS) {
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.hideGui = false;
		}
		if (worldTicks == 222 && !EFFECTS) {
			// Walk forward until tick 246 so the next heavy attack starts while moving.
			mc.player.input = new Input() {
				@Override
				public void tick(boolean endConditionMet, float impulseReductionFactor) {
					forwardImpulse = worldTicks < 246 ? 1F : 0F;
				}
			};
		}
		// Heavy attack sent while walking (or facing the wall); four ticks later the server
		// snapshot must report phase 5.
		if (worldTicks == 228) {
			PacketDistributor.sendToServer(new BerserkerActionPayload(true, 6));
		}
		if (worldTicks == 232) {
			server(player -> {
				int phase = BerserkerCombat.snapshot(player).phase();
				if (phase != 5) {
					throw new IllegalStateException("Moving heavy attack did not start");
				}
				LogUtils.getLogger().info("BERSERKER_COMBAT_QA: {} heavy attack phase={}",
						EFFECTS ? "wall contact" : "moving", phase);
			});
		}
		// Second gravity activation, sent after the heavy-attack phase check.
		if (worldTicks == 252) {
			PacketDistributor.sendToServer(new ActivateGravityPayload(70002));
		}
		if (worldTicks == 280) {
			capture("berserker-combat-restored-items.png");
		}
		if (worldTicks == 282) {
			if (EFFECTS) {
				BerserkerBladeEffects.verifyQa();
				LogUtils.getLogger().info("BERSERKER_EFFECTS_QA: {}", BerserkerBladeEffects.qa());
				server(player -> {
					for (int x = -1; x <= 1; x++) {
						for (int y = 0; y < 3; y++) {
							if (!player.serverLevel().getBlockState(contactWall.offset(x, y, 0))
									.is(Blocks.STONE)) {
								throw new IllegalStateException("Cosmetic impact modified a block");
							}
						}
					}
					LogUtils.getLogger().info("BERSERKER_EFFECTS_QA: contact wall unchanged");
				});
			}
			// The last grabbed frame has no following grab to time it, so it gets a fixed 0.033333
			// s and is listed once more as the closing entry.
			if (lastFrame != null) {
				recording.add("file 'screenshots/" + lastFrame + "'");
				recording.add("duration 0.033333");
				recording.add("file 'screenshots/" + lastFrame + "'");
			}
			try {
				Files.write(mc.gameDirectory.toPath().resolve("weighted-attacks.ffconcat"), recording,
						StandardCharsets.UTF_8);
			} catch (IOException exception) {
				throw new IllegalStateException(exception);
			}
			LogUtils.getLogger().info("BERSERKER_COMBAT_QA: {} real rendered frames, no cooldown waiting", recordedFrames);
			// The target is removed whichever variant ran; contactWall blocks are left in place.
			server(player -> {
				Entity target = player.serverLevel().getEntity(trainingTarget);
				if (target != null) {
					target.discard();
				}
			});
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.hideGui = false;
		}
		// One first-person capture every tick from 15 to 140, numbered 000 to 125.
		if (worldTicks >= 15 && worldTicks <= 140) {
			capture(String.format(Locale.ROOT, "berserker-fp-motion-%03d.png", worldTicks - 15));
		}
		// Diagnostic first-person poses: three FOV groups of three poses, five ticks each.
		if (worldTicks >= 290 && worldTicks < 335) {
			// Offset 18 (tick 308) gives group 1 (FOV 90) and pose 0 (phase 2, time 16).
			int group = (worldTicks - 290) / 15;
			int pose = (worldTicks - 290) % 15 / 5;
			int fov = new int[] {70, 90, 60}[group];
			mc.options.fov().set(fov);
			int phase = new int[] {2, 3, 5}[pose];
			int time = new int[] {16, 10, 14}[pose];
			ClientBerserkerState.previewPose(new BerserkerStatePayload(mc.player.getId(),
					phase, time, 2, 100_000, 200, 0, 0F, 0F));
			// Each five-tick pose is captured on its fourth tick (offsets 3, 8, 13, and so on),
			// giving nine images, one per FOV and phase pair.
			if ((worldTicks - 290) % 5 == 3) {
				capture("berserker-diagnostic-fp-fov-" + fov + "-phase-" + phase + ".png");
			}
		}
		// Ends the world script by opening the key-pose screen.
		if (worldTicks == 335) {
			mc.setScreen(new BerserkerCombatPreview());
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Builds a display-only player with a fixed UUID and entity id, so the payloads sent in draw
	 * reach each actor by id.
	 */
	private RemotePlayer actor(boolean narrow) {
		RemotePlayer player = new RemotePlayer(minecraft.level,
				new GameProfile(new UUID(734L, narrow ? 2L : 1L), "BerserkerRigQA")) {
			@Override
			public PlayerSkin getSkin() {
				return new PlayerSkin(ResourceLocation.withDefaultNamespace(narrow
						? "textures/entity/player/slim/alex.png"
						: "textures/entity/player/wide/steve.png"), null, null, null,
						narrow ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
			}
		};
		player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.BERSERKER_HELMET.get()));
		player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BERSERKER_CHESTPLATE.get()));
		player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.BERSERKER_LEGGINGS.get()));
		player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BERSERKER_BOOTS.get()));
		player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
		player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
		player.setId(narrow ? 874 : 873);
		// Current and previous-tick yaw, head and body angles are all set to 180 so interpolation
		// between ticks adds no turn.
		player.setYRot(180F);
		player.yRotO = 180F;
		player.yHeadRotO = 180F;
		player.yHeadRot = 180F;
		player.yBodyRotO = 180F;
		player.yBodyRot = 180F;
		return player;
	}

	@Override
	public void tick() {
		age++;
		// Actors are created lazily on the first tick and reused for the rest of the screen's
		// life; renderSheet draws only the header until then.
		if (wide == null) {
			wide = actor(false);
			slim = actor(true);
		}
		wide.tickCount++;
		slim.tickCount++;
		// Each capture falls in the middle of the 20-age window of the sheet it records.
		switch (age) {
			case 10 -> capture("berserker-combat-ready-angles.png");
			case 30 -> capture("berserker-combat-draw-keys.png");
			case 50 -> capture("berserker-combat-cut-keys.png");
			case 70 -> capture("berserker-combat-return-keys.png");
			case 90 -> capture("berserker-combat-cleave-keys.png");
			case 110 -> capture("berserker-combat-elbow-and-grip.png");
			case 130 -> capture("berserker-combat-slim-crouch.png");
			case 150 -> capture("berserker-combat-rack-open.png");
			case 170 -> capture("berserker-combat-sheathe-keys.png");
		}
		// The client stops at age 307, after the last motion capture at age 301.
		if (age > 306) {
			minecraft.stop();
		}
	}

	/**
	 * Pushes a preview pose for this actor's id, then renders it in inventory style. The Z
	 * rotation by pi turns it upright and angle turns it about the vertical axis.
	 */
	private void draw(GuiGraphics g, RemotePlayer player, int x, int y, float scale,
			float angle, int phase, int time, int source) {
		ClientBerserkerState.previewPose(new BerserkerStatePayload(player.getId(),
				phase, time, source, 1, 200, 0, 180F, player.getXRot()));
		InventoryScreen.renderEntityInInventory(g, x, y, scale, new Vector3f(),
				new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(angle)),
				null, player);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// The GUI flag is forced on while drawing and restored in finally, even when drawing
		// throws.
		boolean oldHide = minecraft.options.hideGui;
		minecraft.options.hideGui = true;
		try {
			renderSheet(g, mouseX, mouseY, partialTick);
			// Ages 190 to 301 give 112 motion frames, 000 to 111. The flush makes pending draws
			// reach the render target before the grab.
			if (age >= 190 && age < 302 && capturedFrame != age) {
				capturedFrame = age;
				g.flush();
				capture(String.format(Locale.ROOT, "berserker-motion-%03d.png", age - 190));
			}
		} finally {
			minecraft.options.hideGui = oldHide;
		}
	}

	private void renderSheet(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, 0xFF454950);
		g.fill(0, 0, width, 55, 0xFF20242B);
		g.drawString(font, "BERSERKER / LIGHTER KNEE SUPPORT / PREVIEW 2", 16, 15, 0xFFE4DACA, false);
		g.drawString(font, "ACTUAL MINECRAFT RENDERER / DIAGNOSTIC KEY POSES", 16, 34, 0xFFC9AFCE, false);
		if (wide == null) {
			return;
		}
		// Continuous motion sequence through every attack phase.
		if (age >= 190) {
			int frame = age - 190;
			int phase;
			int time;
			int source = 2;
			if (frame < 20) {
				phase = 1;
				time = frame;
			} else if (frame < 30) {
				phase = 2;
				time = frame - 20;
			} else if (frame < 46) {
				phase = 3;
				time = frame - 30;
			} else if (frame < 63) {
				phase = 4;
				time = frame - 46;
				source = 3;
			} else if (frame < 82) {
				phase = 5;
				time = frame - 63;
				source = 4;
			} else if (frame < 92) {
				phase = 2;
				time = frame - 82;
			} else {
				phase = 6;
				time = Math.min(18, frame - 92);
			}
			wide.setPose(Pose.STANDING);
			wide.setShiftKeyDown(false);
			wide.setXRot(0F);
			wide.xRotO = 0F;
			// The same pose is drawn three times, at 1/6, 3/6 and 5/6 of the width, with different
			// turn angles.
			for (int show = 0; show < 3; show++) {
				draw(g, wide, width * (2 * show + 1) / 6, height - 33,
						(height - 95) / 4F, new float[] {0F, 75F, -40F}[show], phase, time, source);
				g.drawCenteredString(font, new String[] {"FRONT", "SIDE", "THREE QUARTER"}[show],
						width * (2 * show + 1) / 6, height - 17, 0xFFE4DACA);
			}
			return;
		}
		// Key-pose sheet: six ticks of one phase in a 3x2 grid.
		if (age >= 20 && (age < 100 || age >= 160)) {
			int phase = age < 40 ? 1 : age < 60 ? 3 : age < 80 ? 4 : age < 100 ? 5 : 6;
			int[] times = phase == 1 ? new int[] {0, 6, 10, 14, 18, 20}
					: phase == 3 ? new int[] {0, 4, 6, 8, 10, 16}
					: phase == 4 ? new int[] {0, 5, 7, 9, 11, 17}
					: phase == 5 ? new int[] {0, 4, 6, 8, 10, 19}
					: new int[] {0, 4, 8, 12, 16, 18};
			int source = phase == 4 ? 3 : phase == 5 ? 4 : 2;
			wide.setPose(Pose.STANDING);
			wide.setShiftKeyDown(false);
			wide.setXRot(0F);
			wide.xRotO = 0F;
			for (int shot = 0; shot < 6; shot++) {
				int x = width * (2 * (shot % 3) + 1) / 6;
				// Row 0 sits at height/2+6 and row 1 lies height/2-36 lower, with three columns
				// per row.
				int y = height / 2 + 6 + (shot / 3) * (height / 2 - 36);
				draw(g, wide, x, y, (height - 110) / 7.8F, -45F, phase, times[shot], source);
				g.drawCenteredString(font, "PHASE " + phase + " / TICK " + times[shot],
						x, y + 7, 0xFFE4DACA);
			}
			return;
		}
		// Remaining ages: 0 to 19 plain angles, 100 to 119 a close-up with larger scale and lower
		// anchor, 120 to 139 the slim actor, 140 to 159 rear angles; all use phase 2, time 16.
		boolean detail = age >= 100 && age < 120;
		boolean rack = age >= 140;
		boolean narrow = age >= 120 && age < 140;
		RemotePlayer player = narrow ? slim : wide;
		float[] angles = rack ? new float[] {150F, 180F, -130F} : new float[] {0F, 75F, -40F};
		for (int show = 0; show < 3; show++) {
			player.setPose(narrow && show == 1 ? Pose.CROUCHING : Pose.STANDING);
			player.setShiftKeyDown(narrow && show == 1);
			// The slim actor is shown looking up, level and down (pitch -50, 0 and 50), with the
			// middle one crouching.
			player.setXRot(narrow ? (show - 1) * 50 : 0F);
			player.xRotO = player.getXRot();
			draw(g, player, width * (2 * show + 1) / 6, detail ? height + 130 : height - 33,
					(height - 95) / (detail ? 2.2F : 4F), angles[show], 2, 16, 2);
			g.drawCenteredString(font, (narrow ? "SLIM / " : "") + (show == 0 ? "FRONT"
					: show == 1 ? "SIDE" : "THREE QUARTER"), width * (2 * show + 1) / 6, height - 17, 0xFFE4DACA);
		}
	}
}
