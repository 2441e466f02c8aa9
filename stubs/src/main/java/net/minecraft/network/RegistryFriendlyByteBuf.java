// Stand-in for Minecraft's registry-aware packet buffer.
package net.minecraft.network;

/**
 * Carries no registry access, unlike Minecraft's, which exposes registryAccess() to codecs.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
