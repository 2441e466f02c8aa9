// Stand-in for NeoForge's client connection events; LoggingOut is posted when the local client leaves.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries no player or connection, unlike NeoForge's.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
