package de.selveza.billboard.wall;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.network.chat.Component;

/**
 * Registers the protection of the walls against breaking, through
 * {@link PlayerBlockBreakEvents#BEFORE}.
 */
public final class WallProtection {
    private WallProtection() {}

    /** Registers the server events. */
    public static void initialize() {
        // Loads the backup data of each level when that level is loaded.
        ServerLevelEvents.LOAD.register((server, level) -> BackupData.get(level));

        // Clears the cache of protected areas when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ProtectedAreas.clear());

        // Returning false cancels the break; true lets it proceed.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            boolean protectedBlock = ProtectedAreas.isProtected(level, pos);
            // The message is sent only when the break is blocked.
            if (protectedBlock) {
                // Message shown above the hotbar
                player.sendOverlayMessage(Component.translatable("message.billboard.protected"));
            }
            return !protectedBlock;
        });
    }
}
