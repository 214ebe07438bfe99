package dev.mivaren.client;

/**
 * Layout and timing of the 16-frame eye flame strip and its embers.
 */
public final class BerserkerFlameAnimation {
    public static final int FRAMES = 16;

    public static final float EYE_X = 1.81F, EYE_Y = -4.48F, EYE_Z = -4.72F;
    public static final float WIDTH = 4.15F, HEIGHT = 4.35F;
    public static final float OUTWARD_YAW = 12.0F;
    public static final float UV_INSET = 0.002F;

    private static final float CORE_U = 0.12349398F;
    private static final float CORE_V = 0.90788156F;

    private BerserkerFlameAnimation() {}

    /** Horizontal offset of a texture U coordinate from the flame core, scaled to the flame width. */
    public static float mainX(float u) { return (u - CORE_U) * WIDTH; }

    /** Vertical offset of a texture V coordinate from the flame core, scaled to the flame height. */
    public static float mainY(float v) { return (v - CORE_V) * HEIGHT; }

    /** Animation frame, advancing every two ticks and staggered per entity. */
    public static int frame(float ageTicks, int entityId) {
        // floorMod keeps the frame in 0 to 15 even for negative ids or ages.
        return Math.floorMod((int) Math.floor(ageTicks * 0.50F) + entityId, FRAMES);
    }

    /** Position in [0, 1) of one ember's cycle, offset per entity and ember. */
    public static float emberPhase(float ageTicks, int entityId, int emberId) {
        // Each ember has its own period: 29 ticks for ember 0, plus 7 per further ember, so embers
        // drift out of sync.
        float cycleTicks = 29 + emberId * 7;
        double local = ageTicks + Math.floorMod(entityId, 37) + emberId * 11;
        // Fractional part of local over one cycle, giving a value in [0, 1) for negative ages too.
        return (float) ((local - Math.floor(local / cycleTicks) * cycleTicks) / cycleTicks);
    }

    /** Alpha rises and falls over the first 76% of the cycle and stays transparent after that. */
    public static int emberAlpha(float phase) {
        // Peak alpha 195 at phase 0.38.
        return phase >= 0.76F ? 0 : Math.round(195.0F * (float) Math.sin(Math.PI * phase / 0.76F));
    }
}
