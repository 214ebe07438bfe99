/*
 * Builds a rifleman figure from the shared design JSON and lets callers pose it for carrying or
 * firing before drawing. Construction creates the named groups first, then the boxes under them,
 * and bakes the tree into parts, keeping handles to the bolt, the legs and the rig parts. Each
 * `prepare` first resets the bolt and legs and then sets every rig part outright, so `pivot` must
 * come after it because it only adds leg offsets. The separate mask copies the head pose at the
 * end of every `prepare`, and `render` draws the body and then the mask with the same tint.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.client.RenderCompat;
import dev.mivaren.commander.CommanderFigureData;
import dev.mivaren.commander.CommanderMotion;
import dev.mivaren.commander.CommanderRig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * Rifleman figure built from the commander figure design data, with a separate
 * mask surface attached to the head.
 */
public final class CommanderRiflemanModel {
    private final ModelPart root, mask, bolt, rightLeg, leftLeg;
    /**
     * Rig parts are kept in insertion order, and each one is overwritten on every `prepare`.
     */
    private final Map<String, ModelPart> rigParts = new LinkedHashMap<>();

    private static final JsonObject DATA = CommanderFigureData.DESIGN;

    public CommanderRiflemanModel() {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> definitions = new LinkedHashMap<>();
        definitions.put("figure", mesh.m_171576_().m_171599_("figure",
                CubeListBuilder.m_171558_(), PartPose.f_171404_));
        // A group's parent must be "figure" or a group listed earlier in the array; otherwise the
        // lookup returns null.
        for (JsonElement value : DATA.getAsJsonArray("groups")) {
            JsonObject group = value.getAsJsonObject();
            String name = group.get("name").getAsString();
            PartDefinition parent = definitions.get(group.get("parent").getAsString());
            definitions.put(name, parent.m_171599_(name, CubeListBuilder.m_171558_(), pose(group)));
        }

        // Box UVs are scaled by the inverse of pixels_per_unit, so a value of 2 halves the UV size
        // of each box.
        float uvScale = 1.0F / DATA.get("pixels_per_unit").getAsFloat();
        for (JsonElement value : DATA.getAsJsonArray("cubes")) {
            JsonObject cube = value.getAsJsonObject();
            definitions.get(cube.get("parent").getAsString()).m_171599_(cube.get("name").getAsString(),
                    CubeListBuilder.m_171558_()
                            .m_171514_((int) number(cube, "uv", 0), (int) number(cube, "uv", 1))
                            .m_171496_(number(cube, "pos", 0), number(cube, "pos", 1),
                                    number(cube, "pos", 2), number(cube, "size", 0),
                                    number(cube, "size", 1), number(cube, "size", 2),
                                    CubeDeformation.f_171458_,
                                    uvScale, uvScale),
                    PartPose.f_171404_);
        }

        LayerDefinition layer = LayerDefinition.m_171565_(mesh,
                (int) number(DATA, "texture_size", 0), (int) number(DATA, "texture_size", 1));
        root = layer.m_171564_();
        ModelPart figure = root.m_171324_("figure");
        bolt = figure.m_171324_("rifle").m_171324_("bolt_lever");
        rightLeg = figure.m_171324_("right_leg");
        leftLeg = figure.m_171324_("left_leg");
        // The rig parts are every part named in the ready pose, plus head and tunic. If head or
        // tunic is already a key, putting it again keeps its first position in the map.
        for (String name : DATA.getAsJsonObject("carry_poses").getAsJsonObject("ready").keySet()) {
            rigParts.put(name, figure.m_171324_(name));
        }
        rigParts.put("head", figure.m_171324_("head"));
        rigParts.put("tunic", figure.m_171324_("tunic"));
        mask = CommanderMaskSurface.create(DATA.getAsJsonObject("mask_surface"));
    }

    private static float number(JsonObject object, String field, int index) {
        return object.getAsJsonArray(field).get(index).getAsFloat();
    }

