// Stand-in for Minecraft's MenuScreens: the screen each menu type opens with on the client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /**
     * The host's open: the screen registered for the client menu's type is built with the local player's inventory
     * and opens. Without a client or a registered screen nothing opens.
     */
    @SuppressWarnings("unchecked")
    public static void open(AbstractContainerMenu clientMenu, Component title) {
        Minecraft client = Minecraft.getInstance();
        ScreenConstructor<AbstractContainerMenu, ?> constructor = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(clientMenu.getType());
        if (client == null || constructor == null) return;
        client.setScreen(constructor.create(clientMenu, client.player.getInventory(), title));
    }

    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
