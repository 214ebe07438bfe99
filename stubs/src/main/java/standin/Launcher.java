// Stand-in for the game's launcher: starts the host with the mod and reads console lines as a player's actions.
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.DrawRecord;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;
import standin.mixin.MixinApplier;

/**
 * Starts the game from the run directory and prints which registry entries, event subscribers,
 * overlays, key mappings and entity renderers the mods added. It then turns console lines into
 * player actions, key presses, ticks, reports or server commands, opening the plain world first if
 * none is open. Without console lines and with the QA flag set, it keeps ticking, rendering and
 * drawing the HUD until the game stops. After each command, recorded failures and unapplied mixins
 * are printed and cleared. The counters remember how much of each event list was already printed,
 * so later reports show only new entries.
 */
public final class Launcher {
    private final Game game;
    private final PrintStream out;
    private int messagesSeen, soundsSeen, particlesSeen, clientSoundsSeen, clientParticlesSeen, payloadsSeen, outputSeen, advancementsSeen;

    public Launcher(Game game, PrintStream out) {
        this.game = game;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Game game = Game.start(Path.of(System.getProperty("standin.run", "run")));
        Launcher launcher = new Launcher(game, System.out);
        launcher.summary();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean played = false;
        for (String line; game.minecraft.running && (line = in.readLine()) != null; played = true) {
            // From the title screen a console line plays in the plain world, as a user would open it.
            if (game.localPlayer == null) game.openWorld();
            launcher.run(line.trim());
        }
        // A QA script runs on the game's ticks: with its flag set and no console lines the game runs on after the input
        // ends, until it is stopped, and renders a frame and its GUI after each tick once a level is open, as the game's
        // loop does.
        int levelsSeen = 0;
        while (Game.qaFlag() && !played && game.minecraft.running) {
            game.tick();
            if (game.localPlayer != null) {
                game.frame();
                game.hud();
            }
            levelsSeen = launcher.print("level", game.minecraft.createWorldOpenFlows().requests, levelsSeen);
            launcher.failures();
        }
        if (!game.minecraft.running) System.out.println("stopped after " + game.minecraft.ticks + " client ticks");
    }

