// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission level; keeps the replies.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final List<Component> replies = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * The broadcast flag is ignored here; Minecraft also shows the message to other operators when
     * it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        reply(message.get());
    }

    public void sendFailure(Component message) {
        reply(message);
    }

    private void reply(Component message) {
        replies.add(message);
        if (player != null) player.sendSystemMessage(message);
        else System.out.println(message.getString());
    }

    /** Every reply so far, oldest first. */
    public List<Component> replies() {
        return replies;
    }
}
