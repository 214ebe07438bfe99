/*
 * Builds arm, glove and weapon models from three bundled JSON model files, then draws them along a
 * solved arm pose each frame. The private constructor bakes every ModelPart once, and get hands
 * out one lazily created shared rig; clear drops it so the next get rebuilds from the resources.
 * render finds a shoulder and a natural hand point per side and mixes that hand with the frame's
 * target by the side's weight. It then asks HammerMotion or HammerFirstPersonMotion for the elbow
 * and hand, and draws upper arm, forearm, wrist and fist. It can also draw the weapon, which
 * renderWeapon places at the frame's origin and rotation and renderWeaponMesh draws whole or piece
 * by piece.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.client.RenderCompat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.model.HumanoidModel;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HammerGripRig {
    /**
     * Index 0 holds the right arm and index 1 the left, as the constructor loop fills them;
     * viewUpper is the upper arm built for first person, without the shoulder cap.
     */
    private final ModelPart[] upper = new ModelPart[2], lower = new ModelPart[2], fist = new ModelPart[2], viewUpper = new ModelPart[2];
    private final ModelPart wrist, weapon;
    /**
     * Pairs each weapon cube's baked part with the manifestation group its name maps to, so pieces
     * can fade in separately.
     */
    private record WeaponPiece(ModelPart mesh, HammerManifestation.Piece group) {}
    private final List<WeaponPiece> weaponPieces = new ArrayList<>();
    /**
     * Shared rig created by get; nothing synchronizes get and clear.
     */
    private static HammerGripRig instance;

    private static final RenderType ARMOR = RenderType.m_110431_(MivaRen.id("textures/models/armor/hammer_armor_full.png"));
    private static final RenderType GLOVE = RenderType.m_110431_(MivaRen.id("textures/models/armor/hammer_grip.png"));
    private static final RenderType WEAPON = RenderType.m_110473_(MivaRen.id("textures/models/armor/hammer_display.png"));

    public static HammerGripRig get() { return instance == null ? instance = new HammerGripRig() : instance; }
    public static void clear() { instance = null; }

    /**
     * Each arm is built three times from the same armor JSON: upper half, upper half for first
     * person, and lower half. The second weapon loop finds each baked cube by the same "name"
     * field the first loop used to add it.
     */
    private HammerGripRig() {
        JsonObject armor = read("hammer_armor_full"), grips = read("hammer_grip");
        for (int side = 0; side < 2; side++) {
            upper[side] = arm(armor, side == 1, 0, false);
            viewUpper[side] = arm(armor, side == 1, 0, true);
            lower[side] = arm(armor, side == 1, 1, false);
            fist[side] = gripPart(grips, side == 1 ? "left_grip" : "right_grip");
        }
        wrist = gripPart(grips, "wrist_insert");
        JsonObject data = read("hammer_display");
        MeshDefinition mesh = new MeshDefinition();
        // NaN for both overrides makes cube keep the JSON's own y position and height.
        for (JsonElement element : data.getAsJsonArray("cubes")) cube(mesh.m_171576_(), element.getAsJsonObject(), data, 0f, Float.NaN, Float.NaN);
        weapon = LayerDefinition.m_171565_(mesh, (int) n(data, "texture_size", 0), (int) n(data, "texture_size", 1)).m_171564_();
        for (JsonElement element : data.getAsJsonArray("cubes")) {
            String name = element.getAsJsonObject().get("name").getAsString();
            weaponPieces.add(new WeaponPiece(weapon.m_171324_(name), HammerManifestation.piece(name)));
        }
    }

    /**
     * A missing resource gives a null stream, which requireNonNull turns into an exception. That
     * failure, or any parse error, is rethrown as IllegalStateException naming the file, so
     * building the rig fails outright.
     */
    private static JsonObject read(String name) {
        try (InputStream stream = HammerGripRig.class.getResourceAsStream("/assets/mivaren/models/armor/" + name + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Hammer rig " + name, exception);
        }
    }

    /**
     * Reads element index of a JSON number array as a float, with no bounds or type checks.
     */
    private static float n(JsonObject object, String key, int index) { return object.getAsJsonArray(key).get(index).getAsFloat(); }

    /**
     * Keeps only cubes whose parent field equals the given name and attaches them straight to the
     * mesh root with no pose, so any group transforms in the grip file are not applied.
     */
    private static ModelPart gripPart(JsonObject data, String parent) {
        MeshDefinition mesh = new MeshDefinition();
        for (JsonElement element : data.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            if (cube.get("parent").getAsString().equals(parent)) cube(mesh.m_171576_(), cube, data, 0f, Float.NaN, Float.NaN);
        }
        return LayerDefinition.m_171565_(mesh, (int) n(data, "texture_size", 0), (int) n(data, "texture_size", 1)).m_171564_();
    }

    /**
     * The reciprocal of pixels_per_unit is passed as both scale arguments after the deformation;
     * for example a value of 2 gives 0.5. Inflation shifts only the y position, not the size, and
     * every caller passes 0.
     */
    private static void cube(PartDefinition part, JsonObject cube, JsonObject root, float inflation, float yOverride, float heightOverride) {
        float scale = 1f / root.get("pixels_per_unit").getAsFloat();
        part.m_171599_(cube.get("name").getAsString(), CubeListBuilder.m_171558_()
                .m_171514_((int) n(cube, "uv", 0), (int) n(cube, "uv", 1))
                .m_171496_(n(cube, "pos", 0), (Float.isNaN(yOverride) ? n(cube, "pos", 1) : yOverride) + inflation, n(cube, "pos", 2),
                        n(cube, "size", 0), Float.isNaN(heightOverride) ? n(cube, "size", 1) : heightOverride, n(cube, "size", 2), CubeDeformation.f_171458_, scale, scale),
                PartPose.f_171404_);
    }

    /**
     * Rebuilds the group tree under a new root named side plus "_ref_arm". Groups are linked in
     * file order, so a group whose parent is not yet in the map is skipped, and so is everything
     * beneath it. That includes all groups of the other side. Rotations are converted from degrees
     * to radians.
     */
    private static ModelPart arm(JsonObject data, boolean left, int half, boolean first) {
        String side = left ? "left" : "right";
        String rootName = side + "_ref_arm";
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        // The lower half's root is lifted by 5.25 so that its geometry lines up with the elbow
        // point, where segment starts drawing it.
        PartDefinition root = mesh.m_171576_().m_171599_(rootName, CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, half == 1 ? -5.25f : 0f, 0f));
        parts.put(rootName, root);
        for (JsonElement element : data.getAsJsonArray("groups")) {
            JsonObject group = element.getAsJsonObject();
            // Skipping the shoulder cap group in first person also drops its child groups and
            // cubes, since they can no longer find their parent.
            if (first && group.get("name").getAsString().equals(side + "_shoulder_cap")) continue;
            PartDefinition parent = parts.get(group.get("parent").getAsString());
            if (parent == null) continue;
            parts.put(group.get("name").getAsString(), parent.m_171599_(group.get("name").getAsString(), CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(n(group, "pos", 0), n(group, "pos", 1), n(group, "pos", 2),
                            n(group, "rotation", 0) * 3.1415927f / 180f, n(group, "rotation", 1) * 3.1415927f / 180f, n(group, "rotation", 2) * 3.1415927f / 180f)));
        }
        for (JsonElement element : data.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            String name = cube.get("name").getAsString(), parentName = cube.get("parent").getAsString();
            PartDefinition parent = parts.get(parentName);
            if (parent == null) continue;
            // Glove, knuckle and outer gauntlet cubes never go into the arm meshes; the hand is
            // drawn from the grip file instead.
            boolean glove = name.endsWith("_glove") || name.endsWith("_knuckles") || name.endsWith("_gauntlet_outer");
            if (name.endsWith("_arm_liner")) {
                if (half < 2) {
                    // The liner is split by y: the upper half runs from its JSON y to 5.65, and
                    // the lower half from 4.8 to 9.6, which is a height of 4.8. After the -5.25
                    // root lift, the lower liner sits from -0.45 to 4.35 around the elbow,
                    // overlapping the upper piece by 0.85.
                    float top = half == 0 ? n(cube, "pos", 1) : 4.8f;
                    float bottom = half == 0 ? 5.65f : 9.6f;
                    cube(parent, cube, data, 0f, top, bottom - top);
                }
                continue;
            }
            if (glove) continue;
            // Cubes under a bracer group, or named as a wrist band, go only into the lower half;
            // every other remaining cube goes only into the upper half.
            boolean cuff = parentName.endsWith("_ref_bracer") || name.endsWith("_wrist_band");
            if ((half == 1 && cuff) || (half == 0 && !cuff)) cube(parent, cube, data, 0f, Float.NaN, Float.NaN);
        }
        return LayerDefinition.m_171565_(mesh, (int) n(data, "texture_size", 0), (int) n(data, "texture_size", 1)).m_171564_();
    }

    /**
     * Applies the full affine matrix, translation included, to a point.
     */
    private static Vec3 transform(Matrix4f matrix, Vec3 value) {
        Vector3f point = matrix.transformPosition(new Vector3f((float) value.f_82479_, (float) value.f_82480_, (float) value.f_82481_));
        return new Vec3(point.x, point.y, point.z);
    }

    /**
     * Same as the full overload with the weapon drawn.
     */
    public void render(PoseStack stack, MultiBufferSource buffers, int light, HumanoidModel<?> model, HammerMotion.Frame frame, boolean firstPerson) {
        render(stack, buffers, light, model, frame, firstPerson, true);
    }

    public void render(PoseStack stack, MultiBufferSource buffers, int light, HumanoidModel<?> model, HammerMotion.Frame frame, boolean firstPerson, boolean renderWeapon) {
        Matrix4f inverse = new Matrix4f();
        // In third person this inverts the translation and ZYX rotation of model part f_102810_,
        // so the arm pivots below are expressed relative to it. In first person the matrix stays
        // identity and is not used.
        if (!firstPerson) {
            inverse.translation(model.f_102810_.f_104200_, model.f_102810_.f_104201_, model.f_102810_.f_104202_)
                    .rotateZYX(model.f_102810_.f_104205_, model.f_102810_.f_104204_, model.f_102810_.f_104203_).invert();
        }
        for (int side = 0; side < 2; side++) {
            boolean left = side == 1;
            ModelPart natural = left ? model.f_102812_ : model.f_102811_;
            Vec3 natShoulder = firstPerson ? HammerFirstPersonMotion.shoulder(frame, left) : transform(inverse, new Vec3(natural.f_104200_, natural.f_104201_, natural.f_104202_));
            Quaternionf naturalRotation = new Quaternionf().rotationZYX(natural.f_104205_, natural.f_104204_, natural.f_104203_);
            // The natural hand is 10.125 pixels down the arm from the pivot, turned by the arm's
            // rotation; in first person it sits straight below the shoulder.
            Vec3 natHand = firstPerson ? natShoulder.m_82520_(0, 10.125, 0) : transform(inverse, new Vec3(natural.f_104200_, natural.f_104201_, natural.f_104202_).m_82549_(HammerMotion.rotate(naturalRotation, new Vec3(0, 10.125, 0))));
            float weight = left ? frame.leftWeight() : frame.rightWeight();
            Vec3 hand = natHand.m_165921_(left ? frame.left() : frame.right(), weight);
            HammerMotion.Arm arm = firstPerson ? HammerFirstPersonMotion.arm(frame, left) : HammerMotion.arm(frame, left, natShoulder, hand);
            // Upper arm runs shoulder to elbow and forearm runs elbow to hand, each aimed by
            // HammerMotion.segment from its start point.
            segment(stack, buffers, light, firstPerson ? viewUpper[side] : upper[side], arm.shoulder(), arm.elbow());
            segment(stack, buffers, light, lower[side], arm.elbow(), arm.hand());
            stack.m_85836_();
            stack.m_85837_(arm.hand().f_82479_ / 16, arm.hand().f_82480_ / 16, arm.hand().f_82481_ / 16);
            // The wrist insert follows the forearm direction, while the fist below uses
            // HammerMotion.wrist, so the hand can bend against the forearm; the same wrist part
            // serves both sides.
            stack.m_252781_(HammerMotion.segment(arm.elbow(), arm.hand()));
            wrist.m_104301_(stack, buffers.m_6299_(GLOVE), light, OverlayTexture.f_118083_);
            stack.m_85849_();

            Quaternionf rotation = HammerMotion.wrist(frame, arm, left);
            stack.m_85836_();
            stack.m_85837_(arm.hand().f_82479_ / 16, arm.hand().f_82480_ / 16, arm.hand().f_82481_ / 16);
            stack.m_252781_(rotation);
            fist[side].m_104301_(stack, buffers.m_6299_(GLOVE), light, OverlayTexture.f_118083_);
            stack.m_85849_();
        }
        if (renderWeapon) renderWeapon(stack, buffers, light, frame, firstPerson);
    }

    public void renderWeapon(PoseStack stack, MultiBufferSource buffers, int light, HammerMotion.Frame frame, boolean firstPerson) {
        HammerManifestation.State state = frame.appearance();
        // Draws nothing unless opacity or effect exceeds 0.001.
        if (state.opacity() > 0.001 || state.effect() > 0.001) {
            stack.m_85836_();
            HammerMotion.Weapon weapon = frame.weapon();
            stack.m_85837_(weapon.origin().f_82479_ / 16, weapon.origin().f_82480_ / 16, weapon.origin().f_82481_ / 16);
            stack.m_252781_(weapon.rotation());
            renderWeaponMesh(stack, buffers, light, state, firstPerson);
            stack.m_85849_();
        }
    }

    public void renderWeaponMesh(PoseStack stack, MultiBufferSource buffers, int light, HammerManifestation.State state, boolean firstPerson) {
        stack.m_85836_();
        // The 0.9 scale covers both the mesh and the manifestation effect, since both are drawn
        // before the pose is popped.
        stack.m_85841_(0.9f, 0.9f, 0.9f);
        VertexConsumer consumer = buffers.m_6299_(WEAPON);
        if (state.finished()) {
            // A finished weapon is drawn whole with one white tint; for example, opacity 0.5 gives
            // round(127.5) = 128, so the tint is 0x80ffffff.
            int argb = (MathCompat.clamp(Math.round(255 * state.opacity()), 0, 255) << 24) | 0xffffff;
            weapon.m_104306_(stack, consumer, light, OverlayTexture.f_118083_, RenderCompat.red(argb), RenderCompat.green(argb), RenderCompat.blue(argb), RenderCompat.alpha(argb));
        } else {
            for (WeaponPiece entry : weaponPieces) {
                // Otherwise each piece takes its alpha from state.material for its group, clamped
                // to 0..255, and pieces at 0 are skipped.
                int alpha = MathCompat.clamp(Math.round(255 * state.material(entry.group)), 0, 255);
                if (alpha > 0) {
                    entry.mesh.m_104306_(stack, consumer, light, OverlayTexture.f_118083_, RenderCompat.red((alpha << 24) | 0xffffff), RenderCompat.green((alpha << 24) | 0xffffff), RenderCompat.blue((alpha << 24) | 0xffffff), RenderCompat.alpha((alpha << 24) | 0xffffff));
                }
            }
        }
        // The effect is drawn after the mesh in both branches.
        HammerManifestationEffect.render(stack, buffers, state, firstPerson);
        stack.m_85849_();
    }

    /**
     * Moves to the start point, converting pixels to blocks by dividing by 16, turns toward the
     * end point, and draws the part with the armor texture inside its own pushed pose.
     */
    private void segment(PoseStack stack, MultiBufferSource buffers, int light, ModelPart part, Vec3 from, Vec3 to) {
        stack.m_85836_();
        stack.m_85837_(from.f_82479_ / 16, from.f_82480_ / 16, from.f_82481_ / 16);
        stack.m_252781_(HammerMotion.segment(from, to));
        part.m_104301_(stack, buffers.m_6299_(ARMOR), light, OverlayTexture.f_118083_);
        stack.m_85849_();
    }
}
