/*
 * Draws a ForgeVisualEntity from boxes, arc walls and diamond prisms built vertex by vertex, with
 * no model. The render entry point adds the partial tick to the entity's tick count to get a
 * fractional age, then switches on getEffect() to pick one effect routine. Each routine reads the
 * attached entity (and, for a strike, the source entity), eases its progress with smoothStep,
 * moves the pose stack and calls shared mesh helpers. The plate effects all place plates through
 * orbitOffset, orbitAngle and plateHeight, so deploy, orbit, strike and return agree on where each
 * of the six plates sits. Every m_85836_ in a routine is matched by an m_85849_ before it returns.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mivaren.MivaRen;
import dev.mivaren.entity.ForgeVisualEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Custom vertex meshes for Reforge combat feedback.
 *
 * <p>Floating plates deploy, orbit, strike and return around their owner; siege effects draw a
 * piston harness and ram head.</p>
 */
public final class ForgeVisualRenderer extends EntityRenderer<ForgeVisualEntity> {
    /**
     * Shell texture for the windup, brand and impact meshes, and also the texture m_5478_ reports
     * for every entity.
     */
    private static final ResourceLocation SHELL_TEXTURE =
            MivaRen.id("textures/entity/forge_wave_shell.png");
    private static final ResourceLocation CORE_TEXTURE =
            MivaRen.id("textures/entity/forge_wave_core.png");
    /**
     * The plate textures back the plates, crack beams and siege parts, so those meshes draw
     * through render types separate from the wave meshes.
     */
    private static final ResourceLocation PLATE_SHELL_TEXTURE =
            MivaRen.id("textures/entity/reforge_plate_shell.png");
    private static final ResourceLocation PLATE_CORE_TEXTURE =
            MivaRen.id("textures/entity/reforge_plate_core.png");

    /**
     * Each texture gets one RenderType, built once when the class loads; the routines ask the
     * buffer source for a consumer of these types on every call.
     */
    private static final RenderType SHELL_TYPE = RenderType.m_110458_(SHELL_TEXTURE);
    private static final RenderType CORE_TYPE = RenderType.m_110458_(CORE_TEXTURE);
    private static final RenderType PLATE_SHELL_TYPE =
            RenderType.m_110458_(PLATE_SHELL_TEXTURE);
    private static final RenderType PLATE_CORE_TYPE =
            RenderType.m_110458_(PLATE_CORE_TEXTURE);

    public ForgeVisualRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(ForgeVisualEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Fractional age is whole ticks plus partialTicks, so an entity at tick 10 with
        // partialTicks 0.25 is drawn at 10.25 and the animations move smoothly between ticks.
        float age = entity.f_19797_ + partialTicks;
        // Effect codes 0 to 14 each select a routine; codes 1 and 4 both go to
        // ForgeFinisherRenderer, and any other code draws nothing here.
        switch (entity.getEffect()) {
            case 0 -> renderWindup(entity, age, poseStack, buffers, packedLight);
            case 1 -> ForgeFinisherRenderer.render(entity, age, poseStack, buffers, packedLight);
            case 2 -> renderBrand(entity, age, poseStack, buffers, packedLight);
            // Code 3 always passes hammer as false, so it gets the 1.35 expansion and the core
            // green of 157.
            case 3 -> renderImpact(entity, age, poseStack, buffers, false);
            case 4 -> ForgeFinisherRenderer.render(entity, age, poseStack, buffers, packedLight);
            case 5 ->
                    renderReforgeOrbit(entity, age, partialTicks, poseStack, buffers, packedLight);
            case 6 ->
                    renderPlateStrike(entity, age, poseStack, buffers, packedLight);
            case 7 ->
                    renderTargetFracture(entity, age, poseStack, buffers, packedLight);
            case 8 ->
                    renderForgeSlam(entity, age, poseStack, buffers, packedLight);
            case 9 ->
                    renderReforgeReturn(entity, age, partialTicks, poseStack, buffers, packedLight);
            case 10 ->
                    renderSiegeBrace(entity, age, partialTicks, poseStack, buffers, packedLight);
            case 11 ->
                    renderSiegeArmed(entity, age, partialTicks, poseStack, buffers, packedLight);
            case 12 ->
                    renderSiegeRam(entity, age, partialTicks, poseStack, buffers, packedLight);
            case 13 ->
                    renderSiegeImpact(entity, age, poseStack, buffers, packedLight);
            case 14 ->
                    renderSiegeVent(entity, age, partialTicks, poseStack, buffers, packedLight);
            default -> {}
        }
        // Runs after the effect routine, once that routine has popped every pose it pushed.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    private static void renderWindup(ForgeVisualEntity entity, float age, PoseStack pose,
                                     MultiBufferSource buffers, int packedLight) {
        Entity target = entity.getAttachedEntity();
        // With no attached entity, a default body 1.8 high and 0.6 wide is used, so the arcs still
        // get a size.
        float height = target == null ? 1.8F : target.m_20206_();
        float width = target == null ? 0.6F : target.m_20205_();
        float progress = Mth.m_14036_(age / entity.getDuration(), 0.0F, 1.0F);
        float eased = smoothStep(progress);
        // The ring radius is m_14179_ of eased between 2.7 and width*0.72+0.48; for the default
        // width that second value is 0.912.
        float radius = Mth.m_14179_(eased, 2.7F, width * 0.72F + 0.48F);

        pose.m_85836_();
        // The whole ring turns by age*0.15 about Axis.f_252436_.
        pose.m_252781_(Axis.f_252436_.m_252961_(age * 0.15F));
        VertexConsumer shell = buffers.m_6299_(SHELL_TYPE);
        VertexConsumer core = buffers.m_6299_(CORE_TYPE);
        // Six segments, one sixth of a turn apart; start is pulled back by 0.18 and end adds 0.36,
        // so each segment is centred on its slot angle. For i=1, start ≈ 1.047-0.18 = 0.867 and
        // end ≈ 1.227.
        for (int i = 0; i < 6; i++) {
            float start = 6.2831855F * i / 6.0F - 0.18F;
            float end = start + 0.36F;
            // i % 3 stacks the segments on three levels: i=0 and 3 at 0.12, i=1 and 4 at
            // 0.12+0.25*height, and i=2 and 5 at 0.12+0.5*height. For height 1.8 those are 0.12,
            // 0.57 and 1.02.
            float bottom = 0.12F + (i % 3) * height * 0.25F;
            // Each segment grows taller as progress rises, from 0.20 high to 0.30.
            float top = bottom + 0.20F + progress * 0.10F;
            drawArcWall(pose.m_85850_(), shell, radius, start, end, bottom, top, 8, packedLight, 128, 126, 118);
            // The core strip is inset 0.035 on radius and angle and 0.045 on height, so it sits
            // just inside the shell strip. It uses one slice fewer and the fixed light 15728880
            // rather than packedLight.
            drawArcWall(pose.m_85850_(), core, radius - 0.035F, start + 0.035F, end - 0.035F,
                bottom + 0.045F, top - 0.045F, 7, 15728880, 255, 131, 27);
        }
        pose.m_85849_();
    }

