// Stand-in for the host class net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Who runs a command, where, with which permission level; feedback goes to the server's
// commandOutput list as "[ok] text" / "[fail] text" lines.
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permission) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permission = permission;
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void m_81352_(Component message) {
        server.commandOutput.add("[fail] " + message.getString());
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored: Minecraft also relays the message to operators when it is
        // true, while this stub only appends it to commandOutput.
        server.commandOutput.add("[ok] " + message.get().getString());
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, position, entity, permission);
    }

    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(server, level, position, entity, permission);
    }
}
