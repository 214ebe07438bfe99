/*
 * Client-side effect that draws distortion rifts as a post chain pass, and draws weapon items in
 * the world. Payload handlers store timed events in static collections: attack windows per entity
 * id, impulses, strikes and reflections. The level-render listener ages these events out and turns
 * each one into one or more screen-space rift segments. It then runs the post chain once per rift
 * for the strongest few. All state is static and is cleared on logout and whenever the level's
 * dimension string changes. The chain is built lazily, resized when the main target's size
 * changes, and shut off after a failure until requestReload is called.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.mechanic.ParallaxVisualState;
import dev.mivaren.network.ParallaxFracturePayload;
import dev.mivaren.network.ParallaxImpulsePayload;
import dev.mivaren.network.ParallaxReflectionEffectPayload;
import dev.mivaren.network.ParallaxStrikeEffectPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class ParallaxWorldFractureEffect {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation POST_CHAIN = MivaRen.id("shaders/post/parallax_fracture.json");
    /**
     * Attack windows keyed by the entity id from ParallaxFracturePayload; each id holds one
     * window, and a new payload replaces the old one.
     */
    private static final Map<Integer, ActiveWindow> ACTIVE = new HashMap<>();
    /**
     * Impulses, strikes and reflections are kept in arrival order, so index 0 is the oldest and is
     * the one the size caps evict.
     */
    private static final List<Impulse> IMPULSES = new ArrayList<>();
    private static final List<Strike> STRIKES = new ArrayList<>();
    private static final List<Reflection> REFLECTIONS = new ArrayList<>();
    /**
     * Idle flicker timing: in each 112-unit cycle of now plus the wearer's hash, a rift shows only
     * during the first 23 units.
     */
    private static final int PASSIVE_PERIOD = 112;
    private static final int PASSIVE_DURATION = 23;
    /**
     * Cap on post-chain passes per frame; more rifts may be collected, but after sorting only this
     * many are drawn.
     */
    private static final int MAX_RIFTS_PER_FRAME = 4;
    /**
     * Built by ensureChain; chainWidth and chainHeight hold the size last passed to it, and
     * closeChain zeroes them so a rebuilt chain gets resized.
     */
    private static PostChain chain;
    private static int chainWidth;
    private static int chainHeight;
    /**
     * shaderFailed makes prepare refuse rift rendering until requestReload clears it;
     * reloadRequested makes the next prepare close the chain so ensureChain rebuilds it.
     */
    private static boolean shaderFailed;
    private static boolean reloadRequested;
    /**
     * Compared with the level's dimension string in prepare; any mismatch clears every stored
     * event and records the new string.
     */
    private static String dimension = "";

    private ParallaxWorldFractureEffect() {
    }

    /**
     * A zero or negative duration removes the entity's window at once. Otherwise a window from now
     * to now plus the bounded duration replaces any earlier one. With no level loaded, positive
     * payloads are dropped.
     */
    public static void accept(ParallaxFracturePayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (payload.durationTicks() <= 0) {
            ACTIVE.remove(payload.entityId());
        } else if (minecraft.f_91073_ != null) {
            long start = minecraft.f_91073_.m_46467_();
            // Example: a payload duration of 300 is bounded to 240, so at now 1000 the window runs
            // from 1000 to 1240.
            ACTIVE.put(payload.entityId(), new ActiveWindow(start, start + visualWindowDurationTicks(payload.durationTicks())));
        }
    }

    /**
     * Bounds the server duration to 0..240, so one payload cannot keep a window open longer than
     * 240 units; 60 stays 60 and 300 becomes 240.
     */
    static int visualWindowDurationTicks(int serverDurationTicks) {
        return Mth.m_14045_(serverDurationTicks, 0, 240);
    }

    public static void acceptImpulse(ParallaxImpulsePayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        IMPULSES.add(new Impulse(
                new Vec3(payload.x(), payload.y(), payload.z()),
                minecraft.f_91073_.m_46467_(),
                payload.rebound()
        ));
        // Keeps at most 24 impulses by dropping the oldest; render also drops any that are older
        // than 10 units.
        if (IMPULSES.size() > 24) {
            IMPULSES.remove(0);
        }
    }

    public static void acceptStrike(ParallaxStrikeEffectPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Only one strike per attacker is kept: a new strike replaces that attacker's previous
        // one, so repeated hits restart the effect instead of stacking.
        STRIKES.removeIf(strike -> strike.attackerId == payload.attackerId());
        STRIKES.add(new Strike(
                payload.attackerId(),
                new Vec3(payload.entranceX(), payload.entranceY(), payload.entranceZ()),
                new Vec3(payload.exitX(), payload.exitY(), payload.exitZ()),
                payload.weapon().m_41777_(),
                minecraft.f_91073_.m_46467_()
        ));
        // Capped at 12 strikes, with the oldest evicted first.
        if (STRIKES.size() > 12) {
            STRIKES.remove(0);
        }
    }

    /**
     * Unlike strikes, reflections are not deduplicated by attacker, so several from one attacker
     * can be live at once; the list is trimmed once it exceeds 12.
     */
    public static void acceptReflection(ParallaxReflectionEffectPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        REFLECTIONS.add(new Reflection(
                payload.defenderId(),
                payload.attackerId(),
                new Vec3(payload.entranceX(), payload.entranceY(), payload.entranceZ()),
                new Vec3(payload.exitX(), payload.exitY(), payload.exitZ()),
                payload.weapon().m_41777_(),
                minecraft.f_91073_.m_46467_()
        ));
        if (REFLECTIONS.size() > 12) {
            CollectionsCompat.removeFirst(REFLECTIONS);
        }
    }

    /**
     * Clears the failure flag so the next AFTER_LEVEL render tries again, and marks the chain to
     * be closed in prepare so it is rebuilt from POST_CHAIN.
     */
    public static void requestReload() {
        reloadRequested = true;
        shaderFailed = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops all stored events and forces a chain rebuild; resetting dimension also makes the
        // next prepare record the new level's dimension afresh.
        ACTIVE.clear();
        IMPULSES.clear();
        STRIKES.clear();
        REFLECTIONS.clear();
        dimension = "";
        reloadRequested = true;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // At AFTER_ENTITIES only the weapon items are drawn. Expiry trimming happens only in the
        // AFTER_LEVEL branch, so both weapon renderers filter by age themselves.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            renderStrikeWeapons(event);
            renderReflectionWeapons(event);
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // prepare must run before the lists are read, because it applies pending reloads and
        // dimension resets; it returns false after a shader failure.
        if (level == null || minecraft.f_91080_ != null || !prepare(level)) {
            return;
        }

        float partial = event.getPartialTick();
        long now = level.m_46467_();
        // Lifetimes line up with the fades below: a window is kept until now passes its end,
        // impulses live 10 units, and strikes and reflections live 14.
        ACTIVE.entrySet().removeIf(entry -> entry.getValue().end < now);
        IMPULSES.removeIf(impulse -> now - impulse.start > 10L);
        STRIKES.removeIf(strike -> now - strike.start > 14L);
        REFLECTIONS.removeIf(reflection -> now - reflection.start > 14L);
        Vec3 camera = event.getCamera().m_90583_();
        // True only when the local player is the m_91288_ entity and the f_91066_ check passes. In
        // that case the player's own wearer rifts, impulses close to the camera and their own
        // strike entrance are left out.
        boolean localFirstPerson = minecraft.f_91074_ != null
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
        List<ProjectedRift> projected = new ArrayList<>();
        for (Player wearer : level.m_6907_()) {
            if (!wearer.m_6084_() || wearer.m_5833_() || wearer.m_20238_(camera) > 1_600.0D) {
                continue;
            }
            boolean fullSet = ParallaxVisualState.hasFullSet(wearer);
            if (!fullSet || wearer == minecraft.f_91074_ && localFirstPerson) {
                continue;
            }
            addRifts(event, minecraft, wearer, now, partial, projected);
        }
        for (Impulse impulse : IMPULSES) {
            if (localFirstPerson && impulse.position.m_82557_(camera) < 5.76D) {
                continue;
            }
            // Impulse rifts face the camera horizontally: direction is the camera minus the
            // impulse with y zeroed, and right is that direction turned a quarter turn about the
            // vertical. A near-zero direction falls back to +z, so normalising never sees a zero
            // vector.
            Vec3 direction = camera.m_82546_(impulse.position).m_82542_(1.0D, 0.0D, 1.0D);
            if (direction.m_82556_() < 0.001D) direction = new Vec3(0.0D, 0.0D, 1.0D);
            Vec3 right = new Vec3(direction.f_82481_, 0.0D, -direction.f_82479_).m_82541_();
            // Example: at age 5 with partial 0, progress is 0.5 and strength is 0.5 for a rebound
            // or 0.47 otherwise. The width is 0.31 * (1 - 0.275) = 0.22475.
            float progress = Mth.m_14036_((now - impulse.start + partial) / 10.0F, 0.0F, 1.0F);
            float strength = (1.0F - progress) * (impulse.rebound ? 1.0F : 0.94F);
            // The base is lowered by 0.7 and the rift spans from 1.23 to 0.26 above it, with no
            // side or depth offset.
            addRift(event, minecraft, impulse.position.m_82520_(0.0D, -0.7D, 0.0D), right, direction.m_82541_(),
                    0.0D, 0.0D, 1.23D, 0.26D,
                    0.31F * (1.0F - progress * 0.55F), strength, projected);
        }
        for (Strike strike : STRIKES) {
            float age = now - strike.start + partial;
            // Strength ramps up over the first 1.7 units and down over the 5 units before 14, then
            // is multiplied by 1.3, so it can exceed 1. For example, age 0.85 gives 0.65 and age
            // 12 gives 0.4 * 1.3 = 0.52.
            float open = Mth.m_14036_(age / 1.7F, 0.0F, 1.0F);
            float close = Mth.m_14036_((14.0F - age) / 5.0F, 0.0F, 1.0F);
            float strength = Math.min(open, close) * 1.3F;
            if (strength <= 0.0F) continue;
            // A local first-person attacker does not see their own entrance rift. The exit rift is
            // always added and marked enemyHit, and it is wider and taller than the entrance.
            if (!localFirstPerson || strike.attackerId != minecraft.f_91074_.m_19879_()) {
                addStrikeRift(event, minecraft, strike.entrance, 0.26F, 0.34D, strength * 0.82F, false, projected);
            }
            addStrikeRift(event, minecraft, strike.exit, 0.68F, 0.72D, strength, true, projected);
        }
        for (Reflection reflection : REFLECTIONS) {
            float age = now - reflection.start + partial;
            // The ramp starts half a unit early, so it reaches 1 at age 1.0, and fades over the 5
            // units before 14, scaled by 1.6. For example, age 0 gives (0.5 / 1.5) * 1.6 ≈ 0.53.
            float strength = Math.min(Mth.m_14036_((age + 0.5F) / 1.5F, 0.0F, 1.0F), Mth.m_14036_((14.0F - age) / 5.0F, 0.0F, 1.0F)) * 1.6F;
            if (strength <= 0.0F) continue;
            addStrikeRift(event, minecraft, reflection.entrance, 0.22F, 0.30D, strength * 0.94F, true, projected);
            // A negative attackerId adds no exit rift, so only the entrance rift is shown.
            if (reflection.attackerId >= 0) {
                addStrikeRift(event, minecraft, reflection.exit, 0.54F, 0.60D, strength, true, projected);
            }
        }
        // The chain is built only when there is something to draw. If building fails, ensureChain
        // sets shaderFailed, so later frames stop at prepare.
        if (projected.isEmpty() || !ensureChain(minecraft)) {
            return;
        }

        // Strongest rifts first, nearer ones win ties; only the first few get a shader pass.
        projected.sort(Comparator.comparingDouble(ProjectedRift::strength).reversed()
                .thenComparingDouble(ProjectedRift::distanceSqr));
        try {
            // Depth test is turned off for the passes; the finally block turns it back on and
            // calls m_83947_(true) on the main target even if a pass throws.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            // Each of the top rifts gets its own full chain pass with its own uniforms. For
            // example, with 6 candidates, indices 0 to 3 run and the two weakest are not drawn.
            for (int index = 0; index < Math.min(MAX_RIFTS_PER_FRAME, projected.size()); index++) {
                ProjectedRift rift = projected.get(index);
                RenderCompat.uniform(chain, "TopX", rift.topX);
                RenderCompat.uniform(chain, "TopY", rift.topY);
                RenderCompat.uniform(chain, "BottomX", rift.bottomX);
                RenderCompat.uniform(chain, "BottomY", rift.bottomY);
                RenderCompat.uniform(chain, "Width", rift.width);
                RenderCompat.uniform(chain, "Strength", rift.strength);
                RenderCompat.uniform(chain, "Impact", rift.impact ? 1.0F : 0.0F);
                RenderCompat.uniform(chain, "EnemyHit", rift.enemyHit ? 1.0F : 0.0F);
                // Phase advances 0.11 per unit of now plus partial, and is offset by 1.83 per pass
                // index; at now 100, partial 0 and index 2 it is 11 + 3.66 = 14.66.
                RenderCompat.uniform(chain, "Phase", now * 0.11F + partial * 0.11F + index * 1.83F);
                chain.m_110023_(partial);
                minecraft.m_91385_().m_83947_(true);
            }
        } catch (RuntimeException exception) {
            // Any runtime error during the passes disables rifts until requestReload and releases
            // the chain, so the error is logged once instead of every frame.
            shaderFailed = true;
            closeChain();
            LOGGER.error("Unable to render Parallax world fracture", exception);
        } finally {
            minecraft.m_91385_().m_83947_(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Closes the chain when a reload is pending, so ensureChain later rebuilds it. Clears all
     * events when the dimension string changes, so positions recorded in one dimension are not
     * drawn in another.
     */
    private static boolean prepare(ClientLevel level) {
        if (reloadRequested) {
            closeChain();
            reloadRequested = false;
        }
        String currentDimension = level.m_46472_().m_135782_().toString();
        if (!currentDimension.equals(dimension)) {
            ACTIVE.clear();
            IMPULSES.clear();
            STRIKES.clear();
            REFLECTIONS.clear();
            dimension = currentDimension;
        }
        return !shaderFailed;
    }

    /**
     * Rift centred on position and facing the camera horizontally: height is passed as the top and
     * its negative as the bottom, so 0.72 spans from 0.72 above to 0.72 below the point. Side 0
     * makes the bottom lean 0.16 along +right.
     */
    private static void addStrikeRift(RenderLevelStageEvent event, Minecraft minecraft, Vec3 position, float width,
                                      double height, float strength, boolean enemyHit,
                                      List<ProjectedRift> projected) {
        Vec3 direction = event.getCamera().m_90583_().m_82546_(position).m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 0.001D) direction = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 right = new Vec3(direction.f_82481_, 0.0D, -direction.f_82479_).m_82541_();
        addRift(event, minecraft, position, right, direction.m_82541_(), 0.0D, 0.0D,
                height, -height, width, strength, projected, true, enemyHit);
    }

    /**
     * Draws each strike's weapon near its exit for the first 9 units of age. Empty stacks
     * (m_41619_) are skipped, as are exits whose m_82557_ value from the camera exceeds 1024.
     */
    private static void renderStrikeWeapons(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91080_ != null) {
            return;
        }
        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        for (Strike strike : STRIKES) {
            if (strike.weapon.m_41619_() || strike.exit.m_82557_(camera) > 1_024.0D) continue;
            float age = level.m_46467_() - strike.start + partial;
            if (age < 0.0F || age >= 9.0F) continue;
            Vec3 direction = strike.exit.m_82546_(strike.entrance).m_82541_();
            // bladeRight is the horizontal perpendicular of the strike direction. The item sits
            // 0.08 past the exit and 0.35 to 0.47 to the side, moving out over the first 3 units.
            Vec3 bladeRight = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82541_();
            double extension = 0.35D + 0.12D * Mth.m_14036_(age / 3.0F, 0.0F, 1.0F);
            Vec3 position = strike.exit.m_82549_(direction.m_82490_(0.08D)).m_82549_(bladeRight.m_82490_(extension));
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            pose.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            // The camera's m_253121_ quaternion and then a fixed -98 degree turn about
            // Axis.f_252403_ are applied, so the item holds a fixed angle to the view.
            pose.m_252781_(event.getCamera().m_253121_());
            pose.m_252781_(Axis.f_252403_.m_252977_(-98.0F));
            // Scale grows over the first 2 units and shrinks over the 3 units before 9, peaking at
            // 0.91; both age 1 and age 7.5 give 0.455.
            float scale = 0.91F * Math.min(Mth.m_14036_(age / 2.0F, 0.0F, 1.0F),
                    Mth.m_14036_((9.0F - age) / 3.0F, 0.0F, 1.0F));
            pose.m_85841_(scale, scale, scale);
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            minecraft.m_91291_().m_269128_(strike.weapon, ItemDisplayContext.FIXED,
                    15_728_880, OverlayTexture.f_118083_, pose, buffers, level, 0);
            buffers.m_109911_();
            pose.m_85849_();
        }
    }

    /**
     * Draws each reflection's weapon moving from the exit toward the centre of the attacker's
     * m_20191_. If m_6815_ finds no attacker, it aims at +z from the exit. Only the first 10 units
     * of age are drawn, and only for exits within 2304 by m_82557_.
     */
    private static void renderReflectionWeapons(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91080_ != null) return;
        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        for (Reflection reflection : REFLECTIONS) {
            float age = minecraft.f_91073_.m_46467_() - reflection.start + partial;
            if (reflection.weapon.m_41619_() || age < 0.0F || age >= 10.0F
                    || reflection.exit.m_82557_(camera) > 2_304.0D) continue;
            Entity attacker = minecraft.f_91073_.m_6815_(reflection.attackerId);
            Vec3 target = attacker == null ? reflection.exit.m_82520_(0.0D, 0.0D, 1.0D)
                    : attacker.m_20191_().m_82399_();
            Vec3 direction = target.m_82546_(reflection.exit).m_82541_();
            // thrust ramps in over 2.2 units and visible fades over the 4 units before 10. The
            // offset along the direction is 0.16 plus up to 0.32; at age 1.1 it is 0.16 + 0.32 *
            // 0.5 = 0.32.
            float thrust = Mth.m_14036_(age / 2.2F, 0.0F, 1.0F);
            float visible = Mth.m_14036_((10.0F - age) / 4.0F, 0.0F, 1.0F);
            Vec3 position = reflection.exit.m_82549_(direction.m_82490_(0.16D + 0.32D * thrust * visible));
            // Screen-space angle of the thrust, compared with the angle of the item's tip in its fixed transform.
            Vector3f screen = new Vector3f((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_)
                    .rotate(new Quaternionf(event.getCamera().m_253121_()).conjugate());
            float yaw = (float) Math.atan2(screen.y, screen.x) * 57.295776F;
            ItemTransform fixed = minecraft.m_91291_().m_174264_(
                    reflection.weapon, minecraft.f_91073_, null, 0).m_7442_().m_269404_(ItemDisplayContext.FIXED);
            Vector3f tip = new Vector3f(1.0F, 1.0F, 0.0F).rotate(new Quaternionf().rotationXYZ(
                    fixed.f_111755_.x * 0.017453292F, fixed.f_111755_.y * 0.017453292F,
                    fixed.f_111755_.z * 0.017453292F));
            // Rotating by yaw - tipYaw lines the item's (1, 1) corner up with the thrust on
            // screen. Example: a thrust pointing right gives yaw 0, and an item with zero
            // f_111755_ angles has tipYaw 45, so the item turns -45 degrees.
            float tipYaw = (float) Math.atan2(tip.y, tip.x) * 57.295776F;
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            pose.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            pose.m_252781_(event.getCamera().m_253121_());
            pose.m_252781_(Axis.f_252403_.m_252977_(yaw - tipYaw));
            // Scale follows the weaker of the two ramps, so the item grows in and shrinks out,
            // peaking at 0.9.
            float scale = 0.9F * Math.min(thrust, visible);
            pose.m_85841_(scale, scale, scale);
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            minecraft.m_91291_().m_269128_(reflection.weapon, ItemDisplayContext.FIXED,
                    15_728_880, OverlayTexture.f_118083_, pose, buffers, minecraft.f_91073_, 0);
            buffers.m_109911_();
            pose.m_85849_();
        }
    }

    /**
     * Uses the wearer's position interpolated by partial and the yaw interpolated between f_20884_
     * and f_20883_ (converted to radians) to build right and forward. An active window draws two
     * rifts on opposite sides, plus a third during part of each 53-unit cycle. Without a window,
     * the wearer gets the idle flicker instead.
     */
    private static void addRifts(RenderLevelStageEvent event, Minecraft minecraft, Player wearer,
                                 long now, float partial, List<ProjectedRift> output) {
        Vec3 origin = new Vec3(
                Mth.m_14139_(partial, wearer.f_19790_, wearer.m_20185_()),
                Mth.m_14139_(partial, wearer.f_19791_, wearer.m_20186_()),
                Mth.m_14139_(partial, wearer.f_19792_, wearer.m_20189_())
        );
        float yawRadians = Mth.m_14189_(partial, wearer.f_20884_, wearer.f_20883_) * 0.017453292F;
        Vec3 right = new Vec3(Mth.m_14089_(yawRadians), 0.0D, Mth.m_14031_(yawRadians));
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians));

        ActiveWindow attack = ACTIVE.get(wearer.m_19879_());
        // Checking end > now here leaves out the last unit that render's expiry still keeps, so
        // nothing is drawn there at zero opacity.
        if (attack != null && attack.end > now) {
            float progress = attack.opacity(now + (double) partial);
            // offset sways the two side rifts by up to 0.09, in opposite directions.
            double offset = Mth.m_14031_((now + partial) * 0.065F) * 0.09D;
            // As progress goes from 0 to 1, the top rises from 1.355 to 1.89 and the bottom drops
            // to 0.82, so the rift opens from a point into a segment. The width grows from 0.29 *
            // 0.34 to 0.29.
            addRift(event, minecraft, origin, right, forward, -0.90D + offset, 0.10D,
                    1.355D + (1.89D - 1.355D) * progress, 1.355D + (0.82D - 1.355D) * progress,
                    0.29F * (0.34F + 0.66F * progress), 0.94F * progress, output);
            addRift(event, minecraft, origin, right, forward, 0.98D - offset, -0.06D,
                    0.945D + (1.43D - 0.945D) * progress, 0.945D + (0.46D - 0.945D) * progress,
                    0.33F * (0.34F + 0.66F * progress), progress, output);
            // The third rift shows only during the first 14 of every 53 units of now; floorMod
            // keeps the remainder non-negative.
            if (Math.floorMod(now, 53L) < 14L) {
                addRift(event, minecraft, origin, right, forward, 1.25D, 0.20D, 2.03D, 1.49D,
                        0.21F, 0.67F * progress, output);
            }
            return;
        }

        // Idle flicker: each wearer shows a brief rift once per period, alternating sides.
        long offset = Math.floorMod(now + wearer.m_20148_().hashCode(), PASSIVE_PERIOD);
        if (offset >= PASSIVE_DURATION) {
            return;
        }
        // Example: at offset 2, eased is 0.5, giving strength 0.415; at offset 20, fade is 0.6,
        // giving 0.498.
        float eased = Mth.m_14036_(offset / 4.0F, 0.0F, 1.0F);
        float fade = Mth.m_14036_((PASSIVE_DURATION - offset) / 5.0F, 0.0F, 1.0F);
        float strength = Math.min(eased, fade) * 0.83F;
        // The side comes from the parity of the period index, so it flips each cycle, and the hash
        // keeps different wearers out of step.
        int side = ((now + wearer.m_20148_().hashCode()) / PASSIVE_PERIOD & 1L) == 0L ? -1 : 1;
        addRift(event, minecraft, origin, right, forward, side * 0.81D, 0.04D, 1.78D, 1.03D,
                0.23F, strength, output);
    }

    /**
     * Overload for rifts that are neither impact nor enemyHit, used for wearer and impulse rifts.
     */
    private static void addRift(RenderLevelStageEvent event, Minecraft minecraft, Vec3 origin,
                                Vec3 right, Vec3 forward, double side, double depth,
                                double topY, double bottomY, float width, float strength,
                                List<ProjectedRift> output) {
        addRift(event, minecraft, origin, right, forward, side, depth, topY, bottomY,
                width, strength, output, false, false);
    }

    /**
     * Builds a world-space segment: base is moved by side along right and by depth along forward,
     * and top is straight above it. bottom is also pushed 0.16 outward on the sign of side, so the
     * rift slants. The rift is dropped if it is blocked, if an end projects to null, or if both
     * ends are off screen beyond a 0.1 margin.
     */
    private static void addRift(RenderLevelStageEvent event, Minecraft minecraft, Vec3 origin,
                                Vec3 right, Vec3 forward, double side, double depth,
                                double topY, double bottomY, float width, float strength,
                                List<ProjectedRift> output, boolean impact, boolean enemyHit) {
        Vec3 base = origin.m_82549_(right.m_82490_(side)).m_82549_(forward.m_82490_(depth));
        Vec3 top = base.m_82520_(0.0D, topY, 0.0D);
        Vec3 bottom = base.m_82549_(right.m_82490_(side < 0.0D ? -0.16D : 0.16D)).m_82520_(0.0D, bottomY, 0.0D);
        Vec3 camera = event.getCamera().m_90583_();
        // Skip rifts whose midpoint is hidden behind blocks.
        HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(
                camera, top.m_82549_(bottom).m_82490_(0.5D), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, minecraft.m_91288_()
        ));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            return;
        }

        ScreenPoint projectedTop = project(event, top);
        ScreenPoint projectedBottom = project(event, bottom);
        if (projectedTop == null || projectedBottom == null
                || Math.max(projectedTop.x, projectedBottom.x) < -0.10F
                || Math.min(projectedTop.x, projectedBottom.x) > 1.10F
                || Math.max(projectedTop.y, projectedBottom.y) < -0.10F
                || Math.min(projectedTop.y, projectedBottom.y) > 1.10F) {
            return;
        }

        // Width is measured on screen by projecting points half the width either side of base
        // along right, so distant rifts come out thinner.
        ScreenPoint left = project(event, base.m_82549_(right.m_82490_(-width * 0.5D)));
        ScreenPoint rightEdge = project(event, base.m_82549_(right.m_82490_(width * 0.5D)));
        if (left == null || rightEdge == null) {
            return;
        }
        // The x difference is scaled by the main target's f_83915_ over f_83916_ (at least 1).
        // Example: 1920 over 1080 gives 1.778, so edges 0.02 apart in x give 0.0356, halved to
        // 0.0178, within the 0.003 to 0.08 bounds.
        float aspect = (float) minecraft.m_91385_().f_83915_
                / Math.max(1, minecraft.m_91385_().f_83916_);
        float dx = (rightEdge.x - left.x) * aspect;
        float dy = rightEdge.y - left.y;
        float projectedWidth = Mth.m_14116_(dx * dx + dy * dy) * 0.5F;
        output.add(new ProjectedRift(
                projectedTop.x, projectedTop.y,
                projectedBottom.x, projectedBottom.y,
                Mth.m_14036_(projectedWidth, 0.003F, 0.08F),
                strength, base.m_82557_(camera), impact, enemyHit
        ));
    }

    /**
     * Makes the point camera-relative, applies the pose matrix and then the projection, and maps x
     * and y from -1..1 to 0..1. A w of 0.04 or less returns null, and callers then drop the rift.
     */
    private static ScreenPoint project(RenderLevelStageEvent event, Vec3 world) {
        Vec3 camera = world.m_82546_(event.getCamera().m_90583_());
        Vector4f clip = new Vector4f((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_, 1.0F);
        event.getPoseStack().m_85850_().m_252922_().transform(clip);
        event.getProjectionMatrix().transform(clip);
        if (clip.w <= 0.04F) {
            return null;
        }
        return new ScreenPoint(clip.x / clip.w * 0.5F + 0.5F,
                clip.y / clip.w * 0.5F + 0.5F);
    }

    /**
     * Builds the chain on first use from POST_CHAIN and resizes it whenever the main target's size
     * differs from the last recorded size. On any exception it records the failure, releases the
     * chain and returns false.
     */
    private static boolean ensureChain(Minecraft minecraft) {
        try {
            RenderTarget main = minecraft.m_91385_();
            if (chain == null) {
                chain = new PostChain(minecraft.m_91097_(),
                        minecraft.m_91098_(), main, POST_CHAIN);
                chainWidth = 0;
                chainHeight = 0;
            }
            if (chainWidth != main.f_83915_ || chainHeight != main.f_83916_) {
                chain.m_110025_(main.f_83915_, main.f_83916_);
                chainWidth = main.f_83915_;
                chainHeight = main.f_83916_;
            }
            return true;
        } catch (Exception exception) {
            shaderFailed = true;
            closeChain();
            LOGGER.error("Unable to initialize Parallax world fracture shader", exception);
            return false;
        }
    }

    /**
     * Zeroing the recorded size ensures the next chain built is resized before its first pass.
     */
    private static void closeChain() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        chainWidth = 0;
        chainHeight = 0;
    }

    /**
     * opacity eases in over 7 units after start and out over the last 10 before end, each through
     * smooth, and multiplies the two. For example, 3.5 after start with a distant end gives 0.5.
     */
    private record ActiveWindow(long start, long end) {
        float opacity(double now) {
            float in = Mth.m_14036_((float) (now - start) / 7.0F, 0.0F, 1.0F);
            float out = Mth.m_14036_((float) (end - now) / 10.0F, 0.0F, 1.0F);
            return smooth(in) * smooth(out);
        }

        /**
         * Computes 3v² - 2v³, which maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both
         * ends.
         */
        private static float smooth(float value) {
            return value * value * (3.0F - 2.0F * value);
        }
    }

    /**
     * Coordinates are 0..1 screen fractions from project. distanceSqr is measured from base to the
     * camera and is used only to break strength ties when sorting.
     */
    private record ProjectedRift(float topX, float topY, float bottomX, float bottomY,
                                 float width, float strength, double distanceSqr,
                                 boolean impact, boolean enemyHit) {
    }

    private record ScreenPoint(float x, float y) {
    }

    /**
     * A rebound impulse draws at full strength; other impulses draw at 0.94.
     */
    private record Impulse(Vec3 position, long start, boolean rebound) {
    }

    private record Strike(int attackerId, Vec3 entrance, Vec3 exit, ItemStack weapon, long start) {
    }

    /**
     * attackerId picks the entity the weapon points toward, and a negative value suppresses the
     * exit rift.
     */
    private record Reflection(int defenderId, int attackerId, Vec3 entrance, Vec3 exit,
                              ItemStack weapon, long start) {
    }
}
