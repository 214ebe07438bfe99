/*
 * Builds a humanoid armor model from a JSON design resource that is parsed once into DESIGN.
 * layer(slot) turns the design's groups and cubes into a LayerDefinition for one slot. create
 * takes the seven named humanoid children of a given root and wraps each in a new part. Each
 * wrapper holds that child as "cuboids" and a tree of Plate cubes built from the design's surfaces
 * as "plates". prepare(slot) sets per-slot flags and, for the chest only, resets the harness
 * rounds, launcher latches and waist belt. The two-argument prepare then layers the entity's
 * carry, reload, spare-round and assembly state from RocketCarryClient on top. RocketAssembly also
 * reads DESIGN.
 */
package dev.mivaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.client.RenderCompat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** Humanoid armor model built from the bundled rocket armor design file. */
public final class RocketArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * One layer location per armor slot, all built on the same MivaRen id and told apart only by
     * the slot string used as the layer name.
     */
    public static final ModelLayerLocation HEAD = id("head"), CHEST = id("chest"),
            LEGS = id("legs"), FEET = id("feet");
    /**
     * Shared with RocketAssembly; load throws if the resource is absent or unreadable, so class
     * initialization fails instead of leaving this null.
     */
    static final JsonObject DESIGN = load();

    public RocketArmorModel(ModelPart root) { super(root); }
    private static ModelLayerLocation id(String slot) {
        return new ModelLayerLocation(MivaRen.id("rocket_armor"), slot);
    }

    /**
     * Only the four armor slots map to a layer; any other slot throws IllegalArgumentException.
     */
    public static ModelLayerLocation id(EquipmentSlot slot) {
        return switch (slot) {
        case HEAD -> HEAD; case CHEST -> CHEST; case LEGS -> LEGS; case FEET -> FEET;
        default -> throw new IllegalArgumentException("Not armor: " + slot);
        };
    }

    /**
     * A missing resource, a parse error or a non-object top level all end up as one
     * IllegalStateException, because the missing-resource exception is thrown inside the try and
     * caught and wrapped there too; the stream is closed either way.
     */
    private static JsonObject load() {
        try (InputStream in = RocketArmorModel.class.getResourceAsStream(
                "/assets/mivaren/models/armor/rocket_armor.json")) {
            if (in == null) throw new IllegalStateException("Missing RPG armor design");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load RPG armor design", exception);
        }
    }

    /**
     * A missing key or an index past the array's end throws instead of giving a default.
     */
    private static float readFloat(JsonObject object, String key, int index) {
        return object.getAsJsonArray(key).get(index).getAsFloat();
    }

    /**
     * Runs in three passes: seven empty humanoid bones at fixed pivots, then the matching slot's
     * groups under their parents, then every cube under whichever registered bone or group it
     * names. The texture size comes last.
     */
    public static LayerDefinition layer(String slot) {
        MeshDefinition mesh = new MeshDefinition();
        final var root = mesh.m_171576_();
        final var bones = new LinkedHashMap<String, PartDefinition>();
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            // Pivot examples: right_arm gets x -5 and y 2, left_leg gets x 1.9 and y 12, and head,
            // hat and body stay at 0, 0, 0.
            float x = name.equals("right_arm") ? -5 :
                    name.equals("left_arm") ? 5 : name.equals("right_leg") ? -1.9F :
                            name.equals("left_leg") ? 1.9F : 0;
            float y = name.endsWith("arm") ? 2 : name.endsWith("leg") ? 12 : 0;
            bones.put(name, root.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, 0)));
        }
        // Groups are added in array order, so a group's parent must be a humanoid bone or a
        // same-slot group listed earlier; otherwise bones.get returns null and the chained call
        // throws. A repeated name replaces the earlier map entry.
        for (JsonElement value : DESIGN.getAsJsonArray("groups")) {
            JsonObject group = value.getAsJsonObject();
            // Skipping other slots' groups means their cubes find no owner in the cube pass. The
            // factor 0.017453292 below turns degrees to radians, so 90 becomes about 1.5708.
            if (!group.get("slot").getAsString().equals(slot)) continue;
            // Rotations in the design file are in degrees.
            bones.put(group.get("name").getAsString(), bones.get(group.get("parent").getAsString()).m_171599_(
                    group.get("name").getAsString(), CubeListBuilder.m_171558_(), PartPose.m_171423_(
                    readFloat(group, "pos", 0), readFloat(group, "pos", 1), readFloat(group, "pos", 2),
                    readFloat(group, "rotation", 0) * 0.017453292F,
                    readFloat(group, "rotation", 1) * 0.017453292F,
                    readFloat(group, "rotation", 2) * 0.017453292F)));
        }
        // Cube UVs are scaled by this factor; with pixels_per_unit 16 it is 0.0625.
        float scale = 1F / DESIGN.get("pixels_per_unit").getAsFloat();
        // Cubes are filtered only by whether their parent was registered. Cubes under another
        // slot's group drop out at the null check, while cubes placed directly on a humanoid bone
        // go into every slot's layer.
        for (JsonElement value : DESIGN.getAsJsonArray("cubes")) {
            JsonObject cube = value.getAsJsonObject();
            PartDefinition owner = bones.get(cube.get("parent").getAsString());
            if (owner == null) continue;
            // The uv values are truncated toward zero, so 12.7 becomes 12, and the same scale is
            // passed for both UV arguments.
            owner.m_171599_(cube.get("name").getAsString(), CubeListBuilder.m_171558_().m_171514_(
                    (int) readFloat(cube, "uv", 0), (int) readFloat(cube, "uv", 1)).m_171496_(
                    readFloat(cube, "pos", 0), readFloat(cube, "pos", 1), readFloat(cube, "pos", 2),
                    readFloat(cube, "size", 0), readFloat(cube, "size", 1), readFloat(cube, "size", 2),
                    CubeDeformation.f_171458_, scale, scale),
                    PartPose.f_171404_);
        }
        // Texture width and height are truncated to int the same way as the cube UVs.
        return LayerDefinition.m_171565_(mesh, (int) readFloat(DESIGN, "texture_size", 0),
                (int) readFloat(DESIGN, "texture_size", 1));
    }

    /**
     * Each wrapper takes over the pose of its part: the part's pose is read first, the part is set
     * to PartPose.f_171404_, and the wrapper gets the saved pose. Cuboids and plates therefore sit
     * under one shared pose.
     */
    public static RocketArmorModel create(ModelPart root) {
        var bones = new LinkedHashMap<String, ModelPart>();
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            ModelPart cuboids = root.m_171324_(name);
            // Must be read before the part's pose is overwritten just below, since the wrapper
            // needs the old value.
            PartPose original = cuboids.m_233566_();
            var children = new LinkedHashMap<String, ModelPart>(); children.put("cuboids", cuboids);
            cuboids.m_233560_(PartPose.f_171404_); cuboids.m_233569_();
            // plateTree is given this part again so it can find named child groups and copy their
            // poses.
            children.put("plates", plateTree(name, root.m_171324_(name)));
            ModelPart bone = new ModelPart(List.of(), children); bone.m_233560_(original);
            bone.m_233569_(); bones.put(name, bone);
        }
        // The model's root holds only the seven wrappers, each keyed by its humanoid part name.
        return new RocketArmorModel(new ModelPart(List.of(), bones));
    }

    /**
     * Mirrors the design's group nesting below parent. Surfaces with that parent become Plate
     * cubes at this level. A design group under parent gets a subtree only if baked has a child of
     * that name, so groups absent from the layer are skipped. Each subtree takes the pose of the
     * matching baked group, so plates line up with the cuboids.
     */
    private static ModelPart plateTree(String parent, ModelPart baked) {
        var children = new LinkedHashMap<String, ModelPart>(); var cubes = new ArrayList<ModelPart.Cube>();
        for (JsonElement value : DESIGN.getAsJsonArray("surfaces")) {
            JsonObject surface = value.getAsJsonObject();
            if (surface.get("parent").getAsString().equals(parent)) cubes.add(new Plate(surface));
        }
        for (JsonElement value : DESIGN.getAsJsonArray("groups")) {
            JsonObject group = value.getAsJsonObject(); String name = group.get("name").getAsString();
            if (group.get("parent").getAsString().equals(parent) && baked.m_233562_(name)) {
                ModelPart child = plateTree(name, baked.m_171324_(name));
                child.m_233560_(baked.m_171324_(name).m_233566_()); child.m_233569_();
                children.put(name, child);
            }
        }
        return new ModelPart(cubes, children);
    }

    /**
     * Calls m_8009_(false) and clears f_233556_ on all seven humanoid parts, then sets f_104207_
     * true only for the slot's parts. HEAD sets the head, CHEST the body and both arms, and LEGS
     * and FEET both legs; hat is never set here.
     */
    public void prepare(EquipmentSlot slot) {
        m_8009_(false); for (var part : new ModelPart[] {f_102808_, f_102809_, f_102810_,
                f_102811_, f_102812_, f_102813_, f_102814_}) part.f_233556_ = false;
        switch (slot) {
        case HEAD -> f_102808_.f_104207_ = true;
        case CHEST -> { f_102810_.f_104207_ = true; f_102811_.f_104207_ = true;
            f_102812_.f_104207_ = true; }
        case LEGS, FEET -> { f_102813_.f_104207_ = true; f_102814_.f_104207_ = true; }
        default -> {}
        }
        // Only the chest layer holds the harness, rounds and belt, so other slots stop here.
        if (slot != EquipmentSlot.CHEST) return;
        // carry(false, 0) sets f_104207_ true on both arms and the launcher, with no latch offset.
        carry(false, 0);
        var harness = f_102810_.m_171324_("cuboids").m_171324_("cuirass").m_171324_("back_harness");
        var loadingRound = harness.m_171324_("ammo_inner_mount").m_171324_("ammo_inner_round");
        loadingRound.m_233569_(); loadingRound.f_104207_ = true;
        var readyRound = harness.m_171324_("rpg_transport_frame").m_171324_("rpg_launcher")
                .m_171324_("rpg_loaded_round");
        readyRound.f_104207_ = true;
        // Progress 1 gives every section of these rounds scale 1 and no z shift in RocketAssembly.
        RocketAssembly.apply(loadingRound, "ammo_inner_round", 1);
        RocketAssembly.apply(readyRound, "rpg_loaded_round", 1);
        var reserve = harness.m_171324_("ammo_outer_mount");
        reserve.m_171324_("ammo_outer_round").f_104207_ = true;
        RocketAssembly.apply(reserve.m_171324_("ammo_outer_round"), "ammo_outer_round", 1);
        for (String suffix : new String[] {"upper", "lower"}) {
            reserve.m_171324_("ammo_outer_" + suffix + "_strap").m_233569_();
            reserve.m_171324_("ammo_outer_" + suffix + "_latch").m_233569_();
        }
        var belt = f_102810_.m_171324_("cuboids").m_171324_("cuirass").m_171324_("waist_belt");
        // Only a positive body f_104203_ counts: at 0.5 the belt moves by -1.1 on f_104202_ and
        // -0.25 on f_104201_, while a negative angle leaves it unshifted.
        belt.m_233569_(); float crouch = Math.max(0, f_102810_.f_104203_);
        belt.f_104202_ -= crouch * 2.2F; belt.f_104201_ -= crouch * .5F;
    }

    /**
     * Runs the slot-only prepare first, then, for the chest, replaces its neutral carry and round
     * state with values sampled from the entity at the client's current partial value.
     */
    public void prepare(EquipmentSlot slot, LivingEntity entity) {
        prepare(slot); if (slot != EquipmentSlot.CHEST) return;
        float partial = Minecraft.m_91087_().m_91296_();
        carry(RocketCarryClient.ownsHands(entity), RocketCarryClient.progress(entity, partial));
        float sequence = RocketCarryClient.reloadTime(entity, partial);
        var harness = f_102810_.m_171324_("cuboids").m_171324_("cuirass").m_171324_("back_harness");
        var reserve = harness.m_171324_("ammo_outer_mount");
        int spare = RocketCarryClient.spare(entity, partial);
        // Counts as reloading for sequence 16 up to but not including 50; 20 counts, 50 does not.
        boolean reloading = sequence >= 16F && sequence < 50F;
        // Outside a reload, the outer round gets true when spare is above 0 and the inner when
        // spare is above 1. Inside a reload, the outer needs spare 2 and the inner only above 0,
        // so with spare 1 the two swap.
        reserve.m_171324_("ammo_outer_round").f_104207_ = reloading ? spare == 2 : spare > 0;
        var mounted = harness.m_171324_("ammo_inner_mount").m_171324_("ammo_inner_round");
        mounted.f_104207_ = reloading ? spare > 0 : spare > 1;
        // With one spare during a reload, the inner round is also moved on f_104200_ by 3.6 times
        // the ease over 43 to 50.
        if (reloading && spare == 1) 
            mounted.f_104200_ += 3.6F * RocketCarryMotion.ease(sequence, 43F, 50F);
        var rack = harness.m_171324_("rpg_transport_frame");
        var round = rack.m_171324_("rpg_launcher").m_171324_("rpg_loaded_round");
        round.f_104207_ = RocketCarryClient.loaded(entity);
        float assemblyProgress = RocketCarryClient.assembly(entity, partial);
        // Below full progress only one round is scaled. The launcher round is chosen if
        // assemblyLoaded holds; otherwise the inner round when reloading or with more than one
        // spare, else the outer round. With no spare and no loaded assembly, nothing is scaled
        // here.
        if (assemblyProgress < 1F) {
            if (RocketCarryClient.assemblyLoaded(entity))
                RocketAssembly.apply(round, "rpg_loaded_round", assemblyProgress);
            else if (spare > 0) {
                boolean inner = reloading || spare > 1;
                RocketAssembly.apply(inner ? mounted : reserve.m_171324_("ammo_outer_round"),
                        inner ? "ammo_inner_round" : "ammo_outer_round", assemblyProgress);
            }
        }
        // Negative sequence gives zero lift; otherwise the 12 to 16 ease is multiplied by one
        // minus the 40 to 50 ease, and the result is added on f_104200_ to both straps and
        // latches.
        float lift = sequence < 0 ? 0 : RocketCarryMotion.ease(sequence, 12F, 16F) * (1 -
                RocketCarryMotion.ease(sequence, 40F, 50F));
        for (String suffix : new String[] {"upper", "lower"}) {
            var strap = reserve.m_171324_("ammo_outer_" + suffix + "_strap"); strap.m_233569_();
            strap.f_104200_ += lift; var latch = reserve.m_171324_("ammo_outer_" + suffix + "_latch");
            latch.m_233569_(); latch.f_104200_ += lift;
        }
    }

    /**
     * When held, both arms and the launcher get f_104207_ false, and the four cradle latch and tab
     * parts move by -0.85 times open on f_104200_ and -0.22 times open on f_104201_. With open 1
     * that is -0.85 and -0.22; when not held, open is 0.
     */
    private void carry(boolean held, float progress) {
        f_102811_.f_104207_ = f_102812_.f_104207_ = !held;
        var rack = f_102810_.m_171324_("cuboids").m_171324_("cuirass")
                .m_171324_("back_harness").m_171324_("rpg_transport_frame");
        rack.m_171324_("rpg_launcher").f_104207_ = !held;
        float open = held ? RocketCarryMotion.ease(progress, 6F, 12F) : 0F;
        for (String side : new String[] {"upper", "lower"}) for (String suffix : new String[]
                {"cradle_latch", "latch_tab"}) {
            var part = rack.m_171324_("rpg_" + side + "_" + suffix); part.m_233569_();
            part.f_104200_ -= open * .85F; part.f_104201_ -= open * .22F;
        }
    }

    /**
     * One Plate corner, with its position, texture coordinate and face normal.
     */
    private record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}

    private static final class Plate extends ModelPart.Cube {
        private final List<Vertex> vertices;
        Plate(JsonObject data) {
            // The box arguments are the same for every plate; the overridden m_171332_ draws only
            // the vertices read from the surface, never the box.
            super(0, 0, -5, -10, -6, 10, 22, 12, 0, 0, 0, false, 1, 1, Set.of());
            // Each face's listed vertex names are looked up in the surface's point and uv tables;
            // a name missing from either throws. Positions are divided by 16 and UVs by the
            // surface's texture_size, so a point of 8 becomes 0.5 and a uv of 32 over a size of 64
            // becomes 0.5.
            var list = new ArrayList<Vertex>(); JsonObject points = data.getAsJsonObject("vertices");
            for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("faces").entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject(); JsonObject uv = face.getAsJsonObject("uv");
                for (JsonElement vertex : face.getAsJsonArray("vertices")) {
                    JsonArray p = points.getAsJsonArray(vertex.getAsString()); JsonArray t =
                            uv.getAsJsonArray(vertex.getAsString());
                    list.add(new Vertex(p.get(0).getAsFloat() / 16, p.get(1).getAsFloat() / 16,
                            p.get(2).getAsFloat() / 16, t.get(0).getAsFloat() / readFloat(data, "texture_size", 0),
                            t.get(1).getAsFloat() / readFloat(data, "texture_size", 1), readFloat(face, "normal", 0),
                            readFloat(face, "normal", 1), readFloat(face, "normal", 2)));
                }
            }
            vertices = List.copyOf(list);
        }
        /**
         * Emits every stored vertex in face order with one packed color, the same light and
         * overlay, the position paired with pose.m_252922_() and the normal with pose.m_252943_().
         */
        @Override public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light,
                int overlay, float portR, float portG, float portB, float portA) {
            int color = RenderCompat.pack(portR, portG, portB, portA);
            for (Vertex v : vertices)
                consumer.m_252986_(pose.m_252922_(), v.x, v.y, v.z).m_193479_(color).m_7421_(v.u,
                        v.v).m_86008_(overlay).m_85969_(light).m_252939_(pose.m_252943_(), v.nx, v.ny, v.nz)
                        .m_5752_();
        }
    }
}
