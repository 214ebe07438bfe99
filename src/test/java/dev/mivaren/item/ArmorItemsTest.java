/*
 * Checks the mod's armor items inside a TestGame session. A worn Titan piece must report its
 * material's values, and the whole set must add up on the player. Every item outside the minecraft
 * namespace needs a readable tooltip, with the set layout for armor, and one creative tab must
 * list each such item once. Each test starts from TestGame.reset and drives the game with text
 * commands through TestGame.run.
 */
package dev.mivaren.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaren.MivaRen;
import dev.mivaren.TestGame;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Game;

class ArmorItemsTest {
    /**
     * Hands m_7373_ a fresh one-item stack, the level, an empty list to fill and a supplier that
     * always answers false, then returns the plain string of each line added.
     */
    private static List<String> tooltip(Game game, Item item) {
        List<Component> lines = new ArrayList<>();
        item.m_7373_(new ItemStack(item), game.level, lines, () -> false);
        return lines.stream().map(Component::getString).toList();
    }

    /**
     * True when the key, read through m_135782_ and m_135827_, is anything but "minecraft", so the
     * loops below skip vanilla items.
     */
    private static boolean ours(Map.Entry<ResourceKey<Item>, Item> entry) {
        return !entry.getKey().m_135782_().m_135827_().equals("minecraft");
    }

    @Test
    void aWornSetGivesItsMaterialsDefenseToughnessAndKnockbackResistance() {
        Game game = TestGame.reset();
        TestGame.run("equip titan");
        int defense = 0;
        for (ArmorItem piece : List.of("helmet", "chestplate", "leggings", "boots").stream()
                .map(p -> (ArmorItem) BuiltInRegistries.ITEM.m_7745_(MivaRen.id("titan_" + p))).toList()) {
            assertEquals(piece.m_40401_().m_7366_(piece.getType()), piece.getDefense());
            assertEquals(piece.m_40401_().m_6651_(), piece.getToughness());
            assertEquals(0.15F, piece.getKnockbackResistance());
            defense += piece.getDefense();
        }
        // The four defenses summed in the loop must equal what the player reports after "equip
        // titan".
        assertEquals(defense, game.player.m_21230_());
        // The complete Titan set supplies 60% knockback resistance.
        game.player.m_147240_(0.5, 0.0, -1.0);
        // Four pieces at 0.15 each give 0.6, so 0.4 of the 0.5 push is left: 0.5 × 0.4 = 0.2 along
        // z, within 1e-6.
        assertEquals(0.5 * 0.4, game.player.getDeltaMovement().z, 1.0E-6);
    }

    @Test
    void setPiecesAndComponentsShowTheirTooltipsAndShiftShowsTheDetails() {
        Game game = TestGame.reset();
        int pieces = 0;
        for (Map.Entry<ResourceKey<Item>, Item> entry : BuiltInRegistries.ITEM.entrySet()) {
            if (!ours(entry)) continue;
            List<String> lines = tooltip(game, entry.getValue());
            String all = String.join(" | ", lines);
            // A literal '%' or the text "tooltip.mivaren" marks an unfilled format argument or an
            // untranslated key; the message names the item.
            assertTrue(all.chars().noneMatch(c -> c == '%') && !all.contains("tooltip.mivaren"), () -> entry.getKey() + ": " + all);
            if (entry.getValue() instanceof ArmorItem) {
                pieces++;
                // The expected details below show the layout: an empty first line, "◆ … Set",
                // "Full-set armor", then the "Hold " hint last; components show one line only.
                assertTrue(lines.get(1).startsWith("◆ ") && lines.get(1).endsWith(" Set") && lines.get(2).equals("Full-set armor")
                        && lines.get(lines.size() - 1).startsWith("Hold "), () -> entry.getKey() + ": " + all);
            } else if (entry.getValue() instanceof CraftingComponentItem) {
                assertEquals(1, lines.size(), () -> entry.getKey() + ": " + all);
            }
        }
        // 19 sets of four pieces each give 76 armor items.
        assertEquals(19 * 4, pieces, "four pieces for each of the 19 sets");

        TestGame.run("press sneak"); // the shift key
        // With sneak held, the chestplate's tooltip lists the set's passive, ability, special and
        // recovery lines in place of the Hold hint.
        List<String> details = tooltip(game, BuiltInRegistries.ITEM.m_7745_(MivaRen.id("mechanical_exoskeleton_chestplate")));
        TestGame.run("release sneak");
        assertEquals(List.of("", "◆ Steamworks Set", "Full-set armor", "  Passive  Wear all four pieces for the set bonus.",
                "  Ability  Press the ability key to use the set ability.",
                "  Special  At full pressure, overdrive speeds up movement and attacks for 16 s; press again to end it with a steam burst that hurts and pushes nearby mobs.",
                "  Recovery  The ability has a cooldown."), details);
    }

    @Test
    void theCreativeTabListsEveryItemOfTheMod() {
        TestGame.reset();
        CreativeModeTab tab = BuiltInRegistries.registry(Registries.f_279569_).m_7745_(MivaRen.id("graviton_armor"));
        Set<Item> listed = new HashSet<>();
        // HashSet.add returns false for an item already seen, so an item listed twice fails with
        // its stack.
        for (ItemStack stack : tab.getDisplayItems()) assertTrue(listed.add(stack.m_41720_()), () -> "twice: " + stack);
        for (Map.Entry<ResourceKey<Item>, Item> entry : BuiltInRegistries.ITEM.entrySet()) {
            if (ours(entry) && entry.getValue() != tab.getIconItem().m_41720_()) {
                assertTrue(listed.contains(entry.getValue()), () -> "not in the tab: " + entry.getKey());
            }
        }
    }
}
