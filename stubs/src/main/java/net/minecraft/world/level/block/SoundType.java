// Stand-in for the host class net.minecraft.world.level.block.SoundType.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    static final SoundType STONE = new SoundType("stone");
    static final SoundType WOOD = new SoundType("wood");
    static final SoundType GLASS = new SoundType("glass");
    static final SoundType METAL = new SoundType("metal");
    static final SoundType GRASS = new SoundType("grass");
    static final SoundType WOOL = new SoundType("wool");
    static final SoundType EMPTY = new SoundType("empty");

    public static final SoundType f_56743_ = METAL;
    public static final SoundType f_56740_ = GRASS;
    public static final SoundType f_56745_ = WOOL;
    public static final SoundType f_56725_ = new SoundType("f_56725_");
    public static final SoundType f_56728_ = new SoundType("f_56728_");
    public static final SoundType f_56746_ = new SoundType("f_56746_");
    public static final SoundType f_56747_ = new SoundType("f_56747_");
    public static final SoundType f_56749_ = new SoundType("f_56749_");
    public static final SoundType f_56762_ = new SoundType("f_56762_");
    public static final SoundType f_154663_ = new SoundType("f_154663_");
    public static final SoundType f_154669_ = new SoundType("f_154669_");

    private final String name;
    private final SoundEvent hitSound;
    private final SoundEvent stepSound;

    /**
     * Events are built here from the name as block.<name>.hit and block.<name>.step; the game's
     * sound types take their events, volume and pitch as arguments and also carry break, place and
     * fall sounds.
     */
    private SoundType(String name) {
        this.name = name;
        this.hitSound = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + name + ".hit"));
        this.stepSound = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + name + ".step"));
    }

    public SoundEvent m_56778_() {
        return hitSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
