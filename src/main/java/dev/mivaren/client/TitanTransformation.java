/*
 * Tracks a deploy/retract animation as a 0..1 progress curve driven by caller-supplied time.
 * `toggle` samples the current progress and slope, flips the request, and starts a new cubic
 * Hermite segment from that state, so reversing mid-way stays smooth. `tick` clears a finished
 * retraction, and `capture` pins progress at a fixed phase.
 */
package dev.mivaren.client;

public final class TitanTransformation {
  public static final float DEPLOY_TICKS = 38F;
  public static final float RETURN_TICKS = 28F;
  private boolean present;
  private boolean requested;
  private float start;
  private float from;
  private float velocity;
  private float duration;

  public boolean present() { return present; }
  public boolean requested() { return requested; }

  public void toggle(float now) {
    float progress = sample(now);
    float speed = speed(now);
    requested = !requested;
    present = true;
    start = now;
    from = progress;
    velocity = speed;
    // Duration scales with the distance left to travel, with a floor of 8 ticks. For example,
    // deploying from 0.5 takes 0.5 * 38 = 19 ticks.
    duration = Math.max(8F, Math.abs((requested ? 1 : 0) - progress) * (requested ? DEPLOY_TICKS : RETURN_TICKS));
  }

  public float sample(float now) {
    if (!present) return 0F;
    float t = clamp((now - start) / duration);
    float target = requested ? 1F : 0F;
    // Hermite blend from `from` with start slope `velocity` to the target with zero end slope.
    // `velocity` is per tick, so it is scaled by `duration` to fit the normalised t.
    return clamp((2F * t * t * t - 3F * t * t + 1F) * from + (t * t * t - 2F * t * t + t) * duration * velocity + (-2F * t * t * t + 3F * t * t) * target);
  }

  public float speed(float now) {
    if (!present || now < start || now >= start + duration) return 0F;
    float t = (now - start) / duration;
    float target = requested ? 1F : 0F;
    float raw = (2F * t * t * t - 3F * t * t + 1F) * from + (t * t * t - 2F * t * t + t) * duration * velocity + (-2F * t * t * t + 3F * t * t) * target;
    // Once the unclamped curve reaches 0 or 1, `sample` clamps there, so the slope is reported as
    // 0.
    if (raw <= 0F || raw >= 1F) return 0F;
    return ((6F * t * t - 6F * t) * from + (3F * t * t - 4F * t + 1F) * duration * velocity + (-6F * t * t + 6F * t) * target) / duration;
  }

  public boolean powered(float now) { return requested && sample(now) >= 1F; }

  public void tick(float now) {
    // Only a finished retraction resets. A completed deploy stays present at 1.
    if (present && !requested && now >= start + duration) reset();
  }

  public void reset() {
    requested = false;
    present = false;
    velocity = from = start = 0F;
    duration = 1F;
  }

  void capture(float phase) {
    present = true;
    requested = phase >= 1F;
    from = clamp(phase);
    velocity = 0F;
    // `start` sits far in the future, so t clamps to 0 and `sample` returns `from` until the next
    // `toggle`. `speed` also returns 0 because now < start.
    start = Float.MAX_VALUE / 2F;
    duration = 1F;
  }

  /**
   * NaN and infinite inputs map to 0.
   */
  public static float clamp(float x) { return Float.isFinite(x) ? Math.max(0F, Math.min(1F, x)) : 0F; }

  public static float stage(float p, float begin, float end) {
    float t = clamp((p - begin) / (end - begin));
    // Smoothstep of p across [begin, end], 0 before and 1 after.
    return t * t * (3F - 2F * t);
  }

  public static float pulse(float p, float begin, float peak, float end) {
    return stage(p, begin, peak) * (1F - stage(p, peak, end));
  }

  public static TitanMaskAnimation.Motion mask(float p) {
    return new TitanMaskAnimation.Motion(stage(p, 0F, 0.23F), pulse(p, 0F, 0.06F, 0.23F));
  }
}
