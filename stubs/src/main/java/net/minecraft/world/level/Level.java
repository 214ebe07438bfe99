// Stand-in for the host class net.minecraft.world.level.Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

// A flat level: stone below y=0, air from y=0 up, changed blocks kept in a map. It keeps its
// entities in a public list, and records the sounds and particles asked of it as readable lines.
public class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")), new ResourceLocation("minecraft", "overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    private static final double END = 1.0E-7;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final RandomSource random = f_46441_;
    public final List<Entity> entities = new ArrayList<>();
    public final List<String> sounds = new ArrayList<>();
    public final List<String> particles = new ArrayList<>();
    public final List<String> entityEvents = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder(0, 0, 59999968);
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public boolean isClientSide() {
        return m_5776_();
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public MinecraftServer m_7654_() {
        // Always null here, even for a server-side level; Minecraft's server levels return their
        // server.
        return null;
    }

    public MinecraftServer getServer() {
        return m_7654_();
    }

    public RegistryAccess m_9598_() {
        return RegistryAccess.BUILTIN;
    }

    public RegistryAccess registryAccess() {
        return m_9598_();
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    public DamageSources damageSources() {
        return m_269111_();
    }

    // ---- time and rules

    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return m_46467_();
    }

    public long getDayTime() {
        return dayTime;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public GameRules getGameRules() {
        return m_46469_();
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    // ---- blocks

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        return pos.m_123342_() < 0 && pos.m_123342_() >= MIN_Y ? Blocks.STONE.m_49966_() : Blocks.AIR.m_49966_();
    }

    public BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored: no neighbour or block updates run, and true comes back even when the
        // state is unchanged, where Minecraft returns false.
        if (pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y) return false;
        blocks.put(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), state);
        return true;
    }

    // The blocks set in the level, for the launcher to send the server's to the client's copy.
    public Map<BlockPos, BlockState> changedBlocks() {
        return blocks;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return m_7731_(pos, state, flags);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    // Sets the position to air.
    public boolean m_7471_(BlockPos pos, boolean moved) {
        // Always air, ignoring moved; Minecraft leaves the block's fluid in place, so a
        // waterlogged block turns to water.
        return m_7731_(pos, Blocks.AIR.m_49966_(), 3);
    }

    public boolean removeBlock(BlockPos pos, boolean moved) {
        return m_7471_(pos, moved);
    }

    public boolean m_46805_(BlockPos pos) {
        // Only the height is checked, since every chunk counts as present.
        return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y;
    }

    public boolean isLoaded(BlockPos pos) {
        return m_46805_(pos);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return m_46805_(pos);
    }

    // Every chunk of the flat level exists.
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    public int m_141937_() {
        return MIN_Y;
    }

    public int m_151558_() {
        return MAX_Y;
    }

    // First y above the highest block of the column that stops motion (has collision boxes or a fluid).
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored: every type counts blocks with collision boxes or a fluid.
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            BlockState state = m_8055_(new BlockPos(x, y, z));
            if (!state.block().collisionBoxes(state).isEmpty() || !state.m_60819_().m_76178_()) return y + 1;
        }
        return MIN_Y;
    }

    // Light a block gives off at the position itself (no spreading).
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // The light layer is ignored and no light spreads or comes from the sky, so open sky reads
        // 0 rather than 15 for the sky layer.
        BlockState state = m_8055_(pos);
        return state.block().lightEmission(state);
    }

    public boolean m_46855_(AABB box) {
        for (BlockPos pos : positions(box)) {
            if (!m_8055_(pos).m_60819_().m_76178_()) return true;
        }
        return false;
    }

    // Block positions whose unit cell overlaps the box.
    private List<BlockPos> positions(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.ceil(box.f_82291_) - 1;
        int y0 = Math.max(MIN_Y, (int) Math.floor(box.f_82289_)), y1 = Math.min(MAX_Y - 1, (int) Math.ceil(box.f_82292_) - 1);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.ceil(box.f_82293_) - 1;
        // Stone ground below y=0 plus every block set in the map; the rest is air.
        for (int y = y0; y <= Math.min(y1, -1); y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) out.add(new BlockPos(x, y, z));
        for (BlockPos pos : blocks.keySet()) {
            int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
            if (y >= 0 && y >= y0 && y <= y1 && x >= x0 && x <= x1 && z >= z0 && z <= z1) out.add(pos);
        }
        return out;
    }

    // World-space collision boxes of every block overlapping the box, one shape per block.
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        // The entity is ignored, so blocks whose shape depends on who collides give the same boxes
        // for all.
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos pos : positions(box)) {
            BlockState state = m_8055_(pos);
            List<AABB> hits = new ArrayList<>();
            for (AABB local : state.block().collisionBoxes(state)) {
                AABB world = local.m_82338_(pos);
                if (world.m_82381_(box)) hits.add(world);
            }
            if (!hits.isEmpty()) out.add(new VoxelShape(hits));
        }
        return out;
    }

    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        return m_186434_(entity, box);
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // Only block boxes count here; Minecraft's check also fails on solid entities such as
        // boats and on the world border.
        return !m_186434_(entity, box).iterator().hasNext();
    }

    public boolean noCollision(Entity entity, AABB box) {
        return m_45756_(entity, box);
    }

    public boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    // Ray march from the context's start to its end through the block cells in order; the first
    // cell whose boxes (and fluid, for Fluid.ANY) the ray meets gives the hit.
    public BlockHitResult m_45547_(ClipContext context) {
        // The context's block mode and entity are ignored: collision boxes are always used,
        // whatever the mode.
        Vec3 from = context.from, to = context.to;
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        // The end is pushed a hair along the ray so a ray ending exactly on a face still meets it.
        int ex = (int) Math.floor(to.f_82479_ + dx * END), ey = (int) Math.floor(to.f_82480_ + dy * END),
                ez = (int) Math.floor(to.f_82481_ + dz * END);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z) * tdz;
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        for (int i = 0; i <= steps; i++) {
            BlockHitResult hit = clipCell(context, new BlockPos(x, y, z), dx, dy, dz);
            if (hit != null) return hit;
            if (tx <= ty && tx <= tz) { x += sx; tx += tdx; }
            else if (ty <= tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(-dx, -dy, -dz), BlockPos.m_274446_(to));
    }

    public BlockHitResult clip(ClipContext context) {
        return m_45547_(context);
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos, double dx, double dy, double dz) {
        BlockState state = m_8055_(pos);
        List<AABB> boxes = new ArrayList<>(state.block().collisionBoxes(state));
        // Any fluid counts as a full cube here, whatever its level; Minecraft uses the fluid's own
        // shape.
        if (context.fluid == ClipContext.Fluid.ANY && !state.m_60819_().m_76178_()) boxes.add(new AABB(0, 0, 0, 1, 1, 1));
        Vec3 from = context.from;
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB local : boxes) {
            AABB box = local.m_82338_(pos);
            if (box.m_82390_(from)) {
                return new BlockHitResult(from, Direction.m_122366_(-dx, -dy, -dz), pos, true);
            }
            double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
            Direction face = null;
            double[][] slabs = {
                    {from.f_82479_, dx, box.f_82288_, box.f_82291_},
                    {from.f_82480_, dy, box.f_82289_, box.f_82292_},
                    {from.f_82481_, dz, box.f_82290_, box.f_82293_}};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                double o = slabs[a][0], d = slabs[a][1], lo = slabs[a][2], hi = slabs[a][3];
                if (Math.abs(d) < 1.0E-12) {
                    if (o < lo || o > hi) miss = true;
                    continue;
                }
                double t1 = (lo - o) / d, t2 = (hi - o) / d;
                Direction enter = d > 0 ? faces[a][0] : faces[a][1];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > tMin) { tMin = near; face = enter; }
                if (far < tMax) tMax = far;
                if (tMin > tMax) miss = true;
            }
            if (!miss && face != null && tMin >= 0.0 && tMin <= 1.0 + END && tMin < best) {
                best = tMin;
                bestFace = face;
            }
        }
        if (bestFace == null) return null;
        return new BlockHitResult(new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best),
                bestFace, pos, false);
    }

    // ---- entities

    public boolean m_7967_(Entity entity) {
        // Always true, even for an entity already listed; Minecraft's server level returns false
        // for an entity whose UUID is taken.
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id && !entity.m_213877_()) return entity;
        }
        return null;
    }

    public Entity getEntity(int id) {
        return m_6815_(id);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.m_213877_() && type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T t = type.cast(entity);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_6443_(type, box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    // Entities other than `except` whose boxes touch the box and pass the filter.
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = m_6443_(Entity.class, box, filter);
        out.remove(except);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6249_(except, box, filter);
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !entity.m_213877_()) out.add(player);
        }
        return out;
    }

    public List<? extends Player> players() {
        return m_6907_();
    }

    // Recorded: the event byte the clients tracking the entity would be sent.
    public void m_7605_(Entity entity, byte event) {
        entityEvents.add("entity " + entity.m_19879_() + " event " + event);
    }

    // ---- sounds and particles (recorded)

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(String.format(Locale.ROOT, "%s %s vol=%.2f pitch=%.2f at (%.2f, %.2f, %.2f)%s", sound, source, volume, pitch,
                x, y, z, except == null ? "" : " except entity " + except.m_19879_()));
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        sounds.add(String.format(Locale.ROOT, "local %s %s vol=%.2f pitch=%.2f at (%.2f, %.2f, %.2f)", sound, source, volume, pitch, x, y, z));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        m_7785_(x, y, z, sound, source, volume, pitch, delayed);
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Recorded on both sides; Minecraft's server-side addParticle shows nothing.
        particles.add(String.format(Locale.ROOT, "%s at (%.2f, %.2f, %.2f) motion (%.2f, %.2f, %.2f)", particle, x, y, z, dx, dy, dz));
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        m_7106_(particle, x, y, z, dx, dy, dz);
    }
}
