/*
 * Draws a clan member's face, preferring the skin the client already has from the server's player
 * list and otherwise loading one from the textures property sent with the member. Loaded skins are
 * cached per member id as futures. Until a load finishes, or when it fails, the default skin for
 * that id is drawn. retain drops cache entries for ids no longer in the given member list, and an
 * empty list clears the cache.
 */
package ua.torberia.clans.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

import ua.torberia.clans.ClanNetwork;

final class ClanHeads {
    private record Cached(ClanNetwork.Skin property, CompletableFuture<PlayerSkin> loaded) {}
    private final Map<UUID, Cached> cache = new HashMap<>();

    void retain(List<ClanNetwork.Member> members) {
        cache.keySet().removeIf(id -> members.stream().noneMatch(member -> member.id().equals(id)));
    }

    void draw(GuiGraphics g, ClanNetwork.Member member, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(member.id());
        PlayerSkin skin;
        // The player-list skin wins when it carries textures, or when the member came with no skin
        // value of its own.
        if (info != null && (!info.getProfile().getProperties().get("textures").isEmpty() || member.skin().value().isEmpty())) {
            skin = info.getSkin();
        } else if (!member.skin().value().isEmpty()) {
            Cached cached = cache.get(member.id());
            // A new load starts when nothing is cached for this id, or when the cached property no
            // longer equals the member's current one.
            if (cached == null || !cached.property().equals(member.skin())) {
                GameProfile profile = new GameProfile(member.id(), member.name());
                profile.getProperties().put("textures", new Property("textures",
                        member.skin().value(), member.skin().signature().isEmpty() ? null : member.skin().signature()));
                CompletableFuture<PlayerSkin> future = mc.getSkinManager().getOrLoad(profile)
                        .handle((loaded, error) -> loaded == null ? DefaultPlayerSkin.get(member.id()) : loaded);
                cached = new Cached(member.skin(), future);
                cache.put(member.id(), cached);
            }
            skin = cached.loaded().getNow(DefaultPlayerSkin.get(member.id()));
        } else {
            skin = DefaultPlayerSkin.get(member.id());
        }
        PlayerFaceRenderer.draw(g, skin, x, y, size);
    }
}