    // Rotations are stored in degrees.
    private static PartPose pose(JsonObject part) {
        // Multiplying by π/180 converts degrees to radians, so 90 becomes about 1.5708.
        return PartPose.m_171423_(number(part, "pos", 0), number(part, "pos", 1),
                number(part, "pos", 2), number(part, "rotation", 0) * 0.017453292F,
                number(part, "rotation", 1) * 0.017453292F,
                number(part, "rotation", 2) * 0.017453292F);
    }

    /** Resets the bolt and legs and applies the chosen carry pose to the rig parts. */
    public void prepare(boolean compact) {
        // Only the bolt and the legs need a reset here, because the rig parts get a whole new pose
        // below and the mask copies the head.
        bolt.m_233569_();
        rightLeg.m_233569_();
        leftLeg.m_233569_();
        JsonObject poses = DATA.getAsJsonObject("carry_poses");
        JsonObject selected = poses.getAsJsonObject(compact ? "compact" : "ready");
        for (Map.Entry<String, ModelPart> element : rigParts.entrySet()) {
            // A rig part that the chosen pose leaves out falls back to the zero pose instead of
            // keeping an earlier one.
            element.getValue().m_171322_(selected.has(element.getKey())
                    ? pose(selected.getAsJsonObject(element.getKey())) : PartPose.f_171404_);
        }
        mask.m_104315_(rigParts.get("head"));
    }

    /** Poses the figure for the firing animation at the given command age. */
    public void prepare(boolean compact, float commandAge, int fire) {
        prepare(compact, commandAge, fire, 0.0F);
    }

    /** Poses the figure for the firing animation, passing an extra pitch to the rig. */
    public void prepare(boolean compact, float commandAge, int fire, float pitch) {
        prepare(compact);
        // Outside the 48-tick firing window the figure keeps the plain carry pose.
        if (commandAge < 0 || commandAge >= 48.0F) return;
        Map<String, CommanderRig.Bone> bones = CommanderRig.pose(compact, commandAge, fire, pitch);
        // The bolt moves back 0.95 units per unit of pull and swings up to 65 degrees per unit of
        // opening, subtracted from its reset pose.
        bolt.f_104200_ -= CommanderMotion.boltPull(commandAge, fire) * 0.95F;
        bolt.f_104203_ -= CommanderMotion.boltOpen(commandAge, fire) * 65.0F * 0.017453292F;
        for (Map.Entry<String, ModelPart> entry : rigParts.entrySet()) {
            // The rig's bone map must hold an entry for every rig part key, or this lookup yields
            // null.
            CommanderRig.Bone bone = bones.get(entry.getKey());
            Vec3 p = bone.pos();
            Vec3 r = bone.rotation();
            entry.getValue().m_171322_(PartPose.m_171423_(
                    (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_,
                    (float) r.f_82479_, (float) r.f_82480_, (float) r.f_82481_));
        }
        mask.m_104315_(rigParts.get("head"));
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, 0xFFFFFFFF);
    }

    /**
     * Adds step offsets to the legs instead of setting them, so it must follow a `prepare`.
     * Calling it twice without one doubles the step.
     */
    public void pivot(float age, float walkProgress) {
        plant(rightLeg, CommanderMotion.step(false, age, walkProgress));
        plant(leftLeg, CommanderMotion.step(true, age, walkProgress));
    }

    private static void plant(ModelPart leg, CommanderMotion.Step step) {
        leg.f_104201_ -= step.lift();
        leg.f_104202_ += step.depth();
        leg.f_104203_ += step.pitch() * 0.017453292F;
        leg.f_104204_ += step.yaw() * 0.017453292F;
    }

    /** Renders the body and the mask tinted with the given ARGB color. */
    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        // The body and the mask are drawn in two passes with the same split color channels.
        root.m_104306_(pose, consumer, light, overlay, RenderCompat.red(color),
                RenderCompat.green(color), RenderCompat.blue(color),
                RenderCompat.alpha(color));
        mask.m_104306_(pose, consumer, light, overlay, RenderCompat.red(color),
                RenderCompat.green(color), RenderCompat.blue(color),
                RenderCompat.alpha(color));
    }

    /**
     * Returns the rifle part's z rotation in radians as last posed; "rifle" has to be a key of the
     * ready carry pose.
     */
    public float rifleAngle() {
        return rigParts.get("rifle").f_104205_;
    }
}
