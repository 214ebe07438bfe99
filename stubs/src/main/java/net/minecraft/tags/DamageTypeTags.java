// Stand-in for the host class net.minecraft.tags.DamageTypeTags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> f_268524_ = create("is_projectile");
    public static final TagKey<DamageType> f_268490_ = create("bypasses_armor");
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    /**
     * This and the next six tags use the field name as path, unlike the game's named damage type
     * tags.
     */
    public static final TagKey<DamageType> f_268419_ = create("f_268419_");
    public static final TagKey<DamageType> f_268549_ = create("f_268549_");
    public static final TagKey<DamageType> f_268581_ = create("f_268581_");
    public static final TagKey<DamageType> f_268725_ = create("f_268725_");
    public static final TagKey<DamageType> f_268738_ = create("f_268738_");
    public static final TagKey<DamageType> f_268745_ = create("f_268745_");
    public static final TagKey<DamageType> f_273918_ = create("f_273918_");
    public static final TagKey<DamageType> f_276146_ = create("bypasses_shield");

    private static TagKey<DamageType> create(String path) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }
}
