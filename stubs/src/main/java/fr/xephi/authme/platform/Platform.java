// Stand-in for the AuthMe platform wrapper around a player.
package fr.xephi.authme.platform;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public record Platform(UUID id) {
    public static Platform wrap(ServerPlayer player) { return new Platform(player.getUUID()); }
}
