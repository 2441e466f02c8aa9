// Stand-in for Minecraft's skin loader: the texture id comes from the skin URL in the profile's base64 "textures" property (nothing downloaded).
package net.minecraft.client.resources;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    /**
     * Completes at once here, while Minecraft loads asynchronously and falls back to the default
     * skin when textures are missing.
     */
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        try {
            String value = profile.getProperties().get("textures").iterator().next().value();
            String json = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            String url = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures")
                    .getAsJsonObject("SKIN").get("url").getAsString();
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            return CompletableFuture.completedFuture(new PlayerSkin(ResourceLocation.withDefaultNamespace("skins/" + HexFormat.of().formatHex(hash))));
        } catch (Exception exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }
}
