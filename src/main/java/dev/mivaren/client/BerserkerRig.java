/*
 * Builds the Berserker arm, fist and weapon models from the JSON design returned by
 * BerserkerArmorModel.design() and draws them along a computed carry pose. The constructor splits
 * the shared design into four arm segments, two closed fists and one weapon part. Each is baked as
 * its own 2048×1024 layer so it can be placed on its own. render() gets shoulder, elbow and hand
 * points per side from BerserkerCarryMotion and orients each segment between two of them through
 * segment(). It then places each fist at its hand and draws the weapon and sword mesh at the blade
 * origin before sampling blade effects.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;
import dev.mivaren.mechanic.BerserkerMotion;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class BerserkerRig {
    /**
     * One render type is shared by every arm, fist and weapon part, so they all sample the one
     * armor texture.
     */
    private final RenderType material = RenderType.m_110431_(
            MivaRen.id("textures/models/armor/berserker_full_layer_1.png"));
    private final ModelPart leftUpper;
    private final ModelPart leftLower;
    private final ModelPart rightUpper;
    private final ModelPart rightLower;
    private final ModelPart leftFist;
    private final ModelPart rightFist;
    private final ModelPart weapon;
    /**
     * Built lazily by get() and never cleared here, so the design is parsed and baked only once.
     */
    private static BerserkerRig instance;

    private BerserkerRig() {
        JsonObject data = BerserkerArmorModel.design();
        leftUpper = arm(data, true, false);
        leftLower = arm(data, true, true);
        rightUpper = arm(data, false, false);
        rightLower = arm(data, false, true);
        leftFist = fist(data, true);
        rightFist = fist(data, false);

        MeshDefinition mesh = new MeshDefinition();
        // Weapon cubes are attached directly under the mesh root with an identity pose, ignoring
        // their JSON parent, so their JSON positions act as offsets from the blade origin that
        // render() translates to.
        for (JsonElement element : data.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            if (weaponPiece(cube.get("name").getAsString())) {
                // An originY of 0 and the NaN sentinels keep the cube's own y position and height.
                cube(mesh.m_171576_(), cube, 0.0F, Float.NaN, Float.NaN);
            }
        }
        weapon = LayerDefinition.m_171565_(mesh, 2048, 1024).m_171564_();
    }

    public static BerserkerRig get() {
        if (instance == null) {
            instance = new BerserkerRig();
        }
        return instance;
    }

    /**
     * Prefix checks also catch numbered variants, such as any name starting with "pommel"; the
     * guard and grip pieces must match exactly.
     */
    public static boolean weaponPiece(String name) {
        return name.startsWith("blade_root")
                || name.startsWith("root_rivet")
                || name.equals("guard")
                || name.equals("grip_core")
                || name.equals("sword_grip_wrap")
                || name.startsWith("pommel");
    }

    /**
     * These pieces go on the forearm segment, and everything else under the arm shell goes on the
     * upper segment. Gauntlet and knuckle names also pass here, but arm() drops them earlier
     * through fistPiece, so they appear only on the fist models.
     */
    private static boolean lowerPiece(String name) {
        return name.contains("bracer")
                || name.contains("wrist")
                || name.contains("gauntlet")
                || name.contains("knuckle");
    }

    private static boolean fistPiece(String name) {
        return name.contains("gauntlet") || name.contains("knuckle");
    }

    /**
     * Reads one component of a JSON number array; for example, f(cube, "size", 1) is the cube's
     * height. A missing key or a short array throws.
     */
    private static float f(JsonObject cube, String key, int index) {
        return cube.getAsJsonArray(key).get(index).getAsFloat();
    }

    /**
     * A NaN positionY or height means "use the JSON value", which lets arm() override only the
     * sleeve's vertical span. The texture offset picks a 64×32 cell in a 16-wide grid, inset by
     * one pixel: tile 17 gives u = 1*64+1 = 65 and v = 1*32+1 = 33.
     */
    private static void cube(PartDefinition parent, JsonObject cube, float originY,
                             float positionY, float height) {
        int tile = cube.get("tile").getAsInt();
        float y = Float.isNaN(positionY) ? f(cube, "pos", 1) : positionY;
        float sizeY = Float.isNaN(height) ? f(cube, "size", 1) : height;
        parent.m_171599_(cube.get("name").getAsString(),
                CubeListBuilder.m_171558_()
                        .m_171514_(tile % 16 * 64 + 1, tile / 16 * 32 + 1)
                        .m_171496_(
                                f(cube, "pos", 0),
                                y + originY,
                                f(cube, "pos", 2),
                                f(cube, "size", 0),
                                sizeY,
                                f(cube, "size", 2),
                                CubeDeformation.f_171458_,
                                0.5F,
                                0.5F),
                PartPose.f_171404_);
    }

    /**
     * lower=false builds the upper arm and lower=true builds the forearm. The root pivot shifts 1
     * unit outward per side, and for the forearm it also shifts -4.5 in y relative to where
     * segment() places the part.
     */
    private static ModelPart arm(JsonObject data, boolean left, boolean lower) {
        MeshDefinition mesh = new MeshDefinition();
        String side = left ? "left" : "right";
        String rootName = side + "_arm_shell";
        Map<String, PartDefinition> parents = new HashMap<>();
        PartDefinition root = mesh.m_171576_().m_171599_(rootName,
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(left ? -1.0F : 1.0F, lower ? -4.5F : 0.0F, 0.0F));
        parents.put(rootName, root);
        // Groups are resolved in array order. A group is kept only if its parent is the arm shell
        // root or a group mapped earlier, so an unmapped group is skipped together with everything
        // beneath it.
        for (JsonElement element : data.getAsJsonArray("groups")) {
            JsonObject group = element.getAsJsonObject();
            PartDefinition parent = parents.get(group.get("parent").getAsString());
            if (parent == null) {
                continue;
            }
            // Degrees-to-radians factor (π/180), applied to each JSON rotation angle.
            float d = 0.017453292F;
            parents.put(group.get("name").getAsString(),
                    parent.m_171599_(group.get("name").getAsString(),
                            CubeListBuilder.m_171558_(),
                            PartPose.m_171423_(
                                    f(group, "pos", 0),
                                    f(group, "pos", 1),
                                    f(group, "pos", 2),
                                    f(group, "rotation", 0) * d,
                                    f(group, "rotation", 1) * d,
                                    f(group, "rotation", 2) * d)));
        }

        // Cubes are filtered the same way: only those under a mapped group are kept, and fist
        // pieces are left out because fist() builds them separately.
        for (JsonElement element : data.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            PartDefinition parent = parents.get(cube.get("parent").getAsString());
            if (parent == null) {
                continue;
            }
            String name = cube.get("name").getAsString();
            if (fistPiece(name)) {
                continue;
            }
            // The sleeve is split between both segments: the upper copy runs from its JSON y to
            // 4.9, and the lower copy from 4.0 to its JSON bottom, so the two overlap between 4.0
            // and 4.9. With pos y 0 and size y 10, the upper copy has height 4.9 and the lower
            // spans 4.0 to 10, height 6.0.
            if (name.equals(side + "_sleeve")) {
                float sleeveY = lower ? 4.0F : f(cube, "pos", 1);
                float sleeveEnd = lower ? f(cube, "pos", 1) + f(cube, "size", 1) : 4.9F;
                cube(parent, cube, 0.0F, sleeveY, sleeveEnd - sleeveY);
                continue;
            }
            if (lowerPiece(name) == lower) {
                cube(parent, cube, 0.0F, Float.NaN, Float.NaN);
            }
        }
        return LayerDefinition.m_171565_(mesh, 2048, 1024).m_171564_();
    }

    /**
     * Collects every cube whose name has this side's prefix and is a gauntlet or knuckle piece,
     * regardless of its JSON parent, so no group transform applies. The root offset of -10.26 in y
     * moves those cubes relative to the hand point that render() translates to.
     */
    private static ModelPart fist(JsonObject data, boolean left) {
        MeshDefinition mesh = new MeshDefinition();
        String side = left ? "left" : "right";
        PartDefinition root = mesh.m_171576_().m_171599_("closed_fist",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(left ? -1.0F : 1.0F, -10.26F, 0.0F));
        for (JsonElement element : data.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            String name = cube.get("name").getAsString();
            if (name.startsWith(side + "_") && fistPiece(name)) {
                cube(root, cube, 0.0F, Float.NaN, Float.NaN);
            }
        }
        return LayerDefinition.m_171565_(mesh, 2048, 1024).m_171564_();
    }

    /**
     * Draws the right side first, then the left, each as upper segment, forearm and fist; in first
     * person the upper segments are skipped. Points from the motion code are divided by 16 before
     * translating.
     */
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       int phase, float elapsedTicks, int source, float radians,
                       boolean firstPerson, BerserkerCarryMotion.Pose carry,
                       LivingEntity entity, float partialTick) {
        BerserkerMotion.Weapon render = carry.blade();
        for (boolean left : new boolean[]{false, true}) {
            // The left hand follows the carry pose, while the right hand aims at the weapon target
            // that BerserkerMotion computes for this phase and time.
            Vec3 hand = left
                    ? carry.leftHand()
                    : BerserkerMotion.handTarget(false, phase, elapsedTicks, render);
            BerserkerMotion.Arm pose2 = BerserkerCarryMotion.arm(
                    left, hand, phase, elapsedTicks, firstPerson, carry);
            if (!firstPerson) {
                segment(pose, buffers, light, left ? leftUpper : rightUpper,
                        pose2.shoulder(), pose2.elbow());
            }
            segment(pose, buffers, light, left ? leftLower : rightLower,
                    pose2.elbow(), pose2.hand());

            // Each fist is drawn in its own pushed pose at the hand point, using the rotation from
            // BerserkerCarryMotion.fist. The pose is then popped so the next side starts from the
            // caller's pose.
            pose.m_85836_();
            pose.m_85837_(pose2.hand().f_82479_ / 16.0,
                    pose2.hand().f_82480_ / 16.0,
                    pose2.hand().f_82481_ / 16.0);
            pose.m_252781_(BerserkerCarryMotion.fist(
                    left, pose2, carry, phase, elapsedTicks));
            (left ? leftFist : rightFist).m_104301_(pose,
                    buffers.m_6299_(material), light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }

        // The blocky weapon parts and the sword mesh share one transform at the blade origin. The
        // effects call comes after the pop, so it receives the caller's pose rather than the blade
        // transform.
        pose.m_85836_();
        Vec3 bladeOrigin = render.origin();
        pose.m_85837_(bladeOrigin.f_82479_ / 16.0,
                bladeOrigin.f_82480_ / 16.0,
                bladeOrigin.f_82481_ / 16.0);
        pose.m_252781_(render.rotation());
        weapon.m_104301_(pose, buffers.m_6299_(material), light, OverlayTexture.f_118083_);
        BerserkerSwordMesh.renderLocal(pose, buffers, light);
        pose.m_85849_();
        BerserkerBladeEffects.sample(pose, buffers, entity, phase,
                elapsedTicks, source, render, firstPerson, partialTick);
    }

    /**
     * Translates to start and applies the rotation that BerserkerMotion.segmentRotation derives
     * from start and end, so the part points from one joint toward the next. The part's length
     * comes from the model, not from the distance between the points.
     */
    private void segment(PoseStack pose, MultiBufferSource buffers, int light, ModelPart model,
                         Vec3 start, Vec3 end) {
        Quaternionf rotation = BerserkerMotion.segmentRotation(start, end);
        pose.m_85836_();
        pose.m_85837_(start.f_82479_ / 16.0, start.f_82480_ / 16.0, start.f_82481_ / 16.0);
        pose.m_252781_(rotation);
        model.m_104301_(pose, buffers.m_6299_(material), light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
