/*
 * Game tests run in a loaded server level and check the recipes, advancements and creative tab of
 * the mivaren and taranarmor namespaces. Each static method stands alone: it runs in the
 * taranarmor:test_room structure, reads the level's RecipeManager, advancements or the mod tab,
 * asserts through GameTestHelper and must end with succeed. Smithing upgrades are checked in two
 * ways: directly on SmithingTransformRecipe with a SmithingRecipeInput, and through a real
 * SmithingMenu with a mock survival player so that slot consumption shows. Crafting checks rebuild
 * each shaped pattern from the first item of every ingredient, then change single cells to show
 * that substitutes fail. The totals 99, 23 and 76 are fixed in the code and must be updated
 * whenever recipes are added or removed.
 */
package dev.mivaren.mechanic;

import com.raltaro.livingforge.LivingForgeMod;

import dev.mivaren.registry.ModCreativeTabs;
import dev.mivaren.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template is looked up as taranarmor:test_room exactly as written,
 * not with the class name put in front.
 */
@PrefixGameTestTemplate(false)
public final class FoundationComponentsGameTests {
    /**
     * The class only holds static test methods, so it is never instantiated.
     */
    private FoundationComponentsGameTests() {}

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void integratedRecipesAndProgressionLoad(GameTestHelper h) {
        RecipeManager recipes = h.getLevel().getRecipeManager();
        // The count covers every recipe in both namespaces at once: 19 armor sets times 4 slots
        // gives 76 upgrades, plus 23 shaped component recipes, for 99. Any new or removed recipe
        // in either namespace changes this total.
        h.assertTrue(recipes.getRecipes().stream().filter(holder ->
                holder.id().getNamespace().equals("mivaren")
                        || holder.id().getNamespace().equals("taranarmor")).count() == 99L,
                "Exactly 23 component recipes and 76 armor upgrades load");
        // These vanilla lookups show that loading the mod's data has not replaced or broken the
        // built-in recipes.
        h.assertTrue(recipes.byKey(ResourceLocation.withDefaultNamespace("netherite_chestplate_smithing")).isPresent(),
                "Vanilla netherite armor smithing still loads");
        h.assertTrue(recipes.byKey(ResourceLocation.withDefaultNamespace("crafting_table")).isPresent(),
                "Vanilla crafting still loads");
        // Only advancements in the two mod namespaces are checked, and every recipe they grant as
        // a reward must resolve to a loaded recipe.
        for (AdvancementHolder entry : h.getLevel().getServer().getAdvancements().getAllAdvancements()) {
            if (!entry.id().getNamespace().equals("mivaren")
                    && !entry.id().getNamespace().equals("taranarmor")) continue;
            for (ResourceLocation id : entry.value().rewards().recipes()) {
                h.assertTrue(recipes.byKey(id).isPresent(), "Achievement cannot award a missing recipe: " + id);
            }
        }
        // Each branch becomes an id under mivaren:aegis/, and the advancement manager returns null
        // when that id is not loaded.
        for (String branch : new String[] {"judge/component", "judge/mastery", "flamethrower/component",
                "flamethrower/assembly", "demolisher/component", "demolisher/crossfire",
                "marshal/component", "marshal/spread"}) {
            h.assertTrue(h.getLevel().getServer().getAdvancements()
                            .get(ResourceLocation.parse("mivaren:aegis/" + branch)) != null,
                    "Existing Judge and new Flamethrower milestones load: " + branch);
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void allArmorUpgradesPreserveComponentsAndMatchOnlyTheirInputs(GameTestHelper h) {
        // Each pair is an armor set name and the path of its unique component in mivaren; every
        // set gets one upgrade recipe per armor slot.
        String[][] sets = {
                {"graviton","singularity_lens"},{"living_forge","living_steel_ingot"},
                {"symbiote","symbiote_bucket"},{"mechanical_exoskeleton","piston_drive"},
                {"faceless_broadcaster","broadcast_matrix"},{"tyrant","verdict_scales"},
                {"royal","sceptre_head"},{"juggernaut","siege_breech"},
                {"flamethrower","combustion_chamber"},{"taranarmor:taran","impact_striker"},
                {"titan","colossus_flywheel"},{"roadwarden","roadwarden_shield"},
                {"parallax","impossible_cube"},{"brawler","brewers_keg"},
                {"berserker","fury_shackles"},{"hammer_armor","oathstone"},
                {"aura","ascendant_prism"},{"rocket","launch_control_unit"},
                {"commander","command_insignia"}
        };
        ServerLevel level = h.getLevel(); RegistryAccess access = level.registryAccess();
        for (String[] set : sets) {
            for (String slot : new String[] {"helmet","chestplate","leggings","boots"}) {
                // An entry that already has a namespace, such as taranarmor:taran, is used as is;
                // any other entry gets the mivaren namespace added.
                String prefix = set[0].contains(":") ? set[0] : "mivaren:" + set[0];
                ResourceLocation id = ResourceLocation.parse(prefix + "_" + slot);
                // orElseThrow makes a missing upgrade recipe fail the test with an exception
                // rather than an assert message.
                RecipeHolder<?> holder = level.getRecipeManager().byKey(id).orElseThrow();
                h.assertTrue(holder.value() instanceof SmithingTransformRecipe, "Vanilla smithing transform: " + id);
                SmithingTransformRecipe recipe = (SmithingTransformRecipe) holder.value();
                // The base is the vanilla netherite piece for the same slot. It is given damage, a
                // custom name and Unbreaking III so the result can be checked for all three.
                ItemStack base = new ItemStack(BuiltInRegistries.ITEM.get(
                        ResourceLocation.withDefaultNamespace("netherite_" + slot)));
                base.setDamageValue(23);
                base.set(DataComponents.CUSTOM_NAME, Component.literal("Named enchanted base"));
                base.enchant(access.registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.UNBREAKING),3);
                // Two cores are used so the count check after assemble can show that none were
                // taken.
                ItemStack core = new ItemStack(ModItems.AEGIS_CORE.get(),2);
                ItemStack unique = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                        "mivaren:" + set[1])));
                // The core fills the template position of the input, the netherite piece the base,
                // and the unique component the addition.
                var input = new SmithingRecipeInput(core, base, unique);
                h.assertTrue(recipe.matches(input, level), "Correct input accepted: " + id);
                // Exactly one match among all smithing recipes, vanilla ones included, means no
                // other recipe claims the same three inputs.
                h.assertTrue(level.getRecipeManager().getRecipesFor(RecipeType.SMITHING, input, level).size() == 1,
                        "Unambiguous upgrade: " + id);
                ItemStack result = recipe.assemble(input, access);
                // transmuteCopy moves the base's components onto the target item with a count of
                // one, so equality with result proves the damage, name and enchantment were all
                // kept.
                ItemStack expected = base.transmuteCopy(BuiltInRegistries.ITEM.get(id),1);
                h.assertTrue(ItemStack.isSameItemSameComponents(result, expected),
                        "Name, enchantments and damage survive: " + id);
                // assemble only builds a preview stack; the input stacks must keep their counts of
                // 1, 2 and 1.
                h.assertTrue(base.getCount() == 1 && core.getCount() == 2 && unique.getCount() == 1,
                        "Preview never consumes ingredients");
                // Each negative case changes one input: no template, a diamond helmet as base, or
                // the already upgraded piece as base.
                h.assertFalse(recipe.matches(new SmithingRecipeInput(ItemStack.EMPTY, base, unique), level),
                        "Core is required");
                h.assertFalse(recipe.matches(new SmithingRecipeInput(core, new ItemStack(Items.DIAMOND_HELMET), unique), level),
                        "No cheap diamond bypass");
                h.assertFalse(recipe.matches(new SmithingRecipeInput(core, result, unique), level),
                        "Existing set cannot be converted again");
            }
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void craftingRemaindersAndSmithingConsumeExactlyOnce(GameTestHelper h) {
        ServerLevel level = h.getLevel(); int shapedCount = 0;
        for (RecipeHolder<CraftingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            if (!holder.id().getNamespace().equals("mivaren")) continue;
            // The cast assumes every crafting recipe in mivaren is shaped. A shapeless
            // recipe in this namespace would throw here instead of failing the assert.
            ShapedRecipe recipe = (ShapedRecipe) holder.value(); shapedCount++;
            // Each cell takes a copy of the first item its ingredient accepts, and empty
            // ingredients stay empty stacks, so the grid has the recipe's own width times height
            // layout.
            List<ItemStack> grid = recipe.getIngredients().stream()
                    .map(i -> i.isEmpty() ? ItemStack.EMPTY : i.getItems()[0].copy()).toList();
            CraftingInput input = CraftingInput.of(recipe.getWidth(), recipe.getHeight(), grid);
            h.assertTrue(recipe.matches(input, level), "Real loaded crafting pattern: " + holder.id());
            ItemStack output = recipe.assemble(input, level.registryAccess());
            // The output item's registry id must equal the recipe id, so each component recipe is
            // named after the item it makes.
            h.assertTrue(output.getCount() == 1 && BuiltInRegistries.ITEM.getKey(output.getItem()).equals(holder.id()),
                    "One component per recipe");
            NonNullList<ItemStack> remainders = recipe.getRemainingItems(input);
            // Only stacks of exactly one glass bottle are counted. brewers_keg must give back one,
            // and every other recipe none.
            long bottles = remainders.stream().filter(s -> s.is(Items.GLASS_BOTTLE) && s.getCount()==1).count();
            h.assertTrue(bottles == (holder.id().getPath().equals("brewers_keg") ? 1 : 0),
                    "Honey bottle remainder is returned exactly once");
        }
        // The count only covers mivaren crafting recipes, so it proves all 23 were reached.
        h.assertTrue(shapedCount == 23, "All component patterns tested");
        var player = h.makeMockPlayer(GameType.SURVIVAL);
        // Twelve of the nineteen sets are run through the menu, each as a chestplate upgrade.
        String[][] kept = {{"symbiote","symbiote_bucket"},{"roadwarden","roadwarden_shield"},
                {"living_forge","living_steel_ingot"},{"brawler","brewers_keg"},
                {"mechanical_exoskeleton","piston_drive"},{"faceless_broadcaster","broadcast_matrix"},
                {"tyrant","verdict_scales"},{"flamethrower","combustion_chamber"},
                {"hammer_armor","oathstone"},{"aura","ascendant_prism"},
                {"rocket","launch_control_unit"},{"commander","command_insignia"}
        };
        for (String[] pair : kept) {
            // Clearing first keeps items from the previous pair from spoiling the inventory counts
            // below.
            player.getInventory().clearContent();
            // The vanilla smithing menu uses slot 0 for the template, 1 for the base, 2 for the
            // addition and 3 for the result.
            SmithingMenu menu = new SmithingMenu(0, player.getInventory());
            menu.getSlot(0).set(new ItemStack(ModItems.AEGIS_CORE.get(),2));
            menu.getSlot(1).set(new ItemStack(Items.NETHERITE_CHESTPLATE));
            menu.getSlot(2).set(new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.parse("mivaren:" + pair[1]))));
            // createResult fills slot 3 from the current inputs; without it the take below would
            // find nothing.
            menu.createResult();
            // A shift-click on the result moves it into the player's inventory, and taking it
            // shrinks the inputs once.
            ItemStack output = menu.quickMoveStack(player, 3);
            h.assertTrue(output.is(BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                    "mivaren:" + pair[0] + "_chestplate"))), "Real menu output: " + pair[0]);
            // Starting from two cores, one craft leaves exactly one.
            h.assertTrue(menu.getSlot(0).getItem().getCount() == 1, "Consumes one core");
            h.assertTrue(menu.getSlot(1).getItem().isEmpty() && menu.getSlot(2).getItem().isEmpty(),
                    "Base and unique component fully consumed");
            h.assertTrue(player.getInventory().countItem(output.getItem()) == 1, "Exactly one resulting armor item");
            // No bucket may appear, so a bucket-type addition such as symbiote_bucket leaves no
            // container behind and is not duplicated.
            h.assertTrue(player.getInventory().countItem(Items.BUCKET) == 0, "No smithing bucket remainder or duplication");
            // With the base and addition gone, the result slot is empty, and a second shift-click
            // returns an empty stack.
            h.assertTrue(menu.quickMoveStack(player, 3).isEmpty(), "Second take cannot duplicate output");
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void sharedComponentsLeadCreativeInventoryWithoutDuplicates(GameTestHelper h) {
        CreativeModeTab tab = ModCreativeTabs.TAB.get();
        // buildContents must run before getDisplayItems is read; the true flag builds the tab as
        // if the viewer had operator permissions.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(h.getLevel().enabledFeatures(),
                true, h.getLevel().registryAccess()));
        List<ItemStack> items = tab.getDisplayItems().stream().toList();
        net.minecraft.world.item.Item[] expected = {
            ModItems.AEGIS_CORE.get(), ModItems.REINFORCED_NETHERITE_PLATE.get(),
            LivingForgeMod.TEMPERED_FRAME.get(), ModItems.POWER_LATCH.get(),
        };
        // Expected items must fill indexes 0 to 3 in this exact order, and each must also appear
        // only once in the whole tab.
        for (int i = 0; i < expected.length; i++) {
            net.minecraft.world.item.Item item = expected[i];
            h.assertTrue(items.get(i).is(item), "Foundation component is in its intended leading slot: " + i);
            h.assertTrue(items.stream().filter(stack -> stack.is(item)).count() == 1L,
                    "No duplicate shared component");
        }
        h.assertTrue(items.stream().filter(stack -> stack.is(ModItems.BROADCAST_MATRIX.get())).count() == 1L,
                "Broadcast Matrix is available exactly once in the creative inventory");
        h.assertTrue(items.stream().filter(stack -> stack.is(ModItems.COMBUSTION_CHAMBER.get())).count() == 1L,
                "Combustion Chamber is available exactly once in the creative inventory");
        // Membership in mivaren:unique_components is checked on a fresh stack of the item, without
        // going through any recipe.
        h.assertTrue(new ItemStack(ModItems.COMBUSTION_CHAMBER.get()).is(TagKey.create(
                net.minecraft.core.registries.Registries.ITEM,
                ResourceLocation.parse("mivaren:unique_components"))),
                "Combustion Chamber receives shared smithing/consumption guidance");
        h.assertTrue(items.stream().filter(stack -> stack.is(ModItems.OATHSTONE.get())).count() == 1L,
                "Oathstone is available exactly once in the creative inventory");
        h.assertTrue(items.stream().filter(stack -> stack.is(ModItems.ASCENDANT_PRISM.get())).count() == 1L,
                "Ascendant Prism appears exactly once");
        h.assertTrue(new ItemStack(ModItems.ASCENDANT_PRISM.get()).is(TagKey.create(
                net.minecraft.core.registries.Registries.ITEM,
                ResourceLocation.parse("mivaren:unique_components"))),
                "Prime component has smithing guidance");
        h.assertTrue(new ItemStack(ModItems.OATHSTONE.get()).is(TagKey.create(
                net.minecraft.core.registries.Registries.ITEM,
                ResourceLocation.parse("mivaren:unique_components"))),
                "Oathstone receives shared smithing/consumption guidance");
        h.succeed();
    }

    @GameTest(templateNamespace = "taranarmor", template = "test_room")
    public static void judgeUsesGoldAndChamberRequiresItsFrame(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The cast means verdict_scales must load as a shaped recipe; if it is missing,
        // orElseThrow fails the test.
        ShapedRecipe scales = (ShapedRecipe) level.getRecipeManager().byKey(ResourceLocation.parse(
                "mivaren:verdict_scales")).orElseThrow().value();
        var grid = new ArrayList<ItemStack>(scales.getIngredients().stream()
                .map(i -> i.isEmpty() ? ItemStack.EMPTY : i.getItems()[0].copy()).toList());
        // Index 1 is the top middle cell of the row-major 3x3 pattern.
        h.assertTrue(grid.get(1).is(Items.GOLD_INGOT), "One gold ingot replaces the old bone block");
        // The grid is read as 3x3, which assumes the scales pattern fills all nine cells.
        h.assertTrue(scales.matches(CraftingInput.of(3,3,grid), level), "Updated scales craft with gold");
        // Putting a bone block in the same cell must stop the match, so no second pattern accepts
        // the older ingredient.
        grid.set(1, new ItemStack(Items.BONE_BLOCK));
        h.assertFalse(scales.matches(CraftingInput.of(3,3,grid), level), "Old bone-block recipe is not retained");

        ShapedRecipe chamber = (ShapedRecipe) level.getRecipeManager().byKey(ResourceLocation.parse(
                "mivaren:combustion_chamber")).orElseThrow().value();
        // There is no empty check here, so every one of the chamber's nine ingredients must accept
        // at least one item.
        grid = new ArrayList<>(chamber.getIngredients().stream().map(i -> i.getItems()[0].copy()).toList());
        CraftingInput input = CraftingInput.of(3,3,grid);
        h.assertTrue(chamber.matches(input, level), "Exact nine-slot chamber recipe matches");
        h.assertTrue(chamber.assemble(input, level.registryAccess()).is(ModItems.COMBUSTION_CHAMBER.get()),
                "Registered chamber output");
        // Exactly one of the nine cells holds a reinforced netherite plate.
        h.assertTrue(grid.stream().filter(s -> s.is(ModItems.REINFORCED_NETHERITE_PLATE.get())).count() == 1L,
                "Exactly one netherite plate");
        // Index 6 is the bottom-left cell, which the assert message ties to the frame; an iron
        // ingot there must not match.
        grid.set(6, new ItemStack(Items.IRON_INGOT));
        h.assertFalse(chamber.matches(CraftingInput.of(3,3,grid), level), "Frame cannot be bypassed with an iron ingot");
        h.succeed();
    }
}
