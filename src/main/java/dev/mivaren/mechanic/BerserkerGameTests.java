package dev.mivaren.mechanic;

import com.mojang.authlib.GameProfile;

import dev.mivaren.MivaRen;
import dev.mivaren.config.BerserkerConfig;
import dev.mivaren.item.BerserkerArmorItem;
import dev.mivaren.network.BerserkerStatePayload;
import dev.mivaren.network.ModNetwork;
import dev.mivaren.registry.ModCreativeTabs;
import dev.mivaren.registry.ModItems;
import dev.mivaren.registry.ModSounds;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Actual-server acceptance tests for equipment state, armor stats, and weapon timing. */
@PrefixGameTestTemplate(false)
public final class BerserkerGameTests {
    private BerserkerGameTests() {}

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void swordDrawBufferCancelAndCooldown(GameTestHelper h) {
        ServerPlayer p = player(h); BerserkerCombat.action(p, false, 1);
        h.assertTrue(BerserkerCombat.snapshot(p).phase()==0, "No attack outside sword mode");
        ModNetwork.activate(p); h.assertTrue(BerserkerCombat.snapshot(p).phase()==1, "Shared G dispatcher starts draw");
        // The draw lasts 20 ticks. After 16 the phase must still be 1, and the earlier action call
        // with id 2 must neither start an attack nor stay buffered past the draw.
        BerserkerCombat.action(p, false, 2); advance(p,16); h.assertTrue(BerserkerCombat.snapshot(p).phase()==1, "Early input cannot skip draw");
        h.assertFalse(earned(p,"deployment"),"Drawing achievement waits for completed draw");
        // Two identical actions with id 3 are sent. Four more ticks complete the 20-tick draw, and
        // exactly one buffered attack (phase 3) should start.
        BerserkerCombat.action(p,false,3); BerserkerCombat.action(p,false,3); advance(p,4); h.assertTrue(BerserkerCombat.snapshot(p).phase()==3,"One buffered attack begins after draw"); h.assertTrue(earned(p,"deployment"),"Completed draw awards deployment");
        // After a 12-tick settle, a second input (id 4) and then a reverse input (id 5) are sent.
        // Only the later reverse, phase 4, may take the single buffer slot.
        advance(p,12); BerserkerCombat.action(p,false,4); BerserkerCombat.action(p,true,5); advance(p,4); h.assertTrue(BerserkerCombat.snapshot(p).phase()==4,"Only one buffered action; reverse from low pose");
        BerserkerCombat.toggle(p); h.assertTrue(BerserkerCombat.snapshot(p).phase()==4,"G cannot cancel committed swing recovery");
        // Sixty ticks let the swing end and sheathe. A cooldown above 300 shows that ending early
        // still charges recovery, and a toggle during cooldown must leave phase 0.
        advance(p,60); BerserkerStatePayload s=BerserkerCombat.snapshot(p); h.assertTrue(s.phase()==0&&s.cooldownTicks()>300,"Early end pays recovery"); BerserkerCombat.toggle(p); h.assertTrue(BerserkerCombat.snapshot(p).phase()==0,"G cannot bypass cooldown");
        p.discard(); h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void swordOwnsBothHandsWithoutChangingInventory(GameTestHelper h) {
        // The hitbox size is taken before drawing so later code can check that the sword mode
        // never scales player collision.
        ServerPlayer p=player(h); ItemStack main=new ItemStack(Items.NETHERITE_AXE), off=new ItemStack(Items.SHIELD); p.setItemInHand(InteractionHand.MAIN_HAND,main); p.setItemInHand(InteractionHand.OFF_HAND,off); p.startUsingItem(InteractionHand.OFF_HAND); float width=p.getBbWidth(), height=p.getBbHeight();
        BerserkerCombat.toggle(p); h.assertFalse(p.isUsingItem(),"Drawing releases an already raised shield");
        for (InteractionHand hand : InteractionHand.values()) {PlayerInteractEvent.RightClickItem e=new PlayerInteractEvent.RightClickItem(p,hand); NeoForge.EVENT_BUS.post(e); h.assertTrue(e.isCanceled(),"Both hands are locked on server");}
        Husk target=h.spawn(EntityType.HUSK,3,1,3); AttackEntityEvent melee=new AttackEntityEvent(p,target); NeoForge.EVENT_BUS.post(melee); h.assertTrue(melee.isCanceled(),"Hidden axe cannot attack");
        h.assertTrue(p.getMainHandItem()==main&&p.getOffhandItem()==off,"Stacks remain in actual inventory");
        // The chest slot is emptied three ticks into a heavy action, inside its windup, so that
        // the swing still has damage pending when the set breaks. The original stack objects,
        // compared by identity, must still be in the hands.
        advance(p,20); BerserkerCombat.action(p,true,1); advance(p,3); p.setItemSlot(EquipmentSlot.CHEST,ItemStack.EMPTY); advance(p,1); h.assertFalse(BerserkerCombat.occupied(p),"Unequip interrupts pending damage and unlocks items"); h.assertTrue(BerserkerCombat.snapshot(p).cooldownTicks()>0,"Unequip does not erase recovery"); h.assertTrue(p.getBbWidth()==width&&p.getBbHeight()==height,"No gameplay scaling"); h.assertTrue(p.getMainHandItem()==main&&p.getOffhandItem()==off,"No restoration of stale stacks"); target.discard(); p.discard(); h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void swordHitsOnceOnArcAndCannotPassWall(GameTestHelper h) {
        // The husk has no AI or gravity, 200 health and 0 armor, so each hit lowers health by the
        // exact configured damage. It sits 1.65 blocks along +Z, which is the facing at yaw 0.
        ServerPlayer p=player(h); Husk target=h.spawn(EntityType.HUSK,4,1,4); target.setNoAi(true); target.setNoGravity(true); target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200); target.getAttribute(Attributes.ARMOR).setBaseValue(0); target.setHealth(200); target.setPos(p.position().add(0,0,1.65));
        // Three ticks into the windup there is no damage. By tick 16 the swing has hit once for 25
        // (200 -> 175), so a swept cut must not land twice.
        BerserkerCombat.toggle(p); advance(p,20); BerserkerCombat.action(p,false,1); advance(p,3); h.assertTrue(target.getHealth()==200,"No damage on click or windup"); advance(p,13); h.assertTrue(Math.abs(target.getHealth()-175)<0.01,"One primary hit from one swept cut; health="+target.getHealth());
        // Invulnerability frames are cleared so a second hit could register. The 3-wide, 4-high
        // stone wall sits one block ahead, between the player and the target at 1.65.
        target.invulnerableTime=0; target.setHealth(200); target.setPos(p.position().add(0,0,1.65)); advance(p,16); BlockPos wall=BlockPos.containing(p.position().add(0,0,1)); for(int x=-1;x<=1;x++) for(int y=0;y<4;y++) h.getLevel().setBlockAndUpdate(wall.offset(x,y,0),Blocks.STONE.defaultBlockState());
        // The heavy swing runs 23 ticks, through its whole damage window, and the target must stay
        // at 200.
        BerserkerCombat.action(p,true,2); advance(p,23); h.assertTrue(target.getHealth()==200,"Neither the slab nor inflated hit area damages through a wall"); h.assertFalse(earned(p,"strike"),"Blocked heavy swing cannot award a hit milestone");
        // Reads the private STATES map by reflection because blade-on-wall contact is held only in
        // the per-player state, keyed by player UUID. Renaming STATES or the blockContact field
        // breaks this test at runtime, not at compile time.
        try { Field field=BerserkerCombat.class.getDeclaredField("STATES"); field.setAccessible(true); Object state=((Map<?,?>)field.get(null)).get(p.getUUID()); Field contacted=state.getClass().getDeclaredField("blockContact"); contacted.setAccessible(true); h.assertTrue(contacted.getBoolean(state),"Actual blade/wall contact produces one cosmetic confirmation"); h.assertTrue(h.getLevel().getBlockState(wall).is(Blocks.STONE),"Contact never destroys the wall");}catch(ReflectiveOperationException ex){throw new AssertionError(ex);} target.discard(); p.discard(); h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void swordExpiresAndCooldownCannotBeReset(GameTestHelper h) {
        // The active window is counted only once the 20-tick draw ends. After the timeout,
        // spamming toggle for 18 ticks must leave exactly cooldown-18. The final toggle and 50
        // ticks check that ending during the draw returns to phase 0.
        ServerPlayer p=player(h); BerserkerCombat.toggle(p); advance(p,20); int duration=BerserkerConfig.duration(); int cooldown=BerserkerConfig.cooldown(); h.assertTrue(BerserkerCombat.snapshot(p).activeTicks()==duration,"Combat window starts after draw"); advance(p,duration); h.assertTrue(BerserkerCombat.snapshot(p).phase()==6,"Timeout sheathes without another click"); h.assertTrue(BerserkerCombat.snapshot(p).cooldownTicks()==cooldown,"Timeout pays full configured cooldown"); advance(p,18); for(int i=0;i<8;i++) BerserkerCombat.toggle(p); h.assertTrue(BerserkerCombat.snapshot(p).cooldownTicks()==cooldown-18,"G cannot restart or reduce cooldown"); advance(p,cooldown-18); BerserkerCombat.toggle(p); h.assertTrue(BerserkerCombat.snapshot(p).phase()==1,"New use becomes possible after recovery"); BerserkerCombat.toggle(p); advance(p,50); h.assertTrue(BerserkerCombat.snapshot(p).phase()==0,"Ending during draw leaves no stuck hand state"); p.discard(); h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void swordSecondaryTargetsReceiveReducedDamage(GameTestHelper h) {
        ServerPlayer p=player(h); Husk first=h.spawn(EntityType.HUSK,3,1,3); Husk second=h.spawn(EntityType.HUSK,4,1,4); for(Husk target:List.of(first,second)){target.setNoAi(true); target.setNoGravity(true); target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200); target.getAttribute(Attributes.ARMOR).setBaseValue(0); target.setHealth(200); target.setPos(p.position().add(0,0,1.65));}
        // The two husks share one position, so either may be primary. One loses 25 and the other
        // 12.5, which is half of the primary hit.
        BerserkerCombat.toggle(p); advance(p,20); BerserkerCombat.action(p,false,1); advance(p,16); float a=200-first.getHealth(),b=200-second.getHealth(); h.assertTrue((Math.abs(a-25)<.01&&Math.abs(b-12.5)<.01)||(Math.abs(a-12.5)<.01&&Math.abs(b-25)<.01),"Exactly one primary and one half-strength secondary contact: "+a+", "+b); first.discard(); second.discard(); p.discard(); h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void reverseAndCleaveKeepDamageWindowsAfterRigChanges(GameTestHelper h) {
        ServerPlayer p=player(h); Husk target=h.spawn(EntityType.HUSK,4,1,4); target.setNoAi(true); target.setNoGravity(true); target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200); target.getAttribute(Attributes.ARMOR).setBaseValue(0); BerserkerCombat.toggle(p); advance(p,20);
        // The attacks run in the order light (phase 3), reverse (phase 4) and cleave (phase 5),
        // each chained straight away. The check runs one tick before the BerserkerMotion active
        // start and again after the full duration. Cleave deals 35 (200 -> 165) and the others 25.
        for(int i=0;i<3;i++){target.setHealth(200); target.invulnerableTime=0; target.setPos(p.position().add(0,0,1.65)); BerserkerCombat.action(p,i==2,i+1); BerserkerStatePayload state=BerserkerCombat.snapshot(p); int phase=i==0?3:i==1?4:5; h.assertTrue(state.phase()==phase,"Immediate chain keeps the expected attack"); int windup=(int)BerserkerMotion.activeStart(phase,state.source()); advance(p,windup-1); h.assertTrue(target.getHealth()==200,"No damage in windup, phase="+phase); advance(p,BerserkerMotion.duration(phase,state.source())-windup+1); h.assertTrue(Math.abs(target.getHealth()-(i==2?165:175))<.01,"One configured edge hit, phase="+phase+", health="+target.getHealth()); h.assertTrue(earned(p,"strike")==(i==2),"Heavy hit milestone is awarded only on successful CLEAVE");}
        // Ten more ticks with health and invulnerability reset prove the settle after the cleave
        // has no damage window.
        target.invulnerableTime=0; target.setHealth(200); advance(p,10); h.assertTrue(target.getHealth()==200,"Settling motion cannot add another hit"); target.discard(); p.discard(); h.succeed();
    }

    /**
     * Returns false when the advancement id is missing, so a negative assertion on a milestone
     * also passes if the advancement file fails to load.
     */
    private static boolean earned(ServerPlayer p,String milestone){AdvancementHolder a=p.server.getAdvancements().get(MivaRen.id("aegis/berserker/"+milestone));return a!=null&&p.getAdvancements().getOrStartProgress(a).isDone();}
    /**
     * Drives BerserkerCombat.tick directly, so test time is counted in combat ticks, not world
     * ticks. Attack windows, draw time and cooldown all advance only through this call.
     */
    private static void advance(ServerPlayer p, int count) { for (int i = 0; i < count; i++) BerserkerCombat.tick(p); }


    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void revisedSwingTracksAimDuringWindup(GameTestHelper h) {
        ServerPlayer p=player(h); Husk oldTarget=h.spawn(EntityType.HUSK,3,1,3), newTarget=h.spawn(EntityType.HUSK,4,1,4);
        for(Husk target:List.of(oldTarget,newTarget)){target.setNoAi(true);target.setNoGravity(true);target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);target.getAttribute(Attributes.ARMOR).setBaseValue(0);target.setHealth(200);}
        // The yaw turns from 0 (+Z) to 90 (-X) after the windup starts, so the hit must follow the
        // current aim: the target at -X takes 25 and the old target at +Z takes nothing.
        oldTarget.setPos(p.position().add(0,0,1.65)); newTarget.setPos(p.position().add(-1.65,0,0)); BerserkerCombat.toggle(p); advance(p,20); BerserkerCombat.action(p,false,1); advance(p,3); h.assertTrue(oldTarget.getHealth()==200&&newTarget.getHealth()==200,"Windup remains non-damaging"); p.setYRot(90); advance(p,13); h.assertTrue(oldTarget.getHealth()==200,"Sword cannot hit the abandoned aim direction"); h.assertTrue(Math.abs(newTarget.getHealth()-175)<.01,"Revised hand arc hits once toward current aim"); oldTarget.discard(); newTarget.discard(); p.discard(); h.succeed();
    }

    private static ServerPlayer player(GameTestHelper h) {
        // A random UUID per call keeps each test's player, and its entry in the per-player combat
        // state, apart from players left over by other tests.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "berserker-test"), false);
        ServerPlayer player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel must wrap the connection before NetworkRegistry configures it, so
        // that payload sends from ModNetwork during the test have a live channel to write to.
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(h.absoluteVec(new Vec3(4.5, 1.0, 2.5)));
        player.setYRot(0f); player.setXRot(0f); player.setOnGround(true);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.BERSERKER_HELMET.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BERSERKER_CHESTPLATE.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.BERSERKER_LEGGINGS.get()));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BERSERKER_BOOTS.get()));
        return player;
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void visualArmorRegistrationAndEquipment(GameTestHelper h) {
        Item[] items = {ModItems.BERSERKER_HELMET.get(), ModItems.BERSERKER_CHESTPLATE.get(),
                ModItems.BERSERKER_LEGGINGS.get(), ModItems.BERSERKER_BOOTS.get()};
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        List<TagKey<Item>> tags = List.of(ItemTags.HEAD_ARMOR_ENCHANTABLE, ItemTags.CHEST_ARMOR_ENCHANTABLE,
                ItemTags.LEG_ARMOR_ENCHANTABLE, ItemTags.FOOT_ARMOR_ENCHANTABLE);
        CreativeModeTab tab = ModCreativeTabs.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(h.getLevel().enabledFeatures(), true,
                h.getLevel().registryAccess()));
        ArmorStand stand = h.spawn(EntityType.ARMOR_STAND, 2, 1, 2);
        float width = stand.getBbWidth(), height = stand.getBbHeight();
        // The defense values for head, chest, legs and feet are 4, 9, 7 and 4, which add up to the
        // 24 armor checked below. Toughness is 3.5 per piece, so four pieces give 14.
        int[] defense = {4, 9, 7, 4};
        for (int i = 0; i < items.length; i++) {
            ArmorItem item = (ArmorItem) items[i];
            ItemStack stack = new ItemStack(items[i]);
            h.assertTrue(item.getEquipmentSlot() == slots[i], "Correct equipment slot");
            h.assertTrue(item.getDefense() == defense[i] && item.getToughness() == 3.5f, "Authored offensive heavy plate stats");
            h.assertTrue(item.getEquipSound().value() == ModSounds.BERSERKER_EQUIP.get(), "Every armor piece uses the registered Berserker equip event");
            h.assertTrue(stack.is(ItemTags.ARMOR_ENCHANTABLE) && stack.is(tags.get(i)), "Vanilla armor tags");
            h.assertTrue(item.isValidRepairItem(stack, new ItemStack(Items.NETHERITE_INGOT)), "Baseline netherite repair");
            // Contents are built once above. A count of exactly 1 catches the same item being
            // added to the tab twice.
            h.assertTrue(tab.getDisplayItems().stream().filter(s -> s.is(item)).count() == 1L, "Creative entry appears once");
            stand.setItemSlot(slots[i], stack);
            h.assertTrue(stand.getItemBySlot(slots[i]).is(items[i]), "Server equips item");
        }
        h.assertTrue(BerserkerArmorItem.hasFullSet(stand), "Full set detected");
        // One tick applies the equipment attribute modifiers before the attribute values are read.
        stand.tick();
        h.assertTrue(Math.abs(stand.getAttributeValue(Attributes.ARMOR) - 24.0) < 0.001, "Actual equipped full set provides 24 armor");
        h.assertTrue(Math.abs(stand.getAttributeValue(Attributes.ARMOR_TOUGHNESS) - 14.0) < 0.001, "Full-set toughness sums to 14");
        h.assertTrue(Math.abs(stand.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) - 0.4) < 0.001, "Full-set knockback resistance is 40 percent");
        // Dimensions are refreshed before the compare, so any scaling tied to the full set would
        // show up in the hitbox.
        stand.refreshDimensions();
        h.assertTrue(stand.getBbHeight() == height && stand.getBbWidth() == width, "Visual scaling does not modify collision");
        stand.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        h.assertFalse(BerserkerArmorItem.hasFullSet(stand), "Taking off a part clears visual full-set state");
        for (String suffix : new String[] {"helmet", "chestplate", "leggings", "boots"})
            h.assertTrue(h.getLevel().getRecipeManager().byKey(MivaRen.id("berserker_" + suffix)).isPresent(), "Reworked Berserker smithing recipes load");
        h.succeed();
    }
}
