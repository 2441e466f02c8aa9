// Stand-in for NeoForge's chat event.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ServerChatEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;

    /**
     * The message is dropped; NeoForge's event exposes it.
     */
    public ServerChatEvent(ServerPlayer player, String message) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }
}
