/*
 * Draws a launcher held in both modeled arms. For each side it takes a shoulder from the source
 * humanoid model (or from fixed first-person points) and blends it toward the carry frame's
 * shoulder. It then solves shoulder, elbow, wrist and hand through RocketCarryMotion, lets
 * RocketReloadMotion override that result during a reload, and draws sleeve, forearm, hand and, in
 * third person, a shoulder cap at the results. Parts are read once from the chest layer and cached
 * in a singleton that is rebuilt when the client's entity model set object changes. Visibility and
 * offset fields are switched only around each draw and then restored, so the cached parts stay at
 * rest between calls.
 */
package dev.mivaren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mivaren.MivaRen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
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

/**
 * Renders the launcher carried by the modeled armour arms.  Each arm is posed
 * from its shoulder through elbow and wrist to a separately built hand.
 * The first-person path uses the same final frame but expresses shoulders and
 * hand poses without the third-person body transform.
 */
public final class RocketCarryRig {
  /**
   * instance is the cached rig; baked is the entity model set it was built against, compared by
   * reference in get().
   */
  private static RocketCarryRig instance; private static Object baked;
  /**
   * Every part drawn here, the built hands included, uses this one texture's render type.
   */
  private static final RenderType MATERIAL = RenderType.m_110431_(MivaRen.id("textures/models/armor/rocket_armor.png"));
  private final ModelPart weapon, carriedRound, roundFist;
  /**
   * Index 0 is the right side and index 1 the left, the same order used by the loops in the
   * constructor and in render.
   */
  private final ModelPart[] upper = new ModelPart[2], lower = new ModelPart[2], cap = new ModelPart[2], fist = new ModelPart[2];

  /**
   * A model set object different from the stored one triggers a new rig, so the cached parts are
   * re-read from the current chest layer.
   */
  public static RocketCarryRig get() { EntityModelSet es = Minecraft.m_91087_().m_167973_(); if (instance == null || baked != es) { baked = es; instance = new RocketCarryRig(); } return instance; }

  private RocketCarryRig() {
    ModelPart root = RocketArmorModel.layer("chest").m_171564_();
    // Construction relies on this exact child path existing in the chest layer; the carried round
    // below uses a parallel path.
    weapon = root.m_171324_("body").m_171324_("cuirass").m_171324_("back_harness").m_171324_("rpg_transport_frame").m_171324_("rpg_launcher");
    carriedRound = root.m_171324_("body").m_171324_("cuirass").m_171324_("back_harness").m_171324_("ammo_outer_mount").m_171324_("ammo_outer_round");
    // The round's pose is cleared to the zero pose, so only the origin and rotation passed in
    // render place it.
    carriedRound.m_233560_(PartPose.f_171404_); carriedRound.m_233569_();
    roundFist = grippingHand("left"); // left hand used while gripping the carried round
    for (int i = 0; i < 2; i++) { String s = i == 0 ? "right" : "left"; float x = i == 0 ? -.68f : .68f;
      // The sleeve's x offset is the negative of x, so 0.68 on the right and -0.68 on the left,
      // which is opposite in sign to the 0.68 shoulder shift that render applies along the arm's
      // rotated x axis.
      ModelPart arm = root.m_171324_(s + "_arm").m_171324_(s + "_sleeve"); upper[i] = arm; arm.f_104200_ = -x;
      // Forearm and shoulder cap are children of the sleeve, so they are hidden to keep them from
      // also drawing at the sleeve's pose; render shows each one only for its own separate draw.
      lower[i] = arm.m_171324_(s + "_forearm"); lower[i].f_104207_ = false; cap[i] = arm.m_171324_(s + "_shoulder"); cap[i].f_104207_ = false;
      // The glove is hidden because a built hand takes its place; the underlayer gets f_233554_ of
      // about 0.551 and a y offset of that value minus 1, about -0.449.
      arm.m_171324_(s + "_glove").f_104207_ = false; ModelPart inner = arm.m_171324_(s + "_arm_underlayer"); inner.f_233554_ = 0.5509259f; inner.f_104201_ = inner.f_233554_ - 1f;
      fist[i] = grippingHand(s);
    }
  }

