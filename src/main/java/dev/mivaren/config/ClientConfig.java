/*
 * Builds a standalone client config spec once, in the static initializer, and exposes its entries
 * through static getters that read the single VALUES instance. Entries are grouped under
 * juggernaut, hammer and graviton sections, and each push must be matched by a pop so every key
 * lands in its own section. The getters call get directly, with no fallback for a spec that is not
 * yet loaded, unlike the other config classes here.
 */
package dev.mivaren.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** Client-only presentation controls. */
public final class ClientConfig {
    /**
     * The only instance, created in the static block; every getter reads its fields.
     */
    public static final ClientConfig VALUES;
    public static final ForgeConfigSpec SPEC;

    public final ForgeConfigSpec.BooleanValue automaticShoulderCamera;
    public final ForgeConfigSpec.DoubleValue recoilIntensity;
    public final ForgeConfigSpec.DoubleValue hudVignetteIntensity;
    public final ForgeConfigSpec.DoubleValue gravitonLensingIntensity;
    public final ForgeConfigSpec.IntValue gravitonParticleQuality;
    public final ForgeConfigSpec.DoubleValue hammerImpactIntensity;

    static {
        // configure runs the private constructor with a fresh builder and returns that instance
        // paired with the spec built from it, so VALUES and SPEC describe the same entries.
        Pair<ClientConfig, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder().configure(ClientConfig::new);
        VALUES = pair.getLeft();
        SPEC = pair.getRight();
    }

    private ClientConfig(ForgeConfigSpec.Builder builder) {
        builder.push("juggernaut");
        automaticShoulderCamera = builder
                .comment("Automatically switch to the Juggernaut shoulder camera while deployed.")
                .define("automaticShoulderCamera", true);
        recoilIntensity = builder
                .comment("Visual minigun recoil multiplier. Gameplay accuracy is unchanged.")
                .defineInRange("recoilIntensity", 1.0D, 0.0D, 2.0D);
        hudVignetteIntensity = builder
                .comment("Strength of the Juggernaut helmet vignette.")
                .defineInRange("hudVignetteIntensity", 1.0D, 0.0D, 1.0D);
        // Closing juggernaut before pushing hammer keeps impactCameraIntensity out of the
        // juggernaut section.
        builder.pop();
        builder.push("hammer");
        hammerImpactIntensity = builder
                .comment("Brief visual nod on a confirmed hammer impact. Zero disables it; aiming and damage are unchanged.")
                .defineInRange("impactCameraIntensity", 1.0D, 0.0D, 1.0D);
        builder.pop();
        builder.push("graviton");
        gravitonLensingIntensity = builder
                .comment("Strength of the Graviton screen-space lensing effect. Zero disables it while retaining geometry and HUD feedback.")
                .defineInRange("lensingIntensity", 1.0D, 0.0D, 1.0D);
        // The range check keeps stored values between 0 and 2, so callers can treat the result as
        // one of exactly three levels.
        gravitonParticleQuality = builder
                .comment("Client-only Graviton particle quality: 0=minimal, 1=balanced, 2=high.")
                .defineInRange("particleQuality", 1, 0, 2);
        builder.pop();
    }

    public static boolean automaticShoulderCamera() {
        return VALUES.automaticShoulderCamera.get();
    }

    public static float recoilIntensity() {
        // Each call converts the stored double to float afresh, and nothing is cached here, so a
        // reloaded value shows on the next read.
        return VALUES.recoilIntensity.get().floatValue();
    }

    public static float hudVignetteIntensity() {
        return VALUES.hudVignetteIntensity.get().floatValue();
    }

    public static float gravitonLensingIntensity() {
        return VALUES.gravitonLensingIntensity.get().floatValue();
    }

    public static int gravitonParticleQuality() {
        return VALUES.gravitonParticleQuality.get();
    }

    public static float hammerImpactIntensity() {
        return VALUES.hammerImpactIntensity.get().floatValue();
    }
}
