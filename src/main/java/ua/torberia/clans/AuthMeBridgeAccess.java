/*
 * Public entry point through which code outside the package installs the UUID predicate that
 * AuthMeBridge uses in place of AuthMe.
 */
package ua.torberia.clans;

import java.util.UUID;
import java.util.function.Predicate;

public final class AuthMeBridgeAccess {
    private AuthMeBridgeAccess() {}

    public static void install(Predicate<UUID> sessions) {
        AuthMeBridge.override(sessions);
    }
}