  /**
   * Linear search of the design's cubes array by name; an unknown name throws
   * IllegalArgumentException carrying that name.
   */
  private static JsonObject cube(String name) { for (JsonElement e : RocketArmorModel.DESIGN.getAsJsonArray("cubes")) { JsonObject o = e.getAsJsonObject(); if (o.get("name").getAsString().equals(name)) return o; } throw new IllegalArgumentException(name); }
  /**
   * Adds a child box at the zero pose, using the cube's uv pair as texture offset and passing
   * 1/pixels_per_unit twice as the builder's scale arguments.
   */
  private static void box(PartDefinition p, String n, JsonObject c, float x, float y, float z, float sx, float sy, float sz) { float s = 1f / RocketArmorModel.DESIGN.get("pixels_per_unit").getAsFloat(); p.m_171599_(n, CubeListBuilder.m_171558_().m_171514_(c.getAsJsonArray("uv").get(0).getAsInt(), c.getAsJsonArray("uv").get(1).getAsInt()).m_171496_(x, y, z, sx, sy, sz, CubeDeformation.f_171458_, s, s), PartPose.f_171404_); }
  /**
   * Unlike box, the pivot goes at x = base, y + sy/2 and z 0.5, with the box shifted back by those
   * amounts, so rotating the finger swings it about its base; e.g. base -0.88, y -1.02, sy 0.58
   * gives pivot (-0.88, -0.73, 0.5) and box corner (0, -0.29, -1.42).
   */
  private static void finger(PartDefinition p, String n, JsonObject c, float x, float y, float z, float sx, float sy, float sz, float base) { float s = 1f / RocketArmorModel.DESIGN.get("pixels_per_unit").getAsFloat(); p.m_171599_(n, CubeListBuilder.m_171558_().m_171514_(c.getAsJsonArray("uv").get(0).getAsInt(), c.getAsJsonArray("uv").get(1).getAsInt()).m_171496_(x - base, -sy/2f, z - .5f, sx, sy, sz, CubeDeformation.f_171458_, s, s), PartPose.m_171419_(base, y+sy/2f, .5f)); }
  private static ModelPart grippingHand(String side) {
    MeshDefinition md = new MeshDefinition(); PartDefinition r = md.m_171576_(); JsonObject g = cube(side + "_glove_base"); JsonObject k = cube(side + "_knuckle_guard");
    box(r, "palm", g, -1.34f, -1.03f, .5f, 2.68f, 1.20f, 1.22f); box(r, "palm_lower", g, -1.20f, .17f, .5f, 2.40f, .86f, 1.12f);
    box(r, "finger_return", g, side.equals("right") ? -1.34f : .66f, -1.03f, -.80f, .68f, 1.20f, 1.30f); box(r, "finger_return_low", g, side.equals("right") ? -1.34f : .66f, .17f, -.80f, .68f, .86f, 1.30f);
    // Three fingers 0.67 apart vertically, each spanning x -0.88 to 0.90; base puts the pivot at
    // the -0.88 end on the right and the 0.90 end on the left.
    for (int i=0;i<3;i++) finger(r, "finger_"+i, g, -.88f, -1.02f+i*.67f, -.92f, 1.78f, .58f, .43f, side.equals("right") ? -.88f : .90f);
    box(r, "thumb", g, side.equals("right") ? .64f : -1.23f, -.75f, -.48f, .59f, 1.20f, 1.35f); box(r, "knuckle_guard", k, -1.10f, -1.12f, .68f, 2.20f, .28f, .80f);
    // Baked with the design's texture size so the uv offsets line up with the shared texture.
    var d = RocketArmorModel.DESIGN; return LayerDefinition.m_171565_(md, d.getAsJsonArray("texture_size").get(0).getAsInt(), d.getAsJsonArray("texture_size").get(1).getAsInt()).m_171564_();
  }
  /**
   * Transforms a point by m including translation, passing through float precision.
   */
  private static Vec3 transformed(Matrix4f m, Vec3 p) { Vector3f v = m.transformPosition(new Vector3f((float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_)); return new Vec3(v.x,v.y,v.z); }
  /**
   * Each part is reset before its offsets and f_233553_/f_233555_ are set linearly from strength,
   * so repeated calls do not pile up; e.g. strength 0.5 puts the palm z at 0.39 and f_233553_ at
   * 1.23.
   */
  private void roundGrip(float strength) {
    String[] palm = {"palm","palm_lower","knuckle_guard"};
    for (String s:palm){ModelPart m=roundFist.m_171324_(s); m.m_233569_(); m.f_104202_=.78f*strength; m.f_233553_=1+.46f*strength;}
    String[] index={"finger_return","finger_return_low"};
    for (String s:index){ModelPart m=roundFist.m_171324_(s); m.m_233569_(); m.f_104200_=.62f*strength; m.f_104202_=.18f*strength; m.f_233555_=1+1.20f*strength;}
    // Fingers are reset to their pivot, then z is lowered and x is multiplied by the new
    // f_233553_; for this left hand at strength 1, x goes 0.90 to about 1.31 and z 0.5 to -0.28.
    for(int i=0;i<3;i++){ModelPart m=roundFist.m_171324_("finger_"+i); m.m_233569_(); m.f_104202_-=.78f*strength; m.f_233553_=1+.46f*strength; m.f_104200_*=m.f_233553_;}
    ModelPart t=roundFist.m_171324_("thumb"); t.m_233569_(); t.f_104200_=-.63f*strength; t.f_104202_=-.2253333f*strength; t.f_233555_=1+1.1555556f*strength;
  }
  /**
   * Finger i turns by open*(0.70 - 0.055i), so open 1 gives 0.70, 0.645 and 0.59, and the thumb
   * turns 0.30 the other way, all mirrored by left; reset false keeps roundGrip's offsets.
   */
  private static void openHand(ModelPart h, float open, boolean left, boolean reset) {
    if(reset) h.m_171331_().forEach(ModelPart::m_233569_);
    for(int i=0;i<3;i++) h.m_171324_("finger_"+i).f_104204_=(left?-1:1)*open*(0.70f-i*0.055f);
    h.m_171324_("thumb").f_104204_=(left?1:-1)*open*0.30f;
  }

  /**
   * Uses no hand blend and a reload clip of -1, which means no reload.
   */
  public void render(PoseStack ps, MultiBufferSource buffers, int light, HumanoidModel<?> src, RocketCarryMotion.Frame frame, boolean fp, boolean hasRound) {
    render(ps, buffers, light, src, frame, fp, hasRound, 0f);
  }

  public void render(PoseStack ps, MultiBufferSource buffers, int light, HumanoidModel<?> src, RocketCarryMotion.Frame frame, boolean fp, boolean hasRound, float blend) {
    render(ps, buffers, light, src, frame, fp, hasRound, blend, -1f);
  }

  public void render(PoseStack ps, MultiBufferSource buffers, int light, HumanoidModel<?> src, RocketCarryMotion.Frame frame, boolean fp, boolean hasRound, float blend, float reloadClip) {
    // A negative clip means no reload; otherwise the reload pose replaces the weapon frame and
    // decides whether the round is shown seated.
    RocketReloadMotion.Pose reload = reloadClip < 0 ? null : RocketReloadMotion.sample(reloadClip, frame, fp);
    if (reload != null) { frame = reload.weapon(); hasRound = reload.seated(); }
    Matrix4f inverse = new Matrix4f();
    // In third person, inverse undoes the source body's translation and ZYX rotation, bringing arm
    // points into the body frame; in first person it stays the identity and is not used.
    if (!fp) inverse.translation(src.f_102810_.f_104200_, src.f_102810_.f_104201_, src.f_102810_.f_104202_)
      .rotateZYX(src.f_102810_.f_104205_, src.f_102810_.f_104204_, src.f_102810_.f_104203_).invert();
    for (int i=0;i<2;i++) {
      boolean left = i == 1; float s = left ? 1f : -1f, x = s * .68f;
      ModelPart a = fp ? null : left ? src.f_102812_ : src.f_102811_;
      Quaternionf ar = fp ? new Quaternionf() : new Quaternionf().rotationZYX(a.f_104205_,a.f_104204_,a.f_104203_);
      // First person uses fixed shoulders at x ±5.68, y 2; third person takes the arm pivot and
      // shifts it 0.68 along the arm's rotated x.
      Vec3 ashoulder = fp ? new Vec3(s*5.68,2,0) : new Vec3(a.f_104200_,a.f_104201_,a.f_104202_).m_82549_(RocketCarryMotion.rotate(ar,new Vec3(x,0,0)));
      // The old hand point lies 11.1 down the arm from the shoulder, straight down in first
      // person, in the same frame as the blended shoulder.
      Vec3 handOldM = fp ? ashoulder.m_82520_(0,11.1,0) : transformed(inverse, ashoulder.m_82549_(RocketCarryMotion.rotate(ar,new Vec3(0,11.1,0))));
      // Blend the model's rest shoulder toward the carry frame's shoulder before
      // the arm is solved.
      Vec3 armShoulderM = fp ? ashoulder : transformed(inverse, ashoulder);
      Vec3 carriedShoulderM = RocketCarryMotion.shoulder(frame, left, fp);
      float shoulderBlend = left ? frame.leftWeight() : frame.rightWeight();
      // Weight 0 keeps the model shoulder and 1 uses the carry shoulder; 0.5 lands midway.
      Vec3 shoulderM = armShoulderM.m_165921_(carriedShoulderM, shoulderBlend);
      // Hand orientation in body terms is the inverse body rotation times the arm rotation, then a
      // quarter turn about x.
      Quaternionf handOpM = fp ? new Quaternionf() : new Quaternionf().rotationZYX(src.f_102810_.f_104205_,src.f_102810_.f_104204_,src.f_102810_.f_104203_).invert().mul(ar);
      handOpM.rotateX(1.5707964f);
      // Third person gets only 18 percent of blend, so 1 becomes 0.18.
      float fpBlend = fp ? blend : blend * 0.18f;
      RocketCarryMotion.Arm arm = RocketCarryMotion.arm(frame,left,shoulderM,handOldM,handOpM,fpBlend);
      float gripStrength = 0f;
      // Only the left arm follows the reload hand and takes its grasp strength, and reload gets
      // the blend only in first person.
      if (left && reload != null) { arm = RocketReloadMotion.arm(reload, arm, shoulderM, fp ? blend : 0f); gripStrength = reload.grasp(); }
      if (!left && reload != null) arm = RocketReloadMotion.supportArm(reload, arm, shoulderM, fp ? blend : 0f);
      renderAt(ps, buffers, light, upper[i], arm.shoulder(), RocketCarryMotion.segment(arm.shoulder(), arm.elbow()));
      // The forearm is briefly shown and re-offset to (0, 0.28) so it draws from the elbow; its
      // offsets and hidden state are restored right after.
      ModelPart forearm = lower[i]; forearm.f_104207_ = true; float ox=forearm.f_104200_, oy=forearm.f_104201_; forearm.f_104200_=0; forearm.f_104201_=.28f;
      renderAt(ps, buffers, light, forearm, arm.elbow(), RocketCarryMotion.segment(arm.elbow(), arm.wrist())); forearm.f_104200_=ox; forearm.f_104201_=oy; forearm.f_104207_=false;
      // The palm sits 1.55 back from the wrist along the hand's rotated z.
      Vec3 palm = arm.wrist().m_82546_(RocketCarryMotion.rotate(arm.hand(), new Vec3(0,0,1.55)));
      float open = RocketHandlingMotion.handOpen(frame.progress(), reloadClip, left);
      // While gripping, the round-holding hand replaces the left fist and skips openHand's reset
      // so roundGrip's offsets survive.
      if (left && gripStrength > 0f) { ps.m_85836_(); ps.m_85837_(palm.f_82479_/16,palm.f_82480_/16,palm.f_82481_/16); ps.m_252781_(arm.hand()); roundGrip(gripStrength); openHand(roundFist, open, true, false); roundFist.m_104301_(ps, buffers.m_6299_(MATERIAL), light, OverlayTexture.f_118083_); ps.m_85849_(); }
      else { openHand(fist[i], open, left, true); renderAt(ps, buffers, light, fist[i], palm, arm.hand()); }
      // The cap turns 16 percent of the upper-arm rotation; the left target moves 65 percent
      // toward the solved shoulder, the right stays fixed, and both are blended from the model
      // shoulder by shoulderBlend.
      if (!fp) { ModelPart sleeve = cap[i]; sleeve.f_104207_ = true; float sx = sleeve.f_104200_; sleeve.f_104200_=0; Quaternionf sq = new Quaternionf().slerp(RocketCarryMotion.segment(arm.shoulder(), arm.elbow()), .16f); Vec3 sp = left ? new Vec3(s*5.68,2,0).m_165921_(arm.shoulder(), .65) : new Vec3(s*5.68,2,0); renderAt(ps, buffers, light, sleeve, armShoulderM.m_165921_(sp,shoulderBlend), sq); sleeve.f_104200_ = sx; sleeve.f_104207_ = false; }
    }
    // Show the loaded round only while the launcher is loaded.
    ModelPart round = weapon.m_171324_("rpg_loaded_round"); boolean old = round.f_104207_; round.f_104207_ = hasRound;
    ModelPart scopeMount = weapon.m_171324_("rpg_sight");
    ModelPart panel = scopeMount.m_171324_("rpg_display");
    boolean panelVisible = panel.f_104207_;
    if (fp && RocketScope.deferPanel()) {
      // Hand the display panel to the scope at its final pose, then hide it
      // for the regular launcher pass.
      ps.m_85836_(); ps.m_85837_(frame.origin().f_82479_/16,frame.origin().f_82480_/16,frame.origin().f_82481_/16); ps.m_252781_(frame.rotation());
      // Applying the weapon's and then the sight's part transforms gives the panel its parent pose
      // in the launcher's drawing space.
      weapon.m_104299_(ps);
      scopeMount.m_104299_(ps);
      RocketScope.capture(ps, panel, light);
      ps.m_85849_();
      panel.f_104207_ = false;
    }
    // The visibility flags changed above are put back after the launcher is drawn.
    renderAt(ps, buffers, light, weapon, frame.origin(), frame.rotation()); round.f_104207_ = old; panel.f_104207_ = panelVisible;
    // The loose round is drawn only while the reload pose carries it, at the round pose that
    // reload provides.
    if (reload != null && reload.carried()) renderAt(ps, buffers, light, carriedRound, reload.round().origin(), reload.round().rotation());
  }

  /**
   * Positions are in model pixels and divided by 16 before translating; the pose is pushed and
   * popped around the draw.
   */
  private static void renderAt(PoseStack ps, MultiBufferSource buffers, int light, ModelPart part, Vec3 pos, Quaternionf rot) {
    ps.m_85836_(); ps.m_85837_(pos.f_82479_/16,pos.f_82480_/16,pos.f_82481_/16); ps.m_252781_(rot);
    part.m_104301_(ps, buffers.m_6299_(MATERIAL), light, OverlayTexture.f_118083_); ps.m_85849_();
  }
}
