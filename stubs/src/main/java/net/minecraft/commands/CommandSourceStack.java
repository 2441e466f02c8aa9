// Stand-in for Minecraft's command source: who runs a command, where, with which permission, and where replies go.
package net.minecraft.commands;

import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permission;
    private final List<Component> output;

    public CommandSourceStack(MinecraftServer server, Entity entity, ServerLevel level, Vec3 position, int permission, List<Component> output) {
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permission = permission;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }

    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new SimpleCommandExceptionType(Component.literal("A player is required to run this command here")).create();
    }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return position; }

    public boolean hasPermission(int level) { return permission >= level; }

    /**
     * Records the message and ignores broadcast, which in Minecraft also relays it to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { output.add(message.get()); }

    /**
     * Kept unstyled, while Minecraft shows failures in red.
     */
    public void sendFailure(Component message) { output.add(message); }
}
