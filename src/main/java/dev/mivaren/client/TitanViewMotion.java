/*
 * Supplies first-person arm poses: a fixed guard joint mirrored by arm index, and a shove whose
 * weight loads in up to p = 0.28 and fades out from 0.58 to 1. `forward` and the joint move with
 * `drive` between 0.28 and 0.5, with `forward` going from -0.5 at drive 0 to 1.0 at drive 1.
 */
package dev.mivaren.client;

final class TitanViewMotion {
  record Shove(float weight, float forward, TitanPunchMotion.Joint joint) {}

  private TitanViewMotion() {}

  static TitanPunchMotion.Joint guard(int index) {
    int side = index == 0 ? -1 : 1;
    return new TitanPunchMotion.Joint(-1.16F, -side * 0.055F, -side * 0.115F, -0.02F);
  }

  static Shove shove(float p) {
    float load = TitanGripMotion.ramp(p, 0F, 0.28F);
    float drive = TitanGripMotion.ramp(p, 0.28F, 0.5F);
    float weight = load * (1F - TitanGripMotion.ramp(p, 0.58F, 1F));
    return new Shove(weight,
        -0.5F + 1.5F * drive,
        new TitanPunchMotion.Joint(-0.86F - 0.55F * drive, 0.05F + 0.2F * drive, -0.09F + 0.055F * drive, -0.65F + 0.47F * drive));
  }
}
