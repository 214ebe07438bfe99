/*
 * Tracks a resting state for each player on the client, fed by RoadwardenRestPayload packets.
 * accept stores each packet in an Entry keyed by entity id. The tick handler eases each entry's
 * progress toward 1 or 0, drops stale entries, and turns the results into temporary light-block or
 * campfire placements that syncProjectedFires reconciles with the level. For a player wearing the
 * full set, local movement, turning, hotbar or screen activity is reported to the server, and it
 * cuts short any rest already under way. Render handlers read the same map to hide the hand, pin
 * facing and draw the seat stones and campfire, and every map is cleared whenever the client level
 * object changes.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.backport.network.PacketDistributor;
import dev.mivaren.mechanic.RoadwardenCombat;
import dev.mivaren.network.RoadwardenActivityPayload;
import dev.mivaren.network.RoadwardenRestPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class RoadwardenRestClient {
    /**
     * Rest state per entity id. accept is the only place that adds entries, and it always sets
     * packet, so tick can read packet without a null check.
     */
    private static final Map<Integer, Entry> STATES = new HashMap<>();
    /**
     * Blocks placed by this client, each holding the state it replaced and the state last set;
     * apart from checkLevel, only syncProjectedFires changes it.
     */
    private static final Map<BlockPos, Projection> PROJECTED_FIRES = new HashMap<>();
    /**
     * Compared with == elsewhere, which works because Minecraft shares one BlockState instance per
     * property combination.
     */
    private static final BlockState LIT_FIRE = Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true);
    /**
     * Last seen ClientLevel, kept only for the identity check in checkLevel.
     */
    private static Object level;
    /**
     * Rotation and hotbar slot from the previous tick, used to detect turning and slot changes.
     */
    private static float yaw;
    private static float pitch;
    private static int selected;

    private RoadwardenRestClient() {
    }

    /**
     * Returns whichever projected position the HashMap yields first, or null when nothing is
     * projected.
     */
    static BlockPos previewFirePos() {
        return PROJECTED_FIRES.keySet().stream().findFirst().orElse(null);
    }

    /**
     * Any new level object, such as after a dimension change, discards all entries and projections
     * without restoring blocks in the old level.
     */
    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            level = current;
            STATES.clear();
            PROJECTED_FIRES.clear();
        }
    }

    /**
     * Brightness used to pick between fires at one position: 15 for the lit campfire, the LEVEL
     * property for a light block, otherwise 0.
     */
    private static int glow(BlockState state) {
        return state == LIT_FIRE ? 15 : state.is(Blocks.LIGHT) ? state.getValue(LightBlock.LEVEL) : 0;
    }

    // Only air is replaced; the original state is kept so it can be restored when the projection ends.
    private static void syncProjectedFires(ClientLevel world, Map<BlockPos, BlockState> wanted) {
        // First pass: an unloaded chunk or a block changed by something else drops the record
        // without writing, so the newer state is not overwritten. An unwanted position gets its
        // original back. A changed wanted state is recorded only if setBlock succeeds.
        for (java.util.Iterator<Map.Entry<BlockPos, Projection>> it = PROJECTED_FIRES.entrySet().iterator(); it.hasNext();) {
            Map.Entry<BlockPos, Projection> entry = it.next();
            BlockPos pos = entry.getKey();
            Projection projection = entry.getValue();
            if (!world.hasChunkAt(pos)) {
                it.remove();
                continue;
            }
            BlockState current = world.getBlockState(pos);
            if (current != projection.shown) {
                it.remove();
                continue;
            }
            BlockState next = wanted.get(pos);
            if (next == null) {
                // 2 | 16 combines Block.UPDATE_CLIENTS and Block.UPDATE_KNOWN_SHAPE, so the
                // placement does not trigger neighbour shape updates.
                world.setBlock(pos, projection.original, 2 | 16);
                it.remove();
            } else if (next != current && world.setBlock(pos, next, 2 | 16)) {
                projection.shown = next;
            }
        }
        // Second pass places states for untracked positions, only over air in a loaded chunk; a
        // failed placement is not recorded, so it is tried again next tick.
        for (Map.Entry<BlockPos, BlockState> desired : wanted.entrySet()) {
            BlockPos pos = desired.getKey();
            if (PROJECTED_FIRES.containsKey(pos) || !world.hasChunkAt(pos)) {
                continue;
            }
            BlockState original = world.getBlockState(pos);
            if (!original.isAir() || !world.setBlock(pos, desired.getValue(), 2 | 16)) {
                continue;
            }
            PROJECTED_FIRES.put(pos, new Projection(original, desired.getValue()));
        }
    }

    /**
     * The first packet for an entity seeds value and previous from progress / 40, so progress 20
     * starts the animation at 0.5. Later packets only replace the packet and reset age, leaving
     * the eased value to move on its own.
     */
    public static void accept(RoadwardenRestPayload payload) {
        checkLevel();

        Entry state = STATES.computeIfAbsent(payload.entityId(), id -> new Entry());
        if (state.packet == null) {
            state.value = state.previous = payload.progress() / 40.0F;
        }
        state.packet = payload;
        state.age = 0;
    }

    /**
     * Interpolated progress between the last two ticks; 0 unless the player is alive, not a
     * spectator, wears the full set and has an entry.
     */
    public static float phase(Player player, float partialTick) {
        if (player == null || !RoadwardenCombat.hasFullSet(player) || !player.isAlive() || player.isSpectator()) {
            return 0.0F;
        }
        Entry state = STATES.get(player.getId());
        return state == null ? 0.0F : Mth.lerp(partialTick, state.previous, state.value);
    }

    // While resting, pin head and body rotation to the facing sent with the rest state.
    public static void holdFacing(Player player) {
        Entry state = STATES.get(player.getId());
        // A fresh resting packet with progress 0 leaves value at 0, so facing is not pinned until
        // tick has eased it above zero.
        if (state == null || state.packet == null || !state.packet.resting() || state.value <= 0.0F) {
            return;
        }
        float facing = state.packet.yaw();
        player.yHeadRot = facing;
        player.yBodyRot = facing;
        player.yHeadRotO = facing;
        player.yBodyRotO = facing;
    }

    /**
     * Does nothing unless the local player wears the full set.
     */
    private static void activity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !RoadwardenCombat.hasFullSet(minecraft.player)) {
            return;
        }
        PacketDistributor.sendToServer(new RoadwardenActivityPayload(true));
        // Reverse the local rest state right away instead of waiting for the server's reply.
        Entry state = STATES.get(minecraft.player.getId());
        if (state != null && state.packet != null) {
            RoadwardenRestPayload packet = state.packet;
            // Re-encodes the current value on the 0 to 40 scale, e.g. 0.5 becomes 20, with resting
            // false so tick eases it down; resetting age keeps the entry from expiring before the
            // server replies.
            state.packet = new RoadwardenRestPayload(packet.entityId(), false,
                    Math.round(state.value * 40.0F),
                    packet.yaw(), packet.fireX(), packet.fireY(), packet.fireZ());
            state.age = 0;
        }
    }

    // Any interaction key interrupts rest.
    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        activity();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkLevel();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.isPaused()) return;

        LocalPlayer player = minecraft.player;
        // Yaw difference is wrapped so turning across the ±180 degree seam is not seen as a large
        // turn; 0.02 degrees is the threshold on either axis.
        boolean turning = Math.abs(Mth.wrapDegrees(player.getYRot() - yaw)) > 0.02F
                || Math.abs(player.getXRot() - pitch) > 0.02F;
        Entry self = STATES.get(player.getId());
        boolean seated = self != null && self.packet != null && self.packet.resting();
        // While seated, turning alone does not count as busy, so the player can look around;
        // movement, jump, sneak, attack, use, the ability key or a hotbar change still do.
        boolean busy = minecraft.options.keyUp.isDown() || minecraft.options.keyDown.isDown()
                || minecraft.options.keyLeft.isDown() || minecraft.options.keyRight.isDown()
                || minecraft.options.keyJump.isDown() || minecraft.options.keyShift.isDown()
                || minecraft.options.keyAttack.isDown() || minecraft.options.keyUse.isDown()
                || ClientModEvents.ACTIVATE_ARMOR_ABILITY.isDown() || !seated && turning
                || player.getInventory().selected != selected;
        // An open screen counts as activity unless already seated; the preview property skips this.
        if (minecraft.screen != null) {
            if (!seated && !Boolean.getBoolean("aegis.roadwarden.preview")) {
                busy = true;
            }
        }
        // Stored after the comparison so the next tick compares against this tick's values.
        yaw = player.getYRot();
        pitch = player.getXRot();
        selected = player.getInventory().selected;
        if (RoadwardenCombat.hasFullSet(player)) {
            // Interrupts locally only while a rest phase is under way.
            if (busy && phase(player, 1.0F) > 0.0F) {
                activity();
            }
            // Every tenth tick the busy flag is sent, whether true or false, so the server also
            // hears when the player is idle.
            if (player.tickCount % 10 == 0) {
                PacketDistributor.sendToServer(new RoadwardenActivityPayload(busy));
            }
        }
        if (seated) holdFacing(player);

        // Drop entries that went stale or whose entity is no longer loaded.
        STATES.entrySet().removeIf(entry -> ++entry.getValue().age > 120 || minecraft.level.getEntity(entry.getKey()) == null);
        // One desired state per block position, merged across all entries.
        Map<BlockPos, BlockState> fires = new HashMap<>();
        for (Map.Entry<Integer, Entry> entry : STATES.entrySet()) {
            Entry state = entry.getValue();
            // previous is saved before stepping so phase can interpolate. Resting rises 0.025 per
            // tick (40 ticks from 0 to 1); otherwise it falls 0.125 per tick (8 ticks).
            state.previous = state.value;
            float target = state.packet.resting() ? 1.0F : 0.0F;
            float step = state.packet.resting() ? 0.025F : 0.125F;
            state.value = Mth.approach(state.value, target, step);

            BlockPos firePos = BlockPos.containing(state.packet.fireX(), state.packet.fireY(), state.packet.fireZ());
            if (minecraft.level.getEntity(entry.getKey()) instanceof Player owner && RoadwardenCombat.hasFullSet(owner)) {
                // The argument is 0 at value 0.30 and 1 at 0.95; value 0.625 gives 0.5.
                float fade = RoadwardenPose.smooth((state.value - 0.30F) / 0.65F);
                int light = Mth.clamp(Math.round(15.0F * fade), 0, 15);
                if (light > 0) {
                    // Fully rested shows a lit campfire; while fading in, only a light block.
                    BlockState shown = state.value >= 0.95F
                            ? LIT_FIRE
                            : Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, light);
                    BlockState previous = fires.get(firePos);
                    // When rests share a fire position, the brighter state wins and the lit
                    // campfire always wins.
                    if (previous == null || glow(shown) > glow(previous) || shown == LIT_FIRE) fires.put(firePos, shown);
                }
            }
            // Particles and sound need a resting entry at value 0.60 or more, and a position where
            // the merged states are not the lit campfire.
            if (state.value < 0.60F || !state.packet.resting() || fires.get(firePos) == LIT_FIRE) continue;
            double x = state.packet.fireX(), y = state.packet.fireY(), z = state.packet.fireZ();
            RandomSource random = minecraft.level.random;
            // Occasional smoke, flame and crackle where no campfire block is projected.
            if (player.tickCount % 22 == 0)
                minecraft.level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, x + (random.nextDouble() - 0.5D) * 0.3D, y + 0.45D,
                        z + (random.nextDouble() - 0.5D) * 0.3D, 0.0D, 0.025D, 0.0D);
            if (player.tickCount % 17 == 0)
                minecraft.level.addParticle(ParticleTypes.SMALL_FLAME, x + (random.nextDouble() - 0.5D) * 0.25D, y + 0.40D,
                        z, 0.0D, 0.035D, 0.0D);
            // Offset by entity id so several camps do not crackle in unison.
            if (player.tickCount % 70 == entry.getKey() % 70)
                minecraft.level.playLocalSound(x, y, z, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS,
                        0.35F, 0.9F + random.nextFloat() * 0.2F, false);
        }
        // Runs after every entry is processed so reconciliation sees the full set of desired
        // states.
        syncProjectedFires(minecraft.level, fires);
    }

    /**
     * Highest priority, so the event is already canceled when lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hand(RenderHandEvent event) {
        // Hide the first-person hand once the rest pose is under way.
        if (phase(Minecraft.getInstance().player, event.getPartialTick()) > 0.05F) event.setCanceled(true);
    }

    // Pin the resting player's facing before each render.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void player(RenderPlayerEvent.Pre event) {
        holdFacing(event.getEntity());
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // Draws only at the AFTER_ENTITIES stage, so drawing happens once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        Vec3 camera = event.getCamera().getPosition();
        PoseStack poses = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (Map.Entry<Integer, Entry> entry : STATES.entrySet()) {
            Entry state = entry.getValue();
            if (!(minecraft.level.getEntity(entry.getKey()) instanceof Player player)
                    || !RoadwardenCombat.hasFullSet(player)) continue;

            float phase = phase(player, event.getPartialTick());
            // scale's argument rises from 0 at phase 0.30 to 1 at 0.65, and seat's from 0 at 0.12
            // to 1 at 0.60, so the stones start growing before the fire does.
            float scale = RoadwardenPose.smooth((phase - 0.30F) / 0.35F);
            if (scale <= 0.0F) continue;

            float seat = RoadwardenPose.smooth((phase - 0.12F) / 0.48F);
            // Horizontal direction of the packet's yaw; the seat sits 0.12 blocks behind the
            // player along it.
            Vec3 forward = Vec3.directionFromRotation(0.0F, state.packet.yaw());
            Vec3 seatAt = player.position().subtract(forward.scale(0.12D));
            int seatLight = LevelRenderer.getLightColor(minecraft.level, BlockPos.containing(seatAt));
            // Three stone-brick boxes around the seat, each given as offset then size in blocks
            // and grown by seat.
            stone(poses, buffers, seatAt, camera, -0.44D, 0.0D, -0.31D, 0.88D, 0.40D, 0.62D, seat, seatLight);
            stone(poses, buffers, seatAt, camera, -0.53D, 0.0D, -0.19D, 0.25D, 0.27D, 0.38D, seat, seatLight);
            stone(poses, buffers, seatAt, camera, 0.28D, 0.0D, 0.02D, 0.26D, 0.31D, 0.34D, seat, seatLight);

            // Skip the rendered campfire where a lit campfire block is already projected.
            BlockPos firePos = BlockPos.containing(state.packet.fireX(), state.packet.fireY(), state.packet.fireZ());
            Projection projected = PROJECTED_FIRES.get(firePos);
            // Only a projected lit campfire suppresses the model; a projected light block still
            // gets the rendered fire.
            if (projected != null && projected.shown == LIT_FIRE) continue;

            poses.pushPose();
            poses.translate(state.packet.fireX() - camera.x, state.packet.fireY() - camera.y, state.packet.fireZ() - camera.z);
            poses.scale(scale, scale, scale);
            // Shifted after scaling so the unit block stays centred on the fire point as it grows.
            poses.translate(-0.5D, 0.0D, -0.5D);
            // Rendered at full brightness.
            minecraft.getBlockRenderer().renderSingleBlock(LIT_FIRE, poses, buffers, 0xF000F0,
                    OverlayTexture.NO_OVERLAY);
            poses.popPose();
        }
    }

    /**
     * x, z and all sizes are multiplied by reveal so stones grow outward from origin; y is not, so
     * they stay on the ground.
     */
    private static void stone(PoseStack poses, MultiBufferSource.BufferSource buffers, Vec3 origin, Vec3 camera,
                              double x, double y, double z, double width, double height, double depth, float reveal,
                              int light) {
        poses.pushPose();
        poses.translate(origin.x + x * reveal - camera.x, origin.y + y - camera.y,
                origin.z + z * reveal - camera.z);
        poses.scale((float) (width * reveal), (float) (height * reveal), (float) (depth * reveal));
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(Blocks.STONE_BRICKS.defaultBlockState(), poses,
                buffers, light, OverlayTexture.NO_OVERLAY);
        poses.popPose();
    }

    /**
     * value is eased progress from 0 to 1, previous is last tick's value, and age counts ticks
     * since the last packet or local interruption.
     */
    private static final class Entry {
        RoadwardenRestPayload packet;
        float value;
        float previous;
        int age;
    }

    /**
     * original is restored when the projection ends; shown is compared against the live block to
     * detect outside changes.
     */
    private static final class Projection {
        final BlockState original;
        BlockState shown;

        Projection(BlockState original, BlockState shown) {
            this.original = original;
            this.shown = shown;
        }
    }
}
