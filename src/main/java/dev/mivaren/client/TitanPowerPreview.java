/*
 * Runs a scripted client-side QA pass of the TITAN armor, and does nothing unless the JVM property
 * aegis.titan.power-preview is true. The tick handler goes from the title screen into a fresh flat
 * creative world, equips all four TITAN pieces on the integrated server and opens PowerScreen.
 * That screen checks toggle behavior, poses the player in several views and saves screenshots on
 * fixed ticks. It then builds a small stage and sets worldStage, after which the handler times
 * in-world shots and stops the client.
 */
package dev.mivaren.client;

import com.mojang.logging.LogUtils;

import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.network.TitanStatePayload;
import dev.mivaren.registry.ModItems;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** QA-only automated exercise of the real abilities; disabled unless the explicit JVM switch is present. */
@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class TitanPowerPreview {
    /**
     * started and opened keep world creation and armor setup one-shot; worldStage, set by
     * PowerScreen, switches the handler to the in-world sequence counted by worldTicks.
     */
    private static boolean started; private static boolean opened; private static boolean worldStage; private static int worldTicks;

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a system property, so the run needs
        // -Daegis.titan.power-preview=true.
        if (!Boolean.getBoolean("aegis.titan.power-preview")) return;
        Minecraft mc = Minecraft.getInstance();
        if (worldStage) {
            worldTicks++;
            if (mc.player != null) {
                // Pins yaw 180 and pitch 0 each tick, previous-frame fields included, so
                // partial-tick interpolation renders the same pose.
                mc.player.setYRot(180F); mc.player.yBodyRot = mc.player.yBodyRotO = mc.player.yHeadRot = mc.player.yHeadRotO = 180F; mc.player.setXRot(0F); mc.player.xRotO = 0F;
                // The presses at 35 and 135 bracket the shots: the world shot at 80 and the
                // first-person shot at 120 follow the first press, and the normal-world shot at
                // 175 follows the second.
                if (worldTicks == 35) TitanPowerClient.consumeAbilityKey(mc);
                if (worldTicks == 100) { mc.options.setCameraType(CameraType.FIRST_PERSON); mc.options.hideGui = false; }
                if (worldTicks == 120) Screenshot.grab(mc.gameDirectory, "titan-power-first-person.png", mc.getMainRenderTarget(), c -> LogUtils.getLogger().info("TITAN_POWER_QA: {}", c.getString()));
                if (worldTicks == 125) { mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); mc.options.hideGui = true; }
                if (worldTicks == 135) TitanPowerClient.consumeAbilityKey(mc);
                if (worldTicks == 80 || worldTicks == 175) Screenshot.grab(mc.gameDirectory, worldTicks == 80 ? "titan-power-world.png" : "titan-normal-world.png", mc.getMainRenderTarget(), c -> LogUtils.getLogger().info("TITAN_POWER_QA: {}", c.getString()));
            }
            // Sits outside the player check so the client still stops at 195 if the player is
            // gone.
            if (worldTicks == 195) mc.stop();
            return;
        }
        // Waits for any loading overlay to clear before skipping the first-launch accessibility
        // screen.
        if (mc.screen instanceof AccessibilityOnboardingScreen && mc.getOverlay() == null) { mc.options.onboardAccessibility = false; mc.setScreen(new TitleScreen()); }
        if (!started && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
            started = true; mc.options.pauseOnLostFocus = false; mc.options.guiScale().set(2); mc.options.renderDistance().set(3); mc.options.simulationDistance().set(5); mc.options.tutorialStep = TutorialSteps.NONE;
            // The millisecond timestamp gives each run a new save name; the fixed seed, flat
            // preset and peaceful creative settings keep the scene repeatable.
            mc.createWorldOpenFlows().createFreshLevel("titan-power-qa-" + System.currentTimeMillis(), new LevelSettings("TITAN powered design QA", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT), new WorldOptions(4821L, false, false), r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), mc.screen);
        }
        if (!opened && mc.player != null && mc.player.tickCount > 35) {
            opened = true;
            mc.getSingleplayerServer().execute(() -> { ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                p.setItemSlot(EquipmentSlot.HEAD,new ItemStack(ModItems.TITAN_HELMET.get())); p.setItemSlot(EquipmentSlot.CHEST,new ItemStack(ModItems.TITAN_CHESTPLATE.get())); p.setItemSlot(EquipmentSlot.LEGS,new ItemStack(ModItems.TITAN_LEGGINGS.get())); p.setItemSlot(EquipmentSlot.FEET,new ItemStack(ModItems.TITAN_BOOTS.get())); });
            // Opens at once, before the queued server task may have run; the tick-30 checks and
            // the drawing both wait on fullSet, so they act only once the client sees all four
            // pieces.
            mc.setScreen(new PowerScreen());
        }
    }

    private static final class PowerScreen extends Screen {
        int ticks; Input originalInput;
        PowerScreen(){ super(Component.literal("TITAN powered form QA")); }
        @Override protected void init(){ originalInput = minecraft.player.input; minecraft.player.input = new Input(){ @Override public void tick(boolean slow, float speed){
                // Ignores real keys: sneak holds for ticks 230 to 274 and forward impulse is 0.65
                // for 330 to 364, matching the crouching shot at 255 and the walking shot at 355.
                shiftKeyDown = ticks >= 230 && ticks < 275; forwardImpulse = ticks >= 330 && ticks < 365 ? 0.65F : 0F; }}; }
        @Override public boolean isPauseScreen(){ return false; }
        /**
         * Runs when the screen is replaced, including at tick 440. It restores the real input and
         * clears the captured form. The null check covers a close before init stored an input.
         */
        @Override public void removed(){ if (minecraft.player != null && originalInput != null) minecraft.player.input = originalInput; TitanPowerClient.captureForm(false); super.removed(); }
        @Override public void tick(){ ticks++;
            // At tick 30, with the full set on, each failure throws IllegalStateException. The
            // first key press must be consumed yet leave the player inactive, with first-person
            // camera, dimensions and armor value unchanged. A second press must still leave it
            // inactive in first person. After a third press, the helmet is removed and tick(null)
            // must leave it inactive, and a press with the partial suit must not be consumed. The
            // helmet and the old camera are then restored and PASS is logged.
            if (ticks == 30 && TitanPowerClient.fullSet(minecraft.player)) { LocalPlayer p=minecraft.player; EntityDimensions size=p.getDimensions(p.getPose()); int armor=p.getArmorValue(); CameraType old=minecraft.options.getCameraType(); minecraft.options.setCameraType(CameraType.FIRST_PERSON); TitanPowerClient.captureForm(false); if (!TitanPowerClient.consumeAbilityKey(minecraft) || TitanPowerClient.active(p)) throw new IllegalStateException("TITAN must prepare before power mode"); if (minecraft.options.getCameraType() != CameraType.FIRST_PERSON) throw new IllegalStateException("TITAN changed the selected first-person camera"); if (!size.equals(p.getDimensions(p.getPose()))) throw new IllegalStateException("Design changed hitbox"); if (p.getArmorValue() != armor) throw new IllegalStateException("Design changed protection"); TitanPowerClient.consumeAbilityKey(minecraft); if (TitanPowerClient.active(p) || minecraft.options.getCameraType() != CameraType.FIRST_PERSON) throw new IllegalStateException("Toggle off restore failed"); TitanPowerClient.consumeAbilityKey(minecraft); ItemStack saved=p.getItemBySlot(EquipmentSlot.HEAD); p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY); TitanPowerClient.tick(null); if (TitanPowerClient.active(p) || minecraft.options.getCameraType() != CameraType.FIRST_PERSON) throw new IllegalStateException("Removing helmet did not reset preview"); if (TitanPowerClient.consumeAbilityKey(minecraft)) throw new IllegalStateException("Partial suit claimed ability key"); p.setItemSlot(EquipmentSlot.HEAD, saved); minecraft.options.setCameraType(old); LogUtils.getLogger().info("TITAN_POWER_QA: toggle, camera restore, missing item, equipment reset, unchanged hitbox/protection PASS"); }
            if (ticks==55) minecraft.getToasts().clear();
            // Shot ticks fall inside render windows: comparison at 75 is under 100, helmet at 190
            // is in the detail window 160 to 229, and the punch shots at 385, 405 and 425 are in
            // the combat window 375 to 434.
            String shot = switch(ticks){case 75->"comparison";case 130->"turnaround";case 190->"helmet";case 255->"crouching";case 310->"head-turn";case 355->"walking";case 385->"punch-left";case 405->"punch-right";case 425->"finisher";default->null;};
            if (shot != null) Screenshot.grab(minecraft.gameDirectory,"titan-power-"+shot+".png", minecraft.getMainRenderTarget(),c->LogUtils.getLogger().info("TITAN_POWER_QA: {}",c.getString()));
            // On the server: time is set to 6000, a 15 by 15 smooth stone floor is laid at y 79
            // from -7 to 7, iron, polished andesite and iron are stacked at x 3 from y 80 to 82,
            // and the player is moved to the floor center. worldStage is set so the next client
            // tick enters the world sequence.
            if (ticks==440){ minecraft.setScreen(null); minecraft.options.hideGui=true; minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT); minecraft.getSingleplayerServer().execute(() -> { ServerPlayer p = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID()); ServerLevel level=p.serverLevel(); level.setDayTime(6000L); for(int x=-7;x<=7;x++) for(int z=-7;z<=7;z++) level.setBlockAndUpdate(new BlockPos(x,79,z),Blocks.SMOOTH_STONE.defaultBlockState()); for(int y=80;y<83;y++) level.setBlockAndUpdate(new BlockPos(3,y,0),y==81?Blocks.POLISHED_ANDESITE.defaultBlockState():Blocks.IRON_BLOCK.defaultBlockState()); p.teleportTo(.5,80,.5); }); worldStage=true; }
        }
        /**
         * Draws the background and captions; only with the full set on does it render the player,
         * in 2 views before tick 100 (normal, then powered) or 3 powered views after. Views sit at
         * width*(2i+1)/(2*views), so width 480 with 3 views gives x 80, 240 and 400. Outside the
         * detail window the scale is (height-125)/3.4, so height 300 gives about 51.5. In combat
         * each view gets its own state payload. The finally block clears that payload, the
         * captured form and the forced rotations even if rendering throws.
         */
        @Override public void render(GuiGraphics g,int mouseX,int mouseY,float partial){ g.fill(0,0,width,height,0xFF333C3F); g.drawString(font,"AEGIS ARMORY / TITAN",24,17,0xE0DDD1,false); g.drawString(font,"POWERED REDESIGN / ACTUAL GAME RENDER",24,32,0xC5BC9E,false); LocalPlayer p=minecraft.player; if(!TitanPowerClient.fullSet(p))return; float oldY=p.getYRot(),oldBody=p.yBodyRot,oldBodyO=p.yBodyRotO,oldHead=p.yHeadRot,oldHeadO=p.yHeadRotO,oldPitch=p.getXRot(),oldPitchO=p.xRotO; p.setYRot(180F); p.yBodyRotO=180F; p.yBodyRot=180F; p.yHeadRotO=180F; p.yHeadRot=180F; p.setXRot(0F); p.xRotO=0F; boolean comparison=ticks<100; boolean detail=ticks>=160&&ticks<230; boolean combat=ticks>=375&&ticks<435; float scale=detail?(height-210)/.95F:(height-125)/3.4F; int views=comparison?2:3; try{for(int i=0;i<views;i++){ boolean powered=!comparison||i==1; TitanPowerClient.captureForm(powered); int x=width*(i*2+1)/(views*2); float y=detail?height*.30F+scale*3F:height-66; float yaw=combat?35F:comparison?0F:(detail?new float[]{0,38,90}:new float[]{0,55,180})[i]; if(ticks>=275&&ticks<330){p.yHeadRot=p.yHeadRotO=180F+new float[]{-50,0,50}[i];p.setXRot(new float[]{20,-25,20}[i]);p.xRotO=p.getXRot();} if(combat) ClientTitanState.accept(new dev.mivaren.network.TitanStatePayload(p.getId(),true,1F,100,0,(byte)(ticks<395?1:ticks<415?2:7),new int[]{690,400,160}[i],1000,-1,1,(byte)0,0,(byte)1)); InventoryScreen.renderEntityInInventory(g,x,y,scale,new Vector3f(),new Quaternionf().rotateZ(3.1415927F).rotateY((float)Math.toRadians(yaw)),null,p); String label=combat?new String[]{"WINDUP","CONTACT","RECOVERY"}[i]:comparison?(i==0?"NORMAL / COMPACT":"POWERED / 3 BLOCKS"):(detail?new String[]{"FRONT","THREE-QUARTER","PROFILE"}:new String[]{"FRONT","THREE-QUARTER","BACK"})[i]; g.drawCenteredString(font,label,x,detail?70:height-49,0xC2C9C5);} } finally { if(combat) ClientTitanState.accept(new dev.mivaren.network.TitanStatePayload(p.getId(),false,0F,0,0,(byte)0,0,0,-1,0,(byte)0,0,(byte)1)); TitanPowerClient.captureForm(false);p.setYRot(oldY);p.yBodyRot=oldBody;p.yBodyRotO=oldBodyO;p.yHeadRot=oldHead;p.yHeadRotO=oldHeadO;p.setXRot(oldPitch);p.xRotO=oldPitchO; }}
    }
}