    private static void renderBrand(ForgeVisualEntity entity, float age, PoseStack pose,
                                    MultiBufferSource buffers, int packedLight) {
        Entity target = entity.getAttachedEntity();
        float height = target == null ? 1.8F : target.m_20206_();
        float width = target == null ? 0.6F : target.m_20205_();
        // Orbit radius for the brand diamond; a target 0.6 wide gives 0.804.
        float radius = width * 0.64F + 0.42F;
        float angle = age * 0.095F;
        // breath is 0.88 plus 0.10 times a term that depends only on age; it scales the whole
        // diamond, so the mark swells and shrinks.
        float breath = 0.88F + Mth.m_14031_(age * 0.31F) * 0.10F;
        pose.m_85836_();
        // The diamond sits at 0.63 of the target height, on a circle whose angle grows by 0.095
        // per tick.
        pose.m_252880_(Mth.m_14089_(angle) * radius, height * 0.63F, Mth.m_14031_(angle) * radius);
        // The spin is -angle plus a slower age*0.035, so the diamond keeps turning slowly relative
        // to its place on the circle.
        pose.m_252781_(Axis.f_252436_.m_252961_(-angle + age * 0.035F));
        pose.m_85841_(breath, breath, breath);
        // The shell prism is wider but thinner (radius 0.31, half-depth 0.075) than the core
        // (0.22, 0.092), so the core sticks out of both faces while the shell shows around its
        // rim.
        drawDiamondPrism(pose.m_85850_(), buffers.m_6299_(SHELL_TYPE), 0.31F, 0.075F, packedLight, 92, 86, 78);
        drawDiamondPrism(pose.m_85850_(), buffers.m_6299_(CORE_TYPE), 0.22F, 0.092F, 15728880, 255, 153, 31);
        pose.m_85849_();
    }

    private static void renderImpact(ForgeVisualEntity entity, float age, PoseStack pose,
                                     MultiBufferSource buffers, boolean hammer) {
        Entity target = entity.getAttachedEntity();
        float height = target == null ? 1.8F : target.m_20206_();
        float progress = Mth.m_14036_(age / entity.getDuration(), 0.0F, 1.0F);
        // Expansion ends at 1.35, or at 2.4 when hammer is set.
        float expansion = smoothStep(progress) * (hammer ? 2.4F : 1.35F);
        // fade stays at 1 until progress 0.68, then eases to 0 over the last 0.32. For example,
        // progress 0.84 gives (0.16/0.32) = 0.5, which smoothStep keeps at 0.5, so fade is 0.5.
        float fade = 1.0F - smoothStep(Mth.m_14036_((progress - 0.68F) / 0.32F, 0.0F, 1.0F));
        // The 0.18 base makes the burst visible on its first frame, and fade takes it to zero at
        // the end. At progress 0.84: smoothStep(0.84) ≈ 0.931, times 1.35 ≈ 1.257, plus 0.18 ≈
        // 1.437, times 0.5 ≈ 0.72.
        float scale = (0.18F + expansion) * fade;
        pose.m_85836_();
        // The burst is centred at 0.52 of the target height above this entity's origin.
        pose.m_85837_(0.0, height * 0.52F, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252961_(age * 0.19F));
        pose.m_252781_(Axis.f_252529_.m_252961_(age * -0.12F));
        pose.m_85841_(scale, scale, scale);
        // Both prisms use the fixed light 15728880 rather than the packedLight handed to the
        // renderer.
        drawDiamondPrism(pose.m_85850_(), buffers.m_6299_(SHELL_TYPE), 0.86F, 0.16F, 15728880, 108, 83, 67);
        drawDiamondPrism(pose.m_85850_(), buffers.m_6299_(CORE_TYPE), 0.62F, 0.19F,
            15728880, 255, hammer ? 104 : 157, 24);
        pose.m_85849_();
    }

    private static void renderReforgeOrbit(ForgeVisualEntity entity, float age, float partialTicks,
                                           PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Entity owner = entity.getAttachedEntity();
        // With no owner there is nothing to orbit, so nothing is drawn.
        if (owner == null) {
            return;
        }
        // opening rises over the first 14 ticks whatever getDuration() returns. At age 7,
        // smoothStep(0.5) = 0.5, so the plates are halfway between the closed and open radius.
        float opening = smoothStep(Mth.m_14036_(age / 14.0F, 0.0F, 1.0F));
        // The phase comes from the owner's age rather than this entity's, so the plates keep the
        // same angles as those that renderPlateStrike and renderReforgeReturn compute for the same
        // owner.
        float ownerAge = owner.f_19797_ + partialTicks;
        // getValue() is a bit mask of plates that are present: bit i set draws plate i. For
        // example, 45 (binary 101101) draws plates 0, 2, 3 and 5; bits above bit 5 are never
        // tested.
        int activeMask = entity.getValue();
        for (int i = 0; i < 6; i++) {
            if ((activeMask & (1 << i)) == 0) {
                continue;
            }
            Vec3 offset = orbitOffset(owner, i, ownerAge, partialTicks, opening);
            float angle = orbitAngle(owner, i, ownerAge, partialTicks);
            pose.m_85836_();
            pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            // Turning by -angle plus a quarter turn ties each plate's facing to its slot angle, so
            // it turns as it travels round the owner.
            pose.m_252781_(Axis.f_252436_.m_252961_(-angle + 1.5707964F));
            // A small rocking tilt with amplitude 0.10; the i*1.7 phase keeps the six plates out
            // of step.
            pose.m_252781_(Axis.f_252403_.m_252961_(Mth.m_14031_(age * 0.12F + i * 1.7F) * 0.10F));
            // i % 3 gives three plate sizes: 0.82, 0.875 and 0.93.
            float scale = 0.82F + (i % 3) * 0.055F;
            pose.m_85841_(scale, scale, scale);
            drawForgePlate(pose, buffers, packedLight, i, 1.0F);
            pose.m_85849_();
        }
    }

