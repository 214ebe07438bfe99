/*
 * Game tests for a grab-and-throw mechanic in which a thrown body deals collision damage. Most
 * tests clear a room, join a mock pilot wearing the titan armor set, grab and throw a piglin brute
 * through TitanCombat, then either move the body by hand with step or let the server tick it. Each
 * test checks health against exact numbers. Targets are set to 200 health, so the expected values
 * trace 8 damage at release (200 to 192) and 12 for the first contact (192 to 180). The first test
 * checks the swept-path geometry of TitanThrowPath.entry directly, with no entities.
 */
package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * With prefixing turned off, the template name "test_room" is used as written instead of being
 * prefixed with the class name.
 */
@PrefixGameTestTemplate(false)
public final class TitanThrowGameTests {
    /**
     * Only static test methods live here, so no instances are made.
     */
    private TitanThrowGameTests() {}
    @GameTest(templateNamespace="taranarmor",template="test_room")
    public static void continuousPathHasNoDiagonalBroadPhaseFalseHits(GameTestHelper h) {
        // The body box is 0.6 wide and 1.9 tall, and its feet sit at y=0 on the origin.
        AABB b=new AABB(-.3,0,-.3,.3,1.9,.3);
        // The obstacle spans z 1 to 1.5, which lies between the start box (z up to 0.3) and the
        // end box (z 2.7 to 3.3), so only a swept check can find it.
        h.assertTrue(TitanThrowPath.entry(b,new Vec3(0,0,3),new AABB(-.2,0,1,.2,1.8,1.5)).isPresent(),"Body crossing between endpoint boxes is a contact");
        // The obstacle sits inside the box that encloses the whole diagonal path. When the body's
        // z range overlaps 2.4 to 2.8, its centre z is between 2.1 and 3.1, so its x range is 1.8
        // to 3.4 and never reaches the obstacle's x limit of 0.4.
        h.assertTrue(TitanThrowPath.entry(b,new Vec3(3,0,3),new AABB(0,0,2.4,.4,2,2.8)).isEmpty(),"Empty corner of diagonal broad phase never deals damage");
        // The floor's top at y=0 equals the body's bottom at y=0, so the boxes only touch and the
        // test expects no contact.
        h.assertTrue(TitanThrowPath.entry(b,new Vec3(3,0,0),new AABB(-1,-1,-1,4,0,1)).isEmpty(),"Touching floor is not a horizontal collision");
        // The end box's maximum z of 3.3 coincides exactly with the wall's minimum z, and the test
        // expects that touch to count.
        h.assertTrue(TitanThrowPath.entry(b,new Vec3(0,0,3),new AABB(-1,0,3.3,1,2,4)).isPresent(),"Exact endpoint touch can register a wall without requiring penetration");
        h.succeed();
    }
    @GameTest(templateNamespace="taranarmor",template="test_room")
    public static void fastCrossingPaysTwoContactsWithoutErasingOrdinaryImmunity(GameTestHelper h) {
        // The target starts 1.7 blocks ahead of the pilot along z, where the pilot faces.
        ServerPlayer p=pilot(h); PiglinBrute t=target(h,new Vec3(4.5,1,4.2)); launch(p,t,0);
        // The secondary target is placed 1.2 blocks further along z, inside the 2.5-block step but
        // clear of both the start and end positions of the thrown body.
        health(h,t,192,"Only 8 at release"); PiglinBrute e=targetAbsolute(h,t.position().add(0,0,1.2));
        // The hurt timer is recorded before the step so the test can show that contact damage
        // leaves it unchanged.
        int timer=t.invulnerableTime; step(p,t,new Vec3(0,0,2.5));
        health(h,e,192,"Swept target hit despite no overlap at either endpoint");
        health(h,t,180,"8 release + 12 first contact, not only the larger hit");
        h.assertTrue(t.invulnerableTime==timer,"Ordinary hurt timer preserved");
        // Ordinary invulnerability still rejects an 8-point hit because it does not exceed the
        // last hurt amount.
        h.assertFalse(t.hurt(p.damageSources().playerAttack(p),8),"Ordinary repeats still blocked");
        // Inside the window, vanilla applies only the excess over the last hurt amount: 10 minus 8
        // is 2, so 180 becomes 178.
        t.hurt(p.damageSources().playerAttack(p),10); health(h,t,178,"Ordinary last-hit amount also preserved (10 minus 8)");
        // Stepping back by 2 passes through the same secondary target again.
        step(p,t,new Vec3(0,0,-2)); health(h,e,192,"Crossing the same mob again never repeats collision damage");
        health(h,t,178,"Primary impact budget consumed once"); finish(h,p);
    }
    @GameTest(templateNamespace="taranarmor",template="test_room")
    public static void nearWallHitsImmediatelyAndBlocksEnemiesBehindIt(GameTestHelper h) {
        // The wall is placed at relative z=5, within the first 2.5-block step from z=4.2.
        ServerPlayer p=pilot(h); PiglinBrute t=target(h,new Vec3(4.5,1,4.2)); launch(p,t,0); wall(h,5);
        // This enemy stands on the far side of the wall, at z 6.2.
        PiglinBrute e=target(h,new Vec3(5,1.6,6.2)); step(p,t,new Vec3(0,0,2.5));
        health(h,t,180,"First physical frame can strike a nearby wall"); health(h,e,200,"No path damage beyond the wall");
        // The test expects the thrown body to end up stopped against the wall rather than embedded
        // in it.
        h.assertTrue(TitanGrabPlacement.free(p,t,t.position()),"Physics leaves body outside wall");
        // Five further 1-block pushes into the wall test that resting contact does not pay again.
        for (int i=0;i<5;i++) step(p,t,new Vec3(0,0,1));
        health(h,t,180,"Remaining against a wall cannot cause repeated throw damage"); finish(h,p);
    }
    @GameTest(templateNamespace="taranarmor",template="test_room")
    public static void crowdContactsAreOrderedCappedAndDoNotMultiplyPrimaryDamage(GameTestHelper h) {
        ServerPlayer p=pilot(h); PiglinBrute t=target(h,new Vec3(4.5,1,4.2)); launch(p,t,0);
        ArrayList<PiglinBrute> crowd=new ArrayList<>();
        // Four enemies are spaced 0.45 apart, all within the 3-block step.
        for (double z:new double[]{.9,1.35,1.8,2.25}) crowd.add(targetAbsolute(h,t.position().add(0,0,z)));
        // Full knockback resistance on the nearest enemy is used to check that the collision
        // impulse is scaled by that attribute.
        crowd.getFirst().getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);
        step(p,t,new Vec3(0,0,3));
        // The first three enemies each take 8 (200 to 192), while the fourth stays at 200 because
        // only three contacts are paid.
        for (int i=0;i<4;i++) health(h,crowd.get(i),i<3?192:200,"Nearest three contacts only: "+i);
        health(h,t,180,"A crowd cannot repeatedly multiply damage to the thrown victim");
        h.assertTrue(crowd.getFirst().getDeltaMovement().lengthSqr()==0,"Collision displacement respects target resistance");
        // The wall at z=8 is reached after the crowd, when the primary 12 has already been paid.
        wall(h,8); step(p,t,new Vec3(0,0,2)); health(h,t,180,"A later wall does not spend the primary contact budget again");
        finish(h,p);
    }
    @GameTest(templateNamespace="taranarmor",template="test_room")
    public static void blockedContactsAreConsumedWithoutRetryOrFreeKnockback(GameTestHelper h) {
        // Survival mode is set on the pilot before the throw.
        ServerPlayer p=pilot(h); p.setGameMode(GameType.SURVIVAL); PiglinBrute t=target(h,new Vec3(4.5,1,4.2)); launch(p,t,0);
        PiglinBrute e=targetAbsolute(h,t.position().add(0,0,1.2)); int[] attempts={0};
        // The listener counts contact-damage events aimed at the secondary target and cancels each
        // one, so the attempt count shows whether a hit is retried.
        Consumer<LivingIncomingDamageEvent> canceler=x->{if(x.getEntity()==e&&TitanThrowDamage.isContact(x.getSource())){attempts[0]++;x.setCanceled(true);}};
        // With the thrown target made invulnerable, its primary contact lands on a body that
        // cannot take damage.
        t.setInvulnerable(true); NeoForge.EVENT_BUS.addListener(canceler);
        // The event bus is global, so the listener is removed in finally to keep it from affecting
        // later tests even when the step throws.
        try {step(p,t,new Vec3(0,0,2.5));} finally {NeoForge.EVENT_BUS.unregister(canceler);}
        health(h,e,200,"Cancelled secondary receives no damage"); h.assertTrue(e.getDeltaMovement().lengthSqr()==0&&attempts[0]==1,"Cancelled secondary has no free impulse and one attempt");
        // After invulnerability is lifted, the body crosses the same secondary target again on the
        // way back.
        t.setInvulnerable(false); step(p,t,new Vec3(0,0,-2)); health(h,e,200,"No retry after cancellation ends");
        health(h,t,192,"True invulnerability consumed primary contact without deferred damage"); finish(h,p);
    }
    @GameTest(templateNamespace="taranarmor",template="test_room")
    public static void alliesAndEmptyAirDoNotBecomeCollisionDamage(GameTestHelper h) {
        ServerPlayer p=pilot(h); PiglinBrute t=target(h,new Vec3(4.5,1,4.2)); launch(p,t,0);
        // The wolf has its AI disabled and is tamed by the pilot, so it counts as an ally.
        var wolf=h.spawn(EntityType.WOLF,4.5F,1,4); wolf.setNoAi(true); wolf.tame(p);
        wolf.setPos(t.position().add(0,0,1)); float hp=wolf.getHealth(); step(p,t,new Vec3(0,0,2));
        h.assertTrue(wolf.getHealth()==hp,"Tamed creatures are never secondary throw targets"); health(h,t,192,"Friendly contact does not award enemy impact damage");
        // Twenty-five zero-length steps let the throw rest and run out without any movement.
        for (int i=0;i<25;i++) step(p,t,Vec3.ZERO); health(h,t,192,"Rest/expiry does not invent a terrain impact"); finish(h,p);
    }
    @GameTest(templateNamespace="taranarmor",template="test_room")
    public static void teleportAndLogoutCannotSweepDamageAcrossUnrelatedSpace(GameTestHelper h) {
        ServerPlayer p=pilot(h); PiglinBrute t=target(h,new Vec3(4.5,1,4.2)); launch(p,t,0); PiglinBrute e=targetAbsolute(h,t.position().add(0,0,1));
        // The 8-block jump in one tick stands in for a teleport; the step helper is not used, so
        // move() never sweeps the gap.
        t.setPos(t.position().add(0,0,8)); t.tickCount++; ticks(p,1); health(h,e,200,"Teleport is not an eight-block projectile sweep");
        // The first pilot is logged out, its entities are discarded, and a fresh pilot and targets
        // are built for the logout half of the test.
        health(h,t,192,"Teleport cancels tracking without fabricated impact"); TitanCombat.onLogout(p); p=pilot(h); t.discard(); e.discard();
        // Logging out right after the throw, before any movement, checks that cleanup drops the
        // throw in flight.
        t=target(h,new Vec3(4.5,1,4.2)); launch(p,t,0); e=targetAbsolute(h,t.position().add(0,0,1)); TitanCombat.onLogout(p);
        step(p,t,new Vec3(0,0,2.5)); health(h,e,200,"Owner cleanup removes pending projectile damage"); finish(h,p);
    }
    @GameTest(templateNamespace="taranarmor",template="test_room")
    public static void armorResistanceAndAttributionUseNormalDamagePipeline(GameTestHelper h) {
        // The actual victim gets the throw contact, while the reference victim gets ordinary
        // player damage; both carry identical protection.
        ServerPlayer p=pilot(h); PiglinBrute t=target(h,new Vec3(4.5,1,4.2)); PiglinBrute actual=target(h,new Vec3(5.5,1,5.2)); PiglinBrute reference=target(h,new Vec3(3.5,1,5.2));
        for (PiglinBrute r:new PiglinBrute[]{actual,reference}) {
            r.getAttribute(Attributes.ARMOR).setBaseValue(20); r.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(8);
            r.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,200,0)); r.setAbsorptionAmount(4);
            // Both victims take the same earlier 10-point hit, which starts their hurt windows and
            // uses some absorption.
            r.hurt(p.damageSources().playerAttack(p),10);
        }
        // The reference's hurt timer is reset so its 12-point hit lands in full; the actual victim
        // keeps its open window from the earlier hit.
        int timer=actual.invulnerableTime; reference.invulnerableTime=0; reference.hurt(p.damageSources().playerAttack(p),12);
        boolean[] attributed={false};
        // The listener records whether the contact damage names the pilot as the attacker and the
        // thrown body as the direct entity.
        Consumer<LivingIncomingDamageEvent> inspector=x->{if(x.getEntity()==actual&&TitanThrowDamage.isContact(x.getSource()))attributed[0]=x.getSource().getEntity()==p&&x.getSource().getDirectEntity()==t;};
        NeoForge.EVENT_BUS.addListener(inspector);
        // TitanThrowDamage.hit is called directly with 12 damage, so no throw or movement is
        // involved.
        try {TitanThrowDamage.hit(p,t,actual,t.position(),12);} finally {NeoForge.EVENT_BUS.unregister(inspector);}
        // The small tolerances allow for float rounding between the two damage paths.
        h.assertTrue(Math.abs(actual.getHealth()-reference.getHealth())<.001&&Math.abs(actual.getAbsorptionAmount()-reference.getAbsorptionAmount())<.001&&actual.invulnerableTime==timer&&attributed[0],"Armor, resistance, absorption, prior hurt window and pilot attribution all retained"); finish(h,p);
    }
    @GameTest(templateNamespace="taranarmor",template="test_room",timeoutTicks=60)
    public static void raisedShieldBlocksContactFromItsRealDirection(GameTestHelper h) {
        // A second mock player serves as the shielded victim, and onLogout is run on it straight
        // after it is created.
        ServerPlayer p=pilot(h); ServerPlayer e=pilot(h); TitanCombat.onLogout(e);
        // All equipment slots are emptied, so the shield alone stands between the victim and the
        // hit.
        for (EquipmentSlot slot:EquipmentSlot.values()) e.setItemSlot(slot,ItemStack.EMPTY); e.setGameMode(GameType.SURVIVAL);
        // The victim stands 2 blocks ahead on z at yaw 180, facing back toward the pilot, and
        // raises a shield in its off hand.
        e.setPos(p.position().add(0,0,2)); e.setYRot(180); e.setYHeadRot(180); e.setItemInHand(InteractionHand.OFF_HAND,new ItemStack(Items.SHIELD)); e.startUsingItem(InteractionHand.OFF_HAND);
        PiglinBrute t=target(h,new Vec3(4.5,1,3.5));
        h.runAfterDelay(10,()->{
            // The server's PvP flag is saved here and restored in finally, because
            // player-versus-player damage needs it enabled.
            boolean oldPvp=p.server.isPvpAllowed();
            try {
                p.server.setPvpAllowed(true);
                // Tick the victim long enough for the shield's raise delay to pass
                for(int i=0;i<70;i++){e.tick();e.doTick();}
                // The victim's health is recorded after the shield is confirmed raised.
                h.assertTrue(e.isBlocking(),"Vanilla shield is really raised"); float hp=e.getHealth();
                // The contact point at z minus 1 lies on the victim's facing side, so the shield
                // covers it.
                h.assertFalse(TitanThrowDamage.hit(p,t,e,e.position().add(0,1,-1),8),"Frontal shield blocks collision damage");
                h.assertTrue(e.getHealth()==hp&&e.getOffhandItem().getDamageValue()>0,"Shield gets normal durability loss, health does not");
                // With the shield lowered, the same contact from the same direction must land.
                e.stopUsingItem(); h.assertTrue(TitanThrowDamage.hit(p,t,e,e.position().add(0,1,-1),8),"Control contact lands after lowering shield");
            } finally {p.server.setPvpAllowed(oldPvp); TitanCombat.onLogout(e); e.discard();}
            finish(h,p);
        });
    }
    @GameTest(templateNamespace="taranarmor",template="test_room",timeoutTicks=60)
    public static void livePhysicsHitsWallOnceWithoutResettingTheVictim(GameTestHelper h) {
        // spawnWithNoFreeWill gives a brute without free will, so only the throw moves it; the
        // wall is placed at z=6.
        ServerPlayer p=pilot(h); PiglinBrute t=h.spawnWithNoFreeWill(EntityType.PIGLIN_BRUTE,4.5F,1,4.2F); durable(t); launch(p,t,0); wall(h,6);
        // The pilot's own tick runs each game tick, so throw, gravity and collision progress
        // without manual steps.
        h.onEachTick(p::doTick);
        // Eighteen ticks give the throw time to reach the wall; the printed line is a marker for
        // log output.
        h.runAfterDelay(18,()->{health(h,t,180,"Real gravity, drag and clipped wall collision pay exactly 8 + 12"); h.assertTrue(TitanGrabPlacement.free(p,t,t.position()),"No body penetration"); System.out.println("TITAN_THROW_WALL_LIVE_PASS: 8 release + 12 wall, no repeated damage"); finish(h,p);});
    }
    @GameTest(templateNamespace="taranarmor",template="test_room",timeoutTicks=60)
    public static void livePhysicsRecognizesLandingAndDoesNotRepeatGroundDamage(GameTestHelper h) {
        // A pitch of 90 aims the throw straight down, so the first contact is the floor.
        ServerPlayer p=pilot(h); PiglinBrute t=h.spawnWithNoFreeWill(EntityType.PIGLIN_BRUTE,4.5F,1,4.2F); durable(t); launch(p,t,90);
        h.onEachTick(p::doTick);
        h.runAfterDelay(18,()->{health(h,t,180,"A downward release hits the real floor once"); h.assertTrue(t.onGround(),"The target has physically landed"); System.out.println("TITAN_THROW_GROUND_LIVE_PASS: one landing contact"); finish(h,p);});
    }
    /**
     * The wall is 4 wide (x 3 to 6) and 5 tall (y 1 to 5) at the given relative z, covering the
     * throw lane at x 4.5.
     */
    private static void wall(GameTestHelper h,int z){for(int x=3;x<=6;x++)for(int y=1;y<=5;y++)h.setBlock(x,y,z,Blocks.STONE);}
    /**
     * Raising max health to 200 keeps the targets alive through every expected hit and fixes the
     * starting value for the health checks.
     */
    private static void durable(LivingEntity t){t.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);t.setHealth(200);}
    /**
     * Converts a room-relative position to world coordinates.
     */
    private static PiglinBrute target(GameTestHelper h,Vec3 p){return targetAbsolute(h,h.absoluteVec(p));}
    /**
     * The brute spawns at a fixed spot, then is moved to the requested absolute position; AI is
     * disabled so only the tests move it.
     */
    private static PiglinBrute targetAbsolute(GameTestHelper h,Vec3 p){PiglinBrute t=h.spawn(EntityType.PIGLIN_BRUTE,4.5F,1,4.2F);t.setPos(p);t.setNoAi(true);durable(t);return t;}
    // Aims at the target, grabs it, then throws it with the given pitch
    private static void launch(ServerPlayer p,LivingEntity t,float pitch){Vec3 d=t.getBoundingBox().getCenter().subtract(p.getEyePosition());p.setYRot((float)Math.toDegrees(Math.atan2(-d.x,d.z)));p.setXRot((float)-Math.toDegrees(Math.atan2(d.y,d.horizontalDistance())));TitanCombat.handleAction(p,false,1);ticks(p,11);if(!TitanCombat.holding(p))throw new AssertionError("Fixture failed to grab before throwing");p.setYRot(0);p.setXRot(pitch);TitanCombat.handleAction(p,true,2);ticks(p,7);if(TitanCombat.holding(p))throw new AssertionError("Fixture failed to release projectile");}
    // Moves the thrown body manually, then lets the combat logic process one tick
    private static void step(ServerPlayer p,LivingEntity t,Vec3 d){t.move(MoverType.SELF,d);t.tickCount++;ticks(p,1);}
    /**
     * Runs only the combat tick, not a full player tick, so positions change only through the
     * test's own moves.
     */
    private static void ticks(ServerPlayer p,int n){for(int i=0;i<n;i++)TitanCombat.tick(p);}
    /**
     * The failure message includes the actual health for diagnosis.
     */
    private static void health(GameTestHelper h,LivingEntity t,float v,String label){h.assertTrue(Math.abs(t.getHealth()-v)<.01F,label+": "+t.getHealth());}
    /**
     * onLogout is called before succeed to clear the pilot's combat state.
     */
    private static void finish(GameTestHelper h,ServerPlayer p){TitanCombat.onLogout(p);h.succeed();}
    // Clears the arena and joins a mock player wearing the full armor set with the mode active
    private static ServerPlayer pilot(GameTestHelper h){
        // The room floor at y=0 is stone, and layers y 1 to 6 are cleared to air, removing walls
        // left by earlier tests.
        for(int x=2;x<=7;x++)for(int z=1;z<=8;z++){h.setBlock(x,0,z,Blocks.STONE);for(int y=1;y<=6;y++)h.setBlock(x,y,z,Blocks.AIR);}
        var cookie=CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(),"titan-throw-test"),false);
        var p=new ServerPlayer(h.getLevel().getServer(),h.getLevel(),cookie.gameProfile(),cookie.clientInformation());
        // The embedded channel gives the connection a pipeline with no real network, and
        // placeNewPlayer joins the player to the server's player list.
        var c=new Connection(PacketFlow.SERVERBOUND);new EmbeddedChannel(c);NetworkRegistry.configureMockConnection(c);h.getLevel().getServer().getPlayerList().placeNewPlayer(c,p,cookie);
        // The pilot stands at relative (4.5, 1, 2.5), facing +z toward the targets the tests place
        // at z 4.2.
        p.setGameMode(GameType.CREATIVE);p.setPos(h.absoluteVec(new Vec3(4.5,1,2.5)));p.setYRot(0);p.setXRot(0);p.yBodyRot=0;p.yBodyRotO=0;p.setOnGround(true);
        p.setItemSlot(EquipmentSlot.HEAD,new ItemStack(ModItems.TITAN_HELMET.get()));p.setItemSlot(EquipmentSlot.CHEST,new ItemStack(ModItems.TITAN_CHESTPLATE.get()));p.setItemSlot(EquipmentSlot.LEGS,new ItemStack(ModItems.TITAN_LEGGINGS.get()));p.setItemSlot(EquipmentSlot.FEET,new ItemStack(ModItems.TITAN_BOOTS.get()));
        // After the mode is toggled, 38 combat ticks run before the pilot is handed to the test.
        TitanCombat.toggle(p);ticks(p,38);return p;}
}
