/*
 * Builds the world box for a titan body or head zone at a given point; sizes ease with the
 * deployment, and the footprint grows to cover the yaw.
 */
package dev.mivaren.entity;

final class TitanHurtboxLayout {
  private TitanHurtboxLayout() {}

  static net.minecraft.world.phys.AABB boundsFor(double x, double y, double z, float yaw,
      boolean head, float deployment) {
    // Smoothstep easing of the deployment progress.
    double eased = deployment * deployment * (3d - 2d * deployment);
    // Body width at deployment 0.5, eased to 0.5, is 0.60 + 1.10 * 0.5 = 1.15.
    double width = head ? lerp(eased, 0.55, 0.92) : lerp(eased, 0.60, 1.70);
    double depth = head ? lerp(eased, 0.52, 0.82) : lerp(eased, 0.58, 0.90);
    double bottom = y + (head ? lerp(eased, 1.55, 2.20) : lerp(eased, 1.35, 1.45));
    double height = head ? lerp(eased, 0.24, 0.85) : lerp(eased, 0.43, 0.82);
    double angle = Math.toRadians(yaw);
    double cosine = Math.abs(Math.cos(angle));
    double sine = Math.abs(Math.sin(angle));
    // At yaw 90 the cosine is 0 and the sine is 1, so the half extents swap: halfX = depth / 2 and
    // halfZ = width / 2.
    double halfX = (width * cosine + depth * sine) * 0.5;
    double halfZ = (depth * cosine + width * sine) * 0.5;
    return new net.minecraft.world.phys.AABB(x - halfX, bottom, z - halfZ,
        x + halfX, bottom + height, z + halfZ);
  }

  private static double lerp(double amount, double start, double end) {
    return start + (end - start) * amount;
  }
}
