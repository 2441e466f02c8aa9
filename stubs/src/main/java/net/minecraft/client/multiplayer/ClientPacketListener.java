// Stand-in for Minecraft's client connection: answers tab-list entries for the players on the local client's server.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final MinecraftServer server;

    public ClientPacketListener(MinecraftServer server) { this.server = server; }

    public PlayerInfo getPlayerInfo(UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        return player == null ? null : new PlayerInfo(player.getGameProfile());
    }
}
