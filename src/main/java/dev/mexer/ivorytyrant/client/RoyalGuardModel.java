/*
 * Builds a humanoid model whose parts come from a JSON design read once when the class loads, and
 * poses it for Royal Guard entities. layer() turns the design's roots, groups and cubes into a
 * part tree. Rendering can draw f_102808_ in a second pass through a tint consumer when
 * localHeadOpacity is below full. m_6973_ copies stored degree rotations for display entities. For
 * guards it layers poses in a fixed order: rest and walk, then block, then attack, then
 * manifestation. Each stage reads the values left by the stage before it.
 */
package dev.mexer.ivorytyrant.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;
import dev.mexer.ivorytyrant.RoyalGuardAttackPose;
import dev.mexer.ivorytyrant.RoyalGuardDisplay;
import dev.mexer.ivorytyrant.RoyalGuardEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Rotations;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class RoyalGuardModel<T extends LivingEntity> extends HumanoidModel<T> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            MivaRen.id("royal_guard"), "main");
    public static final ResourceLocation TEXTURE = MivaRen.id(
            "textures/entity/royal_guard.png");

    /**
     * Loaded in the static initialiser, so a missing or malformed resource makes loading this
     * class fail.
     */
    private static final JsonObject DESIGN = loadDesign();

    /**
     * Head opacity for the current render. Below full opacity the head is
     * drawn separately through a tinting consumer.
     */
    float localHeadOpacity = 1.0F;

    public RoyalGuardModel(ModelPart root) {
        super(root);
    }

    @Override
    public void m_7695_(PoseStack stack,
            VertexConsumer buffer, int light,
            int overlay, float portRed, float portGreen, float portBlue,
            float portAlpha) {
        int color = RenderCompat.pack(portRed, portGreen, portBlue, portAlpha);
        // Values at 0.999 or above count as opaque and take the single ordinary pass.
        if (this.localHeadOpacity >= 0.999F) {
            super.m_7695_(stack, buffer, light, overlay,
                    RenderCompat.red(color), RenderCompat.green(color),
                    RenderCompat.blue(color), RenderCompat.alpha(color));
            return;
        }
        // Render every part except the head, then the head alone through the
        // opacity tint.
        boolean visible = this.f_102808_.f_104207_;
        // Hiding the part lets the superclass draw everything else. The finally block restores the
        // flag even if that render throws.
        this.f_102808_.f_104207_ = false;
        try {
            super.m_7695_(stack, buffer, light, overlay,
                    RenderCompat.red(color), RenderCompat.green(color),
                    RenderCompat.blue(color), RenderCompat.alpha(color));
        } finally {
            this.f_102808_.f_104207_ = visible;
        }
        // If f_102808_ was already hidden, it stays hidden and no tinted pass is drawn.
        if (visible) {
            this.f_102808_.m_104306_(stack,
                    RoyalGuardVisibility.tint(buffer, this.localHeadOpacity),
                    light, overlay, RenderCompat.red(color),
                    RenderCompat.green(color), RenderCompat.blue(color),
                    RenderCompat.alpha(color));
        }
    }

    private static JsonObject loadDesign() {
        try (InputStream in = RoyalGuardModel.class.getResourceAsStream(
                "/assets/mivaren/models/entity/royal_guard.json")) {
            // This exception is thrown inside the try, so the catch below wraps it again, and the
            // caller sees "Could not load" with "Missing" as its cause.
            if (in == null) {
                throw new IllegalStateException("Missing Royal Guard mesh");
            }
            return JsonParser.parseReader(new InputStreamReader(
                    in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Could not load Royal Guard mesh",
                    e);
        }
    }

    /**
     * Reads element i of the array under key as a float. A missing key or index throws.
     */
    private static float v(JsonObject o, String key, int i) {
        return o.getAsJsonArray(key).get(i).getAsFloat();
    }

    /**
     * Parts are registered in the map by name, so each group's parent must be a root or a group
     * listed earlier. An unknown name gives null and fails on the next call. A repeated name
     * replaces the map entry, so later lookups reach the newer part.
     */
    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new LinkedHashMap<>();
        JsonObject roots = DESIGN.getAsJsonObject("roots");
        for (String name : roots.keySet()) {
            parts.put(name, mesh.m_171576_().m_171599_(name, CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(v(roots, name, 0), v(roots, name, 1),
                            v(roots, name, 2))));
        }
        for (JsonElement entry : DESIGN.getAsJsonArray("groups")) {
            JsonObject group = entry.getAsJsonObject();
            String name = group.get("name").getAsString();
            PartDefinition parent = parts.get(group.get("parent").getAsString());
            // Design rotations are in degrees; 0.017453292 converts to radians, so 90 becomes
            // about 1.5708.
            parts.put(name, parent.m_171599_(name, CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(v(group, "pos", 0), v(group, "pos", 1),
                            v(group, "pos", 2),
                            v(group, "rotation", 0) * 0.017453292F,
                            v(group, "rotation", 1) * 0.017453292F,
                            v(group, "rotation", 2) * 0.017453292F)));
        }
        // With pixels_per_unit of 16, texScale is 0.0625. It is passed for both scale arguments of
        // each cube.
        float texScale = 1.0F / DESIGN.get("pixels_per_unit").getAsFloat();
        for (JsonElement entry : DESIGN.getAsJsonArray("cubes")) {
            JsonObject cube = entry.getAsJsonObject();
            // Each cube becomes its own child part with the zero pose, under the part named by its
            // parent. The uv values are truncated to int.
            parts.get(cube.get("parent").getAsString()).m_171599_(
                    cube.get("name").getAsString(),
                    CubeListBuilder.m_171558_().m_171514_((int) v(cube, "uv", 0),
                            (int) v(cube, "uv", 1)).m_171496_(v(cube, "pos", 0),
                            v(cube, "pos", 1), v(cube, "pos", 2), v(cube, "size", 0),
                            v(cube, "size", 1), v(cube, "size", 2),
                            CubeDeformation.f_171458_, texScale, texScale),
                    PartPose.f_171404_);
        }
        // texture_size holds width then height, each truncated to int.
        return LayerDefinition.m_171565_(mesh, (int) v(DESIGN, "texture_size", 0),
                (int) v(DESIGN, "texture_size", 1));
    }

    private static void pose(ModelPart part, Rotations rotations) {
        // Resetting first makes the three rotations absolute, not added to the previous frame's
        // pose.
        part.m_233569_();
        part.f_104203_ = rotations.m_123156_() * 0.017453292F;
        part.f_104204_ = rotations.m_123157_() * 0.017453292F;
        part.f_104205_ = rotations.m_123158_() * 0.017453292F;
    }

    @Override
    public void m_6973_(T entity, float walk, float amount, float time,
            float yaw, float pitch) {
        // Other entity types match neither branch, so their parts keep whatever pose they last
        // had. Only f_102809_ is hidden for them.
        if (entity instanceof RoyalGuardDisplay display) {
            // Display entities copy their stored part rotations (in degrees).
            pose(this.f_102808_, display.m_31680_());
            pose(this.f_102810_, display.m_31685_());
            pose(this.f_102811_, display.m_31689_());
            pose(this.f_102812_, display.m_31688_());
            pose(this.f_102813_, display.m_31694_());
            pose(this.f_102814_, display.m_31691_());
        } else if (entity instanceof RoyalGuardEntity guard) {
            this.f_102808_.m_233569_();
            this.f_102810_.m_233569_();
            this.f_102811_.m_233569_();
            this.f_102812_.m_233569_();
            this.f_102813_.m_233569_();
            this.f_102814_.m_233569_();
            // The same clamped difference of time and f_19797_ feeds compactAmount, blockAmount
            // and partial. For example, 105.3 - 105 gives 0.3.
            float compact = guard.compactAmount(Mth.m_14036_(
                    time - entity.f_19797_, 0F, 1F));
            // Capping amount at 0.85 limits the swing. The two legs take opposite signs at 0.7 of
            // stride.
            float stride = Mth.m_14089_(walk * 0.6662F) * Math.min(amount, 0.85F);
            this.f_102813_.f_104203_ = stride * 0.7F;
            this.f_102814_.f_104203_ = -stride * 0.7F;
            // Rest pose: right arm held forward, left arm hanging slightly
            // forward; the swing and the attack/appearance blends below
            // override these.
            this.f_102811_.f_104203_ = -1.134464f - stride * 0.09F;
            // compact shrinks this arm's swing to 20% at compact 1 and removes its roll at the
            // same value.
            this.f_102812_.f_104203_ = -0.21F + stride * 0.09F * (1.0F - compact * 0.8F);
            this.f_102811_.f_104205_ = 0.0F;
            this.f_102812_.f_104205_ = -0.087F * (1.0F - compact);
            // Look angles are clamped in degrees before conversion: yaw to ±35 and pitch to ±20.
            this.f_102808_.f_104204_ = Mth.m_14036_(yaw, -35F, 35F) * 0.017453292F;
            this.f_102808_.f_104203_ = Mth.m_14036_(pitch, -20F, 20F) * 0.017453292F;
            float block = guard.blockAmount(Mth.m_14036_(time - entity.f_19797_, 0F, 1F));
            this.f_102812_.f_104203_ = Mth.m_14179_(block, this.f_102812_.f_104203_, -0.95F);
            this.f_102812_.f_104204_ = -0.22F * block;
            this.f_102812_.f_104205_ = -0.10F * block;
            this.f_102811_.f_104203_ = Mth.m_14179_(block,
                    this.f_102811_.f_104203_, -1.134464F);
            // Leg swing scales by 1 - block. At block 0.5 it is halved, and at block 1 the legs
            // stop.
            this.f_102813_.f_104203_ *= 1.0F - block;
            this.f_102814_.f_104203_ *= 1.0F - block;
            this.f_102810_.f_104203_ = 0.04F * block;
            // This repeats the clamp used above and is shared by the attack and manifestation
            // stages.
            float partial = Mth.m_14036_(time - entity.f_19797_, 0F, 1F);
            float recovery = guard.attackRecovery(partial);
            // Blend the right arm toward the sampled attack pose; after a
            // cancelled swing the recovery value eases it back out.
            if (guard.isSwinging() || recovery > 0.0F) {
                RoyalGuardAttackPose.Pose attackPose = RoyalGuardAttackPose
                        .sample(guard.isSwinging() ? guard.attackAge(partial)
                                : guard.cancelledAttackAge(),
                                guard.compactAttack(), guard.strikePitch());
                // While swinging the sampled pose fully replaces f_102811_. Afterwards recovery
                // sets how much of it remains.
                float blend = guard.isSwinging() ? 1.0f : recovery;
                // Example: recovery 0.4 with a pose weight of 0.5 gives weight 0.2, so the legs
                // keep 80% of their swing.
                float weight = attackPose.weight() * blend;
                this.f_102811_.f_104203_ = Mth.m_14179_(blend,
                        this.f_102811_.f_104203_, attackPose.pitch());
                this.f_102811_.f_104204_ = Mth.m_14179_(blend,
                        this.f_102811_.f_104204_, attackPose.yaw());
                this.f_102811_.f_104205_ = Mth.m_14179_(blend,
                        this.f_102811_.f_104205_, attackPose.roll());
                this.f_102812_.f_104203_ = Mth.m_14179_(weight, this.f_102812_.f_104203_, -0.65f);
                this.f_102812_.f_104205_ = Mth.m_14179_(weight, this.f_102812_.f_104205_, -0.08f);
                this.f_102813_.f_104203_ *= 1.0f - weight;
                this.f_102814_.f_104203_ *= 1.0f - weight;
                // This overwrites the torso pitch set by the block stage rather than adding to it.
                this.f_102810_.f_104203_ = 0.035f * weight;
            }
            // Applied last, so it acts on the combined result of the walk, block and attack
            // stages.
            if (guard.isAppearing() || guard.isDismissing()) {
                // While not fully manifested, ease the arms toward a lowered
                // pose, tip the head down and still the legs.
                float dissolve = 1.0F - guard.manifestationAlpha(partial);
                this.f_102811_.f_104203_ = Mth.m_14179_(
                        dissolve, this.f_102811_.f_104203_, -0.20F);
                this.f_102812_.f_104203_ = Mth.m_14179_(
                        dissolve, this.f_102812_.f_104203_, -0.10F);
                this.f_102811_.f_104205_ = Mth.m_14179_(
                        dissolve, this.f_102811_.f_104205_, 0.035F);
                this.f_102808_.f_104203_ += 0.17F * dissolve;
                this.f_102813_.f_104203_ *= 1.0F - dissolve;
                this.f_102814_.f_104203_ *= 1.0F - dissolve;
            }
        }
        // Runs for every entity type, including display entities and those matching neither
        // branch.
        this.f_102809_.f_104207_ = false;
    }
}
