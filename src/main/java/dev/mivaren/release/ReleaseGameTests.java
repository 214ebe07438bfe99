/*
 * Game tests that check the release roster and the compatibility of saved armor between releases.
 * The roster test counts armor items in the two mod namespaces, expecting SETS * 4 pieces, and
 * checks which sets, item classes and entities exist for the VERSION string. The round-trip test
 * reads the SNBT fixtures written by earlier releases' runs of this same test and decodes each
 * stack. It checks that damage, name and enchantment survived, then writes its own fixture for
 * later releases to read. Runs must therefore go in release order and share the directory given by
 * "aegis.release.fixture-dir".
 */
package dev.mivaren.release;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
public final class ReleaseGameTests {
    /**
     * Selects the content expectations below and names the fixture file this run writes.
     */
    private static final String VERSION = "2.5.0";
    /**
     * Number of complete sets; with four pieces each, 56 armor items are expected.
     */
    private static final int SETS = 14;

    private static boolean ours(ResourceLocation id) {
        return id.getNamespace().equals("mivaren") || id.getNamespace().equals("taranarmor");
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void releaseRosterAndAbsentFutureContent(GameTestHelper h) {
        // Only ArmorItem instances are counted; other items in the namespaces do not affect the
        // total.
        long armor = BuiltInRegistries.ITEM.entrySet().stream()
                .filter(e -> ours(e.getKey().location()) && e.getValue() instanceof ArmorItem)
                .count();
        h.assertTrue(armor == SETS * 4L,
                "Expected exactly 14 complete armor sets, got " + armor + " pieces");
        for (String part : List.of("helmet", "chestplate", "leggings", "boots")) {
            for (String set : List.of("parallax", "brawler", "titan", "royal", "mechanical_exoskeleton"))
                h.assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("mivaren:" + set + "_" + part)),
                        "Existing armor must survive: " + set);
            // Comparing two booleans checks both directions: with VERSION "2.5.0" berserker pieces
            // must exist, and for any other version they must be absent.
            h.assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("mivaren:berserker_" + part))
                    == VERSION.equals("2.5.0"), "Berserker only ships in 2.5");
            // Broadcaster pieces must exist for every version except "2.3.0".
            h.assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("mivaren:faceless_broadcaster_" + part))
                    == !VERSION.equals("2.3.0"), "Broadcaster starts in 2.4");
        }
        // The simple class name behind the legacy ID shows which implementation now handles that
        // item.
        String mechanical = BuiltInRegistries.ITEM.get(ResourceLocation.parse("mivaren:mechanical_exoskeleton_chestplate")).getClass().getSimpleName();
        h.assertTrue(mechanical.equals(VERSION.equals("2.3.0") ? "MechanicalExoskeletonArmorItem" : "SteamworksArmorItem"),
                "Legacy item ID upgrades to the right implementation: " + mechanical);
        h.assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse("mivaren:royal_guard")) == VERSION.equals("2.5.0"),
                "Royal guards start in 2.5");
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void cumulativeSavedArmorRoundTrip(GameTestHelper h) throws Exception {
        RegistryAccess access = h.getLevel().registryAccess();
        String fixtureRoot = System.getProperty("aegis.release.fixture-dir");
        // A missing property fails the test here, before any file is touched.
        h.assertTrue(fixtureRoot != null, "Fixture location is required");
        Path dir = Path.of(fixtureRoot);
        // Creating the directory lets the earliest release write its fixture even when no earlier
        // files exist.
        Files.createDirectories(dir);
        for (String prior : List.of("2.3.0", "2.4.0")) {
            // Plain string order works for these version strings: for "2.5.0" both earlier files
            // are read, and for "2.4.0" only "2.3.0".
            if (prior.compareTo(VERSION) >= 0) continue;
            Path file = dir.resolve(prior + ".snbt");
            h.assertTrue(Files.isRegularFile(file), "Run prior release tests first: " + file);
            // Each line holds one SNBT compound for one saved armor stack.
            for (String line : Files.readAllLines(file)) {
                CompoundTag tag = TagParser.parseTag(line);
                // An empty Optional means the saved data no longer decodes, and the assertion
                // reports the stored ID.
                Optional<ItemStack> decoded = ItemStack.parse(access, tag);
                h.assertTrue(decoded.isPresent(), "Saved armor decodes from " + prior + ": " + tag.getString("id"));
                ItemStack stack = decoded.orElseThrow();
                h.assertTrue(stack.getDamageValue() == 17, "Damage preserved across update");
                h.assertTrue(stack.getHoverName().getString().equals("Release upgrade fixture"), "Custom name preserved");
                h.assertTrue(stack.getEnchantmentLevel(access.registryOrThrow(Registries.ENCHANTMENT)
                        .getHolderOrThrow(Enchantments.UNBREAKING)) == 3, "Enchantments preserved");
            }
        }
        List<String> encoded = new ArrayList<>();
        // Every armor piece gets the same damage, name and enchantment level that the read-back
        // loop above expects.
        for (var entry : BuiltInRegistries.ITEM.entrySet()) {
            if (!ours(entry.getKey().location()) || !(entry.getValue() instanceof ArmorItem)) continue;
            ItemStack stack = new ItemStack(entry.getValue());
            stack.setDamageValue(17);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("Release upgrade fixture"));
            stack.enchant(access.registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.UNBREAKING), 3);
            // Mechanical exoskeleton pieces also carry the mod's pressure component set to 37, so
            // that data appears in the fixture too.
            if (entry.getKey().location().getPath().startsWith("mechanical_exoskeleton")) {
                DataComponentType<Integer> pressure = (DataComponentType<Integer>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(
                        ResourceLocation.parse("mivaren:mechanical_pressure"));
                stack.set(pressure, 37);
            }
            encoded.add(stack.save(access).toString());
        }
        // Sorting makes the file independent of registry iteration order.
        Collections.sort(encoded);
        // Files.write with default options replaces any existing fixture for this version.
        Files.write(dir.resolve(VERSION + ".snbt"), encoded);
        h.succeed();
    }
}