    /** Runs one console line. */
    public void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        out.println("> " + line);
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "equip" -> equip(words);
                case "give" -> give(words);
                case "summon" -> summon(words);
                case "setblock" -> setblock(words);
                case "look" -> look(words);
                case "press", "release" -> key(words[1], words[0].equals("press"));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "status" -> status();
                case "hud" -> hud();
                case "frame" -> frame();
                case "/damage" -> damage(words);
                default -> {
                    if (!line.startsWith("/")) throw new IllegalArgumentException("unknown command " + words[0]);
                    CommandSourceStack source = new CommandSourceStack(game.server, game.level, game.player.position(), game.player, 4);
                    game.server.getCommands().performPrefixedCommand(source, line);
                }
            }
        } catch (RuntimeException failure) {
            out.println("error: " + failure);
        }
        failures();
    }

    public void summary() {
        out.println("mods: " + game.scanner.modIds + " from " + game.scanner.modClasses);
        out.println("mixin configs: " + game.scanner.mixinConfigs);
        registered(Registries.f_256913_);
        registered(Registries.f_256939_);
        registered(Registries.f_256840_);
        registered(Registries.f_256890_);
        registered(Registries.f_279569_);
        out.println("subscribers: " + game.subscribers.size() + " " + game.subscribers.stream()
                .map(name -> name.substring(name.lastIndexOf('.') + 1)).toList());
        out.println("overlays: " + game.overlays.size() + ", key mappings: " + KeyMapping.ALL.size()
                + ", entity renderers: " + game.minecraft.entityRenderDispatcher.f_114362_.size());
        failures();
    }

    private <T> void registered(ResourceKey<? extends Registry<T>> key) {
        long own = BuiltInRegistries.registry(key).entrySet().stream()
                .filter(entry -> !entry.getKey().m_135782_().m_135827_().equals("minecraft")).count();
        out.println("registered " + key.m_135782_().m_135815_() + ": " + own);
    }

    private void failures() {
        for (String failure : game.failures) out.println("failed: " + failure);
        game.failures.clear();
        for (String problem : MixinApplier.PROBLEMS) out.println("mixin not applied: " + problem);
        MixinApplier.PROBLEMS.clear();
    }

    private void equip(String[] words) {
        for (int i = 1; i < words.length; i++) {
            List<Item> items = items(words[i]);
            if (items.isEmpty()) throw new IllegalArgumentException("no item or set " + words[i]);
            for (Item item : items) {
                EquipmentSlot slot = item instanceof ArmorItem armor ? armor.m_40402_() : EquipmentSlot.MAINHAND;
                game.player.setItemSlot(slot, new ItemStack(item));
                out.println("equipped " + BuiltInRegistries.ITEM.m_7981_(item) + " in " + slot);
            }
        }
        game.mirror();
    }

    /** An item id, or a set name: every item whose path is the name followed by _helmet, _chestplate, _leggings or _boots. */
    private static List<Item> items(String name) {
        List<Item> found = new ArrayList<>();
        ResourceLocation id = name.contains(":") ? new ResourceLocation(name) : new ResourceLocation("mivaren", name);
        Item single = BuiltInRegistries.ITEM.m_7745_(id);
        if (single == null && !name.contains(":")) single = BuiltInRegistries.ITEM.m_7745_(new ResourceLocation("minecraft", name));
        if (single != null) return List.of(single);
        for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) {
            for (Map.Entry<ResourceKey<Item>, Item> entry : BuiltInRegistries.ITEM.entrySet()) {
                if (entry.getKey().m_135782_().m_135815_().equals(name + "_" + piece)) found.add(entry.getValue());
            }
        }
        return found;
    }

    private void give(String[] words) {
        List<Item> items = items(words[1]);
        if (items.size() != 1) throw new IllegalArgumentException("no item " + words[1]);
        ItemStack stack = new ItemStack(items.get(0), words.length > 2 ? Integer.parseInt(words[2]) : 1);
        game.player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        out.println("gave " + stack);
        game.mirror();
    }

    private void summon(String[] words) {
        ResourceLocation id = words[1].contains(":") ? new ResourceLocation(words[1]) : new ResourceLocation("minecraft", words[1]);
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        if (type == null) throw new IllegalArgumentException("no entity type " + id);
        Entity entity = type.m_20615_(game.level);
        // The three numbers are offsets from the player's position, unlike vanilla /summon, which
        // reads plain numbers as absolute coordinates and needs ~ for relative ones.
        Vec3 at = game.player.position().add(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
        entity.setPos(at.x, at.y, at.z);
        game.level.addFreshEntity(entity);
        out.println("summoned " + id + " #" + entity.getId() + " at " + at);
    }

    /** The game's /damage: hurts an entity (by id) by an amount, as the player's attack or, with "by <id>", that mob's. */
    private void damage(String[] words) {
        // Unlike vanilla /damage, which takes a target selector and an optional damage type before
        // "by", the target and the attacker here are numeric entity ids, and "by" must follow the
        // amount directly.
        Entity target = game.level.getEntity(Integer.parseInt(words[1]));
        if (!(target instanceof LivingEntity living)) throw new IllegalArgumentException("no living entity #" + words[1]);
        Entity attacker = words.length > 4 && words[3].equals("by") ? game.level.getEntity(Integer.parseInt(words[4])) : game.player;
        var source = attacker instanceof ServerPlayer by ? game.level.damageSources().m_269075_(by)
                : attacker instanceof LivingEntity mob ? game.level.damageSources().mobAttack(mob) : null;
        if (source == null) throw new IllegalArgumentException("no attacker #" + words[4]);
        float before = living.getHealth();
        boolean hurt = living.hurt(source, Float.parseFloat(words[2]));
        out.println((hurt ? "hurt " : "not hurt ") + target + " #" + target.getId() + ": health " + before + " -> " + living.getHealth());
    }

    private void setblock(String[] words) {
        // The three numbers are offsets from the player's block position, not vanilla /setblock
        // coordinates, and only a plain block id is accepted, with no block state properties.
        BlockPos pos = BlockPos.m_274446_(game.player.position()).offset(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        ResourceLocation id = words[4].contains(":") ? new ResourceLocation(words[4]) : new ResourceLocation("minecraft", words[4]);
        Block block = null;
        for (java.lang.reflect.Field field : Blocks.class.getFields()) {
            try {
                if (field.get(null) instanceof Block candidate && candidate.id().equals(id)) block = candidate;
            } catch (IllegalAccessException ignored) {
            }
        }
        if (block == null) throw new IllegalArgumentException("no block " + id);
        game.level.setBlockAndUpdate(pos, block.m_49966_());
        game.clientLevel.setBlockAndUpdate(pos, block.m_49966_());
        out.println("set " + id + " at " + pos);
    }

    private void look(String[] words) {
        game.player.setYRot(Float.parseFloat(words[1]));
        game.player.setXRot(Float.parseFloat(words[2]));
        game.player.setYHeadRot(Float.parseFloat(words[1]));
        game.mirror();
    }

    private void key(String name, boolean down) {
        KeyMapping mapping = KeyMapping.ALL.get(name.equals("shift") ? "key.sneak" : name);
        if (mapping == null) mapping = KeyMapping.ALL.get("key.mivaren." + name);
        if (mapping == null) mapping = KeyMapping.ALL.get("key." + name);
        if (mapping == null) throw new IllegalArgumentException("no key mapping " + name + " (have " + KeyMapping.ALL.keySet() + ")");
        mapping.setDown(down);
        if (down) KeyMapping.click(mapping.getKey());
        out.println((down ? "pressed " : "released ") + mapping.getName());
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) game.tick();
        out.println("ticked " + count + " (game time " + game.level.getGameTime() + ")");
    }

    private void status() {
        var player = game.player;
        out.println("player health " + player.getHealth() + "/" + player.getMaxHealth() + " at " + player.position()
                + " motion " + player.getDeltaMovement() + " yaw " + player.getYRot() + " pitch " + player.getXRot());
        for (MobEffectInstance effect : player.getActiveEffects()) out.println("effect " + effect);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) out.println("slot " + slot + ": " + stack);
        }
        out.println("attributes " + player.getAttributes());
        for (Entity entity : game.level.entities) {
            if (entity != player) out.println("entity #" + entity.getId() + " " + entity + " at " + entity.position()
                    + (entity instanceof LivingEntity living ? " health " + living.getHealth() : ""));
        }
        messagesSeen = print("message", player.messages, messagesSeen);
        soundsSeen = print("sound", game.level.sounds, soundsSeen);
        particlesSeen = print("particle", game.level.particles, particlesSeen);
        clientSoundsSeen = print("client sound", game.minecraft.m_91106_().played, clientSoundsSeen);
        clientParticlesSeen = print("client particle", game.minecraft.f_91061_.created, clientParticlesSeen);
        payloadsSeen = print("payload", NetworkRegistry.SENT, payloadsSeen);
        outputSeen = print("command", game.server.commandOutput, outputSeen);
        advancementsSeen = print("advancement", player.m_8960_().awarded, advancementsSeen);
    }

    private int print(String kind, List<?> lines, int seen) {
        for (int i = seen; i < lines.size(); i++) out.println(kind + " " + lines.get(i));
        return lines.size();
    }

    private void hud() {
        GuiGraphics graphics = game.hud();
        for (GuiGraphics.Op op : graphics.ops) out.println("hud " + op);
        drew(DrawRecord.snapshot());
    }

    private void frame() {
        drew(game.frame());
    }

    private void drew(Map<String, Integer> vertices) {
        vertices.forEach((type, count) -> out.println("drew " + count + " vertices of " + type));
    }
}
