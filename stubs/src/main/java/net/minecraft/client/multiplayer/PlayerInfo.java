// Stand-in for Minecraft's tab-list entry: a connected player's profile and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    public PlayerSkin getSkin() {
        PlayerSkin fallback = DefaultPlayerSkin.get(profile.getId());
        if (profile.getProperties().get("textures").isEmpty()) return fallback;
        // Blocks until the skin resolves, while Minecraft returns the default skin until loading
        // finishes.
        return Minecraft.getInstance().getSkinManager().getOrLoad(profile).exceptionally(error -> fallback).join();
    }
}
