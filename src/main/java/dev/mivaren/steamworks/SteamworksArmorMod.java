/*
 * Declares the mod's tuning constants and the deferred registers for armor materials, data
 * components, items and sound events. Each holder is created when the class loads, but its value
 * comes lazily from a supplier. The item suppliers read the material holders, and the material
 * suppliers call the defense helpers, so values resolve only after register has attached the
 * registers to the mod bus. The integer and boolean components hold per-stack state for the
 * pressure and broadcaster mechanics. Each one is persisted with a codec and synchronized as a
 * variable-length int or a boolean.
 */
package dev.mivaren.steamworks;

import com.mojang.serialization.Codec;

import dev.mivaren.backport.ArmorMaterial;
import dev.mivaren.backport.component.DataComponentType;
import dev.mivaren.backport.network.ByteBufCodecs;
import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredItem;
import dev.mivaren.backport.registry.DeferredRegister;
import dev.mivaren.registry.ModSounds;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;

public final class SteamworksArmorMod {
	/**
	 * Namespace passed to every deferred register and to id, so all entries declared here share
	 * it.
	 */
	public static final String MOD_ID = "mivaren";

	/**
	 * Also the upper bound of the pressure component's codec, so a saved pressure outside 0 to 100
	 * fails to decode.
	 */
	public static final int MAX_PRESSURE = 100;
	/**
	 * Also caps the broadcaster cooldown component's codec range, so a stored cooldown never
	 * decodes above one full charge of 600.
	 */
	public static final int FACELESS_BROADCASTER_CHARGE_DURATION = 600;
	public static final int FACELESS_BROADCASTER_ACTIVE_DURATION = 200;
	public static final int FACELESS_BROADCASTER_COOLDOWN_DURATION = 500;
	public static final int FACELESS_BROADCASTER_FOCUS_TICKS = 10;
	public static final int FACELESS_BROADCASTER_STUN_TICKS = 40;
	public static final int FACELESS_BROADCASTER_PLAYER_SLOW_TICKS = 30;
	public static final int FACELESS_BROADCASTER_BOSS_WEAKEN_TICKS = 80;
	public static final int FACELESS_BROADCASTER_TARGET_IMMUNITY_TICKS = 100;
	public static final int FACELESS_BROADCASTER_MAX_TARGETS = 3;
	public static final double FACELESS_BROADCASTER_GAZE_RANGE = 12.0D;
	public static final double FACELESS_BROADCASTER_WAVE_RADIUS = 3.0D;
	/**
	 * The player slowdown and the boss damage reduction are separate values that happen to both be
	 * 0.20.
	 */
	public static final double FACELESS_BROADCASTER_PLAYER_SLOWDOWN = 0.20D;
	/**
	 * SteamworksEvents.controlDamage multiplies by 1 - 0.20 = 0.8, so a weakened attacker's 10
	 * damage arrives as 8.
	 */
	public static final float FACELESS_BROADCASTER_BOSS_DAMAGE_REDUCTION = 0.20F;
	/**
	 * Upper bound of the flash-ticks component's codec range.
	 */
	public static final int FACELESS_BROADCASTER_FLASH_ANIMATION = 32;
	public static final int FACELESS_BROADCASTER_DEPLOY_TICKS = 8;
	/**
	 * The beat-ticks component's codec accepts 0 to 29, which is exactly the 30 positions of one
	 * loop.
	 */
	public static final int FACELESS_BROADCASTER_BEAT_LOOP_TICKS = 30;
	/**
	 * Written as seconds times 20: 16 * 20 = 320, and the overheat value gives 18 * 20 = 360, both
	 * far below the 72000 cap on the tick components.
	 */
	public static final int OVERDRIVE_DURATION = 16 * 20;
	public static final int OVERHEAT_DURATION = 18 * 20;
	public static final int OVERHEAT_SLOW_DURATION = 3 * 20;
	public static final double STEAM_BURST_RADIUS = 3.5D;
	public static final float STEAM_BURST_MIN_DAMAGE = 2.0F;
	public static final float STEAM_BURST_MAX_DAMAGE = 8.0F;
	public static final double OVERDRIVE_MOVEMENT_BONUS = 0.30D;
	public static final double OVERDRIVE_ATTACK_SPEED_BONUS = 0.10D;
	/**
	 * SteamworksEvents.reduceOverdriveDamage scales damage by 0.8, so 5 damage becomes 4 while
	 * overdrive runs.
	 */
	public static final float OVERDRIVE_DAMAGE_REDUCTION = 0.20F;
	/**
	 * Stored as a negative number, unlike the positive overdrive bonuses above it.
	 */
	public static final double OVERHEAT_MOVEMENT_PENALTY = -0.15D;

