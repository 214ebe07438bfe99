/*
 * Builds the model parts for a folded multi-barrel weapon, its grips and hands, brace shields,
 * mounting cradle, barrel clamp and ammunition belt under a supplied body PartDefinition. build
 * fills a receiver builder and attaches it under one "folded_minigun" carrier. Barrels, retainers,
 * heat surfaces and shroud guards are laid out as copies at even angular steps around a shared
 * rotor point. build then calls grips, shields and mount, each of which adds its parts to the
 * carrier or the body. ammunition separately adds AMMO_CAPACITY identical belt links plus the feed
 * exit and guide parts; the only shared state is the static constants.
 */
package dev.mivaren.client;

import dev.mivaren.client.JuggernautArmorGeometry.Mat;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class JuggernautWeaponGeometry {

    /**
     * Sets how many "ammo_link_" parts ammunition creates: 64 parts, indices 0 to 63.
     */
    static final int AMMO_CAPACITY = 64;

    static final float AMMO_PITCH = 0.72f;
    /**
     * ROTOR_Y and ROTOR_Z place both "barrel_bundle" and "stationary_shroud" at the same point
     * inside the carrier, so the shroud's guards surround the barrel group without belonging to
     * it.
     */
    static final float ROTOR_Y = 5.28f;
    static final float ROTOR_Z = 0.5f;
    /**
     * Equals each barrel's distance from the rotor axis: barrel boxes start at z 0.98 and are 0.72
     * deep, so their centre is 0.98 + 0.36 = 1.34; the thermal boxes give 0.975 + 0.365 = 1.34 as
     * well.
     */
    static final float BARREL_RADIUS = 1.34f;
    static final float MUZZLE_Y = 10.94f;
    static final float EJECT_X = -4.5024f;
    static final float EJECT_Y = 2.25f;
    static final float EJECT_Z = 0.724f;
    static final float FEED_X = -1.232f;
    static final float FEED_Y = 4.0f;
    static final float FEED_Z = 4.3976f;
    /**
     * Grip block positions used in grips: index 0 (trigger) takes the RIGHT pair, index 1
     * (support) takes the LEFT pair, both at pose z -0.9.
     */
    static final float RIGHT_GRIP_X = -2.5f;
    static final float RIGHT_GRIP_Y = 1.65f;
    static final float LEFT_GRIP_X = 2.5f;
    static final float LEFT_GRIP_Y = 6.0f;
    static final float GRIP_Z = -3.1f;

    private JuggernautWeaponGeometry() {
    }

    // Widens a receiver box in x and z (around z = 0.5) while keeping its height.
    private static void receiverBox(CubeListBuilder builder, Mat material, float x, float y, float z,
                                    float width, float height, float depth) {
        // x is scaled about 0 and z about 0.5, the same value as ROTOR_Z. Example: the first
        // housing box (-2.48, z -1.5, width 4.96, depth 4.3) becomes x -2.7776, z 0.5 + (-2.0 ×
        // 1.12) = -1.74, width 5.5552 and depth 4.816, with y 0.0 and height 5.05 unchanged.
        float scale = 1.12f;
        JuggernautArmorGeometry.box(builder, material,
                x * scale, y, 0.5f + (z - 0.5f) * scale, width * scale, height, depth * scale);
    }

    static void build(PartDefinition body) {
        // Collects every receiver box up to the "receiver_shell" call, so all receiverBox calls
        // must come before that part is added.
        CubeListBuilder builder = JuggernautArmorGeometry.boxes();

    // Substantial fixed housing around the feeder, gearbox, and carried rotor.
    receiverBox(builder, Mat.GRAPHITE, -2.48f, 0.0f, -1.5f, 4.96f, 5.05f, 4.3f);
        receiverBox(builder, Mat.OLIVE, -2.1f, 0.44f, 2.5f, 4.2f, 3.78f, 1.12f);
        receiverBox(builder, Mat.SHADE, -1.86f, 0.72f, 3.57f, 3.72f, 3.18f, 0.28f);
        receiverBox(builder, Mat.GRAPHITE, -1.35f, 1.18f, 3.82f, 2.7f, 2.24f, 0.18f);
        receiverBox(builder, Mat.OLIVE, -1.16f, 1.37f, 3.94f, 2.32f, 1.86f, 0.18f);
        // Each loop value is passed in the y slot, giving two identical dark steel blocks at y
        // 1.32 and 2.83.
        for (float side : new float[]{1.32f, 2.83f}) {
            receiverBox(builder, Mat.DARK_STEEL, -1.57f, side, 3.86f, 0.47f, 0.4f, 0.35f);
        }
        receiverBox(builder, Mat.DARK_STEEL, 1.02f, 1.91f, 3.98f, 0.58f, 0.64f, 0.26f);
        receiverBox(builder, Mat.STEEL, 1.19f, 2.04f, 4.16f, 0.21f, 0.37f, 0.12f);
        // Feeder gearbox, ported bottom intake, muzzle collar, and count plate.
        receiverBox(builder, Mat.GRAPHITE, -3.52f, 0.64f, -0.98f, 1.16f, 3.34f, 3.26f);
        receiverBox(builder, Mat.OLIVE, -3.88f, 1.0f, -0.63f, 0.48f, 2.58f, 2.54f);
        receiverBox(builder, Mat.DARK_STEEL, -4.0f, 1.78f, -0.14f, 0.18f, 0.94f, 1.68f);
        receiverBox(builder, Mat.BLACK, -4.03f, 1.98f, 0.02f, 0.08f, 0.54f, 1.36f);
        receiverBox(builder, Mat.GUNMETAL, -4.1f, 1.69f, -0.2f, 0.3f, 0.24f, 1.8f);
        receiverBox(builder, Mat.DARK_STEEL, -3.95f, 3.14f, -0.32f, 0.2f, 0.24f, 1.92f);
        receiverBox(builder, Mat.GRAPHITE, -2.28f, 3.44f, 3.22f, 2.36f, 1.12f, 0.68f);
        receiverBox(builder, Mat.BLACK, -2.08f, 3.64f, 3.86f, 1.96f, 0.72f, 0.12f);
        receiverBox(builder, Mat.DARK_STEEL, -2.28f, 3.42f, 3.8f, 2.36f, 0.24f, 0.32f);
        receiverBox(builder, Mat.DARK_STEEL, -2.28f, 4.34f, 3.8f, 2.36f, 0.24f, 0.32f);
        // Starts at y -0.35, so this plate extends 0.35 below the housing's base at y 0.
        receiverBox(builder, Mat.DARK_STEEL, -1.78f, -0.35f, -0.68f, 3.56f, 0.54f, 2.62f);
        receiverBox(builder, Mat.OLIVE, -2.27f, 4.36f, -1.22f, 4.54f, 1.02f, 3.55f);
        receiverBox(builder, Mat.GUNMETAL, -1.98f, 5.14f, -1.18f, 3.96f, 0.51f, 3.36f);
        receiverBox(builder, Mat.STENCIL, -0.52f, 0.68f, 3.78f, 1.04f, 0.22f, 0.12f);
        receiverBox(builder, Mat.RED, 1.52f, 3.44f, 3.78f, 0.28f, 0.44f, 0.12f);

        // Weapon carrier holding all parts of the folded minigun.
        PartDefinition weapon = body.m_171599_("folded_minigun",
                JuggernautArmorGeometry.boxes(), PartPose.m_171423_(
                        7.32f, 13.7f, 4.34f,
                        0.0f, 0.0f, (float) Math.PI * 0.5f));
    // Attaches the receiver builder filled above. From here on, builder is reassigned to a fresh
    // boxes() before each new part; without that, later boxes would be appended to a builder that
    // is already attached.
    weapon.m_171599_("receiver_shell", builder, PartPose.f_171404_);

        // Central barrel bundle centred on the rotor axis.
        builder = JuggernautArmorGeometry.boxes();
        // The core rod sits on the rotor axis, with x and z spanning -0.34 to 0.34 and height
        // 10.32.
        JuggernautArmorGeometry.box(builder, Mat.GUNMETAL,
                -0.34f, 0.0f, -0.34f, 0.68f, 10.32f, 0.68f);
        // Barrels, retainers and heat surfaces are added through rotor, not weapon, so they share
        // this pose at (0, ROTOR_Y, ROTOR_Z).
        PartDefinition rotor = weapon.m_171599_("barrel_bundle",
                builder, PartPose.m_171419_(0.0f, ROTOR_Y, ROTOR_Z));
        // Six barrels, each turned by i × 2π/6, so they are 60 degrees apart: 0, π/3, 2π/3 and so
        // on.
        for (int i = 0; i < 6; i++) {
            builder = JuggernautArmorGeometry.boxes();
            // Barrel body from y 0 to 10.58, offset off-axis in z so that the turned copies form a
            // ring of radius BARREL_RADIUS.
            JuggernautArmorGeometry.box(builder, Mat.GUNMETAL,
                    -0.36f, 0.0f, 0.98f, 0.72f, 10.58f, 0.72f);
            // Muzzle collar from y 10.38 to 10.91, 0.08 wider than the barrel on every side (0.88
            // against 0.72), overlapping the barrel's top 0.2.
            JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL,
                    -0.44f, 10.38f, 0.90000004f, 0.88f, 0.53f, 0.88f);
            // Thin black cap from y 10.91 to 10.935, narrower than the barrel (0.52), sitting on
            // the collar top.
            JuggernautArmorGeometry.box(builder, Mat.BLACK,
                    -0.26f, 10.91f, 1.08f, 0.52f, 0.025f, 0.52f);
            rotor.m_171599_("rotor_barrel_" + i, builder,
                    PartPose.m_171430_(0.0f, i * (float) (Math.PI * 2.0) / 6.0f, 0.0f));
        }

        // Spider retainers expose the barrel bores; thin ribs never cap them.
        for (int i = 0; i < 8; i++) {
            // Eight retainers, each turned by i × 2π/8, so they are 45 degrees apart. Each has a
            // lower ring segment at y 1.10, an upper one at 8.86 and a thin rib just above.
            builder = JuggernautArmorGeometry.boxes();
            JuggernautArmorGeometry.box(builder, Mat.GUNMETAL,
                    -0.82f, 1.10f, 1.61f, 1.64f, 0.72f, 0.36f);
            JuggernautArmorGeometry.box(builder, Mat.GUNMETAL,
                    -0.82f, 8.86f, 1.61f, 1.64f, 0.70f, 0.36f);
            JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL,
                    -0.60f, 9.43f, 1.91f, 1.20f, 0.13f, 0.10f);
            rotor.m_171599_("rotor_retainer_" + i, builder,
                    PartPose.m_171430_(0.0f, i * (float) (Math.PI * 2.0) / 8.0f, 0.0f));
        }

        // Created on weapon, not rotor, with the rotor's position, so these guards sit around the
        // barrels but do not take part in any pose later given to rotor.
        PartDefinition fixed = weapon.m_171599_("stationary_shroud",
                JuggernautArmorGeometry.boxes(), PartPose.m_171419_(0.0f, ROTOR_Y, ROTOR_Z));
        // Rotor carrier ring and visible base bearing collar.
        for (int i = 0; i < 8; i++) {
            // Eight base guard copies, 45 degrees apart. Each has a graphite plate from y -0.14 to
            // 1.98 and a dark steel collar strip from 1.78 to 2.05.
            builder = JuggernautArmorGeometry.boxes();
            JuggernautArmorGeometry.box(builder, Mat.GRAPHITE,
                    -1.00f, -0.14f, 2.16f, 2.00f, 2.12f, 0.38f);
            JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL,
                    -0.91f, 1.78f, 2.30f, 1.82f, 0.27f, 0.27f);
            fixed.m_171599_("base_guard_" + i, builder,
                    PartPose.m_171430_(0.0f, i * (float) (Math.PI * 2.0) / 8.0f, 0.0f));
        }

        // Two broad side guards on opposite sides of the shroud.
        for (int side : new int[]{-1, 1}) {
            // side is -1 or 1, so the turn is -π/2 or +π/2, and the two guards face each other
            // across the shroud. The part names come out as "side_guard_-1" and "side_guard_1".
            builder = JuggernautArmorGeometry.boxes();
            JuggernautArmorGeometry.box(builder, Mat.GRAPHITE,
                    -0.30f, 1.60f, 2.09f, 0.60f, 5.00f, 0.28f);
            JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL,
                    -0.23f, 1.80f, 2.31f, 0.46f, 0.50f, 0.15f);
            fixed.m_171599_("side_guard_" + side, builder,
                    PartPose.m_171430_(0.0f, side * (float) (Math.PI * 0.5), 0.0f));
        }

    // Hangs off rotor with the default pose, so its six copies line up with the six barrels.
    PartDefinition heat = rotor.m_171599_("heat_surfaces",
        JuggernautArmorGeometry.boxes(), PartPose.f_171404_);
    for (int i = 0; i < 6; i++) {
        builder = JuggernautArmorGeometry.boxes();
        // Thermal sleeve 0.005 larger than the barrel on each side (z 0.975, width 0.73). It runs
        // from y 6.60 to 6.60 + 3.78 = 10.38, ending exactly where the muzzle collar starts.
        JuggernautArmorGeometry.box(builder, Mat.THERMAL,
            -0.365f, 6.60f, 0.975f, 0.73f, 3.78f, 0.73f);
        heat.m_171599_("hot_barrel_" + i, builder,
            PartPose.m_171430_(0.0f, i * (float) (Math.PI * 2.0) / 6.0f, 0.0f));
    }

    // Grips and the combat hands go under the weapon carrier.
    grips(weapon);
    // Each hand() call returns a new builder, so these two body hands and the two under
    // "combat_hands" each get their own copy of the geometry.
    body.m_171599_("right_weapon_hand", hand(), PartPose.f_171404_);
    body.m_171599_("left_weapon_hand", hand(), PartPose.f_171404_);
    // The brace shields and the body-side mount come after the barrel parts. mount attaches to
    // body, not to the weapon carrier.
    shields(weapon);
    mount(body);
    }

    /**
     * Adds one "combat_grips" group (support rail plus the trigger and support blocks) and one
     * "combat_hands" group (two hands, each with its forearm sleeve) to the carrier.
     */
    private static void grips(PartDefinition weapon) {
        PartDefinition grips = weapon.m_171599_("combat_grips",
                JuggernautArmorGeometry.boxes(), PartPose.f_171404_);
        // Support rail beside the two grip blocks.
        CubeListBuilder rail = JuggernautArmorGeometry.boxes();
        // Rail upright from y 3.90 to 6.48 at x 2.08 to 2.92, with a dark steel face plate 0.13
        // further out in -z.
        JuggernautArmorGeometry.box(rail, Mat.GRAPHITE,
                2.08f, 3.90f, -1.46f, 0.84f, 2.58f, 0.72f);
        JuggernautArmorGeometry.box(rail, Mat.DARK_STEEL,
                2.14f, 4.06f, -1.59f, 0.72f, 2.26f, 0.18f);
        // Two clamps, each centred on its loop value (start side - 0.30, height 0.60): one at y
        // 4.22 and one at 6.00, which matches LEFT_GRIP_Y.
        for (float side : new float[]{4.22f, 6.00f}) {
            JuggernautArmorGeometry.box(rail, Mat.GUNMETAL,
                    2.0f, side - 0.30f, -1.32f, 1.0f, 0.60f, 0.76f);
        }
        grips.m_171599_("support_rail", rail, PartPose.f_171404_);

        for (int i = 0; i < 2; i++) {
            // i == 0 picks the right (trigger) values and i == 1 the left (support) ones; the same
            // index also picks the part name and the red marker.
            float x = i == 0 ? RIGHT_GRIP_X : LEFT_GRIP_X;
            float y = i == 0 ? RIGHT_GRIP_Y : LEFT_GRIP_Y;
            CubeListBuilder grip = JuggernautArmorGeometry.boxes();
            // Grip shaft running 4.0 deep in -z from the pose point, with dark steel bands at its
            // far end (-4.02) and near end (-0.66).
            JuggernautArmorGeometry.box(grip, Mat.GRAPHITE,
                    -0.43f, -0.45f, -4.0f, 0.86f, 0.9f, 4.0f);
            JuggernautArmorGeometry.box(grip, Mat.DARK_STEEL,
                    -0.62f, -0.36f, -4.02f, 1.24f, 0.72f, 0.44f);
            JuggernautArmorGeometry.box(grip, Mat.DARK_STEEL,
                    -0.62f, -0.36f, -0.66f, 1.24f, 0.72f, 0.72f);
            // Only the trigger grip carries the red marker.
            if (i == 0) {
                JuggernautArmorGeometry.box(grip, Mat.RED,
                        -0.18f, -0.68f, -3.75f, 0.36f, 0.24f, 0.42f);
            }
            // Both grips share pose z -0.9; only x and y come from the grip constants.
            grips.m_171599_(i == 0 ? "trigger" : "support", grip,
                    PartPose.m_171419_(x, y, -0.9f));
        }

        // Trigger and support hands with their forearm sleeves.
        PartDefinition hands = weapon.m_171599_("combat_hands",
                JuggernautArmorGeometry.boxes(), PartPose.f_171404_);
        // Index 0 yields "trigger" and "trigger_forearm", index 1 "support" and "support_forearm";
        // all four use the default pose.
        for (int i = 0; i < 2; i++) {
            hands.m_171599_(i == 0 ? "trigger" : "support", hand(), PartPose.f_171404_);
            CubeListBuilder sleeve = JuggernautArmorGeometry.boxes();
            JuggernautArmorGeometry.box(sleeve, Mat.FABRIC, -1.4f, 0.0f, -1.4f, 2.8f, 5.92f, 2.8f);
            JuggernautArmorGeometry.box(sleeve, Mat.GRAPHITE, -1.65f, 0.35f, -1.6f, 3.3f, 4.55f, 3.2f);
            JuggernautArmorGeometry.box(sleeve, Mat.OLIVE, -1.42f, 0.65f, -1.88f, 2.84f, 3.85f, 0.42f);
            JuggernautArmorGeometry.box(sleeve, Mat.DARK_STEEL, -1.55f, 4.70f, -1.55f, 3.10f, 0.45f, 3.10f);
            // The flag is false for the trigger sleeve and true for the support sleeve; the
            // details are added at z -1.99.
            JuggernautArmorGeometry.forearmDetails(sleeve, i == 1, 0.0f, 0.0f, -1.99f);
            hands.m_171599_(i == 0 ? "trigger_forearm" : "support_forearm", sleeve,
                    PartPose.f_171404_);
        }
    }

    /**
     * Returns a new builder on every call, so callers never share hand geometry.
     */
    private static CubeListBuilder hand() {
        CubeListBuilder hand = JuggernautArmorGeometry.boxes();
        // Fabric core, with graphite plates at y -0.2 to 0.56 and 1.65 to 2.40 that enclose it
        // above and below.
        JuggernautArmorGeometry.box(hand, Mat.FABRIC, -1.24f, -0.62f, -1.24f, 2.48f, 0.90f, 2.48f);
        JuggernautArmorGeometry.box(hand, Mat.GRAPHITE, -1.65f, -0.2f, -1.45f, 3.30f, 0.76f, 2.90f);
        JuggernautArmorGeometry.box(hand, Mat.GRAPHITE, -1.65f, 1.65f, -1.45f, 3.30f, 0.75f, 2.90f);
        // The two side walls fill y 0.56 to 1.65 exactly between the plates (0.56 + 1.09 = 1.65).
        // They cover z -1.45 to -0.55 and 0.55 to 1.45, leaving a 1.10-wide gap through the middle
        // band.
        JuggernautArmorGeometry.box(hand, Mat.GRAPHITE, -1.65f, 0.56f, -1.45f, 3.30f, 1.09f, 0.90f);
        JuggernautArmorGeometry.box(hand, Mat.GRAPHITE, -1.65f, 0.56f, 0.55f, 3.30f, 1.09f, 0.90f);
        JuggernautArmorGeometry.box(hand, Mat.SHADE, -1.52f, 1.80f, -1.55f, 3.04f, 0.45f, 0.22f);
        // Segmented knuckle plates and outer thumb reduce the plain-box read.
        JuggernautArmorGeometry.box(hand, Mat.OLIVE, -1.35f, 0.04f, -1.62f, 2.70f, 1.46f, 0.25f);
        JuggernautArmorGeometry.box(hand, Mat.DARK_STEEL, -1.42f, 1.48f, -1.58f, 2.84f, 0.28f, 0.22f);
        JuggernautArmorGeometry.box(hand, Mat.GRAPHITE, -1.2f, 0.04f, 1.30f, 2.40f, 1.10f, 0.38f);
        return hand;
    }

    /**
     * Builds two mirrored shields on the carrier. side = -1 gives "left_brace_shield" at x -2.18
     * turned by +0.72; side = 1 gives "right_brace_shield" at x 2.18 turned by -0.72.
     */
    private static void shields(PartDefinition weapon) {
        for (int side : new int[]{-1, 1}) {
            CubeListBuilder shield = JuggernautArmorGeometry.boxes();
            // The plate spans -2.3 to 0 for the left shield and 0 to 2.3 for the right, so each
            // extends outward from its pose point.
            float x = side < 0 ? -2.3f : 0.0f;
            JuggernautArmorGeometry.box(shield, Mat.GRAPHITE, x, -0.34f, -1.72f, 2.30f, 0.67f, 3.44f);
            JuggernautArmorGeometry.box(shield, Mat.OLIVE, x + 0.15f, -0.44f, -1.48f, 2.00f, 0.34f, 2.96f);
            // Dark steel strip beside the pose point: -0.33 to -0.05 on the left shield and 0.05
            // to 0.33 on the right.
            JuggernautArmorGeometry.box(shield, Mat.DARK_STEEL, side < 0 ? -0.33f : 0.05f, -0.43f, -1.2f, 0.28f, 0.76f, 2.40f);
            JuggernautArmorGeometry.box(shield, Mat.STENCIL, x + 0.85f, -0.49f, -0.78f, 0.56f, 0.10f, 0.80f);
            weapon.m_171599_(side < 0 ? "left_brace_shield" : "right_brace_shield",
                    shield, PartPose.m_171423_(side * 2.18f, 4.72f, 0.5f,
                            0.0f, 0.0f, -side * 0.72f));
        }
    }

    /**
     * Adds the strut, joint, cradle with folding arm and hook, two actuators, and the lower barrel
     * clamp with its catches and fingers, all under body.
     */
    private static void mount(PartDefinition body) {
        CubeListBuilder builder = JuggernautArmorGeometry.boxes();
        // Strut and joint keep the default pose; only their box extents are set here.
        JuggernautArmorGeometry.box(builder, Mat.GRAPHITE, -0.46f, 0.0f, -0.46f, 0.92f, 1.0f, 0.92f);
        JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL, -0.22f, 0.0f, -0.53f, 0.44f, 1.0f, 0.20f);
        body.m_171599_("transfer_strut", builder, PartPose.f_171404_);
        builder = JuggernautArmorGeometry.boxes();
        JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL, -0.6f, -0.6f, -0.6f, 1.2f, 1.2f, 1.2f);
        body.m_171599_("transfer_joint", builder, PartPose.f_171404_);

        builder = JuggernautArmorGeometry.boxes();
        JuggernautArmorGeometry.box(builder, Mat.GRAPHITE, -1.86f, -0.54f, -1.32f, 3.72f, 1.08f, 2.64f);
        // Cradle plate centred on its pose point (x -1.86 to 1.86, z -1.32 to 1.32).
        PartDefinition cradle = body.m_171599_("weapon_cradle", builder, PartPose.m_171419_(4.72f, 10.08f, 4.72f));

        // Folding arm on the cradle carrying the hook.
        builder = JuggernautArmorGeometry.boxes();
        JuggernautArmorGeometry.box(builder, Mat.SHADE, 0.0f, 0.0f, -1.12f, 0.74f, 3.46f, 2.24f);
        JuggernautArmorGeometry.box(builder, Mat.GRAPHITE, 0.54f, 1.10f, -0.70f, 0.26f, 1.25f, 1.40f);
        JuggernautArmorGeometry.box(builder, Mat.STEEL, 0.66f, 1.47f, -0.28f, 0.20f, 0.48f, 0.56f);
        // The arm is added through cradle, and the hook through arm at y 2.76, inside the arm's
        // 3.46 height.
        PartDefinition arm = cradle.m_171599_("folding_arm", builder, PartPose.m_171419_(1.12f, 0.12f, 0.0f));
        builder = JuggernautArmorGeometry.boxes();
        JuggernautArmorGeometry.box(builder, Mat.OLIVE, -2.6f, 0.0f, -1.12f, 3.34f, 0.76f, 2.24f);
        JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL, -2.22f, 0.60f, -1.30f, 2.50f, 0.34f, 2.60f);
        arm.m_171599_("folding_hook", builder, PartPose.m_171419_(0.0f, 2.76f, 0.0f));

        // Upper and lower cradle actuators.
        for (int i = 0; i < 2; i++) {
            builder = JuggernautArmorGeometry.boxes();
            // Index 0 is the upper actuator (height 3.08, pose turn -0.34); index 1 is the lower
            // one (height 3.42, turn +0.34).
            float height = i == 0 ? 3.08f : 3.42f;
            JuggernautArmorGeometry.box(builder, Mat.GRAPHITE, -0.34f, 0.0f, -0.42f, 0.68f, height, 0.84f);
            // The inner strip starts at 0.32 and is height - 0.64 tall, leaving 0.32 at each end:
            // 2.44 for the upper actuator and 2.78 for the lower.
            JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL, -0.16f, 0.32f, -0.54f, 0.32f, height - 0.64f, 0.34f);
            body.m_171599_(i == 0 ? "upper_cradle_actuator" : "lower_cradle_actuator",
                    builder, PartPose.m_171423_(i == 0 ? 3.48f : 5.7f, i == 0 ? 10.04f : 10.38f, i == 0 ? 6.08f : 6.0f,
                            0.0f, 0.0f, i == 0 ? -0.34f : 0.34f));
        }

        // Programmatic jaw: fixed frame plus pivoting clamp halves.
        builder = JuggernautArmorGeometry.boxes();
        // Frame bar from x -3.36 to 3.36 with a thinner dark steel bar 0.56 behind it in +z.
        JuggernautArmorGeometry.box(builder, Mat.GRAPHITE, -3.36f, -2.18f, 1.12f, 6.72f, 0.54f, 0.66f);
        JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL, -3.08f, -2.06f, 1.68f, 6.16f, 0.30f, 0.30f);
        // The blocks span -2.96 to -2.14 and 2.14 to 2.96, mirror images about x = 0, each with a
        // steel tip below.
        for (float side : new float[]{-2.96f, 2.14f}) {
            JuggernautArmorGeometry.box(builder, Mat.OLIVE, side, -2.72f, 0.72f, 0.82f, 1.10f, 1.20f);
            JuggernautArmorGeometry.box(builder, Mat.STEEL, side + 0.14f, -2.88f, 0.86f, 0.54f, 0.34f, 0.92f);
        }
        PartDefinition clamp = body.m_171599_("lower_barrel_clamp", builder, PartPose.m_171419_(-1.42f, 12.68f, 4.8f));
        // side = -1 gives "left_catch" at x -2.32 and side = 1 gives "right_catch" at x 2.32, just
        // outside the frame's side blocks.
        for (int side : new int[]{-1, 1}) {
            builder = JuggernautArmorGeometry.boxes();
            JuggernautArmorGeometry.box(builder, Mat.DARK_STEEL, -0.30f, -1.30f, 1.12f, 0.60f, 2.54f, 0.42f);
            JuggernautArmorGeometry.box(builder, Mat.STEEL, -0.18f, -0.42f, 1.47f, 0.36f, 0.68f, 0.20f);
            PartDefinition jaw = clamp.m_171599_(side < 0 ? "left_catch" : "right_catch", builder,
                    PartPose.m_171419_(side * 2.32f, 0.0f, 0.0f));
            // Each catch gets an "upper_finger" at y -1.48 and a "lower_finger" at y 1.44. Each
            // finger extends 2.54 in -z from z 1.12.
            for (int vertical : new int[]{-1, 1}) {
                builder = JuggernautArmorGeometry.boxes();
                JuggernautArmorGeometry.box(builder, Mat.GRAPHITE, -0.36f, -0.24f, -2.54f, 0.72f, 0.48f, 2.96f);
                jaw.m_171599_(vertical < 0 ? "upper_finger" : "lower_finger", builder,
                        PartPose.m_171419_(0.0f, vertical < 0 ? -1.48f : 1.44f, 1.12f));
            }
        }
    }

    /**
     * Separate from build: adds the belt links, the feed exit and two guide parts to body.
     */
    static void ammunition(PartDefinition body) {
        // Uniform brass/copper links, one part per belt slot.
        CubeListBuilder link = JuggernautArmorGeometry.boxes();
        // The link lies along x, from -0.84 to 1.00, narrowing from brass to copper toward +x.
        JuggernautArmorGeometry.box(link, Mat.BRASS, -0.70f, -0.22f, -0.22f, 1.12f, 0.44f, 0.44f);
        JuggernautArmorGeometry.box(link, Mat.BRASS, -0.84f, -0.25f, -0.25f, 0.18f, 0.50f, 0.50f);
        JuggernautArmorGeometry.box(link, Mat.BRASS, 0.40f, -0.17f, -0.17f, 0.22f, 0.34f, 0.34f);
        JuggernautArmorGeometry.box(link, Mat.COPPER, 0.60f, -0.15f, -0.15f, 0.26f, 0.30f, 0.30f);
        JuggernautArmorGeometry.box(link, Mat.COPPER, 0.84f, -0.09f, -0.09f, 0.16f, 0.18f, 0.18f);
        JuggernautArmorGeometry.box(link, Mat.GUNMETAL, -0.36f, -0.29f, -0.29f, 0.23f, 0.58f, 0.58f);
        // A short connector tab lets each spacer read as one threaded link.
        JuggernautArmorGeometry.box(link, Mat.GRAPHITE, -0.34f, -0.39f, -0.27f, 0.19f, 0.78f, 0.16f);

        for (int i = 0; i < AMMO_CAPACITY; i++) {
            // The same link builder is passed for every slot, so all links get identical geometry
            // and the default pose; nothing here gives a slot its own position.
            body.m_171599_("ammo_link_" + i, link, PartPose.f_171404_);
        }

        // Narrowed feed path: a C-section exit leaves the centreline lane clear.
        CubeListBuilder exit = JuggernautArmorGeometry.boxes();
        // Side walls span x -1.03 to -0.80 and 0.94 to 1.17. Floor and roof span y -0.62 to -0.40
        // and 0.40 to 0.62, leaving an 0.80-high opening; the tallest link part, the 0.78
        // connector tab, fits inside it.
        JuggernautArmorGeometry.box(exit, Mat.GRAPHITE, -1.03f, -0.62f, -0.52f, 0.23f, 1.24f, 1.04f);
        JuggernautArmorGeometry.box(exit, Mat.GRAPHITE, 0.94f, -0.62f, -0.52f, 0.23f, 1.24f, 1.04f);
        JuggernautArmorGeometry.box(exit, Mat.DARK_STEEL, -1.03f, -0.62f, -0.52f, 2.20f, 0.22f, 1.04f);
        JuggernautArmorGeometry.box(exit, Mat.GUNMETAL, -1.03f, 0.40f, -0.52f, 2.20f, 0.22f, 1.04f);
        // Placed at (2.12, 8.24, 6.54) with a -0.42 turn.
        body.m_171599_("ammo_feed_exit", exit,
                PartPose.m_171423_(2.12f, 8.24f, 6.54f, 0.0f, 0.0f, -0.42f));

        // Empty upper and lower feed guide parts.
        JuggernautArmorGeometry.part(body, "ammo_feed_guide_upper", JuggernautArmorGeometry.boxes());
        // Unlike the other parts, the two guide parts are created through
        // JuggernautArmorGeometry.part instead of m_171599_.
        JuggernautArmorGeometry.part(body, "ammo_feed_guide_lower", JuggernautArmorGeometry.boxes());
    }
}
