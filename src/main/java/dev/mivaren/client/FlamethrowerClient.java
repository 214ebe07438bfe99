/*
 * Keeps a client-side copy of each entity's flamethrower state sent by the server, and turns it
 * into eased animation, nozzle positions, looping sound, HUD text and the local player's trigger
 * input. accept stores each FlamethrowerStatePayload in STATES by entity id. tick ages every entry
 * and steps its draw, shield, fire, lowering, visor and heat values toward targets taken from the
 * payload. The getters blend each value's previous and current tick by the partial tick. check
 * wipes all shared state when the client level instance changes. While ownsHands is true for the
 * local player, the event handlers hide the vanilla arms, cancel interactions and draw the
 * first-person model.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.AttributesCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.event.RenderFrameEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.FlamethrowerCombat;
import dev.mivaren.mechanic.FlamethrowerGeometry;
import dev.mivaren.mechanic.FlamethrowerMotion;
import dev.mivaren.network.FlamethrowerInputPayload;
import dev.mivaren.network.FlamethrowerJetPayload;
import dev.mivaren.network.FlamethrowerStatePayload;
import dev.mivaren.registry.ModParticles;
import dev.mivaren.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class FlamethrowerClient {
    /**
     * Keyed by entity id. Entries are created by accept and dropped by tick once they pass 200
     * ticks without a new payload, or all at once by check.
     */
    private static final Map<Integer, Entry> STATES = new HashMap<>();
    /**
     * At most one loop per entity id. The key keeps tick from starting a second loop while one is
     * still playing.
     */
    private static final Map<Integer, Loop> LOOPS = new HashMap<>();
    /**
     * Compared by identity only, so the Object type is enough.
     */
    private static Object level;
    // Entity model set the cached first-person model was baked from; a resource reload
    // swaps the instance and the cached model is rebuilt.
    private static Object models;
    /**
     * Built lazily in hand from the CHEST layer, and set back to null whenever models changes.
     */
    private static FlamethrowerArmorModel firstPerson;
    /**
     * Last held value sent to the server; tick sends a packet whenever the new value differs.
     */
    private static boolean sent;
    // A use key that was already down when the hands were taken, or while a screen was
    // open, has to be released before it can fire.
    private static boolean needsRelease = true;
    // Whether the local player owned the hands last tick, to detect the activation edge.
    private static boolean wasActive;
    /**
     * Pre-incremented for each input packet, so the first carries 1. check does not reset it, so
     * numbers keep rising across level changes.
     */
    private static int sequence;
    // Ticks since the last input packet; while active the held state is resent regularly.
    private static int heartbeat;
    // The first-person nozzle offset is computed once per rendered frame and reused.
    private static Vec3 cachedNozzleOffset;

    private FlamethrowerClient() {
    }

    /**
     * data is the latest payload and age counts ticks since it arrived. Each float pair holds this
     * tick's value and last tick's value, so getters can interpolate between them.
     */
    private static final class Entry {
        FlamethrowerStatePayload data;
        int age;
        // Ticks since the current trigger press began; starts elapsed so no kick plays
        // when the entry is created.
        int pressureAge = 100;
        boolean firing;
        float draw;
        float oldDraw;
        float shield;
        float oldShield;
        float fire;
        float oldFire;
        float visor;
        float oldVisor;
        float lowering;
        float oldLowering;
        float heat;
        float oldHeat;

        Entry(FlamethrowerStatePayload data) {
            this.data = data;
            // Uses the same scaling as tick's targets (draw divided by 10, shield by 5), so a
            // payload draw of 5 starts at 0.5 with old equal to new, and nothing jumps on the
            // first frame.
            this.draw = this.oldDraw = data.draw() / 10.0F;
            this.shield = this.oldShield = data.shield() / 5.0F;
            this.fire = this.oldFire = data.firing() ? 1 : 0;
            this.visor = this.oldVisor = data.active() && data.firing() ? 1 : 0;
        }
    }

    /**
     * Called from accept, ownsHands, the heat getters and tick. Finishing each loop before
     * clearing LOOPS stops its sound instead of leaving it untracked.
     */
    private static void check() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == FlamethrowerClient.level) {
            return;
        }
        for (Loop loop : LOOPS.values()) {
            loop.finish();
        }
        LOOPS.clear();
        STATES.clear();
        FlamethrowerClient.level = level;
        FlamethrowerClient.sent = false;
        // A key still held across the level change must be released before it fires.
        FlamethrowerClient.needsRelease = true;
        FlamethrowerClient.wasActive = false;
        FlamethrowerClient.heartbeat = 0;
    }

    public static void accept(FlamethrowerStatePayload payload) {
        check();
        // A new entry is seeded from its first payload. Later payloads only replace data and reset
        // age, so the eased values continue from where they are.
        Entry entry = STATES.computeIfAbsent(payload.entityId(), id -> new Entry(payload));
        entry.data = payload;
        entry.age = 0;
    }

    public static boolean ownsHands(LivingEntity entity) {
        check();
        Entry entry = entity == null ? null : STATES.get(entity.m_19879_());
        // Needs a payload under 40 ticks old, the full armor set, and one of: an active state, a
        // nonzero server draw, or a client draw still above 0.005. The last case keeps the hands
        // owned while the draw eases back to zero.
        return entry != null && entry.age < 40
                && FlamethrowerCombat.hasFullSet(entity)
                && (entry.data.active() || entry.data.draw() > 0 || entry.draw > 0.005F);
    }

    public static float draw(LivingEntity entity, float partial) {
        Entry entry = entity == null ? null : STATES.get(entity.m_19879_());
        return entry == null ? 0 : Mth.m_14179_(partial, entry.oldDraw, entry.draw);
    }

    /**
     * Applies FlamethrowerMotion.smooth to the blended value; shieldProgress returns the same
     * blend unsmoothed.
     */
    public static float shield(LivingEntity entity, float partial) {
        Entry entry = entity == null ? null : STATES.get(entity.m_19879_());
        return entry == null ? 0 : FlamethrowerMotion.smooth(Mth.m_14179_(partial, entry.oldShield, entry.shield));
    }

    public static float shieldProgress(LivingEntity entity, float partial) {
        Entry entry = entity == null ? null : STATES.get(entity.m_19879_());
        return entry == null ? 0 : Mth.m_14179_(partial, entry.oldShield, entry.shield);
    }

    public static float fire(LivingEntity entity, float partial) {
        Entry entry = entity == null ? null : STATES.get(entity.m_19879_());
        return entry == null ? 0 : Mth.m_14179_(partial, entry.oldFire, entry.fire);
    }

    /**
     * Unlike the other getters it reads entity.m_19879_() without a null check, so entity must not
     * be null.
     */
    public static FlamethrowerAnimations.Pose pose(LivingEntity entity, float partial, boolean firstPerson) {
        Entry entry = STATES.get(entity.m_19879_());
        float lowering = entry == null ? 0 : Mth.m_14179_(partial, entry.oldLowering, entry.lowering);
        // Elapsed ticks since the trigger press plus the frame's partial tick.
        float kick = entry == null ? 0 : FlamethrowerAnimations.pressure(entry.pressureAge + partial);
        float progress = draw(entity, partial);
        // First-person poses ignore the head's pitch and yaw; third person follows them.
        float pitch = firstPerson
                ? 0
                : entity.m_146909_();
        float yaw = firstPerson
                ? 0
                : FlamethrowerGeometry.aimYaw(entity.m_6080_(), entity.f_20883_);
        boolean crouching = !firstPerson && entity.m_6047_();
        // First person remaps draw progress to 0.55 + 0.45 × progress: progress 0 poses at 0.55
        // and progress 1 at 1.0. Third person passes progress through unchanged.
        FlamethrowerAnimations.Pose base = FlamethrowerAnimations.pose(
                firstPerson ? 0.55F + 0.45F * progress : progress,
                fire(entity, partial), lowering, kick, pitch, yaw, crouching);
        // In first person the camera draw follows the draw progress.
        return firstPerson ? new FlamethrowerAnimations.Pose(base.right(), base.left(),
                FlamethrowerAnimations.phase(progress, 0.0F, 0.95F),
                base.lowering())
                : base;
    }

    public static float visorHeat(LivingEntity entity, float partial) {
        check();
        Entry entry = entity == null ? null : STATES.get(entity.m_19879_());
        // Uses the same 40-tick cutoff as ownsHands, so the visor value drops straight to 0 once
        // the payload is that old.
        return entry == null || entry.age >= 40
                ? 0 : FlamethrowerMotion.smooth(Mth.m_14179_(partial, entry.oldVisor, entry.visor));
    }

    public static float screenHeat(LivingEntity entity, float partial) {
        check();
        Entry entry = entity == null ? null : STATES.get(entity.m_19879_());
        return entry == null || entry.age >= 40
                ? 0 : FlamethrowerMotion.smooth(Mth.m_14179_(partial, entry.oldHeat, entry.heat));
    }

    /**
     * Spawns up to three particles at fractions 0, 1/3 and 2/3 along the velocity from the origin.
     * Each is given the full velocity and, if it is a FlamethrowerParticle, the payload's owner.
     */
    public static void jet(FlamethrowerJetPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            double fraction = i / 3d;
            Vec3 point = payload.origin().m_82549_(payload.velocity().m_82490_(fraction));
            // Each point is tested with a ClipContext from the origin against block colliders and
            // all fluids. The first non-MISS hit ends the loop, so no particle appears past a
            // blocking surface.
            BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(payload.origin(), point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, (Entity) null));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                break;
            }
            Particle particle = minecraft.f_91061_.m_107370_(ModParticles.FLAMETHROWER_JET.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    payload.velocity().f_82479_, payload.velocity().f_82480_, payload.velocity().f_82481_);
            if (particle instanceof FlamethrowerParticle flame) {
                flame.owner = payload.owner();
            }
        }
    }

    /**
     * The cached value lasts until frame clears it, so the partial of the first call in a frame is
     * used for the rest of that frame. The zero result returned with no player is not cached.
     */
    static Vec3 firstPersonNozzleOffset(float partial) {
        if (FlamethrowerClient.cachedNozzleOffset != null) {
            return FlamethrowerClient.cachedNozzleOffset;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return Vec3.f_82478_;
        }
        Vector3f point = FlamethrowerFirstPersonPose.nozzle(pose(player, partial, true));
        // Multiplies x and y by tan(v/2)/tan(35°), where v is the option value read here. At v =
        // 70 the factor is 1; at v = 90 it is about 1.43.
        double tangent = Math.tan(Math.toRadians(minecraft.f_91066_.m_231837_().m_231551_() / 2d))
                / Math.tan(Math.toRadians(70d / 2d));
        point.x *= (float) tangent;
        point.y *= (float) tangent;
        // The point is in view space (looking along -Z); the camera's rotation turned a half turn
        // about Y carries it into the world.
        point.rotate(new Quaternionf(minecraft.f_91063_.m_109153_().m_253121_()).rotateY((float) Math.PI));
        Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
        Vec3 visual = eye.m_82520_(point.x, point.y, point.z);
        Vec3 actual = FlamethrowerGeometry.nozzle(player);
        BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(actual, visual,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        // Clipped against blocks so the offset never reaches through a wall.
        FlamethrowerClient.cachedNozzleOffset = hit.m_82450_().m_82546_(actual);
        return FlamethrowerClient.cachedNozzleOffset;
    }

    // World position of the third-person model's nozzle, turned with the body yaw.
    static Vec3 visualNozzle(LivingEntity entity, float partial) {
        Vector3f pixel = FlamethrowerAnimations.nozzle(pose(entity, partial, false));
        double yaw = entity.f_20883_ * 0.017453292F;
        // Turns the pixel coordinates from FlamethrowerAnimations.nozzle into blocks. 0.05859375
        // is 0.9375/16, the SCALE used by FlamethrowerFirstPersonPose.
        double scale = 0.05859375;
        // Rotates x and z by the body yaw, converted from degrees to radians (0.017453292 ≈
        // π/180).
        double x = (pixel.x * Math.cos(yaw) + pixel.z * Math.sin(yaw)) * scale;
        // Pixel y grows downward from 24. Pixel y 24 maps to 0.01 above the entity position, and
        // pixel y 8 maps to 0.01 + 16 × 0.05859375 = 0.9475.
        double y = 0.01 + (24 - pixel.y) * scale;
        double z = (pixel.x * Math.sin(yaw) - pixel.z * Math.cos(yaw)) * scale;
        return entity.m_20182_().m_82520_(x, y, z);
    }

    // Offset from the gameplay nozzle to the rendered one, clipped against blocks.
    static Vec3 visualNozzleOffset(LivingEntity entity, float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns zero for any entity without owned hands, so callers can always add the result to
        // the gameplay nozzle.
        if (!ownsHands(entity)) {
            return Vec3.f_82478_;
        }
        // The local player in first person uses the first-person hand model's nozzle.
        if (entity == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
            return firstPersonNozzleOffset(partial);
        }
        Vec3 actual = FlamethrowerGeometry.nozzle(entity);
        Vec3 visual = visualNozzle(entity, partial);
        BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(actual, visual,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, entity));
        return hit.m_82450_().m_82546_(actual);
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        // Runs before each frame, so firstPersonNozzleOffset recomputes at most once per frame.
        FlamethrowerClient.cachedNozzleOffset = null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        check();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91104_()) {
            return;
        }
        // The increment happens inside removeIf, so each entry ages exactly once per tick and is
        // dropped once its age passes 200.
        STATES.entrySet().removeIf(e -> ++e.getValue().age > 200);
        for (Map.Entry<Integer, Entry> pair : STATES.entrySet()) {
            Entry entry = pair.getValue();
            // Copies every current value into old before stepping it, so the getters blend from
            // last tick to this one.
            entry.oldDraw = entry.draw;
            entry.oldShield = entry.shield;
            entry.oldFire = entry.fire;
            entry.oldVisor = entry.visor;
            entry.oldLowering = entry.lowering;
            entry.oldHeat = entry.heat;
            // A payload 20 or more ticks old counts as stale. Every value then eases to rest: 0
            // for draw, shield, fire, visor and heat, and 1 for lowering.
            boolean current = entry.age < 20;
            // The step sizes set the timing: a full 0-to-1 change takes 10 ticks for draw, 5 for
            // shield, 4 for fire and 4 for lowering.
            entry.draw = approach(entry.draw, current ? entry.data.draw() / 10.0F : 0,
                    0.1F);
            entry.shield = approach(entry.shield, current ? entry.data.shield()
                    / 5.0F : 0, 0.2F);
            entry.fire = approach(entry.fire, current && entry.data.firing() ? 1 : 0,
                    0.25F);
            entry.lowering = approach(entry.lowering,
                    current && entry.data.active() ? 0 : 1, 1 / 4f);
            boolean pressing = current && entry.data.firing();
            // pressureAge restarts only on the rising edge of a press, and only while fire is at
            // or below 0.5. Pressing again while fire is still high leaves the kick alone.
            // Otherwise pressureAge counts up, capped at 100.
            if (pressing && !entry.firing && entry.fire <= 0.5f) {
                entry.pressureAge = 0;
            } else {
                entry.pressureAge = Math.min(100, entry.pressureAge + 1);
            }
            entry.firing = pressing;
            boolean heating = current && entry.data.active() && entry.data.firing();
            // The visor reaches 1 in 2 ticks while heating and falls back over 6.
            entry.visor = approach(entry.visor, heating ? 1 : 0, heating ? 1 / 2f : 1 / 6f);
            // The heat target is 1 while firing; when active but not firing it is 0.4 × draw (0.4
            // at full draw); otherwise it is 0. Heat rises by 0.08 per tick and falls by 0.065.
            float desiredHeat = current && entry.data.active()
                    ? entry.data.firing() ? 1 : 0.4F * entry.draw : 0;
            entry.heat = approach(entry.heat, desiredHeat, desiredHeat > entry.heat
                    ? 0.08F : 0.065F);
            // A fully drawn flamethrower that is not firing puffs idle smoke at the nozzle.
            if (current && entry.data.active() && entry.draw >= 0.99f && !entry.data.firing()
                    && minecraft.f_91073_.m_46467_() % 4 == 0L
                    && minecraft.f_91073_.m_6815_(pair.getKey()) instanceof LivingEntity wearer) {
                Vec3 nozzle = FlamethrowerGeometry.nozzle(wearer).m_82549_(visualNozzleOffset(wearer, 1));
                // Only when no block lies between the wearer's eyes and the nozzle.
                BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(wearer.m_146892_(), nozzle,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, wearer));
                if (hit.m_6662_() == HitResult.Type.MISS) {
                    minecraft.f_91073_.m_7106_(ParticleTypes.f_175834_, nozzle.f_82479_, nozzle.f_82480_,
                            nozzle.f_82481_, 0, 0.004, 0);
                }
            }
            // A loop starts only when fire is above 0.01 and none is registered for the id.
            // Entities that are not a Player never get one.
            if (entry.fire <= 0.01f || LOOPS.containsKey(pair.getKey())) {
                continue;
            }
            if (minecraft.f_91073_.m_6815_(pair.getKey()) instanceof Player player) {
                Loop loop = new Loop(player);
                LOOPS.put(pair.getKey(), loop);
                minecraft.m_91106_().m_120367_(loop);
            }
        }
        // Drops loops whose m_7801_ returns true, so a later rise in fire can start a new one.
        LOOPS.entrySet().removeIf(entry -> entry.getValue().m_7801_());

        // A use key held when the hands are taken, or while a screen is open, must be
        // released before it fires.
        boolean active = ownsHands(minecraft.f_91074_);
        // On the tick the hands become owned, needsRelease copies whether the use key is down, so
        // a key that was already held cannot fire.
        if (active && !FlamethrowerClient.wasActive) {
            FlamethrowerClient.needsRelease = minecraft.f_91066_.f_92096_.m_90857_();
            minecraft.f_91074_.m_5810_();
        }
        if (!minecraft.f_91066_.f_92096_.m_90857_()) {
            FlamethrowerClient.needsRelease = false;
        }
        if (minecraft.f_91080_ != null) {
            FlamethrowerClient.needsRelease = true;
        }
        // held needs owned hands, no open screen, m_91302_() true, the key down and no pending
        // release.
        boolean held = active && minecraft.f_91080_ == null && minecraft.m_91302_()
                && minecraft.f_91066_.f_92096_.m_90857_() && !FlamethrowerClient.needsRelease;
        // Sent on every change, and resent every few ticks while active.
        if (held != FlamethrowerClient.sent || active && ++FlamethrowerClient.heartbeat >= 5) {
            PacketDistributor.sendToServer(new FlamethrowerInputPayload(held, ++FlamethrowerClient.sequence));
            FlamethrowerClient.sent = held;
            FlamethrowerClient.heartbeat = 0;
        }
        if (active) {
            minecraft.f_91074_.m_6858_(false);
            minecraft.f_91074_.m_5810_();
            if (minecraft.f_91072_ != null) {
                minecraft.f_91072_.m_105276_();
            }
        }
        FlamethrowerClient.wasActive = active;
    }

    /**
     * Moves value toward target by at most delta without overshooting. For example, approach(0.95,
     * 1, 0.1) gives 1 and approach(0.3, 0, 0.2) gives 0.1.
     */
    private static float approach(float value, float target, float delta) {
        return value < target ? Math.min(value + delta, target) : Math.max(value - delta, target);
    }

    /**
     * HIGHEST priority cancels the interaction, without a hand swing, before other listeners see
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        if (ownsHands(Minecraft.m_91087_().f_91074_)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        if (ownsHands(event.getEntity())) {
            event.getEntity().m_6858_(false);
        }
    }

    /**
     * Acts only when the attribute carries the modifier keyed by FlamethrowerCombat.SPEED and the
     * m_35947_ value is positive.
     */
    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        AttributeInstance attribute = event.getPlayer().m_21051_(Attributes.f_22279_);
        if (attribute == null || event.getPlayer().m_150110_().m_35947_() <= 0) {
            return;
        }
        AttributeModifier modifier = attribute.m_22111_(AttributesCompat.uuid(FlamethrowerCombat.SPEED));
        if (modifier == null) {
            return;
        }
        double walking = attribute.m_22135_() / event.getPlayer().m_150110_().m_35947_();
        // With a current modifier F, a ratio w and a modifier amount a: desired = F × (w/(1+a) +
        // 1)/(w + 1). For F = 1.1, w = 1 and a = 0.25, that is 1.1 × 1.8/2 = 0.99, a change of
        // -0.11 before the option scales it.
        double desired = event.getFovModifier() * (walking / (1 + modifier.m_22218_()) + 1) / (walking + 1);
        // Scaled by the FOV effect option, like the vanilla speed change.
        event.setNewFovModifier(event.getNewFovModifier() + (float) ((desired - event.getFovModifier())
                * Minecraft.m_91087_().f_91066_.m_231925_().m_231551_()));
    }

    /**
     * LOWEST priority with receiveCanceled runs after every other listener and still sees events
     * they cancelled, so the vanilla arm stays hidden.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void arm(RenderArmEvent event) {
        if (ownsHands(Minecraft.m_91087_().f_91074_)) {
            event.setCanceled(true);
        }
    }

    /**
     * Both hands are cancelled, but the model is drawn only on the main-hand event, so it is drawn
     * once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!ownsHands(minecraft.f_91074_)) {
            return;
        }
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Compared by identity: a new model set instance discards the cached model.
        if (models != minecraft.m_167973_()) {
            models = minecraft.m_167973_();
            firstPerson = null;
        }
        if (firstPerson == null) {
            firstPerson = new FlamethrowerArmorModel(minecraft.m_167973_().m_171103_(FlamethrowerArmorModel.CHEST));
        }
        PoseStack poses = event.getPoseStack();
        // These paired calls bracket the translation and scale applied by base, so they do not
        // reach later rendering.
        poses.m_85836_();
        FlamethrowerFirstPersonPose.base(poses, pose(minecraft.f_91074_, event.getPartialTick(), true));
        firstPerson.firstPerson(poses, event.getMultiBufferSource().m_6299_(RenderType.m_110431_(
                        MivaRen.id("textures/models/armor/flamethrower.png"))),
                event.getPackedLight(), minecraft.f_91074_, event.getPartialTick());
        poses.m_85849_();
    }

    public static void hud(GuiGraphics graphics, Minecraft minecraft, Player player) {
        Entry entry = STATES.get(player.m_19879_());
        FlamethrowerStatePayload state = entry == null ? null : entry.data;
        // Counts the server's cooldown down locally by subtracting the entry's age; it never goes
        // below 0. With no entry, fuel shows as a full 160.
        int cooldown = state == null ? 0 : Math.max(0, state.cooldown() - entry.age);
        int fuel = state == null ? 160 : state.fuel();
        boolean active = state != null && state.active();
        CompactArmorHud.draw(graphics, minecraft.f_91062_,
                Component.m_237115_("hud.mivaren.flamethrower.title"),
                Component.m_237110_(active ? "hud.mivaren.flamethrower.fire"
                                : cooldown > 0 ? "hud.mivaren.flamethrower.cooldown" : "hud.mivaren.flamethrower.ready",
                        (cooldown + 19) / 20),
                active ? Component.m_237110_("hud.mivaren.flamethrower.fuel",
                        Math.round(fuel * 100 / 160.0F))
                        : Component.m_237115_("hud.mivaren.flamethrower.hint"),
                active ? Component.m_237115_("hud.mivaren.flamethrower.cancel") : null,
                active ? fuel / 160.0F : cooldown > 0
                        ? 1 - cooldown / 600.0F : 1, 0xFFE2A15F);
    }

    /**
     * Tickable sound that follows its wearer and fades its volume in and out by 0.2 per tick.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final Player wearer;
        private float fade;

        Loop(Player wearer) {
            super(ModSounds.FLAMETHROWER_LOOP.get(), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.wearer = wearer;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.01f;
            position();
        }

        void finish() {
            m_119609_();
        }

        void position() {
            // The sound sits at chest height rather than at the feet.
            this.f_119575_ = wearer.m_20185_();
            this.f_119576_ = wearer.m_20186_() + 1.2;
            this.f_119577_ = wearer.m_20189_();
        }

        @Override
        public void m_7788_() {
            // Stops at once if any of these wearer checks fails, including losing the full armor
            // set.
            if (wearer.m_213877_() || !wearer.m_6084_() || !FlamethrowerCombat.hasFullSet(wearer)) {
                m_119609_();
                return;
            }
            Entry entry = STATES.get(wearer.m_19879_());
            // Uses the same 20-tick staleness rule as tick.
            boolean on = entry != null && entry.age < 20 && entry.data.firing();
            fade = FlamethrowerClient.approach(fade, on ? 1 : 0, 0.2f);
            // fade reaches 1 in 5 ticks. The sound stops only after fade returns to 0, so a
            // release fades out over 5 ticks.
            if (!on && fade <= 0) {
                m_119609_();
                return;
            }
            position();
            // Volume peaks at 0.46 when fade is 1.
            f_119573_ = 0.46f * fade;
            f_119574_ = 0.96f;
        }
    }
}
