// Stand-in for Minecraft's built-in skins, used when a profile has no textures.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));

    /**
     * Always Steve, while Minecraft picks a default skin from the UUID.
     */
    public static PlayerSkin get(UUID id) { return STEVE; }
}
