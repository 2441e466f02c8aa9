// Stand-in for NeoForge's packet sending: every payload is encoded and a fresh decoded copy is delivered.
package net.neoforged.neoforge.network;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static ServerPlayer client;

    /**
     * Delivers at once on the calling thread and runs the client handler only for the player held
     * in client; NeoForge sends over the player's connection and handles it on the receiving side.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<CustomPacketPayload> registration = find(PayloadRegistrar.TO_CLIENT, payload);
        CustomPacketPayload copy = copy(registration, payload);
        player.inbox.add(copy);
        if (player == client) registration.handler().handle(copy, () -> client);
    }

    public static void sendToServer(CustomPacketPayload payload) { sendToServerAs(client, payload); }

    public static void sendToServerAs(ServerPlayer sender, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<CustomPacketPayload> registration = find(PayloadRegistrar.TO_SERVER, payload);
        registration.handler().handle(copy(registration, payload), () -> sender);
    }

    @SuppressWarnings("unchecked")
    private static PayloadRegistrar.Registration<CustomPacketPayload> find(Map<ResourceLocation, PayloadRegistrar.Registration<?>> registrations,
            CustomPacketPayload payload) {
        var registration = registrations.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        return (PayloadRegistrar.Registration<CustomPacketPayload>) registration;
    }

    private static CustomPacketPayload copy(PayloadRegistrar.Registration<CustomPacketPayload> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        CustomPacketPayload copy = registration.codec().decode(buffer);
        if (buffer.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        return copy;
    }

    private PacketDistributor() {}
}
