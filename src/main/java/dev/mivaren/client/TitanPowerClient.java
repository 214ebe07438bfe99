/*
 * Works out, per player and frame, how far the Titan form is deployed, and feeds that phase to HUD
 * hiding, transition sounds, camera placement and player rendering. phase() is the single source
 * of that value: it gives 0 for ineligible players, then prefers a captured override for the local
 * player, then the local TitanTransformation timeline for the preview owner, and otherwise the
 * value from ClientTitanState. The tick handler advances the preview timeline and compares each
 * new phase with the previous one to choose a sound. The viewport and render handlers only read
 * the phase. All state is static and shared, so only one preview owner exists at a time, and
 * reset() clears that state together.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.VanillaGuiLayers;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.mixin.CameraAccess;
import dev.mivaren.mechanic.TitanCombat;
import dev.mivaren.registry.ModItems;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client driver for the Titan empowered form. It works out the deployment
 * phase (from the server state, or from a local preview when one of the
 * "aegis.titan.*-preview" system properties is set), hides vanilla HUD layers
 * once the form is active, plays transition sounds, moves the camera and
 * replaces vanilla player rendering with the Titan models.
 */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanPowerClient {
    /** Vanilla HUD layers hidden while the powered form is active. */
    private static final Set<ResourceLocation> POWERED_HIDDEN_LAYERS = Set.of(
            VanillaGuiLayers.HOTBAR,
            VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.EXPERIENCE_BAR,
            VanillaGuiLayers.SELECTED_ITEM_NAME);
    /**
     * Player whose local preview timeline is running, or null. While a preview property is set,
     * only this player gets a nonzero phase.
     */
    private static Player owner;
    /**
     * Single shared timeline. The ability key toggles it, tick() advances it, and it is sampled by
     * tick count.
     */
    private static final TitanTransformation deployment = new TitanTransformation();
    /**
     * Both models are built lazily on the first render that needs one and reused afterwards.
     */
    private static TitanPowerModel model;
    private static TitanTransitionModel transition;
    /**
     * When non-null this overrides phase() for the local player. It is only set through
     * captureTransition, and null removes the override.
     */
    private static Float capturePhase;
    /**
     * Phase seen at the last sound check. Threshold crossings are measured against it, and it goes
     * back to 0 whenever the form drops so the next deployment starts from below every threshold.
     */
    private static float previousPhase;
    /**
     * Reset to Integer.MIN_VALUE / 2 so that the next four-tick gap check passes at once without
     * int overflow: tick 100 minus this value is about 1.07 billion, whereas 100 minus
     * Integer.MIN_VALUE would wrap to a negative number.
     */
    private static int lastSoundTick;

    /**
     * All three render types use the same texture. SOLID and TRANSITION_SOLID come from the same
     * factory call, while PUPILS uses a different one.
     */
    private static final RenderType SOLID = RenderType.m_110458_(MivaRen.id("textures/models/armor/titan_normal_layer_1.png"));
    private static final RenderType TRANSITION_SOLID = RenderType.m_110458_(MivaRen.id("textures/models/armor/titan_normal_layer_1.png"));
    private static final RenderType PUPILS = RenderType.m_110488_(MivaRen.id("textures/models/armor/titan_normal_layer_1.png"));

    private TitanPowerClient() {}

    /**
     * A null player gives false. Each of the four armor slots must hold its matching Titan item;
     * any other item in any slot fails.
     */
    public static boolean fullSet(Player p) {
        return p != null && p.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.TITAN_HELMET.get())
                && p.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.TITAN_CHESTPLATE.get())
                && p.m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.TITAN_LEGGINGS.get())
                && p.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.TITAN_BOOTS.get());
    }

    /**
     * Four further player-state checks on top of the full set. If any fails, phase() falls to 0
     * for that player, which also stops custom rendering.
     */
    private static boolean eligible(Player p) {
        return fullSet(p) && p.m_6084_() && !p.m_5833_() && !p.m_20159_() && !p.m_5803_() && !p.m_21255_();
    }

    /** True once the deployment has (nearly) completed. */
    public static boolean active(Player p) {
        // Sampled with partial 0. The 0.98 cut means the HUD is hidden slightly before the phase
        // reaches 1, while render() switches to the full model only at 1.
        return phase(p, 0.0F) >= 0.98F;
    }

    /**
     * The order matters: the captured override beats the preview, and the preview beats server
     * state. In preview, tick 120 with partial 0.4 samples the timeline at 120.4. Players other
     * than the owner get 0.
     */
    public static float phase(Player p, float partial) {
        if (p == null || !eligible(p)) return 0.0F;
        if (capturePhase != null && p == Minecraft.m_91087_().f_91074_) return capturePhase;
        if (isDesignPreview()) return p == owner ? deployment.sample(p.f_19797_ + TitanTransformation.clamp(partial)) : 0.0F;
        return ClientTitanState.deployment(p.m_19879_(), partial);
    }

    /** Mask motion for the player's current deployment phase. */
    public static TitanMaskAnimation.Motion maskMotion(Player p, float partial) {
        // The mask motion depends on the phase alone, so it follows whichever source phase()
        // chose.
        return TitanTransformation.mask(phase(p, partial));
    }

    @SubscribeEvent
    public static void hidePoweredHotbar(RenderGuiOverlayEvent.Pre event) {
        // Layers outside the hidden set return at once. A null local player gives phase 0, so
        // nothing is canceled.
        if (!POWERED_HIDDEN_LAYERS.contains(event.getOverlay().id())) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (active(player)) event.setCanceled(true);
    }

    /** Handles the ability key. Returns false when the player is not wearing
     *  the full set, so the key is left to other handlers. */
    public static boolean consumeAbilityKey(Minecraft mc) {
        // Without the full set, including a null player, the key is not consumed.
        if (!fullSet(mc.f_91074_)) return false;
        // Outside preview, the key only asks ClientTitanState to predict a return for this entity
        // id; the local timeline is never touched.
        if (!isDesignPreview()) {
            ClientTitanState.predictReturn(mc.f_91074_.m_19879_());
            return true;
        }
        // A preview owned by a different player object than the current local one is discarded
        // before toggling.
        if (owner != null && owner != mc.f_91074_) reset(mc);
        // A press while a deployment is requested reverses it. If the reversed timeline already
        // sits at phase 0 and is not moving forward, there is nothing to animate, so it is reset
        // immediately rather than on the next tick.
        if (deployment.requested()) {
            deployment.toggle(mc.f_91074_.f_19797_);
            if (deployment.sample(mc.f_91074_.f_19797_) == 0.0F
                    && deployment.speed(mc.f_91074_.f_19797_) <= 0.0F) reset(mc);
            mc.f_91074_.m_5661_(Component.m_237115_("message.mivaren.titan.normal"), true);
        } else if (eligible(mc.f_91074_)) {
            owner = mc.f_91074_;
            deployment.toggle(mc.f_91074_.f_19797_);
            mc.f_91074_.m_5661_(Component.m_237115_("message.mivaren.titan.power_preview"), true);
        }
        return true;
    }

    /** The local design preview is only enabled through system properties. */
    public static boolean isDesignPreview() {
        // Boolean.getBoolean reads JVM system properties and is true only for the value "true",
        // ignoring case. Any one of the three properties turns on preview mode.
        return Boolean.getBoolean("aegis.titan.power-preview")
                || Boolean.getBoolean("aegis.titan.transition-preview")
                || Boolean.getBoolean("aegis.titan.mask-preview");
    }

    /**
     * Clears the timeline, owner, sound state and impact feedback together, so a later preview
     * cannot inherit stale sounds or camera shake.
     */
    private static void reset(Minecraft mc) {
        deployment.reset();
        owner = null;
        previousPhase = 0.0F;
        lastSoundTick = Integer.MIN_VALUE / 2;
        TitanImpactFeedback.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!isDesignPreview()) {
            // With no player or level, pending impact feedback and sound state are dropped, so
            // nothing from before replays when a world loads.
            if (mc.f_91074_ == null || mc.f_91073_ == null) { TitanImpactFeedback.clear(); previousPhase = 0.0F; lastSoundTick = Integer.MIN_VALUE / 2; return; }
            float current = phase(mc.f_91074_, 0.0F);
            // The !(current > 0.01F) form also treats NaN as inactive. Resetting previousPhase
            // here lets the first crossing of the next deployment play its sound.
            if (!(current > 0.01F) || !fullSet(mc.f_91074_)) { previousPhase = 0.0F; lastSoundTick = Integer.MIN_VALUE / 2; return; }
            playTransitionSounds(mc.f_91074_, current);
            return;
        }
        // In preview only the owner is driven. The timeline is sampled before it is ticked, so
        // sounds compare phases at the current tick. Once present() turns false the form has fully
        // retracted and everything is reset.
        if (owner == null) return;
        if (mc.f_91074_ != owner || mc.f_91073_ == null || !eligible(owner)) { reset(mc); return; }
        float current = deployment.sample(owner.f_19797_);
        playTransitionSounds(owner, current);
        deployment.tick(owner.f_19797_);
        if (!deployment.present()) reset(mc);
    }

    private static void playTransitionSounds(Player player, float current) {
        Minecraft mc = Minecraft.m_91087_();
        // Example: at tick 100 with lastSoundTick 97 the gap is 3, so no sound plays.
        // previousPhase is still updated below, so a crossing inside that quiet window is never
        // played later.
        if (!mc.m_91104_() && player.f_19797_ - lastSoundTick >= 4) {
            // At most one sound every four ticks, for the first phase threshold
            // crossed in either direction.
            if (previousPhase < 0.14F && current >= 0.14F) {
                // Rising thresholds are checked before falling ones. A jump from 0.10 to 0.40 in
                // one tick crosses both 0.14 and 0.33 but plays only the 0.14 sound.
                player.m_5496_(SoundEvents.f_12012_, 0.30F, 0.65F);
                lastSoundTick = player.f_19797_;
            } else if (previousPhase < 0.33F && current >= 0.33F) {
                player.m_5496_(SoundEvents.f_12312_, 0.42F, 0.65F);
                lastSoundTick = player.f_19797_;
            } else if (previousPhase < 0.94F && current >= 0.94F) {
                player.m_5496_(SoundEvents.f_12011_, 0.48F, 0.55F);
                lastSoundTick = player.f_19797_;
            } else if (previousPhase > 0.70F && current <= 0.70F) {
                player.m_5496_(SoundEvents.f_12311_, 0.36F, 0.72F);
                lastSoundTick = player.f_19797_;
            } else if (previousPhase > 0.06F && current <= 0.06F) {
                player.m_5496_(SoundEvents.f_12011_, 0.30F, 0.75F);
                lastSoundTick = player.f_19797_;
            }
        }
        // Updated on every call, including calls where no sound could play.
        previousPhase = current;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the camera attached to the local player is adjusted.
        if (mc.f_91074_ == null || event.getCamera().m_90592_() != mc.f_91074_) return;
        float progress = phase(mc.f_91074_, (float) event.getPartialTick());
        // At tiny phases the FOV and camera position are left untouched.
        if (progress <= 0.01F) return;
        // Impact feedback narrows the FOV briefly.
        TitanImpactMotion.Sample impact = TitanImpactFeedback.sample((float) event.getPartialTick());
        if (impact.fovPulse() > 0.0F) {
            // The pulse scales the FOV down proportionally; for example, a pulse of 0.1 turns 70
            // degrees into 63.
            event.setFOV(event.getFOV() * (1.0D - impact.fovPulse()));
        }
        Vec3 focus = mc.f_91074_.m_20299_((float) event.getPartialTick());
        // When this camera-mode check is true, the camera is lifted above the focus by
        // smooth(progress) * 0.96 blocks (progress 0.5 gives 0.48 blocks), and the third-person
        // pull-back below is skipped.
        if (mc.f_91066_.m_92176_().m_90612_()) {
            ((CameraAccess) event.getCamera()).aegis$position(focus.m_82520_(0.0D, smooth(progress) * 0.96D, 0.0D));
            return;
        }
        // This is the offset from the focus to where the camera currently sits. A squared length
        // under 0.01 (under 0.1 blocks) has no usable direction, so the camera is left alone.
        Vec3 current = event.getCamera().m_90583_().m_82546_(focus);
        if (current.m_82556_() < 0.01D) return;
        // Pull the third-person camera further out with the phase, stopping
        // just short of any block in the way.
        double distance = Mth.m_14139_(progress, 4.0D, 5.65D);
        Vec3 desired = current.m_82541_().m_82490_(distance);
        HitResult hit = mc.f_91073_.m_45547_(new ClipContext(focus, focus.m_82549_(desired),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        double fraction = 1.0D;
        // On a hit, fraction shrinks the offset to about where the ray struck, minus 0.035 of the
        // full distance as a margin. A hit 2.83 blocks away with a distance of 5.65 gives 0.5 -
        // 0.035 = 0.465. The floor at 0 keeps the camera from passing behind the focus.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            fraction = Math.max(0.0D, Math.sqrt(hit.m_82450_().m_82557_(focus)) / distance - 0.035D);
        }
        ((CameraAccess) event.getCamera()).aegis$position(focus.m_82549_(desired.m_82490_(fraction)));
    }

    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep, 3v² - 2v³: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with zero slope at both
        // ends, so the camera rise eases in and out.
        return value * value * (3.0F - 2.0F * value);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void impactCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || event.getCamera().m_90592_() != mc.f_91074_
                || phase(mc.f_91074_, (float) event.getPartialTick()) <= 0.96F) return;
        TitanImpactMotion.Sample impact = TitanImpactFeedback.sample((float) event.getPartialTick());
        event.setPitch(event.getPitch() + impact.pitch());
        event.setYaw(event.getYaw() + impact.yaw());
        event.setRoll(event.getRoll() + impact.roll());
    }

    static void captureForm(boolean power) {
        // This method throws unless the power-preview property is set. true makes the local player
        // the owner and fixes the timeline at 1.0; false clears both.
        if (!Boolean.getBoolean("aegis.titan.power-preview")) throw new IllegalStateException("Not a QA run");
        owner = power ? Minecraft.m_91087_().f_91074_ : null;
        if (power) deployment.capture(1.0F); else deployment.reset();
    }

    static void captureTransition(Float phase) {
        // This method requires the transition-preview property. Passing null removes the override.
        if (!Boolean.getBoolean("aegis.titan.transition-preview")) throw new IllegalStateException("Not a transition QA run");
        capturePhase = phase;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderPlayerEvent.Pre event) {
        Player p = event.getEntity();
        float progress = phase(p, event.getPartialTick());
        // At phase 0, or when the player check m_20145_ is true, the event is left alone and
        // vanilla rendering runs.
        if (progress <= 0.0F || p.m_20145_()) return;
        // The event is canceled before any drawing, so the vanilla player model is never drawn in
        // the same frame as the Titan model.
        event.setCanceled(true);
        if (model == null) model = new TitanPowerModel();
        if (transition == null) transition = new TitanTransitionModel();
        float partial = event.getPartialTick();
        float body = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        float head = Mth.m_14189_(partial, p.f_20886_, p.f_20885_);
        Vec2 travel = ClientGameEvents.titanTravel(p, partial);
        TitanJumpAnimation.Pose jump = TitanJumpAnimation.sample(p, partial);
        // Gait is scaled by the larger of the airborne and landing weights; for example, airborne
        // 0.75 leaves a quarter of the walk speed. Any of the three checks on the next line zeroes
        // it entirely.
        float gaitSpeed = p.f_267362_.m_267711_(partial) * (1.0F - Math.max(jump.airborne(), jump.landing()));
        if (p.m_6069_() || p.m_20072_() || p.m_150110_().f_35935_) gaitSpeed = 0.0F;
        // The full model is used only at phase 1 or above. Between 0.98 and 1 the transition model
        // is still drawn even though the HUD is already hidden.
        if (progress >= 1.0F) {
            TitanCombat.Action action = ClientTitanState.action(p.m_19879_());
            boolean holding = ClientTitanState.holding(p.m_19879_());
            model.pose(ClientGameEvents.titanWalkPosition(p, partial), gaitSpeed, Mth.m_14177_(head - body),
                    Mth.m_14179_(partial, p.f_19860_, p.m_146909_()), p.m_6047_(), p.f_19797_ + partial,
                    action, ClientTitanState.actionProgress(p.m_19879_(), partial), holding, travel.f_82470_,
                    travel.f_82471_, TitanGripAnimation.sample(p, partial));
            model.poseJump(jump, (float) p.m_20184_().m_165924_(), action, holding);
            model.poseJetThrust(jump, p.f_19797_ + partial);
        } else {
            // Still deploying: pose the transition model instead.
            transition.pose(progress, ClientGameEvents.titanWalkPosition(p, partial), gaitSpeed,
                    Mth.m_14177_(head - body), Mth.m_14179_(partial, p.f_19860_, p.m_146909_()),
                    p.m_6047_(), p.f_19797_ + partial, travel.f_82470_, travel.f_82471_);
        }
        // Mask vent and impact activity are fed in on every frame where the transition model is
        // drawn.
        if (progress < 1.0F) {
            // Feed the mask's vent and impact activity into the transition model.
            TitanMaskAnimation.Pose activity = TitanMaskClient.sample(p, partial);
            transition.maskActivity(activity.vents(), activity.impact());
        }

        PoseStack poses = event.getPoseStack();
        // The push happens before the try and the pop in the finally, so an exception while
        // drawing cannot leave the shared pose stack unbalanced.
        poses.m_85836_();
        try {
            // When the player check m_6047_ is true, the model is raised 0.125 blocks, and that
            // same value is passed to both pose calls.
            if (p.m_6047_()) poses.m_85837_(0.0D, 0.125D, 0.0D);
            poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - body));
            // After rotating to face 180 - body, X and Y are mirrored by scaling with -1, so the
            // models are authored in that flipped space.
            poses.m_85841_(-1.0F, -1.0F, 1.0F);
            int overlay = LivingEntityRenderer.m_115338_(p, 0.0F);
            if (progress >= 1.0F) {
                model.render(poses, event.getMultiBufferSource().m_6299_(SOLID), event.getPackedLight(), overlay);
                model.renderJetFlames(poses,event.getMultiBufferSource().m_6299_(SOLID));
                model.renderPupils(poses, event.getMultiBufferSource().m_6299_(PUPILS));
                // Combat effects are sampled for arm index 0 and then 1, always with the flag
                // false.
                for(int arm=0;arm<2;arm++) TitanCombatEffects.sample(model,poses,event.getMultiBufferSource(),p,false,arm,partial);
            } else {
                transition.render(poses, event.getMultiBufferSource().m_6299_(TRANSITION_SOLID), event.getPackedLight(), overlay, false);
                // This second pass draws the same transition model into the PUPILS buffer with a
                // fixed light value and overlay 0 instead of the event's light, with the last
                // argument set to true.
                transition.render(poses, event.getMultiBufferSource().m_6299_(PUPILS), 0xF000F0, 0, true);
            }
        } finally {
            poses.m_85849_();
        }
    }
}
