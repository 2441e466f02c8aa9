// Stand-in for Minecraft's server scoreboard: teams, each player in at most one.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.scores.PlayerTeam;

/**
 * Team changes are neither sent to clients nor marked dirty for saving, both of which Minecraft's
 * ServerScoreboard does.
 */
public final class ServerScoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) removePlayerFromTeam(player, old);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }
}
