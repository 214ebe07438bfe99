/*
 * Builds model cubes whose faces sample a 1024-pixel normal-map atlas instead of the vanilla
 * texture. The atlas has 256-pixel banks, four per row, one per material, and each bank is split
 * into 4x4 patches of 64 pixels chosen by a fade step. The Cube constructor captures the vanilla
 * cube's vertices once, picks a patch rectangle per face from its rotated direction and aspect,
 * and stores fixed UVs. Rendering then transforms those stored points and normals and multiplies
 * the vertex colour by an optional tint.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.RenderCompat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TitanNormalSurface {
  public static final int SIZE = 1024, BANK = 256, PATCH = 64;
  public static final int FRONT = 0, WIDE = 1, TALL = 2, SIDE = 3, SIDE_WIDE = 4, SIDE_TALL = 5, TOP = 6, BOTTOM = 7,
      FLAT = 8, QUIET_FRONT = 9, QUIET_SIDE = 10;

  /**
   * Indexed by the patch constants FRONT through QUIET_SIDE, each entry is {x, y, width, height}
   * in pixels inside a 64-pixel patch.
   */
  private static final int[][] RECTS = {
      {1, 1, 14, 14}, {17, 1, 28, 14}, {49, 1, 14, 28}, {1, 17, 14, 14}, {17, 33, 28, 14}, {1, 33, 14, 28},
      {17, 49, 28, 14}, {33, 17, 12, 12}, {49, 33, 14, 14}, {49, 49, 14, 14}, {17, 17, 5, 14}
  };

  private TitanNormalSurface() {
  }

  /**
   * Returns a copy so callers cannot alter the shared table.
   */
  public static int[] rectangle(int patch) {
    return RECTS[patch].clone();
  }

  /**
   * Example: material 5, fade 6, pixel 10 gives u = (256 + 128 + 10)/1024 = 394/1024 and v = (256
   * + 64 + 10)/1024 = 330/1024.
   */
  public static float u(int material, float pixel, int fade) {
    return (material % 4 * 256 + fade % 4 * 64 + pixel) / 1024f;
  }

  public static float v(int material, float pixel, int fade) {
    return (material / 4 * 256 + fade / 4 * 64 + pixel) / 1024f;
  }

  /**
   * Gives the pixel offset within a material's bank, still including the fade patch offset.
   */
  public static float local(float uv) {
    return uv * 1024f % 256f;
  }

  /**
   * Maps progress 0..1 onto 16 steps, one per patch in a bank's 4x4 grid.
   */
  public static int fade(float progress) {
    return MathCompat.clamp(java.lang.Math.round(progress * 15f), 0, 15);
  }

  public static float strength(int material) {
    return switch (material) {
      case TALL, SIDE, SIDE_TALL, QUIET_SIDE -> 1;
      case TOP -> 0.48f;
      default -> 0;
    };
  }

  public record Surface(int material, float[][] points, float[][] uv, float nx, float ny, float nz) {
  }

  public static final class Cube extends ModelPart.Cube {
    private final List<Surface> surfaces;
    private final int tint;

    public List<Surface> surfaces() {
      return surfaces;
    }

    public int tint() {
      return tint;
    }

    public Cube(String name, int material, float x, float y, float z, float w, float h, float d, Quaternionf o) {
      this(name, material, x, y, z, w, h, d, o, -1);
    }

    public Cube(String name, int material, float x, float y, float z, float w, float h, float d, Quaternionf o,
        int tint) {
      super(material % 4 * 64 + 2, material / 4 * 64 + 2, x, y, z, w, h, d, 0, 0, 0, false, 256, 256,
          EnumSet.allOf(Direction.class));
      this.tint = tint;
      // Render the vanilla cube once to collect its face vertices (in pixel units) and normals.
      var raw = new ArrayList<float[]>();
      super.m_171332_(new PoseStack().m_85850_(), new VertexConsumer() {
        public VertexConsumer m_5483_(double a, double b, double c) {
          return this;
        }

        public VertexConsumer m_6122_(int a, int b, int c, int d) {
          return this;
        }

        public VertexConsumer m_7421_(float a, float b) {
          return this;
        }

        public VertexConsumer m_7122_(int a, int b) {
          return this;
        }

        public VertexConsumer m_7120_(int a, int b) {
          return this;
        }

        public VertexConsumer m_5601_(float a, float b, float c) {
          return this;
        }

        public void m_5752_() {
        }

        public void m_7404_(int a, int b, int c, int d) {
        }

        public void m_141991_() {
        }

        public void m_5954_(float px, float py, float pz, float cr, float cg, float cb, float ca, float u, float v,
            int overlay, int light, float nx, float ny, float nz) {
          RenderCompat.pack(cr, cg, cb, ca);
          raw.add(new float[] { px * 16, py * 16, pz * 16, nx, ny, nz });
        }
      }, 0, 0, RenderCompat.red(-1), RenderCompat.green(-1), RenderCompat.blue(-1), RenderCompat.alpha(-1));
      var result = new ArrayList<Surface>(6);
      // Faces count as quiet for thin cubes (width or height under 1.25), for QUIET_SIDE, or for
      // the listed name prefixes.
      boolean quiet = material == QUIET_SIDE || java.lang.Math.min(w, h) < 1.25f || name.startsWith("jaw_clamp")
          || name.startsWith("gill_") || name.startsWith("forehead_side_step");
      for (int face = 0; face < 6; face++) {
        // Indexing by face*4 relies on the capture emitting four consecutive vertices per face for
        // all six directions.
        float[] first = raw.get(face * 4);
        var normal = new Vector3f(first[3], first[4], first[5]);
        var outward = new Vector3f(normal).rotate(o);
        // Face extent is in cube units: faces with an x normal span depth by height, and y-facing
        // faces span width by depth. Example: a SIDE cube with w 4, h 2, d 8 has an x-facing face
        // of 8 by 2, ratio 4, which becomes SIDE_WIDE when it is not facing along z.
        float fw = normal.x != 0 ? d : w, fh = normal.y != 0 ? d : h;
        // Pick the normal-map patch from the face's orientation and aspect ratio.
        int patch;
        // Tiny faces and five materials always use FLAT. The checks below run in order, so quiet
        // faces never reach the top, bottom or aspect cases.
        boolean miniature = java.lang.Math.max(fw, fh) < 0.8f || material == FRONT || material == WIDE
            || material == SIDE_WIDE || material == BOTTOM || material == QUIET_FRONT;
        if (miniature)
          patch = FLAT;
        else if (quiet)
          patch = (outward.y < -.7f || java.lang.Math.abs(outward.z) > .7f) ? QUIET_FRONT : QUIET_SIDE;
        else if (outward.y < -.7f)
          patch = TOP;
        else if (outward.y > .7f)
          patch = BOTTOM;
        else
          patch = java.lang.Math.abs(outward.z) > .7f ? (fw / fh > 1.8f ? WIDE : fw / fh < .56f ? TALL : FRONT)
              : (fw / fh > 1.8f ? SIDE_WIDE : fw / fh < .56f ? SIDE_TALL : SIDE);
        int[] rect = RECTS[patch];
        float[][] points = new float[4][3], uv = new float[4][2];
        var projected = new Vector3f[4];
        // Projects the rotated corners onto the two axes across the face and keeps their bounding
        // box; the starting bounds assume coordinates within ±100 pixels.
        float u0 = 100, u1 = -100, v0 = 100, v1 = -100;
        for (int j = 0; j < 4; j++) {
          float[] p = raw.get(face * 4 + j);
          points[j] = new float[] { p[0], p[1], p[2] };
          var tp = new Vector3f(p[0], p[1], p[2]).rotate(o);
          float pu = java.lang.Math.abs(outward.x) > .7f ? tp.z : tp.x;
          float pv = java.lang.Math.abs(outward.y) > .7f ? tp.z : tp.y;
          projected[j] = new Vector3f(pu, pv, 0);
          u0 = java.lang.Math.min(u0, pu);
          u1 = java.lang.Math.max(u1, pu);
          v0 = java.lang.Math.min(v0, pv);
          v1 = java.lang.Math.max(v1, pv);
        }
        for (int j = 0; j < 4; j++) {
          // Normalised to 0..1, with a floor on the extent so a flat projection does not divide by
          // zero, then inset 0.01 pixel from each rect edge at fade 0. Example: FRONT at pu 1
          // gives 1 + 0.01 + 13.98 = 14.99 pixels.
          float pu = (projected[j].x - u0) / java.lang.Math.max(.00001f, u1 - u0);
          float pv = (projected[j].y - v0) / java.lang.Math.max(.00001f, v1 - v0);
          uv[j][0] = u(material, rect[0] + .01f + pu * (rect[2] - .02f), 0);
          uv[j][1] = v(material, rect[1] + .01f + pv * (rect[3] - .02f), 0);
        }
        // Stores the unrotated vertices and normal; the rotation only chooses and lays out the
        // patch.
        result.add(new Surface(material, points, uv, normal.x, normal.y, normal.z));
      }
      surfaces = List.copyOf(result);
    }

    /**
     * Overrides the draw call the constructor made on super. Stored pixel positions are scaled by
     * 1/16 and transformed by the pose, and normals go through its m_252943_ matrix. Each vertex
     * gets its precomputed UV and the tinted colour.
     */
    @Override
    public void m_171332_(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, float portR, float portG,
        float portB, float portA) {
      int color = RenderCompat.pack(portR, portG, portB, portA);
      color = multiplyTint(color, tint);
      var pos = new Vector3f();
      var normal = new Vector3f();
      for (var face : surfaces) {
        pose.m_252943_().transform(face.nx, face.ny, face.nz, normal);
        for (int i = 0; i < 4; i++) {
          float[] p = face.points[i];
          pose.m_252922_().transformPosition(p[0] / 16f, p[1] / 16f, p[2] / 16f, pos);
          out.m_5954_(pos.x, pos.y, pos.z, RenderCompat.red(color), RenderCompat.green(color),
              RenderCompat.blue(color), RenderCompat.alpha(color), face.uv[i][0], face.uv[i][1],
              overlay, light, normal.x, normal.y, normal.z);
        }
      }
    }
  }

  /**
   * A tint of -1 means none. Otherwise each ARGB channel is scaled by the tint's channel over 255;
   * for example, 200 with tint 128 gives 25600/255 = 100.
   */
  static int multiplyTint(int color, int tint) {
    if (tint == -1)
      return color;
    int a = (color >>> 24) * (tint >>> 24) / 255;
    int r = ((color >>> 16) & 255) * ((tint >>> 16) & 255) / 255;
    int g = ((color >>> 8) & 255) * ((tint >>> 8) & 255) / 255;
    int b = (color & 255) * (tint & 255) / 255;
    return (a << 24) | (r << 16) | (g << 8) | b;
  }
}
