/*
 * Drives the client-side walking gait for entities in the berserker state. Per-entity State
 * objects, keyed by entity id and discarded when the client level changes, are advanced each
 * client tick from horizontal movement. When poses are requested, these values are interpolated by
 * partial tick. sample, frame and battle combine them with the payload from ClientBerserkerState
 * to give a carry pose, a gait frame and battle-pose input, and body writes these into a
 * HumanoidModel. remember must run before body overwrites a model, so that restore can put the
 * saved part values and visibility back afterwards. Footstep sounds of the local player are held
 * back by deferStep and replayed from State.tick when the gait reaches a foot contact.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.BerserkerMotion;
import dev.mivaren.network.BerserkerStatePayload;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BerserkerLocomotion {
    /**
     * Per-entity gait state keyed by entity id. check empties it whenever the client level object
     * changes, so ids from an earlier level are not matched against new entities.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Snapshots taken by remember, keyed by model identity rather than equals. restore removes the
     * entry, so each snapshot is applied at most once.
     */
    private static final Map<HumanoidModel<?>, float[]> RESTORE = new IdentityHashMap<>();
    private static final Map<HumanoidModel<?>, boolean[]> VISIBLE = new IdentityHashMap<>();
    /**
     * Last client level seen by check, compared by reference only.
     */
    private static Object level;
    /**
     * Read once at class load. Only when the system property is true do the three counters below
     * advance, which verifySteps reports.
     */
    private static final boolean QA = Boolean.getBoolean("aegis.berserker.walk-preview");
    private static int deferredSteps;
    private static int replayedSteps;
    private static int contactSteps;

    private BerserkerLocomotion() {
    }

    /**
     * Calls restore first so that a snapshot still pending from an earlier frame is written back
     * before the new one is taken. The saved values therefore predate any earlier overwrite.
     */
    public static void remember(HumanoidModel<?> model) {
        restore(model);
        // Sixteen floats, which restore reads back by position 0 to 15, so any added value must be
        // appended to both lists in the same order.
        RESTORE.put(model, new float[]{
                model.f_102810_.f_104203_, model.f_102810_.f_104204_, model.f_102810_.f_104205_,
                model.f_102810_.f_104201_, model.f_102813_.f_104203_, model.f_102814_.f_104203_,
                model.f_102808_.f_104203_, model.f_102809_.f_104203_, model.f_102810_.f_104200_,
                model.f_102810_.f_104202_, model.f_102808_.f_104200_, model.f_102808_.f_104201_,
                model.f_102808_.f_104202_, model.f_102809_.f_104200_, model.f_102809_.f_104201_,
                model.f_102809_.f_104202_});
        // For a model that is not a PlayerModel, the last two slots are true placeholders that
        // restore skips.
        VISIBLE.put(model, new boolean[]{
                model.f_102813_.f_104207_, model.f_102814_.f_104207_,
                !(model instanceof PlayerModel<?> player) || player.f_103377_.f_104207_,
                !(model instanceof PlayerModel<?> player) || player.f_103376_.f_104207_});
    }

    /**
     * Returns at once when no snapshot exists, so calling it twice, or for a model never passed to
     * remember, changes nothing.
     */
    public static void restore(HumanoidModel<?> model) {
        var p = RESTORE.remove(model);
        if (p == null) return;
        model.f_102810_.f_104203_ = p[0]; model.f_102810_.f_104204_ = p[1]; model.f_102810_.f_104205_ = p[2]; model.f_102810_.f_104201_ = p[3];
        model.f_102813_.f_104203_ = p[4]; model.f_102814_.f_104203_ = p[5]; model.f_102808_.f_104203_ = p[6]; model.f_102809_.f_104203_ = p[7];
        model.f_102810_.f_104200_ = p[8]; model.f_102810_.f_104202_ = p[9];
        model.f_102808_.m_104227_(p[10], p[11], p[12]); model.f_102809_.m_104227_(p[13], p[14], p[15]);
        var v = VISIBLE.remove(model);
        if (v != null) {
            model.f_102813_.f_104207_ = v[0]; model.f_102814_.f_104207_ = v[1];
            if (model instanceof PlayerModel<?> player) {
                player.f_103377_.f_104207_ = v[2]; player.f_103376_.f_104207_ = v[3];
            }
        }
    }

    private static void check() {
        if (level != Minecraft.m_91087_().f_91073_) {
            level = Minecraft.m_91087_().f_91073_;
            STATES.clear();
        }
    }

    /**
     * Runs check first so a level change clears old entries. A new state starts from the entity's
     * current position.
     */
    private static State state(LivingEntity entity) {
        check();
        return STATES.computeIfAbsent(entity.m_19879_(), id -> new State(entity));
    }

    // Holds back the vanilla step sound so it can be replayed on the gait's foot contact.
    public static boolean deferStep(Player player, BlockPos pos, BlockState state) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player is affected, only while ClientBerserkerState reports it active,
        // and nothing is deferred while the mod with the checked id is loaded.
        if (player != mc.f_91074_
                || !ClientBerserkerState.active(player)
                || ModList.get().isLoaded("presencefootsteps")) return false;
        State motion = state(player);
        // emittingStep is true while contactSound replays a step, so that replayed call passes
        // through instead of being deferred again. A gait weight below 0.8 also lets the sound
        // play normally.
        if (motion.emittingStep
                || !player.m_20096_()
                || player.m_6047_()
                || player.m_20072_()
                || frame(player, 1F).weight() < 0.8F) {
            return false;
        }
        // Kept so contactSound can fall back to this block when the position it checks is air.
        // tick clears it after any unplantable tick.
        motion.stepPos = pos.m_7949_();
        motion.stepBlock = state;
        if (QA) deferredSteps++;
        // Returning true tells the caller that the sound has been taken over.
        return true;
    }

    /**
     * Throws unless at least one step was deferred and one replayed, and unless every counted
     * contact also replayed. Because the counters only move when QA is set, without it this always
     * throws.
     */
    static String verifySteps() {
        if (deferredSteps == 0
                || replayedSteps == 0
                || contactSteps != replayedSteps) {
            throw new IllegalStateException("Contact sound mismatch");
        }
        return "vanilla triggers suppressed=" + deferredSteps
                + ", native sounds=" + replayedSteps
                + ", contact-aligned=" + contactSteps;
    }

    static String describePace(Player player) {
        State state = state(player);
        var profile = BerserkerGait.profile(state.pace);
        return "blocks/tick=" + state.speed
                + ", pace=" + state.pace
                + ", stride=" + profile.distance()
                + ", duty=" + profile.duty()
                + ", steps/sec=" + BerserkerGait.advance(
                        state.speed, state.pace) * 40F
                + ", guard=" + state.sprint;
    }

    /**
     * Treats ClientBerserkerState.get(id) as the previous payload, so it must run before the new
     * payload is stored there. Phase 0 drops the entity's state.
     */
    public static void transition(int id, BerserkerStatePayload payload) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
        if (!(entity instanceof LivingEntity living)) return;
        if (payload.phase() == 0) {
            STATES.remove(id);
            return;
        }
        BerserkerStatePayload previous = ClientBerserkerState.get(id);
        // Nothing is captured when there was no earlier active phase.
        if (previous == null || previous.phase() == 0) return;
        State motion = state(living);
        // Entering an attack phase or phase 6 freezes the current upper gait amount and both
        // poses, tagged with the payload serial, so that sample can blend from them. Any other
        // phase drops the frozen poses.
        if (BerserkerMotion.attack(payload.phase())
                || payload.phase() == 6) {
            motion.entryGait = BerserkerBattlePose.upperGait(
                    previous.phase(), ClientBerserkerState.elapsed(id, 1F),
                    previous.source(), motion.entryGait);
            // sample reads the same stored payload, so these poses reflect the phase being left.
            motion.fromWorld = sample(living, 1F, false);
            motion.fromView = sample(living, 1F, true);
            motion.serial = payload.serial();
        } else {
            motion.fromWorld = null;
            motion.fromView = null;
        }
    }

    /**
     * Picks one of four poses: base with phase 0 and source 2 when there is no payload, ready for
     * phase 2, enter when a frozen pose exists for this view and its serial matches, and base
     * otherwise.
     */
    public static BerserkerCarryMotion.Pose sample(LivingEntity entity, float partial, boolean firstPerson) {
        var payload = ClientBerserkerState.get(entity.m_19879_());
        if (payload == null) {
            return BerserkerCarryMotion.base(
                    0, 0F, 2,
                    0F, firstPerson);
        }
        float elapsed = ClientBerserkerState.elapsed(entity.m_19879_(), partial);
        float pitch = ClientBerserkerState.pitch(entity, partial);
        State motion = state(entity);
        if (payload.phase() == 2) {
            return BerserkerCarryMotion.ready(elapsed, payload.source(), pitch,
                    firstPerson, motion.travel(partial));
        }
        BerserkerCarryMotion.Pose from = firstPerson ? motion.fromView : motion.fromWorld;
        // A serial mismatch means the frozen pose belongs to an older transition, so it is
        // ignored.
        if (from != null
                && payload.serial() == motion.serial
                && (BerserkerMotion.attack(payload.phase())
                || payload.phase() == 6)) {
            return BerserkerCarryMotion.enter(from, payload.phase(), elapsed,
                    payload.source(), pitch, firstPerson);
        }
        return BerserkerCarryMotion.base(payload.phase(), elapsed, payload.source(),
                pitch, firstPerson);
    }

    /**
     * Adds the gait frame's pitch, yaw and roll to the carry pose before anchoring, then hides
     * four parts. Their visibility only comes back through restore, so remember must have run for
     * this model.
     */
    public static void body(HumanoidModel<?> model, LivingEntity entity, float partial) {
        BerserkerCarryMotion.Pose pose = sample(entity, partial, false);
        BerserkerGait.Frame gait = frame(entity, partial);
        BerserkerBodyAnchor.apply(model, pose.pitch() + gait.pitch(),
                pose.yaw() + gait.yaw(), pose.roll() + gait.roll(), pose.drop());
        model.f_102814_.f_104207_ = false;
        model.f_102813_.f_104207_ = false;
        if (model instanceof PlayerModel<?> player) {
            player.f_103376_.f_104207_ = false;
            player.f_103377_.f_104207_ = false;
        }
        var payload = ClientBerserkerState.get(entity.m_19879_());
        if (payload != null) {
            model.f_102808_.f_104203_ = BerserkerCarryMotion.headPitch(
                    payload.phase(), ClientBerserkerState.elapsed(
                            entity.m_19879_(), partial),
                    model.f_102808_.f_104203_);
            // Keeps the f_102809_ pitch equal to the f_102808_ pitch after headPitch replaces it.
            model.f_102809_.f_104203_ = model.f_102808_.f_104203_;
        }
    }

    static void applyPose(HumanoidModel<?> model, BerserkerCarryMotion.Pose pose) {
        BerserkerBodyAnchor.apply(model, pose.pitch(), pose.yaw(), pose.roll(),
                pose.drop());
    }

    public static BerserkerGait.Frame frame(LivingEntity entity, float partial) {
        State motion = state(entity);
        var payload = ClientBerserkerState.get(entity.m_19879_());
        float elapsed = ClientBerserkerState.elapsed(entity.m_19879_(), partial);
        float battleAmount = payload == null
                ? 0F : BerserkerBattlePose.upperGait(payload.phase(), elapsed,
                payload.source(), motion.entryGait);
        // support is allowed interpolated by partial and then smoothed. State.tick drives allowed
        // towards 0 whenever the wearer is not grounded or m_6047_ is true.
        float support = BerserkerMotion.smooth(Mth.m_14179_(partial,
                motion.oldAllowed, motion.allowed));
        float upperAmount = support * battleAmount;
        float amount = upperAmount;
        // Attack phases and phase 2 weight the legs and root by support alone, so the gait can
        // still show when battleAmount is 0.
        if (payload != null && (BerserkerMotion.attack(payload.phase())
                || payload.phase() == 2)) {
            amount = support;
        }
        BerserkerFootPlant.Input input = motion.input(partial);
        BerserkerGait.Frame raw = motion.plants.sample(input, input.raw());
        // Without a payload, the raw root offset is only scaled. With one,
        // BerserkerBattlePose.root reshapes it from movement, support, phase and source.
        Vec3 root = payload == null
                ? raw.root().m_82490_(BerserkerMotion.smooth(amount))
                : BerserkerBattlePose.root(
                        raw, amount, input.move(), support,
                        payload.phase(), elapsed, payload.source());
        // The weight is amount, while yaw, roll and pitch use upperAmount, so these three are 0
        // whenever battleAmount is 0.
        return new BerserkerGait.Frame(root, raw.right(), raw.left(), amount,
                raw.yaw() * upperAmount, raw.roll() * upperAmount,
                raw.pitch() * upperAmount);
    }

    /**
     * correction is the raw root scaled by the frame's smoothed weight, minus the root that frame
     * actually returned. It gives the battle pose the gap that frame introduced.
     */
    static BerserkerBattlePose.State battle(LivingEntity entity, float partial) {
        var payload = ClientBerserkerState.get(entity.m_19879_());
        if (payload == null) return BerserkerBattlePose.State.NONE;
        State motion = state(entity);
        BerserkerCarryMotion.Travel travel = motion.travel(partial);
        float elapsed = ClientBerserkerState.elapsed(entity.m_19879_(), partial);
        // Body yaw is interpolated between f_20884_ and f_20883_ by partial. The view-to-body
        // difference is then converted from degrees to radians by 0.017453292.
        float body = entity.f_20884_ + Mth.m_14177_(entity.f_20883_
                - entity.f_20884_) * partial;
        float yaw = Mth.m_14177_(ClientBerserkerState.yaw(entity, partial)
                - body) * 0.017453292F;
        BerserkerFootPlant.Input input = motion.input(partial);
        BerserkerGait.Frame raw = motion.plants.sample(input, input.raw());
        BerserkerGait.Frame frame = frame(entity, partial);
        Vec3 correction = raw.root().m_82490_(
                BerserkerMotion.smooth(frame.weight())).m_82546_(frame.root());
        // The fifth value falls as move rises; at move 0.65 it is 1 minus smooth(1).
        return new BerserkerBattlePose.State(payload.phase(), elapsed, payload.source(),
                BerserkerMotion.smooth(travel.carryAllowed()),
                1F - BerserkerMotion.smooth(travel.move() / 0.65F),
                yaw, entity.m_6047_() ? 0.5F : 0F,
                correction);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // check runs before the null-level return, so leaving a level still empties STATES.
        check();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        // Drops states whose entity is gone, is no longer living or is no longer active. Only
        // players are ticked below, so states of other living entities keep their last values.
        STATES.entrySet().removeIf(entry -> {
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            return !(entity instanceof LivingEntity living) || !ClientBerserkerState.active(living);
        });
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (ClientBerserkerState.active(player)) state(player).tick(player);
        }
    }

    /**
     * Stores current and previous-tick values in pairs. tick copies each current value into its
     * old field first, so travel and input can interpolate by partial tick.
     */
    private static final class State {
        final LivingEntity wearer;
        double x;
        double z;
        final BerserkerFootPlant plants = new BerserkerFootPlant();
        BerserkerFootPlant.Input oldInput;
        BerserkerFootPlant.Input newInput;
        /**
         * Gait cycles start at a quarter. For example, moving from 0.45 to 0.55 crosses 0.5, which
         * tick counts as a step.
         */
        float cycle = 0.25F;
        float oldCycle = 0.25F;
        float entryGait;
        float speed;
        float pace;
        float oldPace;
        BlockPos stepPos;
        BlockState stepBlock;
        boolean emittingStep;
        float move;
        float oldMove;
        float sprint;
        float oldSprint;
        float allowed = 1F;
        float oldAllowed = 1F;
        float forward = 1F;
        float oldForward = 1F;
        float side;
        float oldSide;
        float inertia;
        float oldInertia;
        int serial;
        BerserkerCarryMotion.Pose fromWorld;
        BerserkerCarryMotion.Pose fromView;

        State(LivingEntity wearer) {
            this.wearer = wearer;
            x = wearer.m_20185_();
            z = wearer.m_20189_();
            oldInput = newInput = snapshot(wearer);
        }

        /**
         * Acts for the local player only, and is skipped when the checked mod is loaded or
         * m_20067_ is true. The block is looked up 0.2 below the player's m_20186_ height.
         */
        void contactSound(Player player) {
            if (player != Minecraft.m_91087_().f_91074_
                    || ModList.get().isLoaded("presencefootsteps")
                    || player.m_20067_()) return;
            BlockPos pos = BlockPos.m_274561_(player.m_20185_(),
                    player.m_20186_() - 0.2D, player.m_20189_());
            BlockState state = player.m_9236_().m_8055_(pos);
            // Fall back to the last deferred step block when standing over air.
            if (state.m_60795_()) {
                if (stepPos == null) return;
                pos = stepPos;
                state = stepBlock;
            }
            // Replaying requires the player to implement NativeSteps. emittingStep is cleared in
            // finally, so a failing replay cannot leave deferStep bypassed. contactSteps still
            // counts when NativeSteps is absent, which verifySteps reports as a mismatch.
            if (player instanceof NativeSteps steps) {
                emittingStep = true;
                try {
                    steps.aegis$playQueuedStep(pos, state);
                    if (QA) replayedSteps++;
                } finally {
                    emittingStep = false;
                }
            }
            if (QA) contactSteps++;
        }

        void tick(Player player) {
            // Uses only horizontal movement since the last tick; for example, dx 0.3 and dz 0.4
            // give a distance of 0.5.
            double dx = player.m_20185_() - x;
            double dz = player.m_20189_() - z;
            double distance = Math.hypot(dx, dz);
            x = player.m_20185_();
            z = player.m_20189_();
            oldMove = move;
            oldSprint = sprint;
            oldAllowed = allowed;
            oldForward = forward;
            oldSide = side;
            oldInertia = inertia;
            oldCycle = cycle;
            oldPace = pace;
            boolean grounded = player.m_20096_() && !player.m_20072_()
                    && !player.m_21255_() && !player.m_6069_()
                    && !player.m_20159_()
                    && !player.m_150110_().f_35935_;
            // A jump this large is a teleport, so the gait starts over.
            if (distance > 1.5D) {
                // Setting distance to 0 also stops this tick from advancing cycle or updating
                // forward and side.
                oldMove = move = 0F;
                oldInertia = inertia = 0F;
                speed = oldPace = pace = 0F;
                distance = 0D;
                plants.clear();
            }
            // speed moves with rate 0.35 towards the distance while grounded and towards 0
            // otherwise. pace uses 0.24 when rising and 0.18 when falling.
            speed = Mth.m_14179_(0.35F, speed, grounded ? (float) distance : 0F);
            float desiredPace = player.m_6047_()
                    ? 0F : BerserkerGait.paceForMovement(
                            speed, player.m_20142_(), forward);
            pace = Mth.m_14179_(desiredPace > pace ? 0.24F : 0.18F,
                    pace, desiredPace);
            // cycle advances by the distance walked at the mean of last and current pace, and only
            // while grounded and not m_6047_.
            if (grounded && !player.m_6047_()) {
                cycle += BerserkerGait.advance(
                        (float) distance, (oldPace + pace) * 0.5F);
            }
            // desired is distance over 0.21, clamped to 0..1; for example, 0.105 gives 0.5 and 0.5
            // gives 1.
            float desired = grounded ? MathCompat.clamp((float) distance / 0.21F, 0F, 1F) : 0F;
            move = Mth.m_14179_(desired > move ? 0.32F : 0.22F, move, desired);
            // The target for inertia is desired minus last tick's move, times 5, clamped to -1..1;
            // for example, desired 1 after move 0.9 gives 0.5.
            inertia = Mth.m_14179_(0.28F, inertia, MathCompat.clamp((desired - oldMove) * 5F, -1F, 1F));
            boolean running;
            running = player.m_20142_() && desired > 0.15F;
            // When not running, the sprint target grows with pace above 1.3; for example, pace 1.6
            // feeds 0.5 into smooth.
            float sprintTarget = running ? 1F : BerserkerMotion.smooth((pace - 1.3F) / 0.6F);
            sprint = Mth.m_14179_(0.24F, sprint, sprintTarget);
            float allowedTarget = grounded && !player.m_6047_() ? 1F : 0F;
            allowed = Mth.m_14179_(0.30F, allowed, allowedTarget);
            // Direction is left unchanged below 0.004 and on teleports. With f_20883_ in radians,
            // the targets project the movement direction onto forward and sideways axes; for
            // example, yaw 0 and motion along +z give forward 1 and side 0.
            if (distance > 0.004D && distance < 1.5D) {
                double yaw = player.f_20883_ * 3.141592653589793 / 180.0;
                forward = Mth.m_14179_(0.3F, forward, (float) ((-dx * Math.sin(yaw) + dz * Math.cos(yaw)) / distance));
                side = Mth.m_14179_(0.3F, side, (float) ((dx * Math.cos(yaw) + dz * Math.sin(yaw)) / distance));
            }
            // A foot lands every half cycle.
            boolean step = Math.floor(cycle * 2F) > Math.floor(oldCycle * 2F);
            oldInput = newInput;
            newInput = snapshot(player);
            // A vertical change of 0.12 or more between snapshots makes the tick unplantable, so
            // neither feet nor contact sounds are placed on it.
            boolean plantable = grounded && !player.m_6047_()
                    && Math.abs(newInput.position().f_82480_
                            - oldInput.position().f_82480_) < 0.12D;
            plants.tick(oldInput, newInput, plantable);
            // The weight test mirrors the 0.8 limit in deferStep.
            if (step && desired > 0.15F && plantable
                    && BerserkerLocomotion.frame(player, 1F).weight() > 0.8F) {
                contactSound(player);
            }
            // Dropping the remembered block means that, after an unplantable tick, contactSound
            // over air plays nothing.
            if (!plantable) {
                stepPos = null;
                stepBlock = null;
            }
        }

        /**
         * Captures position, f_20883_ and the gait values. tick takes the snapshot after updating
         * them, so newInput reflects the current tick.
         */
        BerserkerFootPlant.Input snapshot(LivingEntity player) {
            return new BerserkerFootPlant.Input(
                    player.m_20182_(), player.f_20883_, cycle, move,
                    forward, side, sprint, pace);
        }

        BerserkerFootPlant.Input input(float partial) {
            return oldInput.between(newInput, partial);
        }

        /**
         * Each value is interpolated from its old field by partial, and cycle is also multiplied
         * by 2π.
         */
        BerserkerCarryMotion.Travel travel(float partial) {
            return new BerserkerCarryMotion.Travel(
                    Mth.m_14179_(partial, oldCycle, cycle) * 6.2831855F,
                    Mth.m_14179_(partial, oldMove, move),
                    Mth.m_14179_(partial, oldSprint, sprint),
                    Mth.m_14179_(partial, oldForward, forward),
                    Mth.m_14179_(partial, oldSide, side),
                    Mth.m_14179_(partial, oldAllowed, allowed),
                    Mth.m_14179_(partial, oldInertia, inertia),
                    Mth.m_14179_(partial, oldPace, pace));
        }
    }

    /**
     * contactSound replays steps only through players that implement this.
     */
    public interface NativeSteps {
        void aegis$playQueuedStep(BlockPos pos, BlockState state);
    }
}
