// Stand-in for Minecraft's Gui: the in-game display; here it only knows the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    /** The open screen, or null. */
    public Screen screen() {
        return screen;
    }

    /** Kept by Minecraft.setScreen, which is the way to open or close a screen. */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
