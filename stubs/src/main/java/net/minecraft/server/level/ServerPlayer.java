// Stand-in for Minecraft's server player: keeps what it receives (messages, action bar, payloads) for the host.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final List<Component> messages = new ArrayList<>();
    public final List<Component> actionBar = new ArrayList<>();
    public final List<CustomPacketPayload> inbox = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private boolean disconnected;
    private String displayName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.displayName = profile.getName();
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    @Override
    public void sendSystemMessage(Component message) { messages.add(message); }

    @Override
    public void displayClientMessage(Component message, boolean onActionBar) { (onActionBar ? actionBar : messages).add(message); }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { disconnected = true; }

    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level) {
            serverLevel().removeEntity(this);
            target.addFreshEntity(this);
        }
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    /**
     * Keeps only the dimension and position; angle, forced and message are ignored here, while
     * Minecraft also stores the angle and forced flag and may send a spawn-set message.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        respawnDimension = dimension;
        respawnPosition = pos;
    }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    public BlockPos getRespawnPosition() { return respawnPosition; }

    public void refreshDisplayName() {
        PlayerTeam team = server.getScoreboard().getPlayersTeam(getScoreboardName());
        displayName = (team == null ? "" : team.getPlayerPrefix().getString()) + getScoreboardName();
    }

    /**
     * Does nothing here; Minecraft broadcasts the updated tab-list entry.
     */
    public void refreshTabListName() {
    }

    public Component getDisplayName() { return Component.literal(displayName); }
}
