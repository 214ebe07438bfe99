/*
 * Pure math for a mask's animation, with every Pose channel clamped to 0..1 and NaN turned into 0.
 * Deployment times a toggled lock and pins motion over tick time. VentTrack steps a sprint-driven
 * vent level one tick at a time. impact derives a short pulse from hurt timers.
 */
package dev.mivaren.client;

public final class TitanMaskAnimation {
  public static final int LOCK_TICKS = 18, RELEASE_TICKS = 14, SPRINT_WARMUP = 20;

  public record Pose(float lock, float pins, float vents, float impact) {
    public static final Pose IDLE = new Pose(0, 0, 0, 0);

    public Pose {
      lock = clamp(lock);
      pins = clamp(pins);
      vents = clamp(vents);
      impact = clamp(impact);
    }
  }

  public record Motion(float lock, float pins) {
    public static final Motion IDLE = new Motion(0, 0);
  }

  private TitanMaskAnimation() {
  }

  public static float clamp(float x) {
    return Float.isFinite(x) ? Math.max(0, Math.min(1, x)) : 0;
  }

  public static float smooth(float x) {
    x = clamp(x);
    return x * x * (3 - 2 * x);
  }

  private static float mix(float a, float b, float t) {
    return a + (b - a) * t;
  }

  public static final class Deployment {
    private float start, fromLock, fromPins;
    private boolean requested, present;

    /**
     * Sampling before flipping makes a reversal start from the current motion, so a toggle
     * mid-travel does not snap.
     */
    public void toggle(float now) {
      Motion current = sample(now);
      requested = !requested;
      present = true;
      start = now;
      fromLock = current.lock();
      fromPins = current.pins();
    }

    public boolean requested() {
      return requested;
    }

    public boolean present() {
      return present;
    }

    public boolean powered(float now) {
      return present && requested && now - start >= LOCK_TICKS;
    }

    public void tick(float now) {
      if (present && !requested && now - start >= RELEASE_TICKS)
        reset();
    }

    public Motion sample(float now) {
      if (!present)
        return Motion.IDLE;
      // t spans LOCK_TICKS when deploying or RELEASE_TICKS when retracting. The lock travels
      // during t 0.18..0.80, while the pins rise over 0..0.18 and drop back to 0 over 0.78..1.
      // Example: 9 ticks into a lock from 0 gives t=0.5, travel=smooth(0.516)≈0.52 and lock≈0.52.
      float t = clamp((now - start) / (requested ? LOCK_TICKS : RELEASE_TICKS));
      float travel = smooth((t - .18f) / .62f);
      float lock = mix(fromLock, requested ? 1 : 0, travel);
      float pins = mix(fromPins, 1, smooth(t / .18f)) * (1 - smooth((t - .78f) / .22f));
      return new Motion(lock, pins);
    }

    public void reset() {
      requested = present = false;
      start = fromLock = fromPins = 0;
    }

    void capturePowered(float now) {
      reset();
      toggle(now - LOCK_TICKS);
    }
  }

  public static final class VentTrack {
    private int lastTick = Integer.MIN_VALUE, warmup;
    private float previous, current;

    /**
     * The first call, or a tick earlier than the last, resets to zero. Otherwise each elapsed
     * tick, at most 100, steps the level. The target becomes 1 only after SPRINT_WARMUP
     * consecutive sprinting ticks; the level then climbs 1/16 per tick but falls 1/32, and a
     * repeated tick changes nothing.
     */
    public void observe(int tick, boolean sprinting) {
      if (lastTick != Integer.MIN_VALUE && tick >= lastTick) {
        int elapsed = Math.min(100, tick - lastTick);
        for (int i = 0; i < elapsed; i++) {
          previous = current;
          warmup = sprinting ? Math.min(SPRINT_WARMUP, warmup + 1) : 0;
          float target = warmup >= SPRINT_WARMUP ? 1 : 0;
          float step = target > current ? .0625f : .03125f;
          current = target > current ? Math.min(target, current + step) : Math.max(target, current - step);
        }
        lastTick = tick;
      } else {
        lastTick = tick;
        warmup = 0;
        previous = current = 0;
      }
    }

    public float sample(float partial) {
      return smooth(mix(previous, current, clamp(partial)));
    }
  }

  /**
   * age is ticks since the hit plus partial, so the pulse rises over 1.5 ticks and is 0 again from
   * age 7.
   */
  public static float impact(int hurtTime, int duration, float partial) {
    if (hurtTime <= 0 || duration <= 0)
      return 0;
    float age = Math.max(0, duration - hurtTime + clamp(partial));
    return smooth(age / 1.5f) * (1 - smooth((age - 1.5f) / 5.5f));
  }
}
