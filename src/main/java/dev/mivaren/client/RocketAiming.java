/*
 * Runs the client side of aiming while the local player carries a rocket. The tick handler
 * recomputes held each client tick, feeds it into a shared blend and a settle counter, and sends
 * the aim state to the server when it changes and at least every third tick. The other handlers
 * read the same static state during rendering and input: the camera handler moves the camera and
 * narrows the FOV by the blend, another handler scales mouse sensitivity, and another strips the
 * speed modifier's share from the FOV modifier. A change of level or a logout clears all state,
 * and this also restores the front view if the class had switched away from it.
 */
package dev.mivaren.client;

import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.client.CalculatePlayerTurnEvent;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.mixin.CameraAccess;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.RocketControl;
import dev.mivaren.mechanic.RocketPrecision;
import dev.mivaren.mechanic.RocketTrace;
import dev.mivaren.network.RocketControlPayload;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side aiming while carrying a rocket: input, camera, mouse sensitivity and FOV. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RocketAiming {
    /**
     * A single blend shared by every handler. tick advances it once per client tick, and the
     * render-time handlers sample it at the partial tick.
     */
    private static final RocketHandlingMotion.AimBlend BLEND = new RocketHandlingMotion.AimBlend();
    /**
     * Stored only so it can be compared by identity against the current level; any change,
     * including to null, triggers reset.
     */
    private static Object level;
    private static boolean held;
    /**
     * Last values sent to the server, compared each tick to decide whether flush must run early.
     */
    private static boolean sentHeld;
    private static boolean sentShoulder;
    /**
     * True only while this class has switched the camera from front to rear view. reset and tick
     * use it to switch the camera back.
     */
    private static boolean frontManaged;
    /**
     * Stops the front-to-rear switch from firing again while the key is still down after the
     * player has left the managed view.
     */
    private static boolean frontKeyReleased = true;
    private static int sequence;
    /**
     * Ticks since the last send. It only counts up on ticks with no state change, so an unchanged
     * state is re-sent every third tick.
     */
    private static int heartbeat;
    /**
     * Climbs by one per held tick up to 6, and drops straight to 0 on the first tick the input is
     * not held.
     */
    private static int settle;

    /** Whether the aim input is currently held. */
    public static boolean held() {
        return held;
    }

    public static float amount(float partialTick) {
        return BLEND.sample(partialTick);
    }

    /** How far the aim has settled, from 0 to 1 over six held ticks. */
    public static float settled() {
        return settle / 6.0F;
    }

    /** Whether the player carries the rocket in the rear third-person view. */
    public static boolean shoulder() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && RocketCarryClient.ownsHands(mc.f_91074_)
                && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK;
    }

    /**
     * Uses the Better Third Person rotation only when the shoulder view is active, the blend is
     * above zero and the compat call returns a rotation. In every other case it falls back to the
     * player's own interpolated yaw and pitch.
     */
    public static RocketViewRotation view(float partialTick) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Use Better Third Person's camera rotation once the shoulder aim has begun.
        BetterThirdPersonCompat.ViewRotation viewfinder = shoulder() && amount(partialTick) > 0.0F
                ? BetterThirdPersonCompat.cameraRotation() : null;
        return viewfinder == null ? new RocketViewRotation(
                player.m_5675_(partialTick), player.m_5686_(partialTick))
                : new RocketViewRotation(viewfinder.yaw(), viewfinder.pitch());
    }

    public static Vec3 target(float partialTick) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        RocketViewRotation view = view(partialTick);
        return RocketTrace.viewTarget(player, player.m_20299_(partialTick),
                view.yaw(), view.pitch(), shoulder(), amount(partialTick));
    }

    /**
     * Puts the front view back only if the camera is still in the rear view this class switched
     * to, then clears every field to its starting value.
     */
    private static void reset(Minecraft mc) {
        if (frontManaged && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK)
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
        frontManaged = false;
        sentHeld = sentShoulder = false;
        held = false;
        frontKeyReleased = true;
        settle = 0;
        heartbeat = 0;
        BLEND.reset();
    }

    /**
     * Highest priority means handlers registered at lower priority on the same event see this
     * tick's held value.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (level != mc.f_91073_) {
            reset(mc);
            level = mc.f_91073_;
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
        boolean active = RocketCarryClient.ownsHands(mc.f_91074_);
        // If the player left the rear view while it was managed, management is dropped and the
        // switch stays blocked until the key is released.
        if (frontManaged && mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            frontManaged = false;
            frontKeyReleased = false;
        }
        boolean keyDown = mc.f_91066_.f_92095_.m_90857_();
        if (!keyDown) frontKeyReleased = true;
        // All of these must hold: the carry owns the hands and is ready, no screen is open, the
        // camera follows the player, and the check m_91302_ passes or the named boolean system
        // property is set. Only then does the key being down count as held.
        held = active && RocketCarryClient.ready(mc.f_91074_) && mc.f_91080_ == null
                && mc.m_91288_() == mc.f_91074_
                && (mc.m_91302_()
                || Boolean.getBoolean("aegis.rocket.aim.capture"))
                && keyDown;
        // Aiming from the front view switches to the rear view until the aim blends out.
        if (held && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT
                && frontKeyReleased) {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            frontManaged = true;
        }
        BLEND.tick(held);
        settle = held ? Math.min(6, settle + 1) : 0;
        // Once the input is released and the blend, sampled at the end of the tick, has fallen
        // below 0.001, the front view is restored.
        if (!held && amount(1.0F) < 0.001F && frontManaged) {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            frontManaged = false;
        }
        if (held) {
            mc.f_91074_.m_6858_(false);
            if (shoulder()) BetterThirdPersonCompat.holdAimMode(mc.f_91074_);
        }
        boolean smoothedShoulder = shoulder();
        // Because of short-circuit evaluation, heartbeat is only incremented when neither value
        // changed. With nothing changing it goes 1, 2, 3 and then flushes, and flush resets it to
        // 0.
        if (active && (held != sentHeld || smoothedShoulder != sentShoulder || ++heartbeat >= 3))
            flush();
        if (!active) reset(mc);
    }

    /** Sends the current aim state to the server. */
    public static void flush() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !RocketCarryClient.ownsHands(mc.f_91074_)) return;
        sentHeld = held;
        sentShoulder = shoulder();
        heartbeat = 0;
        float blend = amount(mc.m_91296_());
        PacketDistributor.sendToServer(new RocketControlPayload(
                held, sentShoulder, sentShoulder ? blend : 0.0F, ++sequence));
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        if (held && event.getEntity() == Minecraft.m_91087_().f_91074_)
            event.getEntity().m_6858_(false);
    }

    /** Scales mouse sensitivity by the aim blend in the first-person view. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sensitivity(CalculatePlayerTurnEvent event) {
        // Lowest priority makes this scale the sensitivity after other handlers have set theirs.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91288_() != mc.f_91074_
                || !mc.f_91066_.m_92176_().m_90612_()
                || !RocketCarryClient.ownsHands(mc.f_91074_))
            return;
        event.setMouseSensitivity(RocketPrecision.mouseSensitivity(
                event.getMouseSensitivity(), amount(mc.m_91296_())));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset(Minecraft.m_91087_());
        level = null;
    }

    /**
     * Repositions the camera inside the FOV event. It still runs at zero blend while the front
     * view is managed, so the swing back can finish.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!shoulder() || event.getCamera().m_90592_() != mc.f_91074_) return;
        float amount = amount((float) event.getPartialTick());
        if (amount <= 0.0001F && !frontManaged) return;
        RocketViewRotation view = view((float) event.getPartialTick());
        float yaw = view.yaw();
        float pitch = view.pitch();
        Vec3 anchor = mc.f_91074_.m_20299_((float) event.getPartialTick());
        if (frontManaged) {
            // Swing the camera from the front view round to the aim view as the blend grows.
            float t = RocketPrecision.smooth(amount);
            // At t = 0 the camera looks back at the player (yaw + 180, pitch negated). At t = 0.5
            // it faces yaw + 90 with level pitch. At t = 1 it matches the aim view.
            float sweepYaw = yaw + 180.0F * (1.0F - t);
            float sweepPitch = pitch * (2.0F * t - 1.0F);
            double yawRad = Math.toRadians(yaw);
            Vec3 forward = Vec3.m_82498_(sweepPitch, sweepYaw);
            // Pull back behind the player and shift to the shoulder, scaled to the player's size.
            Vec3 offset = forward.m_82490_(-4.0 + 1.75 * amount)
                    .m_82520_(-Math.cos(yawRad) * 0.65 * amount, 0.18 * amount,
                            -Math.sin(yawRad) * 0.65 * amount)
                    .m_82490_(mc.f_91074_.m_6134_());
            ((CameraAccess) event.getCamera()).aegis$position(
                    RocketTrace.clipCamera(mc.f_91074_, anchor, offset));
            ((CameraAccess) event.getCamera()).aegis$rotation(sweepYaw, sweepPitch);
        } else {
            ((CameraAccess) event.getCamera()).aegis$position(
                    RocketTrace.camera(mc.f_91074_, anchor, yaw, pitch, amount));
            ((CameraAccess) event.getCamera()).aegis$rotation(yaw, pitch);
        }
        // Narrows the FOV by up to 12%: a blend of 1 gives 0.88x and a blend of 0.5 gives 0.94x.
        event.setFOV(event.getFOV() * (1.0 - 0.12 * amount));
    }

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        AttributeInstance speed = event.getPlayer().m_21051_(Attributes.f_22279_);
        // Returning when the walk speed is not positive avoids dividing by zero below.
        if (speed == null || event.getPlayer().m_150110_().m_35947_() <= 0.0F) return;
        AttributeModifier modifier = speed.m_22111_(AttributesCompat.uuid(RocketControl.SPEED));
        if (modifier == null) return;
        double maximum = speed.m_22135_()
                / event.getPlayer().m_150110_().m_35947_();
        // For example, a modifier of 1.15, maximum 1.3 and a modifier value of 0.3 give 1.15 *
        // (1.0 + 1) / 2.3 = 1.0. The contribution is then -0.15, scaled by the client option read
        // here.
        double adjustedNormal = event.getFovModifier() * (maximum / (1.0 + modifier.m_22218_()) + 1.0)
                / (maximum + 1.0);
        double contribution = adjustedNormal - event.getFovModifier();
        event.setNewFovModifier(event.getNewFovModifier()
                + (float) (contribution * Minecraft.m_91087_().f_91066_.m_231925_().m_231551_()));
    }

    private RocketAiming() {
    }
}
