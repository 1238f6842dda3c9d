package de.selveza.billboard.wall;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.network.chat.Component;

/**
 * Registro da protecao das paredes contra quebra, via
 * {@link PlayerBlockBreakEvents#BEFORE}.
 */
public final class WallProtection {
    private WallProtection() {}

    /** Registra os eventos do servidor. */
    public static void initialize() {
        // Carrega os dados de backup de cada mundo quando ele e carregado.
        ServerLevelEvents.LOAD.register((server, level) -> BackupData.get(level));

        // Limpa o cache de areas protegidas quando o servidor para.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ProtectedAreas.clear());

        // Returning false cancels the break; true lets it proceed.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            boolean protectedBlock = ProtectedAreas.isProtected(level, pos);
            // The message is sent only when the break is blocked.
            if (protectedBlock) {
                // Mensagem exibida acima da hotbar
                player.sendOverlayMessage(Component.translatable("message.billboard.protected"));
            }
            return !protectedBlock;
        });
    }
}
