// Stand-in for the host class net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent CAMPFIRE_CRACKLE = of("block.campfire.crackle");

    // Sounds the mod names only by their runtime field name.
    public static final SoundEvent f_11668_ = of("f_11668_");
    public static final SoundEvent f_11677_ = of("f_11677_");
    public static final SoundEvent f_11686_ = of("f_11686_");
    public static final SoundEvent f_11745_ = of("f_11745_");
    public static final SoundEvent f_11769_ = of("f_11769_");
    public static final SoundEvent f_11770_ = of("f_11770_");
    public static final SoundEvent f_11797_ = of("f_11797_");
    public static final SoundEvent f_11859_ = of("f_11859_");
    public static final SoundEvent f_11874_ = of("f_11874_");
    public static final SoundEvent f_11911_ = of("f_11911_");
    public static final SoundEvent f_11913_ = of("f_11913_");
    public static final SoundEvent f_11983_ = of("f_11983_");
    public static final SoundEvent f_12009_ = of("f_12009_");
    public static final SoundEvent f_12011_ = of("f_12011_");
    public static final SoundEvent f_12012_ = of("f_12012_");
    public static final SoundEvent f_12019_ = of("f_12019_");
    public static final SoundEvent f_12057_ = of("f_12057_");
    public static final SoundEvent f_12058_ = of("f_12058_");
    public static final SoundEvent f_12311_ = of("f_12311_");
    public static final SoundEvent f_12312_ = of("f_12312_");
    public static final SoundEvent f_12317_ = of("f_12317_");
    public static final SoundEvent f_12346_ = of("f_12346_");
    public static final SoundEvent f_12347_ = of("f_12347_");
    public static final SoundEvent f_12384_ = of("f_12384_");
    public static final SoundEvent f_12473_ = of("f_12473_");
    public static final SoundEvent f_144052_ = of("f_144052_");
    public static final SoundEvent f_144242_ = of("f_144242_");
    public static final SoundEvent f_144243_ = of("f_144243_");
    public static final SoundEvent f_215734_ = of("f_215734_");
    public static final SoundEvent f_215740_ = of("f_215740_");
    public static final SoundEvent f_215774_ = of("f_215774_");

    /**
     * Registers each sound as a variable-range event under minecraft:<path>. The f_ fields pass
     * their own field name as the path, whereas each of the game's constants carries its sound's
     * real id.
     */
    private static SoundEvent of(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        SoundEvent sound = SoundEvent.m_262824_(id);
        BuiltInRegistries.SOUND_EVENT.register(ResourceKey.m_135785_(Registries.f_256840_, id), sound);
        return sound;
    }
}
