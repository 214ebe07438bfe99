/*
 * Hides player skin overlay parts under covering armor for one render and puts them back
 * afterwards. beforePlayer runs at LOWEST priority: it first restores any snapshot still pending
 * for the renderer, then calls AuraSkinVisibility.apply, then tests the head, chest and leg stacks
 * against lists of items and item types. If any piece matches, it stores a snapshot of the
 * PlayerModel flags in SAVED, clears overlay flags, and sets skip-draw flags for the
 * parallax-group sets and for flamethrower hands. afterPlayer runs at HIGHEST priority and
 * restores the snapshot, then the aura state, unwinding in reverse order.
 */
package dev.mivaren.client;

import com.raltaro.livingforge.SymbioteArmorItem;

import dev.mivaren.registry.ModItems;
import dev.mivaren.steamworks.FacelessBroadcasterArmorItem;
import dev.mivaren.steamworks.SteamworksArmorItem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class GravitonPlayerVisibilityEvents
{
    /**
     * The map is keyed by renderer identity, so each renderer instance holds at most one pending
     * snapshot, kept only from a Pre until its Post.
     */
    private static final Map<PlayerRenderer, VisibilitySnapshot> SAVED = new IdentityHashMap<>();

    private GravitonPlayerVisibilityEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforePlayer(RenderPlayerEvent.Pre event)
    {
        PlayerRenderer renderer = event.getRenderer();
        // A leftover entry means an earlier Pre had no matching Post for this renderer. Restoring
        // it first stops the new snapshot from capturing already-hidden parts as its baseline.
        VisibilitySnapshot dangling = SAVED.remove(renderer);
        if (dangling != null) dangling.restore((PlayerModel<?>)renderer.m_7200_());
        // Aura parts are hidden first and shown again last, so the snapshot below nests inside.
        AuraSkinVisibility.apply((PlayerModel<?>)renderer.m_7200_(), event.getEntity());
        // helmet matches the graviton, living-forge, titan and flamethrower helmets and any
        // SymbioteArmorItem. The parallax group is ORed in after it is computed.
        boolean helmet = event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.GRAVITON_HELMET.get())
                || event.getEntity().m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof SymbioteArmorItem;
        helmet |= event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.LIVING_FORGE_HELMET.get());
        helmet |= event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.TITAN_HELMET.get());
        helmet |= event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.FLAMETHROWER_HELMET.get());
        // The parallax group (parallax, rocket and berserker helmets, plus any Steamworks or
        // FacelessBroadcaster armor item) also needs the head and hat skip-draw flags set below.
        // Folding it into helmet hides the hat overlay for these too.
        boolean parallaxHelmet = event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.PARALLAX_HELMET.get());
        parallaxHelmet |= event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.ROCKET_HELMET.get());
        parallaxHelmet |= event.getEntity().m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.BERSERKER_HELMET.get());
        parallaxHelmet |= event.getEntity().m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof SteamworksArmorItem
                || event.getEntity().m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof FacelessBroadcasterArmorItem;
        helmet |= parallaxHelmet;
        // The chest lists mirror the head lists, except that the parallax chest group also
        // includes COMMANDER_CHESTPLATE.
        boolean chestplate = event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.GRAVITON_CHESTPLATE.get())
                || event.getEntity().m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof SymbioteArmorItem;
        chestplate |= event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.LIVING_FORGE_CHESTPLATE.get());
        chestplate |= event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.TITAN_CHESTPLATE.get());
        chestplate |= event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.FLAMETHROWER_CHESTPLATE.get());
        boolean parallaxChestplate = event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.PARALLAX_CHESTPLATE.get());
        parallaxChestplate |= event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.ROCKET_CHESTPLATE.get());
        parallaxChestplate |= event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.COMMANDER_CHESTPLATE.get());
        parallaxChestplate |= event.getEntity().m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.BERSERKER_CHESTPLATE.get());
        parallaxChestplate |= event.getEntity().m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof SteamworksArmorItem
                || event.getEntity().m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof FacelessBroadcasterArmorItem;
        chestplate |= parallaxChestplate;
        // The leg lists match the chest lists, including COMMANDER_LEGGINGS in the parallax group.
        boolean leggings = event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.GRAVITON_LEGGINGS.get())
                || event.getEntity().m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof SymbioteArmorItem;
        leggings |= event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.LIVING_FORGE_LEGGINGS.get());
        leggings |= event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.TITAN_LEGGINGS.get());
        leggings |= event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.FLAMETHROWER_LEGGINGS.get());
        boolean parallaxLeggings = event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.PARALLAX_LEGGINGS.get());
        parallaxLeggings |= event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.ROCKET_LEGGINGS.get());
        parallaxLeggings |= event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.COMMANDER_LEGGINGS.get());
        parallaxLeggings |= event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(ModItems.BERSERKER_LEGGINGS.get());
        parallaxLeggings |= event.getEntity().m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof SteamworksArmorItem
                || event.getEntity().m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof FacelessBroadcasterArmorItem;
        leggings |= parallaxLeggings;
        // When no slot matches, no snapshot is stored, so afterPlayer only undoes the aura step
        // for this renderer.
        if (!helmet && !chestplate && !leggings) return;

        PlayerModel<?> model = (PlayerModel<?>)renderer.m_7200_();
        // The snapshot is taken after the aura step but before any flag below changes. Restore
        // therefore returns the post-aura values, and AuraSkinVisibility.restore then unwinds the
        // rest.
        SAVED.put(renderer, VisibilitySnapshot.capture(model));
        applyCoveredLayers(model, helmet, chestplate, leggings);
        // This applies whenever FlamethrowerClient.ownsHands is true, whichever pieces matched:
        // both arm skip-draw flags are set and both sleeves are hidden.
        if (FlamethrowerClient.ownsHands(event.getEntity())) {
            model.f_102812_.f_233556_ = model.f_102811_.f_233556_ = true;
            model.f_103374_.f_104207_ = model.f_103375_.f_104207_ = false;
        }
        // Parallax-group pieces set skip-draw on the parts they replace: head and hat for the
        // helmet, body and both arms for the chest, and both legs for the leggings. Every flag
        // written in this method is among the thirteen the snapshot captures, so the Post restore
        // undoes all of them.
        if (parallaxHelmet) {
            model.f_102809_.f_233556_ = model.f_102808_.f_233556_ = true;
        }
        if (parallaxChestplate) {
            model.f_102810_.f_233556_ = model.f_102812_.f_233556_ = model.f_102811_.f_233556_ = true;
        }
        if (parallaxLeggings) {
            model.f_102814_.f_233556_ = model.f_102813_.f_233556_ = true;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterPlayer(RenderPlayerEvent.Post event)
    {
        // Removing the entry rather than reading it leaves SAVED empty for this renderer, so the
        // next Pre finds nothing dangling.
        VisibilitySnapshot snapshot = SAVED.remove(event.getRenderer());
        if (snapshot != null) snapshot.restore((PlayerModel<?>)event.getRenderer().m_7200_());
        // Runs even when no snapshot was saved, matching the unconditional apply in beforePlayer.
        AuraSkinVisibility.restore((PlayerModel<?>)event.getRenderer().m_7200_());
    }

    /**
     * Only ever sets flags to false, so a part already hidden stays hidden. The chestplate case
     * covers the jacket and both sleeves, and the leggings case covers both pants.
     */
    static void applyCoveredLayers(PlayerModel<?> model, boolean helmet, boolean chestplate, boolean leggings)
    {
        if (helmet) model.f_102809_.f_104207_ = false;
        if (chestplate) {
            model.f_103378_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
        }
        if (leggings) {
            model.f_103376_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;
        }
    }

    /**
     * One component per flag that beforePlayer can change: six overlay flags and seven skip-draw
     * flags.
     */
    private record VisibilitySnapshot(
            boolean hat,
            boolean jacket,
            boolean rightSleeve,
            boolean leftSleeve,
            boolean rightPants,
            boolean leftPants,
            boolean headSkipDraw,
            boolean hatSkipDraw,
            boolean bodySkipDraw,
            boolean rightArmSkipDraw,
            boolean leftArmSkipDraw,
            boolean rightLegSkipDraw,
            boolean leftLegSkipDraw)
    {
        /**
         * capture and restore must pair each component with the same part field. A mismatch would
         * move one part's flag onto another.
         */
        private static VisibilitySnapshot capture(PlayerModel<?> model)
        {
            return new VisibilitySnapshot(
                    model.f_102809_.f_104207_,
                    model.f_103378_.f_104207_,
                    model.f_103375_.f_104207_,
                    model.f_103374_.f_104207_,
                    model.f_103377_.f_104207_,
                    model.f_103376_.f_104207_,
                    model.f_102808_.f_233556_,
                    model.f_102809_.f_233556_,
                    model.f_102810_.f_233556_,
                    model.f_102811_.f_233556_,
                    model.f_102812_.f_233556_,
                    model.f_102813_.f_233556_,
                    model.f_102814_.f_233556_);
        }

        /**
         * Writes every component back unconditionally, so any change made to these flags during
         * the render is overwritten.
         */
        private void restore(PlayerModel<?> model)
        {
            model.f_102809_.f_104207_ = this.hat;
            model.f_103378_.f_104207_ = this.jacket;
            model.f_103375_.f_104207_ = this.rightSleeve;
            model.f_103374_.f_104207_ = this.leftSleeve;
            model.f_103377_.f_104207_ = this.rightPants;
            model.f_103376_.f_104207_ = this.leftPants;
            model.f_102808_.f_233556_ = this.headSkipDraw;
            model.f_102809_.f_233556_ = this.hatSkipDraw;
            model.f_102810_.f_233556_ = this.bodySkipDraw;
            model.f_102811_.f_233556_ = this.rightArmSkipDraw;
            model.f_102812_.f_233556_ = this.leftArmSkipDraw;
            model.f_102813_.f_233556_ = this.rightLegSkipDraw;
            model.f_102814_.f_233556_ = this.leftLegSkipDraw;
        }
    }
}
