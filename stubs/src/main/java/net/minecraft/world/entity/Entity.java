// Stand-in for the host class net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    public final RandomSource random = f_19796_;
    private CompoundTag persistentData;

    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    private float width;
    private float height;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;

    public int f_19797_;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;
    public boolean f_19794_;
    public boolean f_19811_;
    public boolean f_19812_;
    public boolean f_19864_;
    public boolean f_19862_, f_19863_;
    public int f_19802_;
    public float f_19789_;
    public float f_19788_;
    private float nextStep = 1.0F;

    // Readable names some callers use for the same fields; at run time they are the SRG fields above (standin.mixin.FieldNames).
    public int tickCount;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    public int invulnerableTime;

    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean swimming;
    private boolean silent;
    private int remainingFireTicks;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.width = type == null ? 0.6F : type.getWidth();
        this.height = type == null ? 1.8F : type.getHeight();
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0, 0, 0);
    }

    // ---- synched data and saving ----
    protected void m_8097_() {}

    protected void m_7378_(CompoundTag tag) {}

    protected void m_7380_(CompoundTag tag) {}

    public void m_7350_(EntityDataAccessor<?> key) {}

    /** Writes the rotation, the Forge persistent data and the subclass data into the tag and returns it. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Stores only yaw, pitch, the Forge data and the subclass data, and load reads back just
        // these. The game saves rotation as one "Rotation" list and also saves position, motion,
        // UUID, fall distance, fire, air and flags.
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        return m_20240_(tag);
    }

    /** Reads back what m_20240_ wrote. */
    public void load(CompoundTag tag) {
        if (tag.m_128441_("Yaw")) m_146922_(tag.m_128457_("Yaw"));
        if (tag.m_128441_("Pitch")) m_146926_(tag.m_128457_("Pitch"));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- identity ----
    public int m_19879_() {
        return id;
    }

    public int getId() {
        return m_19879_();
    }

    public SynchedEntityData getEntityData() {
        return f_19804_;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    public DamageSources damageSources() {
        return m_269291_();
    }

    // ---- position ----
    public Vec3 m_20182_() {
        return position;
    }

    public Vec3 position() {
        return m_20182_();
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public double getX() {
        return m_20185_();
    }

    public double getY() {
        return m_20186_();
    }

    public double getZ() {
        return m_20189_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_());
    }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** Places the entity and sets rotation; old positions follow so no interpolation jump shows. */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        m_146922_(yaw);
        m_146926_(pitch);
        f_19859_ = yaw;
        f_19860_ = pitch;
    }

    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        m_7678_(x, y, z, yaw, pitch);
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void setPos(Vec3 pos) {
        m_146884_(pos);
    }

    public void m_20219_(Vec3 pos) {
        m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        m_20219_(pos);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    public Direction getDirection() {
        return switch (Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public void teleportTo(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (m_20185_() - f_19854_) * partial, f_19855_ + (m_20186_() - f_19855_) * partial,
                f_19856_ + (m_20189_() - f_19856_) * partial);
    }

    // ---- rotation ----
    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public float getYRot() {
        return m_146908_();
    }

    public float getXRot() {
        return m_146909_();
    }

    public void m_146922_(float yaw) {
        if (Float.isFinite(yaw)) yRot = yaw;
    }

    public void m_146926_(float pitch) {
        if (Float.isFinite(pitch)) xRot = pitch;
    }

    public void setYRot(float yaw) {
        m_146922_(yaw);
    }

    public void setXRot(float pitch) {
        m_146926_(pitch);
    }

    public float m_6080_() {
        return 0F;
    }

    public void m_5616_(float yaw) {}

    public void setYHeadRot(float yaw) {
        m_5616_(yaw);
    }

    public float m_5675_(float partial) {
        return partial == 1F ? yRot : f_19859_ + (yRot - f_19859_) * partial;
    }

    public float m_5686_(float partial) {
        return partial == 1F ? xRot : f_19860_ + (xRot - f_19860_) * partial;
    }

    protected static Vec3 directionFromRotation(float pitch, float yaw) {
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(-yaw);
        double cy = Math.cos(y), sy = Math.sin(y), cp = Math.cos(p), sp = Math.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Vec3 m_20252_(float partial) {
        return directionFromRotation(m_5686_(partial), m_5675_(partial));
    }

    public Vec3 getViewVector(float partial) {
        return m_20252_(partial);
    }

    public Vec3 m_20154_() {
        return m_20252_(1F);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    public Vec3 getUpVector(float partial) {
        return directionFromRotation(m_5686_(partial) - 90F, m_5675_(partial));
    }

    // ---- motion ----
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void setDeltaMovement(double x, double y, double z) {
        m_20334_(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        m_20334_(deltaMovement.f_82479_ + x, deltaMovement.f_82480_ + y, deltaMovement.f_82481_ + z);
        f_19812_ = true;
    }

    /**
     * Moves by the given offset as the game's move does: the box is collided with the blocks' collision boxes, a wall
     * stops that axis of the motion, and a fall ends on the ground.
     */
    public void m_6478_(MoverType type, Vec3 delta) {
        if (f_19794_ || level == null) {
            m_6034_(m_20185_() + delta.f_82479_, m_20186_() + delta.f_82480_, m_20189_() + delta.f_82481_);
            return;
        }
        Vec3 moved = collide(delta);
        boolean stopX = Math.abs(delta.f_82479_ - moved.f_82479_) > 1.0E-5, stopZ = Math.abs(delta.f_82481_ - moved.f_82481_) > 1.0E-5;
        f_19862_ = stopX || stopZ;
        f_19863_ = delta.f_82480_ != moved.f_82480_;
        if (f_19862_) deltaMovement = new Vec3(stopX ? 0 : deltaMovement.f_82479_, deltaMovement.f_82480_, stopZ ? 0 : deltaMovement.f_82481_);
        // Vertical motion is always zeroed here. In the game the block that was hit decides, so
        // slime blocks and beds bounce the entity instead.
        if (f_19863_) deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
        f_19788_ += (float) moved.m_165924_() * 0.6F;
        if (moved.f_82480_ < 0) f_19789_ -= (float) moved.f_82480_;
        double nx = m_20185_() + moved.f_82479_, ny = m_20186_() + moved.f_82480_, nz = m_20189_() + moved.f_82481_;
        m_6034_(nx, ny, nz);
        // With no vertical motion the entity stays on the ground while its box rests on a block.
        boolean ground = f_19863_ && delta.f_82480_ < 0
                || delta.f_82480_ == 0 && m_198894_(this, new Vec3(0, -1.0E-4, 0), bb, level, List.of()).f_82480_ > -1.0E-4;
        // Each time the distance moved passes the next step, a footstep on the block below the feet, as the game's move does.
        BlockPos on = BlockPos.m_274561_(nx, ny - 0.2, nz);
        net.minecraft.world.level.block.state.BlockState onState = level.m_8055_(on);
        if (f_19788_ > nextStep && !onState.m_60795_() && !m_20159_() && emitsMovement()) {
            nextStep = (int) f_19788_ + 1;
            m_7355_(on, onState);
        }
        // In the game only a downward move that a block stops sets the ground flag, so a move with
        // no vertical part leaves the entity off the ground.
        boolean wasGround = onGround;
        onGround = ground;
        if (ground && !wasGround) checkFallDamage();
    }

    /** Whether moving makes footsteps (the game's movement emission); items and crouching or flying players make none. */
    protected boolean emitsMovement() {
        return true;
    }

    /** Called when the entity lands; living entities take fall damage here. */
    protected void checkFallDamage() {
        // The game passes the block landed on to its fall handling, so hay bales can lessen the
        // damage and farmland gets trampled. Here the block plays no part.
        f_19789_ = 0F;
    }

    /**
     * The game's collide: the part of delta the box can move; a horizontal move that a block stops, on the ground, steps
     * up to maxUpStep when that gets further.
     */
    private Vec3 collide(Vec3 delta) {
        AABB box = m_20191_();
        // Passes no entity shapes. Boats, shulkers and the world border therefore never block the
        // move here, although they do in the game's collide.
        Vec3 moved = m_198894_(this, delta, box, level, List.of());
        float step = maxUpStep();
        boolean blocked = delta.f_82479_ != moved.f_82479_ || delta.f_82481_ != moved.f_82481_;
        if (step > 0F && blocked && (onGround || delta.f_82480_ < 0 && moved.f_82480_ != delta.f_82480_)) {
            Vec3 up = m_198894_(this, new Vec3(delta.f_82479_, step, delta.f_82481_), box, level, List.of());
            Vec3 lift = m_198894_(this, new Vec3(0, step, 0), box.m_82363_(delta.f_82479_, 0, delta.f_82481_), level, List.of());
            if (lift.f_82480_ < step) {
                Vec3 over = m_198894_(this, new Vec3(delta.f_82479_, 0, delta.f_82481_), box.m_82383_(lift), level, List.of()).m_82549_(lift);
                if (over.m_165925_() > up.m_165925_()) up = over;
            }
            if (up.m_165925_() > moved.m_165925_()) {
                return up.m_82549_(m_198894_(this, new Vec3(0, delta.f_82480_ - up.f_82480_, 0), box.m_82383_(up), level, List.of()));
            }
        }
        return moved;
    }

    /** The height a blocked horizontal move on the ground may step up. */
    protected float maxUpStep() {
        return 0F;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean onGround() {
        return m_20096_();
    }

    /**
     * The part of the movement the box can make before the collision boxes of the blocks it meets (and the given shapes)
     * stop it, axis by axis: y, then the larger of x and z first, as the game's collideBoundingBox.
     */
    public static Vec3 m_198894_(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : level.m_186434_(entity, box.m_82369_(movement))) boxes.addAll(shape.m_83299_());
        for (VoxelShape shape : shapes) boxes.addAll(shape.m_83299_());
        double dy = clipAxis(boxes, box, 1, movement.f_82480_);
        box = box.m_82386_(0, dy, 0);
        boolean zFirst = Math.abs(movement.f_82479_) < Math.abs(movement.f_82481_);
        double dz = zFirst ? clipAxis(boxes, box, 2, movement.f_82481_) : 0;
        box = box.m_82386_(0, 0, dz);
        double dx = clipAxis(boxes, box, 0, movement.f_82479_);
        box = box.m_82386_(dx, 0, 0);
        if (!zFirst) dz = clipAxis(boxes, box, 2, movement.f_82481_);
        return new Vec3(dx, dy, dz);
    }

    /**
     * How far the box moves along the axis before a box ahead of it stops it; boxes it already overlaps don't stop it,
     * so an entity can walk out of a block placed on it, as in the game.
     */
    private static double clipAxis(List<AABB> boxes, AABB box, int axis, double move) {
        double[] self = {box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_};
        for (AABB b : boxes) {
            double[] other = {b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_};
            boolean across = true;
            for (int a = 0; a < 3; a++) {
                if (a != axis && (other[a + 3] <= self[a] + 1.0E-7 || other[a] >= self[a + 3] - 1.0E-7)) across = false;
            }
            if (!across) continue;
            if (move > 0 && other[axis] >= self[axis + 3] - 1.0E-7) move = Math.min(move, Math.max(0, other[axis] - self[axis + 3]));
            if (move < 0 && other[axis + 3] <= self[axis] + 1.0E-7) move = Math.max(move, Math.min(0, other[axis + 3] - self[axis]));
        }
        return move;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public void setOnGround(boolean onGround) {
        m_6853_(onGround);
    }

    public void m_183634_() {
        f_19789_ = 0F;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        m_20242_(noGravity);
    }

    // ---- size ----
    public float m_20205_() {
        return width;
    }

    public float m_20206_() {
        return height;
    }

    protected void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        double hw = width / 2.0;
        return new AABB(m_20185_() - hw, m_20186_(), m_20189_() - hw, m_20185_() + hw, m_20186_() + height, m_20189_() + hw);
    }

    public AABB m_20191_() {
        return bb;
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    public void m_20011_(AABB box) {
        bb = box;
    }

    public AABB m_6921_() {
        return m_20191_();
    }

    public float getEyeHeight() {
        return eyeHeight(pose, height);
    }

    protected float eyeHeight(Pose pose, float height) {
        return height * 0.85F;
    }

    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    public Vec3 getEyePosition() {
        return m_146892_();
    }

    public Vec3 m_20299_(float partial) {
        return m_20318_(partial).m_82520_(0, getEyeHeight(), 0);
    }

    public Vec3 getEyePosition(float partial) {
        return m_20299_(partial);
    }

    public double m_20188_() {
        return m_20186_() + getEyeHeight();
    }

    public float m_6143_() {
        return 0F;
    }

    public Pose m_20089_() {
        return pose;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type == null ? EntityDimensions.scalable(0.6F, 1.8F) : EntityDimensions.scalable(type.getWidth(), type.getHeight());
    }

    public Pose getPose() {
        return m_20089_();
    }

    /** Changes the pose and takes on that pose's size. */
    public void setPose(Pose pose) {
        this.pose = pose;
        EntityDimensions size = getDimensions(pose);
        setSize(size.width, size.height);
    }

    // ---- life ----
    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public boolean isRemoved() {
        return m_213877_();
    }

    /** Custom names are not kept by the stand-in, so none is shown. */
    public boolean m_20151_() {
        return false;
    }

    public void remove(RemovalReason reason) {
        // Only the first reason is recorded. The game's removal also ejects every passenger,
        // dismounts the entity when the reason destroys it, and tells the level the entity is
        // gone.
        if (removalReason == null) removalReason = reason;
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void m_146870_() {
        remove(RemovalReason.DISCARDED);
    }

    public void discard() {
        m_146870_();
    }

    // ---- flags ----
    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean value) {
        invulnerable = value;
    }

    public void setInvulnerable(boolean value) {
        m_20331_(value);
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean value) {
        invisible = value;
    }

    public void setInvisible(boolean value) {
        m_6842_(value);
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean value) {
        sprinting = value;
    }

    public void setSprinting(boolean value) {
        m_6858_(value);
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public boolean isShiftKeyDown() {
        return m_6144_();
    }

    public void m_20260_(boolean value) {
        shiftKeyDown = value;
    }

    public void setShiftKeyDown(boolean value) {
        m_20260_(value);
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public boolean isCrouching() {
        return m_6047_();
    }

    public boolean m_6069_() {
        return swimming;
    }

    public void setSwimming(boolean value) {
        swimming = value;
    }

    public boolean m_6067_() {
        // The game checks only for the swimming pose, whereas here the swimming flag must also be
        // set.
        return swimming && pose == Pose.SWIMMING;
    }

    /** In water: a block the entity's box reaches is a water block (the level's only fluid; no lava or bubbles). */
    public boolean m_20069_() {
        AABB box = m_20191_().m_82406_(0.001);
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++)
                    if (water(new BlockPos(x, y, z))) return true;
        return false;
    }

    private boolean water(BlockPos pos) {
        // Only the water block itself counts here. In the game the fluid state decides, so
        // waterlogged blocks, kelp and seagrass also count, and the water's height within the
        // block matters.
        return level != null && level.m_8055_(pos).m_60713_(net.minecraft.world.level.block.Blocks.WATER);
    }

    public boolean m_20072_() {
        return m_20069_();
    }

    public boolean m_20077_() {
        // Always false here, whereas the game reports contact with lava.
        return false;
    }

    /** Under water: the eyes are in a water block. */
    public boolean m_5842_() {
        // The game also compares the eyes with the height of the water surface in that block,
        // whereas here any eye position in a water block counts.
        return water(BlockPos.m_274446_(m_146892_()));
    }

    // ---- riding ----
    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    /** Mounts the vehicle (leaving any other first); the rider then follows it each tick. */
    public boolean startRiding(Entity vehicle, boolean force) {
        // Unlike the game, nothing here stops an entity from riding something that rides it, and
        // the vehicle is never asked whether it accepts another passenger.
        if (vehicle == this || vehicle == this.vehicle || !force && !m_7341_(vehicle)) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        positionRider();
        return true;
    }

    protected boolean m_7341_(Entity vehicle) {
        return !m_6144_();
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    private void positionRider() {
        // Every vehicle seats its rider at three quarters of its own height here. In the game the
        // vehicle's positionRider and the rider's offset decide, so boats, horses and minecarts
        // seat riders differently.
        if (vehicle != null) m_6034_(vehicle.m_20185_(), vehicle.m_20186_() + vehicle.m_20206_() * 0.75, vehicle.m_20189_());
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    public boolean m_20067_() {
        return silent;
    }

    public void m_20225_(boolean value) {
        silent = value;
    }

    public void setSilent(boolean value) {
        m_20225_(value);
    }

    public boolean m_5825_() {
        return type != null && type.fireImmune();
    }

    public void m_20254_(int seconds) {
        if (!m_5825_()) remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean isPickable() {
        return m_6087_();
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean isPushable() {
        return m_6094_();
    }

    /** Pushes this and the other entity apart when they overlap horizontally. */
    public void m_7334_(Entity other) {
        // Unlike the game, two passengers of the same vehicle still push each other here.
        if (f_19794_ || other.f_19794_) return;
        double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double dist = Math.sqrt(max);
        dx = dx / dist * Math.min(1.0, 1.0 / dist) * 0.05;
        dz = dz / dist * Math.min(1.0, 1.0 / dist) * 0.05;
        if (!m_20160_() && m_6094_()) m_5997_(-dx, 0.0, -dz);
        if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0.0, dz);
    }

    public boolean m_6097_() {
        return true;
    }

    public boolean m_271807_() {
        return m_6084_() && m_6087_();
    }

    public boolean m_7337_(Entity other) {
        // The game refuses only when both entities ride the same vehicle, whereas here an entity
        // that is riding collides with nothing.
        return other.m_5829_() && !m_20159_();
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public PushReaction m_7752_() {
        return PushReaction.NORMAL;
    }

    public boolean m_6783_(double distanceSqr) {
        // The game also scales this by the entity view-distance setting and replaces a NaN size
        // with one. Here that scale is fixed at one.
        double size = ((bb.f_82291_ - bb.f_82288_) + (bb.f_82292_ - bb.f_82289_) + (bb.f_82293_ - bb.f_82290_)) / 3.0 * 64.0;
        return distanceSqr < size * size;
    }

    // ---- relations ----
    public boolean m_7307_(Entity other) {
        // Always false here, whereas the game compares the scoreboard teams of the two entities.
        return false;
    }

    public boolean isAlliedTo(Entity other) {
        return m_7307_(other);
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    public double distanceToSqr(Entity other) {
        return m_20280_(other);
    }

    public double m_20238_(Vec3 pos) {
        double dx = m_20185_() - pos.f_82479_, dy = m_20186_() - pos.f_82480_, dz = m_20189_() - pos.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // ---- damage ----
    public boolean m_6673_(DamageSource source) {
        // The game lets damage types tagged to bypass invulnerability, and creative players,
        // through. Here an invulnerable entity ignores every source.
        return m_213877_() || invulnerable;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return hurt(source, amount);
    }

    /** Plain entities only record that they were struck. */
    public boolean hurt(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
    }

    // ---- Forge multipart ----
    public boolean isMultipartEntity() {
        return false;
    }

    public Entity[] getParts() {
        return null;
    }

    // ---- events, sounds ----
    public void m_7822_(byte event) {}

    protected SoundSource soundSource() {
        return SoundSource.NEUTRAL;
    }

    protected void m_7355_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        playStepSound(pos, state);
    }

    /** A footstep on the block at pos: the block's step sound. */
    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // The game scales the volume by the sound type's own volume and plays at that type's
        // pitch. Here the volume is a flat 0.15 and the pitch is 1.
        m_5496_(state.m_60827_().getStepSound(), 0.15F, 1.0F);
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!m_20067_() && level != null)
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, soundSource(), volume, pitch);
    }

    // ---- tick ----
    /** Keeps last tick's position and rotation for interpolation, counts ticks and burns down fire. */
    public void m_8119_() {
        f_19854_ = f_19790_ = m_20185_();
        f_19855_ = f_19791_ = m_20186_();
        f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        // Only counts down here. The game also deals fire damage each second while burning, puts
        // the fire out in water, burns fire-immune entities down faster, and damages entities
        // below the world.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (vehicle != null) {
            if (vehicle.m_213877_()) stopRiding();
            else positionRider();
        }
    }

    public void tick() {
        m_8119_();
    }

    /** A passenger's tick: no motion of its own, the tick, then placed on its vehicle. */
    public void rideTick() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        positionRider();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", " + String.format("%.2f, %.2f, %.2f", m_20185_(), m_20186_(), m_20189_()) + "]";
    }
}
