/*
 * Keeps a client-side copy of each carrying entity's networked rocket-carry state and advances it
 * locally every tick, so animation can interpolate smoothly between server updates. accept
 * range-checks incoming payloads and stores them by UUID. The tick handler ages entries, counts
 * down cooldown and assembly, advances elapsed time, smooths the air blend and the depth filters,
 * and drops entries that have gone 80 ticks without an update. Render queries such as phase,
 * reloadTime, spare and frame read these entries with a partial tick. Player render events rotate
 * the body temporarily and save the true rotation in RENDER_YAWS, which is restored after that
 * player renders, at frame end, or at the next tick; input handling cancels vanilla interactions
 * while carrying and sends a fire packet on a fresh attack press.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.RocketCarry;
import dev.mivaren.mechanic.RocketReloadExit;
import dev.mivaren.mechanic.RocketTrace;
import dev.mivaren.network.RocketCarryPayload;
import dev.mivaren.network.RocketFirePayload;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RocketCarryClient {
    /**
     * Cleared whenever the level object changes; accept resets an entry's age, and tick removes
     * any entry whose age passes 80.
     */
    private static final Map<UUID, Entry> STATES = new HashMap<>();
    /**
     * Identity-keyed because the saved rotation belongs to one entity instance; every entry is
     * restored and removed at afterPlayer, endFrame or the start of tick, so a body twist never
     * outlives a frame.
     */
    private static final Map<LivingEntity, RocketViewRotation.Saved> RENDER_YAWS =
            new IdentityHashMap<>();
    private static Object level;
    /**
     * Previous attack-key state for edge detection; input also sets it, so tick does not send a
     * second packet for the same press.
     */
    private static boolean attackDown;
    /**
     * Pre-incremented before each fire packet, so the first value sent is 1.
     */
    private static int sequence;

    /**
     * Payload fields plus client-only smoothing; elapsed/previous, air/oldAir and
     * assembly/oldAssembly are current and previous tick pairs interpolated with the partial tick.
     */
    private static final class Entry {
        int phase;
        int id;
        int age;
        int cooldown;
        int rounds;
        int refill;
        int aimTicks;
        int exitFrom;
        boolean loaded;
        boolean aiming;
        boolean shoulder;
        boolean assemblyLoaded;
        float elapsed;
        float previous;
        float air;
        float oldAir;
        float cameraBlend;
        float assembly;
        float oldAssembly;
        final RocketHandlingMotion.AimBlend aimBlend = new RocketHandlingMotion.AimBlend();
        RocketAimMotion.Depth aimDepth = new RocketAimMotion.Depth();
        RocketAimMotion.Depth viewDepth = new RocketAimMotion.Depth();
        Vec3 aimPosition;
        Entry(RocketCarryPayload p) {
            phase = p.phase();
            id = p.entityId();
            // previous starts equal to elapsed, so the first interpolation has no jump.
            elapsed = previous = p.elapsed();
            update(p);
        }
        void update(RocketCarryPayload p) {
            cooldown = p.cooldown();
            rounds = p.rounds();
            loaded = p.loaded();
            refill = p.refill();
            exitFrom = p.exitFrom();
            aiming = p.aiming();
            aimTicks = p.aimTicks();
            shoulder = p.shoulder();
            cameraBlend = p.cameraBlend();
            assemblyLoaded = p.assemblyLoaded();
            // The server's assembly count is adopted only when it drops to 0 or exceeds the local
            // one by more than 2; otherwise local counting continues. For example, local 5 and
            // server 6 keeps 5, while server 8 adopts 8.
            if (p.assemblyTicks() > assembly + 2F || p.assemblyTicks() == 0) {
                assembly = oldAssembly = p.assemblyTicks();
            }
        }
    }

    /**
     * Called before every state update; a level change, including to null, discards all entries.
     */
    private static void level() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (level != current) {
            STATES.clear();
            level = current;
        }
    }

    public static void accept(RocketCarryPayload p) {
        level();
        if (level == null) return;
        // Out-of-range payloads are dropped whole; !(elapsed >= 0) also rejects NaN.
        if (p.phase() < 0 || p.phase() > 6 || p.exitFrom() < 0 || p.exitFrom() > 50
                || p.rounds() < 0 || p.rounds() > 3 || p.refill() < 0 || p.refill() >= 160
                || !(p.elapsed() >= 0) || p.cooldown() < 0 || p.cooldown() > 50
                || p.aimTicks() < 0 || p.aimTicks() > 6 || !Float.isFinite(p.cameraBlend())
                || p.cameraBlend() < 0F || p.cameraBlend() > 1F
                || p.assemblyTicks() < 0 || p.assemblyTicks() > 12) return;
        Entry old = STATES.get(p.uuid());
        // A new phase or entity id replaces the entry, restarting elapsed from the payload.
        if (old == null || old.phase != p.phase() || old.id != p.entityId()) {
            Entry next = new Entry(p);
            // For the same entity, the air blend, depth filters and last position carry over, so
            // only the phase timing restarts.
            if (old != null && old.id == p.entityId()) {
                next.air = old.air;
                next.oldAir = old.oldAir;
                next.aimDepth = old.aimDepth;
                next.viewDepth = old.viewDepth;
                next.aimPosition = old.aimPosition;
            }
            STATES.put(p.uuid(), next);
            return;
        }
        old.age = 0;
        old.update(p);
        // Locally advanced time is kept unless it drifts more than 4 ticks. Local 20 with server
        // 23 keeps 20; with server 25, both fields snap to 25.
        if (Math.abs(old.elapsed - p.elapsed()) > 4F) {
            old.elapsed = old.previous = p.elapsed();
        }
    }

    public static int phase(LivingEntity p) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        return s == null ? 0 : s.phase;
    }

    /**
     * Remote players use the blend ticked from their networked aiming flag.
     */
    public static float aim(LivingEntity p, float partial) {
        // The local player uses its own continuous aim instead of the networked state.
        if (p == Minecraft.m_91087_().f_91074_) return RocketAiming.amount(partial);
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        return s == null ? 0F : s.aimBlend.sample(partial);
    }

    /**
     * Gives 1 with no state, else 1 minus the interpolated assembly over 12, so 12 maps to 0 and 0
     * maps to 1.
     */
    public static float assembly(LivingEntity p, float partial) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        return s == null ? 1F
                : 1F - Mth.m_14179_(partial, s.oldAssembly, s.assembly) / 12F;
    }

    public static boolean assemblyLoaded(LivingEntity p) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        return s != null && s.assemblyLoaded;
    }

    public static int rounds(LivingEntity p) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        return s == null ? 3 : s.rounds;
    }

    public static int cooldown(LivingEntity p) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        return s == null ? 0 : s.cooldown;
    }

    /**
     * Refill as a fraction of 160; tick stops the counter at 159, so it stays just below 1.
     */
    public static float recovery(LivingEntity p) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        return s == null ? 0 : s.refill / 160F;
    }

    public static boolean ownsHands(LivingEntity p) {
        return p != null && RocketCarry.eligible(p) && phase(p) != 0;
    }

    public static boolean loaded(LivingEntity p) {
        return loaded(p, 1F);
    }

    /**
     * In phase 4 and the exiting phases, loaded follows the reload time reaching 37 rather than
     * the networked flag. Missing state counts as loaded.
     */
    public static boolean loaded(LivingEntity p, float partial) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        if (s == null) return true;
        if (s.phase == 4 || RocketCarry.exiting(s.phase))
            return reloadTime(p, partial) >= 37F;
        return s.loaded;
    }

    public static int spare(LivingEntity p) {
        return spare(p, 1F);
    }

    /**
     * Reload times from 16 up to 37 count one round as carried. With 3 rounds, time 20 and not
     * loaded, the result is 3 - 0 - 1 = 2, clamped to 0..2.
     */
    public static int spare(LivingEntity p, float partial) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        if (s == null) return 2;
        float time = reloadTime(p, partial);
        boolean carried = time >= 16F && time < 37F;
        return MathCompat.clamp(s.rounds - (loaded(p, partial) ? 1 : 0)
                - (carried ? 1 : 0), 0, 2);
    }

    /**
     * -1 means not reloading. Phase 4 clamps elapsed to 0..50, and exiting phases map elapsed
     * through RocketReloadExit using exitFrom and whether the phase is 5.
     */
    public static float reloadTime(LivingEntity p, float partial) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        if (s == null) return -1F;
        float elapsed = Mth.m_14179_(partial, s.previous, s.elapsed);
        if (RocketCarry.exiting(s.phase))
            return RocketReloadExit.time(s.exitFrom, elapsed, s.phase == 5);
        return s.phase == 4 ? Mth.m_14036_(elapsed, 0F, 50F) : -1F;
    }

    /**
     * Phase 2 only.
     */
    public static boolean ready(LivingEntity p) {
        Entry s = p == null ? null : STATES.get(p.m_20148_());
        return ownsHands(p) && s != null && s.phase == 2;
    }

    /**
     * p must not be null. Progress is held at 48 in phases 2, 4 and the exits, follows the stow
     * curve in phase 3, and otherwise tracks elapsed up to 48.
     */
    public static float progress(LivingEntity p, float partial) {
        Entry s = STATES.get(p.m_20148_());
        if (s == null) return 0F;
        if (s.phase == 0) return 0F;
        float t = Mth.m_14179_(partial, s.previous, s.elapsed);
        return s.phase == 2 || s.phase == 4 || RocketCarry.exiting(s.phase) ? 48F
                : s.phase == 3 ? RocketHandlingMotion.stow(t) : Math.min(48F, t);
    }

    public static RocketHandlingMotion.Body body(LivingEntity p, float partial) {
        Entry s = STATES.get(p.m_20148_());
        float air = s == null ? 0F : Mth.m_14179_(partial, s.oldAir, s.air);
        RocketHandlingMotion.Body body = RocketHandlingMotion.body(
                progress(p, partial), reloadTime(p, partial), p.f_19797_ + partial,
                p.f_267362_.m_267590_(partial), p.f_267362_.m_267711_(partial), air);
        // Aim tilt applies only while not reloading. At full aim, pitch gains 0.022, roll is
        // scaled by 0.35 and shifted by -0.006.
        float aim = aim(p, partial) * (reloadTime(p, partial) < 0F ? 1 : 0);
        return new RocketHandlingMotion.Body(body.pitch() + aim * 0.022F,
                body.yaw(), body.roll() * (1F - 0.65F * aim) - aim * 0.006F);
    }

    /**
     * first selects the partial-tick rotation accessors for first person; otherwise the previous
     * and current rotation fields are interpolated.
     */
    public static RocketCarryMotion.Frame frame(LivingEntity p, float partial,
            boolean first, float bodyPitch) {
        Entry s = STATES.get(p.m_20148_());
        float air = s == null ? 0F : Mth.m_14179_(partial, s.oldAir, s.air);
        float pitch = first ? p.m_5686_(partial)
                : Mth.m_14179_(partial, p.f_19860_, p.m_146909_());
        float yaw = first ? p.m_5675_(partial)
                : Mth.m_14189_(partial, p.f_19859_, p.m_146908_());
        // Skipped when beforePlayer already saved this player's rotation this frame, because the
        // aligned view was then applied to the fields just read.
        if (!first && p == Minecraft.m_91087_().f_91074_
                && RocketAiming.shoulder() && !RENDER_YAWS.containsKey(p)) {
            RocketViewRotation view = RocketViewRotation.align(
                    p.f_20886_, p.f_20885_, p.f_19860_, p.m_146909_(), partial,
                    RocketAiming.view(partial), RocketAiming.amount(partial));
            yaw = view.yaw();
            pitch = view.pitch();
        }
        RocketCarryMotion.Frame frame = RocketCarryMotion.sample(progress(p, partial),
                pitch - bodyPitch, p.f_19797_ + partial, p.f_267362_.m_267590_(partial),
                p.f_267362_.m_267711_(partial), air, first);
        // Until the carry reaches its ready pose, no aim posing is added.
        if (frame.ready() <= 0F) return frame;
        // Uses the smoothed aim depth once it is initialized, otherwise the raw distance from the
        // eye to the trace target.
        double depth = s != null && s.aimDepth.initialized()
                ? s.aimDepth.sample(partial) : p.m_146892_()
                .m_82554_(RocketTrace.target(p));
        boolean shoulder = p == Minecraft.m_91087_().f_91074_
                ? RocketAiming.shoulder() : s != null && s.shoulder;
        float view = p == Minecraft.m_91087_().f_91074_
                ? RocketAiming.amount(partial) : s == null ? 0F : s.cameraBlend;
        // A view target exists only in shoulder view with a blend above 0.0001.
        Vec3 target = shoulder && view > 0.0001F ? RocketTrace.viewTarget(p,
                p.m_20299_(partial), yaw, pitch, true, view) : null;
        // Prefer the smoothed camera depth while it still points ahead of the eye.
        if (target != null && s != null && s.viewDepth.initialized()) {
            Vec3 camera = RocketTrace.camera(p, p.m_20299_(partial), yaw, pitch, view);
            Vec3 direction = Vec3.m_82498_(pitch, yaw);
            Vec3 filtered = camera.m_82549_(direction.m_82490_(s.viewDepth.sample(partial)));
            // The projection onto the view direction must exceed 0.1, so a filtered point at or
            // behind the eye is ignored.
            if (filtered.m_82546_(p.m_20299_(partial)).m_82526_(direction) > 0.1)
                target = filtered;
        }
        frame = RocketAimMotion.pose(frame, p.m_20318_(partial),
                p.m_20299_(partial), yaw, pitch, bodyPitch, p.m_6047_(),
                p.m_6134_(), depth, first, target);
        float heldAim = aim(p, partial) * frame.ready();
        // Moves the origin toward the shoulder seat by up to 65% of its gap from the SADDLE point,
        // scaled by aim times readiness.
        Vec3 offset = RocketCarryMotion.SHOULDER_SEAT
                .m_82546_(frame.point(RocketCarryMotion.SADDLE)).m_82490_(heldAim * 0.65D);
        return new RocketCarryMotion.Frame(frame.origin().m_82549_(offset), frame.rotation(),
                frame.rightWeight(), frame.leftWeight(), frame.ready(), frame.twist(), frame.progress());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        // Rotations saved during the previous frame are restored before any state advances.
        RENDER_YAWS.forEach((p, yaw) -> yaw.restore(p));
        RENDER_YAWS.clear();
        level();
        Minecraft mc = Minecraft.m_91087_();
        // The edge is tracked even while paused or without a level, so a press held across a pause
        // does not fire on resume.
        boolean down = mc.f_91066_.f_92096_.m_90857_();
        boolean pressed = down && !attackDown;
        attackDown = down;
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        // One pass both advances and prunes entries; returning true removes the entry.
        STATES.entrySet().removeIf(entry -> {
            Entry s = entry.getValue();
            if (++s.age > 80) return true;
            if (s.cooldown > 0) s.cooldown--;
            s.oldAssembly = s.assembly;
            s.assembly = Math.max(0F, s.assembly - 1F);
            // The blend rises only while aiming in phase 2.
            s.aimBlend.tick(s.aiming && s.phase == 2);
            // Refill counts while fewer than 3 rounds, capped at 159 to match accept's limit of
            // below 160.
            if (s.rounds < 3 && s.refill < 159) s.refill++;
            s.previous = s.elapsed;
            // Caps: phase 2 is effectively unbounded, the exits stop at their duration, phase 4 at
            // 50 and others at 48.
            s.elapsed = Math.min(
                    s.phase == 2 ? 2.147483647E9F
                            : RocketCarry.exiting(s.phase)
                            ? RocketReloadExit.duration(s.exitFrom, s.phase == 5)
                            : s.phase == 4 ? 50F : 48F,
                    s.elapsed + 1F);
            Entity entity = mc.f_91073_.m_6815_(s.id);
            // Depth filters update only for a resolvable entity in a non-zero phase.
            if (entity != null && s.phase != 0) {
                double depth = entity.m_146892_().m_82554_(RocketTrace.target(entity));
                // A large jump in position resets the depth filters instead of easing.
                if (s.aimPosition != null && s.aimPosition.m_82557_(entity.m_20182_()) > 64D) {
                    s.aimDepth.reset(depth);
                } else { s.aimDepth.tick(depth); }
                float view = entity == mc.f_91074_ ? RocketAiming.amount(1F) : s.cameraBlend;
                Vec3 camera = RocketTrace.camera(entity, entity.m_146892_(),
                        entity.m_146908_(), entity.m_146909_(), view);
                double cameraDepth = camera.m_82554_(RocketTrace.viewTarget(entity,
                        entity.m_146892_(), entity.m_146908_(), entity.m_146909_(), true, view));
                if (s.aimPosition != null && s.aimPosition.m_82557_(entity.m_20182_()) > 64D) {
                    s.viewDepth.reset(cameraDepth);
                } else { s.viewDepth.tick(cameraDepth); }
                // Stored after both filters, so both compare against the same previous position.
                s.aimPosition = entity.m_20182_();
            }
            s.oldAir = s.air;
            float target = entity != null && !entity.m_20096_()
                    && !entity.m_20069_() ? 1F : 0F;
            // Eases by at most 0.16 per tick, so a full swing between 0 and 1 takes 7 ticks.
            s.air += Mth.m_14036_(target - s.air, -0.16F, 0.16F);
            // Also dropped when the id now resolves to an entity with a different UUID.
            return entity != null && !entity.m_20148_().equals(entry.getKey());
        });
        // Sent after the update, so sendAttack sees this tick's cooldown.
        if (pressed) sendAttack(mc);
    }

    /**
     * ownsHands needs a non-zero phase and therefore a stored entry, so s is not null below.
     */
    private static void sendAttack(Minecraft mc) {
        if (mc.f_91080_ != null || !ownsHands(mc.f_91074_)) return;
        Entry s = STATES.get(mc.f_91074_.m_20148_());
        if (s.phase != 2 || s.cooldown != 0 || !s.loaded || mc.f_91074_.m_5842_()) {
            // The flag passed is true only when the trigger fails because the launcher is in phase
            // 2 but unloaded.
            RocketTriggerFeedback.reject(s.phase == 2 && !s.loaded
                    && !mc.f_91074_.m_5842_());
            return;
        }
        RocketAiming.flush();
        PacketDistributor.sendToServer(new RocketFirePayload(++sequence));
    }

    /**
     * Runs last among handlers, so the temporary rotation is what the renderer sees.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforePlayer(RenderPlayerEvent.Pre e) {
        Player p = e.getEntity();
        // Any leftover save is restored first, so capture records the true rotation rather than an
        // already-twisted one.
        RocketViewRotation.Saved old = RENDER_YAWS.remove(p);
        if (old != null) old.restore(p);
        if (!ownsHands(p)) return;
        float partial = e.getPartialTick();
        // The body follow eases in between progress 14 and 40.
        float follow = RocketCarryMotion.ease(progress(p, partial), 14F, 40F);
        RENDER_YAWS.put(p, RocketViewRotation.Saved.capture(p));
        // For the local shoulder-view player, the aligned view replaces the body follow entirely.
        if (p == Minecraft.m_91087_().f_91074_
                && RocketAiming.shoulder() && RocketAiming.amount(partial) > 0F) {
            RocketViewRotation view = RocketViewRotation.align(p.f_20886_, p.f_20885_,
                    p.f_19860_, p.m_146909_(), partial,
                    RocketAiming.view(partial), RocketAiming.amount(partial));
            view.apply(p);
            return;
        }
        // Turn the body toward the head as the carry eases in.
        p.f_20883_ += Mth.m_14177_(p.f_20885_ - p.f_20883_) * follow;
        p.f_20884_ += Mth.m_14177_(p.f_20886_ - p.f_20884_) * follow;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterPlayer(RenderPlayerEvent.Post e) {
        // Runs first, so other post handlers see the restored rotation.
        RocketViewRotation.Saved saved = RENDER_YAWS.remove(e.getEntity());
        if (saved != null) saved.restore(e.getEntity());
    }

    @SubscribeEvent
    public static void endFrame(RenderFrameEvent.Post e) {
        // Catches players whose post-render event did not arrive.
        RENDER_YAWS.forEach((p, pose) -> pose.restore(p));
        RENDER_YAWS.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ownsHands(mc.f_91074_)) return;
        // Marking the key down here keeps tick from sending a second packet for the same press.
        if (e.isAttack() && !attackDown) { attackDown = true; sendAttack(mc); }
        // While carrying, vanilla interactions and the hand swing are suppressed.
        e.setCanceled(true); e.setSwingHand(false);
    }

    /**
     * receiveCanceled lets this handler run even if another handler cancelled the event first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (!ownsHands(p)) return;
        // Vanilla hands are hidden for both hands; the rig is drawn once, for the main hand, when
        // the camera entity is this player.
        e.setCanceled(true);
        if (e.getHand() != InteractionHand.MAIN_HAND || mc.m_91288_() != p
                || p.m_20145_()) return;
        RocketCarryMotion.Frame f = frame(p, e.getPartialTick(), true, 0F);
        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        // At full ease the factor is 0.9375/16 = 0.0586, giving a translation of about (0.097,
        // -0.370, -0.032).
        float view = RocketCarryMotion.ease(f.progress(), 14F, 44F) * 0.9375F / 16F;
        float aim = RocketScope.amount(e.getPartialTick());
        ps.m_85837_(1.65D * view, -0.18D - 3.25D * view, -0.55D * view);
        // Negative x and y scales flip the rig into view space.
        ps.m_85841_(-0.9375F, -0.9375F, 0.9375F);
        ps.m_252781_(new Quaternionf().rotationY(f.twist()));
        // While scoped, the frame is rebuilt from the current pose and model-view matrices.
        if (aim > 0F) f = RocketScopeGeometry.aimFrame(
                ps.m_85850_().m_252922_(), RenderSystem.getModelViewMatrix(), f, aim);
        RocketCarryRig.get().render(ps, e.getMultiBufferSource(), e.getPackedLight(),
                null, f, true, loaded(p), aim, reloadTime(p, e.getPartialTick()));
        // Pops the push made before any transform, leaving the stack balanced.
        ps.m_85849_();
    }
    /**
     * Static-only holder; never instantiated.
     */
    private RocketCarryClient() {}
}
