/*
 * Drives the Steamworks exoskeleton through TestGame's scripted commands and checks its cycle.
 * Walking, sprinting and hits build pressure, and the activate key at 100 starts overdrive. A
 * second press during overdrive releases a steam burst at the mob ahead, and a slowdown and
 * overheat follow until the set cools. Results are read from PressureSystem getters, per-piece
 * ItemData, action-bar messages, sounds, particles, the HUD and a drawn frame, with each test
 * starting from TestGame.reset().
 */
package dev.mivaren.steamworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaren.TestGame;
import dev.mivaren.backport.component.ItemData;
import java.util.List;
import java.util.Map;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Game;

class SteamworksTest {
    /**
     * Returns the first entity that is not the player, so it assumes the summoned mob is the only
     * other entity; with none, orElseThrow throws, and a non-living one fails the cast.
     */
    private static LivingEntity mob(Game game) {
        return (LivingEntity) game.level.entities.stream().filter(e -> e != game.player).findFirst().orElseThrow();
    }

    /**
     * Writes the same pressure value into the item data of each of the four armour slots, letting
     * a test jump straight to a given pressure without walking.
     */
    private static void setPressure(Game game, int pressure) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemData.set(game.player.getItemBySlot(slot), SteamworksArmorMod.PRESSURE.get(), pressure);
        }
    }

    @Test
    void walkingBuildsPressureThenOverdriveAndSteamBurstHitTheMobAhead() {
        Game game = TestGame.reset();
        // Sound count before walking, so the search below only looks at sounds played after this
        // point.
        int sounds = game.level.sounds.size();
        // Walking builds at half the sprint rate noted in the third test, so +1 every 5 ticks, and
        // 500 ticks give 500 / 5 = 100, the full pressure the activate key needs.
        TestGame.run("equip mechanical_exoskeleton", "press forward", "tick 500", "release forward", "tick 5");
        assertEquals(100, PressureSystem.getPressure(game.player));
        assertTrue(game.level.sounds.subList(sounds, game.level.sounds.size()).toString().contains("steamworks_pressure_ready"));

        TestGame.run("summon zombie 0 0 2", "press activate", "tick", "release activate");
        assertTrue(PressureSystem.getOverdriveTicks(game.player) > 300);
        // 0.13 here, 0.085 in the slowdown and 0.1 once cooled, so overdrive gives 1.3 times and
        // the slowdown 0.85 times the cooled value.
        assertEquals(0.13, game.player.m_21133_(Attributes.f_22279_), 1.0E-6);
        assertEquals(4.4, game.player.m_21133_(Attributes.f_22283_), 1.0E-6);
        assertTrue(game.player.messages.contains("[action bar] Steamworks activated"));

        LivingEntity zombie = mob(game);
        double before = zombie.getZ();
        // A second activate press while overdrive runs releases the burst instead of starting a
        // new overdrive.
        TestGame.run("tick 20", "press activate", "tick 5", "release activate");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(zombie.getZ() > before + 0.5, "pushed away from the player");
        assertTrue(game.player.messages.contains("[action bar] Steamworks released"));
        assertEquals(0, PressureSystem.getOverdriveTicks(game.player));
        assertTrue(PressureSystem.getSlowdownTicks(game.player) > 0);
        assertEquals(0.085, game.player.m_21133_(Attributes.f_22279_), 1.0E-6);
        String awarded = game.player.m_8960_().awarded.toString();
        assertTrue(awarded.contains("aegis/mechanical/overdrive") && awarded.contains("aegis/mechanical/steam_burst"), awarded);

        // After the release the set is overheated (the last test is refused at this point); 365
        // ticks since then bring the overheat counter to 0 and the value back to 0.1.
        TestGame.run("tick 360");
        assertEquals(0, PressureSystem.getOverheatTicks(game.player));
        assertTrue(game.player.messages.contains("[action bar] Steamworks cooled"));
        assertEquals(0.1, game.player.m_21133_(Attributes.f_22279_), 1.0E-6);
    }

    @Test
    void overdriveShowsTheGaugeLayerSteamLoopSoundAndHudPanel() {
        Game game = TestGame.reset();
        TestGame.run("equip mechanical_exoskeleton");
        // Full pressure is written directly instead of walking for 500 ticks.
        setPressure(game, 100);
        int particles = game.minecraft.f_91061_.created.size();
        TestGame.run("press activate", "tick 6", "release activate");

        game.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the game draws no body of its own player in first person
        Map<String, Integer> drawn = game.frame();
        assertTrue(drawn.keySet().stream().anyMatch(type -> type.contains("steamworks_layer_1.png")), drawn::toString);
        assertTrue(drawn.keySet().stream().anyMatch(type -> type.contains("steamworks_layer_1_gauge.png")), drawn::toString);
        game.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        assertTrue(game.minecraft.f_91061_.created.subList(particles, game.minecraft.f_91061_.created.size()).toString()
                .contains("minecraft:cloud"));
        // The overdrive loop must be active, looping and not at zero volume; the active list is
        // printed on failure.
        assertTrue(game.minecraft.m_91106_().active.stream().map(Object::toString).anyMatch(sound -> sound.contains("steamworks_overdrive_loop")
                && sound.contains("looping") && !sound.contains("vol 0.00")), game.minecraft.m_91106_().active::toString);
        String hud = game.hud().ops.toString();
        assertTrue(hud.contains("\"Steamworks\"") && hud.contains("Overdrive 15.") && hud.contains("release burst"), hud);
    }

    @Test
    void hitsTakenAndDealtAddPressureAndOverdriveCutsDamageTaken() {
        Game game = TestGame.reset();
        TestGame.run("equip mechanical_exoskeleton", "summon zombie 0 0 2", "tick");
        LivingEntity zombie = mob(game);
        // A 4-damage zombie attack taken with no overdrive running; normalLoss is the baseline
        // that overdrive's 0.8 cut is compared against later.
        game.player.m_6469_(game.player.m_269291_().mobAttack(zombie), 4.0F);
        float normalLoss = game.player.getMaxHealth() - game.player.getHealth();
        assertEquals(5 + 4, PressureSystem.getPressure(game.player), "taken: 5 + ceil(4 * 0.8)");
        TestGame.run("tick 20"); // land from the knockback (sliding back may count as a step)
        int before = PressureSystem.getPressure(game.player);
        TestGame.run("press attack", "tick", "release attack");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertEquals(before + 8, PressureSystem.getPressure(game.player), "dealt 1: 7 + ceil(0.8)");

        // Sprinting builds twice as fast as walking: +2 every 5 ticks.
        setPressure(game, 0);
        TestGame.run("look 180 0", "press sprint");
        TestGame.run("press forward", "tick 50", "release forward", "release sprint");
        // 50 ticks / 5 = 10 steps of +2 gives 20, accepted within plus or minus 1.
        assertEquals(20, PressureSystem.getPressure(game.player), 1);

        setPressure(game, 100);
        // Overdrive starts from the written 100 and runs 20 ticks; health is then refilled so the
        // next loss can be compared with normalLoss.
        TestGame.run("press activate", "tick 20", "release activate");
        game.player.setHealth(game.player.getMaxHealth());
        game.player.m_6469_(game.player.m_269291_().mobAttack(zombie), 4.0F);
        assertEquals(0.8F * normalLoss, game.player.getMaxHealth() - game.player.getHealth(), 1.0E-4F);
        assertTrue(PressureSystem.getPressure(game.player) == 0, "no pressure builds during overdrive");
    }

    @Test
    void theKeyIsRefusedWithoutTheSetBelowFullPressureAndWhileOverheated() {
        Game game = TestGame.reset();
        TestGame.run("equip mechanical_exoskeleton_helmet mechanical_exoskeleton_chestplate mechanical_exoskeleton_leggings");
        assertTrue(PressureSystem.hasFullSet(game.player) == false);
        TestGame.run("equip mechanical_exoskeleton_boots");
        setPressure(game, 40);
        TestGame.run("press activate", "tick", "release activate");
        // At 40 the key is refused with the pressure reading, and that is the only message since
        // the reset.
        assertEquals(List.of("[action bar] Pressure 40/100"), game.player.messages);
        assertEquals(0, PressureSystem.getOverdriveTicks(game.player));

        setPressure(game, 100);
        // Activate then activate again: overdrive starts and is released, leaving the set
        // overheated.
        TestGame.run("press activate", "tick", "release activate", "press activate", "tick", "release activate");
        game.player.messages.clear();
        TestGame.run("press activate", "tick", "release activate");
        assertTrue(game.player.messages.get(0).startsWith("[action bar] Overheated: "), game.player.messages::toString);
        // 40 ticks of walking would otherwise add 40 / 5 = 8.
        TestGame.run("press forward", "tick 40", "release forward");
        assertEquals(0, PressureSystem.getPressure(game.player), "no pressure builds while overheated");

        // Taking a piece off during overdrive vents the stored charge into overheat.
        TestGame.run("tick 400");
        setPressure(game, 100);
        TestGame.run("press activate", "tick", "release activate");
        ItemStack boots = game.player.getItemBySlot(EquipmentSlot.FEET);
        game.player.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        game.player.m_150109_().m_36054_(boots);
        // The inventory keeps a copy in its first free slot (the empty main hand) and leaves the given stack empty.
        boots = game.player.m_21205_();
        // One tick is needed for the missing boots to take effect before their data is read.
        TestGame.run("tick");
        // The removed boots hold overdrive 0 and overheat 360: the stored charge moved into
        // overheat, and the data stays on the item itself.
        assertEquals(0, (int) ItemData.getOrDefault(boots, SteamworksArmorMod.OVERDRIVE_TICKS.get(), 0));
        assertEquals(360, (int) ItemData.getOrDefault(boots, SteamworksArmorMod.OVERHEAT_TICKS.get(), 0));
    }
}
