// Stand-in for Minecraft's loaded skin: the id of its texture.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {}