	public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS = DeferredRegister.create(ArmorMaterial.KEY, MOD_ID);
	public static final DeferredRegister.DataComponents DATA_COMPONENTS = DeferredRegister.createDataComponents(DataComponentType.KEY, MOD_ID);
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
	public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.f_256840_, MOD_ID);

	/**
	 * Values outside 0 to MAX_PRESSURE are rejected when the stack is decoded, so code that writes
	 * this component must clamp pressure itself.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> PRESSURE = DATA_COMPONENTS.registerComponentType(
			"mechanical_pressure",
			builder -> builder.persistent(Codec.intRange(0, MAX_PRESSURE)).networkSynchronized(ByteBufCodecs.VAR_INT)
	);

	/**
	 * The 0 to 72000 range is shared with overheat ticks and leaves wide headroom over the 320-
	 * and 360-tick durations.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> OVERDRIVE_TICKS = DATA_COMPONENTS.registerComponentType(
			"overdrive_ticks",
			builder -> builder.persistent(Codec.intRange(0, 72000)).networkSynchronized(ByteBufCodecs.VAR_INT)
	);

	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> OVERHEAT_TICKS = DATA_COMPONENTS.registerComponentType(
			"overheat_ticks",
			builder -> builder.persistent(Codec.intRange(0, 72000)).networkSynchronized(ByteBufCodecs.VAR_INT)
	);

	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FACELESS_BROADCASTER_COOLDOWN_TICKS = DATA_COMPONENTS.registerComponentType(
			"faceless_broadcaster_cooldown_ticks",
			builder -> builder.persistent(Codec.intRange(0, FACELESS_BROADCASTER_CHARGE_DURATION))
					.networkSynchronized(ByteBufCodecs.VAR_INT)
	);

	/**
	 * Unlike the other integer components, this one uses an unbounded codec, so negative or very
	 * large values decode without error.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FACELESS_BROADCASTER_ACTIVE_TICKS = DATA_COMPONENTS.registerComponentType(
			"faceless_broadcaster_active_ticks",
			builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT)
	);

	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FACELESS_BROADCASTER_FLASH_TICKS = DATA_COMPONENTS.registerComponentType(
			"faceless_broadcaster_flash_ticks",
			builder -> builder.persistent(Codec.intRange(0, FACELESS_BROADCASTER_FLASH_ANIMATION))
					.networkSynchronized(ByteBufCodecs.VAR_INT)
	);

	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> FACELESS_BROADCASTER_ACTIVE = DATA_COMPONENTS.registerComponentType(
			"faceless_broadcaster_active",
			builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL)
	);

	/**
	 * The 0 to 29 range is a literal here, not derived from FACELESS_BROADCASTER_BEAT_LOOP_TICKS,
	 * so changing that constant leaves this bound unchanged.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FACELESS_BROADCASTER_BEAT_TICKS =
			DATA_COMPONENTS.registerComponentType(
					"faceless_broadcaster_beat_ticks",
					builder -> builder.persistent(Codec.intRange(0, 29)).networkSynchronized(ByteBufCodecs.VAR_INT)
			);

	/**
	 * The repair ingredient is a supplier wrapping a single item, so it is built only when it is
	 * first requested. The second layer reuses the same texture id with a "_gauge" suffix.
	 */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> STEAMWORKS_MATERIAL = ARMOR_MATERIALS.register(
			"steamworks",
			() -> new ArmorMaterial(
					armorDefense(),
					12,
					ModSounds.STEAMWORKS_EQUIP,
					() -> Ingredient.m_43929_(new ItemLike[]{Items.f_151052_}),
					List.of(
							new ArmorMaterial.Layer(id("steamworks")),
							new ArmorMaterial.Layer(id("steamworks"), "_gauge", false)
					),
					4.0F,
					0.15F
			)
	);

	/**
	 * Same shape as the steamworks material; only the numeric arguments (17 and 0.20 instead of 12
	 * and 0.15), the equip sound, the repair item and the "_glow" layer suffix differ.
	 */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> FACELESS_BROADCASTER_MATERIAL = ARMOR_MATERIALS.register(
			"faceless_broadcaster",
			() -> new ArmorMaterial(
					broadcasterArmorDefense(),
					17,
					ModSounds.FACELESS_BROADCASTER_EQUIP,
					() -> Ingredient.m_43929_(new ItemLike[]{Items.f_42418_}),
					List.of(
							new ArmorMaterial.Layer(id("faceless_broadcaster")),
							new ArmorMaterial.Layer(id("faceless_broadcaster"), "_glow", false)
					),
					4.0F,
					0.20F
			)
	);

	/**
	 * Each piece goes through the armor helper, so all four share STEAMWORKS_MATERIAL and differ
	 * only in slot and durability.
	 */
	public static final DeferredItem<SteamworksArmorItem> HELMET = armor("mechanical_exoskeleton_helmet", ArmorItem.Type.HELMET);
	public static final DeferredItem<SteamworksArmorItem> CHESTPLATE = armor("mechanical_exoskeleton_chestplate", ArmorItem.Type.CHESTPLATE);
	public static final DeferredItem<SteamworksArmorItem> LEGGINGS = armor("mechanical_exoskeleton_leggings", ArmorItem.Type.LEGGINGS);
	public static final DeferredItem<SteamworksArmorItem> BOOTS = armor("mechanical_exoskeleton_boots", ArmorItem.Type.BOOTS);

	/**
	 * Built through broadcasterArmor, so these pieces use FACELESS_BROADCASTER_MATERIAL and the
	 * larger durability multiplier of 50.
	 */
	public static final DeferredItem<FacelessBroadcasterArmorItem> FACELESS_BROADCASTER_HELMET =
			broadcasterArmor("faceless_broadcaster_helmet", ArmorItem.Type.HELMET);
	public static final DeferredItem<FacelessBroadcasterArmorItem> FACELESS_BROADCASTER_CHESTPLATE =
			broadcasterArmor("faceless_broadcaster_chestplate", ArmorItem.Type.CHESTPLATE);
	public static final DeferredItem<FacelessBroadcasterArmorItem> FACELESS_BROADCASTER_LEGGINGS =
			broadcasterArmor("faceless_broadcaster_leggings", ArmorItem.Type.LEGGINGS);
	public static final DeferredItem<FacelessBroadcasterArmorItem> FACELESS_BROADCASTER_BOOTS =
			broadcasterArmor("faceless_broadcaster_boots", ArmorItem.Type.BOOTS);

	/**
	 * Each sound is registered under the same path it passes to id, so the registry name and the
	 * sound's own location always match.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> OVERDRIVE_SOUND =
			SOUND_EVENTS.register("steamworks_overdrive_activate", () -> SoundEvent.m_262856_(id("steamworks_overdrive_activate"), 20.0F));
	public static final DeferredHolder<SoundEvent, SoundEvent> OVERDRIVE_LOOP_SOUND =
			SOUND_EVENTS.register("steamworks_overdrive_loop", () -> SoundEvent.m_262856_(id("steamworks_overdrive_loop"), 12.0F));
	public static final DeferredHolder<SoundEvent, SoundEvent> STEAM_BURST_SOUND =
			SOUND_EVENTS.register("steamworks_steam_burst", () -> SoundEvent.m_262856_(id("steamworks_steam_burst"), 20.0F));
	public static final DeferredHolder<SoundEvent, SoundEvent> OVERDRIVE_END_SOUND =
			SOUND_EVENTS.register("steamworks_overdrive_end", () -> SoundEvent.m_262856_(id("steamworks_overdrive_end"), 12.0F));
	public static final DeferredHolder<SoundEvent, SoundEvent> PRESSURE_READY_SOUND =
			SOUND_EVENTS.register("steamworks_pressure_ready", () -> SoundEvent.m_262856_(id("steamworks_pressure_ready"), 8.0F));
	public static final DeferredHolder<SoundEvent, SoundEvent> FACELESS_BROADCASTER_SPEAKER_START_SOUND =
			SOUND_EVENTS.register("faceless_broadcaster_speaker_start", () -> SoundEvent.m_262856_(id("faceless_broadcaster_speaker_start"), 20.0F));
	public static final DeferredHolder<SoundEvent, SoundEvent> FACELESS_BROADCASTER_MONITOR_LOOP_SOUND =
			SOUND_EVENTS.register("faceless_broadcaster_monitor_loop", () -> SoundEvent.m_262856_(id("faceless_broadcaster_monitor_loop"), 20.0F));
	public static final DeferredHolder<SoundEvent, SoundEvent> FACELESS_BROADCASTER_SPEAKER_LOOP_SOUND =
			SOUND_EVENTS.register("faceless_broadcaster_speaker_loop", () -> SoundEvent.m_262856_(id("faceless_broadcaster_speaker_loop"), 20.0F));
	public static final DeferredHolder<SoundEvent, SoundEvent> FACELESS_BROADCASTER_SPEAKER_BEAT_SOUND =
			SOUND_EVENTS.register("faceless_broadcaster_speaker_beat", () -> SoundEvent.m_262856_(id("faceless_broadcaster_speaker_beat"), 20.0F));

	/**
	 * The class holds only static registrations and is never instantiated.
	 */
	private SteamworksArmorMod() {
	}

	/**
	 * The holders declared above resolve only once their register has been attached here. The call
	 * must therefore run once, during mod construction, with the mod event bus.
	 */
	public static void register(IEventBus modBus) {
		DATA_COMPONENTS.register(modBus);
		ARMOR_MATERIALS.register(modBus);
		ITEMS.register(modBus);
		SOUND_EVENTS.register(modBus);
	}

	/**
	 * The item is constructed only when the register invokes the supplier, which is after
	 * STEAMWORKS_MATERIAL exists. Durability comes from ArmorMaterial.durability with a multiplier
	 * of 45.
	 */
	private static DeferredItem<SteamworksArmorItem> armor(String name, ArmorItem.Type type) {
		return ITEMS.register(name, () -> new SteamworksArmorItem(
				STEAMWORKS_MATERIAL,
				type,
				new Item.Properties().m_41486_().m_41497_(Rarity.EPIC).m_41503_(ArmorMaterial.durability(type, 45))
		));
	}

	/**
	 * Mirrors armor but uses the broadcaster material and a durability multiplier of 50 instead of
	 * 45.
	 */
	private static DeferredItem<FacelessBroadcasterArmorItem> broadcasterArmor(String name, ArmorItem.Type type) {
		return ITEMS.register(name, () -> new FacelessBroadcasterArmorItem(
				FACELESS_BROADCASTER_MATERIAL,
				type,
				new Item.Properties().m_41486_().m_41497_(Rarity.EPIC).m_41503_(ArmorMaterial.durability(type, 50))
		));
	}

	/**
	 * Returns a fresh map on each call, so the two materials never share one mutable map. The
	 * values are 4, 10, 7 and 4, a total of 25 for a full set.
	 */
	private static EnumMap<ArmorItem.Type, Integer> broadcasterArmorDefense() {
		EnumMap<ArmorItem.Type, Integer> values = new EnumMap<>(ArmorItem.Type.class);
		values.put(ArmorItem.Type.HELMET, 4);
		values.put(ArmorItem.Type.CHESTPLATE, 10);
		values.put(ArmorItem.Type.LEGGINGS, 7);
		values.put(ArmorItem.Type.BOOTS, 4);
		return values;
	}

	/**
	 * Holds the same four values as broadcasterArmorDefense. Changing one map leaves the other
	 * material unchanged.
	 */
	private static EnumMap<ArmorItem.Type, Integer> armorDefense() {
		EnumMap<ArmorItem.Type, Integer> values = new EnumMap<>(ArmorItem.Type.class);
		values.put(ArmorItem.Type.HELMET, 4);
		values.put(ArmorItem.Type.CHESTPLATE, 10);
		values.put(ArmorItem.Type.LEGGINGS, 7);
		values.put(ArmorItem.Type.BOOTS, 4);
		return values;
	}

	/**
	 * All resources use the mivaren namespace, so texture, sound and component ids all
	 * resolve under it.
	 */
	public static ResourceLocation id(String path) {
		return new ResourceLocation(MOD_ID, path);
	}

}
