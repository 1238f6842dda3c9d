// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection to the server.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public record ServerGamePacketListenerImpl(ServerPlayer player) {
    public ServerPlayer getPlayer() {
        return player;
    }
}
