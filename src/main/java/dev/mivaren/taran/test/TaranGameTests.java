/*
 * Game tests for the TARAN armor and its charge ability, run on a live server level inside the
 * "test_room" structure. Most tests call the private player helper to get a fake player. It stands
 * on a cleared stone-floored corridor facing +Z, optionally wearing all four pieces. The tests
 * then call TaranCharge methods directly and advance its state by calling tickPlayer by hand
 * rather than waiting for server ticks. Going by the assertion messages, phase 0 means no active
 * charge, 1 windup, 2 dash and 3 recovery, and outcome 1 means a primary hit, 2 blocked and 3
 * miss. The remaining tests check registry IDs, saved-stack decoding, recipes, creative tab
 * contents, material stats and damage reduction.
 */
package dev.mivaren.taran.test;

import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.mechanic.JuggernautCombat;
import dev.mivaren.network.ModNetwork;
import dev.mivaren.registry.ModCreativeTabs;
import dev.mivaren.taran.TaranArmor;
import dev.mivaren.taran.TaranConfig;
import dev.mivaren.taran.TaranItems;
import dev.mivaren.taran.combat.TaranCharge;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * With the prefix disabled, the template is looked up exactly as "taranarmor:test_room" instead of
 * being prefixed with the class name.
 */
@PrefixGameTestTemplate(false) public final class TaranGameTests {
	/**
	 * Builds a real ServerPlayer joined to the server's player list without any client, so
	 * TaranCharge and network code can treat it like a connected player.
	 */
	private static ServerPlayer mockPlayer(GameTestHelper h) {
		// A random UUID gives each call a distinct profile, which lets
		// pvpRulesAndCreativePlayersAreRespected create two players in one level.
		var cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "aegis-test-player"), false);
		var p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
		var connection = new Connection(PacketFlow.SERVERBOUND);
		// Constructing the embedded channel with the connection as its handler attaches an
		// in-memory channel to the connection; the channel reference is not kept because the
		// connection holds it.
		new EmbeddedChannel(connection);
		NetworkRegistry.configureMockConnection(connection);
		// Adds the player to the player list and the level, so it can be found and ticked like a
		// joined player.
		h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
		// Players start in creative; the damage and knockback tests switch them to survival before
		// measuring.
		p.setGameMode(GameType.CREATIVE); return p;
	}
	/**
	 * Goes through the shared ModNetwork.activate entry point rather than TaranCharge.activate, so
	 * it covers the dispatcher and the tick subscriber together.
	 */
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void aegisSharedKeyAndEventBus(GameTestHelper h) {
		ServerPlayer p = player(h, true); ModNetwork.activate(p);
		h.assertTrue(TaranCharge.phase(p) == 1, "Shared Aegis ability dispatcher activates TARAN");
		// Eleven real server ticks is one more than the 10-tick windup checked in
		// windupDashUnequipCleanup, so phase 2 here can only come from the tick handler running by
		// itself.
		h.runAfterDelay(11, () -> {
			h.assertTrue(TaranCharge.phase(p) == 2, "Aegis-owned TARAN tick subscriber is registered");
			h.assertFalse(JuggernautCombat.hasFullSet(p), "No duplicate armor dispatch");
			// Cancelling clears the charge state this player holds in TaranCharge before the test
			// ends.
			TaranCharge.cancel(p); h.succeed();
		});
	}
	/**
	 * Checks that the armor lives in the "mivaren" mod under its old IDs, with recipes, saved
	 * stacks and the creative tab all still working.
	 */
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void aegisLegacyIdsReworkedRecipesAndNbt(GameTestHelper h) {
		h.assertTrue(ModList.get().isLoaded("mivaren"), "Loaded inside Aegis");
		h.assertFalse(ModList.get().isLoaded("taranarmor"), "Standalone mod is not required");
		for (String name : new String[] { "taran_helmet", "taran_chestplate", "taran_leggings", "taran_boots" }) {
			var id = TaranArmor.id(name);
			h.assertTrue(BuiltInRegistries.ITEM.containsKey(id), "Legacy registry ID " + id);
			// Minimal saved-stack form with just an id and a count of 1. ItemStack.parse returns
			// an empty Optional on failure, which is mapped to EMPTY so the assertion fails
			// instead of throwing.
			var tag = new CompoundTag(); tag.putString("id", id.toString()); tag.putInt("count", 1);
			var restored = ItemStack.parse(h.getLevel().registryAccess(), tag).orElse(ItemStack.EMPTY);
			h.assertTrue(!restored.isEmpty() && restored.is(BuiltInRegistries.ITEM.get(id)), "Old item stack can be decoded without standalone TARAN: " + id);
			// The recipe lookup uses the same ID as the item, so each piece's recipe must be
			// registered under the item's name.
			h.assertTrue(h.getLevel().getRecipeManager().byKey(id).isPresent(), "Reworked recipe uses the preserved ID: " + id);
		}
		h.assertFalse(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(TaranArmor.id("taran")), "No duplicate standalone creative tab");
		var tab = ModCreativeTabs.TAB.get();
		// Display items are filled only by buildContents. Passing true for the operator flag means
		// the count also covers items shown only to operators.
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(h.getLevel().enabledFeatures(), true, h.getLevel().registryAccess()));
		for (var item : new Item[] { TaranItems.HELMET.get(), TaranItems.CHEST.get(), TaranItems.LEGS.get(), TaranItems.BOOTS.get() })
			h.assertTrue(tab.getDisplayItems().stream().filter(s -> s.is(item)).count() == 1, "Each TARAN item appears once in Aegis tab");
		h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void aegisPartialSetDoesNotCharge(GameTestHelper h) {
		// Starts from a full set and then removes only the boots, the smallest gap that makes the
		// set incomplete.
		ServerPlayer p = player(h,true); p.setItemSlot(EquipmentSlot.FEET,ItemStack.EMPTY); ModNetwork.activate(p);
		// Both zero means activation was refused outright: no windup started and no cooldown
		// spent.
		h.assertTrue(TaranCharge.phase(p)==0 && TaranCharge.cooldown(p)==0, "Shared key rejects incomplete TARAN"); h.succeed();
	}
	/**
	 * Prepares a fixture and returns a player on it. The full flag controls whether all four TARAN
	 * pieces are equipped.
	 */
	private static ServerPlayer player(GameTestHelper h, boolean full) {
		// Clears a corridor three blocks wide (x 3 to 5) and seven deep (z 1 to 7): stone at y 0
		// and four air blocks above. Tests that need a longer run or a gap rebuild parts of it
		// afterwards.
		for(int x=3;x<=5;x++) for(int z=1;z<=7;z++){ h.setBlock(x,0,z,Blocks.STONE); for(int y=1;y<=4;y++) h.setBlock(x,y,z,Blocks.AIR); }
		// Configures the network mock a second time on the connection the player actually ended up
		// with.
		var p = mockPlayer(h); NetworkRegistry.configureMockConnection(p.connection.getConnection());
		// The relative point (4.5, 1, 2.5) is the centre of column x 4, standing on the floor;
		// absoluteVec adds the structure's world offset. Yaw 0 faces +Z, so every dash and sweep
		// below runs toward larger z.
		Vec3 pos = h.absoluteVec(new Vec3(4.5,1,2.5)); p.setPos(pos); p.setYRot(0); p.setOnGround(true);
		if(full){
			p.setItemSlot(EquipmentSlot.HEAD,new ItemStack(TaranItems.HELMET.get()));p.setItemSlot(EquipmentSlot.CHEST,new ItemStack(TaranItems.CHEST.get()));
			p.setItemSlot(EquipmentSlot.LEGS,new ItemStack(TaranItems.LEGS.get()));p.setItemSlot(EquipmentSlot.FEET,new ItemStack(TaranItems.BOOTS.get()));
		}
		return p;
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void noSetCannotActivate(GameTestHelper h){
		ServerPlayer p=player(h,false); TaranCharge.activate(p);
		h.assertTrue(TaranCharge.phase(p)==0 && TaranCharge.cooldown(p)==0,"Incomplete set must not charge or consume cooldown");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void airborneCannotActivate(GameTestHelper h){
		// Lifts the player 12 blocks into open air and clears the ground flag, so neither the flag
		// nor any block can count as support.
		ServerPlayer p=player(h,true); p.setPos(p.position().add(0,12,0)); p.setOnGround(false); TaranCharge.activate(p);
		h.assertTrue(TaranCharge.phase(p)==0 && TaranCharge.cooldown(p)==0,"Airborne activation rejected at "+p.position());h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void floorSupportSurvivesGroundFlagGap(GameTestHelper h){
		// The floor block is still under the feet; only the flag is false. canCharge must
		// therefore look at the blocks, not just the flag.
		ServerPlayer p = player(h,true); p.setOnGround(false);
		h.assertTrue(TaranCharge.canCharge(p),"Real floor supports activation even if ground flag lags");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void wallBesideAirbornePlayerIsNotFloor(GameTestHelper h){
		ServerPlayer p = player(h,true); p.setPos(p.position().add(0,12,0)); p.setOnGround(false);
		// Puts stone at the block containing a point one block above the feet, at torso height,
		// while nothing is underneath.
		BlockPos wall = BlockPos.containing(p.position().add(0,1,0));
		p.serverLevel().setBlock(wall, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),3);
		h.assertFalse(TaranCharge.canCharge(p),"Torso collision is not support under feet");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void windupDashUnequipCleanup(GameTestHelper h){
		ServerPlayer p=player(h,true);
		// Re-clears y 1 to 3 for z 2 to 7, so nothing from earlier placements can block the dash.
		for(int x=3;x<=5;x++)for(int y=1;y<=3;y++)for(int z=2;z<=7;z++)h.setBlock(x,y,z,Blocks.AIR);
		// Sanity check on the fixture: an unclipped 1.05 step must pass through nearly unchanged.
		// Otherwise the later dash assertions would fail for fixture reasons.
		h.assertTrue(TaranCharge.safeMotion(p,new Vec3(0,0,1.05)).z>1,"Fixture corridor must be clear");
		TaranCharge.activate(p);
		h.assertTrue(TaranCharge.phase(p)==1,"Starts in windup");
		// Ten manual ticks is the full windup length this test pins down.
		for(int i=0;i<10;i++)TaranCharge.tickPlayer(p);
		h.assertTrue(TaranCharge.phase(p)==2,"Windup completes in 10 ticks");
		h.assertTrue(p.getDeltaMovement().z>0.5,"Dash drives forward; velocity="+p.getDeltaMovement()+" yaw="+p.getYRot());
		// Removing one piece mid-dash breaks the set; the next tick must notice it.
		p.setItemSlot(EquipmentSlot.CHEST,ItemStack.EMPTY);
		TaranCharge.tickPlayer(p);
		h.assertTrue(TaranCharge.phase(p)==0,"Unequipping cancels");
		// Zero horizontal velocity means cancelling also removes the dash's motion, not just the
		// phase.
		h.assertTrue(p.getDeltaMovement().horizontalDistanceSqr()==0,"No residual dash velocity");
		h.assertTrue(TaranCharge.cooldown(p)>0,"Unequipping must not reset cooldown");
		h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void wallClipsChargeVolume(GameTestHelper h){
		ServerPlayer p=player(h,true); h.setBlock(4,1,3,Blocks.STONE); h.setBlock(4,2,3,Blocks.STONE);
		// The wall's near face is at z 3.0. The player's centre is at 2.5 and a player is 0.6
		// wide, so the front edge is at 2.8 and 0.2 is the most it can move. Hence the bound of
		// 0.21, with the block left intact.
		Vec3 safe=TaranCharge.safeMotion(p,new Vec3(0,0,1.05)); h.assertTrue(safe.z>=0&&safe.z<.21,"Full player AABB must stop before wall");h.assertBlockPresent(Blocks.STONE,4,1,3);h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void sweptTargetIsFound(GameTestHelper h){
		ServerPlayer p=player(h,true); var target=h.spawn(EntityType.HUSK,4.5f,1,3.7f);
		// The sweep covers z 2.5 to 4.0 in one step and the husk's centre is at 3.7. The target is
		// found only if the path between the endpoints is tested, not just the end position.
		h.assertTrue(TaranCharge.firstTarget(p,p.position(),p.position().add(0,0,1.5))==target,"Swept narrow target cannot be skipped at dash speed");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void earliestSurfaceWinsOverNearestCenter(GameTestHelper h){
		ServerPlayer p=player(h,true); var wide=h.spawn(EntityType.RAVAGER,4.5f,1,3.9f); h.spawn(EntityType.HUSK,4.5f,1,3.3f);
		// A ravager is 1.95 wide, so its near face is at about 3.9 − 0.975 = 2.925. The husk's
		// near face is at 3.3 − 0.3 = 3.0, so the ravager is reached first even though its centre
		// is farther away.
		h.assertTrue(TaranCharge.firstTarget(p,p.position(),p.position().add(0,0,2.0))==wide,"First intersected surface must win even when its entity center is farther away");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void cannotHitThroughWall(GameTestHelper h){
		ServerPlayer p=player(h,true); h.spawn(EntityType.HUSK,4.5f,1,4.3f);
		// A full-width stone wall at z 3, three blocks high, sits between the player and the husk
		// at 4.3.
		for(int x=3;x<=5;x++)for(int y=1;y<=3;y++)h.setBlock(x,y,3,Blocks.STONE);
		h.assertTrue(TaranCharge.firstTarget(p,p.position(),p.position().add(0,0,2))==null,"Wall occludes targets");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void impactDoesNotFreezeAi(GameTestHelper h){
		ServerPlayer p=player(h,true); var target=h.spawn(EntityType.HUSK,4.5f,1,3.7f); float health=target.getHealth();
		// The two-argument overload; its power and direction come from TaranCharge.
		TaranCharge.impact(p,target);
		h.assertTrue(target.getHealth()<health,"Impact deals damage");h.assertFalse(target.isNoAi(),"Impact must not disable mob AI");
		h.assertFalse(target.isNoGravity(),"Impact must not disable gravity");h.assertTrue(target.getActiveEffects().isEmpty(),"No stun or immobilizing effects");
		// Positive z velocity means knockback points along the player-to-target direction, +Z
		// here.
		h.assertTrue(target.getDeltaMovement().z>0,"Target is knocked away from player");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void fullPowerOnlySplashesForwardSector(GameTestHelper h){
		ServerPlayer p=player(h,true); var primary=h.spawn(EntityType.HUSK,4.5f,1,4.2f);
		var front=h.spawn(EntityType.HUSK,4.5f,1,5.5f); var rear=h.spawn(EntityType.HUSK,4.5f,1,3.1f);
		float frontHealth=front.getHealth(), rearHealth=rear.getHealth();
		// Full power (1.0) with an explicit +Z direction. Relative to the primary at 4.2, front is
		// 1.3 ahead along that direction and rear 1.1 behind it.
		TaranCharge.impact(p,primary,1.0f,new Vec3(0,0,1));
		h.assertTrue(front.getHealth()<frontHealth,"Forward target receives secondary impact");
		h.assertTrue(rear.getHealth()==rearHealth,"Rear target stays outside the 100 degree sector");h.succeed();
	}
	/**
	 * The three primary points lie on 12 + 10 × power: 0 gives 12, 0.5 gives 17 and 1 gives 22.
	 * Secondary damage runs from 3 to 6.
	 */
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void freshConfigUsesDistanceDamageCurve(GameTestHelper h){
		h.assertTrue(Math.abs(TaranConfig.primaryDamage(0)-12)<.001,"Zero power starts at 12 damage");
		h.assertTrue(Math.abs(TaranConfig.primaryDamage(.5f)-17)<.001,"Half power deals 17 damage");
		h.assertTrue(Math.abs(TaranConfig.primaryDamage(1)-22)<.001,"Full power reaches 22 damage");
		h.assertTrue(Math.abs(TaranConfig.secondaryDamage(0)-3)<.001&&Math.abs(TaranConfig.secondaryDamage(1)-6)<.001,"Secondary damage scales 3 to 6");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void clearRunEndsAsMiss(GameTestHelper h){
		ServerPlayer p=player(h,true);
		// Extends the floor and headroom to z 20, so nothing in the run can block or drop the
		// player.
		for(int x=3;x<=5;x++)for(int z=1;z<=20;z++){h.setBlock(x,0,z,Blocks.STONE);for(int y=1;y<=4;y++)h.setBlock(x,y,z,Blocks.AIR);}
		TaranCharge.activate(p);for(int i=0;i<10;i++)TaranCharge.tickPlayer(p);
		// Before each tick the loop moves the player by the dash's horizontal velocity and keeps
		// the ground flag set. It stops early once the phase leaves 2, with at most 14 dash ticks.
		for(int i=0;i<14 && TaranCharge.phase(p)==2;i++){var v=p.getDeltaMovement();p.setPos(p.position().add(v.x,0,v.z));p.setOnGround(true);TaranCharge.tickPlayer(p);}
		h.assertTrue(TaranCharge.phase(p)==3,"Clear charge enters recovery");
		h.assertTrue(TaranCharge.outcome(p)==3,"Clear charge reports MISS");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void wallHasBlockedOutcome(GameTestHelper h){
		ServerPlayer p=player(h,true);h.setBlock(4,1,3,Blocks.STONE);h.setBlock(4,2,3,Blocks.STONE);
		TaranCharge.activate(p);for(int i=0;i<10;i++)TaranCharge.tickPlayer(p);
		// A single step plus a tick is enough here, because the two-high wall at z 3 is within 0.2
		// of the player's front edge.
		var v=p.getDeltaMovement();p.setPos(p.position().add(v.x,0,v.z));p.setOnGround(true);TaranCharge.tickPlayer(p);
		h.assertTrue(TaranCharge.phase(p)==3,"Wall stops the dash");
		h.assertTrue(TaranCharge.outcome(p)==2,"Wall reports BLOCKED, not a hit");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void petsAndArmorStandsAreSafe(GameTestHelper h){
		// The wolf is tamed by the attacking player itself, so protection of the player's own pet
		// is what is checked.
		ServerPlayer p=player(h,true); Wolf wolf=h.spawn(EntityType.WOLF,4,1,4); wolf.tame(p);
		ArmorStand stand=h.spawn(EntityType.ARMOR_STAND,5,1,4);
		h.assertFalse(TaranCharge.canHit(p,wolf),"Tamed wolf protected");h.assertFalse(TaranCharge.canHit(p,stand),"Armor stand protected");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void teleportCannotBecomeLongRangeHit(GameTestHelper h){
		ServerPlayer p=player(h,true); h.spawn(EntityType.HUSK,4.5f,1,7);
		// The husk at z 7 lies inside the 20-block sweep, yet null is expected: a sweep that long
		// must be rejected as a whole rather than searched.
		h.assertTrue(TaranCharge.firstTarget(p,p.position(),p.position().add(0,0,20))==null,"Reject abnormal sweep length");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void abnormalMovementInterruptsAndKeepsCooldown(GameTestHelper h){
		ServerPlayer p=player(h,true);TaranCharge.activate(p);
		for(int i=0;i<10;i++)TaranCharge.tickPlayer(p);
		// A 10-block jump between two dash ticks is far beyond one tick of dash motion.
		p.setPos(p.position().add(0,0,10));TaranCharge.tickPlayer(p);
		h.assertTrue(TaranCharge.phase(p)==0,"Abnormal displacement interrupts the active charge");
		h.assertTrue(TaranCharge.cooldown(p)>0,"Teleport-like interruption cannot refund cooldown");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void deathCleanupKeepsCooldown(GameTestHelper h){
		// Health is set to 0 during windup, before any tick has run.
		ServerPlayer p=player(h,true);TaranCharge.activate(p);p.setHealth(0);TaranCharge.tickPlayer(p);
		h.assertTrue(TaranCharge.phase(p)==0,"Death removes active charge state");
		h.assertTrue(TaranCharge.cooldown(p)>0,"Death cannot refund cooldown");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void repeatedRequestDoesNotRefundOrRestart(GameTestHelper h){
		// The cooldown is captured right after activation. cancel must not clear it, so the second
		// activate hits the cooldown check.
		ServerPlayer p=player(h,true);TaranCharge.activate(p);int first=TaranCharge.cooldown(p);TaranCharge.cancel(p);
		TaranCharge.activate(p);
		h.assertTrue(TaranCharge.phase(p)==0,"Repeated request during cooldown cannot restart");
		// Cooldown must be still positive and not above the first value: no refund, and no restart
		// of a full cooldown.
		h.assertTrue(TaranCharge.cooldown(p)>0&&TaranCharge.cooldown(p)<=first,"Repeated request preserves spent cooldown");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void edgeLossStopsAsMiss(GameTestHelper h){
		ServerPlayer p=player(h,true);
		// Removes the floor under column 4 from z 4 to 8, so the player runs off an edge about 1.5
		// blocks ahead.
		for(int z=4;z<=8;z++)h.setBlock(4,0,z,Blocks.AIR);
		TaranCharge.activate(p);for(int i=0;i<10;i++)TaranCharge.tickPlayer(p);
		// Same manual stepping as clearRunEndsAsMiss but with the ground flag false, so only block
		// checks can detect the missing floor. Allows at most 3 dash ticks.
		for(int i=0;i<3&&TaranCharge.phase(p)==2;i++){var v=p.getDeltaMovement();p.setPos(p.position().add(v.x,0,v.z));p.setOnGround(false);TaranCharge.tickPlayer(p);}
		h.assertTrue(TaranCharge.phase(p)==3,"Unsupported edge stops the dash cleanly");
		h.assertTrue(TaranCharge.outcome(p)==3,"Falling from an edge is not a hit or wall impact");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void slabIsValidFootSupport(GameTestHelper h){
		ServerPlayer p=player(h,true);h.setBlock(4,0,2,net.minecraft.world.level.block.Blocks.SMOOTH_STONE_SLAB);
		// A bottom slab is half a block high, so y 0.5 puts the feet on its top surface.
		p.setPos(h.absoluteVec(new Vec3(4.5,.5,2.5)));p.setOnGround(false);
		h.assertTrue(TaranCharge.canCharge(p),"A slab directly under both feet supports bracing");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void raisedHalfStepNeverAllowsPenetration(GameTestHelper h){
		// The slab sits at feet level one block ahead, so only the lower half of the player's box
		// meets it.
		ServerPlayer p=player(h,true);h.setBlock(4,1,3,net.minecraft.world.level.block.Blocks.SMOOTH_STONE_SLAB);
		Vec3 safe=TaranCharge.safeMotion(p,new Vec3(0,0,1.05));
		// Finite, non-negative and short of the requested 1.05 rules out NaN, backward motion and
		// passing through.
		h.assertTrue(Double.isFinite(safe.z)&&safe.z>=0&&safe.z<1.05,"Raised slab clips movement without reversal or penetration");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void completedImpactCannotDamageTwice(GameTestHelper h){
		ServerPlayer p=player(h,true);var target=h.spawn(EntityType.HUSK,4.5f,1,4);TaranCharge.activate(p);
		for(int i=0;i<10;i++)TaranCharge.tickPlayer(p);
		// The husk's centre is at z 4; up to four dash steps are allowed to reach it.
		for(int i=0;i<4&&TaranCharge.phase(p)==2;i++){var v=p.getDeltaMovement();p.setPos(p.position().add(v.x,0,v.z));p.setOnGround(true);TaranCharge.tickPlayer(p);}
		h.assertTrue(TaranCharge.outcome(p)==1,"Fixture must produce a primary contact");float after=target.getHealth();
		// Fifteen extra ticks run through recovery after the hit.
		for(int i=0;i<15;i++)TaranCharge.tickPlayer(p);
		h.assertTrue(target.getHealth()==after,"Recovery ticks never repeat primary damage");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void pvpRulesAndCreativePlayersAreRespected(GameTestHelper h){
		// A second player from the same helper, with its own random UUID and connection.
		ServerPlayer p=player(h,true);var other=mockPlayer(h);NetworkRegistry.configureMockConnection(other.connection.getConnection());
		other.setGameMode(GameType.CREATIVE);
		h.assertFalse(TaranCharge.canHit(p,other),"Creative players are never valid charge targets");
		other.setGameMode(GameType.SURVIVAL);
		// Compared against the server's current setting, so the test passes whether PvP is on or
		// off.
		h.assertTrue(TaranCharge.canHit(p,other)==p.server.isPvpAllowed(),"Survival target follows the server PvP rule");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void secondaryImpactRequiresVisibilityAndHeight(GameTestHelper h){
		// Primary at z 3.3. hidden is two blocks farther along +Z behind a stone column at x 4, z
		// 4. high is three blocks above the floor.
		ServerPlayer p=player(h,true);var primary=h.spawn(EntityType.HUSK,4.5f,1,3.3f);
		var hidden=h.spawn(EntityType.HUSK,4.5f,1,5.3f);var high=h.spawn(EntityType.HUSK,5.5f,4,4.2f);
		for(int y=1;y<=3;y++)h.setBlock(4,y,4,Blocks.STONE);
		float hiddenHealth=hidden.getHealth(),highHealth=high.getHealth();
		TaranCharge.impact(p,primary,1,new Vec3(0,0,1));
		h.assertTrue(hidden.getHealth()==hiddenHealth,"Wall blocks secondary damage");
		// Full power with a clear forward direction, so only the wall and the height gap can stop
		// the secondary hits.
		h.assertTrue(high.getHealth()==highHealth,"Large height difference blocks secondary damage");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void armorIsEnchantableAndDurable(GameTestHelper h){
		for(var item:new Item[]{TaranItems.HELMET.get(),TaranItems.CHEST.get(),TaranItems.LEGS.get(),TaranItems.BOOTS.get()}){
			var stack=new ItemStack(item);
			// Checked on fresh unenchanted stacks, one per piece.
			h.assertTrue(stack.isEnchantable()&&stack.isDamageableItem(),"Armor supports vanilla enchantment and durability");
			h.assertTrue(stack.is(ItemTags.ARMOR_ENCHANTABLE),"Armor enchantment tag present");
		}
		h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void impactFrameMaterialMatchesAdvertisedProtection(GameTestHelper h){
		var material = TaranItems.MATERIAL.get();var defense=material.defense();
		// Defense values are read per armor type from the shared material.
		h.assertTrue(defense.get(ArmorItem.Type.HELMET)==4&&defense.get(ArmorItem.Type.CHESTPLATE)==9
			&&defense.get(ArmorItem.Type.LEGGINGS)==7&&defense.get(ArmorItem.Type.BOOTS)==4,
			"TARAN pieces provide the advertised 4/9/7/4 defense");
		h.assertTrue(Math.abs(material.toughness()-4)<.0001f,"TARAN material provides 4 toughness per piece");
		// The material stores 0.12 per piece; four pieces give the 48 percent the message names.
		h.assertTrue(Math.abs(material.knockbackResistance()-.12f)<.0001f,"TARAN full set provides 48 percent knockback resistance");
		var soundId=BuiltInRegistries.SOUND_EVENT.getKey(material.equipSound().value());
		// The equip sound is compared by registry key under the mivaren namespace.
		h.assertTrue(MivaRen.id("taran_equip").equals(soundId),"TARAN uses its dedicated Aegis equip sound");h.succeed();
	}
	@GameTest(templateNamespace="taranarmor",template="test_room") public static void impactFrameLocksKnockbackOnlyWhileBraced(GameTestHelper h){
		// Survival mode, so knockback affects the player.
		ServerPlayer p=player(h,true);p.setGameMode(GameType.SURVIVAL);
		// knockback(1, 1, 0) pushes toward −x with strength 1. During windup the horizontal
		// velocity must stay below 0.001 per axis.
		TaranCharge.activate(p);p.setDeltaMovement(Vec3.ZERO);p.knockback(1,1,0);
		h.assertTrue(p.getDeltaMovement().horizontalDistanceSqr()<1e-6,"Windup cancels incoming knockback");
		// After cancel the same push applies. With 0.48 resistance the strength is 0.52, so the
		// squared horizontal speed is about 0.27, well above 0.01.
		TaranCharge.cancel(p);p.setDeltaMovement(Vec3.ZERO);p.knockback(1,1,0);
		h.assertTrue(p.getDeltaMovement().horizontalDistanceSqr()>.01,"Idle TARAN does not keep hidden knockback immunity");h.succeed();
	}
	/**
	 * timeoutTicks 100 leaves room for the 61-tick delay below.
	 */
	@GameTest(templateNamespace="taranarmor",template="test_room",timeoutTicks=100) public static void impactFrameReducesActualDamageByChargePhase(GameTestHelper h){
		ServerPlayer p=player(h,true);p.setGameMode(GameType.SURVIVAL);
		var attacker=h.spawn(EntityType.HUSK,4.5f,1,6);var source=p.damageSources().mobAttack(attacker);
		// A newly placed server player has 60 ticks of spawn protection, which measureDamage does
		// not reset. Measuring at tick 61 avoids hurt being ignored.
		h.runAfterDelay(61,()->{
			// Every measurement uses the same source and the same 12 raw damage, so only the
			// charge phase changes between the three readings.
			float idleDamage=measureDamage(p,source,12);
			TaranCharge.activate(p);float windupDamage=measureDamage(p,source,12);
			for(int i=0;i<10;i++)TaranCharge.tickPlayer(p);
			h.assertTrue(TaranCharge.phase(p)==2,"Fixture reaches dash phase");
			float dashDamage=measureDamage(p,source,12);
			h.assertTrue(idleDamage>0,"Fixture deals armor-reduced baseline damage");
			// Ratios are taken against the idle result, so armor and difficulty scaling cancel
			// out. The 0.015 tolerance covers float rounding.
			h.assertTrue(Math.abs(windupDamage/idleDamage-.75f)<.015f,"Windup reduces actual post-armor damage by 25 percent");
			h.assertTrue(Math.abs(dashDamage/idleDamage-.65f)<.015f,"Dash reduces actual post-armor damage by 35 percent");
			TaranCharge.cancel(p);h.succeed();
		});
	}
	/**
	 * Returns the health one hit actually removes after all reductions. The result is capped at
	 * max health if the hit would kill.
	 */
	private static float measureDamage(ServerPlayer player,DamageSource source,float amount){
		// Full health first, so the previous hit does not carry over. invulnerableTime is cleared
		// so the hurt cooldown does not ignore back-to-back hits.
		player.setHealth(player.getMaxHealth());player.invulnerableTime=0;player.hurt(source,amount);
		return player.getMaxHealth()-player.getHealth();
	}
}
