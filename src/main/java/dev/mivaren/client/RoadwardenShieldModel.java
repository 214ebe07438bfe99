/*
 * Builds a kite-shaped shield out of axis-aligned boxes, each one a named child of a single shield
 * part. attachTo stacks steel bands with a wooden backing, lays an inset painted field on the
 * front, and adds rim fittings, an emblem of ivory strips over darker shadow strips, and grip
 * hardware on the back. createLayer wraps the result in a fresh 256x256 mesh. box picks each
 * cube's texture corner from a material index, and pair adds a copy mirrored across x = 0, so most
 * fittings are declared only once.
 */
package dev.mivaren.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Pieced steel-and-wood shield with a painted field, a road emblem, rim fittings and back straps. */
public final class RoadwardenShieldModel {
    public static final float DISPLAY_SCALE = 1.2F;

    /**
     * Material indices into the 4-wide tile grid that box reads: column is index % 4 and row is
     * index / 4, so MID_STEEL (10) is column 2, row 2.
     */
    private static final int STEEL = 2, EDGE = 3, IRON = 4, BRASS = 5, LEATHER = 6, RED = 7, MID_STEEL = 10;
    private static final int DARK_RED = 12, IVORY = 13, WOOD = 15;

    private RoadwardenShieldModel() {
    }

