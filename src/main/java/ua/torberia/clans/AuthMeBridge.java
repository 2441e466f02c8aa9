/*
 * Reports whether a player has logged in through AuthMe. If a UUID predicate has been installed,
 * that predicate alone decides instead. The field is volatile, so an install on one thread is seen
 * by others.
 */
package ua.torberia.clans;

import fr.xephi.authme.api.v3.AuthMeApi;
import fr.xephi.authme.platform.Platform;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

final class AuthMeBridge {
    private static volatile Predicate<UUID> override;

    static void override(Predicate<UUID> replacement) { override = replacement; }

    boolean authenticated(ServerPlayer player) {
        var replacement = override;
        if (replacement != null) return replacement.test(player.getUUID());
        AuthMeApi api = AuthMeApi.getInstance();
        // Without an AuthMe instance every player counts as not authenticated.
        return api != null && api.isAuthenticated(Platform.wrap(player));
    }
}