    private static void renderPlateStrike(ForgeVisualEntity entity, float age, PoseStack pose,
                                          MultiBufferSource buffers, int packedLight) {
        Entity target = entity.getAttachedEntity();
        Entity owner = entity.getSourceEntity();
        // The flight needs both ends; if either entity is missing, neither the plate nor the flash
        // is drawn.
        if (target == null || owner == null) {
            return;
        }
        // floorMod keeps the index within 0..5 even for negative values: -1 gives 5 and 8 gives 2.
        int plate = Math.floorMod(entity.getValue(), 6);
        float progress = Mth.m_14036_(age / entity.getDuration(), 0.0F, 1.0F);
        // reach rises to 1 over the first 56% of the duration and eases back to 0 over the
        // remaining 44%, so the plate hits at progress 0.56 and then flies home.
        float reach = progress < 0.56F
            ? smoothStep(progress / 0.56F)
            : 1.0F - smoothStep((progress - 0.56F) / 0.44F);
        // The launch point is the plate's fully open orbit slot (opening 1) in world coordinates.
        // It uses the owner's whole tick with partialTicks 0.
        Vec3 launch = owner.m_20182_().m_82549_(orbitOffset(owner, plate, owner.f_19797_, 0.0F, 1.0F));
        Vec3 aim = target.m_20182_().m_82546_(owner.m_20182_());
        // When target and owner are almost at the same position the aim has no usable direction,
        // so +Z is used instead.
        if (aim.m_82556_() < 0.0001) {
            aim = new Vec3(0.0, 0.0, 1.0);
        }
        // Only the horizontal part of the aim is kept, so the approach direction and the yaw below
        // ignore any height difference.
        Vec3 horizontal = new Vec3(aim.f_82479_, 0.0, aim.f_82481_).m_82541_();
        // The impact point is pulled back toward the owner by 0.48 of the target's width plus
        // 0.18, then raised to 0.57 of its height. A target 0.6 wide gives 0.468 back.
        Vec3 impact = target.m_20182_()
            .m_82549_(horizontal.m_82490_(-target.m_20205_() * 0.48F - 0.18F))
            .m_82520_(0.0, target.m_20206_() * 0.57F, 0.0);
        // The plate moves from launch toward impact by reach; subtracting this entity's position
        // turns the world point into an offset from the origin this entity is drawn at.
        Vec3 worldPosition = launch.m_165921_(impact, reach);
        Vec3 local = worldPosition.m_82546_(entity.m_20182_());

        pose.m_85836_();
        pose.m_85837_(local.f_82479_, local.f_82480_, local.f_82481_);
        // The yaw comes from atan2(x, z) of the horizontal direction, so the plate turns toward
        // the target.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) -Math.atan2(horizontal.f_82479_, horizontal.f_82481_)));
        // A fast spin of 0.62 per tick about Axis.f_252403_, with plate*0.71 as a per-plate phase.
        pose.m_252781_(Axis.f_252403_.m_252961_(age * 0.62F + plate * 0.71F));
        // The scale varies around 0.86 with the flight's progress; progress*π puts the two ends of
        // the flight half a turn apart in the term's phase.
        float scale = 0.86F + Mth.m_14031_(progress * 3.1415927F) * 0.18F;
        pose.m_85841_(scale, scale, scale);
        drawForgePlate(pose, buffers, packedLight, plate, 1.0F);
        pose.m_85849_();

        // impactFlash is positive only within 0.12 of progress 0.56, peaking at 1 there. Progress
        // 0.62 gives 1-0.06/0.12 = 0.5, while 0.70 gives a negative value and no flash.
        float impactFlash = 1.0F - Math.abs(progress - 0.56F) / 0.12F;
        if (impactFlash > 0.0F) {
            pose.m_85836_();
            // The flash is placed from this entity's origin at 0.57 of the target height and is
            // not shifted by worldPosition like the plate.
            pose.m_85837_(0.0, target.m_20206_() * 0.57F, 0.0);
            pose.m_252781_(Axis.f_252436_.m_252961_(age * 0.24F));
            pose.m_85841_(impactFlash, impactFlash, impactFlash);
            drawDiamondPrism(pose.m_85850_(), buffers.m_6299_(PLATE_CORE_TYPE),
                0.48F + target.m_20205_() * 0.12F, 0.055F, 15728880, 255, 151, 38);
            pose.m_85849_();
        }
    }

    private static void renderTargetFracture(ForgeVisualEntity entity, float age, PoseStack pose,
                                             MultiBufferSource buffers, int packedLight) {
        Entity target = entity.getAttachedEntity();
        if (target == null) {
            return;
        }
        // stacks is getValue() put through m_14045_ with bounds 1 and 3; it sets how many crack
        // sets drawTargetFractureWeb draws.
        int stacks = Mth.m_14045_(entity.getValue(), 1, 3);
        // appearance rises over the first 5 ticks; age 2.5 gives smoothStep(0.5) = 0.5.
        float appearance = smoothStep(Mth.m_14036_(age / 5.0F, 0.0F, 1.0F));
        // pulse multiplies appearance, so the web's size moves by up to 0.08 around 0.92.
        float pulse = 0.92F + 0.08F * Mth.m_14031_(age * 0.29F);
        drawTargetFractureWeb(target, stacks, appearance * pulse, pose, buffers, packedLight);
    }

    private static void renderForgeSlam(ForgeVisualEntity entity, float age, PoseStack pose,
                                        MultiBufferSource buffers, int packedLight) {
        Entity target = entity.getAttachedEntity();
        if (target == null) {
            return;
        }
        float progress = Mth.m_14036_(age / entity.getDuration(), 0.0F, 1.0F);
        // descent finishes within the first 45% of the duration; shock starts at 42% and runs to
        // the end, so the two overlap briefly as the press lands.
        float descent = smoothStep(Mth.m_14036_(progress / 0.45F, 0.0F, 1.0F));
        float shock = smoothStep(Mth.m_14036_((progress - 0.42F) / 0.58F, 0.0F, 1.0F));
        // Always draws the full three-set web, shrinking to 0.28 of its size as shock reaches 1.
        drawTargetFractureWeb(target, 3, 1.0F - shock * 0.72F, pose, buffers, packedLight);

        // The press starts 2.15 above the target's top and drops by 1.55, ending 0.60 above it
        // when descent is 1.
        float plateY = target.m_20206_() + 2.15F - descent * 1.55F;
        pose.m_85836_();
        pose.m_85837_(0.0, plateY, 0.0);
        // Tips the press a quarter turn about Axis.f_252529_ before its slow spin about
        // Axis.f_252403_.
        pose.m_252781_(Axis.f_252529_.m_252961_(1.5707964F));
        pose.m_252781_(Axis.f_252403_.m_252961_(age * 0.045F));
        // The press grows with target width, and the 0.72 on the middle axis squashes it; width
        // 0.6 gives 1.63 and about 1.174.
        float master = 1.45F + target.m_20205_() * 0.30F;
        pose.m_85841_(master, master * 0.72F, master);
        drawForgePlate(pose, buffers, packedLight, 5, 1.0F);
        pose.m_85849_();

        // A ring of eight small plates spreads outward once the press has landed.
        if (progress >= 0.40F) {
            // The ring only appears once progress reaches 0.40, while shock is still 0, at a
            // radius of 0.28. From 0.42 it spreads by 1.55 plus 0.55 times target width.
            float radius = 0.28F + shock * (1.55F + target.m_20205_() * 0.55F);
            for (int i = 0; i < 8; i++) {
                float angle = 6.2831855F * i / 8.0F;
                pose.m_85836_();
                pose.m_252880_(Mth.m_14089_(angle) * radius,
                    0.06F + Mth.m_14031_(shock * 3.1415927F) * 0.13F,
                    Mth.m_14031_(angle) * radius);
                pose.m_252781_(Axis.f_252436_.m_252961_(-angle + 1.5707964F));
                pose.m_252781_(Axis.f_252529_.m_252961_(-1.18F + shock * 0.42F));
                // Odd plates are 0.08 larger, and all shrink to 65% of their size as shock
                // completes.
                float scale = (0.42F + (i & 1) * 0.08F) * (1.0F - shock * 0.35F);
                pose.m_85841_(scale, scale, scale);
                // i % 6 reuses variants 0 and 1 for plates 6 and 7. Heat 0.86 gives a core green
                // of Math.round(156*0.86) = 134, which lies inside the 72..156 bounds passed to
                // m_14045_.
                drawForgePlate(pose, buffers, packedLight, i % 6, 0.86F);
                pose.m_85849_();
            }
        }
    }

