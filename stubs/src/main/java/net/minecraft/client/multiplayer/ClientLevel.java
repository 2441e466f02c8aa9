// Stand-in for Minecraft's client-side level; only its presence (the client is in a world) is read.
package net.minecraft.client.multiplayer;

public class ClientLevel {}
