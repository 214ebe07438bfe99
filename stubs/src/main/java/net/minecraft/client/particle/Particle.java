// Stand-in for the host class net.minecraft.client.particle.Particle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107225_ = (int) (4.0F / (this.f_107223_.m_188501_() * 0.9F + 0.1F));
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        // The game randomises and rescales these speeds; this stub uses them as given.
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
    }

    // Ages the particle, applies gravity and friction and moves it; removed once past its lifetime.
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            m_107274_();
            return;
        }
        this.f_107216_ -= 0.04D * this.f_107226_;
        m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107215_ *= this.f_172258_;
        this.f_107216_ *= this.f_172258_;
        this.f_107217_ *= this.f_172258_;
        if (this.f_107218_) {
            this.f_107215_ *= 0.7D;
            this.f_107217_ *= 0.7D;
        }
    }

    // Moves by the given step; with physics on, a downward step stops on top of a non-air block.
    public void m_6257_(double dx, double dy, double dz) {
        // The game collides its bounding box with block shapes on every axis; this stub stops only
        // a falling step into a non-air cell, at that cell's top.
        double nx = this.f_107212_ + dx, ny = this.f_107213_ + dy, nz = this.f_107214_ + dz;
        boolean landed = false;
        if (this.f_107219_ && dy < 0.0D && this.f_107208_ != null) {
            BlockPos below = BlockPos.m_274561_(nx, ny, nz);
            if (!this.f_107208_.m_8055_(below).m_60795_()) {
                ny = Math.floor(ny) + 1.0D;
                this.f_107216_ = 0.0D;
                landed = true;
            }
        }
        this.f_107218_ = landed;
        m_107264_(nx, ny, nz);
    }

    /**
     * Empty in this stub; abstract in the game, where each subclass draws itself.
     */
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
    }

    public ParticleRenderType m_7556_() {
        // Fixed in this stub; abstract in the game.
        return ParticleRenderType.f_107431_;
    }

    protected int m_6355_(float partialTick) {
        // Fixed in this stub; the game reads the light at the particle's position.
        return 15728880;
    }

    public void m_107274_() {
        this.f_107220_ = true;
    }

    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
    }

    public void m_107253_(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    public void m_107257_(int lifetime) {
        this.f_107225_ = lifetime;
    }

    public Particle m_6569_(float scale) {
        // Ignored in this stub; the game resizes the particle by this factor.
        return this;
    }

    public void m_172260_(double xSpeed, double ySpeed, double zSpeed) {
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
    }

    public boolean shouldCull() {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + String.format(java.util.Locale.ROOT, "(%.2f, %.2f, %.2f age %d/%d)",
                this.f_107212_, this.f_107213_, this.f_107214_, this.f_107224_, this.f_107225_);
    }
}
