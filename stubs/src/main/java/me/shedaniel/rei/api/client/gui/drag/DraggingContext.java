// Stand-in for REI's DraggingContext: the screen a drag happens on and the mouse position.
package me.shedaniel.rei.api.client.gui.drag;

import me.shedaniel.math.Point;

import net.minecraft.client.gui.screens.Screen;

public final class DraggingContext<S extends Screen> {
    private final S screen;
    private final Point currentPosition;

    public DraggingContext(S screen, Point currentPosition) {
        this.screen = screen;
        this.currentPosition = currentPosition;
    }

    public S getScreen() {
        return screen;
    }

    public Point getCurrentPosition() {
        return currentPosition;
    }
}
