// Stand-in for Minecraft's player connection: server-side teleport.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /**
     * Sets position directly, unlike Minecraft's packet-based teleport.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setRot(yRot, xRot);
    }
}