    private static void renderReforgeReturn(ForgeVisualEntity entity, float age, float partialTicks,
                                            PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Entity owner = entity.getAttachedEntity();
        if (owner == null) {
            return;
        }
        float progress = Mth.m_14036_(age / entity.getDuration(), 0.0F, 1.0F);
        float ownerAge = owner.f_19797_ + partialTicks;
        for (int i = 0; i < 6; i++) {
            // Each plate starts 0.065 of progress after the one before and takes 0.58 to arrive.
            // Plate 5 starts at 0.325 and finishes at 0.905; plate 0 at progress 0.29 has local =
            // smoothStep(0.5) = 0.5.
            float local = smoothStep(Mth.m_14036_((progress - i * 0.065F) / 0.58F, 0.0F, 1.0F));
            // The start point is the fully open orbit slot, the same place renderReforgeOrbit
            // reaches once opening is 1.
            Vec3 orbit = orbitOffset(owner, i, ownerAge, partialTicks, 1.0F);
            // The socket sits on a tighter circle, 0.34 of the owner's width plus 0.08, at the
            // plate's own body height, so returning plates end up close against the owner.
            float bodyRadius = owner.m_20205_() * 0.34F + 0.08F;
            float angle = orbitAngle(owner, i, ownerAge, partialTicks);
            Vec3 socket = new Vec3(Mth.m_14089_(angle) * bodyRadius,
                owner.m_20206_() * plateHeight(i), Mth.m_14031_(angle) * bodyRadius);
            // m_165921_ with local blends the position from the orbit slot toward the socket.
            Vec3 position = orbit.m_165921_(socket, local);
            pose.m_85836_();
            pose.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252961_(-angle + 1.5707964F));
            // The tilt fans the plates out around the middle index 2.5 and straightens as local
            // reaches 1: plate 0 starts at -0.45 and plate 5 at +0.45.
            pose.m_252781_(Axis.f_252403_.m_252961_((1.0F - local) * (i - 2.5F) * 0.18F));
            // Plates shrink from 0.84 to 0.56 as they dock.
            float scale = 0.84F - local * 0.28F;
            pose.m_85841_(scale, scale, scale);
            drawForgePlate(pose, buffers, packedLight, i, 1.0F);
            pose.m_85849_();
        }
    }

    /**
     * Gives a plate's position relative to the owner. The angle comes from orbitAngle, the radius
     * from m_14179_ of opening between the closed and open radius, and the height from plateHeight
     * plus a bob. The bob is multiplied by opening, so with opening 0 the height is fixed.
     */
    private static Vec3 orbitOffset(Entity owner, int plate, float age, float partialTicks, float opening) {
        float angle = orbitAngle(owner, plate, age, partialTicks);
        // For an owner 0.6 wide, closedRadius is 0.266 and openRadius is 1.132.
        float closedRadius = owner.m_20205_() * 0.36F + 0.05F;
        float openRadius = owner.m_20205_() * 0.52F + 0.82F;
        float radius = Mth.m_14179_(opening, closedRadius, openRadius);
        // Bob amplitude is 0.055 times opening, with phase plate*1.43 so the plates do not bob
        // together.
        float height = owner.m_20206_() * plateHeight(plate)
            + Mth.m_14031_(age * 0.09F + plate * 1.43F) * 0.055F * opening;
        return new Vec3(Mth.m_14089_(angle) * radius, height, Mth.m_14031_(angle) * radius);
    }

    private static float orbitAngle(Entity owner, int plate, float age, float partialTicks) {
        // Body yaw plus a slow spin of 0.052 per tick plus plate/6 of a full turn, so the six
        // plates sit 60 degrees apart; plate 3 is always π radians ahead of plate 0.
        return bodyYaw(owner, partialTicks) + age * 0.052F
            + 6.2831855F * plate / 6.0F;
    }

    private static float bodyYaw(Entity entity, float partialTicks) {
        // Living entities blend f_20884_ and f_20883_, others f_19859_ and m_146908_(), using
        // partialTicks; the result is multiplied by 0.017453292 (π/180) to turn degrees into
        // radians.
        return entity instanceof LivingEntity living
            ? Mth.m_14179_(partialTicks, living.f_20884_, living.f_20883_) * 0.017453292F
            : Mth.m_14179_(partialTicks, entity.f_19859_, entity.m_146908_()) * 0.017453292F;
    }

    /** Relative height of each plate on the owner's body. */
    private static float plateHeight(int plate) {
        // Plates 0 and 3 sit highest and 1 and 4 in the middle. Every other index, including 2, 5
        // and any value outside 0..5, sits at 0.29. On an owner 1.8 high that is 1.368, 0.936 and
        // 0.522.
        return switch (plate) {
            case 0, 3 -> 0.76F;
            case 1, 4 -> 0.52F;
            default -> 0.29F;
        };
    }

    private static void renderSiegeBrace(ForgeVisualEntity entity, float age, float partialTicks,
                                         PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Entity owner = entity.getAttachedEntity();
        if (owner == null) {
            return;
        }
        // engage eases in over 9 ticks; drawSiegeHarness uses it to pull the pistons inward from
        // 0.28 further out.
        float engage = smoothStep(Mth.m_14036_(age / 9.0F, 0.0F, 1.0F));
        // Charge is getValue()/200 passed through m_14036_ with bounds 0 and 1; a value of 50
        // gives 0.25.
        float charge = Mth.m_14036_(entity.getValue() / 200.0F, 0.0F, 1.0F);
        // The pulse is scaled by charge, so zero charge gives zero pulse and the darkest core
        // colour.
        float pulse = charge * (0.35F + 0.65F * Mth.m_14154_(Mth.m_14031_(age * 0.34F)));
        // Width and height have floors of 0.58 and 1.35, so small owners still get a harness with
        // room for its parts.
        float width = Math.max(0.58F, owner.m_20205_());
        float height = Math.max(1.35F, owner.m_20206_());
        pose.m_85836_();
        // Rotating by π minus the body yaw ties the harness to the owner's body; all four siege
        // routines that draw a harness start with this rotation.
        pose.m_252781_(Axis.f_252436_.m_252961_(3.1415927F - bodyYaw(owner, partialTicks)));
        drawSiegeHarness(pose, buffers, packedLight, width, height, engage, charge, pulse, false);
        pose.m_85849_();
    }

    private static void renderSiegeArmed(ForgeVisualEntity entity, float age, float partialTicks,
                                         PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Entity owner = entity.getAttachedEntity();
        if (owner == null) {
            return;
        }
        float width = Math.max(0.58F, owner.m_20205_());
        float height = Math.max(1.35F, owner.m_20206_());
        float charge = Mth.m_14036_(entity.getValue() / 200.0F, 0.0F, 1.0F);
        // Unlike the brace, the pulse here does not depend on charge and stays between 0.45 and 1.
        float pulse = 0.45F + 0.55F * Mth.m_14154_(Mth.m_14031_(age * 0.46F));
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_(3.1415927F - bodyYaw(owner, partialTicks)));
        // Engage is fixed at 1, and armed adds the core strip on the upper belt.
        drawSiegeHarness(pose, buffers, packedLight, width, height, 1.0F, charge, pulse, true);
        // A second push keeps the ram head inside the harness rotation; both are popped below in
        // order.
        pose.m_85836_();
        // The ram head sits at 0.57 of the height, on the -Z side, 0.47 of the width plus 0.08 out
        // from the centre.
        pose.m_252880_(0.0F, height * 0.57F, -width * 0.47F - 0.08F);
        pose.m_85841_(0.72F, 0.72F, 0.72F);
        drawRamHead(pose, buffers, packedLight, charge, 0.0F);
        pose.m_85849_();
        pose.m_85849_();
    }

    private static void renderSiegeRam(ForgeVisualEntity entity, float age, float partialTicks,
                                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Entity owner = entity.getAttachedEntity();
        if (owner == null) {
            return;
        }
        float width = Math.max(0.58F, owner.m_20205_());
        float height = Math.max(1.35F, owner.m_20206_());
        float charge = Mth.m_14036_(entity.getValue() / 200.0F, 0.0F, 1.0F);
        // lunge completes in 3 ticks, so the ram shoots out almost at once.
        float lunge = smoothStep(Mth.m_14036_(age / 3.0F, 0.0F, 1.0F));
        // A small shake of up to 0.018 on the ram's Z position.
        float shake = Mth.m_14031_(age * 1.8F) * 0.018F;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_(3.1415927F - bodyYaw(owner, partialTicks)));
        // Pulse is fixed at 1, so the belt strip and pistons show their brightest core colour.
        drawSiegeHarness(pose, buffers, packedLight, width, height, 1.0F, charge, 1.0F, true);
        pose.m_85836_();
        // At full lunge the head is 0.58 further along -Z than its base offset, and the scale
        // below stretches Z by up to 1.32.
        pose.m_252880_(0.0F, height * 0.57F, -width * 0.49F - 0.16F - lunge * 0.58F + shake);
        pose.m_85841_(0.88F, 0.88F, 1.0F + lunge * 0.32F);
        drawRamHead(pose, buffers, packedLight, charge, lunge);
        pose.m_85849_();
        pose.m_85849_();
    }

    private static void renderSiegeImpact(ForgeVisualEntity entity, float age, PoseStack pose,
                                           MultiBufferSource buffers, int packedLight) {
        // Needs no attached entity; everything comes from age, getDuration() and getValue().
        float progress = Mth.m_14036_(age / entity.getDuration(), 0.0F, 1.0F);
        // appear rises over the first 16% of the duration and fade drops over the last 34%; their
        // product scales the whole ring.
        float appear = smoothStep(Mth.m_14036_(progress / 0.16F, 0.0F, 1.0F));
        float fade = 1.0F - smoothStep(Mth.m_14036_((progress - 0.66F) / 0.34F, 0.0F, 1.0F));
        float charge = Mth.m_14036_(entity.getValue() / 200.0F, 0.0F, 1.0F);
        // The ring radius goes from 0.4 out to 1.85, plus up to 0.55 more at full charge.
        float radius = 0.4F + smoothStep(progress) * (1.45F + charge * 0.55F);
        VertexConsumer shell = buffers.m_6299_(PLATE_SHELL_TYPE);
        VertexConsumer core = buffers.m_6299_(PLATE_CORE_TYPE);
        pose.m_85836_();
        pose.m_252880_(0.0F, 0.035F, 0.0F);
        pose.m_85841_(appear * fade, appear * fade, appear * fade);
        for (int i = 0; i < 10; i++) {
            // Ten plates; each odd plate is shifted by 0.11 radians, so the spacing alternates.
            float angle = 6.2831855F * i / 10.0F + (i & 1) * 0.11F;
            // Three radius tiers: 0.78, 0.89 and 1.00 of the ring radius.
            float plateRadius = radius * (0.78F + (i % 3) * 0.11F);
            pose.m_85836_();
            pose.m_252880_(Mth.m_14089_(angle) * plateRadius, 0.0F, Mth.m_14031_(angle) * plateRadius);
            pose.m_252781_(Axis.f_252436_.m_252961_(-angle));
            // The tilt grows from -0.08 to -0.23 as progress runs to 1.
            pose.m_252781_(Axis.f_252529_.m_252961_(-0.08F - progress * 0.15F));
            // Four length tiers: 0.42, 0.49, 0.56 and 0.63.
            float length = 0.42F + (i % 4) * 0.07F;
            drawBox(pose.m_85850_(), shell, -0.13F, -0.035F, -length, 0.13F, 0.055F, length * 0.18F,
                packedLight, 103, 101, 96);
            drawBox(pose.m_85850_(), core, -0.025F, 0.056F, -length * 0.72F, 0.025F, 0.075F, length * 0.06F,
                15728880, 255, 112, 27);
            pose.m_85849_();
        }
        // A flat slab centred under the ring, drawn inside the overall appear*fade scale.
        drawBox(pose.m_85850_(), shell, -0.42F, -0.05F, -0.42F, 0.42F, 0.035F, 0.42F,
            packedLight, 72, 70, 67);
        pose.m_85849_();
    }

    private static void renderSiegeVent(ForgeVisualEntity entity, float age, float partialTicks,
                                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Entity owner = entity.getAttachedEntity();
        if (owner == null) {
            return;
        }
        float progress = Mth.m_14036_(age / entity.getDuration(), 0.0F, 1.0F);
        // collapse goes from 1 to 0, so the harness retracts and its glow dims as the vent plays
        // out.
        float collapse = 1.0F - smoothStep(progress);
        float width = Math.max(0.58F, owner.m_20205_());
        float height = Math.max(1.35F, owner.m_20206_());
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_(3.1415927F - bodyYaw(owner, partialTicks)));
        // Engage and pulse both follow collapse, and charge is 1-progress, so the pistons move
        // 0.28 outward and their core strip disappears once charge falls to 0.02 or lower.
        drawSiegeHarness(pose, buffers, packedLight, width, height, collapse, 1.0F - progress,
            collapse, false);

        // Hinged side vents that close as the effect fades.
        for (int side = -1; side <= 1; side += 2) {
            pose.m_85836_();
            // The two vents sit on the +Z side at ±0.27 of the width and 0.69 of the height.
            pose.m_252880_(side * width * 0.27F, height * 0.69F, width * 0.49F + 0.08F);
            // The vents start tilted by -0.36 and flatten to 0 as collapse reaches 0.
            pose.m_252781_(Axis.f_252529_.m_252961_(-0.36F * collapse));
            drawBox(pose.m_85850_(), buffers.m_6299_(PLATE_SHELL_TYPE),
                -0.11F, -0.18F, -0.10F, 0.11F, 0.18F, 0.10F, packedLight, 114, 112, 106);
            drawBox(pose.m_85850_(), buffers.m_6299_(PLATE_CORE_TYPE),
                -0.055F, 0.08F, 0.105F, 0.055F, 0.15F, 0.125F,
                15728880, 255, 91, 23);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * For each side -1 and +1 it draws two pistons and a shoulder block, then two belts, plus a
     * core strip on the upper belt when armed is set. Pistons sit at bodyRadius plus travel:
     * engage 0 puts them 0.28 further out, engage 1 puts them at bodyRadius. The lower piston
     * travels 0.72 as far, is smaller, and gets 0.78 of the pulse.
     */
    private static void drawSiegeHarness(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                         float width, float height, float engage, float charge,
                                         float pulse, boolean armed) {
        // An owner 0.6 wide gives bodyRadius 0.388.
        float bodyRadius = width * 0.48F + 0.10F;
        float travel = (1.0F - engage) * 0.28F;
        for (int side = -1; side <= 1; side += 2) {
            drawSiegePiston(pose, buffers, packedLight, side * (bodyRadius + travel),
                height * 0.70F, -0.01F, side, 0.72F, engage, charge, pulse);
            drawSiegePiston(pose, buffers, packedLight, side * (bodyRadius + travel * 0.72F),
                height * 0.39F, 0.02F, side, 0.61F, engage, charge, pulse * 0.78F);

            // Shoulder blocks.
            pose.m_85836_();
            // The shoulder blocks slide 0.04 along +Z as engage reaches 1, and their rear slab
            // lengthens by 0.12.
            pose.m_252880_(side * width * 0.31F, 0.12F, 0.08F + engage * 0.04F);
            pose.m_252781_(Axis.f_252403_.m_252961_(side * -0.12F));
            drawBox(pose.m_85850_(), buffers.m_6299_(PLATE_SHELL_TYPE),
                -0.13F, -0.11F, -0.22F, 0.13F, 0.11F, 0.22F, packedLight, 91, 91, 88);
            drawBox(pose.m_85850_(), buffers.m_6299_(PLATE_SHELL_TYPE),
                -0.18F, -0.16F, 0.13F, 0.18F, -0.08F, 0.39F + engage * 0.12F,
                packedLight, 62, 64, 64);
            pose.m_85849_();
        }

        // Two reinforcing belts across the body.
        VertexConsumer shell = buffers.m_6299_(PLATE_SHELL_TYPE);
        drawBox(pose.m_85850_(), shell, -bodyRadius, height * 0.61F, width * 0.35F,
            bodyRadius, height * 0.67F, width * 0.47F, packedLight, 83, 85, 84);
        drawBox(pose.m_85850_(), shell, -bodyRadius * 0.86F, height * 0.28F, width * 0.34F,
            bodyRadius * 0.86F, height * 0.33F, width * 0.45F, packedLight, 73, 75, 75);
        if (armed) {
            // The strip's green channel is 74 plus 86*pulse, from 74 up to 160.
            drawBox(pose.m_85850_(), buffers.m_6299_(PLATE_CORE_TYPE),
                -bodyRadius * 0.52F, height * 0.635F, width * 0.475F,
                bodyRadius * 0.52F, height * 0.652F, width * 0.495F,
                15728880, 255, 74 + Math.round(86.0F * pulse), 22);
        }
    }

    private static void drawSiegePiston(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                        float x, float y, float z, int side, float scale,
                                        float engage, float charge, float pulse) {
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        pose.m_85841_(scale, scale, scale);
        VertexConsumer shell = buffers.m_6299_(PLATE_SHELL_TYPE);
        VertexConsumer core = buffers.m_6299_(PLATE_CORE_TYPE);
        drawBox(pose.m_85850_(), shell, -0.22F, -0.26F, -0.18F, 0.22F, 0.26F, 0.18F,
            packedLight, 111, 112, 108);
        // On side +1 the rod runs from -0.22 to -0.32-0.18*engage, about -0.50 at engage 1.
        // Math.min and Math.max hand drawBox its lower bound first for either side sign.
        float rodStart = side * -0.22F;
        float rodEnd = side * (-0.32F - engage * 0.18F);
        drawBox(pose.m_85850_(), shell, Math.min(rodStart, rodEnd), -0.12F, -0.11F,
            Math.max(rodStart, rodEnd), 0.12F, 0.11F, packedLight, 184, 181, 169);
        // The cap sits on the outer face at side*0.18 to side*0.29, put in order the same way.
        float capStart = side * 0.18F;
        float capEnd = side * 0.29F;
        drawBox(pose.m_85850_(), shell, Math.min(capStart, capEnd), -0.19F, -0.14F,
            Math.max(capStart, capEnd), 0.19F, 0.14F, packedLight, 65, 68, 68);
        // The glow strip is drawn only when charge is above 0.02; its green runs from 75 to 165
        // with the pulse.
        if (charge > 0.02F) {
            drawBox(pose.m_85850_(), core, -0.055F, -0.20F, -0.185F, 0.055F, 0.20F, -0.165F,
                15728880, 255, 75 + Math.round(90.0F * pulse), 20);
        }
        pose.m_85849_();
    }

    private static void drawRamHead(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                    float charge, float lunge) {
        // Five nested boxes reaching along -Z. Lunge lengthens the front two and moves the glowing
        // strip 0.16 further forward, and charge raises the strip's green from 92 to 184.
        VertexConsumer shell = buffers.m_6299_(PLATE_SHELL_TYPE);
        VertexConsumer core = buffers.m_6299_(PLATE_CORE_TYPE);
        drawBox(pose.m_85850_(), shell, -0.42F, -0.32F, -0.22F, 0.42F, 0.32F, 0.22F,
            packedLight, 101, 102, 99);
        drawBox(pose.m_85850_(), shell, -0.31F, -0.43F, -0.16F, 0.31F, 0.43F, 0.16F,
            packedLight, 137, 135, 128);
        drawBox(pose.m_85850_(), shell, -0.27F, -0.24F, -0.45F - lunge * 0.12F,
            0.27F, 0.24F, -0.22F, packedLight, 70, 72, 72);
        drawBox(pose.m_85850_(), shell, -0.16F, -0.14F, -0.61F - lunge * 0.16F,
            0.16F, 0.14F, -0.43F, packedLight, 184, 180, 166);
        drawBox(pose.m_85850_(), core, -0.055F, -0.22F, -0.625F - lunge * 0.16F,
            0.055F, 0.22F, -0.605F - lunge * 0.16F,
            15728880, 255, 92 + Math.round(92.0F * charge), 25);
    }

    /** Crack beams anchored around the target, one set per stack. */
    private static void drawTargetFractureWeb(Entity target, int stacks, float appearance,
                                              PoseStack pose, MultiBufferSource buffers,
                                              int packedLight) {
        // The web hugs the target just outside half its width; a target 0.6 wide gives 0.399.
        float radius = target.m_20205_() * 0.54F + 0.075F;
        // The web height has a floor of 0.72 so short targets still show three visible segments.
        float height = Math.max(0.72F, target.m_20206_() * 0.58F);
        float baseY = target.m_20206_() * 0.18F;
        // The yaw is taken with partialTicks fixed at 1, so the web is placed without the
        // fractional tick.
        float yaw = bodyYaw(target, 1.0F);
        for (int i = 0; i < stacks; i++) {
            // Sets are 2.13 radians apart, starting 0.45 from the yaw; three sets fall at
            // yaw+0.45, +2.58 and +4.71.
            float angle = yaw + 0.45F + i * 2.13F;
            pose.m_85836_();
            pose.m_252880_(Mth.m_14089_(angle) * radius, baseY, Mth.m_14031_(angle) * radius);
            pose.m_252781_(Axis.f_252436_.m_252961_(1.5707964F - angle));
            pose.m_85841_(appearance, appearance, appearance);
            // Odd sets are mirrored in X, so neighbouring cracks zigzag in opposite directions.
            float side = (i & 1) == 0 ? 1.0F : -1.0F;
            // Each set is a three-segment zigzag from near the base up to 0.88 of the height, plus
            // one short branch from 0.34 to 0.43.
            drawCrackBeam(pose, buffers, packedLight, side * -0.20F, 0.02F,
                side * 0.05F, height * 0.31F);
            drawCrackBeam(pose, buffers, packedLight, side * 0.05F, height * 0.31F,
                side * -0.07F, height * 0.59F);
            drawCrackBeam(pose, buffers, packedLight, side * -0.07F, height * 0.59F,
                side * 0.19F, height * 0.88F);
            drawCrackBeam(pose, buffers, packedLight, side * 0.02F, height * 0.34F,
                side * 0.23F, height * 0.43F);
            pose.m_85849_();
        }
    }

    private static void drawCrackBeam(PoseStack pose, MultiBufferSource buffers, int light,
                                      float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // The segment's length; from (0,0) to (0.3,0.4) it is 0.5.
        float length = Mth.m_14116_(dx * dx + dy * dy);
        pose.m_85836_();
        // Centring the box on the midpoint and rotating by -atan2(dx, dy) lines up a box built
        // along Y with the segment.
        pose.m_252880_((x1 + x2) * 0.5F, (y1 + y2) * 0.5F, 0.0F);
        pose.m_252781_(Axis.f_252403_.m_252961_(-(float) Math.atan2(dx, dy)));
        drawBox(pose.m_85850_(), buffers.m_6299_(PLATE_SHELL_TYPE),
            -0.045F, -length * 0.5F, -0.032F, 0.045F, length * 0.5F, 0.032F,
            light, 94, 91, 88);
        // The core is shorter (0.47 of the length against 0.5) but deeper in Z than the shell
        // (0.040 against 0.032), so it shows through both faces.
        drawBox(pose.m_85850_(), buffers.m_6299_(PLATE_CORE_TYPE),
            -0.020F, -length * 0.47F, -0.040F, 0.020F, length * 0.47F, 0.040F,
            15728880, 255, 150, 38);
        pose.m_85849_();
    }

    private static void drawForgePlate(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                       int variant, float heat) {
        VertexConsumer shell = buffers.m_6299_(PLATE_SHELL_TYPE);
        VertexConsumer core = buffers.m_6299_(PLATE_CORE_TYPE);
        // variant % 3 gives widths 0.58, 0.625 and 0.67, while (variant+1) % 3 moves the height
        // tiers by one. Variant 0 is 0.58 wide and 0.755 high; variant 2 is 0.67 wide and 0.70
        // high.
        float width = 0.58F + (variant % 3) * 0.045F;
        float height = 0.70F + ((variant + 1) % 3) * 0.055F;
        float depth = 0.14F;
        PoseStack.Pose current = pose.m_85850_();
        // The body spans ±0.34 of the height, with a cap up to +0.50 and a base down to -0.50,
        // each a little narrower and shallower.
        drawBox(current, shell, -width * 0.50F, -height * 0.34F, -depth,
            width * 0.50F, height * 0.34F, depth, packedLight, 146, 145, 140);
        drawBox(current, shell, -width * 0.39F, height * 0.34F, -depth * 0.86F,
            width * 0.39F, height * 0.50F, depth * 0.86F, packedLight, 177, 175, 166);
        drawBox(current, shell, -width * 0.40F, -height * 0.50F, -depth * 0.82F,
            width * 0.40F, -height * 0.34F, depth * 0.82F, packedLight, 105, 104, 102);

        // Glowing diamond core; its green channel follows the heat.
        drawDiamondPrism(current, core, width * 0.18F, depth * 1.08F,
            15728880, 255, Mth.m_14045_(Math.round(156.0F * heat), 72, 156), 32);
        // Two matching studs at ±0.26 to ±0.36 of the width, also 1.08 deep so they stand out from
        // both faces.
        drawBox(current, shell, -width * 0.36F, height * 0.20F, -depth * 1.08F,
            -width * 0.26F, height * 0.29F, depth * 1.08F, packedLight, 211, 207, 193);
        drawBox(current, shell, width * 0.26F, height * 0.20F, -depth * 1.08F,
            width * 0.36F, height * 0.29F, depth * 1.08F, packedLight, 211, 207, 193);
    }

    /**
     * The eight corners are named by x (l or r), y (d or u) and z (b or f). Six faces each get a
     * fixed axis normal, so a caller passing a min above its max on an axis gets faces whose
     * normals point inward.
     */
    private static void drawBox(PoseStack.Pose pose, VertexConsumer buffer,
                                float minX, float minY, float minZ,
                                float maxX, float maxY, float maxZ,
                                int light, int r, int g, int b) {
        float[] ldb = {minX, minY, minZ};
        float[] rdb = {maxX, minY, minZ};
        float[] rub = {maxX, maxY, minZ};
        float[] lub = {minX, maxY, minZ};
        float[] ldf = {minX, minY, maxZ};
        float[] rdf = {maxX, minY, maxZ};
        float[] ruf = {maxX, maxY, maxZ};
        float[] luf = {minX, maxY, maxZ};

        quad(pose, buffer, ldb, lub, rub, rdb, light, r, g, b, 0.0F, 0.0F, -1.0F);
        quad(pose, buffer, ldf, rdf, ruf, luf, light, r, g, b, 0.0F, 0.0F, 1.0F);
        quad(pose, buffer, ldb, ldf, luf, lub, light, r, g, b, -1.0F, 0.0F, 0.0F);
        quad(pose, buffer, rdb, rub, ruf, rdf, light, r, g, b, 1.0F, 0.0F, 0.0F);
        quad(pose, buffer, lub, luf, ruf, rub, light, r, g, b, 0.0F, 1.0F, 0.0F);
        quad(pose, buffer, ldb, rdb, rdf, ldf, light, r, g, b, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Splits the arc into slices quads at a constant radius; u runs 0 to 1 across each slice, v is
     * 1 at the bottom edge and 0 at the top.
     */
    private static void drawArcWall(PoseStack.Pose pose, VertexConsumer buffer, float radius,
                                    float startAngle, float endAngle, float bottom, float top,
                                    int slices, int light, int r, int g, int b) {
        for (int i = 0; i < slices; i++) {
            // a0 and a1 are the slice edges; with 8 slices over 0.36 radians, slice 0 spans start
            // to start+0.045.
            float a0 = Mth.m_14179_((float) i / slices, startAngle, endAngle);
            float a1 = Mth.m_14179_((float) (i + 1) / slices, startAngle, endAngle);
            radialVertex(pose, buffer, radius, a0, bottom, 0.0F, 1.0F, light, r, g, b);
            radialVertex(pose, buffer, radius, a1, bottom, 1.0F, 1.0F, light, r, g, b);
            radialVertex(pose, buffer, radius, a1, top, 1.0F, 0.0F, light, r, g, b);
            radialVertex(pose, buffer, radius, a0, top, 0.0F, 0.0F, light, r, g, b);
        }
    }

    private static void drawDiamondPrism(PoseStack.Pose pose, VertexConsumer buffer, float radius,
                                         float halfDepth, int light, int r, int g, int b) {
        // Front corners in order top, right, bottom, left; the back lists right and left swapped,
        // so its face winds the other way.
        float[][] front = {
            {0.0F, radius, halfDepth},
            {radius, 0.0F, halfDepth},
            {0.0F, -radius, halfDepth},
            {-radius, 0.0F, halfDepth}
        };
        float[][] back = {
            {0.0F, radius, -halfDepth},
            {-radius, 0.0F, -halfDepth},
            {0.0F, -radius, -halfDepth},
            {radius, 0.0F, -halfDepth}
        };
        quad(pose, buffer, front[0], front[1], front[2], front[3], light, r, g, b, 0.0F, 0.0F, 1.0F);
        quad(pose, buffer, back[0], back[1], back[2], back[3], light, r, g, b, 0.0F, 0.0F, -1.0F);
        // Each side face joins front edge i to i+1 with the matching back corners. For i=0 that is
        // front top, front right, back right (back[3]) and back top (back[0]).
        for (int i = 0; i < 4; i++) {
            float[] f0 = front[i];
            float[] f1 = front[(i + 1) % 4];
            float[] b1 = back[(3 - i + 4) % 4];
            float[] b0 = back[(4 - i) % 4];
            // The side normal is the midpoint of the front edge in XY and is not unit length; the
            // top-right edge gives (radius/2, radius/2, 0).
            quad(pose, buffer, f0, f1, b1, b0, light, r, g, b,
                (f0[0] + f1[0]) * 0.5F, (f0[1] + f1[1]) * 0.5F, 0.0F);
        }
    }

    /**
     * Writes a, b, c, d with UV corners (0,0), (1,0), (1,1), (0,1) in that order, sharing one
     * normal.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer buffer,
                             float[] a, float[] b, float[] c, float[] d,
                             int light, int r, int g, int blue,
                             float nx, float ny, float nz) {
        freeVertex(pose, buffer, a, 0.0F, 0.0F, light, r, g, blue, nx, ny, nz);
        freeVertex(pose, buffer, b, 1.0F, 0.0F, light, r, g, blue, nx, ny, nz);
        freeVertex(pose, buffer, c, 1.0F, 1.0F, light, r, g, blue, nx, ny, nz);
        freeVertex(pose, buffer, d, 0.0F, 1.0F, light, r, g, blue, nx, ny, nz);
    }

    private static void freeVertex(PoseStack.Pose pose, VertexConsumer buffer, float[] position,
                                   float u, float v, int light, int r, int g, int blue,
                                   float nx, float ny, float nz) {
        // Alpha is always 255. The position goes through pose.m_252922_() and the normal through
        // pose.m_252943_(), with the overlay constant OverlayTexture.f_118083_.
        buffer.m_252986_(pose.m_252922_(), position[0], position[1], position[2])
            .m_6122_(r, g, blue, 255)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(pose.m_252943_(), nx, ny, nz)
            .m_5752_();
    }

    private static void radialVertex(PoseStack.Pose pose, VertexConsumer buffer, float radius,
                                     float angle, float y, float u, float v, int light,
                                     int r, int g, int b) {
        float cos = Mth.m_14089_(angle);
        float sin = Mth.m_14031_(angle);
        // The position is on a circle of the given radius at height y; the normal (cos, 0.08, sin)
        // points outward with a slight upward tilt and is not unit length.
        buffer.m_252986_(pose.m_252922_(), cos * radius, y, sin * radius)
            .m_6122_(r, g, b, 255)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(pose.m_252943_(), cos, 0.08F, sin)
            .m_5752_();
    }

    private static void horizontalVertex(PoseStack.Pose pose, VertexConsumer buffer, float radius,
                                         float angle, float y, float u, float v, int light,
                                         int r, int g, int b) {
        // Same polar position as radialVertex but with a fixed upward normal (0, 1, 0).
        buffer.m_252986_(pose.m_252922_(), Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius)
            .m_6122_(r, g, b, 255)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
            .m_5752_();
    }

    private static float smoothStep(float value) {
        // 3v²-2v³: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5, 0.75 gives 0.84375 and 1 gives 1,
        // with zero slope at both ends. Every caller passes a value already bounded by m_14036_ or
        // by the branch in renderPlateStrike.
        return value * value * (3.0F - 2.0F * value);
    }

    @Override
    public ResourceLocation m_5478_(ForgeVisualEntity entity) {
        // Every entity reports the wave shell texture; the meshes themselves draw through the
        // render types above.
        return SHELL_TEXTURE;
    }
}
