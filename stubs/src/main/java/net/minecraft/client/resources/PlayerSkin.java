// Stand-in for Minecraft's loaded skin: the texture id and the URL it came from (null for a default skin).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl) {}
