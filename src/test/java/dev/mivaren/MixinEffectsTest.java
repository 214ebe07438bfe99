/*
 * Checks damage events, shield blocks and jump speed with the mod's mixins in the host game. Each
 * test starts from TestGame.reset, spawns zombies beside the player, and listens through listen,
 * which narrows TestGame's listeners to one entity. Hits are dealt by calling m_6469_ on the
 * target with a source built from the attacker. Results are read from health, the recorded events
 * and the DamageContainer that DamageBridge reports for the target.
 */
package dev.mivaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import dev.mivaren.backport.event.DamageBridge;
import dev.mivaren.backport.event.DamageContainer;
import dev.mivaren.backport.event.LivingDamageEvent;
import dev.mivaren.backport.event.LivingIncomingDamageEvent;
import dev.mivaren.backport.event.LivingShieldBlockEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

import standin.Game;

/** The mod's mixins at work in the host: damage events, shield blocks and jump strength. */
class MixinEffectsTest {
    /**
     * Passes on only events whose getEntity is this very entity, compared with ==, so events for
     * other entities in the game are dropped.
     */
    private static <T extends LivingEvent> void listen(Class<T> type, LivingEntity entity, Consumer<T> listener) {
        TestGame.listen(type, event -> {
            if (event.getEntity() == entity) listener.accept(event);
        });
    }

    /**
     * The zombie stands dz blocks along z from the player, at the same x and y: 3 for the melee
     * hits, 2 in front of the shield.
     */
    private static Zombie zombie(Game game, double dz) {
        Zombie zombie = EntityType.ZOMBIE.m_20615_(game.level);
        zombie.setPos(game.player.getX(), game.player.getY(), game.player.getZ() + dz);
        game.level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void aMobHurtByAPlayerPostsIncomingPreAndPostWithOneContainer() {
        Game game = TestGame.reset();
        Zombie zombie = zombie(game, 3);
        List<String> events = new ArrayList<>();
        List<DamageContainer> containers = new ArrayList<>();
        // Each listener records two things at that moment: the event's simple class name, which is
        // "Pre" or "Post" for the nested classes, and the container DamageBridge holds for the
        // zombie.
        for (Class<? extends LivingEvent> type : List.of(LivingIncomingDamageEvent.class, LivingDamageEvent.Pre.class, LivingDamageEvent.Post.class)) {
            listen(type, zombie, event -> {
                events.add(event.getClass().getSimpleName());
                containers.add(DamageBridge.current(zombie));
            });
        }
        assertTrue(zombie.m_6469_(game.player.m_269291_().m_269075_(game.player), 4F));
        assertEquals(List.of("LivingIncomingDamageEvent", "Pre", "Post"), events);
        assertNotNull(containers.get(0));
        // assertSame, not equals: all three events must see one and the same DamageContainer.
        assertSame(containers.get(0), containers.get(1));
        assertSame(containers.get(0), containers.get(2));
        assertTrue(zombie.m_21223_() < zombie.m_21233_());
    }

    @Test
    void aHitRightAfterTheInvulnerableTimeIsClearedLands() {
        Game game = TestGame.reset();
        Zombie zombie = zombie(game, 3);
        assertTrue(zombie.m_6469_(game.player.m_269291_().m_269075_(game.player), 4F));
        float health = zombie.m_21223_();
        // The first hit leaves the zombie in its invulnerable window, where a second hit of the
        // same 4 points would not land; clearing invulnerableTime makes the second one count.
        zombie.invulnerableTime = 0;
        assertTrue(zombie.m_6469_(game.player.m_269291_().m_269075_(game.player), 4F));
        assertTrue(zombie.m_21223_() < health);
    }

    @Test
    void aCancelledIncomingDamageEventLeavesHealthUnchanged() {
        Game game = TestGame.reset();
        Zombie zombie = zombie(game, 3);
        listen(LivingIncomingDamageEvent.class, zombie, event -> event.setCanceled(true));
        float health = zombie.m_21223_();
        assertFalse(zombie.m_6469_(game.player.m_269291_().m_269075_(game.player), 4F));
        assertEquals(health, zombie.m_21223_());
    }

    @Test
    void aPlayerBlockingWithAShieldPostsLivingShieldBlockEvent() {
        Game game = TestGame.reset();
        ServerPlayer player = game.player;
        // A yaw of 0 faces +z, where the zombie is spawned below, so the raised shield points at
        // the attacker.
        player.setYRot(0F);
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        player.startUsingItem(InteractionHand.OFF_HAND);
        // Six ticks of use get past the game's five-tick delay before a raised shield blocks.
        for (int i = 0; i < 6; i++) game.tick();
        Zombie zombie = zombie(game, 2);
        List<LivingShieldBlockEvent> blocks = new ArrayList<>();
        listen(LivingShieldBlockEvent.class, player, blocks::add);
        player.m_6469_(player.m_269291_().mobAttack(zombie), 3F);
        player.stopUsingItem();
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        assertEquals(1, blocks.size());
        assertTrue(blocks.get(0).getBlocked());
    }

    @Test
    void aRaisedJumpStrengthJumpsHigher() {
        Game game = TestGame.reset();
        AttributeInstance strength = game.player.m_21051_(Attributes.f_22288_);
        double normal = jump(game);
        strength.setBaseValue(0.84);
        double raised = jump(game);
        // Jump boost I adds 0.1 after the scaling, as at the normal strength.
        game.player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 200));
        double boosted = jump(game);
        strength.setBaseValue(0.42);
        double boostedNormal = jump(game);
        // The speed is read after a tick of gravity and drag, so the doubled base only has to add
        // more than 0.3.
        assertTrue(raised > normal + 0.3, () -> "normal " + normal + ", raised " + raised);
        assertEquals(boostedNormal - normal, boosted - raised, 1.0E-6);
    }

    /** The upward speed right after a jump from the ground. */
    private static double jump(Game game) {
        // Waits at most 40 ticks for m_20096_ to hold, so each jump starts from the ground once
        // the last one has landed.
        for (int i = 0; i < 40 && !game.player.m_20096_(); i++) game.tick();
        game.player.f_20899_ = true;
        game.tick();
        // f_20899_ is set for one tick only, so no second jump starts on landing before the next
        // reading.
        game.player.f_20899_ = false;
        return game.player.getDeltaMovement().y;
    }
}
