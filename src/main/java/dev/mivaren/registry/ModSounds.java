/*
 * Declares a fixed set of sound events and hands each one to a single DeferredRegister as a named
 * supplier. Every public constant calls the private helper sound, which registers its name with
 * REGISTRY and keeps the returned DeferredHolder as the handle other code reads. Java runs these
 * static initializers in textual order when the class is first initialized, so REGISTRY must exist
 * before any constant is built, and entries are submitted in the order the fields appear. The
 * SoundEvent objects are built only when a stored supplier is invoked, not while this class
 * initializes.
 */
package dev.mivaren.registry;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.registry.DeferredHolder;
import dev.mivaren.backport.registry.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

/**
 * Final and never instantiated, so its only state is the static register and the holders it
 * returned; the first access to any field initializes the class, which runs every static
 * initializer below and submits all entries at once.
 */
public final class ModSounds {
    /**
     * Must stay the first static field: each sound call below reads REGISTRY, and if this
     * declaration moved after them it would still be null at that point, so class initialization
     * would fail with a NullPointerException. It is created from a registry key whose element type
     * matches the SoundEvent type parameter, together with the literal string mivaren.
     */
    public static final DeferredRegister<SoundEvent> REGISTRY =
            DeferredRegister.create(Registries.f_256840_, "mivaren");

    /**
     * Worked example: sound("gravity_activate") registers the entry name gravity_activate, and its
     * supplier later builds the SoundEvent from MivaRen.id("gravity_activate"). The field name
     * plays no part, so renaming the field leaves the registration unchanged, while editing the
     * string changes both the entry name and the id.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAVITY_ACTIVATE = sound("gravity_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAVITY_RELOCATE = sound("gravity_relocate");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAVITY_HOLD = sound("gravity_hold");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAVITY_COLLAPSE = sound("gravity_collapse");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAVITON_EQUIP = sound("graviton_equip");

    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT_CAPTURE = sound("impact_capture");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORE_READY = sound("core_ready");

    /**
     * Each constant in this group is an independent entry; the blank-line grouping affects neither
     * naming nor registration, only the position in the submission order.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FORGE_ABSORB = sound("forge_absorb");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORGE_READY = sound("forge_ready");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORGE_RELEASE = sound("forge_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORGE_WAVE_HIT = sound("forge_wave_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> FORGE_FINISHER = sound("forge_finisher");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIVING_FORGE_EQUIP = sound("living_forge_equip");

    public static final DeferredHolder<SoundEvent, SoundEvent> PALE_JUDGE_EQUIP = sound("pale_judge_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUDGE_BEAM_START = sound("judge_beam_start");
    /**
     * Built exactly like the one-shot sounds around it, so nothing in this class marks this entry
     * differently; any repeated playback has to be handled where the holder is used.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> JUDGE_BEAM_LOOP = sound("judge_beam_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUDGE_BEAM_FOCUS = sound("judge_beam_focus");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUDGE_BEAM_END = sound("judge_beam_end");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUDGE_BEAM_HIT = sound("judge_beam_hit");

    public static final DeferredHolder<SoundEvent, SoundEvent> HIGH_KING_EQUIP = sound("high_king_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROYAL_GUARD_SUMMON = sound("royal_guard_summon");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROYAL_GUARD_DISMISS = sound("royal_guard_dismiss");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROYAL_GUARD_ORDER = sound("royal_guard_order");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROYAL_GUARD_RECALL = sound("royal_guard_recall");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROYAL_GUARD_BLOCK = sound("royal_guard_block");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROYAL_GUARD_SWING = sound("royal_guard_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROYAL_GUARD_HIT = sound("royal_guard_hit");

    /**
     * Equip sounds for several sets sit in one block here, but each is still its own entry with
     * its own name string, so two constants sharing a string would both ask REGISTRY for the same
     * name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_EQUIP = sound("juggernaut_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> TARAN_EQUIP = sound("taran_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_EQUIP = sound("titan_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROADWARDEN_EQUIP = sound("roadwarden_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> PARALLAX_EQUIP = sound("parallax_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEAMWORKS_EQUIP = sound("steamworks_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> FACELESS_BROADCASTER_EQUIP = sound("faceless_broadcaster_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> PARALLAX_RIFT_LOOP = sound("parallax_rift_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRAWLER_EQUIP = sound("brawler_equip");

    public static final DeferredHolder<SoundEvent, SoundEvent> BERSERKER_EQUIP = sound("berserker_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> BERSERKER_SWING = sound("berserker_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> BERSERKER_HEAVY_SWING = sound("berserker_heavy_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> BERSERKER_HIT = sound("berserker_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> BERSERKER_HEAVY_HIT = sound("berserker_heavy_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> BERSERKER_BLOCK_HIT = sound("berserker_block_hit");

    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_EQUIP = sound("hammer_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_SWING = sound("hammer_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_RIDGE_SWING = sound("hammer_ridge_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_HIT = sound("hammer_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_HEAVY_HIT = sound("hammer_heavy_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_HEAVY_HARD = sound("hammer_heavy_hard");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_HEAVY_SOFT = sound("hammer_heavy_soft");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_IMPACT_HARD = sound("hammer_impact_hard");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_IMPACT_SOFT = sound("hammer_impact_soft");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER_RUMBLE = sound("hammer_rumble");

    /**
     * The roadwarden entries are split from ROADWARDEN_EQUIP above; distance in the file does not
     * group them, each call registers only the name it is given.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROADWARDEN_SHIELD_DRAW = sound("roadwarden_shield_draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROADWARDEN_SHIELD_LOWER = sound("roadwarden_shield_lower");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROADWARDEN_PARRY = sound("roadwarden_parry");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROADWARDEN_BASH = sound("roadwarden_bash");

    /**
     * Eleven juggernaut entries registered back to back; their order here is the order REGISTRY
     * receives them, since each field's initializer runs before the next one.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_DEPLOY = sound("juggernaut_deploy");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_RETRACT = sound("juggernaut_retract");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_RELEASE = sound("juggernaut_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_LATCH = sound("juggernaut_latch");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_CASING = sound("juggernaut_casing");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_SPIN = sound("juggernaut_spin");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_FIRE = sound("juggernaut_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_OVERHEAT = sound("juggernaut_overheat");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_VENT = sound("juggernaut_vent");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_STEP = sound("juggernaut_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUGGERNAUT_SERVO = sound("juggernaut_servo");


    /**
     * The blank line above separates nothing at runtime; TITAN_STEP simply follows
     * JUGGERNAUT_SERVO in the submission order.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_STEP = sound("titan_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> TITAN_THRUSTER_IGNITE = sound("titan_thruster_ignite");

    public static final DeferredHolder<SoundEvent, SoundEvent> FLAMETHROWER_DEPLOY = sound("flamethrower_deploy");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAMETHROWER_EQUIP = sound("flamethrower_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAMETHROWER_IGNITE = sound("flamethrower_ignite");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAMETHROWER_LOOP = sound("flamethrower_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAMETHROWER_STOP = sound("flamethrower_stop");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAMETHROWER_SHIELD = sound("flamethrower_shield");

    public static final DeferredHolder<SoundEvent, SoundEvent> PRIME_EQUIP = sound("prime_equip");

    /**
     * Declared before the other aura constants, so these two are submitted to REGISTRY ahead of
     * them; placement in the file, not the name, decides the submission order.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_VOICE_KILL = sound("aura_voice_kill");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_KILL_IMPACT = sound("aura_kill_impact");

    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_ACTIVATE = sound("aura_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_DEACTIVATE = sound("aura_deactivate");
    /**
     * Three separate entries with distinct names; nothing here chooses between them, so any caller
     * that varies the swipe has to pick one of these holders itself.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_SWIPE_1 = sound("aura_swipe_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_SWIPE_2 = sound("aura_swipe_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_SWIPE_3 = sound("aura_swipe_3");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_HIT = sound("aura_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_VOICE_DOUBLE = sound("aura_voice_double");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_VOICE_TRIPLE = sound("aura_voice_triple");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_VOICE_DOMINATING = sound("aura_voice_dominating");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_VOICE_RAMPAGE = sound("aura_voice_rampage");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_VOICE_UNSTOPPABLE = sound("aura_voice_unstoppable");
    public static final DeferredHolder<SoundEvent, SoundEvent> AURA_VOICE_ANNIHILATION = sound("aura_voice_annihilation");

    /**
     * Blocks instantiation, since the class only carries the static register and holders.
     */
    private ModSounds() {}

