// Stand-in for Minecraft's player list: the online players and operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops;

    public PlayerList(Set<UUID> ops) { this.ops = ops; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    /**
     * Keyed by UUID here; Minecraft's isOp and op take a GameProfile.
     */
    public boolean isOp(UUID id) { return ops.contains(id); }

    public void op(UUID id) { ops.add(id); }
}