    /**
     * Hangs every piece off one new child named by the caller, so a caller can place the whole
     * shield with its own pose under any parent.
     */
    public static PartDefinition attachTo(PartDefinition root, String name, PartPose pose) {
        var shield = root.m_171599_(name, CubeListBuilder.m_171558_(), pose);

        // Rows are {half width, top y, height}, centred on x = 0 and running from top to bottom.
        // Each band ends where the next begins (row 2: -5.80 + 4.10 = -1.70, the top of row 3),
        // and the bands narrow towards the point.
        float[][] shells = {
                {3.75F, -6.90F, 0.55F},
                {4.50F, -6.35F, 0.55F},
                {5.10F, -5.80F, 4.10F},
                {4.75F, -1.70F, 3.40F},
                {4.25F, 1.70F, 1.80F},
                {3.45F, 3.50F, 1.60F},
                {2.55F, 5.10F, 1.35F},
                {1.55F, 6.45F, 1.10F},
                {0.65F, 7.55F, 0.95F}
        };
        for (int i = 0; i < shells.length; i++) {
            float halfWidth = shells[i][0];
            float top = shells[i][1];
            float height = shells[i][2];
            // The steel runs from z -0.38 to 0.50. The wood behind it runs from -0.44 to -0.28 and
            // is inset 0.25 at each side and 0.02 at top and bottom. Row 0, for example, gives
            // 7.50 of steel and 7.00 of wood.
            box(shield, "steel_shell_" + i, STEEL, -halfWidth, top, -0.38F, halfWidth * 2.0F, height, 0.88F);
            box(shield, "wood_back_" + i, WOOD, -halfWidth + 0.25F, top + 0.02F, -0.44F,
                    halfWidth * 2.0F - 0.5F, height - 0.04F, 0.16F);
        }

        // Same row layout as the shells, but each row is narrower than its band (4.35 against
        // 4.75), so about 0.40 of steel shows round the paint. The face spans z 0.47 to 0.61,
        // standing 0.11 in front of the steel.
        float[][] painted = {
                {3.35F, -6.23F, 0.40F},
                {4.70F, -5.75F, 3.98F},
                {4.35F, -1.70F, 3.40F},
                {3.80F, 1.70F, 1.80F},
                {3.05F, 3.50F, 1.60F},
                {2.15F, 5.10F, 1.35F},
                {1.18F, 6.45F, 1.10F}
        };
        for (int i = 0; i < painted.length; i++) {
            float halfWidth = painted[i][0];
            float top = painted[i][1];
            float height = painted[i][2];
            box(shield, "painted_field_" + i, RED, -halfWidth, top, 0.47F,
                    halfWidth * 2.0F, height, 0.14F);
        }

        box(shield, "top_shoe", EDGE, -3.72F, -6.87F, 0.51F, 7.44F, 0.29F, 0.23F);
        pair(shield, "shoulder_shoe", MID_STEEL, 3.68F, -6.20F, 0.50F, 0.73F, 1.14F, 0.30F);
        pair(shield, "upper_rim", MID_STEEL, 4.30F, -5.52F, 0.49F, 0.72F, 2.58F, 0.32F);
        pair(shield, "middle_rim", MID_STEEL, 3.86F, -1.45F, 0.49F, 0.72F, 2.20F, 0.32F);
        pair(shield, "lower_rim", MID_STEEL, 2.92F, 3.58F, 0.49F, 0.50F, 1.42F, 0.32F);
        pair(shield, "point_flank", MID_STEEL, 2.03F, 5.28F, 0.49F, 0.48F, 1.08F, 0.31F);
        pair(shield, "shoulder_rivet", BRASS, 4.07F, -5.57F, 0.78F, 0.24F, 0.24F, 0.15F);
        pair(shield, "middle_rivet", BRASS, 4.43F, -0.93F, 0.78F, 0.23F, 0.23F, 0.15F);
        pair(shield, "lower_rivet", BRASS, 3.50F, 4.12F, 0.75F, 0.22F, 0.22F, 0.15F);
        box(shield, "bottom_shoe", MID_STEEL, -1.16F, 7.55F, 0.48F, 2.32F, 0.80F, 0.34F);
        box(shield, "bottom_shoe_face", STEEL, -0.89F, 7.72F, 0.81F, 1.78F, 0.54F, 0.15F);
        box(shield, "point_cap", EDGE, -0.61F, 8.28F, 0.80F, 1.22F, 0.22F, 0.17F);

        // Each shadow strip lies on the paint face (0.61 to 0.69) and is larger than the ivory
        // strip on top of it (0.69 to 0.79). The spine's shadow is 1.02 wide against 0.76, leaving
        // a 0.13 dark border on each side.
        box(shield, "way_spine_shadow", IRON, -0.51F, -1.94F, 0.61F, 1.02F, 7.72F, 0.08F);
        box(shield, "way_spine", IVORY, -0.38F, -1.82F, 0.69F, 0.76F, 7.44F, 0.10F);
        pair(shield, "way_fork_inner_shadow", IRON, 0.38F, -2.21F, 0.61F, 1.17F, 0.70F, 0.08F);
        pair(shield, "way_fork_inner", IVORY, 0.38F, -2.11F, 0.69F, 1.04F, 0.52F, 0.10F);
        pair(shield, "way_fork_riser_shadow", IRON, 1.17F, -3.31F, 0.61F, 0.70F, 1.40F, 0.08F);
        pair(shield, "way_fork_riser", IVORY, 1.28F, -3.19F, 0.69F, 0.52F, 1.20F, 0.10F);
        pair(shield, "way_fork_outer_shadow", IRON, 1.76F, -3.60F, 0.61F, 1.08F, 0.68F, 0.08F);
        pair(shield, "way_fork_outer", IVORY, 1.76F, -3.49F, 0.69F, 0.96F, 0.50F, 0.10F);
        pair(shield, "way_fork_tip_shadow", IRON, 2.39F, -4.95F, 0.61F, 0.70F, 1.60F, 0.08F);
        pair(shield, "way_fork_tip", IVORY, 2.49F, -4.82F, 0.69F, 0.51F, 1.38F, 0.10F);

        // Bed, plate and stud stack outward: 0.79 to 0.89, then 0.89 to 1.06, then 1.06 to 1.19.
        box(shield, "mile_marker_bed", IRON, -0.82F, 2.16F, 0.79F, 1.64F, 1.78F, 0.10F);
        box(shield, "mile_marker", STEEL, -0.65F, 2.30F, 0.89F, 1.30F, 1.50F, 0.17F);
        box(shield, "mile_marker_stud", BRASS, -0.14F, 2.88F, 1.06F, 0.28F, 0.28F, 0.13F);

        pair(shield, "upper_repair", MID_STEEL, 3.45F, -4.42F, 0.61F, 0.65F, 0.18F, 0.12F);
        pair(shield, "paint_scuff", DARK_RED, 3.46F, 0.61F, 0.615F, 0.48F, 0.13F, 0.04F);
        pair(shield, "lower_paint_chip", WOOD, 1.47F, 5.91F, 0.615F, 0.42F, 0.13F, 0.04F);
        // Negative z puts these pieces on the back. The seam lies over the wood backing, and the
        // grip parts below sit further back, down to -1.51.
        pair(shield, "board_seam", LEATHER, 2.04F, -5.60F, -0.47F, 0.10F, 8.56F, 0.06F);
        box(shield, "back_batten_upper", IRON, -4.16F, -4.55F, -0.65F, 8.32F, 0.48F, 0.26F);
        box(shield, "back_batten_lower", IRON, -3.48F, 2.45F, -0.65F, 6.96F, 0.48F, 0.26F);

        pair(shield, "grip_mount", MID_STEEL, 1.27F, -0.57F, -1.31F, 0.43F, 1.14F, 0.90F);
        box(shield, "handgrip", LEATHER, -1.44F, -0.29F, -1.51F, 2.88F, 0.58F, 0.43F);
        pair(shield, "forearm_strap_anchor", LEATHER, 2.01F, 1.19F, -1.20F, 0.38F, 0.84F, 0.77F);
        box(shield, "forearm_strap", LEATHER, -2.24F, 1.30F, -1.48F, 4.48F, 0.62F, 0.34F);
        pair(shield, "strap_rivet", BRASS, 2.08F, 1.41F, -1.27F, 0.23F, 0.23F, 0.13F);
        return shield;
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Builds a standalone shield under the mesh root. The 256x256 size matches the 4x64 tile
        // grid in box.
        attachTo(mesh.m_171576_(), "shield", PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    // Each material is a 64x64 tile in a 4-wide grid on the 256x256 texture.
    private static void box(PartDefinition parent, String name, int tile, float x, float y, float z,
                            float width, float height, float depth) {
        // The UV corner is 2 texels inside the material's tile. WOOD (15) maps to (3*64+2, 3*64+2)
        // = (194, 194), and RED (7) maps to (194, 66).
        parent.m_171599_(name,
                CubeListBuilder.m_171558_().m_171514_(tile % 4 * 64 + 2, tile / 4 * 64 + 2)
                        .m_171481_(x, y, z, width, height, depth),
                PartPose.f_171404_);
    }

    private static void pair(PartDefinition parent, String name, int tile, float x, float y, float z,
                             float width, float height, float depth) {
        box(parent, name + "_l", tile, x, y, z, width, height, depth);
        // The mirrored copy spans [-x - width, -x], the reflection of [x, x + width].
        // shoulder_rivet covers 4.07 to 4.31 on one side and -4.31 to -4.07 on the other.
        box(parent, name + "_r", tile, -x - width, y, z, width, height, depth);
    }
}