    /**
     * Returns whatever REGISTRY.register gives back for the name, so each constant's type is fixed
     * by this signature; the one name string serves as both the entry name and the argument to
     * MivaRen.id.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // The lambda captures name, and its body runs only when the supplier is invoked, not
        // during this call, so SoundEvent.m_262824_ and MivaRen.id are not called while the fields
        // are being assigned.
        return REGISTRY.register(name, () -> SoundEvent.m_262824_(MivaRen.id(name)));
    }

    /**
     * Declared after the sound helper yet still initialized after every field above it: method
     * placement has no effect on static initialization, which follows field order, so these
     * entries are submitted after the aura group.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MARSHAL_EQUIP = sound("marshal_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMMANDER_APPEAR = sound("commander_appear");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMMANDER_DISMISS = sound("commander_dismiss");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMMANDER_FIRE = sound("commander_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMMANDER_BOLT = sound("commander_bolt");

    /**
     * The final group; a new constant can go anywhere in the class, helper position included, as
     * long as it stays below REGISTRY, and it will join the submission order at its textual place.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DEMOLISHER_EQUIP = sound("demolisher_equip");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_LAUNCH = sound("rocket_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_BLAST = sound("rocket_blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_RELEASE = sound("rocket_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_PICKUP = sound("rocket_pickup");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_INSERT = sound("rocket_insert");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_SEAT = sound("rocket_seat");
}
