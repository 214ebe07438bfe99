/*
 * Drives the staged appearance of a hammer model as it is summoned or recalled. Model parts are
 * sorted into pieces by name. Each piece fades in over its own window of phase age, and a trace
 * effect pulses around that window. State divides raw age by ASSEMBLY_STRETCH, so in raw time the
 * sequence runs 2.3 times longer than the listed windows.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

public final class HammerManifestation {
    public static final float ASSEMBLY_STRETCH = 2.3F;

    public enum Piece {
        HANDLE,
        SOCKET,
        CORE,
        STRIKERS,
        FITTINGS
    }

    public record State(float age, float opacity, float effect) {
        public float phaseAge() {
            return age / ASSEMBLY_STRETCH;
        }

        public float material(Piece piece) {
            return opacity * reveal(piece, phaseAge());
        }

        /**
         * The trace window opens .8 before the piece's start, never below 0, and closes 1 after
         * its end.
         */
        public float trace(Piece piece) {
            return effect * pulse(phaseAge(), Math.max(0F, start(piece) - .8F), end(piece) + 1F);
        }

        /**
         * Phase age 8 equals raw age 18.4.
         */
        public boolean finished() {
            return phaseAge() >= 8F;
        }
    }

    public static final State HIDDEN = new State(0F, 0F, 0F);

    public static State summon(float time) {
        return new State(Math.max(0F, time), 1F, 1F);
    }

    /**
     * Recall holds assembly at the source age while opacity fades between time 2 and 7 and the
     * trace fades over the first 2.5.
     */
    public static State recall(int source, float time) {
        return new State(source, 1F - ramp(time, 2F, 7F), 1F - ramp(time, 0F, 2.5F));
    }

    /**
     * The checks run in order, so a name that matches an earlier rule keeps that piece; any
     * unmatched name becomes FITTINGS.
     */
    public static Piece piece(String name) {
        if (name.startsWith("shaft_") || name.startsWith("wrapped_")
                || name.startsWith("upper_grip_") || name.contains("pommel")) {
            return Piece.HANDLE;
        }
        if (name.startsWith("neck_") || name.equals("head_socket")
                || name.equals("socket_binding")) {
            return Piece.SOCKET;
        }
        if (name.contains("impact_")) {
            return Piece.STRIKERS;
        }
        if (name.equals("hammer_central_core") || name.equals("head_top_bridge")) {
            return Piece.CORE;
        }
        return Piece.FITTINGS;
    }

    public static float start(Piece piece) {
        return switch (piece) {
            case HANDLE -> .65F;
            case SOCKET -> 1.1F;
            case CORE -> 1.55F;
            case STRIKERS -> 2.25F;
            case FITTINGS -> 3.4F;
        };
    }

    public static float end(Piece piece) {
        return switch (piece) {
            case HANDLE -> 2.7F;
            case SOCKET -> 3.2F;
            case CORE -> 3.8F;
            case STRIKERS -> 4.9F;
            case FITTINGS -> 5.6F;
        };
    }

    public static float reveal(Piece piece, float age) {
        return ramp(age, start(piece), end(piece));
    }

    public static float ramp(float time, float start, float end) {
        double progress = MathCompat.clamp(((double) time - start) / (end - start), 0D, 1D);
        return (float)MathCompat.clamp(progress * progress * progress
                * (progress * (progress * 6D - 15D) + 10D), 0D, 1D);
    }

    /**
     * Rises over the first 24 percent of the window and falls from 48 percent to the end. HANDLE's
     * trace window of 0 to 3.7 holds its peak from 0.888 to 1.776.
     */
    public static float pulse(float time, float start, float end) {
        if (time <= start || time >= end) {
            return 0F;
        }
        return ramp(time, start, start + (end - start) * .24F)
                * (1F - ramp(time, start + (end - start) * .48F, end));
    }

    private HammerManifestation() {
    }
}
