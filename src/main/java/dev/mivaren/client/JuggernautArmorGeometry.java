/*
 * Builds the box geometry of a layered armour model and gives each distinct box its own rectangle
 * in a shared texture atlas. Each builder method fills CubeListBuilders with boxes and attaches
 * them as named parts under a root or parent part. Every box goes through box(), which looks up or
 * allocates a patch keyed by material and size. The static initializer runs all builders once
 * against a throwaway mesh root, so every patch exists before frozen is set. After that, box() can
 * only reuse patches, and texturePatches() exposes them in allocation order.
 */
package dev.mivaren.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class JuggernautArmorGeometry {
    /**
     * EDGE is the inflation used by the short box() overload; the three LEGACY values are passed
     * explicitly, and only helmet() uses them.
     */
    private static final CubeDeformation EDGE = new CubeDeformation(0.012F);
    private static final CubeDeformation LEGACY_SKIN = new CubeDeformation(0.020F);
    private static final CubeDeformation LEGACY_PLATE = new CubeDeformation(0.045F);
    private static final CubeDeformation LEGACY_DETAIL = new CubeDeformation(0.015F);

    /**
     * Only the constant names matter here: box() writes m.name() into both the patch key and
     * Patch.material, so renaming a constant changes its keys and the material text of its
     * patches.
     */
    enum Mat { OLIVE, TOP, SHADE, GRAPHITE, FABRIC, STEEL, DARK_STEEL, BLACK, WHITE,
               AMBER, RED, STENCIL, GRILLE, CHEEK_NEG, CHEEK_POS, GUNMETAL, BRASS, COPPER,
               THERMAL, MASK_METAL, MASK_HOUSING, MASK_OLIVE, MASK_SOCKET, SHOULDER_MARK }

    /**
     * u and v are the top-left atlas corner of the allocated rectangle, and w, h and d are the box
     * size the rectangle was sized for.
     */
    record Patch(String material, int u, int v, float w, float h, float d) {}
    /**
     * A LinkedHashMap keeps insertion order, so texturePatches() lists patches in the order they
     * were laid out, row by row.
     */
    private static final Map<String, Patch> PATCHES = new LinkedHashMap<>();
    /**
     * nextU and nextV form the cursor for the next free spot. Every row starts at u = 2, and the
     * first row starts at v = 34, so this allocator never places a patch above v = 34.
     */
    private static int nextU = 2;
    private static int nextV = 34;
    /**
     * Tallest patch in the current row; it is added to nextV when the cursor wraps, so the next
     * row clears every patch above it.
     */
    private static int rowHeight;
    /**
     * Set once, at the end of the static initializer, and never cleared.
     */
    private static boolean frozen;

    static {
        // The mesh itself is discarded once this block ends; building it is only a way to make
        // every builder call box() so all patches get allocated.
        PartDefinition root = new MeshDefinition().m_171576_();
        helmet(root);
        torso(root);
        arms(root);
        waist(root);
        legs(root);
        boots(root);
        // Register the UV patches used by the combat forearm variants.
        combatForearm(false);
        combatForearm(true);
        // These weapon calls also run before frozen is set, so any box() calls they make can still
        // allocate patches.
        JuggernautWeaponGeometry.build(root);
        JuggernautWeaponGeometry.ammunition(root);
        // From here on, a box() call whose material and size were not seen during initialization
        // throws IllegalStateException instead of growing the atlas.
        frozen = true;
    }

    /**
     * List.copyOf returns an unmodifiable list, so callers cannot change PATCHES through it.
     * Outside class initialization, the list holds the full frozen set.
     */
    static List<Patch> texturePatches() { return List.copyOf(PATCHES.values()); }

    private JuggernautArmorGeometry() {}

    /**
     * Each part gets a fresh builder, so boxes added for one part never leak into the next.
     */
    static CubeListBuilder boxes() { return CubeListBuilder.m_171558_(); }

    /**
     * Default overload: it uses the thin EDGE inflation, and the patch is still shared with any
     * earlier box of the same material and size.
     */
    static void box(CubeListBuilder b, Mat m, float x, float y, float z,
            float w, float h, float d) {
        box(b, m, x, y, z, w, h, d, EDGE);
    }

    private static void box(CubeListBuilder b, Mat m, float x, float y, float z,
            float w, float h, float d, CubeDeformation deformation) {
        // Boxes of the same material and size share one UV patch.
        String key = m.name() + ":" + w + ":" + h + ":" + d;
        Patch patch = PATCHES.get(key);
        // A hit reuses the existing patch and skips allocation, so the cursor moves only for new
        // keys.
        if (patch == null) {
            if (frozen) throw new IllegalStateException("Unregistered armor UV: " + key);
            // The footprint is the box unwrap, 2(w+d) wide and h+d tall, rounded up with a 3-pixel
            // margin. For the helmet fabric box (8.28, 7.76, 8.16): width = ceil(32.88)+3 = 36 and
            // height = ceil(15.92)+3 = 19.
            int width = (int) Math.ceil(2 * (w + d)) + 3;
            int height = (int) Math.ceil(h + d) + 3;
            // Shelf packing: if the patch would reach u = 510, the cursor returns to u = 2 and
            // drops by the tallest patch of the finished row.
            if (nextU + width >= 510) { nextU = 2; nextV += rowHeight; rowHeight = 0; }
            // The check runs after any wrap, so it tests the row the patch will actually land in.
            // The exception aborts class initialization.
            if (nextV + height >= 510) throw new IllegalStateException("Juggernaut atlas overflow");
            patch = new Patch(m.name(), nextU, nextV, w, h, d);
            PATCHES.put(key, patch);
            // The cursor advances only after the patch is stored, so the next new key starts just
            // right of this one.
            nextU += width;
            rowHeight = Math.max(rowHeight, height);
        }
        // Every box, new or reused, passes its patch corner to m_171514_ right before m_171496_
        // adds it with the chosen deformation.
        b.m_171514_(patch.u(), patch.v())
                .m_171496_(x, y, z, w, h, d, deformation, 0.5F, 0.5F);
    }

    /**
     * Attaches the builder's boxes as a child with the fixed pose PartPose.f_171404_, so all
     * placement comes from the box coordinates themselves.
     */
    static PartDefinition part(PartDefinition parent, String name, CubeListBuilder b) {
        return parent.m_171599_(name, b, PartPose.f_171404_);
    }

    /**
     * The base boxes form "head". Each later subassembly is a separate child of head, built in its
     * own fresh builder, so it follows head's pose.
     */
    static void helmet(PartDefinition root) {
        CubeListBuilder b = boxes();
        box(b, Mat.FABRIC, -4.14F, -7.88F, -4.08F, 8.28F, 7.76F, 8.16F, LEGACY_SKIN);
        box(b, Mat.MASK_HOUSING, -4.48F, -7.94F, -3.74F, 8.96F, 1.52F, 7.48F, LEGACY_PLATE);
        box(b, Mat.MASK_HOUSING, -4.42F, -6.72F, 1.68F, 8.84F, 6.54F, 2.54F, LEGACY_PLATE);
        box(b, Mat.MASK_HOUSING, -3.94F, -8.30F, -3.52F, 7.88F, 0.54F, 7.04F, LEGACY_PLATE);
        PartDefinition head = part(root, "head", b);
        // "hat" is added with an empty builder, giving a named part that holds no boxes.
        part(root, "hat", boxes());

        b = boxes();
        // The right roof plate at 94 spans 0.52..3.74, matching this plate's -3.74..-0.52.
        // m_171555_ is set true for that copy only and reset right after it.
        box(b, Mat.MASK_OLIVE, -3.74F, -8.92F, -3.38F, 3.22F, 0.82F, 5.54F, LEGACY_PLATE);
        b.m_171555_(true);
        box(b, Mat.MASK_OLIVE, 0.52F, -8.92F, -3.38F, 3.22F, 0.82F, 5.54F, LEGACY_PLATE);
        b.m_171555_(false);
        box(b, Mat.MASK_HOUSING, -0.44F, -8.48F, -3.24F, 0.88F, 0.22F, 6.30F, LEGACY_DETAIL);
        // The four corner studs sit at x -3.18 / 2.72 and z -2.72 / 0.96. Their identical size
        // means one patch serves all four.
        box(b, Mat.MASK_METAL, -3.18F, -9.08F, -2.72F, 0.46F, 0.18F, 0.46F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 2.72F, -9.08F, -2.72F, 0.46F, 0.18F, 0.46F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -3.18F, -9.08F, 0.96F, 0.46F, 0.18F, 0.46F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 2.72F, -9.08F, 0.96F, 0.46F, 0.18F, 0.46F, LEGACY_DETAIL);
        part(head, "armored_roof", b);

        b = boxes();
        // Visor plate and side tabs; the right tab at 107 spans 3.52..4.04, matching the left
        // tab's -4.04..-3.52.
        box(b, Mat.MASK_OLIVE, -3.62F, -8.30F, -4.54F, 7.24F, 0.76F, 1.30F, LEGACY_PLATE);
        box(b, Mat.MASK_OLIVE, -4.04F, -8.14F, -4.36F, 0.52F, 0.62F, 1.12F, LEGACY_PLATE);
        b.m_171555_(true);
        box(b, Mat.MASK_OLIVE, 3.52F, -8.14F, -4.36F, 0.52F, 0.62F, 1.12F, LEGACY_PLATE);
        b.m_171555_(false);
        box(b, Mat.MASK_HOUSING, -3.68F, -7.60F, -4.62F, 7.36F, 0.22F, 0.76F, LEGACY_DETAIL);
        part(head, "roof_blast_visor", b);

        b = boxes();
        // Forehead blocks: two matched side blocks (-3.54..-1.32 and 1.32..3.54) flank a slightly
        // deeper centre block.
        box(b, Mat.MASK_OLIVE, -3.54F, -7.54F, -4.76F, 2.22F, 1.24F, 1.02F, LEGACY_PLATE);
        b.m_171555_(true);
        box(b, Mat.MASK_OLIVE, 1.32F, -7.54F, -4.76F, 2.22F, 1.24F, 1.02F, LEGACY_PLATE);
        b.m_171555_(false);
        box(b, Mat.MASK_OLIVE, -1.18F, -7.58F, -4.98F, 2.36F, 1.30F, 1.24F, LEGACY_PLATE);
        box(b, Mat.MASK_OLIVE, -3.92F, -7.36F, -4.60F, 0.40F, 0.92F, 0.86F, LEGACY_PLATE);
        b.m_171555_(true);
        box(b, Mat.MASK_OLIVE, 3.52F, -7.36F, -4.60F, 0.40F, 0.92F, 0.86F, LEGACY_PLATE);
        b.m_171555_(false);
        box(b, Mat.MASK_HOUSING, -2.88F, -7.04F, -4.90F, 1.02F, 0.24F, 0.16F, LEGACY_DETAIL);
        box(b, Mat.MASK_HOUSING, 1.86F, -7.04F, -4.90F, 1.02F, 0.24F, 0.16F, LEGACY_DETAIL);
        box(b, Mat.MASK_HOUSING, -0.54F, -6.70F, -5.14F, 1.08F, 0.22F, 0.18F, LEGACY_DETAIL);
        part(head, "forehead_cassette", b);

        b = boxes();
        // The three cooling fins differ only in z (2.12, 2.66, 3.20, a 0.54 step), so they share
        // one patch.
        box(b, Mat.MASK_HOUSING, -2.62F, -8.86F, 2.06F, 5.24F, 0.66F, 1.54F, LEGACY_PLATE);
        box(b, Mat.MASK_METAL, -2.84F, -9.08F, 2.12F, 5.68F, 0.24F, 0.26F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -2.84F, -9.08F, 2.66F, 5.68F, 0.24F, 0.26F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -2.84F, -9.08F, 3.20F, 5.68F, 0.24F, 0.26F, LEGACY_DETAIL);
        part(head, "crown_cooling_block", b);

        b = boxes();
        // Faceplate rows pair a left box with a right-hand copy; each copy is wrapped in the
        // m_171555_ true/false pair.
        box(b, Mat.MASK_OLIVE, -3.78F, -6.18F, -5.06F, 3.18F, 1.02F, 1.28F, LEGACY_PLATE);
        b.m_171555_(true);
        box(b, Mat.MASK_OLIVE, 0.60F, -6.18F, -5.06F, 3.18F, 1.02F, 1.28F, LEGACY_PLATE);
        b.m_171555_(false);
        box(b, Mat.MASK_HOUSING, -4.14F, -5.28F, -4.98F, 0.72F, 1.34F, 1.12F, LEGACY_PLATE);
        b.m_171555_(true);
        box(b, Mat.MASK_HOUSING, 3.42F, -5.28F, -4.98F, 0.72F, 1.34F, 1.12F, LEGACY_PLATE);
        b.m_171555_(false);
        box(b, Mat.MASK_OLIVE, -3.70F, -4.12F, -5.04F, 3.10F, 1.02F, 1.24F, LEGACY_PLATE);
        b.m_171555_(true);
        box(b, Mat.MASK_OLIVE, 0.60F, -4.12F, -5.04F, 3.10F, 1.02F, 1.24F, LEGACY_PLATE);
        b.m_171555_(false);
        box(b, Mat.MASK_METAL, -3.26F, -5.90F, -5.24F, 0.62F, 0.28F, 0.34F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 2.64F, -5.90F, -5.24F, 0.62F, 0.28F, 0.34F, LEGACY_DETAIL);
        part(head, "monolithic_faceplate", b);

        b = boxes();
        // The glow box is centred on its part origin (x -1.06..1.06, y -0.22..0.22). Its placement
        // on the face comes entirely from the pose, and the poses at 153 and 157 differ only in
        // the sign of their first and last values.
        box(b, Mat.WHITE, -1.06F, -0.22F, -0.06F, 2.12F, 0.44F, 0.12F, LEGACY_DETAIL);
        head.m_171599_("left_eye_glow", b, PartPose.m_171423_(-1.90F, -4.67F,
                -4.78F, 0.0F, 0.0F, 0.055F));
        b = boxes();
        box(b, Mat.WHITE, -1.06F, -0.22F, -0.06F, 2.12F, 0.44F, 0.12F, LEGACY_DETAIL);
        head.m_171599_("right_eye_glow", b, PartPose.m_171423_(1.90F, -4.67F,
                -4.78F, 0.0F, 0.0F, -0.055F));
        // Each lens seat reuses the exact pose values of the glow on its side; for right = true
        // that is 1.90 and -0.055. Seat and glow therefore share an origin, and changing one pose
        // without the other separates them.
        for (boolean right : new boolean[] { false, true }) {
            b = boxes();
            // Four MASK_SOCKET bars frame the opening, and the BLACK boxes form an inner frame and
            // a recessed back at z 0.12. All use the EDGE overload, unlike the rest of the head.
            box(b, Mat.MASK_SOCKET, -1.54F, -0.64F, -0.24F, 3.08F, 0.28F, 0.90F);
            box(b, Mat.MASK_SOCKET, -1.54F, 0.36F, -0.24F, 3.08F, 0.28F, 0.90F);
            box(b, Mat.MASK_SOCKET, -1.54F, -0.36F, -0.24F, 0.34F, 0.72F, 0.90F);
            box(b, Mat.MASK_SOCKET, 1.20F, -0.36F, -0.24F, 0.34F, 0.72F, 0.90F);
            box(b, Mat.BLACK, -1.20F, -0.36F, -0.18F, 2.40F, 0.10F, 0.34F);
            box(b, Mat.BLACK, -1.20F, 0.26F, -0.18F, 2.40F, 0.10F, 0.34F);
            box(b, Mat.BLACK, -1.20F, -0.26F, -0.18F, 0.10F, 0.52F, 0.34F);
            box(b, Mat.BLACK, 1.10F, -0.26F, -0.18F, 0.10F, 0.52F, 0.34F);
            box(b, Mat.BLACK, -1.10F, -0.26F, 0.12F, 2.20F, 0.52F, 0.60F);
            head.m_171599_(right ? "right_lens_seat" : "left_lens_seat", b,
                    PartPose.m_171423_(right ? 1.90F : -1.90F, -4.67F, -4.78F,
                            0.0F, 0.0F, right ? -0.055F : 0.055F));
        }

        b = boxes();
        // The bridge spans -0.58..0.58, centred on x = 0 between the two lens seats at ±1.90.
        box(b, Mat.MASK_OLIVE, -0.58F, -6.02F, -5.18F, 1.16F, 3.62F, 1.58F, LEGACY_PLATE);
        box(b, Mat.MASK_METAL, -0.22F, -5.58F, -5.48F, 0.44F, 2.78F, 0.42F, LEGACY_DETAIL);
        part(head, "armored_bridge", b);

        b = boxes();
        box(b, Mat.MASK_OLIVE, -2.34F, -3.72F, -5.04F, 4.68F, 1.20F, 1.50F, LEGACY_PLATE);
        // The four intake slats are 0.26 wide at x -1.36, -0.50, 0.24 and 1.10, which is symmetric
        // about x = 0.
        box(b, Mat.MASK_HOUSING, -1.94F, -2.68F, -5.36F, 3.88F, 2.58F, 1.86F, LEGACY_PLATE);
        box(b, Mat.MASK_METAL, -1.36F, -2.20F, -5.60F, 0.26F, 1.52F, 0.38F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -0.50F, -2.20F, -5.60F, 0.26F, 1.52F, 0.38F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 0.24F, -2.20F, -5.60F, 0.26F, 1.52F, 0.38F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 1.10F, -2.20F, -5.60F, 0.26F, 1.52F, 0.38F, LEGACY_DETAIL);
        box(b, Mat.MASK_HOUSING, -1.50F, -0.48F, -5.10F, 3.00F, 0.48F, 1.20F, LEGACY_DETAIL);
        part(head, "wedge_respirator", b);

        b = boxes();
        // The left cheek spans x -4.54..-3.34, and the right cheek at 202 spans 3.34..4.54. The
        // right side is written out with explicit coordinates rather than the m_171555_ flag.
        box(b, Mat.MASK_HOUSING, -4.54F, -5.94F, -4.02F, 1.20F, 2.34F, 5.02F, LEGACY_PLATE);
        box(b, Mat.MASK_OLIVE, -4.70F, -3.92F, -4.28F, 1.22F, 2.18F, 4.06F, LEGACY_PLATE);
        box(b, Mat.MASK_OLIVE, -4.46F, -2.12F, -4.56F, 1.30F, 2.04F, 3.18F, LEGACY_PLATE);
        box(b, Mat.MASK_HOUSING, -4.92F, -3.62F, -3.18F, 0.34F, 1.70F, 2.22F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -5.06F, -3.36F, -2.78F, 0.18F, 0.26F, 1.42F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -5.06F, -2.86F, -2.78F, 0.18F, 0.26F, 1.42F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -5.06F, -2.36F, -2.78F, 0.18F, 0.26F, 1.42F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -5.06F, -4.94F, -2.62F, 0.18F, 0.70F, 0.70F, LEGACY_DETAIL);
        part(head, "left_cheek_assembly", b);

        b = boxes();
        box(b, Mat.MASK_HOUSING, 3.34F, -5.94F, -4.02F, 1.20F, 2.34F, 5.02F, LEGACY_PLATE);
        box(b, Mat.MASK_OLIVE, 3.48F, -3.92F, -4.28F, 1.22F, 2.18F, 4.06F, LEGACY_PLATE);
        box(b, Mat.MASK_OLIVE, 3.16F, -2.12F, -4.56F, 1.30F, 2.04F, 3.18F, LEGACY_PLATE);
        box(b, Mat.MASK_HOUSING, 4.58F, -3.62F, -3.18F, 0.34F, 1.70F, 2.22F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 4.88F, -3.36F, -2.78F, 0.18F, 0.26F, 1.42F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 4.88F, -2.86F, -2.78F, 0.18F, 0.26F, 1.42F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 4.88F, -2.36F, -2.78F, 0.18F, 0.26F, 1.42F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 4.88F, -4.94F, -2.62F, 0.18F, 0.70F, 0.70F, LEGACY_DETAIL);
        part(head, "right_cheek_assembly", b);

        b = boxes();
        // The rangefinder exists only on the positive-x side and uses the default EDGE inflation,
        // unlike the LEGACY plates around it.
        box(b, Mat.GRAPHITE, 4.26F, -6.65F, -3.12F, 1.46F, 2.50F, 2.28F);
        box(b, Mat.DARK_STEEL, 4.36F, -6.78F, -3.38F, 1.44F, 0.34F, 2.58F);
        box(b, Mat.DARK_STEEL, 4.36F, -4.35F, -3.38F, 1.44F, 0.34F, 2.58F);
        box(b, Mat.STEEL, 4.32F, -6.58F, -3.40F, 0.24F, 2.22F, 0.32F);
        box(b, Mat.STEEL, 5.52F, -6.58F, -3.40F, 0.24F, 2.22F, 0.32F);
        box(b, Mat.BLACK, 4.57F, -6.42F, -3.34F, 0.94F, 1.98F, 0.20F);
        box(b, Mat.AMBER, 4.75F, -6.13F, -3.39F, 0.56F, 1.23F, 0.14F);
        box(b, Mat.DARK_STEEL, 4.50F, -4.00F, -2.50F, 0.42F, 0.64F, 0.85F);
        part(head, "bracketed_rangefinder", b);

        b = boxes();
        box(b, Mat.MASK_HOUSING, -0.48F, -0.62F, -0.66F, 0.96F, 1.24F, 1.32F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -0.60F, -0.34F, -0.42F, 0.34F, 0.68F, 0.84F, LEGACY_DETAIL);
        // The coupling is placed only on the negative-x side, at pose x -4.54. Its boxes are
        // centred on the part origin.
        head.m_171599_("left_service_coupling", b,
                PartPose.m_171423_(-4.54F, -1.10F, -1.82F, 0.0F, 0.0F, 0.0F));

        b = boxes();
        // Three stacked rear plates step outward in z (3.86, 4.04, 4.20), with a vertical metal
        // spine at z 4.64 over them.
        box(b, Mat.MASK_OLIVE, -4.12F, -7.34F, 3.86F, 8.24F, 1.86F, 0.84F, LEGACY_PLATE);
        box(b, Mat.MASK_HOUSING, -3.76F, -5.72F, 4.04F, 7.52F, 2.10F, 0.86F, LEGACY_PLATE);
        box(b, Mat.MASK_OLIVE, -3.30F, -3.86F, 4.20F, 6.60F, 2.30F, 0.88F, LEGACY_PLATE);
        box(b, Mat.MASK_METAL, -0.36F, -7.18F, 4.64F, 0.72F, 5.94F, 0.48F, LEGACY_DETAIL);
        box(b, Mat.MASK_HOUSING, -1.22F, -1.60F, 4.28F, 2.44F, 1.24F, 0.76F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, -2.70F, -2.04F, 4.80F, 1.08F, 0.54F, 0.34F, LEGACY_DETAIL);
        box(b, Mat.MASK_METAL, 1.62F, -2.04F, 4.80F, 1.08F, 0.54F, 0.34F, LEGACY_DETAIL);
        box(b, Mat.STENCIL, -0.40F, -7.66F, 4.70F, 0.80F, 0.30F, 0.18F, LEGACY_DETAIL);
        part(head, "rear_armor_stack", b);

        b = boxes();
        // The hinge housings span -4.76..-3.52 and 3.52..4.76.
        box(b, Mat.MASK_HOUSING, -4.76F, -5.56F, 3.70F, 1.24F, 1.72F, 1.30F, LEGACY_PLATE);
        b.m_171555_(true);
        box(b, Mat.MASK_HOUSING, 3.52F, -5.56F, 3.70F, 1.24F, 1.72F, 1.30F, LEGACY_PLATE);
        b.m_171555_(false);
        box(b, Mat.MASK_METAL, -4.94F, -5.12F, 4.06F, 0.36F, 0.84F, 0.62F, LEGACY_DETAIL);
        b.m_171555_(true);
        box(b, Mat.MASK_METAL, 4.58F, -5.12F, 4.06F, 0.36F, 0.84F, 0.62F, LEGACY_DETAIL);
        part(head, "rear_faceplate_hinges", b);
    }

    /**
     * Returns the body part so callers can attach more children. The static initializer ignores
     * the result.
     */
    static PartDefinition torso(PartDefinition root) {
        CubeListBuilder b = boxes();
        box(b, Mat.FABRIC, -4.16F, -0.10F, -2.20F, 8.32F, 12.20F, 4.40F);
        box(b, Mat.GRAPHITE, -4.32F, 0.35F, -2.58F, 8.64F, 8.35F, 5.16F);
        box(b, Mat.SHADE, -4.30F, 0.72F, -3.00F, 8.60F, 3.95F, 1.02F);
        box(b, Mat.OLIVE, -3.56F, 0.94F, -3.58F, 7.12F, 3.53F, 1.30F);
        box(b, Mat.TOP, -3.29F, 0.91F, -3.62F, 6.58F, 0.28F, 0.58F);
        box(b, Mat.OLIVE, -2.94F, 4.41F, -3.45F, 5.88F, 0.92F, 1.00F);
        box(b, Mat.DARK_STEEL, -2.78F, 5.22F, -3.53F, 5.56F, 0.28F, 0.54F);
        box(b, Mat.GRAPHITE, -0.69F, 1.20F, -3.70F, 1.38F, 3.88F, 0.30F);
        box(b, Mat.DARK_STEEL, -0.40F, 1.23F, -3.89F, 0.80F, 3.74F, 0.34F);
        box(b, Mat.STEEL, -0.68F, 1.30F, -3.98F, 1.36F, 0.59F, 0.26F);
        box(b, Mat.GRAPHITE, -0.32F, 1.44F, -4.16F, 0.64F, 0.28F, 0.15F);
        box(b, Mat.GRAPHITE, -3.65F, 5.51F, -2.95F, 7.30F, 4.52F, 0.96F);
        box(b, Mat.OLIVE, -2.87F, 6.05F, -3.22F, 5.74F, 1.13F, 0.66F);
        box(b, Mat.SHADE, -2.66F, 7.69F, -3.10F, 5.32F, 1.08F, 0.66F);
        box(b, Mat.DARK_STEEL, -2.51F, 8.70F, -3.15F, 5.02F, 0.24F, 0.34F);
        box(b, Mat.GRAPHITE, -4.10F, 10.16F, -2.62F, 8.20F, 1.82F, 5.24F);
        // The side panels are 0.56 wide at x -4.25 and 3.69, spanning -4.25..-3.69 and 3.69..4.25,
        // symmetric about x = 0.
        for (float x : new float[] { -4.25F, 3.69F }) {
            box(b, Mat.SHADE, x, 2.00F, -1.95F, 0.56F, 7.85F, 3.90F);
            box(b, Mat.DARK_STEEL, x - 0.08F, 7.70F, -1.46F, 0.72F, 0.55F, 2.92F);
        }
        PartDefinition body = part(root, "body", b);

        b = boxes();
        box(b, Mat.MASK_HOUSING, 0.94F, 1.88F, -3.73F, 1.56F, 0.88F, 0.23F);
        box(b, Mat.DARK_STEEL, 1.05F, 1.98F, -3.79F, 1.34F, 0.64F, 0.12F);
        box(b, Mat.GRAPHITE, 1.19F, 2.12F, -3.84F, 0.60F, 0.12F, 0.08F);
        box(b, Mat.GRAPHITE, 1.19F, 2.36F, -3.84F, 0.89F, 0.12F, 0.08F);
        box(b, Mat.STENCIL, 2.12F, 2.10F, -3.85F, 0.14F, 0.29F, 0.09F);
        part(body, "factory_plate", b);

        b = boxes();
        // Two strap loops at z 2.54 and 3.70. Each buckle is offset 0.04 toward -z from its loop.
        for (float z : new float[] { 2.54F, 3.70F }) {
            box(b, Mat.FABRIC, -4.30F, 9.54F, z, 0.52F, 1.24F, 0.38F);
            box(b, Mat.DARK_STEEL, -4.39F, 9.79F, z - 0.04F, 0.20F, 0.31F, 0.46F);
        }
        box(b, Mat.FABRIC, -4.86F, 10.14F, 2.50F, 0.96F, 1.88F, 1.80F);
        box(b, Mat.GRAPHITE, -4.96F, 9.98F, 2.42F, 1.02F, 0.69F, 1.96F);
        box(b, Mat.SHADE, -4.99F, 10.08F, 2.58F, 0.12F, 0.42F, 1.64F);
        box(b, Mat.GRAPHITE, -4.93F, 10.64F, 3.12F, 0.18F, 1.02F, 0.52F);
        box(b, Mat.DARK_STEEL, -5.03F, 10.79F, 3.08F, 0.18F, 0.47F, 0.60F);
        box(b, Mat.GRAPHITE, -5.06F, 10.90F, 3.23F, 0.08F, 0.22F, 0.30F);
        part(body, "tool_pouch", b);

        b = boxes();
        box(b, Mat.GRAPHITE, -3.82F, -0.35F, -2.92F, 7.64F, 1.03F, 0.68F);
        box(b, Mat.SHADE, -4.66F, -0.96F, -1.52F, 0.72F, 1.98F, 4.20F);
        box(b, Mat.SHADE, 3.94F, -0.96F, -1.52F, 0.72F, 1.98F, 4.20F);
        box(b, Mat.OLIVE, -3.94F, -1.05F, 2.40F, 7.88F, 1.90F, 0.86F);
        part(body, "collar", b);

        // String concatenation of the int gives the names "chest_link_-1" and "chest_link_1". The
        // pose x is ±3.78 and the tilt is ±0.36, so the two links lean in opposite directions.
        for (int side : new int[] { -1, 1 }) {
            b = boxes();
            box(b, Mat.GRAPHITE, -0.53F, 0.00F, -0.26F, 1.06F, 4.12F, 0.52F);
            box(b, Mat.DARK_STEEL, -0.35F, 0.10F, -0.46F, 0.70F, 3.90F, 0.42F);
            box(b, Mat.STEEL, -0.31F, 0.81F, -0.62F, 0.62F, 2.38F, 0.24F);
            // Each link has a steel clamp at its top (y 0.12) and bottom (y 3.34), each with a
            // small graphite inset 0.17 lower than the clamp.
            for (float y : new float[] { 0.12F, 3.34F }) {
                box(b, Mat.STEEL, -0.64F, y, -0.49F, 1.28F, 0.64F, 0.38F);
                box(b, Mat.GRAPHITE, -0.23F, y + 0.17F, -0.68F, 0.46F, 0.30F, 0.20F);
            }
            body.m_171599_("chest_link_" + side, b, PartPose.m_171423_(side * 3.78F,
                    0.25F, -3.48F, 0.0F, 0.0F, side * 0.36F));
        }
        b = boxes();
        box(b, Mat.GRAPHITE, -4.16F, 5.90F, -3.63F, 1.30F, 2.55F, 0.62F);
        box(b, Mat.DARK_STEEL, -4.07F, 5.94F, -3.88F, 0.24F, 2.44F, 0.30F);
        box(b, Mat.DARK_STEEL, -3.13F, 5.94F, -3.88F, 0.24F, 2.44F, 0.30F);
        // Three amber lamps stepped 0.61 apart, at y 6.25, 6.86 and 7.47. They share one patch.
        for (int i = 0; i < 3; i++) {
            box(b, Mat.AMBER, -3.78F, 6.25F + i * 0.61F, -3.95F, 0.60F, 0.39F, 0.30F);
        }
        box(b, Mat.GRAPHITE, 2.86F, 5.90F, -3.63F, 1.30F, 2.55F, 0.62F);
        box(b, Mat.STEEL, 3.06F, 6.22F, -3.88F, 0.30F, 1.86F, 0.38F);
        box(b, Mat.DARK_STEEL, 3.01F, 6.04F, -3.93F, 0.90F, 0.35F, 0.40F);
        box(b, Mat.DARK_STEEL, 3.01F, 7.95F, -3.93F, 0.90F, 0.35F, 0.40F);
        box(b, Mat.RED, 3.12F, 6.24F, -4.08F, 0.66F, 0.28F, 0.20F);
        box(b, Mat.FABRIC, 3.90F, 8.18F, -2.95F, 0.38F, 0.42F, 6.18F);
        box(b, Mat.DARK_STEEL, 3.84F, 8.10F, -0.24F, 0.50F, 0.56F, 0.52F);
        part(body, "protected_chest_fasteners", b);

        b = boxes();
        box(b, Mat.GRAPHITE, -3.92F, 0.40F, 2.28F, 7.84F, 10.54F, 1.14F);
        // The rails at x -3.62 and 2.96 are 0.66 wide, so they end at -2.96 and 3.62, symmetric.
        // Each bracket starts 0.22 further out.
        for (float x : new float[] { -3.62F, 2.96F }) {
            box(b, Mat.DARK_STEEL, x, 0.26F, 3.16F, 0.66F, 10.64F, 0.65F);
            box(b, Mat.GRAPHITE, x - 0.22F, 8.65F, 2.74F, 1.10F, 2.04F, 1.62F);
        }
        box(b, Mat.DARK_STEEL, -3.36F, 9.92F, 3.24F, 6.72F, 0.65F, 0.70F);
        part(body, "back_frame", b);

        b = boxes();
        box(b, Mat.GRAPHITE, -4.30F, 0.66F, 3.52F, 8.60F, 9.34F, 2.22F);
        box(b, Mat.OLIVE, -4.38F, 0.38F, 3.46F, 8.76F, 2.50F, 3.03F);
        box(b, Mat.TOP, -4.06F, 0.25F, 3.58F, 8.12F, 0.31F, 2.74F);
        for (float x : new float[] { -4.36F, 3.74F }) {
            box(b, Mat.SHADE, x, 3.02F, 3.45F, 0.62F, 6.66F, 1.21F);
            box(b, Mat.OLIVE, x, 3.02F, 4.94F, 0.62F, 6.66F, 1.19F);
        }
        box(b, Mat.SHADE, -3.67F, 3.05F, 5.74F, 7.32F, 4.23F, 0.26F);
        box(b, Mat.OLIVE, -3.67F, 3.05F, 5.98F, 7.32F, 0.34F, 0.49F);
        box(b, Mat.OLIVE, -3.67F, 6.94F, 5.98F, 7.32F, 0.34F, 0.49F);
        // Three ribs 2.35 apart (-2.90, -0.55, 1.80). Each cover sits 0.16 in from its rib's edge,
        // which centres the 0.78-wide cover on the 1.10-wide rib.
        for (float x : new float[] { -2.90F, -0.55F, 1.80F }) {
            box(b, Mat.DARK_STEEL, x, 3.36F, 5.94F, 1.10F, 3.60F, 0.42F);
            box(b, Mat.OLIVE, x + 0.16F, 3.32F, 6.20F, 0.78F, 3.66F, 0.28F);
        }
        box(b, Mat.OLIVE, -3.67F, 7.28F, 6.02F, 4.73F, 2.31F, 0.43F);
        box(b, Mat.DARK_STEEL, -3.67F, 9.38F, 6.23F, 4.73F, 0.23F, 0.24F);
        box(b, Mat.SHADE, 3.25F, 7.28F, 5.86F, 0.42F, 2.33F, 0.45F);
        box(b, Mat.SHADE, -4.10F, 9.65F, 3.60F, 8.20F, 0.53F, 2.58F);
        box(b, Mat.DARK_STEEL, -1.55F, -0.28F, 4.46F, 0.36F, 0.68F, 0.52F);
        box(b, Mat.DARK_STEEL, 1.19F, -0.28F, 4.46F, 0.36F, 0.68F, 0.52F);
        box(b, Mat.DARK_STEEL, -1.55F, -0.40F, 4.46F, 3.10F, 0.34F, 0.52F);

        // Both cassettes are built from offsets against x. Moving one entry in this array moves
        // that cassette's seven boxes together.
        for (float x : new float[] { -3.14F, 2.12F }) {
            box(b, Mat.GRAPHITE, x, 1.18F, 6.43F, 1.02F, 1.44F, 0.22F);
            box(b, Mat.DARK_STEEL, x + 0.07F, 2.99F, 5.93F, 0.88F, 0.73F, 0.66F);
            box(b, Mat.STEEL, x + 0.11F, 1.39F, 6.60F, 0.80F, 0.28F, 0.36F);
            box(b, Mat.DARK_STEEL, x + 0.23F, 1.64F, 6.56F, 0.56F, 1.70F, 0.24F);
            box(b, Mat.STEEL, x + 0.13F, 3.20F, 6.51F, 0.76F, 0.29F, 0.39F);
            box(b, Mat.GRAPHITE, x + 0.28F, 2.26F, 6.75F, 0.46F, 0.57F, 0.10F);
            box(b, Mat.STEEL, x + 0.26F, 2.82F, 6.72F, 0.50F, 0.28F, 0.31F);
        }
        part(body, "ammo_cassette", b);
        b = boxes();
        for (int side : new int[] { -1, 1 }) {
            // Here, unlike elsewhere, each side gets its own literal x per box rather than a
            // shared offset, so the two sides are not exact mirror images.
            box(b, Mat.GRAPHITE, side < 0 ? -4.30F : 3.60F, 5.55F, 2.88F, 0.70F, 1.52F, 1.24F);
            box(b, Mat.DARK_STEEL, side < 0 ? -4.38F : 4.20F, 5.86F, 3.20F, 0.18F, 0.76F, 2.24F);
            box(b, Mat.STEEL, side < 0 ? -4.38F : 4.22F, 6.02F, 3.50F, 0.16F, 0.42F, 0.42F);
            box(b, Mat.GRAPHITE, side < 0 ? -4.38F : 4.23F, 5.98F, 4.91F, 0.15F, 0.50F, 0.38F);
        }
        part(body, "cassette_frame_saddles", b);

        b = boxes();
        box(b, Mat.GRAPHITE, -1.10F, -0.90F, -1.04F, 2.20F, 1.80F, 0.44F);
        box(b, Mat.DARK_STEEL, -1.10F, -0.90F, -0.67F, 0.28F, 1.80F, 0.23F);
        box(b, Mat.DARK_STEEL, 0.82F, -0.90F, -0.67F, 0.28F, 1.80F, 0.23F);
        box(b, Mat.SHADE, -0.82F, -0.90F, -0.67F, 1.64F, 0.28F, 0.23F);
        // The socket boxes are centred on the part origin. The pose puts it at x 2.12, the right
        // cassette's x, and tilts it by -0.42.
        body.m_171599_("cassette_outlet_socket", b,
                PartPose.m_171423_(2.12F, 8.24F, 6.54F, 0.0F, 0.0F, -0.42F));

        for (int side : new int[] { -1, 1 }) {
            b = boxes();
            // x is -4.15 or 4.15. The boxes span x-0.54..x+0.54 around it, and part() adds no
            // offset, so the position is baked into the boxes.
            float x = side * 4.15F;
            box(b, Mat.GRAPHITE, x - 0.43F, 1.44F, 3.10F, 0.86F, 1.64F, 0.42F);
            box(b, Mat.DARK_STEEL, x - 0.54F, 1.55F, 3.48F, 0.30F, 1.36F, 0.40F);
            box(b, Mat.DARK_STEEL, x + 0.24F, 1.55F, 3.48F, 0.30F, 1.36F, 0.40F);
            box(b, Mat.STEEL, x - 0.54F, 2.64F, 3.48F, 1.08F, 0.30F, 0.40F);
            part(body, "recovery_eye_" + side, b);
        }
        return body;
    }

    /**
     * Each arm's upper-arm and forearm boxes share one builder and therefore one part. The forearm
     * starts at y 4.55, which overlaps the end of the upper-arm fabric (-1.98 + 6.70 = 4.72). The
     * shoulder is attached as a child of the arm, so it follows the arm's pose.
     */
    static void arms(PartDefinition root) {
        for (boolean left : new boolean[] { false, true }) {
            CubeListBuilder b = upperArm(left, false);
            // The forearm's c matches upperArm's c (1 for left, -1 for right), so the two stay
            // aligned on the same axis.
            forearm(b, left, left ? 1.0F : -1.0F, 4.55F, true);
            PartDefinition arm = root.m_171599_(left ? "left_arm" : "right_arm", b,
                    PartPose.m_171419_(left ? 5.0F : -5.0F, 2.0F, 0.0F));
            shoulder(arm, left);
        }
    }

    static CubeListBuilder upperArm(boolean left, boolean bent) {
        // c shifts every box 1 toward +x for the left arm and toward -x for the right arm.
        CubeListBuilder b = boxes(); float c = left ? 1.0F : -1.0F;
        box(b, Mat.FABRIC, c - 2.08F, -1.98F, -2.08F, 4.16F, 6.70F, 4.16F);
        box(b, Mat.SHADE, c - 1.76F, 1.39F, -2.42F, 3.52F, 1.74F, 0.82F);
        // Outer side plate: for the left arm it is c+1.40 = 2.40..3.10, and for the right arm
        // c-2.10 = -3.10..-2.40.
        box(b, Mat.SHADE, c + (left ? 1.40F : -2.10F), 1.02F, -1.90F, 0.70F, 3.16F, 3.80F);
        box(b, Mat.GRAPHITE, c - 2.14F, 3.51F, -2.21F, 4.28F, 1.22F, 4.42F);
        box(b, Mat.DARK_STEEL, c + (left ? 2.10F : -2.42F), 3.52F, -0.62F, 0.32F, 0.94F, 1.24F);
        return b;
    }

    /**
     * Builds a forearm at c = 0 and y = 0 without the glove, plus two wrist-end boxes, and returns
     * the builder unattached for the caller to place.
     */
    static CubeListBuilder combatForearm(boolean left) {
        CubeListBuilder b = boxes(); forearm(b, left, 0.0F, 0.0F, false);
        box(b, Mat.GRAPHITE, -1.76F, 5.14F, -1.84F, 3.52F, 0.58F, 3.68F);
        box(b, Mat.FABRIC, -1.26F, 5.52F, -1.30F, 2.52F, 0.68F, 2.60F);
        return b;
    }

    /**
     * Adds boxes to the caller's builder. c and y shift the whole forearm, and glove adds the two
     * hand boxes only when true: arms() passes true, while combatForearm() passes false.
     */
    private static void forearm(CubeListBuilder b, boolean left, float c, float y, boolean glove) {
        box(b, Mat.FABRIC, c - 2.06F, y - 0.08F, -2.06F, 4.12F, 5.58F, 4.12F);
        box(b, Mat.GRAPHITE, c - 2.16F, y + 0.58F, -2.26F, 4.32F, 4.40F, 4.52F);
        box(b, Mat.OLIVE, c - 1.82F, y + 0.71F, -2.70F, 3.64F, 3.55F, 0.80F);
        box(b, Mat.TOP, c - 1.66F, y + 0.69F, -2.72F, 3.32F, 0.24F, 0.44F);
        box(b, Mat.SHADE, c - 1.60F, y + 3.98F, -2.77F, 3.20F, 0.42F, 0.40F);
        // Details sit on the front plane z = -2.87, just ahead of the olive plate's front face at
        // -2.70.
        forearmDetails(b, left, c, y, -2.87F);
        box(b, Mat.STEEL, c - 1.97F, y + 1.12F, -2.84F, 0.40F, 0.74F, 0.34F);
        box(b, Mat.DARK_STEEL, c + 1.57F, y + 3.05F, -2.84F, 0.40F, 0.74F, 0.34F);
        box(b, Mat.DARK_STEEL, c - 2.21F, y + 4.45F, -2.29F, 4.42F, 0.54F, 4.58F);
        box(b, Mat.STEEL, c - 0.62F, y + 4.42F, -2.53F, 1.24F, 0.63F, 0.32F);
        box(b, Mat.GRAPHITE, c - 0.28F, y + 4.59F, -2.65F, 0.56F, 0.28F, 0.18F);
        // The side strips are 0.18 wide at c-2.30 and c+2.12, spanning c-2.30..c-2.12 and
        // c+2.12..c+2.30, symmetric about c.
        for (float sx : new float[] { c - 2.30F, c + 2.12F }) {
            box(b, Mat.DARK_STEEL, sx, y + 1.24F, -1.40F, 0.18F, 0.48F, 2.80F);
            box(b, Mat.GRAPHITE, sx, y + 3.42F, -1.40F, 0.18F, 0.42F, 2.80F);
        }
        if (glove) {
            box(b, Mat.GRAPHITE, c - 2.08F, y + 5.04F, -2.18F, 4.16F, 2.12F, 4.36F);
            box(b, Mat.OLIVE, c - 1.75F, y + 5.20F, -2.58F, 3.50F, 1.10F, 0.56F);
        }
    }

    /**
     * z is the detail plane. Each later layer uses z minus about 0.2 to 0.35, putting it further
     * toward -z so it sits in front of the plate under it.
     */
    static void forearmDetails(CubeListBuilder b, boolean left, float c, float y, float z) {
        box(b, Mat.DARK_STEEL, c - 0.95F, y + 1.33F, z, 1.90F, 2.13F, 0.34F);
        box(b, Mat.GRAPHITE, c - 0.67F, y + 1.60F, z - 0.21F, 1.34F, 1.59F, 0.24F);
        // The left side gets two rails, a latch and an amber indicator. The right side gets a
        // housing panel with two rails and two graphite slots, so the two sides allocate different
        // patches.
        if (left) {
            box(b, Mat.MASK_HOUSING, c - 0.77F, y + 1.53F, z - 0.35F, 0.22F, 1.76F, 0.27F);
            box(b, Mat.MASK_HOUSING, c + 0.55F, y + 1.53F, z - 0.35F, 0.22F, 1.76F, 0.27F);
            box(b, Mat.DARK_STEEL, c - 0.24F, y + 2.52F, z - 0.32F, 0.48F, 0.40F, 0.22F);
            box(b, Mat.STEEL, c - 0.12F, y + 1.95F, z - 0.33F, 0.24F, 0.77F, 0.18F);
            box(b, Mat.DARK_STEEL, c - 0.27F, y + 1.84F, z - 0.34F, 0.54F, 0.28F, 0.20F);
            box(b, Mat.AMBER, c + 0.29F, y + 1.78F, z - 0.26F, 0.15F, 0.33F, 0.09F);
        } else {
            box(b, Mat.MASK_HOUSING, c - 0.45F, y + 1.72F, z - 0.29F, 0.90F, 1.34F, 0.19F);
            for (float x : new float[] { -0.79F, 0.57F }) {
                box(b, Mat.DARK_STEEL, c + x, y + 1.57F, z - 0.35F, 0.22F, 1.70F, 0.27F);
            }
            box(b, Mat.GRAPHITE, c - 0.17F, y + 1.88F, z - 0.34F, 0.34F, 0.18F, 0.09F);
            box(b, Mat.GRAPHITE, c - 0.17F, y + 2.71F, z - 0.34F, 0.34F, 0.18F, 0.09F);
        }
    }

    static void shoulder(PartDefinition arm, boolean left) {
        // The shoulder centre c is ±1.42. Its boxes are laid out around it in the same way as the
        // arm boxes around their c.
        float c = left ? 1.42F : -1.42F; CubeListBuilder b = boxes();
        box(b, Mat.GRAPHITE, c - 2.38F, -2.70F, -2.57F, 4.76F, 4.04F, 5.14F);
        box(b, Mat.OLIVE, c - 2.45F, -3.06F, -2.71F, 4.90F, 1.10F, 5.42F);
        box(b, Mat.TOP, c - 2.20F, -3.24F, -2.40F, 4.40F, 0.28F, 4.80F);
        box(b, Mat.OLIVE, c - 2.36F, -2.05F, -3.07F, 4.72F, 2.92F, 0.96F);
        box(b, Mat.SHADE, c - 1.98F, 1.05F, -2.88F, 3.96F, 0.80F, 0.88F);
        box(b, Mat.DARK_STEEL, c - 2.40F, -2.15F, -3.16F, 0.32F, 2.88F, 0.32F);
        box(b, Mat.DARK_STEEL, c + 2.08F, -2.15F, -3.16F, 0.32F, 2.88F, 0.32F);
        box(b, Mat.OLIVE, c - 2.20F, -2.10F, 2.14F, 4.40F, 2.50F, 0.80F);
        box(b, Mat.GRAPHITE, c - 1.20F, -1.21F, 2.89F, 2.40F, 0.72F, 0.24F);
        box(b, Mat.DARK_STEEL, c - 1.11F, -1.03F, 3.08F, 2.22F, 0.32F, 0.24F);
        // The outer side plate spans 3.30..3.90 for the left shoulder (c = 1.42) and -3.90..-3.30
        // for the right one. Only the left plate uses SHOULDER_MARK.
        box(b, left ? Mat.SHOULDER_MARK : Mat.SHADE, c + (left ? 1.88F : -2.48F),
                -2.02F, -2.40F, 0.60F, 3.26F, 4.80F);
        if (!left) {
            box(b, Mat.MASK_HOUSING, c - 2.58F, -0.40F, 0.50F, 0.16F, 1.54F, 1.80F);
            box(b, Mat.DARK_STEEL, c - 2.61F, -0.17F, 0.73F, 0.08F, 0.26F, 0.26F);
            box(b, Mat.DARK_STEEL, c - 2.61F, 0.63F, 1.81F, 0.08F, 0.26F, 0.26F);
            box(b, Mat.DARK_STEEL, c - 1.54F, -1.63F, -3.17F, 3.08F, 1.98F, 0.25F);
            box(b, Mat.BLACK, c - 1.30F, -1.41F, -3.34F, 2.60F, 1.54F, 0.15F);
            // Three graphite slats 0.47 apart, at y -1.29, -0.82 and -0.35, cover the black front
            // panel.
            for (int i = 0; i < 3; i++) {
                box(b, Mat.GRAPHITE, c - 1.18F, -1.29F + i * 0.47F, -3.46F, 2.36F, 0.22F, 0.18F);
            }
        } else {
            box(b, Mat.GRAPHITE, c - 1.38F, -0.77F, -3.15F, 2.76F, 1.45F, 0.22F);
            box(b, Mat.SHADE, c - 1.22F, -0.65F, -3.30F, 2.44F, 1.16F, 0.20F);
            box(b, Mat.STEEL, c - 0.42F, -0.41F, -3.45F, 0.84F, 0.72F, 0.24F);
            box(b, Mat.BLACK, c - 0.18F, -0.24F, -3.55F, 0.36F, 0.26F, 0.14F);
            // Two stencil panels at c-0.86 and c+0.18, each 0.56 wide, share one patch.
            for (float x : new float[] { -0.86F, 0.18F }) {
                box(b, Mat.STENCIL, c + x, -1.86F, -3.10F, 0.56F, 0.87F, 0.10F);
            }
        }
        part(arm, "shoulder_bastion", b);
    }

    /**
     * Adds a second part named "body" directly under root, separate from the one torso() returned.
     */
    static void waist(PartDefinition root) {
        CubeListBuilder b = boxes();
        box(b, Mat.FABRIC, -4.08F, 8.60F, -2.15F, 8.16F, 3.60F, 4.30F);
        box(b, Mat.GRAPHITE, -4.22F, 10.10F, -2.72F, 8.44F, 1.82F, 5.44F);
        box(b, Mat.DARK_STEEL, -1.10F, 10.22F, -3.02F, 2.20F, 1.60F, 0.58F);
        box(b, Mat.STEEL, -0.78F, 10.39F, -3.22F, 1.56F, 1.22F, 0.30F);
        box(b, Mat.GRAPHITE, -0.48F, 10.58F, -3.39F, 0.96F, 0.84F, 0.22F);
        // The pouches at x -3.68 and 2.26 are 1.42 wide, spanning -3.68..-2.26 and 2.26..3.68.
        // Each clip is inset 0.45.
        for (float x : new float[] { -3.68F, 2.26F }) {
            box(b, Mat.SHADE, x, 10.28F, -2.90F, 1.42F, 1.48F, 0.54F);
            box(b, Mat.DARK_STEEL, x + 0.45F, 10.47F, -3.15F, 0.52F, 0.42F, 0.22F);
        }
        box(b, Mat.GRAPHITE, -1.62F, 11.87F, -2.54F, 3.24F, 1.40F, 0.67F);
        box(b, Mat.SHADE, -1.28F, 11.94F, -2.78F, 2.56F, 1.15F, 0.44F);
        part(root, "body", b);
    }

    static void legs(PartDefinition root) {
        for (boolean left : new boolean[] { false, true }) {
            CubeListBuilder b = boxes();
            box(b, Mat.FABRIC, -2.02F, -0.10F, -2.06F, 4.04F, 7.15F, 4.12F);
            box(b, Mat.GRAPHITE, -1.98F, 0.30F, -2.30F, 3.96F, 4.16F, 0.72F);
            box(b, Mat.OLIVE, -1.76F, 0.47F, -2.67F, 3.52F, 3.00F, 0.89F);
            box(b, Mat.TOP, -1.57F, 0.44F, -2.70F, 3.14F, 0.24F, 0.44F);
            box(b, Mat.OLIVE, -1.40F, 3.42F, -2.56F, 2.80F, 0.65F, 0.69F);
            // The knee-side bolt is at 1.39..1.84 on the left leg and -1.84..-1.39 on the right.
            box(b, Mat.DARK_STEEL, left ? 1.39F : -1.84F, 0.94F, -2.82F, 0.45F, 1.18F, 0.35F);
            box(b, Mat.STENCIL, -0.89F, 2.81F, -2.77F, 1.78F, 0.25F, 0.11F);
            box(b, Mat.STENCIL, -0.89F, 3.03F, -2.77F, 0.37F, 0.36F, 0.11F);
            box(b, Mat.STENCIL, 0.52F, 3.03F, -2.77F, 0.37F, 0.36F, 0.11F);
            box(b, Mat.SHADE, -1.84F, 0.40F, 1.82F, 3.68F, 3.65F, 0.62F);
            box(b, Mat.GRAPHITE, -1.97F, 4.42F, -2.26F, 3.94F, 2.02F, 4.52F);
            box(b, Mat.DARK_STEEL, -1.72F, 4.62F, -2.86F, 3.44F, 1.74F, 0.96F);
            box(b, Mat.OLIVE, -1.40F, 4.79F, -3.12F, 2.80F, 1.36F, 0.60F);
            box(b, Mat.TOP, -1.18F, 4.76F, -3.15F, 2.36F, 0.22F, 0.44F);
            box(b, Mat.DARK_STEEL, left ? 1.98F : -2.28F, 4.78F, -0.62F, 0.30F, 1.10F, 1.24F);
            // The thigh side block spans 1.90..2.76 on the left and -2.76..-1.90 on the right.
            float x = left ? 1.90F : -2.76F;
            box(b, Mat.GRAPHITE, x, 0.66F, -1.70F, 0.86F, 3.45F, 3.40F);
            // The outer plate spans 2.56..2.92 on the left and -2.92..-2.56 on the right. The bolt
            // offset (+0.24 or -0.14) keeps the 0.22-wide bolt over the plate on both sides.
            float outside = left ? 2.56F : -2.92F;
            box(b, Mat.OLIVE, outside, 0.82F, -1.54F, 0.36F, 3.12F, 3.08F);
            box(b, Mat.DARK_STEEL, outside + (left ? 0.24F : -0.14F), 1.05F, -0.42F,
                    0.22F, 0.76F, 0.84F);
            box(b, Mat.GRAPHITE, x, 3.75F, -1.13F, 0.96F, 0.38F, 2.26F);
            // The stencil is added only on the right leg, on its outer face at x -3.08.
            if (!left) {
                box(b, Mat.STENCIL, -3.08F, 2.45F, -0.30F, 0.12F, 0.65F, 0.60F);
            }
            // Legs are posed at x ±2.1 and y 12, so their boxes start at the hip, with y near 0.
            root.m_171599_(left ? "left_leg" : "right_leg", b,
                    PartPose.m_171419_(left ? 2.1F : -2.1F, 12.0F, 0.0F));
        }
    }

    /**
     * Boots use the same part names and poses as legs(), with boxes from y 6.46 down to the sole
     * bottom at 11.89 + 0.44 = 12.33.
     */
    static void boots(PartDefinition root) {
        for (boolean left : new boolean[] { false, true }) {
            CubeListBuilder b = boxes();
            box(b, Mat.FABRIC, -2.02F, 6.46F, -2.04F, 4.04F, 5.66F, 4.08F);
            box(b, Mat.GRAPHITE, -2.02F, 6.64F, -2.38F, 4.04F, 2.96F, 0.96F);
            box(b, Mat.OLIVE, -1.58F, 6.79F, -2.78F, 3.16F, 2.67F, 0.80F);
            box(b, Mat.TOP, -1.37F, 6.76F, -2.81F, 2.74F, 0.24F, 0.40F);
            box(b, Mat.DARK_STEEL, -0.27F, 7.19F, -2.96F, 0.54F, 1.98F, 0.30F);
            // Two steel buckles at x -1.84 and 1.46, each 0.38 wide, so they end at -1.46 and
            // 1.84, symmetric.
            for (float x : new float[] { -1.84F, 1.46F }) {
                box(b, Mat.STEEL, x, 7.12F, -2.65F, 0.38F, 0.66F, 0.32F);
            }
            box(b, Mat.SHADE, -1.92F, 6.62F, 1.72F, 3.84F, 2.37F, 0.74F);
            box(b, Mat.GRAPHITE, -2.14F, 9.16F, -2.42F, 4.28F, 2.73F, 4.94F);
            box(b, Mat.OLIVE, -2.04F, 9.76F, -3.38F, 4.08F, 1.26F, 2.36F);
            box(b, Mat.TOP, -1.85F, 9.61F, -3.14F, 3.70F, 0.24F, 1.91F);
            box(b, Mat.GRAPHITE, -2.17F, 10.90F, -3.41F, 4.34F, 1.05F, 6.03F);
            box(b, Mat.DARK_STEEL, -1.77F, 10.88F, -3.55F, 3.54F, 0.55F, 0.30F);
            box(b, Mat.BLACK, -2.23F, 11.89F, -3.46F, 4.46F, 0.44F, 6.18F);
            // The ankle plate spans 2.05..2.49 on the left boot and -2.49..-2.05 on the right.
            box(b, Mat.DARK_STEEL, left ? 2.05F : -2.49F, 8.71F, -0.28F, 0.44F, 1.20F, 1.40F);
            box(b, Mat.DARK_STEEL, -0.57F, 8.77F, 2.40F, 1.14F, 1.50F, 0.69F);
            root.m_171599_(left ? "left_leg" : "right_leg", b,
                    PartPose.m_171419_(left ? 2.1F : -2.1F, 12.0F, 0.0F));
        }
    }

}
