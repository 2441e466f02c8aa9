// Stand-in for the AuthMe login plugin's API: a player counts as authenticated once the host has logged them in.
package fr.xephi.authme.api.v3;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import fr.xephi.authme.platform.Platform;

public final class AuthMeApi {
    private static final AuthMeApi INSTANCE = new AuthMeApi();
    private final Set<UUID> sessions = ConcurrentHashMap.newKeySet();

    public static AuthMeApi getInstance() { return INSTANCE; }

    public boolean isAuthenticated(Platform player) { return sessions.contains(player.id()); }

    public void forceLogin(UUID player) { sessions.add(player); }

    public void logout(UUID player) { sessions.remove(player); }
}
