package dev.mivaren.client;

/**
 * One sound event and one gain value per hammer cue.
 */
public enum HammerSoundProfile {
    SWOOSH("hammer_swing", 0.58F),
    RIDGE_SWOOSH("hammer_ridge_swing", 0.58F),
    HIT("hammer_hit", 0.60F),
    STONE("hammer_impact_hard", 0.62F),
    EARTH("hammer_impact_soft", 0.60F),
    HEAVY_HIT("hammer_heavy_hit", 0.65F),
    HEAVY_STONE("hammer_heavy_hard", 0.70F),
    HEAVY_EARTH("hammer_heavy_soft", 0.66F),
    ROCKS("hammer_rumble", 0.24F);

    public final String event;
    private final float gain;

    HammerSoundProfile(String event, float gain) {
        this.event = event;
        this.gain = gain;
    }

    /**
     * Kind 0 is a swing, 1 to 4 are impact cues; anything else throws. Only a ridge swing's first
     * contact upgrades an impact to its heavy variant.
     */
    public static HammerSoundProfile select(int kind, boolean ridge, boolean firstContact) {
        boolean heavy = ridge && firstContact;
        return switch (kind) {
            case 0 -> ridge ? RIDGE_SWOOSH : SWOOSH;
            case 1 -> heavy ? HEAVY_HIT : HIT;
            case 2 -> heavy ? HEAVY_STONE : STONE;
            case 3 -> heavy ? HEAVY_EARTH : EARTH;
            case 4 -> ROCKS;
            default -> throw new IllegalArgumentException("Unknown hammer cue: " + kind);
        };
    }

    /** Impacts after the first contact play quieter; swings and the rumble always play at full gain. */
    public float volume(boolean firstContact) {
        // Example: HIT after first contact plays at 0.60 × 0.55 = 0.33.
        return gain * (firstContact || this == SWOOSH || this == RIDGE_SWOOSH || this == ROCKS ? 1F : 0.55F);
    }
}
