// Stand-in for Minecraft's local player, mirroring the host's ServerPlayer for that client.
package net.minecraft.client.player;

import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer {
    private final ServerPlayer player;

    public LocalPlayer(ServerPlayer player) { this.player = player; }

    public boolean isAlive() { return player.isAlive(); }
}
