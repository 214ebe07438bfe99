/*
 * Poses and draws a humanoid armor model whose body carries a folding rotary weapon, an ammunition
 * belt, separate combat arms and boot stabilizers. createOuterLayer and createInnerLayer build the
 * part trees. The constructor looks up optional named children, leaving null for any that are
 * absent. setVisibleFor enables parts per equipment slot, and applyCombatPose then poses
 * everything from ClientJuggernautState deployment, stabilization, feed and firing values.
 * applyCombatPose also stores the entity id, aim yaw, grip values and motion frames in fields that
 * the render override and the grip solver read later. The heat, eye and first-person methods draw
 * extra passes by switching part flags on just for their own draw.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.config.ClientConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A single instance holds pose state in fields between calls. applyCombatPose for an entity
 * therefore has to run before that entity's render, so that renderedEntityId and the motion frames
 * describe the same entity.
 */
public final class JuggernautArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Both layer locations share one id and differ only by layer name; each pairs with
     * createOuterLayer or createInnerLayer.
     */
    public static final ModelLayerLocation OUTER_LAYER = new ModelLayerLocation(
            MivaRen.id("juggernaut_armor"), "outer_v1");
    public static final ModelLayerLocation INNER_LAYER = new ModelLayerLocation(
            MivaRen.id("juggernaut_armor"), "inner_v1");

    /**
     * Passed as the texture size to both LayerDefinitions, so every texture offset used in the
     * cube builders must fall inside this 1024 by 1024 range.
     */
    private static final int TEXTURE_WIDTH = 1024;
    private static final int TEXTURE_HEIGHT = 1024;
    /**
     * Values passed as the first m_171514_ argument before a cube; they step by 36 from 0 to 216.
     */
    private static final int FABRIC = 0;
    private static final int GRAPHITE = 36;
    private static final int OLIVE = 72;
    private static final int STEEL = 108;
    private static final int VISOR = 144;
    private static final int AMMO = 180;
    private static final int MARKING = 216;
    /**
     * Sets the size of ammoLinks and how many ammo_link_<index> names the constructor looks up,
     * indices 0 through 63.
     */
    private static final int AMMO_LINK_COUNT = 64;

    private static final CubeDeformation SKIN = new CubeDeformation(0.02F);
    /**
     * PLATE inflates the main stabilizer cubes and DETAIL inflates the smaller accent cubes in
     * addBootStabilizers.
     */
    private static final CubeDeformation PLATE = new CubeDeformation(0.045F);
    private static final CubeDeformation DETAIL = new CubeDeformation(0.015F);
    /**
     * Heat at or below this draws nothing. Above it, the remaining 0.88 of the range maps to
     * warmth 0..1 in renderBarrelHeatSurfaces.
     */
    private static final float BARREL_THERMAL_START = 0.12F;
    /**
     * Used for both the first-person weapon pass and the barrel heat pass.
     */
    private static final ResourceLocation ARMOR_TEXTURE =
            MivaRen.id("textures/models/armor/juggernaut_layer_1.png");
    /**
     * Read only by renderEyes, through a render type separate from the armor texture.
     */
    private static final ResourceLocation EYE_TEXTURE =
            MivaRen.id("textures/models/armor/juggernaut_emissive.png");

    /**
     * Each optional part reference is null when its named child is absent from the baked tree, so
     * every method checks for null before use.
     */
    private final ModelPart leftEyeGlow;
    private final ModelPart rightEyeGlow;
    private final ModelPart foldedMinigun;
    private final ModelPart barrelBundle;
    private final ModelPart barrelHeatSurfaces;
    private final ModelPart foldedGrips;
    private final ModelPart combatGrips;
    private final ModelPart combatHands;
    private final ModelPart rightWeaponHand;
    private final ModelPart leftWeaponHand;
    private final ModelPart transferStrut;
    private final ModelPart transferJoint;
    /**
     * These scratch parts have no cubes or children and are never drawn. They only hold reference
     * weapon and body poses that poseArticulatedCombatArms and poseGripArm compute and compare
     * against.
     */
    private final ModelPart approachWeapon = new ModelPart(List.of(), Map.of());
    private final ModelPart readyWeapon = new ModelPart(List.of(), Map.of());
    private final ModelPart neutralWeapon = new ModelPart(List.of(), Map.of());
    private final ModelPart readyBody = new ModelPart(List.of(), Map.of());
    private final ModelPart stillWeapon = new ModelPart(List.of(), Map.of());
    private final ModelPart stillBody = new ModelPart(List.of(), Map.of());
    /**
     * Written by applyCombatPose and read by poseArticulatedCombatArms, which rebuilds the fully
     * deployed body yaw from it.
     */
    private float deploymentAimYaw;
    /**
     * upwardGrip and gripAimPitch are written in poseArticulatedCombatArms before the two
     * poseGripArm calls; solveReadyGrip reads them to choose and weight the raised-aim grip.
     */
    private float upwardGrip;
    private float gripAimPitch;
    /**
     * Both frames start as STILL and are replaced on each applyCombatPose. solveReadyGrip tests
     * fireMotion against STILL by reference and carryMotion by equals.
     */
    private JuggernautCarryMotion.Frame carryMotion = JuggernautCarryMotion.STILL;
    private JuggernautFireMotion.Frame fireMotion = JuggernautFireMotion.STILL;
    private final ModelPart leftBraceShield;
    private final ModelPart rightBraceShield;
    private final ModelPart weaponCradle;
    private final ModelPart cradleArm;
    private final ModelPart cradleHook;
    private final ModelPart upperCradleActuator;
    private final ModelPart lowerCradleActuator;
    private final ModelPart lowerBarrelClamp;
    private final ModelPart leftBarrelCatch;
    private final ModelPart rightBarrelCatch;
    /**
     * Individual entries may be null; poseAmmoFeed skips those.
     */
    private final ModelPart[] ammoLinks = new ModelPart[AMMO_LINK_COUNT];
    /**
     * Rebuilt on every poseAmmoFeed call, then queried by arc length for link placement and by
     * parameter for belt frames.
     */
    private final JuggernautAmmoPath ammoPath = new JuggernautAmmoPath();
    private final ModelPart ammoFeedExit;
    private final ModelPart ammoFeedGuideUpper;
    private final ModelPart ammoFeedGuideLower;
    private final ModelPart combatRightUpperArm;
    private final ModelPart combatLeftUpperArm;
    private final ModelPart combatRightForearm;
    private final ModelPart combatLeftForearm;
    private final ModelPart rightOuterStabilizer;
    private final ModelPart leftOuterStabilizer;
    private final ModelPart rightRearStabilizer;
    private final ModelPart leftRearStabilizer;
    /**
     * Stays at Integer.MIN_VALUE until applyCombatPose runs; captureRenderedMuzzle does nothing
     * while it holds that value.
     */
    private int renderedEntityId = Integer.MIN_VALUE;

    /**
     * Every child lookup goes through a presence check, so a layer built without the weapon, belt
     * or combat arms still constructs; the dependent fields are simply null.
     */
    public JuggernautArmorModel(ModelPart root) {
        super(root);
        this.leftEyeGlow = this.f_102808_.m_233562_("left_eye_glow")
                ? this.f_102808_.m_171324_("left_eye_glow") : null;
        this.rightEyeGlow = this.f_102808_.m_233562_("right_eye_glow")
                ? this.f_102808_.m_171324_("right_eye_glow") : null;
        this.foldedMinigun = this.f_102810_.m_233562_("folded_minigun")
                ? this.f_102810_.m_171324_("folded_minigun") : null;
        this.barrelBundle = foldedMinigun != null && foldedMinigun.m_233562_("barrel_bundle")
                ? foldedMinigun.m_171324_("barrel_bundle") : null;
        this.barrelHeatSurfaces = child(barrelBundle, "heat_surfaces");
        this.foldedGrips = foldedMinigun != null && foldedMinigun.m_233562_("folded_grips")
                ? foldedMinigun.m_171324_("folded_grips") : null;
        this.combatGrips = foldedMinigun != null && foldedMinigun.m_233562_("combat_grips")
                ? foldedMinigun.m_171324_("combat_grips") : null;
        this.combatHands = foldedMinigun != null && foldedMinigun.m_233562_("combat_hands")
                ? foldedMinigun.m_171324_("combat_hands") : null;
        this.rightWeaponHand = child(this.f_102810_, "right_weapon_hand");
        this.leftWeaponHand = child(this.f_102810_, "left_weapon_hand");
        this.transferStrut = child(this.f_102810_, "transfer_strut");
        this.transferJoint = child(this.f_102810_, "transfer_joint");
        this.leftBraceShield = child(foldedMinigun, "left_brace_shield");
        this.rightBraceShield = child(foldedMinigun, "right_brace_shield");
        this.weaponCradle = child(this.f_102810_, "weapon_cradle");
        this.cradleArm = child(weaponCradle, "folding_arm");
        this.cradleHook = child(cradleArm, "folding_hook");
        this.upperCradleActuator = child(this.f_102810_, "upper_cradle_actuator");
        this.lowerCradleActuator = child(this.f_102810_, "lower_cradle_actuator");
        this.lowerBarrelClamp = child(this.f_102810_, "lower_barrel_clamp");
        this.leftBarrelCatch = child(lowerBarrelClamp, "left_catch");
        this.rightBarrelCatch = child(lowerBarrelClamp, "right_catch");
        for (int index = 0; index < ammoLinks.length; index++) {
            ammoLinks[index] = child(this.f_102810_, "ammo_link_" + index);
        }
        this.ammoFeedGuideUpper = child(this.f_102810_, "ammo_feed_guide_upper");
        this.ammoFeedExit = child(this.f_102810_, "ammo_feed_exit");
        this.ammoFeedGuideLower = child(this.f_102810_, "ammo_feed_guide_lower");
        this.combatRightUpperArm = child(this.f_102810_, "combat_right_upper_arm");
        this.combatLeftUpperArm = child(this.f_102810_, "combat_left_upper_arm");
        this.combatRightForearm = child(combatRightUpperArm, "forearm");
        this.combatLeftForearm = child(combatLeftUpperArm, "forearm");
        this.rightOuterStabilizer = child(this.f_102813_, "outer_stabilizer");
        this.leftOuterStabilizer = child(this.f_102814_, "outer_stabilizer");
        this.rightRearStabilizer = child(this.f_102813_, "rear_stabilizer");
        this.leftRearStabilizer = child(this.f_102814_, "rear_stabilizer");
        // Starts with the combat grips, combat hands, heat surfaces, combat arms and eye glow
        // flagged off. Later methods turn each on only for their own pose or pass.
        if (combatGrips != null) combatGrips.f_104207_ = false;
        if (combatHands != null) combatHands.f_104207_ = false;
        if (barrelHeatSurfaces != null) barrelHeatSurfaces.f_104207_ = false;
        setCombatArmsVisible(false);
        setEyeGlowVisible(false);
    }

    /**
     * Returns null when the parent is null or the m_233562_ check on the name fails, so chained
     * lookups such as cradleArm then cradleHook stay null down the chain instead of throwing.
     */
    private static ModelPart child(ModelPart parent, String name) {
        return parent != null && parent.m_233562_(name) ? parent.m_171324_(name) : null;
    }

    /**
     * The muzzle is captured before super draws, using the same pose stack state, so the recorded
     * muzzle matches the pose being rendered. The colour is packed into one int and split back
     * through RenderCompat before being passed on.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight,
            int packedOverlay, float portRed, float portGreen, float portBlue, float portAlpha) {
        int color = RenderCompat.pack(portRed, portGreen, portBlue, portAlpha);
        captureRenderedMuzzle(poseStack);
        super.m_7695_(poseStack, buffer, packedLight, packedOverlay,
                RenderCompat.red(color), RenderCompat.green(color),
                RenderCompat.blue(color), RenderCompat.alpha(color));
    }

    /**
     * Walks the same transforms the weapon is drawn with and reports world-space muzzle and
     * ejection points plus three weapon axes to JuggernautMuzzleTracker. It runs only when an
     * entity id has been recorded, the f_102810_ flag is on, the weapon and barrel parts exist,
     * and the entity is active.
     */
    private void captureRenderedMuzzle(PoseStack poseStack) {
        if (renderedEntityId == Integer.MIN_VALUE || !f_102810_.f_104207_
                || foldedMinigun == null || barrelBundle == null
                || !ClientJuggernautState.isActive(renderedEntityId)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        // Picks one of six barrel positions, 60 degrees apart, from the previous shot serial. For
        // example, serial 1 gives index 0, angle 0 and muzzle (0, 0.68375, 0.08375). Serial 0
        // wraps through floorMod to index 5, about 5.236 radians.
        int shotSerial = ClientJuggernautState.shotSerial(renderedEntityId);
        float activeBarrelAngle = Math.floorMod(shotSerial - 1, 6)
                * 6.2831855F / 6.0F;
        float barrelRadius = 1.34F;
        Vector3f muzzle = new Vector3f(Mth.m_14031_(activeBarrelAngle) * barrelRadius / 16.0F,
                0.68375F,
                Mth.m_14089_(activeBarrelAngle) * barrelRadius / 16.0F);
        // The push before the part transforms and the pop after them leave the caller's stack as
        // it was for the super render that follows.
        poseStack.m_85836_();
        f_102810_.m_104299_(poseStack);
        foldedMinigun.m_104299_(poseStack);
        // The ejection point and the side, up and forward axes are taken after the weapon
        // transform but before barrelBundle's, so they do not spin with the barrels.
        // transformDirection ignores translation, and normalize removes the per-axis factors.
        Vector3f ejection = new Vector3f(-0.2814F, 0.140625F, 0.04525F);
        poseStack.m_85850_().m_252922_().transformPosition(ejection);
        Vector3f side = poseStack.m_85850_().m_252922_()
                .transformDirection(new Vector3f(-1.0F, 0.0F, 0.0F)).normalize();
        Vector3f up = poseStack.m_85850_().m_252922_()
                .transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        Vector3f forward = poseStack.m_85850_().m_252922_()
                .transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        // Applying barrelBundle's transform makes the muzzle point turn with the current barrel
        // rotation.
        barrelBundle.m_104299_(poseStack);
        poseStack.m_85850_().m_252922_().transformPosition(muzzle);
        poseStack.m_85849_();

        // The pose stack yields coordinates relative to the camera here, so adding the camera
        // position turns both points into world coordinates.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        JuggernautMuzzleTracker.capture(renderedEntityId,
                camera.m_82520_(muzzle.x(), muzzle.y(), muzzle.z()),
                camera.m_82520_(ejection.x(), ejection.y(), ejection.z()),
                new Vec3(side), new Vec3(up), new Vec3(forward));
    }

    /**
     * Builds the mesh for helmet, torso with weapon and belt, arms and boots. The two boot
     * stabilizer sets hang off the right_leg and left_leg parts made by
     * JuggernautArmorGeometry.boots, so boots must run first.
     */
    public static LayerDefinition createOuterLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        JuggernautArmorGeometry.helmet(root);
        buildChestAndBack(root);
        JuggernautArmorGeometry.arms(root);
        JuggernautArmorGeometry.boots(root);
        addBootStabilizers(root.m_171597_("right_leg"), false);
        addBootStabilizers(root.m_171597_("left_leg"), true);
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * The inner mesh carries head, hat and arm parts with no cubes, so those parts exist but draw
     * nothing in this layer. Only the waist and legs get geometry.
     */
    public static LayerDefinition createInnerLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        emptyHead(root);
        emptyArms(root);
        JuggernautArmorGeometry.waist(root);
        JuggernautArmorGeometry.legs(root);
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * The combat upper arms are built as children of the torso, not of the arm parts. This lets
     * applyCombatPose hide the standard arms and pose these in body space instead.
     */
    private static void buildChestAndBack(PartDefinition root) {
        PartDefinition body = JuggernautArmorGeometry.torso(root);
        addFoldedMinigun(body);
        addAmmoBelt(body);

        // These pivots, (±5, 2, 0), match the emptyArms pivots and the shoulder vector used in
        // poseGripArm.
        PartDefinition rightUpper = body.m_171599_("combat_right_upper_arm",
                JuggernautArmorGeometry.upperArm(false, true),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        PartDefinition leftUpper = body.m_171599_("combat_left_upper_arm",
                JuggernautArmorGeometry.upperArm(true, true),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        // The forearm offset (±1, 4.55, -0.15) must match elbowLocal in poseGripArm, which assumes
        // this exact elbow position.
        rightUpper.m_171599_("forearm", JuggernautArmorGeometry.combatForearm(false),
                PartPose.m_171419_(-1.0F, 4.55F, -0.15F));
        leftUpper.m_171599_("forearm", JuggernautArmorGeometry.combatForearm(true),
                PartPose.m_171419_(1.0F, 4.55F, -0.15F));
        JuggernautArmorGeometry.shoulder(rightUpper, false);
        JuggernautArmorGeometry.shoulder(leftUpper, true);
    }

    private static void addFoldedMinigun(PartDefinition body) {
        JuggernautWeaponGeometry.build(body);
    }

    private static void addAmmoBelt(PartDefinition body) {
        JuggernautWeaponGeometry.ammunition(body);
    }

    /**
     * Adds an outer and a rear stabilizer under one boot. The left flag mirrors the part's x and
     * the last cube's x, for example -2.52 on the right boot and 2.52 on the left.
     */
    private static void addBootStabilizers(PartDefinition boot, boolean left) {
        boot.m_171599_("outer_stabilizer", CubeListBuilder.m_171558_()
                .m_171514_(GRAPHITE, 0)
                .m_171488_(-0.34F, 0.0F, -1.16F, 0.68F, 2.74F, 2.32F, PLATE)
                .m_171514_(STEEL, 40)
                .m_171488_(-0.46F, 0.18F, -0.62F, 0.92F, 0.56F, 1.24F, DETAIL)
                .m_171514_(OLIVE, 44)
                .m_171488_(-0.30F, 2.30F, -1.36F, 0.60F, 0.58F, 2.72F, DETAIL)
                .m_171514_(MARKING, 0)
                .m_171488_(left ? 0.30F : -0.50F, 1.18F, -0.34F, 0.20F, 0.68F, 0.68F, DETAIL),
                PartPose.m_171419_(left ? 2.52F : -2.52F, 9.02F, 0.72F));
        boot.m_171599_("rear_stabilizer", CubeListBuilder.m_171558_()
                .m_171514_(GRAPHITE, 24)
                .m_171488_(-1.26F, 0.0F, -0.34F, 2.52F, 2.54F, 0.68F, PLATE)
                .m_171514_(STEEL, 40)
                .m_171488_(-0.62F, 0.18F, -0.50F, 1.24F, 0.58F, 0.34F, DETAIL)
                .m_171514_(OLIVE, 20)
                .m_171488_(-1.46F, 2.18F, -0.30F, 2.92F, 0.54F, 0.60F, DETAIL),
                PartPose.m_171419_(0.0F, 9.02F, 3.08F));
    }

    private static void emptyHead(PartDefinition root) {
        root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
    }

    private static void emptyArms(PartDefinition root) {
        root.m_171599_("right_arm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
    }

    /**
     * Resets the per-axis factors (f_233553_, f_233554_, f_233555_) on every call. poseGripArm
     * later divides by the body's three values, so they must be set before applyCombatPose.
     */
    public void setVisibleFor(EquipmentSlot slot) {
        f_102808_.f_233553_ = 1.12F;
        f_102808_.f_233554_ = 1.06F;
        f_102808_.f_233555_ = 1.12F;
        f_102810_.f_233553_ = 1.14F;
        f_102810_.f_233554_ = 1.03F;
        f_102810_.f_233555_ = 1.14F;
        f_102812_.f_233553_ = f_102811_.f_233553_ = 1.10F;
        f_102812_.f_233554_ = f_102811_.f_233554_ = 1.02F;
        f_102812_.f_233555_ = f_102811_.f_233555_ = 1.10F;
        f_102814_.f_233553_ = f_102813_.f_233553_ = 1.12F;
        f_102814_.f_233555_ = f_102813_.f_233555_ = 1.14F;
        // Spreads the leg parts to x ±2.45; applyCombatPose may then pull them toward ±2.05 as
        // bracing grows.
        f_102813_.f_104200_ = -2.45F;
        f_102814_.f_104200_ = 2.45F;

        // The switch only ever sets f_104207_ to true, so it relies on m_8009_(false) having run
        // first. Slots not listed fall into the empty default branch.
        m_8009_(false);
        switch (slot) {
            case HEAD -> f_102808_.f_104207_ = true;
            case CHEST -> {
                f_102810_.f_104207_ = true;
                f_102811_.f_104207_ = true;
                f_102812_.f_104207_ = true;
            }
            // LEGS turns on the f_102810_ part as well as both leg parts, not only the legs.
            case LEGS -> {
                f_102810_.f_104207_ = true;
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
            }
            case FEET -> {
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
            }
            default -> {
            }
        }
        // f_102809_ is never set true by the switch and is forced off here, so it stays off for
        // every slot. Combat arms, combat hands and eye glow are reset as well.
        f_102809_.f_104207_ = false;
        setCombatArmsVisible(false);
        if (combatHands != null) combatHands.f_104207_ = false;
        setEyeGlowVisible(false);
    }

    /**
     * Poses the whole model for one entity and tick fraction. The body yaw and weapon are posed
     * first, then belt, barrels, grips, mount, arm visibility, legs, the articulated arms and the
     * stabilizers. Later steps read parts posed by earlier ones, so this order matters.
     */
    public void applyCombatPose(LivingEntity entity, float partialTick) {
        renderedEntityId = entity.m_19879_();
        // Deployment is clamped to 0..1, because every phase window below assumes that range.
        final float deployment = Mth.m_14036_(
                ClientJuggernautState.deployment(entity.m_19879_(), partialTick), 0.0F, 1.0F);
        // Entity pitch is clamped to ±62 degrees and converted to radians. Yaw uses the wrapped
        // head-minus-body angle clamped to ±75 degrees, so a 100 degree difference gives 75
        // degrees, about 1.309 radians.
        float aimPitch = Mth.m_14036_(entity.m_146909_(), -62.0F, 62.0F) * 0.017453292F;
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float aimYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -75.0F, 75.0F)
                * 0.017453292F;
        // When a shoulder-camera aim point exists, it replaces both angles with the direction from
        // a pivot 0.89 above the entity. Direction (-1, 0, 0) gives yaw 90 degrees. A point above
        // the pivot gives negative pitch because of the leading minus on asin. Near-zero
        // directions keep the entity angles.
        Vec3 shoulderAimPoint = JuggernautShoulderCamera.localAimPoint(entity);
        if (shoulderAimPoint != null) {
            Vec3 weaponPivot = entity.m_20182_().m_82520_(0.0D, 0.89D, 0.0D);
            Vec3 targetDirection = shoulderAimPoint.m_82546_(weaponPivot);
            if (targetDirection.m_82556_() > 1.0E-6D) {
                targetDirection = targetDirection.m_82541_();
                float targetYaw = (float) Math.toDegrees(
                        Math.atan2(-targetDirection.f_82479_, targetDirection.f_82481_));
                float targetPitch = (float) -Math.toDegrees(Math.asin(
                        Mth.m_14008_(targetDirection.f_82480_, -1.0D, 1.0D)));
                aimPitch = Mth.m_14036_(targetPitch, -62.0F, 62.0F) * 0.017453292F;
                aimYaw = Mth.m_14036_(Mth.m_14177_(targetYaw - bodyYaw), -75.0F, 75.0F)
                        * 0.017453292F;
            }
        }

        // Leg x rotations are saved before anything below changes them; the brace lerp scales
        // these saved values.
        float sourceRightLegX = f_102813_.f_104203_;
        float sourceLeftLegX = f_102814_.f_104203_;
        // Each phase maps its window to 0..1 with smoothstep. At deployment 0.58, unlock is 1,
        // stance is (0.58 - 0.24) / 0.68 = 0.5, which stays 0.5 after smoothing, and brace is
        // still 0.
        float unlock = phase(deployment, 0.02F, 0.16F);
        float stance = phase(deployment, 0.24F, 0.92F);
        float brace = phase(deployment, 0.66F, 1.0F);
        float stabilization = smooth(ClientJuggernautState.stabilization(
                entity.m_19879_(), partialTick));
        // The fire frame is computed first because it both scales the carry frame and adds its
        // posture to it.
        fireMotion = ClientJuggernautState.fireMotion(entity.m_19879_(), partialTick,
                entity.f_19797_ + partialTick, deployment, stabilization,
                ClientConfig.recoilIntensity());
        carryMotion = JuggernautCarryMotion.frame(entity, partialTick, deployment,
                stabilization).scale(fireMotion.carryScale()).add(fireMotion.posture());
        // The body is posed before any weapon pose, because JuggernautDeploymentPose.aim takes
        // f_102810_ as its reference.
        carryMotion.body(f_102810_);
        float braceImpact = smooth(
                ClientJuggernautState.braceImpact(entity.m_19879_(), partialTick));
        // The body turns toward 1.02 radians plus the aim yaw as stance grows; the aim yaw is kept
        // for the articulated-arm pass.
        f_102810_.f_104204_ = Mth.m_14179_(stance, f_102810_.f_104204_, 1.02F + aimYaw);
        deploymentAimYaw = aimYaw;
        // The base deployment pose comes first, then carry motion, then aiming, then fire motion,
        // so recoil is applied on top of the aimed pose.
        if (foldedMinigun != null) {
            JuggernautDeploymentPose.weapon(foldedMinigun, deployment, aimPitch, 0.0F);
            carryMotion.weapon(foldedMinigun);
            JuggernautDeploymentPose.aim(foldedMinigun, f_102810_, deployment, aimYaw, aimPitch);
            // The brace shields show only once deployment passes 0.42; renderFirstPersonWeapon
            // hides them again.
            poseBraceShield(leftBraceShield, stabilization, braceImpact, true, deployment > 0.42F);
            poseBraceShield(rightBraceShield, stabilization, braceImpact, false, deployment > 0.42F);
            fireMotion.weapon(foldedMinigun);
        }
        // Runs after the weapon pose because the feed end and its normal are read from
        // foldedMinigun's current position and rotation.
        poseAmmoFeed(deployment, ClientJuggernautState.beltFeed(entity.m_19879_(), partialTick));
        // The barrel bundle gets a fixed offset and spins only about its y axis, by the state's
        // barrel rotation.
        if (barrelBundle != null) {
            barrelBundle.f_104200_ = 0.0F;
            barrelBundle.f_104201_ = 5.28F;
            barrelBundle.f_104202_ = 0.50F;
            barrelBundle.f_104203_ = 0.0F;
            barrelBundle.f_104204_ = ClientJuggernautState.barrelRotation(
                    entity.m_19879_(), partialTick);
            barrelBundle.f_104205_ = 0.0F;
        }
        poseHandles(deployment);
        if (combatHands != null) combatHands.f_104207_ = false;
        // The cradle and clamp are zeroed here and the catches set from unlock. poseEmptyMount
        // then overwrites most of these, and foldCatch lerps from the catch angle set here, so
        // this must come first.
        if (weaponCradle != null) {
            weaponCradle.f_104203_ = 0.0F;
            weaponCradle.f_104204_ = 0.0F;
            weaponCradle.f_104205_ = 0.0F;
        }
        if (upperCradleActuator != null) upperCradleActuator.f_104205_ = -0.34F;
        if (lowerCradleActuator != null) lowerCradleActuator.f_104205_ = 0.34F;
        if (lowerBarrelClamp != null) {
            lowerBarrelClamp.f_104203_ = 0.0F;
            lowerBarrelClamp.f_104204_ = 0.0F;
            lowerBarrelClamp.f_104205_ = 0.0F;
        }
        if (leftBarrelCatch != null) {
            leftBarrelCatch.f_104203_ = Mth.m_14179_(unlock, 0.0F, 0.42F);
        }
        if (rightBarrelCatch != null) {
            rightBarrelCatch.f_104203_ = Mth.m_14179_(unlock, 0.0F, 0.42F);
        }
        poseEmptyMount(deployment);

        // chestPass needs the f_102810_ flag and both standard arm flags on, plus both combat
        // upper arms present. In that case any deployment above 0.0001 swaps the standard arms for
        // the combat arms.
        boolean chestPass = f_102810_.f_104207_ && f_102811_.f_104207_
                && f_102812_.f_104207_ && combatRightUpperArm != null
                && combatLeftUpperArm != null;
        if (chestPass) {
            boolean articulated = deployment > 0.0001F;
            f_102811_.f_104207_ = !articulated;
            f_102812_.f_104207_ = !articulated;
            setCombatArmsVisible(articulated);
        }

        // The leg pose moves toward the brace stance only after stance starts, pulling offsets
        // inward and damping the swing. For example, with brace 0.5 and a saved right x of 0.4,
        // the target is 0.233 and the result is about 0.317.
        if (stance > 0.001F) {
            f_102813_.f_104200_ = Mth.m_14179_(brace, f_102813_.f_104200_, -2.05F);
            f_102814_.f_104200_ = Mth.m_14179_(brace, f_102814_.f_104200_, 2.05F);
            f_102813_.f_104202_ = Mth.m_14179_(brace, f_102813_.f_104202_, 1.04F);
            f_102814_.f_104202_ = Mth.m_14179_(brace, f_102814_.f_104202_, -1.04F);
            f_102813_.f_104203_ = Mth.m_14179_(brace, sourceRightLegX, sourceRightLegX * 0.52F + 0.025F);
            f_102814_.f_104203_ = Mth.m_14179_(brace, sourceLeftLegX, sourceLeftLegX * 0.52F - 0.025F);
            f_102813_.f_104204_ = Mth.m_14179_(brace, f_102813_.f_104204_, 0.52F);
            f_102814_.f_104204_ = Mth.m_14179_(brace, f_102814_.f_104204_, 0.52F);
            f_102813_.f_104205_ = Mth.m_14179_(brace, f_102813_.f_104205_, 0.045F);
            f_102814_.f_104205_ = Mth.m_14179_(brace, f_102814_.f_104205_, -0.045F);
        }

        // The articulated arms are solved last among the body parts, since they read the finished
        // body and weapon poses.
        if (chestPass && deployment > 0.0001F) {
            poseArticulatedCombatArms(deployment, aimPitch, 0.0F, 0.0F, 0.0F);
        }
        // Stabilizers follow stabilization, not deployment, so they can stay deployed
        // independently of the weapon phase.
        deployStabilizer(rightOuterStabilizer, stabilization, false);
        deployStabilizer(leftOuterStabilizer, stabilization, true);
        deployRearStabilizer(rightRearStabilizer, stabilization);
        deployRearStabilizer(leftRearStabilizer, stabilization);
    }

    /**
     * Lays the belt along a cubic curve from a fixed body point to the weapon's feed point, then
     * places each link at equal arc-length steps and the two guides at fixed curve parameters.
     * Returns early without a weapon, because the end point is derived from it.
     */
    private void poseAmmoFeed(float deployment, float feedAdvance) {
        if (foldedMinigun == null) return;

        // Engagement moves the control points from stored to combat positions over deployment
        // 0.18..1. For example, deployment 0.59 gives (0.59 - 0.18) / 0.82 = 0.5, which stays 0.5
        // after smoothing.
        float engagement = smooth(Mth.m_14036_((deployment - 0.18F) / 0.82F, 0.0F, 1.0F));
        Vec3 start = new Vec3(2.12D, 8.24D, 6.54D);
        Vec3 weaponEnd = transformWeaponPoint(-1.232F, 4.0D, 4.3976F);
        Vec3 end = weaponEnd;

        // Lift raises the first stored control point and stretches the second one out along the
        // feed normal from 1.85 to 4.40, early in deployment between 0.02 and 0.17.
        float lift = phase(deployment, 0.02F, 0.17F);
        Vec3 storedControlA = new Vec3(2.48D, 9.38D, 6.84D).m_165921_(
                new Vec3(9.0D, 12.5D, 9.8D), lift);
        Vec3 feedNormal = transformWeaponVector(0.0D, 0.0D, 1.0D);
        Vec3 storedControlB = end.m_82549_(feedNormal.m_82490_(
                Mth.m_14139_(lift, 1.85D, 4.40D)));
        Vec3 combatControlA = new Vec3(8.4D, 10.2D, 8.0D);
        Vec3 combatControlB = end.m_82549_(feedNormal.m_82490_(4.4D));
        Vec3 controlA = storedControlA.m_165921_(combatControlA, engagement);
        Vec3 controlB = storedControlB.m_165921_(combatControlB, engagement);
        // The weapon's local x axis is passed as the side reference for the belt frames.
        ammoPath.update(start, controlA, controlB, end, transformWeaponVector(1.0D, 0.0D, 0.0D));

        if (ammoFeedExit != null) poseBeltFrame(ammoFeedExit, 0.0D);
        // Links sit 0.72 apart along the path. The fractional part of feedAdvance times 8 scrolls
        // them, so the pattern repeats every 0.125 of feedAdvance. At feedAdvance 0.3 the offset
        // is 0.4 * 0.72 = 0.288, putting link 0 at 0.288 and link 1 at 1.008.
        double pitch = 0.72F;
        double advance = feedAdvance * 8.0D;
        double offset = (advance - Math.floor(advance)) * pitch;
        for (int index = 0; index < ammoLinks.length; index++) {
            ModelPart link = ammoLinks[index];
            if (link == null) continue;
            double distance = index * pitch + offset;
            // A link past the path's length has its flag turned off rather than being clamped, so
            // a shorter curve shows fewer links.
            link.f_104207_ = distance <= ammoPath.length();
            if (link.f_104207_) {
                double t = ammoPath.parameter(distance);
                poseBeltFrame(link, t);
            }
        }
        // 0.42 and 0.76 are curve parameters, not arc lengths, so the guides are not spaced evenly
        // by distance.
        poseGuideAlongFeed(ammoFeedGuideUpper, start, controlA, controlB, end, 0.42D);
        poseGuideAlongFeed(ammoFeedGuideLower, start, controlA, controlB, end, 0.76D);
    }

    /**
     * Builds an orientation whose local y follows the belt and whose x is the side vector; z is x
     * × y. setFromNormalized assumes orthonormal columns, so side and direction from ammoPath need
     * to be unit length and perpendicular.
     */
    private void poseBeltFrame(ModelPart part, double t) {
        Vec3 p = ammoPath.point(t);
        Vec3 y = ammoPath.direction(t);
        Vec3 x = ammoPath.side(t);
        Vec3 z = x.m_82537_(y).m_82541_();
        Matrix3f basis = new Matrix3f(
                new Vector3f((float) x.f_82479_, (float) x.f_82480_, (float) x.f_82481_),
                new Vector3f((float) y.f_82479_, (float) y.f_82480_, (float) y.f_82481_),
                new Vector3f((float) z.f_82479_, (float) z.f_82480_, (float) z.f_82481_));
        part.m_104227_((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_);
        setRotation(part, new Quaternionf().setFromNormalized(basis));
    }

    /**
     * Folds the empty mount after the weapon leaves. The hook turns over deployment 0.70..0.84 and
     * the arm over 0.78..0.94, both to a quarter turn. The actuators, clamp and catches share fold
     * over 0.70..0.94.
     */
    private void poseEmptyMount(float deployment) {
        float fold = phase(deployment, 0.70F, 0.94F);
        if (weaponCradle != null) weaponCradle.f_104203_ = 0.0F;
        if (cradleHook != null) cradleHook.f_104205_ = 1.5707964F * phase(deployment, 0.70F, 0.84F);
        if (cradleArm != null) cradleArm.f_104205_ = 1.5707964F * phase(deployment, 0.78F, 0.94F);
        if (upperCradleActuator != null) {
            upperCradleActuator.f_104205_ = Mth.m_14179_(fold, -0.34F, -0.08F);
        }
        if (lowerCradleActuator != null) {
            lowerCradleActuator.f_104205_ = Mth.m_14179_(fold, 0.34F, 0.08F);
        }
        if (lowerBarrelClamp != null) lowerBarrelClamp.f_104203_ = 1.25F * fold;
        foldCatch(leftBarrelCatch, fold);
        foldCatch(rightBarrelCatch, fold);

        // The strut runs from a fixed base toward a contact point on the weapon, blending toward a
        // parked point as the mount releases. It is rotated so its local +Y points along the
        // base-to-end vector.
        if (transferStrut != null) {
            Vec3 base = new Vec3(5.84D, 10.2D, 4.72D);
            Vec3 contact = transformWeaponPoint(0.0D, 2.5D, 3.6D);
            Vec3 parked = base.m_82520_(0.12D, 2.65D, 0.3D);
            Vec3 end = contact.m_165921_(parked, JuggernautDeploymentPose.mountRelease(deployment));
            Vec3 delta = end.m_82546_(base);
            transferStrut.m_104227_((float) base.f_82479_, (float) base.f_82480_, (float) base.f_82481_);
            setRotation(transferStrut, fromTo(new Vec3(0.0D, 1.0D, 0.0D), delta.m_82541_()));
            // The strut's y factor is set to the base-to-end distance, so it stretches along its
            // length; an end 3 units from the base gives 3.
            transferStrut.f_233554_ = (float) delta.m_82553_();
            transferJoint.m_104227_((float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_);
        }
    }

    /**
     * Hides the folded grips and swings both combat grip hinges from -π/2 at handles 0 to 0 at
     * handles 1. The trigger and support children are looked up without a presence guard.
     */
    private void poseHandles(float deployment) {
        if (foldedGrips != null) foldedGrips.f_104207_ = false;
        if (combatGrips == null) return;
        combatGrips.f_104207_ = true;
        float hinge = (1.0F - JuggernautDeploymentPose.handles(deployment)) * -1.5707964F;
        combatGrips.m_171324_("trigger").f_104203_ = hinge;
        combatGrips.m_171324_("support").f_104203_ = hinge;
    }

    /**
     * Lerps the jaw from its current angle to 0 by fold and opens the fingers to ±π/2. The jaw is
     * expected to have upper_finger and lower_finger children.
     */
    private static void foldCatch(ModelPart jaw, float fold) {
        if (jaw == null) return;
        jaw.f_104203_ = Mth.m_14179_(fold, jaw.f_104203_, 0.0F);
        jaw.m_171324_("upper_finger").f_104203_ = 1.5707964F * fold;
        jaw.m_171324_("lower_finger").f_104203_ = -1.5707964F * fold;
    }

    /**
     * Maps a point from the weapon's local space into its parent's space: rotate, then add
     * foldedMinigun's position. foldedMinigun must be non-null.
     */
    private Vec3 transformWeaponPoint(double x, double y, double z) {
        Vec3 transformed = transformWeaponVector(x, y, z);
        return transformed.m_82520_(foldedMinigun.f_104200_, foldedMinigun.f_104201_,
                foldedMinigun.f_104202_);
    }

    /**
     * Rotates about x, then y, then z by foldedMinigun's angles. This is the same Rz·Ry·Rx order
     * that rotation() builds, so vectors here agree with the part's drawn orientation.
     */
    private Vec3 transformWeaponVector(double x, double y, double z) {
        double cosX = Math.cos(foldedMinigun.f_104203_);
        double sinX = Math.sin(foldedMinigun.f_104203_);
        double yX = y * cosX - z * sinX;
        double zX = y * sinX + z * cosX;
        double cosY = Math.cos(foldedMinigun.f_104204_);
        double sinY = Math.sin(foldedMinigun.f_104204_);
        double xY = x * cosY + zX * sinY;
        double zY = -x * sinY + zX * cosY;
        double cosZ = Math.cos(foldedMinigun.f_104205_);
        double sinZ = Math.sin(foldedMinigun.f_104205_);
        double xZ = xY * cosZ - yX * sinZ;
        double yZ = xY * sinZ + yX * cosZ;
        return new Vec3(xZ, yZ, zY);
    }

    /**
     * Standard cubic Bernstein form: it returns a at t 0 and d at t 1.
     */
    private static Vec3 cubicBezier(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        double inverse = 1.0D - t;
        return a.m_82490_(inverse * inverse * inverse)
                .m_82549_(b.m_82490_(3.0D * inverse * inverse * t))
                .m_82549_(c.m_82490_(3.0D * inverse * t * t))
                .m_82549_(d.m_82490_(t * t * t));
    }

    /**
     * The tangent of cubicBezier at t, not normalized. It can be near zero where control points
     * coincide.
     */
    private static Vec3 cubicBezierDerivative(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        double inverse = 1.0D - t;
        return b.m_82546_(a).m_82490_(3.0D * inverse * inverse)
                .m_82549_(c.m_82546_(b).m_82490_(6.0D * inverse * t))
                .m_82549_(d.m_82546_(c).m_82490_(3.0D * t * t));
    }

    private static void poseGuideAlongFeed(ModelPart guide, Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        if (guide == null) return;
        poseAlongFeed(guide, cubicBezier(a, b, c, d, t), cubicBezierDerivative(a, b, c, d, t));
    }

    /**
     * Aligns the part's local +Y with the tangent using only x and z rotations, falling back to +Y
     * for a near-zero tangent. Tangent (-1, 0, 0) gives x rotation 0 and z rotation π/2, which
     * rotates +Y onto -X.
     */
    private static void poseAlongFeed(ModelPart part, Vec3 point, Vec3 tangent) {
        Vec3 direction = tangent.m_82556_() > 1.0E-6D ? tangent.m_82541_() : new Vec3(0.0D, 1.0D, 0.0D);
        part.f_104200_ = (float) point.f_82479_;
        part.f_104201_ = (float) point.f_82480_;
        part.f_104202_ = (float) point.f_82481_;
        part.f_104203_ = (float) Math.asin(Mth.m_14008_(direction.f_82481_, -1.0D, 1.0D));
        part.f_104204_ = 0.0F;
        part.f_104205_ = (float) Math.atan2(-direction.f_82479_, direction.f_82480_);
    }

    /**
     * At deployment 0 this reproduces the outer stabilizer's layer pose. At 1 it lowers by 0.34,
     * moves in by 0.38, tilts -0.12 about x and rolls outward by 0.68 on each side.
     */
    private static void deployStabilizer(ModelPart part, float deployment, boolean left) {
        if (part == null) return;
        float side = left ? 1.0F : -1.0F;
        part.f_104200_ = side * 2.52F;
        part.f_104201_ = Mth.m_14179_(deployment, 9.02F, 9.36F);
        part.f_104202_ = Mth.m_14179_(deployment, 0.72F, 0.34F);
        part.f_104203_ = Mth.m_14179_(deployment, 0.0F, -0.12F);
        part.f_104204_ = 0.0F;
        part.f_104205_ = Mth.m_14179_(deployment, 0.0F, side * -0.68F);
    }

    /**
     * Lateral offset is -2.18 times side, so the left shield sits at x -2.18. A brace impact drops
     * it by up to 0.16 and adds up to 0.035 of extra roll on top of the stabilization lerp.
     */
    private static void poseBraceShield(ModelPart part, float stabilization, float impact,
            boolean left, boolean visible) {
        if (part == null) return;
        float side = left ? 1.0F : -1.0F;
        part.f_104207_ = visible;
        part.f_104200_ = side * -2.18F;
        part.f_104201_ = Mth.m_14179_(stabilization, 4.54F, 4.82F) - impact * 0.16F;
        part.f_104202_ = 0.50F;
        part.f_104203_ = 0.0F;
        part.f_104204_ = 0.0F;
        part.f_104205_ = Mth.m_14179_(stabilization, side * 0.72F, side * 0.08F) + side * impact * 0.035F;
    }

    /**
     * At deployment 0 this matches the rear stabilizer's layer pose; at 1 it drops and moves back
     * by 0.26 and tips 0.72 about x.
     */
    private static void deployRearStabilizer(ModelPart part, float deployment) {
        if (part == null) return;
        part.f_104200_ = 0.0F;
        part.f_104201_ = Mth.m_14179_(deployment, 9.02F, 9.28F);
        part.f_104202_ = Mth.m_14179_(deployment, 3.08F, 3.34F);
        part.f_104203_ = Mth.m_14179_(deployment, 0.0F, 0.72F);
        part.f_104204_ = 0.0F;
        part.f_104205_ = 0.0F;
    }

    /**
     * Builds reference poses in the scratch parts for the grip solver. readyWeapon is fully
     * deployed with carry and fire motion. stillWeapon has neither, on a body with carry pitch and
     * roll removed. neutralWeapon is the still pose at zero pitch. The last three parameters other
     * than walk are not read here.
     */
    private void poseArticulatedCombatArms(float deployment, float aimPitch,
            float walk, float recoil, float firingVibration) {
        if (combatRightUpperArm == null || combatLeftUpperArm == null
                || combatRightForearm == null || combatLeftForearm == null) {
            return;
        }
        // readyBody copies the live body, then takes the fully deployed yaw, so the ready pose
        // does not lag behind the stance lerp.
        readyBody.m_104315_(f_102810_);
        readyBody.f_104204_ = 1.02F + deploymentAimYaw;
        JuggernautDeploymentPose.weapon(readyWeapon, 1.0F, aimPitch, walk);
        carryMotion.weapon(readyWeapon);
        JuggernautDeploymentPose.aim(readyWeapon, readyBody, 1.0F, deploymentAimYaw, aimPitch);
        fireMotion.weapon(readyWeapon);
        // These two fields must be set before poseGripArm, since solveReadyGrip reads them.
        upwardGrip = JuggernautDeploymentPose.upwardAim(aimPitch);
        gripAimPitch = aimPitch;
        stillBody.m_104315_(readyBody);
        stillBody.f_104203_ -= carryMotion.bodyPitch();
        stillBody.f_104205_ -= carryMotion.bodyRoll();
        JuggernautDeploymentPose.weapon(stillWeapon, 1.0F, aimPitch, walk);
        JuggernautDeploymentPose.aim(stillWeapon, stillBody, 1.0F, deploymentAimYaw, aimPitch);
        JuggernautDeploymentPose.weapon(neutralWeapon, 1.0F, 0.0F, walk);
        JuggernautDeploymentPose.aim(neutralWeapon, stillBody, 1.0F, deploymentAimYaw, 0.0F);
        poseGripArm(false, deployment);
        poseGripArm(true, deployment);
    }

    /**
     * Blends one combat arm from the standard arm's pose to a solved grip on the weapon by reach.
     * The target grip is solved against a weapon that moves from an approach pose to the live
     * weapon. The upper arm, forearm and hand are posed in body space from the solved shoulder,
     * elbow, forearm and hand.
     */
    private void poseGripArm(boolean left, float deployment) {
        float reach = left
                ? JuggernautDeploymentPose.support(deployment)
                : JuggernautDeploymentPose.trigger(deployment);
        ModelPart upper = left ? combatLeftUpperArm : combatRightUpperArm;
        ModelPart lower = left ? combatLeftForearm : combatRightForearm;
        ModelPart hand = left ? leftWeaponHand : rightWeaponHand;
        ModelPart vanilla = left ? f_102812_ : f_102811_;
        float side = left ? 1.0F : -1.0F;
        // The standard arm's pivot is moved into body space and divided by the body's per-axis
        // factors. This undoes the scaling from setVisibleFor, so the arm starts where the
        // standard arm stood.
        Quaternionf inverseBody = rotation(f_102810_).invert();
        Vec3 origin = rotated(inverseBody, new Vec3(
                vanilla.f_104200_ - f_102810_.f_104200_,
                vanilla.f_104201_ - f_102810_.f_104201_,
                vanilla.f_104202_ - f_102810_.f_104202_));
        Vec3 startShoulder = new Vec3(
                origin.f_82479_ / f_102810_.f_233553_,
                origin.f_82480_ / f_102810_.f_233554_,
                origin.f_82481_ / f_102810_.f_233555_);
        Vec3 shoulder = new Vec3(side * 5.0D, 2.0D, 0.0D);
        // JOML's mul changes its receiver, so inverseBody becomes rest here. It is not used again
        // as the inverse after this line.
        Quaternionf rest = inverseBody.mul(rotation(vanilla));
        Vec3 elbowLocal = new Vec3(side, 4.55D, -0.15D);
        // The approach pose is the weapon at deployment 0.56 for the left hand and 0.69 for the
        // right. followHandle blends from it to the live weapon in both rotation and position.
        JuggernautDeploymentPose.weapon(approachWeapon, left ? 0.56F : 0.69F, 0.0F, 0.0F);
        float follow = JuggernautDeploymentPose.followHandle(deployment, left);
        Quaternionf gunRotation = rotation(approachWeapon).slerp(rotation(foldedMinigun), follow);
        Vec3 gunPosition = new Vec3(approachWeapon.f_104200_, approachWeapon.f_104201_,
                approachWeapon.f_104202_).m_165921_(new Vec3(foldedMinigun.f_104200_,
                foldedMinigun.f_104201_, foldedMinigun.f_104202_), follow);
        // The palm's local grip point is (2.5, 6.0, -3.1) on the left and (-2.5, 1.65, -3.1) on
        // the right. solveReadyGrip and the first-person hands use the same values.
        Vec3 palm = rotated(gunRotation, new Vec3(left ? 2.5D : -2.5D, left ? 6.0D : 1.65F, -3.1F))
                .m_82549_(gunPosition);
        Vec3 gripAxis = rotated(gunRotation, new Vec3(0.0D, 0.0D, side)).m_82541_();
        Vec3 pole = new Vec3(side * 2.0D, 4.8D, 0.8D);
        JuggernautGripRig.Pose grip;
        // Full deployment solves the grip directly. Below that, the ready grip is solved on
        // readyWeapon, carried into the current gun frame and blended in with
        // JuggernautGripRig.transfer over deployment 0.74..1.
        if (deployment >= 1.0F) {
            grip = solveReadyGrip(left, shoulder, elbowLocal.m_82553_(),
                    palm, gripAxis, pole, gunRotation);
        } else {
            Quaternionf readyRotation = rotation(readyWeapon);
            Vec3 readyPalm = rotated(readyRotation,
                    new Vec3(left ? 2.5D : -2.5D, left ? 6.0D : 1.65F, -3.1F))
                    .m_82520_(readyWeapon.f_104200_, readyWeapon.f_104201_,
                            readyWeapon.f_104202_);
            JuggernautGripRig.Pose ready = solveReadyGrip(left, shoulder,
                    elbowLocal.m_82553_(), readyPalm,
                    rotated(readyRotation, new Vec3(0.0D, 0.0D, side)),
                    pole, readyRotation);
            Quaternionf transport = new Quaternionf(gunRotation)
                    .mul(new Quaternionf(readyRotation).invert());
            Vec3 forward = rotated(transport, rotated(ready.hand(), new Vec3(0.0D, 1.0D, 0.0D)));
            Vec3 reachForward = JuggernautGripRig.perpendicular(
                    palm.m_82546_(shoulder), gripAxis);
            // Measures the signed angle about gripAxis from reachForward to the carried forward,
            // then applies a phased share of it: from 0.56 (left) or 0.44 (right) up to 0.90.
            float roll = (float) Math.atan2(gripAxis.m_82526_(reachForward.m_82537_(forward)),
                    reachForward.m_82526_(forward));
            forward = rotated(new Quaternionf().rotationAxis(roll
                    * JuggernautDeploymentPose.phase(deployment, left ? 0.56F : 0.44F, 0.90F),
                    gripAxis.m_252839_()), reachForward);
            grip = JuggernautGripRig.transfer(shoulder, elbowLocal.m_82553_(), palm,
                            gripAxis, forward, ready,
                            JuggernautDeploymentPose.phase(deployment, 0.74F, 1.0F));
        }
        // The upper arm rotation turns the rest elbow direction onto the solved shoulder-to-elbow
        // direction, and the forearm is expressed relative to it.
        Quaternionf upperRotation = fromTo(elbowLocal.m_82541_(),
                grip.elbow().m_82546_(grip.shoulder()).m_82541_());
        Vec3 shoulderPosition = startShoulder.m_165921_(grip.shoulder(), reach);
        Quaternionf lowerRotation = new Quaternionf(upperRotation).invert().mul(grip.forearm());

        upper.m_104227_((float) shoulderPosition.f_82479_, (float) shoulderPosition.f_82480_,
                (float) shoulderPosition.f_82481_);
        setRotation(upper, rest.slerp(upperRotation, reach));
        // Only the forearm's z offset is scaled by reach, moving it from 0 to -0.15 as the arm
        // engages.
        lower.m_104227_((float) elbowLocal.f_82479_, (float) elbowLocal.f_82480_,
                (float) elbowLocal.f_82481_ * reach);
        setRotation(lower, new Quaternionf().slerp(lowerRotation, reach));
        // The wrist sits 5.92 along the forearm's local +Y from the elbow. currentForearm is read
        // here before the hand line uses it as a mul receiver and changes it.
        Quaternionf currentForearm = rotation(upper).mul(rotation(lower));
        Vec3 wrist = rotated(rotation(upper), new Vec3(lower.f_104200_,
                lower.f_104201_, lower.f_104202_)).m_82549_(shoulderPosition)
                .m_82549_(rotated(currentForearm, new Vec3(0.0D, 5.92D, 0.0D)));
        Quaternionf wristTurn = new Quaternionf(grip.forearm()).invert().mul(grip.hand());
        hand.m_104227_((float) wrist.f_82479_, (float) wrist.f_82480_, (float) wrist.f_82481_);
        setRotation(hand, currentForearm.mul(new Quaternionf().slerp(wristTurn, reach)));
        // The hand's factors are reset to 1 each call, so it is not drawn with leftover scaling.
        hand.f_233553_ = hand.f_233554_ = hand.f_233555_ = 1.0F;

        // On the left arm only, the shoulder_bastion child is counter-rotated so that at full
        // reach it keeps 30% of the arm's rotation.
        if (left) {
            ModelPart shell = upper.m_171324_("shoulder_bastion");
            Quaternionf armRotation = rotation(upper);
            Quaternionf shellRotation = new Quaternionf(armRotation)
                    .slerp(new Quaternionf().slerp(armRotation, 0.30F), reach);
            setRotation(shell, new Quaternionf(armRotation).invert().mul(shellRotation));
        }
    }

    /**
     * Solves a grip on the still reference weapon, shifted by the live gun's offset from
     * readyWeapon. If carry or fire motion is present, it re-solves against the live palm and axis
     * with JuggernautGripRig.loaded, weighted by fire kick.
     */
    private JuggernautGripRig.Pose solveReadyGrip(boolean left, Vec3 shoulder, double upperLength,
            Vec3 palm, Vec3 gripAxis, Vec3 pole, Quaternionf gunRotation) {
        Vec3 localPalm = new Vec3(left ? 2.5D : -2.5D, left ? 6.0D : 1.65F, -3.1F);
        Quaternionf kickRotation = new Quaternionf(gunRotation).mul(rotation(readyWeapon).invert());
        Vec3 kickPosition = palm.m_82546_(rotated(gunRotation, localPalm))
                .m_82546_(new Vec3(readyWeapon.f_104200_, readyWeapon.f_104201_,
                        readyWeapon.f_104202_));
        // With any non-STILL fire frame, the kick offset is cleared so recoil is not counted
        // twice; loaded applies fireMotion.kick() instead.
        if (fireMotion != JuggernautFireMotion.STILL) {
            kickRotation.identity();
            kickPosition = Vec3.f_82478_;
        }
        Quaternionf baseRotation = new Quaternionf(kickRotation).mul(rotation(stillWeapon));
        Vec3 basePalm = rotated(baseRotation, localPalm).m_82520_(
                stillWeapon.f_104200_, stillWeapon.f_104201_, stillWeapon.f_104202_)
                .m_82549_(kickPosition);
        Vec3 baseAxis = rotated(baseRotation, new Vec3(0.0D, 0.0D,
                left ? 1.0D : -1.0D));
        JuggernautGripRig.Pose base;
        // A negative gripAimPitch means aiming above level, because of the sign in
        // applyCombatPose. That case solves a zero-pitch grip and lifts it with raised, weighted
        // by upwardGrip.
        if (gripAimPitch >= 0.0F) {
            base = left
                    ? JuggernautGripRig.support(shoulder, upperLength, basePalm, baseAxis)
                    : JuggernautGripRig.solve(shoulder, upperLength, basePalm, baseAxis, pole);
        } else {
            // This mul changes kickRotation itself. That only works because baseRotation copied
            // kickRotation earlier and kickRotation is not read after this point.
            Quaternionf neutralRotation = kickRotation.mul(rotation(neutralWeapon));
            Vec3 neutralPalm = rotated(neutralRotation, localPalm).m_82520_(
                    neutralWeapon.f_104200_, neutralWeapon.f_104201_, neutralWeapon.f_104202_)
                    .m_82549_(kickPosition);
            Vec3 neutralAxis = rotated(neutralRotation, new Vec3(0.0D, 0.0D,
                    left ? 1.0D : -1.0D));
            JuggernautGripRig.Pose neutral = left
                    ? JuggernautGripRig.support(shoulder, upperLength, neutralPalm, neutralAxis)
                    : JuggernautGripRig.solve(shoulder, upperLength, neutralPalm, neutralAxis, pole);
            Quaternionf transport = new Quaternionf(baseRotation)
                    .mul(new Quaternionf(neutralRotation).invert());
            Vec3 forward = rotated(transport, rotated(neutral.hand(), new Vec3(0.0D, 1.0D, 0.0D)));
            base = JuggernautGripRig.raised(shoulder, upperLength, basePalm, baseAxis,
                    forward, neutral, upwardGrip);
        }
        // Returns the plain base grip only when carry is exactly STILL and fire kick and side are
        // both 0.
        if (carryMotion.equals(JuggernautCarryMotion.STILL)
                && fireMotion.kick() == 0.0F && fireMotion.side() == 0.0F) return base;
        Quaternionf carryRotation = new Quaternionf(gunRotation)
                .mul(new Quaternionf(baseRotation).invert());
        Vec3 forward = rotated(carryRotation, rotated(base.hand(), new Vec3(0.0D, 1.0D, 0.0D)));
        return JuggernautGripRig.loaded(shoulder, upperLength, palm, gripAxis, forward,
                base, fireMotion.kick());
    }

    /**
     * Builds Rz·Ry·Rx from the part's z, y and x angles. setRotation reverses this.
     */
    private static Quaternionf rotation(ModelPart part) {
        return new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
    }

    /**
     * Extracts z-y-x angles from the normalized quaternion, the inverse of rotation(). The middle
     * angle is clamped before asin, so poses near ±90 degrees about y lose detail instead of
     * producing NaN.
     */
    private static void setRotation(ModelPart part, Quaternionf rotation) {
        Quaternionf q = new Quaternionf(rotation).normalize();
        part.f_104203_ = (float) Math.atan2(2.0F * (q.w * q.x + q.y * q.z),
                1.0F - 2.0F * (q.x * q.x + q.y * q.y));
        part.f_104204_ = (float) Math.asin(Mth.m_14036_(2.0F * (q.w * q.y - q.z * q.x), -1.0F, 1.0F));
        part.f_104205_ = (float) Math.atan2(2.0F * (q.w * q.z + q.x * q.y),
                1.0F - 2.0F * (q.y * q.y + q.z * q.z));
    }

    /**
     * The rotation is done in float precision and widened back to a Vec3.
     */
    private static Vec3 rotated(Quaternionf q, Vec3 v) {
        Vector3f f = q.transform(new Vector3f((float) v.f_82479_,
                (float) v.f_82480_, (float) v.f_82481_));
        return new Vec3(f);
    }

    /**
     * Gives the shortest-arc rotation taking direction a onto direction b.
     */
    private static Quaternionf fromTo(Vec3 a, Vec3 b) {
        return new Quaternionf().rotationTo((float) a.f_82479_, (float) a.f_82480_,
                (float) a.f_82481_, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_);
    }

    /**
     * Sets the flag on the two weapon hands and the two combat upper arms. The forearms are
     * children of the upper arms and are not set here.
     */
    private void setCombatArmsVisible(boolean visible) {
        if (rightWeaponHand != null) rightWeaponHand.f_104207_ = visible;
        if (leftWeaponHand != null) leftWeaponHand.f_104207_ = visible;
        if (combatRightUpperArm != null) combatRightUpperArm.f_104207_ = visible;
        if (combatLeftUpperArm != null) combatLeftUpperArm.f_104207_ = visible;
    }

    /**
     * Draws only the weapon at the caller's pose stack with its own pose zeroed, which overwrites
     * the pose left by applyCombatPose. Combat hands are placed by a simple two-segment reach, and
     * the brace shields are hidden for this pass.
     */
    public void renderFirstPersonWeapon(PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, float barrelRotation, float deployment) {
        if (foldedMinigun == null) return;
        foldedMinigun.f_104200_ = 0.0F;
        foldedMinigun.f_104201_ = 0.0F;
        foldedMinigun.f_104202_ = 0.0F;
        foldedMinigun.f_104203_ = 0.0F;
        foldedMinigun.f_104204_ = 0.0F;
        foldedMinigun.f_104205_ = 0.0F;
        if (barrelBundle != null) {
            barrelBundle.f_104200_ = 0.0F;
            barrelBundle.f_104201_ = 5.28F;
            barrelBundle.f_104202_ = 0.50F;
            barrelBundle.f_104203_ = 0.0F;
            barrelBundle.f_104204_ = barrelRotation;
            barrelBundle.f_104205_ = 0.0F;
        }
        if (foldedGrips != null) foldedGrips.f_104207_ = false;
        poseHandles(deployment);
        if (combatHands != null) {
            combatHands.f_104207_ = true;
            for (boolean left : new boolean[] {false, true}) {
                ModelPart hand = combatHands.m_171324_(left ? "support" : "trigger");
                ModelPart sleeve = combatHands.m_171324_(
                        left ? "support_forearm" : "trigger_forearm");
                float reach = left
                        ? JuggernautDeploymentPose.support(deployment)
                        : JuggernautDeploymentPose.trigger(deployment);
                float approach = 1.0F - reach;
                float side = left ? 1.0F : -1.0F;
                // As reach falls, the palm backs away from its grip point. At reach 0 the left
                // palm is (7.5, 2.0, 4.9) and the right is (-7.5, -2.35, 4.9); at reach 1 they sit
                // exactly on the grip points.
                Vec3 palm = new Vec3(
                        (left ? 2.5F : -2.5F) + side * approach * 5.0F,
                        (left ? 6.0F : 1.65F) - approach * 4.0F,
                        -3.1F + approach * 8.0F);
                Vec3 elbowGuide = new Vec3(side * 8.5D, -5.5D, 1.4D);
                Vec3 gripAxis = new Vec3(0.0D, 0.0D, side);
                Vec3 forward = JuggernautGripRig.perpendicular(
                        palm.m_82546_(elbowGuide), gripAxis);
                // The wrist sits 1.1 behind the palm along forward, and the elbow 5.92 further
                // back toward the fixed elbow guide.
                Vec3 wrist = palm.m_82546_(forward.m_82490_(1.1D));
                Vec3 forearmDirection = wrist.m_82546_(elbowGuide).m_82541_();
                Vec3 elbow = wrist.m_82546_(forearmDirection.m_82490_(5.92D));
                hand.m_104227_((float) wrist.f_82479_, (float) wrist.f_82480_,
                        (float) wrist.f_82481_);
                setRotation(hand, JuggernautGripRig.frame(gripAxis, forward));
                sleeve.m_104227_((float) elbow.f_82479_, (float) elbow.f_82480_,
                        (float) elbow.f_82481_);
                setRotation(sleeve, JuggernautGripRig.frame(gripAxis, forearmDirection));
            }
        }
        // These flags stay off after this call; applyCombatPose turns them on again through
        // poseBraceShield.
        if (leftBraceShield != null) leftBraceShield.f_104207_ = false;
        if (rightBraceShield != null) rightBraceShield.f_104207_ = false;
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(ARMOR_TEXTURE));
        foldedMinigun.m_104306_(poseStack, consumer, packedLight, OverlayTexture.f_118083_,
                RenderCompat.red(-1), RenderCompat.green(-1),
                RenderCompat.blue(-1), RenderCompat.alpha(-1));
    }

    /**
     * Third-person heat pass: it applies the f_102810_, weapon and barrel transforms, because the
     * heat surfaces sit under barrelBundle.
     */
    public void renderBarrelHeat(PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, float heat) {
        if (!heatVisible(heat) || foldedMinigun == null || barrelBundle == null
                || barrelHeatSurfaces == null) return;
        poseStack.m_85836_();
        f_102810_.m_104299_(poseStack);
        foldedMinigun.m_104299_(poseStack);
        barrelBundle.m_104299_(poseStack);
        renderBarrelHeatSurfaces(poseStack, bufferSource, packedLight, heat);
        poseStack.m_85849_();
    }

    /**
     * Same as renderBarrelHeat but starts at the weapon transform, to match
     * renderFirstPersonWeapon drawing the weapon without the body.
     */
    public void renderFirstPersonBarrelHeat(PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, float heat) {
        if (!heatVisible(heat) || foldedMinigun == null || barrelBundle == null
                || barrelHeatSurfaces == null) return;
        poseStack.m_85836_();
        foldedMinigun.m_104299_(poseStack);
        barrelBundle.m_104299_(poseStack);
        renderBarrelHeatSurfaces(poseStack, bufferSource, packedLight, heat);
        poseStack.m_85849_();
    }

    /**
     * Shows the heat surfaces only for this draw, since the constructor hides them. It tints and
     * brightens them by warmth. At heat 0.56, warmth is 0.5 and glow about 0.135, giving red 163,
     * green 77, blue 60, so the colour is 0xFFA34D3C.
     */
    private void renderBarrelHeatSurfaces(PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, float heat) {
        barrelHeatSurfaces.f_104207_ = true;
        float warmth = smooth(Mth.m_14036_(
                (heat - BARREL_THERMAL_START) / 0.88F, 0.0F, 1.0F));
        float glow = smooth(Mth.m_14036_((warmth - 0.35F) / 0.65F, 0.0F, 1.0F));
        int red = Math.round(Mth.m_14179_(warmth, 81.0F, 244.0F));
        int green = Math.round(Mth.m_14179_(glow, Mth.m_14179_(
                warmth, 95.0F, 48.0F), 112.0F));
        int blue = Math.round(Mth.m_14179_(warmth, 93.0F, 27.0F));
        int color = 0xFF000000 | red << 16 | green << 8 | blue;
        // The block and sky parts of packedLight are each pulled toward 15 by warmth and repacked,
        // so hotter barrels ignore the surrounding darkness.
        int blockLight = Math.round(Mth.m_14179_(warmth,
                LightTexture.m_109883_(packedLight), 15.0F));
        int skyLight = Math.round(Mth.m_14179_(warmth,
                LightTexture.m_109894_(packedLight), 15.0F));
        int thermalLight = LightTexture.m_109885_(blockLight, skyLight);
        VertexConsumer thermalConsumer = bufferSource.m_6299_(
                RenderType.m_110458_(ARMOR_TEXTURE));
        barrelHeatSurfaces.m_104306_(poseStack, thermalConsumer, thermalLight,
                OverlayTexture.f_118083_, RenderCompat.red(color), RenderCompat.green(color),
                RenderCompat.blue(color), RenderCompat.alpha(color));
        // Flag off again so the normal model render does not draw the heat surfaces.
        barrelHeatSurfaces.f_104207_ = false;
    }

    /**
     * Strict comparison, so heat exactly at 0.12 draws nothing; warmth is also 0 there.
     */
    private static boolean heatVisible(float heat) {
        return heat > BARREL_THERMAL_START;
    }

    /**
     * Smoothstep on the clamped input. For example, 0.25 gives 0.0625 * 2.5 = 0.15625, and 0.5
     * stays 0.5.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Maps value within [start, end] to 0..1 and smooths it; values outside the window give 0 or
     * 1.
     */
    private static float phase(float value, float start, float end) {
        return smooth((value - start) / (end - start));
    }

    /**
     * Draws only the two eye parts with a separate render type and a fixed light value, switching
     * their flags on just for this draw so other passes skip them.
     */
    public void renderEyes(PoseStack poseStack, MultiBufferSource bufferSource) {
        if (leftEyeGlow == null || rightEyeGlow == null) return;
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_234338_(EYE_TEXTURE));
        setEyeGlowVisible(true);
        poseStack.m_85836_();
        f_102808_.m_104299_(poseStack);
        leftEyeGlow.m_104306_(poseStack, consumer, 0x00F000F0, OverlayTexture.f_118083_,
                RenderCompat.red(-1), RenderCompat.green(-1), RenderCompat.blue(-1),
                RenderCompat.alpha(-1));
        rightEyeGlow.m_104306_(poseStack, consumer, 0x00F000F0, OverlayTexture.f_118083_,
                RenderCompat.red(-1), RenderCompat.green(-1), RenderCompat.blue(-1),
                RenderCompat.alpha(-1));
        poseStack.m_85849_();
        setEyeGlowVisible(false);
    }

    /**
     * Each eye part is checked separately, so one missing eye does not stop the other's flag from
     * being set.
     */
    private void setEyeGlowVisible(boolean visible) {
        if (leftEyeGlow != null) leftEyeGlow.f_104207_ = visible;
        if (rightEyeGlow != null) rightEyeGlow.f_104207_ = visible;
    }
}
