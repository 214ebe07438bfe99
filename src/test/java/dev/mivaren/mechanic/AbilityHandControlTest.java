/*
 * Checks that while the "commander" set's ability runs, the player's attacks, item and block use
 * and block breaking all do nothing, and that they work again once it ends. Listeners on five
 * Forge event types log the simple name of each event that reaches them into PASSED. An empty log
 * therefore means each such interaction was cancelled before those listeners ran.
 */
package dev.mivaren.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaren.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;
import standin.Game;

class AbilityHandControlTest {
    /** The interactions that got past every listener (the game goes on with these). */
    private static final List<String> PASSED = new ArrayList<>();

    private static void listen() {
        for (Class<? extends Event> type : List.of(PlayerInteractEvent.RightClickItem.class, PlayerInteractEvent.RightClickBlock.class,
                PlayerInteractEvent.EntityInteract.class, PlayerInteractEvent.LeftClickBlock.class, BlockEvent.BreakEvent.class)) {
            record(type);
        }
    }

    /**
     * Binding the element type to T lets TestGame.listen receive a class and a listener of
     * matching type.
     */
    private static <T extends Event> void record(Class<T> type) {
        TestGame.listen(type, event -> PASSED.add(type.getSimpleName()));
    }

    @Test
    void whileTheMarshalCommandsTheHandsAttackUseAndBreakingAreCancelledThenWorkAgain() {
        Game game = TestGame.reset();
        listen();
        TestGame.run("equip commander", "give aegis_core", "summon zombie 0 0 2", "setblock -2 1 0 stone", "press activate", "tick 5",
                "release activate");
        LivingEntity zombie = (LivingEntity) game.level.entities.stream().filter(e -> e.getClass().getSimpleName().equals("Zombie"))
                .findFirst().orElseThrow();
        BlockPos stone = new BlockPos(-2, 1, 0);
        assertTrue(AbilityHandControl.ownsHands(game.player));
        // Cleared after setup so the summon and setblock commands leave nothing in the log.
        PASSED.clear();
        TestGame.run("press attack", "tick", "release attack", "press use", "tick", "release use",
                "look 90 0", "press attack", "tick", "release attack", "press use", "tick", "release use", "look 0 0");
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        assertTrue(game.level.m_8055_(stone).m_60713_(Blocks.STONE));
        assertEquals(List.of(), PASSED);
        // The server cancels them itself too (as when a client sends them anyway).
        game.player.m_5706_(zombie);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        // Forge's post returns true when the event was cancelled, so each of these is refused by
        // the server's own handlers.
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(game.player)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(game.player)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(game.player)));

        TestGame.run("press activate", "tick 5", "release activate", "tick 40");
        assertFalse(AbilityHandControl.ownsHands(game.player));
        PASSED.clear();
        TestGame.run("press attack", "tick", "release attack", "press use", "tick", "release use",
                "look 90 0", "press use", "tick", "release use", "press attack", "tick", "release attack", "look 0 0");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(game.level.m_8055_(stone).m_60713_(Blocks.AIR));
        assertEquals(List.of("EntityInteract", "RightClickItem", "RightClickBlock", "RightClickItem", "LeftClickBlock", "BreakEvent"),
                PASSED);
    }
}
