/*
 * Corrects the X rotation of each cloth band so the band stays out of a fixed torso box and, when
 * floor is set, above a floor height. solve walks the bands in order and builds each band's frame
 * from the running chain transform, which starts at the body part's transform. For each band that
 * fails the test at its current angle, it raises the angle, bisecting for the smallest passing
 * value, then advances the chain by the final angle so the next band hangs from it. safe samples
 * points on the rotated band, and rearAt casts a ray through the torso box in body space.
 */
package dev.mexer.ivorytyrant.client;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Lifts the cloth band chain out of the wearer's torso box and, when asked,
 * keeps it above the floor plane.
 */
final class RoyalClothCollision {
   /**
    * chain is the parent transform so far, base is the current band's frame before its X rotation,
    * and probe is the base tried at one angle.
    */
   private final Matrix4f chain = new Matrix4f();
   private final Matrix4f base = new Matrix4f();
   private final Matrix4f probe = new Matrix4f();
   private final Matrix4f inverseBody = new Matrix4f();
   private final Vector3f point = new Vector3f();
   private final Vector3f origin = new Vector3f();
   private final Vector3f direction = new Vector3f();
   /**
    * Box corners in body space: minimum x, y, z followed by maximum x, y, z.
    */
   private static final float[] TORSO = {-4.2F, 0.0F, -3.3F, 4.2F, 11.7F, 2.5F};

   void solve(ModelPart[] bands, ModelPart body, boolean floor) {
      transform(chain.identity(), body);
      // The inverse is taken once per solve and used by rearAt for every probe.
      inverseBody.set(chain).invert();
      for (int i = 0; i < bands.length; i++) {
         ModelPart band = bands[i];
         // X rotation is left out so safe can try different angles on the same base.
         base.set(chain)
               .translate(band.f_104200_, band.f_104201_, band.f_104202_)
               .rotateZ(band.f_104205_)
               .rotateY(band.f_104204_);
         float angle = band.f_104203_;
         if (!safe(i, angle, floor)) {
            float low = angle;
            // The search only raises the angle, by at most 1.15 radians; if even that fails the
            // band keeps its angle.
            float high = angle + 1.15F;
            if (safe(i, high, floor)) {
               // Bisect for the smallest safe angle.
               for (int j = 0; j < 9; j++) {
                  float middle = (low + high) * 0.5F;
                  if (safe(i, middle, floor)) {
                     high = middle;
                  } else {
                     low = middle;
                  }
               }
               band.f_104203_ = high;
            }
         }
         chain.set(base).rotateX(band.f_104203_);
      }
   }

   private boolean safe(int band, float angle, boolean floor) {
      probe.set(base).rotateX(angle);
      // Half width grows by 0.336 per band: about 6.87 for band 0 and 8.21 for band 8.
      float half = (11.45F + band * 2.4F * 0.14F) * 0.5F + 1.14F;
      float bottom = band == 8 ? 2.69F : 2.48F;
      if (floor) {
         for (int side = -1; side <= 1; side += 2) {
            for (int depth = 0; depth < 2; depth++) {
               probe.transformPosition(point.set(side * half, bottom, depth == 0 ? -0.62F : 0.67F));
               // A corner whose y exceeds 24 counts as through the floor.
               if (point.y > 24.0F) {
                  return false;
               }
            }
         }
      }

      // Checks three columns at x = -2, 0 and 2 over four rows, or two on the last band, each
      // needing to sit at least 0.13 beyond the torso's rear face.
      int rows = band == 8 ? 2 : 4;
      for (int x = -2; x <= 2; x += 2) {
         for (int row = 1; row <= rows; row++) {
            probe.transformPosition(point.set(x, bottom * row * 0.5F, -0.62F));
            float rear = rearAt(point.x, point.y);
            if (point.z < rear + 0.13F) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * The ray starts at (x, y, 0) along +z, so the exit distance from the slab test equals the z
    * where it leaves the torso; -100 means the ray misses the box.
    */
   private float rearAt(float x, float y) {
      inverseBody.transformPosition(origin.set(x, y, 0F));
      inverseBody.transformDirection(direction.set(0F, 0F, 1F));
      float enter = -100F;
      float exit = 100F;
      for (int axis = 0; axis < 3; axis++) {
         float o = origin.get(axis);
         float d = direction.get(axis);
         // A ray parallel to this slab misses unless its start lies inside it.
         if (Math.abs(d) < 1.0e-5F) {
            if (o < TORSO[axis] || o > TORSO[axis + 3]) {
               return -100F;
            }
         } else {
            float a = (TORSO[axis] - o) / d;
            float b = (TORSO[axis + 3] - o) / d;
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
         }
      }
      return exit >= enter ? exit : -100F;
   }

   /**
    * Applies the part's offset, then its Z, Y and X rotations in one step.
    */
   private static Matrix4f transform(Matrix4f matrix, ModelPart part) {
      return matrix.translate(part.f_104200_, part.f_104201_, part.f_104202_)
            .rotateZYX(part.f_104205_, part.f_104204_, part.f_104203_);
   }
}
