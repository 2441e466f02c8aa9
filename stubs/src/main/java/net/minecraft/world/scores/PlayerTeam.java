// Stand-in for Minecraft's scoreboard team: name, display name, prefix, members.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

public final class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component prefix = Component.literal("");
    private boolean friendlyFire = true;

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public String getName() { return name; }

    public Set<String> getPlayers() { return players; }

    public Component getDisplayName() { return displayName; }

    /**
     * Only stores the value, unlike Minecraft's team setters, which also notify the owning
     * scoreboard.
     */
    public void setDisplayName(Component name) { displayName = name; }

    public Component getPlayerPrefix() { return prefix; }

    public void setPlayerPrefix(Component prefix) { this.prefix = prefix; }

    public void setAllowFriendlyFire(boolean allow) { friendlyFire = allow; }
}
