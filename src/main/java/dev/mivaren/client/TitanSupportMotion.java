/*
 * Computes the support arm's pose during an alternating punch: a weight that eases in early in the
 * action and back out near its end, and a fixed joint mirrored to the arm index opposite
 * `worldArm`.
 */
package dev.mivaren.client;

import dev.mivaren.mechanic.TitanCombat;

import net.minecraft.util.Mth;

final class TitanSupportMotion {
  record Frame(float weight, TitanPunchMotion.Joint joint) {}

  private TitanSupportMotion() {}

  static Frame sample(TitanCombat.Action action, float progress) {
    if (!TitanPunchMotion.applies(action)) throw new IllegalArgumentException("Not an alternating punch: " + action);
    boolean left = action == TitanCombat.Action.PUNCH_LEFT;
    float duration = left ? 16F : 19F;
    float t = Mth.m_14036_(progress, 0F, 1F) * duration;
    float lift = ease(t / (left ? 5.2F : 7.4F));
    // Settling starts at tick 8.5 of 16 for the left punch and 11.5 of 19 for the right one. For a
    // left punch at t = 12.25, settle = ease(0.5) = 0.5.
    float settle = ease((t - (left ? 8.5F : 11.5F)) / (duration - (left ? 8.5F : 11.5F)));
    int support = 1 - TitanPunchMotion.worldArm(action);
    int side = support == 0 ? -1 : 1;
    return new Frame(lift * (1F - settle), new TitanPunchMotion.Joint(-0.26F, side * 0.025F, -side * 0.085F, -0.52F));
  }

  private static float ease(float x) {
    x = Mth.m_14036_(x, 0F, 1F);
    // Quintic smootherstep, 6x^5 - 15x^4 + 10x^3, which is flat in slope and curvature at both
    // ends. For example, ease(0.5) = 0.5.
    return x * x * x * (x * (x * 6F - 15F) + 10F);
  }
}
