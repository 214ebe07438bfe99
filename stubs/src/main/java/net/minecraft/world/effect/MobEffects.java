// Stand-in for the host class net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

/**
 * Only seven effects exist in this stub; the game's class defines many more.
 */
public class MobEffects {
    public static final MobEffect f_19596_ = new MobEffect("minecraft:speed", true);
    public static final MobEffect f_19597_ = new MobEffect("minecraft:slowness", false);
    public static final MobEffect f_19603_ = new MobEffect("minecraft:jump_boost", true);
    public static final MobEffect f_19605_ = new MobEffect("minecraft:regeneration", true);
    public static final MobEffect f_19606_ = new MobEffect("minecraft:resistance", true);
    public static final MobEffect f_19607_ = new MobEffect("minecraft:fire_resistance", true);
    public static final MobEffect f_19619_ = new MobEffect("minecraft:glowing", false);
    public static final MobEffect MOVEMENT_SPEED = f_19596_;
    public static final MobEffect DAMAGE_RESISTANCE = f_19606_;
}
