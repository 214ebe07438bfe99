/*
 * Eases a beam's eye and focus levels toward their targets once per tick and renders them between
 * ticks through a smoothstep curve.
 */
package dev.mexer.ivorytyrant;

public final class JudgeBeamEnvelope {
    private float eye;
    private float previousEye;
    private float focus;
    private float previousFocus;

    public void tick(boolean active, int stage) {
        previousEye = eye;
        previousFocus = focus;
        eye = approach(eye, active ? 1f : 0f, 0.25f);
        // Stage 3 or above aims focus at 1, stage 2 at 0.5, anything else at 0; at 0.125 per tick
        // a full rise takes 8 ticks, while eye takes 4.
        float target = active ? (stage >= 3 ? 1f : stage == 2 ? 0.5f : 0f) : 0f;
        focus = approach(focus, target, 0.125f);
    }

    public float eyes(float partial) {
        return smooth(lerp(previousEye, eye, partial));
    }

    public float focus(float partial) {
        return smooth(lerp(previousFocus, focus, partial));
    }

    /**
     * True only once eye has read zero on two consecutive ticks.
     */
    public boolean dark() {
        return eye == 0f && previousEye == 0f;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * Math.max(0f, Math.min(1f, t));
    }

    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    private static float approach(float a, float b, float step) {
        return a < b ? Math.min(b, a + step) : Math.max(b, a - step);
    }
}
