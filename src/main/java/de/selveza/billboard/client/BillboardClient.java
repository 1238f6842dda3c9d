/*
 * Registers client hooks at mod start: screens for the engine and script box menus, receivers for
 * two server payloads, and extra tooltip lines for the engine item. Engine status messages go to
 * the open engine screen, or else to the player's overlay. Script box state reaches only an open
 * script box screen.
 */
package de.selveza.billboard.client;

import de.selveza.billboard.ModBlocks;
import de.selveza.billboard.ModMenus;
import de.selveza.billboard.net.EngineStatusPayload;
import de.selveza.billboard.net.ScriptBoxStatePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BillboardClient implements ClientModInitializer
{
    @Override
    public void onInitializeClient()
    {
        MenuScreens.register(ModMenus.BILLBOARD_ENGINE, BillboardEngineScreen::new);
        MenuScreens.register(ModMenus.SCRIPT_BOX, ScriptBoxScreen::new);

        // Status messages go to the engine screen when it is open, else to the overlay.
        ClientPlayNetworking.registerGlobalReceiver(EngineStatusPayload.TYPE, (payload, context) -> {
            // Checked at the moment the payload is handled, so a message that arrives while any
            // other screen is open goes to the overlay instead.
            Screen screen = context.client().gui.screen();
            if (screen instanceof BillboardEngineScreen engineScreen)
                engineScreen.setStatus(payload.message());
            else
                context.player().sendOverlayMessage(payload.message());
        });

        // A script box's state goes to its screen when that is open.
        ClientPlayNetworking.registerGlobalReceiver(ScriptBoxStatePayload.TYPE, (payload, context) -> {
            // There is no fallback, so state that arrives while the box screen is closed is
            // dropped.
            Screen screen = context.client().gui.screen();
            if (screen instanceof ScriptBoxScreen boxScreen)
                boxScreen.setState(payload);
        });

        // Engine item tooltip: shift shows the four detail lines, otherwise a hint.
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            // Other items return at once and their tooltips are left unchanged.
            if (!stack.is(ModBlocks.BILLBOARD_ENGINE.asItem())) return;
            if (Minecraft.getInstance().hasShiftDown())
            {
                // The keys run from tooltip.billboard.engine.1 to .4, so a fifth line needs both a
                // higher loop bound and a new translation key.
                for (int i = 1; i <= 4; i++)
                    lines.add(Component.translatable("tooltip.billboard.engine." + i)
                                       .withStyle(ChatFormatting.GRAY));
            }
            else
            {
                lines.add(Component.translatable("tooltip.billboard.engine.hint")
                                   .withStyle(ChatFormatting.DARK_GRAY));
            }
        });
    }
}
