// Stand-in for NeoForge's payload context: the player on the sending or receiving side.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
